/*
 * Manages a single Bluetooth LE GATT connection to a device that has one notify/read
 * characteristic and one write characteristic, matched by their UUID strings. One process-wide
 * instance comes from getInstance or newInstance. connect opens the GATT with the internal
 * mGattCallback. On connection that callback starts service discovery, and on successful discovery
 * it swaps the placeholder characteristic objects for the device's real ones and enables
 * notifications. It also forwards every event to the callback the caller supplied. Writes are
 * posted to a Handler to run 50 ms later, so the expected order is connect, wait for discovery,
 * then write, and finally disconnect and close to release the link.
 */
package com.lormenix.danar.util;

import android.annotation.SuppressLint;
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

import com.belvivo.util.Logger;
import com.belvivo.util.PrefUtil;

import java.util.List;
import java.util.UUID;

public class SooilBleUtil {
	
	private static final String TAG = "SooilBleUtil";
	/**
	 * Each write runs this long after its own call, not after the previous write. Back-to-back
	 * calls therefore run about 50 ms later, in the order they were posted.
	 */
	private static final long WRITE_DELAY_MILLIS = 50;
	
	/**
	 * Compared with UUID.toString(), which returns lower case, so these strings must remain in
	 * lower case to match.
	 */
	public static String UART_READ_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String UART_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the instance, and
	 * the delayed writes run on that thread.
	 */
	private Handler mHandler = null;
	private Context mContext = null;
	
	private Logger Log = null;
			
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private String mBluetoothDeviceAddress = null;
	private String mBluetoothDeviceName = null;
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * This may be null; internal handling still happens and only the forwarding is skipped.
	 */
	private BluetoothGattCallback mCallback = null;

	private static SooilBleUtil mInstance = null;

	/**
	 * The context from the first call is kept, and the contexts passed to later calls are ignored.
	 */
	public static SooilBleUtil getInstance(Context c) {
		if(mInstance == null) {
			mInstance = new SooilBleUtil(c);
		}
		return mInstance;
	}
	
	/**
	 * Replaces the event receiver on an existing instance without touching its connection.
	 */
	public static SooilBleUtil getInstance(Context c, BluetoothGattCallback callback) {
		if(mInstance == null) {
			mInstance = new SooilBleUtil(c, callback);
		}
		else {
			mInstance.setCallback(callback);
		}
		return mInstance;
	}
	
	/**
	 * Disconnects and closes any existing connection before building a new instance, so the old
	 * GATT is released first.
	 */
	public static SooilBleUtil newInstance(Context c, BluetoothGattCallback callback) {
		if(mInstance != null) {
			mInstance.disconnect();
			mInstance.close();
		}
			
		mInstance = new SooilBleUtil(c, callback);
		return mInstance;
	}

	/**
	 * If initialize fails here, the adapter stays null and connect tries to initialize again.
	 */
	private SooilBleUtil(Context c) {
		mHandler = new Handler();
		mContext = c;
		Log = Logger.getInstance(mContext);
		initialize();
	}

	private SooilBleUtil(Context c, BluetoothGattCallback callback) {
		this(c);
		setCallback(callback);
	}

	private void setCallback(BluetoothGattCallback callback) {
		this.mCallback = callback;
	}
	
