// Transmitter stand-in: the glucose sensor's BLE transmitter (POCTech) that POCTechBleUtil talks to.
// A plain BLE device with its own serial, record counter, clock and currents. It advertises the
// 16-bit service 0xFFB0 with its serial as name (what POCTechBleUtil.checkDevice and the device
// list look for), accepts the app's GATT link (service ffb0: notify ffb1 with a CCCD, write ffb2),
// answers each frame [code, payload..., sum] the app writes (notes/cgm.md 5), makes a record of its
// sensor every INTERVAL_MS of main-looper time and notifies the newest one (0x44) to a bound app.
// It starts with a sensor that has been running for START_RECORDS intervals. Its clock is the JVM's
// wall clock (the clock the app reads) plus an offset that 0x54 sets; note that under Host.waitMs
// the main looper runs faster than that clock, so records come minutes apart in looper time but are
// stamped seconds apart. setInRange(false) takes it out of the app's reach.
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

import com.lormenix.poctech.cgms.POCTechBleUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class TransmitterStandIn implements GattPeer {
    public static final String ADDRESS = "C4:7C:8D:6A:10:01";
    public static final String SERIAL = "PT10002345";
    public static final long INTERVAL_MS = 3 * 60 * 1000L;
    /** Records the sensor has made when the stand-in starts (past the app's warm-up of 20). */
    public static final int START_RECORDS = 25;
    /**
     * While a new sensor wets (its first records, the app's warm-up), its working current stays
     * below the algorithm's floor of 7.0 (5.0 here), so those records give no glucose value.
     */
    public static final int WETTING_RECORDS = 20;

    private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;

    /** Transmitter clock minus phone clock; 0x54 sets it. */
    private long mClockOffset = 0;
    private boolean mSensorOn = true;
    /** The running sensor's records {time, working, blank}; the index is the record number. */
    private final List<long[]> mRecords = new ArrayList<>();
    /** Currents in 0.1 units (working is what the glucose moves), temperature byte (bit 7 adds 0.5 degrees), battery percent. */
    public int working = 500;
    private final int blank = 50;
    private final int temperature = 0x25;
    private final int battery = 90;

    private boolean mInRange = true;
    private BluetoothGatt mPending;
    private BluetoothGattCharacteristic mPendingNotify;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mNotify;
    private boolean mBound = false;

    public static TransmitterStandIn start() {
        // A new app process (each host run) starts without the link object of the one before.
        ReflectionHelpers.setStaticField(POCTechBleUtil.class, "mInstance", null);
        TransmitterStandIn t = new TransmitterStandIn();
        GattPeer.register(ADDRESS, t);
        return t;
    }

    public static TransmitterStandIn get() {
        return (TransmitterStandIn) PEERS.get(ADDRESS);
    }

    private TransmitterStandIn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(SERIAL);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos()));

        long now = clock();
        for (int i = START_RECORDS - 1; i >= 0; i--) addRecord(now - i * INTERVAL_MS);
        mHandler.postDelayed(mTick, INTERVAL_MS);
    }

    /** Flags, the 16-bit service UUID list and the complete name. */
    private static byte[] advertisement() {
        int uuid16 = (int) (SERVICE.getMostSignificantBits() >>> 32) & 0xffff;
        byte[] name = SERIAL.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (name.length + 1), 0x09}, 0, 9);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private long clock() {
        return System.currentTimeMillis() + mClockOffset;
    }

    private void addRecord(long time) {
        mRecords.add(new long[]{time, mRecords.size() < WETTING_RECORDS ? 50 : working, blank});
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mSensorOn) {
                addRecord(clock());
                sendNewest();
            }
            mHandler.postDelayed(this, INTERVAL_MS);
        }
    };

    //////////////////////////////////////////////////////////
    // Range and link
    //////////////////////////////////////////////////////////
    /** Out of range the link drops and new attempts wait; back in range the latest attempt connects. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange && linked()) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        } else if (inRange) {
            mHandler.post(this::link);
        }
    }

    /** connectGatt made a gatt to this device: give it the service and connect when in range. */
    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        mPending = gatt;
        mPendingNotify = notify;
        mHandler.post(this::link);
    }

    private void link() {
        if (!mInRange || mPending == null || shadowOf(mPending).isClosed()) return;
        mGatt = mPending;
        mNotify = mPendingNotify;
        mPending = null;
        mBound = false;
        shadowOf(mGatt).notifyConnection(ADDRESS);
    }

    private boolean linked() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    private boolean notifying() {
        if (!linked() || mNotify == null) return false;
        BluetoothGattDescriptor cccd = mNotify.getDescriptor(CCCD);
        return cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    //////////////////////////////////////////////////////////
    // Frames
    //////////////////////////////////////////////////////////
    @Override
    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] v) {
        if (gatt != mGatt || !WRITE.equals(ch.getUuid()) || v.length < 2 || sum(v, v.length - 1) != v[v.length - 1]) return;
        int code = v[0] & 0xff;
        if (code == 0x48) {
            // Bind: only the transmitter's own serial is accepted.
            mBound = new String(v, 1, v.length - 2, StandardCharsets.US_ASCII).equals(SERIAL);
            if (mBound) send(code);
            return;
        }
        if (!mBound) return;
        switch (code) {
            case 0x54: {   // set time: 54 YYhi YYlo MM DD hh mm ss
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(((v[1] & 0xff) << 8) | (v[2] & 0xff), (v[3] & 0xff) - 1, v[4], v[5], v[6], v[7]);
                mClockOffset = cal.getTimeInMillis() - System.currentTimeMillis();
                send(code);
                // A newly bound app hears the newest record at once.
                sendNewest();
            } break;
            case 0x52: {   // read time: 52 yy MM DD hh mm
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(clock());
                send(code, cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            } break;
            case 0x43: {   // self-test: the present currents, temperature and battery
                send(code, working >> 8, working, blank >> 8, blank, temperature, battery);
            } break;
            case 0x58:     // remove binding: the old sensor is taken off and stops measuring
                mSensorOn = false;
                send(code);
                break;
            case 0x53:     // start initialization: a new sensor, counting from record 0 at the next tick
                mRecords.clear();
                mSensorOn = true;
                send(code);
                break;
            case 0x55: {   // retransmission: record NN as 0x47, or FFFF when there is none
                int no = ((v[1] & 0xff) << 8) | (v[2] & 0xff);
                if (no < mRecords.size()) sendRecord(0x47, no);
                else send(0x47, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            } break;
            case 0x45:     // disconnect: acknowledge, the app then closes the link
                send(code);
                mBound = false;
                break;
        }
    }

    private void sendNewest() {
        if (mBound && !mRecords.isEmpty()) sendRecord(0x44, mRecords.size() - 1);
    }

    /** code NNhi NNlo yy MM DD hh mm WWhi WWlo BBhi BBlo T bat */
    private void sendRecord(int code, int no) {
        long[] r = mRecords.get(no);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(r[0]);
        int w = (int) r[1], b = (int) r[2];
        send(code, no >> 8, no, cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), w >> 8, w, b >> 8, b, temperature, battery);
    }

    /** Notifies [code, payload..., sum] on the notify characteristic, later on the main looper. */
    private void send(int code, int... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) code;
        for (int i = 0; i < payload.length; i++) frame[i + 1] = (byte) payload[i];
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        final BluetoothGatt gatt = mGatt;
        mHandler.post(() -> {
            if (gatt != mGatt || !notifying()) return;
            mNotify.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mNotify, frame);
        });
    }

    private static byte sum(byte[] b, int len) {
        byte s = 0;
        for (int i = 0; i < len; i++) s += b[i];
        return s;
    }
}
