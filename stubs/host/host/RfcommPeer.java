// Host stand-in: a classic Bluetooth device that answers RFCOMM connections (the pump). Each stand-in
// registers itself under its address; ShadowRfcommDevice hands it every socket the app creates to it, and
// ShadowDiscoveryAdapter reports it to a discovery while it is in range.
package host;

import android.bluetooth.BluetoothSocket;

import java.util.HashMap;
import java.util.Map;

public interface RfcommPeer {
    Map<String, RfcommPeer> PEERS = new HashMap<>();

    /** The app made socket to this device. Return false to leave it unanswered (its connect() fails). */
    boolean accept(BluetoothSocket socket);

    boolean inRange();

    static void register(String address, RfcommPeer peer) {
        PEERS.put(address.toUpperCase(), peer);
    }
}
