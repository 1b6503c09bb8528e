/*
 * Manages a single connection to a device over either BLE or classic Bluetooth; one process-wide
 * instance is shared through getInstance. connect picks the transport from the mode bits, sets the
 * frame marker bytes for it and arms a retry timeout. Transport callbacks feed raw bytes into
 * readDataParsing, which rebuilds frames in readBuffer, decrypts or parses them, runs the BLE
 * passkey handshake, raises alarms and passes responses to registered listeners. writeBTComm
 * records each request in mSendCommendQueue, and a response of the same class as the queue head
 * pops it. A 3 s kill timer disconnects while the head goes unanswered, and a keep-alive timer
 * sends a keep-connection packet after 105 s with no writes; every timer runs on mHandler, which
 * is bound to the looper of the thread that built the instance.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Stop;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Keep_Connection;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Alarm;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Complete;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Missed_Bolus_Alarm;
import com.belvivo.util.Logger;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BTCommUtil {

	private  final String TAG = BTCommUtil.class.getSimpleName();

	private       Handler mHandler           = null;
	private       Context         mContext         = null;
	private       Logger Log             = null;
	/**
	 * Loop flag for readDataParsing; it stays true while the buffer may still hold another
	 * complete frame.
	 */
	private boolean isProcessing = false;

	/**
	 * A frame opens with two start markers in a row and closes with two end markers; connect
	 * overwrites both bytes for the chosen transport (0xA5/0x5A for BLE, 0x7E/0x2E for classic
	 * BT).
	 */
	private byte PACKET_START_BIT =(byte) 0xA5; // BLE
	private byte PACKET_END_BIT   =(byte) 0x5A; // BLE

	/**
	 * Scan state used only inside readDataParsing, which resets all four at the start of each
	 * call.
	 */
	private boolean isFoundedStartBit = false;
	private boolean isFoundedEndBit = false;
	private int idxStartBit = 0;
	private int idxEndBit = 0;

	/**
	 * Both listener lists stay null until the first add; each dispatcher checks for null before it
	 * loops.
	 */
	private ArrayList<onBTCommListener>   mBTCommListenerArray = null;
	private ArrayList<onPasskeyGetListener> mPasskeyGetListenerArray = null;

	/**
	 * Requests still waiting for a response, oldest first; only the head is matched against
	 * incoming responses, and the list is emptied whenever sendBTConnect reports a failed or lost
	 * link.
	 */
	private ArrayList<DanaR_Packet_Base> mSendCommendQueue = new ArrayList<DanaR_Packet_Base>();

	/**
	 * Milliseconds the queue head may wait for its response before mReturnKillRun drops the link.
	 */
	public static final long COMM_RETURN_KILL_TIME	= 3000;

	private static final long KEEP_ALIVE_TIME			= 105000;
	private static final long CONNECT_TIME_OUT = 10000;
	
	/**
	 * Set back to null by mReceiver when the adapter turns off, so the next getInstance builds a
	 * fresh instance with new callbacks.
	 */
	private static BTCommUtil mInstance = null;

	/**
	 * BLE chunks of at most 20 bytes that are waiting to be written; onCharacteristicWrite sends
	 * them one at a time, and SEND_KEY guards every access.
	 */
	private ArrayList<byte[]> mSendQueue = new ArrayList<byte[]>();
	private static final String SEND_KEY = "SEND_KEY";
	
	/**
	 * Bit flags combined in mConnectState: connect sets one transport bit, and CONNECT is ORed in
	 * once the link is fully up. Example: BLE plus connected gives 1 | 4 = 5.
	 */
	public final static int CONNECT_STATE_BLE		= (1 << 0);
	public final static int CONNECT_STATE_BT		= (1 << 1);
	public final static int CONNECT_STATE_CONNECT	= (1 << 2);

	private int mConnectState = 0;
	/**
	 * btState and address keep the arguments of the last connect so mConnectTimeOutCheck can
	 * repeat it; disconnect and a successful sendBTConnect clear both.
	 */
	private int btState = 0;
	private String address = "";

	public BTCommUtil(Context context) {
		mHandler = new Handler();

		mContext = context;
		Log = Logger.getInstance(mContext);
		
		mBluetoothLeUtil = SooilBleUtil.getInstance(mContext, mGattCallback);
		mBluetoothBtUtil = SooilBtUtil.getInstance(mContext, mBtCommCallback);
		
		// The command helper is given the BT transport and mBtCommSend, so classic-BT packets it
		// parses come back through that callback.
		mBtCommendUtil = BtCommendUtil.getInstance(mContext, mBluetoothBtUtil, mBtCommSend);

		// This instance's receiver is not registered yet, so the exception thrown here is ignored;
		// the previous instance's receiver unregisters itself when Bluetooth turns off.
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * Later calls reuse the first instance and only swap mContext, which getString, toasts and
	 * alerts then use.
	 */
	public static BTCommUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BTCommUtil(context);
		} else {
			mInstance.mContext = context;
		}
		
		return mInstance;
	}
	
	/**
	 * The BLE bit is tested first, so a mode with both bits set connects over BLE. Returns false
	 * when neither bit is set or when BLE has no manager or adapter. Example: mode 2 gives 2 & 1 =
	 * 0 and 2 & 2 = 2, so the BT branch runs.
	 */
	public boolean connect(int mode, String address) {
		mConnectState = mode;
		this.btState = mode;
		this.address = address;
		if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
			PACKET_START_BIT = (byte) 0XA5;
			PACKET_END_BIT = (byte) 0X5A;

	        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bluetoothManager == null) {
	            return false;
	        }
	        
	        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
	        if (mBluetoothAdapter == null) {
	            return false;
	        }
	        
	        // Armed before the attempt starts; a connected callback cancels it, and if none
	        // arrives within 10 s mConnectTimeOutCheck retries.
	        mHandler.postDelayed(mConnectTimeOutCheck, CONNECT_TIME_OUT);
	        return mBluetoothLeUtil.connect(address);
		} else if ((mConnectState & CONNECT_STATE_BT) == CONNECT_STATE_BT) {
			PACKET_START_BIT = (byte) 0X7E;
			PACKET_END_BIT = (byte) 0X2E;
			mHandler.postDelayed(mConnectTimeOutCheck, CONNECT_TIME_OUT);
			return mBluetoothBtUtil.connect(address);
		}
		return false;
	}
	
	/**
	 * Clearing address matters for classic BT: a disconnect callback that arrives afterwards finds
	 * it empty and reports the failure instead of scheduling a retry. The pending queues are not
	 * cleared here; that happens when the disconnect callback reaches sendBTConnect(false, ...).
	 */
	public void disconnect() {
		if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
			mBluetoothLeUtil.disconnect();
		} else if ((mConnectState & CONNECT_STATE_BT) == CONNECT_STATE_BT) {
			mBluetoothBtUtil.disconnect();
		}
		
		mConnectState = 0;
		btState = 0;
		address = "";
	}
	
	/**
	 * Only the BLE helper is closed; the classic-BT path has no close step here.
	 */
	public void close() {
		if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
			mBluetoothLeUtil.close();
		}
	}
	
	public boolean isConnect() {
		return (mConnectState & CONNECT_STATE_CONNECT) == CONNECT_STATE_CONNECT;
	}
	
	public int getBtConnectState() {
		return mConnectState;
	}

	/**
	 * When the adapter reports STATE_OFF, drops the singleton and unregisters itself; the
	 * constructor's unregister call relies on this for the earlier instance.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
					mInstance = null;
					try {
						context.unregisterReceiver(this);
					} catch (Exception e) {

					}
				}
			}
		}
	};
	
	/**
	 * Counts timeouts in a row; it is reset after giving up and on a successful connect.
	 */
	private int connectRetryCount = 0;
	
	/**
	 * While the link is still down, rebuilds a fresh transport helper with newInstance and
	 * reconnects using the saved btState and address, toasting "n of max". Example: with a maximum
	 * of 3, firings one to three retry and the fourth gives up, reporting failure with isEnd true.
	 */
	private Runnable mConnectTimeOutCheck = new Runnable() {
		@Override
		public void run() {
			if (isConnect() == false) {
				if (connectRetryCount < Const.CONNECT_RETRY_MAX_COUNT) {
					connectRetryCount++;
					Toast.makeText(mContext, mContext.getString(R.string.str_722, connectRetryCount, Const.CONNECT_RETRY_MAX_COUNT), Toast.LENGTH_SHORT).show();
					if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
						mBluetoothLeUtil = SooilBleUtil.newInstance(mContext, mGattCallback);
					} else if ((mConnectState & CONNECT_STATE_BT) == CONNECT_STATE_BT) {
						mBluetoothBtUtil = SooilBtUtil.newInstance(mContext, mBtCommCallback);
					}
					connect(btState, address);
				} else {
					connectRetryCount = 0;
					// Computed before disconnect() zeroes mConnectState and btState. btState is
					// ORed in because mConnectState may already be 0 after a status-133 or
					// classic-BT drop, while btState still holds the requested mode.
					boolean isBle = ((mConnectState | btState) & CONNECT_STATE_BLE) == CONNECT_STATE_BLE;
					disconnect();
					if (isBle) {
						mBluetoothLeUtil.close();
					}
					sendBTConnect(false, false, false, false, null, true);
				}
			}
		}
	};
	
	private SooilBleUtil mBluetoothLeUtil;
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt,
				final int status, final int newState) {
			// Connected only stops the timeout; the CONNECT bit is set later, when the handshake
			// reply with opcode 0x01 reaches sendBTConnect(true, ...).
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mHandler.removeCallbacks(mConnectTimeOutCheck);
			} else if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
				close();
				mConnectState = 0;
				mHandler.removeCallbacks(mConnectTimeOutCheck);
				mHandler.postDelayed(mConnectTimeOutCheck, 5000);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothLeUtil.close();
				mConnectState = 0;
				sendBTConnect(false, false, false, false, null, true);
			}
		}

		// Starts the BLE handshake by writing the encrypted opcode 0 request carrying the device
		// name; readDataParsing handles the reply in its desPacket[1] == 0 branch.
		@Override
		public void onServicesDiscovered(BluetoothGatt paramBluetoothGatt,
				int paramInt) {
			/***********************************************************
			 * 服务被发现发送协议0
			 ************************************************************/
			byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(mContext, 0, null, mBluetoothLeUtil.getConnectDeviceName());
			mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), data);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Reads and notifications both go through the same reassembly, so frames split across
			// callbacks are joined in readBuffer.
			readDataParsing(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			readDataParsing(characteristic.getValue());
		}
		
		// Each finished write sends the next queued chunk, which keeps chunks in order and one at
		// a time; status is not checked, and an empty queue does nothing.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (SEND_KEY) {
				if (mSendQueue != null && mSendQueue.size() > 0) {
					byte[] data = mSendQueue.get(0);
					mSendQueue.remove(0);
					mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), data);
					resetKeepAliveTime();
				}
			}
			
		}
	};
	
	private SooilBtUtil mBluetoothBtUtil;
	/**
	 * A drop with no saved address, as after disconnect(), is reported to listeners; a drop with
	 * an address still saved schedules a retry through the timeout check in 5 s. A successful BT
	 * connect sets CONNECT directly without the BLE handshake.
	 */
	private final SooilBtUtil.OnBtCommCallback mBtCommCallback = new SooilBtUtil.OnBtCommCallback() {
		public void onBTConnect(boolean connected, BluetoothDevice device) {
			if (!connected) {
				if(address == null || address.equals("")) {
					mConnectState = 0;
					mHandler.removeCallbacks(mConnectTimeOutCheck);
					sendBTConnect(false, false, false, false, device, false);
				} else {
					mConnectState = 0;
					mHandler.removeCallbacks(mConnectTimeOutCheck);
					mHandler.postDelayed(mConnectTimeOutCheck, 5000);
				}
				
			} else {
				mHandler.removeCallbacks(mConnectTimeOutCheck);
				mConnectState = (mConnectState | CONNECT_STATE_CONNECT);
			}
		}
		
		public void onBTResponseData(byte[] data) {
			/***********************************************************
			 * 数据接收
			 ************************************************************/
			
			readDataParsing(data);
		}
	};
	
	private BtCommendUtil mBtCommendUtil;
	private final BtCommendUtil.OnBtCommSend mBtCommSend = new BtCommendUtil.OnBtCommSend() {
		// Same head matching as in readDataParsing, for packets that the classic-BT command helper
		// delivers itself; packets that are not responses are ignored.
		public void onBtCommSend(DanaR_Packet_Base packet) {
			if (packet != null && packet.isResponse()) {
				if (mSendCommendQueue.size() > 0) {
					DanaR_Packet_Base headerPacket = mSendCommendQueue.get(0);
					if (headerPacket != null) {
						if (headerPacket.getClass().getName().equals(packet.getClass().getName())) {
							mSendCommendQueue.remove(0);
							
							if (mSendCommendQueue.size() > 0) {
								resetReturnKillTime();
							} else {
								removeReturnKillTime();
							}
						}
					}
				}
				
				sendBTResponseData(packet);
			}
		}
		
		// A busy report stops retries and tells listeners with errFlag set; a false state does
		// nothing.
		public void onBtCommBusy(boolean state) {
			if (state) {
				mHandler.removeCallbacks(mConnectTimeOutCheck);
				sendBTConnect(false, true, false, false, mBluetoothBtUtil.getConnectDevice(), false);
			}
		}
		
		public void onBtCommConnect(boolean state, boolean bond) {
			mHandler.removeCallbacks(mConnectTimeOutCheck);
			sendBTConnect(state, false, false, bond, mBluetoothBtUtil.getConnectDevice(), false);
		}
	};

	/**
	 * Holds bytes not yet consumed across calls; readBufferIdx is the count of valid bytes from
	 * index 0.
	 */
	private byte[] readBuffer = new byte[1024];
	private int readBufferIdx = 0;
	
	/**
	 * Adds a chunk to readBuffer and pulls out every complete frame in it. A frame runs from a
	 * pair of start markers at index 0 to a pair of end markers; the byte at index 2 sets a lower
	 * bound on where the end may sit, so marker pairs inside the payload are skipped.
	 */
	private void readDataParsing(byte[] data) {
		if (data == null || data.length == 0) return;
		// A chunk larger than the whole buffer is dropped without being read.
		if (data.length > readBuffer.length) return;
		if (readBufferIdx + data.length > readBuffer.length) {
			// no packet end found within the buffer, discard the pending bytes
			readBufferIdx = 0;
		}
		System.arraycopy(data, 0, readBuffer, readBufferIdx, data.length);
		readBufferIdx += data.length;
		isProcessing = true;
		isFoundedStartBit = false;
		isFoundedEndBit = false;
		idxStartBit = 0;
		idxEndBit = 0;

		while (isProcessing) {
			// Fewer than 6 buffered bytes cannot make a frame, so the start scan is skipped and
			// the loop stops further down.
			if (readBufferIdx >= 6) {
				for (idxStartBit=0; idxStartBit<(readBufferIdx - 1); idxStartBit++) {
					if (readBuffer[idxStartBit] == PACKET_START_BIT && readBuffer[idxStartBit + 1] == PACKET_START_BIT) {
						// Bytes before the start pair are discarded, so later index checks can
						// assume the frame starts at 0.
						if (idxStartBit > 0) {
							// move the packet start to the front of the buffer
							System.arraycopy(readBuffer, idxStartBit, readBuffer, 0, (readBufferIdx - idxStartBit));
							readBufferIdx -= idxStartBit;
							idxStartBit = 0;
						}
						isFoundedStartBit = true;
						break;
					}
				}
			}

			if (isFoundedStartBit) {
				for (idxEndBit=idxStartBit + 2; idxEndBit<(readBufferIdx - 1); idxEndBit++) {
					if (readBuffer[idxEndBit] == PACKET_END_BIT && readBuffer[idxEndBit + 1] == PACKET_END_BIT) {
						// Example: with 3 at index 2, an end pair at index 6 is rejected (3 > 6 -
						// 4) and the scan goes on; a pair at index 7 is accepted (3 <= 3), giving
						// a 9-byte frame.
						if ((readBuffer[2] & 0xFF) <= (idxEndBit - 4)) {
							isFoundedEndBit = true;
							int idx = idxEndBit + 2;
							// Extra end markers after the pair are absorbed into the frame.
							// Example: pair at 7 followed by one more marker at 9 moves idxEndBit
							// to 8, so the frame grows to 10 bytes.
							while (idx < readBufferIdx && readBuffer[idx++] == PACKET_END_BIT) {
								idxEndBit = idx - 2;
							}
							break;
						}
					}
				}
			}

			if (isFoundedEndBit) {
				byte[] buffers = new byte[idxEndBit + 2];
				System.arraycopy(readBuffer, 0, buffers, 0, (idxEndBit + 2));
				
				FileLogger.getInstance().v("BTLog", "[R] : " + SooilBleUtil.ByteToHexN(buffers, buffers.length));
				
				try {
					// On BLE the frame is decrypted first. A first byte of 0x02 selects handshake
					// replies, handled inline by desPacket[1]; any other value is parsed as an
					// ordinary packet.
					if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
						byte[] desPacket = BleCommendUtil.getInstance().getDescriptionPacket(mContext, buffers);
						if (desPacket != null && desPacket.length > 1) {
							if (desPacket[0] == (byte) 0x02) {
								// The reply to opcode 0 is compared with two fixed byte patterns.
								// The 4-byte pattern leads to the passkey step, the 6-byte pattern
								// is reported with errFlag, and anything else is reported with
								// showErrPassword; the last two end the session with isEnd true.
								if (desPacket[1] == 0) {// 协议0
									if (desPacket.length == 4
											&& desPacket[2] == (byte) 0x4F
											&& desPacket[3] == (byte) 0x4B) {
										boolean reNewPasswd = true;
										// A stored passkey (hex text in prefs) is sent as opcode
										// 208. If none is stored, or hexToBytes returns null,
										// listeners are asked for one instead.
										String passkey = PrefUtil.getInstance(mContext).getString("PREF_KEY_PASSKEY");
										if (passkey != null && !passkey.equals("")) {
											byte[] nPasskey = DanaUtil.hexToBytes(passkey);
											if (nPasskey != null) {
												byte[] writeData = BleCommendUtil.getInstance().getEncryptionPacket(mContext, 208, nPasskey, null);
												mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), writeData);
												reNewPasswd = false;
											}
										}
										
										if (reNewPasswd) {
											sendPasskeyGetConfirm();
										}
									} else if (desPacket.length == 6
												&& desPacket[2] == (byte) 0x42
												&& desPacket[3] == (byte) 0x55
												&& desPacket[4] == (byte) 0x53
												&& desPacket[5] == (byte) 0x59) {
										sendBTConnect(false, true, false, false, null, true);
									} else {
										sendBTConnect(false, false, true, false, null, true);
									}
								} else if (desPacket[1] == (byte) 0xD0) { // reply to the stored passkey
									// Status 0 means the stored passkey was accepted and the
									// handshake goes on with opcode 1; any other status asks
									// listeners for a passkey again.
									if (desPacket[2] == 0) {
										byte[] writeData = BleCommendUtil.getInstance().getEncryptionPacket(mContext, 1, null, null);
										mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), writeData);
									} else {
										sendPasskeyGetConfirm();
									}
								} else if (desPacket[1] == (byte) 0xD1) {
									// A nonzero status shows an alert on the handler thread, stops
									// MainActivity from showing its own disconnect alert and drops
									// the link; status 0 does nothing here.
									if (desPacket[2] != 0) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												clsAlert.Exec_Alert(mContext, null,
														mContext.getString(R.string.str_269), null);
											}
										});
										MainActivity.setDisconnectNoAlert();
										disconnect();
									}
								} else if (desPacket[1] == (byte) 0xD2) { // new passkey from the pump
									// Saves the two bytes as hex so the next connection can send
									// them with opcode 208, then goes on with opcode 1 the same
									// way as an accepted stored passkey.
									byte[] passkey = new byte[]{desPacket[2], desPacket[3]};
									PrefUtil.getInstance(mContext).put("PREF_KEY_PASSKEY", DanaUtil.bytesToHex(passkey));
									sendPasskeyGetOk();
									byte[] writeData = BleCommendUtil.getInstance().getEncryptionPacket(mContext, 1, null, null);
									mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(),
											writeData);
								} else if (desPacket[1] == (byte) 0x01) { // 握手 完成
									int len = desPacket.length;
									// The last two bytes are read little-endian. Example: ...,
									// 0x34, 0x12 gives 0x1234, and 0x1234 ^ 0xd87 = 0x1fb3, stored
									// as "1fb3". The connect report then sets the CONNECT bit and
									// starts the keep-alive.
									int param0 = ((desPacket[len - 1] & 0xff) << 8) + (desPacket[len - 2] & 0xff);
									Const.mPassword = Integer.toHexString(param0 ^ 0xd87);
									sendBTConnect(true, false, false, false, mBluetoothLeUtil.getConnectDevice(), true);
								}
							} else {
								DanaR_Packet_Base packet = DanaR_Packet_Base.pasingResponse(desPacket);
								if (packet != null && packet.isResponse()) {
									// Alarm notifications never touch the command queue;
									// showNotifyAlarm returns true only for codes that must end
									// the session.
									if (packet instanceof DanaR_Packet_Notify_Alarm) {
										if (showNotifyAlarm(((DanaR_Packet_Notify_Alarm)packet).getAlarmCode())) {
											MainActivity.setDisconnectNoAlert();
											disconnect();
										}
									} else if (packet instanceof DanaR_Packet_Notify_Missed_Bolus_Alarm) {
										DanaR_Packet_Notify_Missed_Bolus_Alarm missedBolusAlarm = (DanaR_Packet_Notify_Missed_Bolus_Alarm)packet;
										final DecimalFormat mFormat = new DecimalFormat("00");
										final String fmsg = mContext.getString(R.string.str_284, 
												mFormat.format(missedBolusAlarm.getStartHour()), 
												mFormat.format(missedBolusAlarm.getStartMin()), 
												mFormat.format(missedBolusAlarm.getEndHour()), 
												mFormat.format(missedBolusAlarm.getEndMin()));
										
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_283), fmsg, null);
											}
										});
									} else {
										if (mSendCommendQueue.size() > 0) {
											DanaR_Packet_Base headerPacket = mSendCommendQueue.get(0);
											if (headerPacket != null) {
												// The head is matched by exact class name, so a
												// response of another type is still forwarded to
												// listeners but leaves the head and its kill timer
												// in place.
												if (headerPacket.getClass().getName().equals(packet.getClass().getName())) {
													mSendCommendQueue.remove(0);
													
													// After a pop the kill timer restarts for the new
													// head, or is cancelled once nothing is waiting.
													if (mSendCommendQueue.size() > 0) {
														resetReturnKillTime();
													} else {
														removeReturnKillTime();
													}
												}
											}
										}
										
										sendBTResponseData(packet);
									}
								} else {
									// A decrypted buffer that does not parse to a response is only
									// logged; the frame is still consumed below.
									Logger.e(mContext, BTCommUtil.class.getSimpleName(),  "Error Buffer = " + SooilBleUtil.ByteToHexN(desPacket, desPacket.length));
								}
							}
						}
					} else if ((mConnectState & CONNECT_STATE_BT) == CONNECT_STATE_BT) {
						DanaR_Packet_Base packet = mBtCommendUtil.onParsing(buffers);
						if (packet != null && packet.isResponse()) {
							if (packet instanceof DanaR_Packet_Notify_Alarm) {
								if (showNotifyAlarm(((DanaR_Packet_Notify_Alarm)packet).getAlarmCode())) {
									MainActivity.setDisconnectNoAlert();
									disconnect();
								}
							} else {
								if (mSendCommendQueue.size() > 0) {
									DanaR_Packet_Base headerPacket = mSendCommendQueue.get(0);
									if (headerPacket != null && packet != null) {
										// On classic BT, a step-bolus-stop request at the head is
										// also satisfied by a delivery-complete notification, not
										// only by a response of its own class.
										if (headerPacket instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Stop
												&& packet instanceof DanaR_Packet_Notify_Delivery_Complete) {
											mSendCommendQueue.remove(0);
											if (mSendCommendQueue.size() > 0) {
												resetReturnKillTime();
											} else {
												removeReturnKillTime();
											}
										} else if (headerPacket.getClass().getName().equals(packet.getClass().getName())) {
											mSendCommendQueue.remove(0);
											if (mSendCommendQueue.size() > 0) {
												resetReturnKillTime();
											} else {
												removeReturnKillTime();
											}
										}
									}
								}
								
								sendBTResponseData(packet);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Shifts the leftover bytes to the front; the loop runs again only while at least
				// 6 bytes remain.
				System.arraycopy(readBuffer, idxEndBit + 2, readBuffer, 0, (readBufferIdx - (idxEndBit + 2)));
				readBufferIdx -= (idxEndBit + 2);
				isFoundedStartBit = false;
				isFoundedEndBit = false;
				
				if (readBufferIdx < 6) isProcessing = false;
			} else {
				isProcessing = false;
			}
		}
	}

	/**
	 * BLE: records the request, starts the kill timer if it became the head, encrypts it and
	 * splits it into 20-byte chunks. If chunks are already queued, all new chunks are appended to
	 * keep order; otherwise the first goes out now and the rest wait for onCharacteristicWrite.
	 * Example: 45 bytes on an idle link writes 20 at once and queues 20 and 5.
	 */
	public void writeBTComm(DanaR_Packet_Base packet) {
		if ((mConnectState & CONNECT_STATE_BLE) == CONNECT_STATE_BLE) {
			if (mSendCommendQueue == null) {
				mSendCommendQueue = new ArrayList<DanaR_Packet_Base>();
			}
			mSendCommendQueue.add(packet);
			
			if (mSendCommendQueue.size() == 1) {
				resetReturnKillTime();
			}
			
			synchronized (SEND_KEY) {
				// Response packets, or null, are added to the command queue but nothing is sent
				// for them.
				if (packet != null && !packet.isResponse()) {
					byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(mContext, packet.getOpCode(), packet.getRequest(), null);
					if (mSendQueue != null && mSendQueue.size() > 0) {
						while (data.length > 20) {
							byte[] writeData = new byte[20];
							System.arraycopy(data, 0, writeData, 0, writeData.length);
							byte[] leftData = new byte[data.length - writeData.length];
							System.arraycopy(data, writeData.length, leftData, 0, leftData.length);
							
							mSendQueue.add(writeData);
							data = leftData;
						}
						mSendQueue.add(data);
					} else {
						if (data.length > 20) {
							byte[] writeData = new byte[20];
							System.arraycopy(data, 0, writeData, 0, writeData.length);
							byte[] leftData = new byte[data.length - writeData.length];
							System.arraycopy(data, writeData.length, leftData, 0, leftData.length);
							mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), writeData);							
							resetKeepAliveTime();
							data = leftData;
							while (data.length > 20) {
								writeData = new byte[20];
								System.arraycopy(data, 0, writeData, 0, writeData.length);
								leftData = new byte[data.length - writeData.length];
								System.arraycopy(data, writeData.length, leftData, 0, leftData.length);
								
								mSendQueue.add(writeData);
								data = leftData;
							}
							mSendQueue.add(data);
						} else {
							mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), data);
							resetKeepAliveTime();
						}
					}
				}
			}
		} else if ((mConnectState & CONNECT_STATE_BT) == CONNECT_STATE_BT) {
			// On classic BT the request is tracked and the timers are reset only when the command
			// helper accepts it.
			if (mBtCommendUtil.writeBTComm(packet)) {
				mSendCommendQueue.add(packet);
				if (mSendCommendQueue.size() == 1) {
					resetReturnKillTime();
				}
				resetKeepAliveTime();
			}
		}
	}

	/**
	 * Sends the encrypted opcode 209 request with no payload, over the BLE helper only.
	 */
	public void Exec_PasskeyRequest() {
		byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(mContext, 209, null, null);
		mBluetoothLeUtil.writeCharacteristic_NO_RESPONSE(mBluetoothLeUtil.getUARTWriteBTGattChar(), data);
	}
	

	/**
	 * Shows the alert for an alarm code on the handler thread and returns whether the session must
	 * end: codes 0x01, 0x02, 0x03, 0x05 and 0x09 return true. Codes not listed show nothing and
	 * return false, and a missing title falls back to str_282.
	 */
	private boolean showNotifyAlarm(int alarmCode) {
		String title = null;
		String msg = null;
		boolean disconnect = false;
		switch (alarmCode) {
		case 0x01:
			msg = mContext.getString(R.string.str_140);
			disconnect = true;
			break;
			
		case 0x02:
			msg = mContext.getString(R.string.str_141);
			disconnect = true;
			break;
			
		case 0x03:
			msg = mContext.getString(R.string.str_142);
			disconnect = true;
			break;

		case 0x04:
			msg = mContext.getString(R.string.str_143);
			break;
			
		case 0x05:
			msg = mContext.getString(R.string.str_144);
			disconnect = true;
			break;
			
		case 0x06:
			msg = mContext.getString(R.string.str_145);
			break;
			
		case 0x07:
			title = mContext.getString(R.string.str_283);
			msg = mContext.getString(R.string.str_226);
			break;

		case 0x08:
			msg = mContext.getString(R.string.str_227);
			break;
			
		case 0x09:
			msg = mContext.getString(R.string.str_285);
			disconnect = true;
			break;

		// Of the missed-bolus windows enabled by bits 0x01, 0x02, 0x04 and 0x08, picks the one
		// whose end time is nearest now. An end is placed today unless the current hour is earlier
		// than the end hour, then yesterday. Example: at 14:10, an end of 13:30 is 40 min away,
		// while an end of 18:00 falls on yesterday, about 20 h away, so 13:30 wins. With no bit
		// set the message shows 00:00 to 00:00.
		case 0xFD:
			{
				title = mContext.getString(R.string.str_283);
				final DecimalFormat mFormat = new DecimalFormat("00");
				
				int startHour = 0;
				int startMin = 0;
				int endHour = 0;
				int endMin = 0;
				
				long topCurrentTime = System.currentTimeMillis();
				long topMissedBolusTime = Long.MAX_VALUE;
				if ((DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolusConfig & 0x01) == 0x01) {
					Calendar cal = Calendar.getInstance();
					if (cal.get(Calendar.HOUR_OF_DAY) < DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndHour) {
						cal.add(Calendar.DATE, -1);
					}
					cal.set(Calendar.HOUR_OF_DAY, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndHour);
					cal.set(Calendar.MINUTE, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndMin);
					
					long missedBolusTime = Math.abs(topCurrentTime - cal.getTimeInMillis());
					if (topMissedBolusTime > missedBolusTime) {
						topMissedBolusTime = missedBolusTime;
						
						startHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01StartHour;
						startMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01StartMin;
						endHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndHour;
						endMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndMin;
					}
				}
				
				if ((DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolusConfig & 0x02) == 0x02) {
					Calendar cal = Calendar.getInstance();
					if (cal.get(Calendar.HOUR_OF_DAY) < DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndHour) {
						cal.add(Calendar.DATE, -1);
					}
					cal.set(Calendar.HOUR_OF_DAY, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndHour);
					cal.set(Calendar.MINUTE, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndMin);
					
					long missedBolusTime = Math.abs(topCurrentTime - cal.getTimeInMillis());
					if (topMissedBolusTime > missedBolusTime) {
						topMissedBolusTime = missedBolusTime;
						
						startHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02StartHour;
						startMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02StartMin;
						endHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndHour;
						endMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndMin;
					}
				}
				
				if ((DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolusConfig & 0x04) == 0x04) {
					Calendar cal = Calendar.getInstance();
					if (cal.get(Calendar.HOUR_OF_DAY) < DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndHour) {
						cal.add(Calendar.DATE, -1);
					}
					cal.set(Calendar.HOUR_OF_DAY, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndHour);
					cal.set(Calendar.MINUTE, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndMin);
					
					long missedBolusTime = Math.abs(topCurrentTime - cal.getTimeInMillis());
					if (topMissedBolusTime > missedBolusTime) {
						topMissedBolusTime = missedBolusTime;
						
						startHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03StartHour;
						startMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03StartMin;
						endHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndHour;
						endMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndMin;
					}
				}
				
				if ((DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolusConfig & 0x08) == 0x08) {
					Calendar cal = Calendar.getInstance();
					if (cal.get(Calendar.HOUR_OF_DAY) < DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndHour) {
						cal.add(Calendar.DATE, -1);
					}
					cal.set(Calendar.HOUR_OF_DAY, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndHour);
					cal.set(Calendar.MINUTE, DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndMin);
					
					long missedBolusTime = Math.abs(topCurrentTime - cal.getTimeInMillis());
					if (topMissedBolusTime > missedBolusTime) {
						topMissedBolusTime = missedBolusTime;
						
						startHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04StartHour;
						startMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04StartMin;
						endHour = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndHour;
						endMin = DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndMin;
					}
				}
				
				msg = mContext.getString(R.string.str_284, 
						mFormat.format(startHour), 
						mFormat.format(startMin), 
						mFormat.format(endHour), 
						mFormat.format(endMin));
			} break;
			
		case 0xFE:
			msg = mContext.getString(R.string.str_227);
			break;
			
		case 0xFF:
			title = mContext.getString(R.string.str_283);
			msg = mContext.getString(R.string.str_226);
			break;
		}
		
		if (title == null || title.equals("")) {
			title = mContext.getString(R.string.str_282);
		}
		
		if (msg != null && !msg.equals("")) {
			final String ftitle = title;
			final String fmsg = msg;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					clsAlert.Exec_Alert(mContext, ftitle, fmsg, null);
				}
			});
		}
		
		return disconnect;
	}
	
	/**
	 * Fires COMM_RETURN_KILL_TIME after the head was set or reset and nothing answered it.
	 */
	private Runnable mReturnKillRun = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};
	
	private void resetReturnKillTime() {
		mHandler.removeCallbacks(mReturnKillRun);
        mHandler.postDelayed(mReturnKillRun, COMM_RETURN_KILL_TIME);
	}
	
	private void removeReturnKillTime() {
		mHandler.removeCallbacks(mReturnKillRun);
	}
	
	/**
	 * Sends only while the app is in the foreground; writeBTComm re-arms the timer when it sends,
	 * so it repeats every 105 s in the foreground and stops once the app is in the background.
	 */
	private Runnable mKeepAliveRun = new Runnable() {
		@Override
		public void run() {
			if (clsCommon.isAppOnForeground(mContext)) {
				DanaR_Packet_Etc_Keep_Connection packet = new DanaR_Packet_Etc_Keep_Connection();
				writeBTComm(packet);
			}
		}
	};
	
	/**
	 * Sends the first keep-alive after 1 s instead of waiting the full interval.
	 */
	public void runKeepAlive() {
		mHandler.removeCallbacks(mKeepAliveRun);
		mHandler.postDelayed(mKeepAliveRun, 1000);
	}
	
	public void resetKeepAliveTime() {
		mHandler.removeCallbacks(mKeepAliveRun);
        mHandler.postDelayed(mKeepAliveRun, KEEP_ALIVE_TIME);
	}
	
	private void removeKeppAliveTime() {
		mHandler.removeCallbacks(mKeepAliveRun);
	}

	/**
	 * Success resets the retry count and the saved target, sets CONNECT and starts the keep-alive.
	 * Failure stops both timers and drops every pending chunk and request. Listeners are called
	 * newest first; walking from the end lets a listener that throws be removed at idx without
	 * shifting the ones still to visit.
	 */
	private void sendBTConnect(boolean connected, boolean errFlag, boolean showErrPassword, boolean showErrBondState, BluetoothDevice device, boolean isEnd) {
		if (connected) {
			connectRetryCount = 0;
			btState = 0;
			address = "";
			mConnectState = (mConnectState | CONNECT_STATE_CONNECT);
			resetKeepAliveTime();
		} else {
			removeKeppAliveTime();
			removeReturnKillTime();
			mSendQueue.clear();
			mSendCommendQueue.clear();
			mBtCommendUtil.clearSendQueue();
		}
		
		
		if (mBTCommListenerArray != null) {
			int idx = mBTCommListenerArray.size() - 1;
			for (int i=0,c=mBTCommListenerArray.size(); i< c; i++,idx--) {
				onBTCommListener runnable = mBTCommListenerArray.get(idx);
				try {
					runnable.onBTConnect(connected, errFlag, showErrPassword, showErrBondState, device, isEnd);
				} catch (Exception e) {
					mBTCommListenerArray.remove(idx);
				}
			}
		}
	}
	
	private void sendBTResponseData(DanaR_Packet_Base packet) {
		if (packet != null && packet.isResponse() && mBTCommListenerArray != null) {
			int idx = mBTCommListenerArray.size() - 1;
			for (int i=0,c=mBTCommListenerArray.size(); i< c; i++,idx--) {
				onBTCommListener runnable = mBTCommListenerArray.get(idx);
				try {
					runnable.onBTResponseData(packet);
				} catch (Exception e) {
					mBTCommListenerArray.remove(idx);
				}
			}
		}
	}
	
	public void addBTCommListener(onBTCommListener runnable) {
		if (mBTCommListenerArray == null) {
			mBTCommListenerArray = new ArrayList<onBTCommListener>();
		}
		
		// Adding the same listener twice has no effect.
		if (!mBTCommListenerArray.contains(runnable)) {
			mBTCommListenerArray.add(runnable);
		}
	}
	
	public void removeBTCommListener(onBTCommListener runnable) {
		if (mBTCommListenerArray != null) {
			mBTCommListenerArray.remove(runnable);
		}
	}
	
	/**
	 * Same newest-first dispatch as sendBTConnect; sent when no usable passkey is stored or the
	 * pump rejected the stored one.
	 */
	private void sendPasskeyGetConfirm() {
		if (mPasskeyGetListenerArray != null) {
			int idx = mPasskeyGetListenerArray.size() - 1;
			for (int i=0,c=mPasskeyGetListenerArray.size(); i< c; i++,idx--) {
				onPasskeyGetListener runnable = mPasskeyGetListenerArray.get(idx);
				try {
					runnable.onPasskeyGetConfirm();
				} catch (Exception e) {
					mPasskeyGetListenerArray.remove(idx);
				}
			}
		}
	}
	
	/**
	 * Sent after a new passkey from the device has been saved to prefs.
	 */
	private void sendPasskeyGetOk() {
		if (mPasskeyGetListenerArray != null) {
			int idx = mPasskeyGetListenerArray.size() - 1;
			for (int i=0,c=mPasskeyGetListenerArray.size(); i< c; i++,idx--) {
				onPasskeyGetListener runnable = mPasskeyGetListenerArray.get(idx);
				try {
					runnable.onPasskeyGetOk();
				} catch (Exception e) {
					mPasskeyGetListenerArray.remove(idx);
				}
			}
		}
	}
	
	public void addPasskeyGetListener(onPasskeyGetListener runnable) {
		if (mPasskeyGetListenerArray == null) {
			mPasskeyGetListenerArray = new ArrayList<onPasskeyGetListener>();
		}
		
		if (!mPasskeyGetListenerArray.contains(runnable)) {
			mPasskeyGetListenerArray.add(runnable);
		}
	}
	
	public void removePasskeyGetListener(onPasskeyGetListener runnable) {
		if (mPasskeyGetListenerArray != null) {
			mPasskeyGetListenerArray.remove(runnable);
		}
	}

	/**
	 * 传送数据
	 */
	public interface onBTCommListener {
		/**
		 * onBTResponseData receives only packets whose isResponse() is true. In onBTConnect, isEnd
		 * is true from the BLE handshake results, a GATT disconnect and the final failed retry,
		 * and false from the classic-BT callbacks.
		 */
		public void onBTResponseData(DanaR_Packet_Base result);
		public void onBTConnect(boolean connected, boolean errFlag, boolean showErrPassword, boolean showErrBondState, BluetoothDevice device, boolean isEnd);
	}
	
	/**
	 * Listeners for the passkey step of the BLE handshake, called from readDataParsing.
	 */
	public interface onPasskeyGetListener {
		public void onPasskeyGetConfirm();
		public void onPasskeyGetOk();
	}
}
