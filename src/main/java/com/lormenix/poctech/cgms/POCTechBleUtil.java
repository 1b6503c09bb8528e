package com.lormenix.poctech.cgms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivo.util.PrefUtil;
import com.lormenix.poctech.cgms.database.DBAdapter;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.lormenix.poctech.cgms.database.dataclass.DBData_Cycle;
import com.lormenix.poctech.cgms.database.dataclass.DBData_Device;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RawData;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RefBGData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_Base;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_DisconnectConnection;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_Handshake;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_NotionlyCGMData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_RemoveBinding;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_RequestRetransmissionData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_RequestTransmitterTime;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_ResponseRetransmissionData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_SetTime;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_StartInitialization;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_TransmitterHardwareSelfTest;
import com.ralsatix.algorithm.GluTools;
import com.ralsatix.algorithm.entity.GlucoseDataInfo;
import com.ralsatix.algorithm.entity.ReceiveDataInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * GATT client of the POCTech glucose transmitter (one connection per process). It binds with the
 * transmitter's serial, sets its clock, fetches every record into the sensor database and
 * calibrates the stored records with GluTools once a reference glucose exists.
 *
 * <h3>Link</h3>
 * <ul>
 * <li>Advertisement (checkDevice): the scan record must list the 16-bit service UUID 0xFFB0 in an
 * AD structure of type 0x02 or 0x03 (bytes {@code B0 FF}, little endian). The device name is the
 * transmitter's serial; the first 10 characters are sent in the handshake (the device list also
 * shows only 10). Example: {@code 03 03 B0 FF 0B 09 'P' 'T' '0' '0' '0' '0' '1' '2' '3' '4'}.</li>
 * <li>Service {@link #POCTECH_SERVICE_UUID} with characteristics {@link #POCTECH_NOTIFY_UUID}
 * (NOTIFY, transmitter to app) and {@link #POCTECH_WRITE_UUID} (WRITE or WRITE_NO_RESPONSE, app
 * to transmitter). If the notify characteristic carries the descriptor
 * {@link #CLIENT_CHARACTERISTIC_CONFIG_UUID}, the util writes ENABLE_NOTIFICATION_VALUE to it and
 * starts the handshake from onDescriptorWrite; without it the handshake starts right after service
 * discovery.</li>
 * <li>connect() calls {@code device.connectGatt(context, false, callback)} once per attempt (an
 * earlier gatt is closed first) and then waits for STATE_CONNECTED, discovers services and
 * enables the notification.</li>
 * <li>Each write and each notification carries exactly one whole frame (at most 15 bytes). Writes
 * use the 1-argument {@code writeCharacteristic(ch)} with the frame in ch.getValue() and are
 * queued: the next one goes out after onCharacteristicWrite of the previous one. Only the
 * 2-argument onCharacteristicChanged(gatt, ch) is overridden and reads ch.getValue(), so a
 * transmitter sets ch.setValue(frame) and then calls onCharacteristicChanged once, in either form
 * (the 3-argument default hands over to the 2-argument one). Every GATT callback is handled later
 * on the main looper.</li>
 * </ul>
 *
 * <h3>Frame</h3>
 * {@code [code][payload...][sum]}, sum = 8-bit sum of all earlier bytes (see
 * POCTech_Packet_Base). A reply uses the code of its request; a bare {@code XX XX} is a valid
 * checksum-only reply. Integers are unsigned big endian; times are local time.
 * <pre>
 * app sends                          transmitter answers
 * 48 + 10 serial bytes + sum         48 48                       (bind; status becomes 2)
 * 54 YYhi YYlo MM DD hh mm ss sum    54 54                       (sent after the bind reply)
 * 55 NNhi NNlo sum                   47 record with dataNo NN    (back-fill, one request at a time;
 *                                                                 an optional 55 55 before it is ignored;
 *                                                                 dataNo FFFF answers "no such record")
 * 58 55 AA 57 (sensor change, UI)    58 58; the util then sends 53 55 AA 52, and the UI waits for 53 53
 * 45 55 AA 44 (disconnect)           45 45 (the util closes the link after the write completes)
 * -                                  44 record: the newest record, unsolicited, once per interval
 * record (15 bytes): code NNhi NNlo yy MM DD hh mm WWhi WWlo BBhi BBlo T bat sum
 *   yy = year - 2000, MM 1-12, currents in 0.1 units, T bit 7 adds 0.5 degrees.
 * </pre>
 *
 * <h3>Records</h3>
 * A live 0x44 record is not stored itself. It sets the newest dataNo N; the util then asks with
 * 0x55 for every dataNo after the last one stored in the open cycle (from 0 if none is stored, or
 * from 0 again when N is below the last stored one, which means a new sensor) up to N, and stores
 * each 0x47 answer. When the run is done, the uncalibrated records are calibrated, and listeners
 * hear onNewBGDataListener and onNewRawDataListener. After more than {@link #WARMUP_DATA_NO}
 * records of a cycle without any calibration, onReqRefBGDataListener fires once for that cycle.
 * A reference glucose counts only for the cycle that was open when it was entered (a new sensor
 * needs a new one). The first bind stores the serial with the device; later binds send that.
 */
public class POCTechBleUtil {
    private static final String TAG = POCTechBleUtil.class.getSimpleName();

    public static final String POCTECH_SERVICE_UUID = "0000ffb0-0000-1000-8000-00805f9b34fb";
    public static final String POCTECH_NOTIFY_UUID = "0000ffb1-0000-1000-8000-00805f9b34fb";
    public static final String POCTECH_WRITE_UUID = "0000ffb2-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /** Records up to this number are the sensor's warm-up (the service shows str_706 for them). */
    private static final int WARMUP_DATA_NO = 20;

    private static final int CONNECT_STATUS_DISCONNECT = 0;
    private static final int CONNECT_STATUS_CONNECTING = 1;
    private static final int CONNECT_STATUS_CONNECTED = 2;

    private static final int DATA_NO_NONE = 0xFFFF;

    static {
        // A frame parses only after its class has registered its code.
        POCTech_Packet_Handshake.addAubClass();
        POCTech_Packet_SetTime.addAubClass();
        POCTech_Packet_RequestTransmitterTime.addAubClass();
        POCTech_Packet_StartInitialization.addAubClass();
        POCTech_Packet_RemoveBinding.addAubClass();
        POCTech_Packet_DisconnectConnection.addAubClass();
        POCTech_Packet_TransmitterHardwareSelfTest.addAubClass();
        POCTech_Packet_RequestRetransmissionData.addAubClass();
    }

    private static POCTechBleUtil mInstance = null;

    public static POCTechBleUtil getInstance(Context context) {
        if (mInstance == null) mInstance = new POCTechBleUtil(context);
        return mInstance;
    }

    private final Context mContext;
    private final Handler mHandler;
    private final DBAdapter mDBAdapter;

    private String mAddress;
    private BluetoothDevice mDevice;
    private String mSerial;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private int mConnectStatus = CONNECT_STATUS_DISCONNECT;

    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting = false;

    // back-fill run
    private boolean mSyncing = false;
    private int mSyncNextNo;
    private int mSyncTargetNo;
    private int mNewRawCnt = 0;
    private int mReqRefBGCycleId = -1;

    private final ArrayList<onBTConnectListener> mBTConnectListeners = new ArrayList<>();
    private final ArrayList<onReqRefBGDataListener> mReqRefBGDataListeners = new ArrayList<>();
    private final ArrayList<onNewRawDataListener> mNewRawDataListeners = new ArrayList<>();
    private final ArrayList<onNewBGDataListener> mNewBGDataListeners = new ArrayList<>();
    private final ArrayList<onChangeConnectStatusListener> mChangeConnectStatusListeners = new ArrayList<>();
    private final ArrayList<onBTResponseDataListener> mBTResponseDataListeners = new ArrayList<>();

    private POCTechBleUtil(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mDBAdapter = new DBAdapter(mContext);
        // Data calls before the first connect (notification, reference glucose) use the saved device.
        mAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
    }

    //////////////////////////////////////////////////////////
    // Advertisement
    //////////////////////////////////////////////////////////
    /**
     * True when the scan record lists the 16-bit service UUID of POCTECH_SERVICE_UUID (AD type 0x02
     * or 0x03).
     */
    public static boolean checkDevice(byte[] scanRecord) {
        return advertisesService(scanRecord, UUID.fromString(POCTECH_SERVICE_UUID));
    }

    /**
     * True when the scan record lists the 16-bit form of service (AD type 0x02 or 0x03).
     */
    public static boolean advertisesService(byte[] scanRecord, UUID service) {
        if (scanRecord == null) return false;
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xff;
            if (len == 0) break;
            int type = scanRecord[i + 1] & 0xff;
            if (type == 0x02 || type == 0x03) {
                for (int j = i + 2; j + 1 <= i + len && j + 1 < scanRecord.length; j += 2) {
                    long uuid16 = (scanRecord[j] & 0xff) | ((scanRecord[j + 1] & 0xff) << 8);
                    // 16-bit UUIDs sit on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
                    if (service.getMostSignificantBits() == ((uuid16 << 32) | 0x1000L)
                            && service.getLeastSignificantBits() == 0x800000805f9b34fbL) {
                        return true;
                    }
                }
            }
            i += len + 1;
        }
        return false;
    }

    //////////////////////////////////////////////////////////
    // Connection
    //////////////////////////////////////////////////////////
    /**
     * Starts a connection attempt; true means it was started (or one to this address is already
     * running). Status goes 1 now and 2 once the transmitter has answered the handshake.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || address == null || address.equals("")) {
            return false;
        }
        if (mBluetoothGatt != null && address.equals(mAddress)) {
            return true;
        }
        closeGatt();

        mAddress = address;
        mDevice = adapter.getRemoteDevice(address);
        setConnectStatus(CONNECT_STATUS_CONNECTING);
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /**
     * A bound link first tells the transmitter with 0x45 and closes after that write; any other
     * link is closed at once.
     */
    public void disconnect() {
        if (mConnectStatus == CONNECT_STATUS_CONNECTED && mWriteCharacteristic != null) {
            writeBTComm(new POCTech_Packet_DisconnectConnection());
        } else {
            closeGatt();
        }
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    /** True while records are being fetched from the transmitter. */
    public boolean isDataSync() {
        return mSyncing;
    }

    public void writeBTComm(POCTech_Packet_Base packet) {
        byte[] frame = packet.getRequestPacket();
        if (frame == null || mWriteCharacteristic == null) {
            Log.e(TAG, "writeBTComm dropped " + packet.getClass().getSimpleName());
            return;
        }
        mWriteQueue.add(frame);
        writeNext();
    }

    private void writeNext() {
        if (mWriting || mWriteQueue.isEmpty() || mBluetoothGatt == null) return;
        mWriting = true;
        mWriteCharacteristic.setValue(mWriteQueue.peek());
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Log.e(TAG, "writeCharacteristic failed");
            mWriteQueue.poll();
            mWriting = false;
            writeNext();
        }
    }

    /** Drops the link and every per-link state; status 0. */
    private void closeGatt() {
        boolean wasConnecting = mConnectStatus == CONNECT_STATUS_CONNECTING;
        if (mBluetoothGatt != null) {
            BluetoothGatt gatt = mBluetoothGatt;
            mBluetoothGatt = null;
            gatt.disconnect();
            gatt.close();
        }
        mWriteCharacteristic = null;
        mWriteQueue.clear();
        mWriting = false;
        mSyncing = false;
        mNewRawCnt = 0;
        if (mConnectStatus != CONNECT_STATUS_DISCONNECT) {
            setConnectStatus(CONNECT_STATUS_DISCONNECT);
            // onBTConnect reports the result of an attempt: false only when it never got bound.
            if (wasConnecting) sendBTConnect(false, mDevice);
        }
    }

    private void setConnectStatus(int status) {
        mConnectStatus = status;
        for (onChangeConnectStatusListener l : new ArrayList<>(mChangeConnectStatusListeners)) {
            l.onChangeConnectStatus(status);
        }
    }

    /** Runs a GATT event on the main looper, unless its gatt has been closed meanwhile. */
    private void post(final BluetoothGatt gatt, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == mBluetoothGatt) r.run();
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            Log.i(TAG, "onConnectionStateChange status = " + status + ", newState = " + newState);
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else {
                        closeGatt();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(UUID.fromString(POCTECH_SERVICE_UUID));
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID.fromString(POCTECH_NOTIFY_UUID));
                    BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(UUID.fromString(POCTECH_WRITE_UUID));
                    if (notify == null || write == null) {
                        Log.e(TAG, "Service " + POCTECH_SERVICE_UUID + " not found");
                        closeGatt();
                        return;
                    }
                    mWriteCharacteristic = write;
                    gatt.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor cccd = notify.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG_UUID));
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    // With a CCCD the handshake waits for onDescriptorWrite.
                    if (cccd == null || !gatt.writeDescriptor(cccd)) {
                        sendHandshake();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    sendHandshake();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    byte[] frame = mWriteQueue.poll();
                    mWriting = false;
                    if (frame != null && frame[0] == 0x45) {
                        // DisconnectConnection went out: the link is done.
                        closeGatt();
                    } else {
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    onReceive(value);
                }
            });
        }
    };

    private void sendHandshake() {
        // The serial is stored with the device after the first bind; before that it is the name.
        mSerial = null;
        DBData_Device device = mDBAdapter.GET_DEVICE_WITH_MACADDRESS(mAddress);
        if (device != null) {
            mSerial = device.getSerialNumber();
        } else if (mDevice.getName() != null) {
            mSerial = mDevice.getName().length() > 10 ? mDevice.getName().substring(0, 10) : mDevice.getName();
        }
        POCTech_Packet_Handshake handshake = new POCTech_Packet_Handshake(mSerial);
        if (handshake.getRequestPacket() == null) {
            Log.e(TAG, "no 10-character serial for " + mAddress);
            closeGatt();
            return;
        }
        writeBTComm(handshake);
    }

    //////////////////////////////////////////////////////////
    // Received frames
    //////////////////////////////////////////////////////////
    private void onReceive(byte[] frame) {
        POCTech_Packet_Base packet = POCTech_Packet_Base.pasing(frame);
        if (packet == null) {
            Log.e(TAG, "unknown frame");
            return;
        }
        Log.i(TAG, "[R] " + packet);

        if (packet instanceof POCTech_Packet_Handshake) {
            onBound();
        } else if (packet instanceof POCTech_Packet_RemoveBinding) {
            // sensor change: the unbound transmitter starts a new sensor
            writeBTComm(new POCTech_Packet_StartInitialization());
        } else if (packet instanceof POCTech_Packet_NotionlyCGMData) {
            onLiveData(((POCTech_Packet_NotionlyCGMData) packet).getDataNo());
        } else if (packet instanceof POCTech_Packet_ResponseRetransmissionData) {
            onRetransmissionData((POCTech_Packet_ResponseRetransmissionData) packet);
        }

        for (onBTResponseDataListener l : new ArrayList<>(mBTResponseDataListeners)) {
            l.onBTResponseData(packet);
        }
    }

    private void onBound() {
        if (mConnectStatus == CONNECT_STATUS_CONNECTED) return;
        // The device row must exist before INSERT_RAWDATA can open a cycle.
        if (!mDBAdapter.INSERT_DEVICE_INFO(mAddress, mSerial)) {
            mDBAdapter.UPDATE_DEVICE_LASTCONNECTEDTIME(mAddress);
        }
        setConnectStatus(CONNECT_STATUS_CONNECTED);
        sendBTConnect(true, mDevice);
        writeBTComm(new POCTech_Packet_SetTime(System.currentTimeMillis()));
    }

    /** The newest record number; fetches everything after the last stored one up to it. */
    private void onLiveData(int dataNo) {
        if (dataNo == DATA_NO_NONE) return;
        mSyncTargetNo = dataNo;
        if (mSyncing) return;

        DBData_RawData last = mDBAdapter.GET_LAST_CYCLE_END_RAWDATA(mAddress);
        int lastNo = last == null ? -1 : last.getDataNo();
        // A number below the last stored one means a new sensor counting from 0 again.
        int next = dataNo < lastNo ? 0 : lastNo + 1;
        if (next <= dataNo) {
            requestData(next);
        }
    }

    private void requestData(int dataNo) {
        mSyncing = true;
        mSyncNextNo = dataNo;
        writeBTComm(new POCTech_Packet_RequestRetransmissionData(dataNo));
    }

    private void onRetransmissionData(POCTech_Packet_ResponseRetransmissionData packet) {
        if (storeRawData(packet)) mNewRawCnt++;

        if (mSyncing) {
            if (mSyncNextNo + 1 <= mSyncTargetNo) {
                requestData(mSyncNextNo + 1);
                return;
            }
            mSyncing = false;
        }

        int rawCnt = mNewRawCnt;
        mNewRawCnt = 0;
        calibrate();
        for (onNewRawDataListener l : new ArrayList<>(mNewRawDataListeners)) {
            l.onNewRawDataListener(rawCnt);
        }
        checkReqRefBGData();
    }

    /** Stores a record unless it is "none" or already stored in the open cycle. */
    private boolean storeRawData(POCTech_Packet_ResponseRetransmissionData packet) {
        int dataNo = packet.getDataNo();
        if (dataNo == DATA_NO_NONE) return false;
        DBData_RawData last = mDBAdapter.GET_LAST_CYCLE_END_RAWDATA(mAddress);
        if (last != null) {
            if (dataNo == 0) {
                // INSERT_RAWDATA opens a new cycle for a record 0 that differs from the cycle's first.
                DBData_RawData first = mDBAdapter.GET_LAST_CYCLE_START_RAWDATA(mAddress);
                if (first != null && first.checkSameDataWithPacket(packet)) return false;
            } else if (dataNo <= last.getDataNo()) {
                return false;
            }
        }
        return mDBAdapter.INSERT_RAWDATA(mAddress, packet);
    }

    /** Asks once per cycle for a reference glucose when warm-up is over and nothing is calibrated. */
    private void checkReqRefBGData() {
        DBData_RawData last = mDBAdapter.GET_LAST_CYCLE_END_RAWDATA(mAddress);
        if (last == null || last.getDataNo() <= WARMUP_DATA_NO || last.getCycleId() == mReqRefBGCycleId) return;
        if (mDBAdapter.GET_CALDATA_WITH_LASTDATA(mAddress) != null) return;
        mReqRefBGCycleId = last.getCycleId();
        for (onReqRefBGDataListener l : new ArrayList<>(mReqRefBGDataListeners)) {
            l.onReqRefBGDataListener();
        }
    }

    //////////////////////////////////////////////////////////
    // Calibration
    //////////////////////////////////////////////////////////
    /** Stores a reference glucose (entered in mg/dL, kept in mmol/L) and calibrates with it. */
    public void addRefBGData(int glucose) {
        mDBAdapter.INSERT_REFBGDATA(glucose / 18f);
        calibrate();
    }

    public DBData_RefBGData getLastRefBGData() {
        return mDBAdapter.GET_REFBGDATA_WITH_PREVTIME(System.currentTimeMillis());
    }

    public DBData_CalData getLastCalData() {
        return mDBAdapter.GET_CALDATA_WITH_LASTDATA(mAddress);
    }

    public DBData_CalData getLastPrevCalData() {
        return mDBAdapter.GET_CALDATA_WITH_LASTPREVDATA(mAddress);
    }

    /**
     * Runs GluTools over the open cycle's records after the last calibrated one. A record is
     * calibrated with the newest reference glucose taken at or before it, within this cycle; records
     * before the first one stay uncalibrated. indexOfBG is the reference's rank among the cycle's
     * references that gave a value (1 = first calibration); isSetNewBG is set when the reference
     * changes or the state has not started.
     */
    private void calibrate() {
        ArrayList<DBData_RawData> rawList = mDBAdapter.GET_NOCAL_RAWDATA(mAddress);
        if (rawList.isEmpty()) return;
        DBData_Cycle cycle = mDBAdapter.GET_LAST_CYCLE(mAddress);
        DBData_CalData prev = mDBAdapter.GET_CALDATA_WITH_LASTDATA(mAddress);
        HashSet<Integer> usedRefBG = new HashSet<>(mDBAdapter.GET_CALDATA_LAST_CYCLE_REFBGDATA_COUNT(mAddress).keySet());

        ArrayList<DBData_RawData> cycleList = mDBAdapter.GET_RAWDATA_LIST_WITH_CYCLE(cycle.getId());
        Collections.sort(cycleList, new Comparator<DBData_RawData>() {
            @Override
            public int compare(DBData_RawData a, DBData_RawData b) {
                return b.getDataNo() - a.getDataNo();
            }
        });

        GlucoseDataInfo info = prev == null ? new GlucoseDataInfo() : prev.getGlucoseDataInfo();
        int refBGId = prev == null ? -1 : prev.getRefbgdataId();
        GluTools gluTools = new GluTools();
        int cnt = 0;
        long bgTime = 0;
        float bgValue = 0;

        for (DBData_RawData raw : rawList) {
            DBData_RefBGData refBG = mDBAdapter.GET_REFBGDATA_WITH_PREVTIME(raw.getTime());
            if (refBG == null || refBG.getTime() < cycle.getStarTime()) continue;

            boolean isSetNewBG = info.Sensor_State == 0 || refBG.getId() != refBGId;
            refBGId = refBG.getId();
            int indexOfBG = usedRefBG.size() + (usedRefBG.contains(refBGId) ? 0 : 1);

            ReceiveDataInfo receive = new ReceiveDataInfo(raw.getDataNo(), raw.getWorkingCurrent(), raw.getBlankCurrent(),
                    raw.getTemperature(), indexOfBG, refBG.getBg(), isSetNewBG);
            info = gluTools.generateGlucoseDataInfo(receive, info,
                    blankCurrentList(cycleList, raw.getDataNo(), 5), blankCurrentList(cycleList, raw.getDataNo(), 3));

            if (mDBAdapter.INSERT_CALDATA(raw, refBG, info)) {
                cnt++;
                bgTime = raw.getTime();
                bgValue = info.sg_noise_remove;
                if (info.sg_noise_remove > 0) usedRefBG.add(refBGId);
            }
        }

        if (cnt > 0) {
            for (onNewBGDataListener l : new ArrayList<>(mNewBGDataListeners)) {
                l.onNewBGDataListener(cnt, bgTime, bgValue);
            }
        }
    }

    /**
     * Blank currents of the newest `size` records up to dataNo, newest first. A short cycle repeats
     * its oldest record so that GluTools always gets `size` entries.
     */
    private static List<GlucoseDataInfo> blankCurrentList(List<DBData_RawData> newestFirst, int dataNo, int size) {
        ArrayList<GlucoseDataInfo> list = new ArrayList<>();
        for (DBData_RawData raw : newestFirst) {
            if (list.size() < size && raw.getDataNo() <= dataNo) list.add(new GlucoseDataInfo(raw.getBlankCurrent()));
        }
        while (list.size() < size) list.add(list.get(list.size() - 1));
        return list;
    }

    //////////////////////////////////////////////////////////
    // Listeners (all called on the main thread)
    //////////////////////////////////////////////////////////
    private void sendBTConnect(boolean result, BluetoothDevice device) {
        for (onBTConnectListener l : new ArrayList<>(mBTConnectListeners)) {
            l.onBTConnect(result, device);
        }
    }

    public void addBTConnectListener(onBTConnectListener l) {
        if (!mBTConnectListeners.contains(l)) mBTConnectListeners.add(l);
    }

    public void removeBTConnectListener(onBTConnectListener l) {
        mBTConnectListeners.remove(l);
    }

    public void addReqRefBGDataListener(onReqRefBGDataListener l) {
        if (!mReqRefBGDataListeners.contains(l)) mReqRefBGDataListeners.add(l);
    }

    public void removeReqRefBGDataListener(onReqRefBGDataListener l) {
        mReqRefBGDataListeners.remove(l);
    }

    public void addNewRawDataListener(onNewRawDataListener l) {
        if (!mNewRawDataListeners.contains(l)) mNewRawDataListeners.add(l);
    }

    public void removeNewRawDataListener(onNewRawDataListener l) {
        mNewRawDataListeners.remove(l);
    }

    public void addNewBGDataListener(onNewBGDataListener l) {
        if (!mNewBGDataListeners.contains(l)) mNewBGDataListeners.add(l);
    }

    public void removeNewBGDataListener(onNewBGDataListener l) {
        mNewBGDataListeners.remove(l);
    }

    public void addChangeConnectStatusListener(onChangeConnectStatusListener l) {
        if (!mChangeConnectStatusListeners.contains(l)) mChangeConnectStatusListeners.add(l);
    }

    public void removeChangeConnectStatusListener(onChangeConnectStatusListener l) {
        mChangeConnectStatusListeners.remove(l);
    }

    public void addBTResponseDataListener(onBTResponseDataListener l) {
        if (!mBTResponseDataListeners.contains(l)) mBTResponseDataListeners.add(l);
    }

    public void removeBTResponseDataListener(onBTResponseDataListener l) {
        mBTResponseDataListeners.remove(l);
    }

    /** true once bound (status 2); false when an attempt ends before that. */
    public interface onBTConnectListener {
        void onBTConnect(boolean result, BluetoothDevice connDevice);
    }

    public interface onReqRefBGDataListener {
        void onReqRefBGDataListener();
    }

    /** cnt = records stored by the fetch run that just ended. */
    public interface onNewRawDataListener {
        void onNewRawDataListener(int cnt);
    }

    /** cnt = records calibrated; bgTime and bgValue (mmol/L) of the newest one. */
    public interface onNewBGDataListener {
        void onNewBGDataListener(int cnt, long bgTime, float bgValue);
    }

    public interface onChangeConnectStatusListener {
        void onChangeConnectStatus(int nStatus);
    }

    /** Every parsed frame from the transmitter. */
    public interface onBTResponseDataListener {
        void onBTResponseData(POCTech_Packet_Base packet);
    }
}
