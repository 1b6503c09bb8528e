// xDrip bridge stand-in: the BLE bridge (an xBridge wixel) that xDripUtil links to. A plain BLE
// device that advertises the 16-bit service 0xFFE0 with its name (what v_Setting_xDrip_DeviceList
// lists) and accepts the app's GATT link: service ffe0 with characteristic ffe1 (notify, write).
// xDripUtil never writes to it nor enables the notification's CCCD, so the bridge sends no data.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lormenix.danar.util.xDripUtil.xDripUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class XDripBridgeStandIn implements GattPeer {
    public static final String ADDRESS = "D8:A0:1D:5C:3E:07";
    public static final String NAME = "xBridge3E07";

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;

    /**
     * Starts the bridge. An earlier run in this JVM (a test before) is treated as an ended process:
     * its xDripUtil hears nothing more and is dropped, so the app meets the bridge as a new process does.
     */
    public static XDripBridgeStandIn start() {
        Object oldApp = ReflectionHelpers.getStaticField(xDripUtil.class, "mInstance");
        if (oldApp != null) ReflectionHelpers.setField(oldApp, "mCommListenerArray", null);
        ReflectionHelpers.setStaticField(xDripUtil.class, "mInstance", null);
        XDripBridgeStandIn b = new XDripBridgeStandIn();
        GattPeer.register(ADDRESS, b);
        return b;
    }

    public static XDripBridgeStandIn get() {
        return (XDripBridgeStandIn) PEERS.get(ADDRESS);
    }

    private XDripBridgeStandIn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58, SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, the 16-bit service UUID list and the complete name. */
    private static byte[] advertisement() {
        int uuid16 = (int) (SERVICE.getMostSignificantBits() >>> 32) & 0xffff;
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (name.length + 1), 0x09}, 0, 9);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** connectGatt made a gatt to this device: give it the service and connect, as a bridge in range does. */
    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        mHandler.post(() -> {
            if (shadowOf(gatt).isClosed()) return;
            mGatt = gatt;
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
    }

    /** True while the app holds a link to the bridge. */
    public boolean linked() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    /** The app wrote to the bridge; xDripUtil sends nothing, so nothing is answered. */
    @Override
    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
    }
}
