// Host stand-in: a BLE device that answers the app's GATT writes (pump, glucose transmitter, xDrip
// bridge). Each stand-in registers itself under its address; ShadowGattHost hands it every write.
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.Map;

public interface GattPeer {
    Map<String, GattPeer> PEERS = new HashMap<>();

    /** The app wrote value to ch of gatt, a link to this device. Answer through ch and gatt's callback. */
    void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value);

    static void register(String address, GattPeer peer) {
        PEERS.put(address.toUpperCase(), peer);
    }
}