	/**
	 * Does its own work first and then passes each event on to mCallback.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "BluetoothProfile.STATE_CONNECTED");
				// Discovery starts automatically on connect, so the caller receives
				// onServicesDiscovered without having to request it.
				mBluetoothGatt.discoverServices();
			}
			if(mCallback != null) {
				mCallback.onConnectionStateChange(gatt, status, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered");

			// The real characteristics are taken only when discovery succeeds, but the event is
			// forwarded whatever the status.
			if (status == BluetoothGatt.GATT_SUCCESS)
				findCharacteristic();
			if(mCallback != null) {
				Log.e(TAG, "onServiceDiscovered ::: deviceName = " + gatt.getDevice().getName());
				mCallback.onServicesDiscovered(gatt, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead" + ((characteristic != null) ? (":"+ByteToHexN(characteristic.getValue(),characteristic.getValue().length)) : ""));
			if(mCallback != null) {
				mCallback.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged" + ((characteristic != null) ? (":"+ByteToHexN(characteristic.getValue(),characteristic.getValue().length)) : ""));
			if(mCallback != null) {
				mCallback.onCharacteristicChanged(gatt, characteristic);				
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicWrite" + ((characteristic != null) ? (":"+ByteToHexN(characteristic.getValue(),characteristic.getValue().length)) : ""));
			if(mCallback != null) {
				mCallback.onCharacteristicWrite(gatt, characteristic, status);
			}
		}
	};

	/**
	 * Returns false when there is no BluetoothManager or adapter. The manager is cached once
	 * found, while the adapter is fetched again on every call.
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

	public boolean connect(String address) {
		// An adapter that failed to initialize in the constructor gets another attempt here.
		if (mBluetoothAdapter == null && !initialize()) {
			return false;
		}
		if (address == null) {
			Log.i(TAG, "unspecified address.");
			return false;
		}
		// For the same address with a GATT still held after disconnect, the existing object
		// reconnects instead of a new one being opened.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				setCharacteristicNotification(getUARTReadBTGattChar(), true);
				return true;
			} else
				return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.i(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// A GATT held for a different address is released before the new device is opened.
		if (mBluetoothGatt != null) {
			disconnect();
			close();
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		// This runs before the link exists and may act on the placeholder characteristic.
		// findCharacteristic enables notification again once discovery finds the real one.
		setCharacteristicNotification(getUARTReadBTGattChar(), true);
		Log.d(TAG, "Trying to create a new connection.");
		
		// Save Connected Device.
		mBluetoothDevice = device;
		mBluetoothDeviceAddress = address;
		mBluetoothDeviceName = device.getName();
		
		// When the device reports no name, the name saved in preferences, if any, is used instead.
		String priv_deviceName = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME", "");
		if(mBluetoothDeviceName == null && !priv_deviceName.equals("")) {
			mBluetoothDeviceName = priv_deviceName;
		}
		Log.e(TAG, "mBluetoothDevice = " + device);
		Log.e(TAG, "mBluetoothDeviceAddress = " + address);
		Log.e(TAG, "mBluetoothDeviceName = " + device.getName());
		
		return true;
	}
	
	/**
	 * Turns notifications off before disconnecting, but keeps the GATT object so that connect with
	 * the same address can reuse it.
	 */
	public void disconnect(){
		Log.i(TAG, "BluetoothAdapter disconnect");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		setCharacteristicNotification(getUARTReadBTGattChar(), false);
		mBluetoothGatt.disconnect();
	}

	/**
	 * Afterwards mBluetoothGatt is null, so the read, write and notify methods return early, and
	 * connect opens a new GATT.
	 */
	public void close(){
		Log.i(TAG, "BluetoothAdapter close");
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}
	
	/**
	 * This value and the address and name below are set by connect and are not cleared by
	 * disconnect or close.
	 */
	public BluetoothDevice getConnectDevice() {
		return mBluetoothDevice;
	}

	public String getConnectDeviceAddress() {
		return mBluetoothDeviceAddress;
	}
	
