// Pump stand-in, Bluetooth LE side: one GATT link of a PumpStandIn. It gives the app's gatt the pump's
// service (fff0: fff1 read/notify, fff2 write without response), connects it, reassembles the frames the
// app writes and notifies replies in 20-byte pieces. Frames mirror BleCommendUtil's plain framing:
// A5 A5 | L | body | CRC hi | CRC lo | 5A 5A, body = [type, opcode, payload...], L = body length,
// CRC = BtCommendUtil.GenerateCrc over the body. Everything runs on the main looper.
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.lormenix.danar.util.BtCommendUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

class PumpBleLink implements PumpStandIn.Link {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Looper time a GATT connect takes. */
    private static final long CONNECT_MS = 600;
    /** Time the pump takes to answer, and between two notifications. */
    private static final long ANSWER_MS = 20;
    private static final long PIECE_MS = 10;

    private final PumpStandIn mPump;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mRead;
    private byte[] mBuffer = new byte[0];
    /** When the last queued notification goes out (uptime ms), so pieces keep their order. */
    private long mNextPiece = 0;

    PumpBleLink(PumpStandIn pump, BluetoothGatt gatt) {
        mPump = pump;
        mGatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mRead = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(mRead);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mRead);
        // Connected CONNECT_MS after connectGatt (which has returned to the app by then); out of range the
        // attempt just waits, as the app's own timeout expects.
        mPump.handler().postDelayed(() -> {
            if (mPump.inRange && !shadow.isClosed()) shadow.notifyConnection(mPump.address);
        }, CONNECT_MS);
    }

    private boolean linked() {
        return shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    @Override
    public boolean bt() {
        return false;
    }

    void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (gatt != mGatt || !WRITE.equals(ch.getUuid())) return;
        mBuffer = PumpStandIn.cat(mBuffer, value);
        while (true) {
            int start = 0;
            while (start + 1 < mBuffer.length && !(mBuffer[start] == (byte) 0xA5 && mBuffer[start + 1] == (byte) 0xA5)) start++;
            mBuffer = Arrays.copyOfRange(mBuffer, start, mBuffer.length);
            if (mBuffer.length < 3) return;
            int length = mBuffer[2] & 0xFF;
            if (mBuffer.length < length + 7) return;
            byte[] body = Arrays.copyOfRange(mBuffer, 3, 3 + length);
            int crc = ((mBuffer[3 + length] & 0xFF) << 8) | (mBuffer[4 + length] & 0xFF);
            boolean ok = length >= 2 && mBuffer[5 + length] == 0x5A && mBuffer[6 + length] == 0x5A
                    && (BtCommendUtil.GenerateCrc(body, length) & 0xFFFF) == crc;
            mBuffer = Arrays.copyOfRange(mBuffer, ok ? length + 7 : 2, mBuffer.length);
            if (ok) mPump.onBle(this, body[0] & 0xFF, body[1] & 0xFF, Arrays.copyOfRange(body, 2, length));
        }
    }

    @Override
    public void send(int code, byte[] data) {
        byte[] body = PumpStandIn.cat(PumpStandIn.b(code >> 8, code), data);
        int crc = BtCommendUtil.GenerateCrc(body, body.length) & 0xFFFF;
        byte[] frame = PumpStandIn.cat(PumpStandIn.b(0xA5, 0xA5, body.length), body, PumpStandIn.b(crc >> 8, crc, 0x5A, 0x5A));
        long now = SystemClock.uptimeMillis();
        mNextPiece = Math.max(mNextPiece, now + ANSWER_MS);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            mPump.handler().postDelayed(() -> notifyApp(piece), mNextPiece - now);
            mNextPiece += PIECE_MS;
        }
    }

    private void notifyApp(byte[] piece) {
        if (!linked()) return;
        mRead.setValue(piece);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mRead);
    }

    @Override
    public void drop() {
        if (linked()) shadowOf(mGatt).notifyDisconnection(mPump.address);
    }
}
