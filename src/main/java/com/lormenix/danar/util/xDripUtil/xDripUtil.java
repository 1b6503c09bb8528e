/*
 * Keeps one Bluetooth LE GATT link to a device chosen by address, turns on notifications for one
 * fixed service characteristic, and reports connection status to registered listeners. connect()
 * reports CONNECTING and opens the link with mGattCallBack. When the stack reports the link up,
 * the callback starts service discovery, and CONNECTED is reported only after discovery succeeds.
 * A dropped link closes the gatt object and reports DISCONNECT. mConnectStatus is written only in
 * sendChangeConnectStatus, so every status change also reaches the listeners.
 */
package com.lormenix.danar.util.xDripUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belvivo.util.PrefUtil;

import java.util.ArrayList;
import java.util.UUID;

public class xDripUtil {

	public static final String METHOD_BT_WIXEL = "BluetoothWixel";
	public static final String METHOD_WIFI_WIXEL = "WifiWixel";
	public static final String METHOD_DEXCOM_SHARE = "DexcomShare";

	public static final int CONNECT_STATUS_DISCONNECT = 0;
	public static final int CONNECT_STATUS_CONNECTING = 1;
	public static final int CONNECT_STATUS_CONNECTED = 2;
	private final String TAG = xDripUtil.class.getSimpleName();

	private Handler mHandler = null;
	private Context mContext = null;
	private ArrayList<onxDripCommListener> mCommListenerArray = null;

	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private String mBluetoothDeviceAddress = null;
	private String mBluetoothDeviceName = null;
	private BluetoothGatt mBluetoothGatt = null;
	private BluetoothGattCallback mCallBack = null;

	private int mConnectStatus = CONNECT_STATUS_DISCONNECT;
	private int mSensorStatus = 0;

	private static xDripUtil mInstance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the context
	 * passed on later calls is ignored.
	 */
	public static xDripUtil getInstance(Context context) {
		if(mInstance == null ) mInstance = new xDripUtil(context);
		return mInstance;
	}

	public xDripUtil(Context context) {
		mHandler = new Handler();
		mContext = context;
		initialize();
	}

	/**
	 * Fetches the system BluetoothManager only if none is held yet, then re-reads its adapter.
	 * Returns false when either is null; connect() retries it while mBluetoothAdapter is still
	 * null.
	 */
	private boolean initialize() {
		Log.i(TAG, "initialize xDrip Util");
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		return true;
	}