	public String getConnectDeviceName() {
		return mBluetoothDeviceName;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		Log.i(TAG, "readCharacteristic");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized_ERROR");
			return;
		}
		Log.i(TAG, "BluetoothAdapter readCharacteristic");
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * BluetoothGatt.setCharacteristicNotification changes only whether the Android stack delivers
	 * changes for this characteristic to the callback.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		Log.i(TAG, "setCharacteristicNotification");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized_ERROR");
			return;
		}
		Log.i(TAG, "BluetoothAdapter setCharacteristicNotification");
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * The checks run at call time, but the write runs 50 ms later using whatever mBluetoothGatt
	 * holds then. If close has run in between, the resulting exception is caught and the write is
	 * dropped.
	 */
	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
		Log.i(TAG, "writeCharacteristic");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized_ERROR");
			return;
		}
		Log.d(TAG, "writeCharacteristic:"+ByteToHexN(data,data.length));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					characteristic.setValue(data);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					mBluetoothGatt.writeCharacteristic(characteristic);
					Log.d(TAG, "writeCharacteristic");
				} catch (Exception e) {
					
				}
			}
		}, WRITE_DELAY_MILLIS);
	}
	
	/**
	 * Works like writeCharacteristic but uses the no-response write type, and it also logs the
	 * sent bytes to the day's file as "[S] : " followed by the hex dump.
	 */
	public void writeCharacteristic_NO_RESPONSE(final BluetoothGattCharacteristic characteristic, final byte[] data) {
		Log.i(TAG, "writeCharacteristic_NO_RESPONSE");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized_ERROR");
			return;
		}
		Log.d(TAG, "writeCharacteristic:"+ByteToHexN(data,data.length));
		FileLogger.getInstance().v("BTLog", "[S] : " + ByteToHexN(data,data.length));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					characteristic.setValue(data);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					mBluetoothGatt.writeCharacteristic(characteristic);
					Log.d(TAG, "writeCharacteristic");
				} catch (Exception e) {
					
				}
			}
		}, WRITE_DELAY_MILLIS);
	}

	/**
	 * Returns null when there is no adapter or open GATT.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		Log.i(TAG, "getSupportedGattServices");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized_ERROR");
			return null;
		}
		Log.d(TAG, "getSupportedGattServices");
		return mBluetoothGatt.getServices();
	}

	/**
	 * These stay null until a getter creates a placeholder, and findCharacteristic replaces them
	 * with the device's own objects.
	 */
	private BluetoothGattCharacteristic UART_Read = null;
	private BluetoothGattCharacteristic UART_Write = null;

	/**
	 * The placeholder has read and notify properties and zero permissions, and it belongs to no
	 * service on the device until discovery replaces it.
	 */
	public BluetoothGattCharacteristic getUARTReadBTGattChar() {
		if (UART_Read == null)
			UART_Read = new BluetoothGattCharacteristic(UUID.fromString(UART_READ_UUID), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		return UART_Read;
	}

	public BluetoothGattCharacteristic getUARTWriteBTGattChar() {
		if (UART_Write == null)
			UART_Write = new BluetoothGattCharacteristic(UUID.fromString(UART_WRITE_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
		return UART_Write;
	}

	/**
	 * Scans every discovered service, so if a UUID appears more than once, the last match wins.
	 */
	private void findCharacteristic() {
		List<BluetoothGattService> GattService = getSupportedGattServices();
		if (GattService == null)
			return;

		for (BluetoothGattService gattService : GattService) {
			for (BluetoothGattCharacteristic ch : gattService.getCharacteristics()) {
				final String uuid = ch.getUuid().toString();
				// UART Read
				if (UART_READ_UUID.equals(uuid)) {
					UART_Read = ch;
					setCharacteristicNotification(UART_Read, true);
				}
				// UART Write
				if (UART_WRITE_UUID.equals(uuid)) {
					UART_Write = ch;
				}
			}
		}
	}
	
	/**
	 * Writes each byte as a space followed by two hex digits, upper-cased at the end; for example
	 * {0x0A, (byte)0xF3} gives " 0A F3". length must not exceed b.length.
	 */
	@SuppressLint("DefaultLocale") 
	public static String ByteToHexN(byte[] b, int length) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < length; i++) {
	        String hex = Integer.toHexString(b[i]);
	        // A negative byte widens to an int such as "fffffff3", and keeping the last two
	        // characters gives "f3".
	        if (hex.length() >= 2) {
	            hex = hex.substring(hex.length() - 2);
	        } else {
	            // A single digit such as "a" gains one leading zero to become "0a". The loop stops
	            // once the string is two characters long, because the bound is recomputed on each
	            // pass.
	            for (int j = 0; j < 2 - hex.length(); j++) {
	                hex = "0" + hex;
	            }
	        }
	        sb.append(" " + hex );
	    }
	    return sb.toString().toUpperCase();
	}
}
