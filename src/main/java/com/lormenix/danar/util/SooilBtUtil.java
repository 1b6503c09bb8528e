/*
 * Maintains one shared classic Bluetooth link to a remote device and splits its incoming byte
 * stream into frames. connect resolves the address through the adapter and starts a worker thread
 * that opens an RFCOMM socket, connects, opens the streams and then reads in a loop. Results reach
 * the caller only through OnBtCommCallback: onBTConnect for link up or down, and onBTResponseData
 * for each frame. A frame runs from a 0x7E 0x7E header to a 0x2E 0x2E footer, and any further 0x2E
 * bytes are added to the footer. write and disconnect act on whatever worker is current, and both
 * the worker and release clear the outer thread reference when the link ends.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belvivo.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class SooilBtUtil {

    /**
     * onBTConnect(true), onBTResponseData and the closing onBTConnect(false) are called from the
     * worker thread. The onBTConnect(false) for a failed socket creation is called on the thread
     * that called connect.
     */
    public static interface OnBtCommCallback {
        public void onBTConnect(boolean flag, BluetoothDevice device);
        public void onBTResponseData(byte[] datas);
    }

    private static final String TAG = "SooilBtUtil";

    private Context mContext = null;
    private Logger Log = null;

    private OnBtCommCallback mOnBtCommCallback = null;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothDevice mBluetoothDevice = null;
    private String mBluetoothDeviceAddress = null;
    private String mBluetoothDeviceName = null;

    /**
     * Current worker, set by connect and cleared both by the worker when run ends and by release.
     * A second connect without a disconnect overwrites this reference.
     */
    private BtThread mBtThread = null;

    /**
     * The factory methods check and set this field without a lock.
     */
    private static SooilBtUtil mInstance = null;

    /**
     * If an instance already exists it is returned as it is; the context passed is then ignored
     * and the callback stays unchanged.
     */
    public static SooilBtUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SooilBtUtil(context);
        }
        return mInstance;
    }

    /**
     * Reuses the existing instance but replaces its callback, so events from a worker that is
     * already running go to the new callback.
     */
    public static SooilBtUtil getInstance(Context context, OnBtCommCallback callback) {
        if (mInstance == null) {
            mInstance = new SooilBtUtil(context, callback);
        } else {
            mInstance.setCallback(callback);
        }
        return mInstance;
    }

    /**
     * Calls disconnect on the previous instance first, so its worker's socket is closed before a
     * fresh instance replaces it.
     */
    public static SooilBtUtil newInstance(Context context, OnBtCommCallback callback) {
        if (mInstance != null) {
            mInstance.disconnect();
            mInstance = null;
        }
        mInstance = new SooilBtUtil(context, callback);
        return mInstance;
    }

    private SooilBtUtil(Context context) {
        this.mContext = context;
        this.Log = Logger.getInstance(mContext);

        initialize();
    }

    private SooilBtUtil(Context context, OnBtCommCallback callback) {
        this(context);

        setCallback(callback);
    }

    private void setCallback(OnBtCommCallback callback) {
        mOnBtCommCallback = callback;
    }

    /**
     * Fetches the BluetoothManager system service once and then the adapter. It returns false,
     * leaving mBluetoothAdapter null, when either is missing, and that null lets connect retry
     * later.
     */
    private boolean initialize() {
        Log.d(TAG, "Initializing service.");

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as the worker thread has started, before the socket is connected;
     * whether the link actually came up is reported later through onBTConnect. Returns false for a
     * null address, an unavailable adapter or a failed socket creation.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null) {
            if (!initialize()) {
                return false;
            }
        }

        if (address == null) {
            Log.i(TAG, "unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.i(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        Log.d(TAG, "Trying to create a new connection.");

        // The label lets a failed BtThread construction skip return true and fall to return false.
        // The device, address and name fields are already set at that point and stay set either
        // way.
        these:{
            mBluetoothDevice = device;
            mBluetoothDeviceAddress = address;
            mBluetoothDeviceName = device.getName();

            try {
                mBtThread = new BtThread(device);
                mBtThread.start();
            }catch(Exception e){
                break these;
            }

            return true;
        }

        return false;
    }

    /**
     * Only closes the current worker's socket; the saved device, address and name stay readable
     * afterwards. Does nothing if the adapter was never obtained.
     */
    public void disconnect() {
        Log.i(TAG, "BluetoothAdapter disconnect");

        if (mBluetoothAdapter == null) {
            return;
        }

        if (mBtThread != null){
            mBtThread.release();
        }
    }

    public BluetoothDevice getConnectDevice() {
        return mBluetoothDevice;
    }

    public String getConnectDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public String getConnectDeviceName() {
        return mBluetoothDeviceName;
    }

    public void write(byte[] data) {
        // Copied to a local so the null check and the call see the same worker even if the worker
        // clears mBtThread in between. Before state 3 the output stream is still null, and the
        // write then fails inside BtThread.write, where it is only logged.
        BtThread thread = mBtThread;
        if (thread != null){
            thread.write(data);
        }
    }

    /**
     * Connection worker driven by isRunState. The constructor creates the socket (state 1), and
     * run then connects (2), opens the streams (3) and reads; any failure or a release sets state
     * 0, which ends the loop and triggers cleanup.
     */
    private class BtThread extends Thread {
        private BluetoothDevice mDevice;

        private BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;
        // 0: stopped, 1: socket created, 2: connected, 3: streams open
        private int isRunState;

        public BtThread(BluetoothDevice device) throws Exception {
            // Locks on the shared TAG string constant, which run holds for its whole life, so
            // building a new worker waits until any previous worker's run has finished.
            synchronized (TAG) {
                mDevice = device;

                try {
                    // createRfcommSocket is reached by reflection and called with channel 1,
                    // connecting to that fixed RFCOMM channel rather than to a service UUID. On
                    // failure it reports onBTConnect(false) and throws a plain Exception, so
                    // connect returns false.
                    Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    mSocket = (BluetoothSocket) m.invoke(device, 1);
                    this.isRunState = 1;
                } catch (Exception e) {
                    Log.e(TAG, "create() failed");

                    this.isRunState = 0;
                    if (mOnBtCommCallback != null){
                        mOnBtCommCallback.onBTConnect(false, mDevice);
                    }
                    throw new Exception();
                }
            }
        }

        public void run() {
            synchronized (TAG) {
                try {
                    int frameLength = 1024;
                    byte[] packet = new byte[frameLength];
                    byte[] buffer = new byte[frameLength];
                    int bufferOffset = 0;

                    // Each pass performs one step for the current state; the state only moves
                    // forward or drops to 0, and state 0 leaves the loop.
                    while (this.isRunState != 0) {
                        if (this.isRunState == 1) {
                            try {
                                mSocket.connect();
                                this.isRunState = 2;
                            } catch (Exception conExcept) {
                                this.isRunState = 0;
                            }
                        } else if (this.isRunState == 2) {
                            try {
                                mInStream = mSocket.getInputStream();
                                mOutStream = mSocket.getOutputStream();
                                this.isRunState = 3;

                                if (mOnBtCommCallback != null) {
                                    mOnBtCommCallback.onBTConnect(true, mDevice);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "temp sockets not created");

                                this.isRunState = 0;
                            }
                        } else if (this.isRunState == 3) {
                            try {
                                // read blocks until data arrives. Closing the socket from release
                                // makes it throw, which lands in the catch below and sets state 0.
                                int read = mInStream.read(buffer);
                                if(read == 0){
                                    continue;
                                }

                                // When the new bytes would overflow the 1024-byte packet, only the
                                // newest packet.length - read accumulated bytes are kept. Example:
                                // bufferOffset 1000 and read 100 give keep 924; bytes 76..999 move
                                // to the front, and after the append the buffer holds exactly 1024
                                // bytes.
                                if (bufferOffset + read > packet.length) {
                                    int keep = packet.length - read;
                                    System.arraycopy(packet, bufferOffset - keep, packet, 0, keep);
                                    bufferOffset = keep;
                                }

                                System.arraycopy(buffer, 0, packet, bufferOffset, read);
                                bufferOffset += read;

                                boolean isHeaderPosition = false;
                                boolean isFooterPosition = false;

                                int headerPosition = 0;
                                int footerPosition = 0;

                                boolean isParsing = true;

                                // Each pass extracts at most one frame and repeats while at least
                                // 6 bytes remain after it. Parsing stops, keeping the partial
                                // data, when no header or no valid footer is found.
                                while (isParsing) {
                                    if (bufferOffset >= 6) {

                                        // Finds the first 0x7E 0x7E pair and shifts it to index 0,
                                        // discarding any bytes before it; without a pair the
                                        // buffer is left as it is.
                                        for (int i = 0; i < (bufferOffset - 1); i++) {
                                            if (packet[i] == 0x7e && packet[i + 1] == 0x7e) {
                                                isHeaderPosition = true;
                                                headerPosition = i;

                                                isFooterPosition = false;

                                                if (headerPosition > 0) {
                                                    System.arraycopy(packet, headerPosition, packet, 0, (bufferOffset - headerPosition));
                                                    bufferOffset = bufferOffset - headerPosition;
                                                    headerPosition = 0;
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (isHeaderPosition) {
                                        for (int i = (headerPosition + 2); i < (bufferOffset - 1); i++) {
                                            if (packet[i] == 0x2e && packet[i + 1] == 0x2e) {
                                                // The byte at index 2, read unsigned, must not
                                                // exceed i - 4, so a 0x2E 0x2E pair found too early
                                                // is treated as data and the search goes on.
                                                // Example: with packet[2] = 5, a pair at i = 7 is
                                                // skipped (5 > 3) and one at i = 9 is accepted (5 <=
                                                // 5).
                                                if ((packet[2] & 0xFF) <= (i - 4)) {
                                                    isHeaderPosition = false;
                                                    isFooterPosition = true;

                                                    // Further 0x2E bytes right after the pair move
                                                    // footerPosition so that footerPosition + 2 points
                                                    // just past the last one. With 0x2E at i, i+1 and
                                                    // i+2, footerPosition becomes i+1 and the frame ends
                                                    // at i+3.
                                                    footerPosition = i;

                                                    //multi footer
                                                    for (int j = (i + 2); j < bufferOffset; j++) {
                                                        if (packet[j] == 0x2e) {
                                                            footerPosition = (j - 1);
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // The frame is copied into a new array so the callback can
                                    // keep it while packet is reused. Exceptions from the callback
                                    // are caught so they do not end the connection.
                                    if (isFooterPosition) {
                                        int footerLocation = footerPosition + 2;

                                        byte[] bytePacket = new byte[footerLocation];
                                        System.arraycopy(packet, 0, bytePacket, 0, footerLocation);

                                        try {
                                            Log.i(TAG, "[R] ::: " + SooilBleUtil.ByteToHexN(bytePacket, bytePacket.length));
                                            if (mOnBtCommCallback != null) {
                                                mOnBtCommCallback.onBTResponseData(bytePacket);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "read exception");
                                        }

                                        // Moves the bytes after the frame to the front; with fewer
                                        // than 6 left no complete frame is possible, so parsing
                                        // waits for the next read.
                                        int length = bufferOffset - footerLocation;
                                        System.arraycopy(packet, footerPosition + 2, packet, 0, length);
                                        bufferOffset = length;
                                        if (bufferOffset >= 6) {
                                            isParsing = true;
                                        } else {
                                            isParsing = false;
                                        }

                                        isHeaderPosition = false;
                                        isFooterPosition = false;
                                    } else {
                                        isParsing = false;
                                    }
                                }
                            } catch (Exception readException) {
                                Log.e(TAG, "disconnected");

                                this.isRunState = 0;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // Reached whenever the state loop ends, whether from a failed connect, failed
                // stream setup, a read error or a release, and it reports the link down before
                // closing the socket.
                if (mOnBtCommCallback != null) {
                    mOnBtCommCallback.onBTConnect(false, mDevice);
                }
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = null;
                    mInStream = null;
                    mOutStream = null;

                    mBtThread = null;
                } catch (Exception e) {
                    Log.e(TAG, "close() of connect socket failed");
                }
            }
        }

        /**
         * Runs on the thread that calls write, not on the worker. Failures, including a null
         * stream before state 3, are only logged.
         */
        public void write(byte[] bytes) {
            try {
                mOutStream.write(bytes);

                Log.i(TAG, "[S] ::: " + SooilBleUtil.ByteToHexN(bytes, bytes.length));
                FileLogger.getInstance().v("BTLog", "[S] : " + SooilBleUtil.ByteToHexN(bytes, bytes.length));
            } catch (Exception e) {
                Log.e(TAG, "Exception during write");
            }
        }

        /**
         * Runs on the caller's thread and does not take the TAG lock, so it can close the socket
         * while the worker is blocked in connect or read. Setting state 0 first makes the loop
         * exit instead of moving on.
         */
        public void release() {
            this.isRunState = 0;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
                mInStream = null;
                mOutStream = null;

                mBtThread = null;
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed");
            }
        }
    }
}