	/**
	 * Returns true once an attempt has been handed to the stack, not when the link is up;
	 * CONNECTED arrives later through onServicesDiscovered.
	 */
	public boolean connect(final String address) {

		Log.i(TAG, "connect address::: " + address);
		// Status becomes CONNECTING before any check; each early false return below reports
		// DISCONNECT.
		sendChangeConnectStatus(CONNECT_STATUS_CONNECTING);
		if (mBluetoothAdapter == null && !initialize()) {
			sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
			return false;
		}

		if (address == null || address.equals("")) {
			Log.i(TAG, "unspecified address.");
			sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
			return false;
		}

		// The held gatt object is reused only for the same address and only until the disconnect
		// callback clears mBluetoothGatt; after that a new one is built.
		if ( mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
				return false;
			}
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
		// here catches it.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		if (device == null) {
			Log.i(TAG, "Device not found. Unable to connect");
			sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
			return false;
		}
		// The previous gatt object is closed before it is replaced, so only one client
		// registration is held at a time.
		if (mBluetoothGatt != null) mBluetoothGatt.close();
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallBack);
		Log.i(TAG, "Trying to create a new connection");
		// These are stored after connectGatt, so the reuse check compares against the address of
		// the gatt object now held; getName() may return null when the name is unknown.
		mBluetoothDevice = device;
		mBluetoothDeviceAddress = address;
		mBluetoothDeviceName = device.getName();
		return true;
	}

	/**
	 * When connected, this only asks the stack to drop the link; closing the gatt object and
	 * reporting DISCONNECT happen in onConnectionStateChange.
	 */
	public void disconnect() {
		Log.i(TAG, "disconnect ::: ");
		if (mBluetoothGatt == null) return;
		if (this.isConnect()) {
			mBluetoothGatt.disconnect();
		} else {
			// An attempt still CONNECTING may end without a callback, so it is released and
			// reported here.
			BluetoothGatt gatt = mBluetoothGatt;
			// The field is cleared before close, so a late disconnect callback for this object
			// fails the identity check in onConnectionStateChange and cannot clear a newer gatt.
			mBluetoothGatt = null;
			gatt.disconnect();
			gatt.close();
			sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
		}
	}

	public int getConnectStatus() {
		return mConnectStatus;
	}

	public int getSensorStatus() {
		return mSensorStatus;
	}

	public BluetoothDevice getConnectDevice() {
		return mBluetoothDevice;
	}

	public String getBluetoothDeviceAdress() {
		return mBluetoothDeviceAddress;
	}

	public String getBluetoothDeviceName() {
		return mBluetoothDeviceName;
	}

	public boolean isConnect() {
		return mConnectStatus == CONNECT_STATUS_CONNECTED;
	}

	/**
	 * The preference defaults to METHOD_BT_WIXEL, so with nothing stored this returns true and the
	 * other two checks return false; compareTo() == 0 needs an exact, case-sensitive match.
	 */
	public boolean isBTWixel() {
		return (PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_METHOD", METHOD_BT_WIXEL).compareTo(METHOD_BT_WIXEL) == 0);
	}

	public boolean isBTShare() {
		return (PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_METHOD", METHOD_BT_WIXEL).compareTo(METHOD_DEXCOM_SHARE) == 0);
	}

	public boolean isWifiWixel() {
		return (PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_METHOD", METHOD_BT_WIXEL).compareTo(METHOD_WIFI_WIXEL) == 0);
	}

	/**
	 * A listener already present (by equals) is not added twice.
	 */
	public synchronized void addCommListener(onxDripCommListener l) {
		Log.i(TAG, "addCommListener l = " + l);
		if (mCommListenerArray == null) mCommListenerArray = new ArrayList<onxDripCommListener>();
		if (!mCommListenerArray.contains(l)) mCommListenerArray.add(l);
	}

	public synchronized void removeCommListener(onxDripCommListener l) {
		Log.i(TAG, "removeCommListener l = " + l);
		if (mCommListenerArray != null) mCommListenerArray.remove(l);
	}

	public void startScan() {

	}

	public void stopScan() {

	}

	public static final String xDripDataService = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static final String xDripDataCharacteristic = "0000ffe1-0000-1000-8000-00805f9b34fb";

	private final BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange ::: Status = " + newState);
			// Discovery starts here and the status stays CONNECTING until onServicesDiscovered
			// succeeds.
			if(newState==BluetoothProfile.STATE_CONNECTED){
				mBluetoothGatt.discoverServices();
			} else if(newState==BluetoothProfile.STATE_DISCONNECTED) {
				// The field is cleared only when it is the current object, so a late callback from
				// a replaced connection keeps the newer gatt; DISCONNECT is reported in both
				// cases.
				gatt.close();
				if (gatt == mBluetoothGatt) mBluetoothGatt = null;
				sendChangeConnectStatus(CONNECT_STATUS_DISCONNECT);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered");
			// If discovery fails the link is dropped, and the disconnect callback reports DISCONNECT.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				gatt.disconnect();
				return;
			}

			BluetoothGattService xDripService = mBluetoothGatt.getService(UUID.fromString(xDripDataService));
			if (xDripService == null) {
				Log.e(TAG, "Service " + xDripDataCharacteristic + " not found");
			} else {
				BluetoothGattCharacteristic xDripCharacteristic = xDripService.getCharacteristic(UUID.fromString(xDripDataCharacteristic));
				if (xDripCharacteristic == null) {
					Log.e(TAG, "Characteristic " +xDripDataCharacteristic + " not found");
				} else {
					final int charaProp = xDripCharacteristic.getProperties();
					// getProperties() is a bit mask. For example, READ|NOTIFY gives 0x02|0x10 =
					// 0x12, and 0x12 & 0x10 = 0x10 > 0, so notifications are enabled.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mBluetoothGatt.setCharacteristicNotification(xDripCharacteristic, true);
					} else {
						android.util.Log.e(TAG, "Characterisitc " + xDripCharacteristic.getUuid() + "doesnt have notify properties");
					}
				}
			}
			// This is reached after any successful discovery, even if the service or
			// characteristic was missing or lacks notify.
			sendChangeConnectStatus(CONNECT_STATUS_CONNECTED);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged");
			super.onCharacteristicChanged(gatt, characteristic);
			Log.i(TAG, "onCharacteristicChanged ::: Data = " + characteristic.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead ::: " + characteristic);
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicWrite ::: " + characteristic);
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

	};

	/**
	 * When connect is false, the stored device is cleared first, so getConnectDevice() returns
	 * null while listeners run.
	 */
	private void sendBTConnect(boolean connect, BluetoothDevice device) {
		Log.i(TAG, "sendBTConnect Connect ::: " + connect + ", device ::: " + device);
		if (!connect) mBluetoothDevice = null;
		if (mCommListenerArray != null) {
			onxDripCommListener l;
			// The walk goes from last to first, so removing index k after a throw shifts only
			// entries already visited. With three listeners, k runs 2, 1, 0; if index 1 throws,
			// the old index 2 moves down and index 0 is still visited next.
			for (int i = 0, k = mCommListenerArray.size() - 1, size = mCommListenerArray.size(); i < size; i++, k--) {
				l = mCommListenerArray.get(k);
				try {
					l.onBTConnect(connect, device);
				} catch (Exception e) {
					mCommListenerArray.remove(k);
				}
			}
		}
	}

	/**
	 * Synchronized, so status changes from different threads are set and announced one after
	 * another. The field is set before notifying, so a listener that calls isConnect() sees the
	 * new value.
	 */
	private synchronized void sendChangeConnectStatus(int status) {
		Log.i(TAG, "sendChangeConnectStatus status ::: " + status);
		mConnectStatus = status;
		if (mCommListenerArray != null) {
			onxDripCommListener l;
			for (int i = 0, k = mCommListenerArray.size() - 1, size = mCommListenerArray.size(); i < size; i++, k--) {
				l = mCommListenerArray.get(k);
				try {
					l.onChangeConnectStatus(mConnectStatus);
				} catch (Exception e) {
					mCommListenerArray.remove(k);
				}
			}
		}
	}

	private void sendChangeSensorStatus(int status) {
		Log.i(TAG, "sendChangeSensorStatus ::: status = " + status);
		mSensorStatus = status;
		if (mCommListenerArray != null) {
			onxDripCommListener l;
			for (int i = 0, k = mCommListenerArray.size() - 1, size = mCommListenerArray.size(); i < size; i++, k--) {
				l = mCommListenerArray.get(k);
				try {
					l.onChangeSensorStatus(mSensorStatus);
				} catch (Exception e) {
					mCommListenerArray.remove(k);
				}
			}
		}
	}

	private void sendRequestRefGlucoseSet() {
		Log.i(TAG, "sendRequestRefGlucoseSet");
		if (mCommListenerArray != null) {
			onxDripCommListener l;
			for (int i = 0, k = mCommListenerArray.size() - 1, size = mCommListenerArray.size(); i < size; i++, k--) {
				l = mCommListenerArray.get(k);
				try {
					l.requestRefGlucoseSet();
				} catch (Exception e) {
					mCommListenerArray.remove(k);
				}
			}
		}
	}

	/**
	 * Registered through addCommListener; a method that throws removes its listener during that
	 * notification.
	 */
	public interface onxDripCommListener {
		public void onChangeConnectStatus(int status);
		public void onBTConnect(boolean connect, BluetoothDevice device);
		public void requestRefGlucoseSet();
		public void onChangeSensorStatus(int status);
	}
}
