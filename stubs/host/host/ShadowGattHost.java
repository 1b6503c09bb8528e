// Host stand-in: Robolectric's BluetoothGatt shadow, extended to hand each write the app makes to the
// stand-in device on the other end (see GattPeer).
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Unlike Robolectric's own shadow, a successful write here also goes to the GattPeer registered
 * for the device's upper-cased address, as a copy of the value.
 */
@Implements(BluetoothGatt.class)
public class ShadowGattHost extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt mGatt;

    private void handOn(BluetoothGattCharacteristic ch, byte[] value) {
        GattPeer peer = GattPeer.PEERS.get(mGatt.getDevice().getAddress().toUpperCase());
        if (peer != null && value != null) peer.onWrite(mGatt, ch, value.clone());
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        boolean ok = super.writeCharacteristic(ch);
        if (ok) handOn(ch, ch.getValue());
        return ok;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        int result = super.writeCharacteristic(ch, value, writeType);
        if (result == BluetoothGatt.GATT_SUCCESS) handOn(ch, value);
        return result;
    }
}
