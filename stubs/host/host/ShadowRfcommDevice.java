// Host stand-in: Robolectric's BluetoothDevice shadow, extended with createRfcommSocket(int), the hidden
// method SooilBtUtil reaches by reflection (Robolectric has none). It gives a Robolectric socket whose
// streams the device on the other end (a RfcommPeer) feeds and drains; with nobody there the socket is
// closed at once, so the app's connect() fails as it does with a device out of range.
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        RfcommPeer peer = RfcommPeer.PEERS.get(mDevice.getAddress().toUpperCase());
        if (peer == null || !peer.accept(socket)) socket.close();
        return socket;
    }
}
