// Host stand-in: Robolectric's BluetoothAdapter shadow, extended so that a classic discovery finds
// something: startDiscovery() broadcasts ACTION_FOUND, shortly after, for each classic device (RfcommPeer)
// in range, as the devices' inquiry answers would (Robolectric only sets a flag).
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Map;

@Implements(BluetoothAdapter.class)
public class ShadowDiscoveryAdapter extends ShadowBluetoothAdapter {
    /** Time from the start of a discovery to the devices' answers. */
    private static final long ANSWER_MS = 500;

    @RealObject
    private BluetoothAdapter mAdapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        for (Map.Entry<String, RfcommPeer> e : RfcommPeer.PEERS.entrySet()) {
            if (!e.getValue().inRange()) continue;
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(e.getKey()));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isDiscovering()) RuntimeEnvironment.getApplication().sendBroadcast(found);
            }, ANSWER_MS);
        }
        return started;
    }
}
