/*
 * Turns queued pump request packets into framed Bluetooth commands, and turns the pump's reply
 * frames back into filled-in packets or notifications. writeBTComm appends to one send queue whose
 * head is the request being served; a debounced Handler runnable writes the head's command, and
 * parseFrame matches each incoming frame against that head, sometimes writing follow-up commands
 * before it removes the head and schedules the next send. Frames that answer no queued request,
 * such as alarms, delivery progress and the pump's init frames, go through a command switch that
 * builds notification packets, updates the busy flag and password, or drives the connect check.
 * getCommByte wraps a command and its data in start marks, a length, a CRC from Crc16 and end
 * marks, and the static byte helpers read data fields counted from offset 6 of the same layout.
 * One shared instance holds the queue, the last bolus start amount and the bolus increment that
 * incRoundBolusRate uses.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.os.Handler;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Cancel_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_On;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Temporary_Basal_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Dual_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Stop;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Keep_Connection;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Get_Password;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Initial_Screen_Information;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Alarm;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Complete;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Rate_Display;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_User_Option;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Alarm;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_All_History;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Basal;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Blood_Glucose;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus_Avg;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Carbohydrate;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Daily;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_More_Information;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Today_Delivery_Total;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_User_Time_Change_Flag;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Prime;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Refill;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_History_Upload_Mode;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Suspend;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Temporary;
import com.belvivo.util.Logger;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Bluetooth comm sender
 */
public class BtCommendUtil {
	/**
	 * Single shared instance: every getInstance call returns it, so the queue, busy flag, password
	 * and bolus increment are process-wide state seen by all callers.
	 */
	private static BtCommendUtil mInstance;
	
	/**
	 * Returns the shared instance, creating it with no Bluetooth utility and no listener when
	 * absent; unlike the three-argument form it never replaces either, so an instance first made
	 * here cannot write frames until setBtUtil or the other overload supplies a utility.
	 * incRoundBolusRate uses this form only to read the bolus increment.
	 */
	public static BtCommendUtil getInstance(Context con) {
		if(mInstance == null) {
			mInstance = new BtCommendUtil(con, null, null);
		}
	
		return mInstance;
	}
	
	/**
	 * Creates the shared instance or, when it already exists, overwrites its Bluetooth utility and
	 * listener with the given values, null ones included, so the last caller decides where frames
	 * go and who gets callbacks. The queue and all other state survive the swap.
	 */
	public static BtCommendUtil getInstance(Context con, SooilBtUtil btUtil, OnBtCommSend send) {
		if(mInstance == null) {
			mInstance = new BtCommendUtil(con, btUtil, send);
		} else {
			mInstance.setBtUtil(btUtil);
			mInstance.setOnBtCommSend(send);
		}
		
		return mInstance;
	}

	/**
	 * Posts the queue sender, the delayed Get_Password completion and the connect-check timeout;
	 * nothing else is scheduled through it.
	 */
	private Handler mHandler = null;

	/**
	 * Constructor
	 */
	private BtCommendUtil(Context con, SooilBtUtil btUtil, OnBtCommSend send) {
		// The no-argument Handler binds to the Looper of the thread that first builds the
		// instance, so every runnable here, and the 200 ms sleep inside getCommByte that they
		// reach, runs on that thread.
		mHandler = new Handler();
		this.mContext = con;
		// The logger is looked up with the context, which is why mContext is assigned first.
		Log = Logger.getInstance(mContext);
		setBtUtil(btUtil);
		setOnBtCommSend(send);	
	}

	/**
	 * Parameter
	 */
	// Offset of the first data byte in a frame
	private static final int OFFSET_DATA_START_FRAME = 6;

	private Context mContext = null;
	private Logger Log = null;
	/**
	 * Receives every outgoing frame; each send path calls write on it directly, so a utility must
	 * be set before any packet is queued or any init frame is parsed.
	 */
	private SooilBtUtil mBtUtil = null;

	// CALLBACK
	private OnBtCommSend mOnBtCommSend = null;

	// BT
	private static final String TAG = "BtCommendUtil";

	// COMM LIST
	private ArrayList<DanaR_Packet_Base> mSendQueue = new ArrayList<DanaR_Packet_Base>();
	
	
	/******************* ACTION */
	// CONNECTION
	public static final int CMD_DISCONNECT = 0x3002;
	/**
	 * Besides history upload mode, the profile basal write brackets its frame between a
	 * CMD_CONNECT exchange and a CMD_DISCONNECT exchange.
	 */
	public static final int CMD_CONNECT = 0x3001;
	
	// INIT
	public static final int CMD_PUMPINIT_BOLUS_INFO = 0x0302;
	/**
	 * The three PUMPINIT codes come from the pump with no queued request and are handled only in
	 * the command switch at the end of parseFrame: bolus info sets the increment, init info sets
	 * the busy flag, and the option frame sets the password and starts the connect check.
	 */
	public static final int CMD_PUMPINIT_INIT_INFO = 0x0303;
	public static final int CMD_PUMPINIT_OPTION = 0x0304;
	/**
	 * Bolus increment from data byte 1 of the last bolus-info frame, read as a signed byte; it
	 * stays 0 until such a frame arrives.
	 */
	private int CMD_PUMPINIT_BOLUS_INFO_BolusInc = 0;
	/**
	 * Password text decoded from the last option frame; Get_Password requests are answered from
	 * this field, so they only carry a pump value after an option frame has been parsed.
	 */
	private String CMD_PUMPINIT_OPTION_Password = Integer.toString(0);
	/**
	 * Read by incRoundBolusRate through the shared instance.
	 */
	public int getBolusInc() {
		return CMD_PUMPINIT_BOLUS_INFO_BolusInc;
	}
	/**
	 * Drops every pending request, the one in flight included; a reply that arrives afterward
	 * matches no head and only reaches the command switch, and a send already posted finds the
	 * queue empty and does nothing. Nothing else empties the queue, so this is the only way to
	 * clear a head whose reply never comes.
	 */
	public void clearSendQueue() {
		mSendQueue.clear();
	}
	
	// MAIN
	public static final int CMD_PUMP_THIS_REMAINDER_MEAL_INS = 0x0202;
	public static final int CMD_PUMP_BASE_SET = 0x0203;
	public static final int CMD_PUMP_CALCULATION_SETTING = 0x0204;
	public static final int CMD_PUMP_EXERCISE_MODE = 0x0205;
	public static final int CMD_PUMP_MEAL_INS_I = 0x0206;
	public static final int CMD_PUMP_EXPANS_INS_I = 0x0207;
	/**
	 * INITVIEW_I is the first request of five packet types; four of them use only the flag bytes
	 * and totals of its reply to compute an error code before moving on to their own read.
	 */
	public static final int CMD_PUMP_INITVIEW_I = 0x020A;	
	/**
	 * CMD_PUMP_STATUS is both the whole request for Get_More_Information and the second step of
	 * the initial-screen read, which takes only bytes 15 and 16 of the same reply.
	 */
	public static final int CMD_PUMP_STATUS = 0x020B;
	public static final int CMD_PUMP_CAR_N_CIR = 0x020C;
	
	// CHECK
	public static final int CMD_PUMP_CHECK_VALUE = 0xf0f1;
	/**
	 * CHECK_VALUE is written after an option frame when the pump is not busy, and its reply
	 * decides onBtCommConnect; the time-change pair serves the flag get and clear packets.
	 */
	public static final int CMD_PUMP_TIMECHANGE_CHECK = 0xf0f2;
	public static final int CMD_PUMP_TIMECHANGE_CLEAR = 0xf0f3;
	
	// PROFILE BASAL SET
	public static final int CMD_PUMP_PROFILE_BASAL_RATE_SET = 0x5102;
	
	
	// SETTING
	public static final int CMD_SETTING_MEAL_INS_S = 0x3301;
	/**
	 * The CMD_SETTING_V_ codes are reads and the _S codes are writes; the bolus option and user
	 * option writes first read CMD_SETTING_V_USER_OPTIONS so they can send back the pump's current
	 * bytes with only their own fields changed.
	 */
	public static final int CMD_SETTING_BASED_INS_S = 0x3302;
	public static final int CMD_SETTING_TIME_S = 0x330A;
	public static final int CMD_SETTING_USER_OPTIONS_S = 0x330B;
	public static final int CMD_SETTING_PROFILE_NUMBER_S = 0x330C;
	public static final int CMD_SETTING_CIR_CF_VALUE_S = 0x330D;
	public static final int CMD_SETTING_V_MEAL_SETTING_I = 0x3203;
	public static final int CMD_SETTING_V_MAX_VALUE_I = 0x3205;
	public static final int CMD_SETTING_V_BASAL_PROFILE_ALL = 0x3206;
	public static final int CMD_SETTING_V_CLOGGIN_SENS_I = 0x3208;
	public static final int CMD_SETTING_V_TIME_I = 0x320A;
	public static final int CMD_SETTING_V_USER_OPTIONS = 0x320B;
	public static final int CMD_SETTING_V_PROFILE_NUMBER = 0x320C;
	public static final int CMD_SETTING_V_CIR_CF_VALUE = 0x320D;

	// PUMP SETTING SET
	public static final int CMD_PUMPSET_EXERCISE_S = 0x0401;
	/**
	 * Each PUMPSET write is answered by a frame with the same command whose data byte 0 is 1 on
	 * success.
	 */
	public static final int CMD_PUMPSET_HIS_S = 0x0402;
	public static final int CMD_PUMPSET_EXERCISE_STOP = 0x0403;
	public static final int CMD_PUMPSET_PAUSE = 0x0404;
	public static final int CMD_PUMPSET_PAUSE_STOP = 0x0405;
	public static final int CMD_PUMPSET_EXPANS_INS_S = 0x0407;
	public static final int CMD_PUMPSET_EXPANS_INS_STOP = 0x0406;
	public static final int CMD_PUMPSET_DUAL_S = 0x0408;

	// DATA
	public static final int CMD_MEALINS_START_DATA = 0x0102;
	public static final int CMD_MEALINS_STOP = 0x0101;
	public static final int CMD_MEALINS_START_DATA_SPEED = 0x0104;
	public static final int CMD_PUMPOWAY_SYSTEM_STATUS = 0x0601;
	public static final int CMD_PUMPOWAY_GLUCOSE_ALARM = 0x0602;
	public static final int CMD_PUMPOWAY_LOW_INSULIN_ALARM = 0x0603;
	public static final int CMD_PUMPOWAY_MISSED_BOLUS_ALARM = 0x0604;
	public static final int CMD_PUMPOWAY_BASAL_COMPARE = 0x0605;
	public static final int CMD_HISPAGE_DAILTY_PRE_DATA = 0x050A;
	public static final int CMD_HISPAGE_BOLUS_AVG = 0x050B;
	
	/**
	 * Record frames for one history kind keep coming until a CMD_HISTORY_DATEOVER_DONE frame;
	 * CMD_HISTORY_DATEOVER_ALL is used both to request all history and as the code of its record
	 * frames.
	 */
	public static final int CMD_HISTORY_NEW_MEAL_INS = 0x4301;
	public static final int CMD_HISTORY_NEW_DAY_INS = 0x4302;
	public static final int CMD_HISTORY_NEW_AIR_SUB = 0x4303;
	public static final int CMD_HISTORY_NEW_ALARM = 0x4305;
	
	public static final int CMD_HISTORY_NEW_GLUCOSE = 0x4304;
	public static final int CMD_HISTORY_NEW_CARBOHY = 0x4307;
	public static final int CMD_HISTORY_NEW_REFILL = 0x4308;
	public static final int CMD_HISTORY_NEW_SUSPEND = 0x4309;
	public static final int CMD_HISTORY_NEW_BASAL_HOUR = 0x430A;
	public static final int CMD_HISTORY_NEW_TB = 0x430B;

	public static final int CMD_HISTORY_DATEOVER_DONE = 0x4300;
	public static final int CMD_HISTORY_DATEOVER_ALL = 0x43F2;
	

	/**
	 * On BtCommend send listener
	 */
    public interface OnBtCommSend{
    	/**
    	 * onBtCommConnect always receives opposite values here: true and false after a good check
    	 * reply, false and true after a failed check or the 3 s timeout. onBtCommSend delivers
    	 * only Get_Password results, since every other request is returned from onParsing, and
    	 * onBtCommBusy fires on each init-info frame.
    	 */
    	public void onBtCommConnect(boolean connected, boolean canceled);
    	public void onBtCommSend(DanaR_Packet_Base data);
    	public void onBtCommBusy(boolean busy);
    }
    
    /**
     * On Change BtUtil & SendBtLister
     * @param btUtil
     * @param send
     */
	public void setBtUtil(SooilBtUtil btUtil) {
		// Replacing the utility while a multi-step request is running sends its remaining steps
		// through the new utility.
		this.mBtUtil = btUtil;
	}
	public void setOnBtCommSend(OnBtCommSend send) {
		this.mOnBtCommSend = send;
	}
    
    /**
     * Queue data for writing to bluetooth
     * @param data
     */
   public boolean writeBTComm(DanaR_Packet_Base data) {
		// Accepts only packets that implement the Bt packet interface, logs others and returns
		// false. An empty queue means nothing is in flight, so the packet is added and a send is
		// scheduled; otherwise it just waits, because the queue advances only when parseFrame
		// removes the head after its final reply.
		if(data instanceof i_DanaR_Bt_Packet_Base) {  
			if(mSendQueue == null) {
				mSendQueue = new ArrayList<DanaR_Packet_Base>();
			}

			// A nonempty queue already has its head written or about to be written; scheduling
			// another send here would write that head a second time.
			if(mSendQueue.size() > 0) {
				mSendQueue.add(data);
			} else {
				mSendQueue.add(data);
				sendBtData();
			}

			return true;
		} else {
			Log.e(TAG, "Not add class = " + data.getClass().getSimpleName());
			return false;
		}
	}
	
	/**
	 * Send data
	 */
	private void sendBtData() {
		// Removing before posting collapses several calls made within 100 ms into one run, so the
		// head is written once; the delay also spaces each new command 100 ms after the previous
		// reply was parsed.
		mHandler.removeCallbacks(mSendBTDataRun);
		mHandler.postDelayed(mSendBTDataRun, 100);
	}
	
	/**
	 * Runnable task for thread task processing
	 */
	private Runnable mSendBTDataRun = new Runnable() {
		
		@Override
		public void run() {
			// Writes only the head and leaves it queued; parseFrame removes it when its last reply
			// arrives. Each branch picks the pump command for the packet's type and passes either
			// no data or the packet's own request bytes, and an empty queue makes the run a no-op,
			// which is how a queue run ends.
			if(mSendQueue.size() > 0) {
				final DanaR_Packet_Base data = mSendQueue.get(0);
				
				// Several types share a request command, such as INITVIEW_I and USER_OPTIONS, and
				// parseFrame tells their replies apart only by the type at the head, so a reply is
				// always credited to whatever is queued first.
				if(data instanceof DanaR_Packet_Basal_Get_Profile_Number) {	// 0x320C
					mBtUtil.write(getCommByte(CMD_SETTING_V_PROFILE_NUMBER, null));
				}
				else if(data instanceof DanaR_Packet_Review_Initial_Screen_Information) {	// 0x020A, 0x020B
					mBtUtil.write(getCommByte(CMD_PUMP_INITVIEW_I, null));
				}
				else if(data instanceof DanaR_Packet_Option_Get_Pump_Time) {	// 0x320A
					mBtUtil.write(getCommByte(CMD_SETTING_V_TIME_I, null));
				}
				else if(data instanceof DanaR_Packet_Review_Get_More_Information) {	// 0x020B
					mBtUtil.write(getCommByte(CMD_PUMP_STATUS, null));
				}
				else if(data instanceof DanaR_Packet_Review_Get_Password) {
					// No frame is sent for this type: after 100 ms the packet is filled from the
					// password decoded from an earlier option frame, handed to onBtCommSend rather
					// than returned from onParsing, removed, and the next send is scheduled. It is
					// the only type completed without a pump reply.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							((DanaR_Packet_Review_Get_Password)data).initBtResponse();
							((DanaR_Packet_Review_Get_Password)data).setPassword(CMD_PUMPINIT_OPTION_Password);
							
							if(mOnBtCommSend != null) {
								mOnBtCommSend.onBtCommSend(data);
							}
							
							mSendQueue.remove(0);
							sendBtData();
						}
					}, 100);
				}
				else if(data instanceof DanaR_Packet_Basal_Temporary_Basal_State) {
					// The temporary basal state is read with EXERCISE_MODE, while the set and
					// cancel packets below use PUMPSET_EXERCISE_S and PUMPSET_EXERCISE_STOP.
					mBtUtil.write(getCommByte(CMD_PUMP_EXERCISE_MODE, null));
				} else if(data instanceof DanaR_Packet_Basal_Set_Temporary_Basal) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_EXERCISE_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					
				} else if(data instanceof DanaR_Packet_Basal_Cancel_Temporary_Basal) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_EXERCISE_STOP, null));					
				} else if(data instanceof DanaR_Packet_Basal_Set_Suspend_On) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_PAUSE, null));
				} else if(data instanceof DanaR_Packet_Basal_Set_Suspend_Off) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_PAUSE_STOP, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State) {
					mBtUtil.write(getCommByte(CMD_PUMP_INITVIEW_I, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information) {
					mBtUtil.write(getCommByte(CMD_PUMP_INITVIEW_I, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information) {
					mBtUtil.write(getCommByte(CMD_PUMP_INITVIEW_I, null));
				} else if(data instanceof DanaR_Packet_Etc_Set_History_Save) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_HIS_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Calculation_Information) {
					mBtUtil.write(getCommByte(CMD_PUMP_INITVIEW_I, null));
				}else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start) {
					// The amount is kept in mStepBolusStartRate so later REMAINDER_MEAL_INS
					// progress frames and the stop frame can report delivered insulin against it.
					mStepBolusStartRate = ((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).getStepBolusRate();									
					// Speed 0 sends a 3-byte buffer built here, with the amount high byte first in
					// bytes 0 and 1 and byte 2 left 0, so 250 gives 00 FA 00; any other speed
					// sends the packet's own request bytes under the speed command.
					if(((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).getSpeed() == 0) {
						byte[] extBuf = new byte[3];
						extBuf[0] = (byte)((mStepBolusStartRate >>> 8) & 0xFF);
						extBuf[1] = (byte)((mStepBolusStartRate) & 0xFF);
						mBtUtil.write(getCommByte(CMD_MEALINS_START_DATA, extBuf));					
					} else {
						mBtUtil.write(getCommByte(CMD_MEALINS_START_DATA_SPEED, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					}
				} else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_EXPANS_INS_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel) {
					mBtUtil.write(getCommByte(CMD_PUMPSET_EXPANS_INS_STOP, null));
				} else if(data instanceof DanaR_Packet_Bolus_Set_Dual_Bolus) {
					// The dual bolus also records its amount, so progress frames during it are
					// computed against this value.
					mStepBolusStartRate = ((DanaR_Packet_Bolus_Set_Dual_Bolus)data).getStepBolusRate();
					mBtUtil.write(getCommByte(CMD_PUMPSET_DUAL_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					
				} else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Stop) {
					mBtUtil.write(getCommByte(CMD_MEALINS_STOP, null));
				} else if(data instanceof DanaR_Packet_Option_Get_User_Option) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
				} else if(data instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate) {
					((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).setResponseCount(0);
					// The response count is zeroed just before this write so parseFrame counts
					// only the profile frames that answer this request.
					mBtUtil.write(getCommByte(CMD_SETTING_V_BASAL_PROFILE_ALL, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_CIR_CF_Array) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
				} else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Rate) {
					mBtUtil.write(getCommByte(CMD_PUMP_MEAL_INS_I, null));
				} else if(data instanceof DanaR_Packet_Bolus_Set_Bolus_Option) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
				} else if(data instanceof DanaR_Packet_Bolus_Set_CIR_CF_Array) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
					
				} else if(data instanceof DanaR_Packet_Bolus_Set_Bolus_Rate) {
					mBtUtil.write(getCommByte(CMD_SETTING_MEAL_INS_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Basal_Get_Basal_Rate) {
					mBtUtil.write(getCommByte(CMD_PUMP_BASE_SET, null));
				} else if(data instanceof DanaR_Packet_Basal_Set_Profile_Basal_Rate) {
					// The profile basal write starts with a CMD_CONNECT frame; parseFrame writes
					// the actual profile frame only after the pump answers it, then closes with
					// CMD_DISCONNECT.
					mBtUtil.write(getCommByte(CMD_CONNECT, null));
					
				} else if(data instanceof DanaR_Packet_Basal_Set_Profile_Number) {
					mBtUtil.write(getCommByte(CMD_SETTING_PROFILE_NUMBER_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				
				} else if(data instanceof DanaR_Packet_Basal_Set_Basal_Rate) {
					mBtUtil.write(getCommByte(CMD_SETTING_BASED_INS_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					
				} else if(data instanceof DanaR_Packet_Option_Set_Pump_Time) {
					mBtUtil.write(getCommByte(CMD_SETTING_TIME_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					
				} else if(data instanceof DanaR_Packet_Option_Set_User_Option) {
					mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
				} else if(data instanceof DanaR_Packet_Review_Bolus_Avg) {
					mBtUtil.write(getCommByte(CMD_HISPAGE_BOLUS_AVG, null));
				} else if(data instanceof DanaR_Packet_Review_Bolus) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_MEAL_INS, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Daily) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_DAY_INS, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Prime) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_AIR_SUB, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Refill) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_REFILL, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Blood_Glucose) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_GLUCOSE, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Carbohydrate) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_CARBOHY, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Temporary) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_TB, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Suspend) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_SUSPEND, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Alarm) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_ALARM, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Basal) {
					mBtUtil.write(getCommByte(CMD_HISTORY_NEW_BASAL_HOUR, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
				} else if(data instanceof DanaR_Packet_Review_Get_Today_Delivery_Total) {
					mBtUtil.write(getCommByte(CMD_HISPAGE_DAILTY_PRE_DATA, null));
				} else if(data instanceof DanaR_Packet_Review_Get_User_Time_Change_Flag) {
					mBtUtil.write(getCommByte(CMD_PUMP_TIMECHANGE_CHECK, null));
				} else if(data instanceof DanaR_Packet_Review_Set_History_Upload_Mode) {
					// Mode 1 maps to CMD_CONNECT and every other mode to CMD_DISCONNECT; the reply
					// check accepts either command.
					int mode = ((DanaR_Packet_Review_Set_History_Upload_Mode)data).getMode();
					if(mode == 1) {
						mBtUtil.write(getCommByte(CMD_CONNECT, null));					
					} else {
						mBtUtil.write(getCommByte(CMD_DISCONNECT, null));
					}
				} else if(data instanceof DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear) {
					mBtUtil.write(getCommByte(CMD_PUMP_TIMECHANGE_CLEAR, null));
				} else if(data instanceof DanaR_Packet_Etc_Keep_Connection) {
					// The keep-alive is a CLOGGIN_SENS_I read, and any reply with that command
					// completes it with error 0.
					mBtUtil.write(getCommByte(CMD_SETTING_V_CLOGGIN_SENS_I, null));
				} else if(data instanceof DanaR_Packet_Review_All_History) {
					mBtUtil.write(getCommByte(CMD_HISTORY_DATEOVER_ALL, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					
				} else {
					// An unmapped type is logged but stays at the head, and since only a parsed
					// reply or clearSendQueue removes it, every later request waits behind it.
					Log.e(TAG, "Not working class = " + data.getClass().getSimpleName());
				}
			}
		}
	};

	/**
	 * Parsing data from BT
	 * @param frameBytes received frame
	 * @return the finished request packet or a pump notification, otherwise null
	 */
	public DanaR_Packet_Base onParsing(byte[] frameBytes){
		// A frame shorter than 6 bytes cannot hold the command at bytes 4 and 5; a null frame
		// passes on and parseFrame returns null for it.
		if(frameBytes != null && frameBytes.length < OFFSET_DATA_START_FRAME) {
			Log.e(TAG, "Frame too short, length = " + frameBytes.length);
			return null;
		}

		// The catches cover fields read past the frame end and negative sizes from length minus 10
		// on frames under 10 bytes; either way the packet may be partly filled and the head stays
		// queued, so the request waits for another reply.
		try {
			return parseFrame(frameBytes);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "Frame too short for cmd, length = " + frameBytes.length);
			return null;
		} catch (NegativeArraySizeException e) {
			Log.e(TAG, "Frame too short for cmd, length = " + frameBytes.length);
			return null;
		}
	}

	/**
	 * Works in two stages: if a request is queued, the frame is matched against the head's type
	 * and expected command, filling the packet, possibly writing the next step, and removing the
	 * head once done; then a switch on the command handles notifications and init frames. A frame
	 * whose command does not fit the head leaves the queue as it is.
	 */
	private DanaR_Packet_Base parseFrame(byte[] frameBytes){
		DanaR_Packet_Base result = null;
		if(frameBytes != null) {
			// The command is bytes 4 and 5, high byte first: 0x32 then 0x0C gives 0x320C, the same
			// layout getCommByte writes.
			final int CMD = (((frameBytes[4] << 8) & 0xff00) | (frameBytes[5] & 0xff));
			
			// result stays null for intermediate steps, so the caller sees a packet only when a
			// request finishes, a history record arrives, or a notification is built.
			if(mSendQueue.size() > 0) {
				final DanaR_Packet_Base data = mSendQueue.get(0);
				
				if(data instanceof DanaR_Packet_Basal_Get_Profile_Number) {
					if(CMD == CMD_SETTING_V_PROFILE_NUMBER) {	// 0x320C
						((DanaR_Packet_Basal_Get_Profile_Number)data).initBtResponse();
						((DanaR_Packet_Basal_Get_Profile_Number)data).setProfileNumber(getDataByte(frameBytes, 0));
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Initial_Screen_Information) {
					if(CMD == CMD_PUMP_INITVIEW_I) {	// 0x020A, 0x020B
						int ext = 0;
						byte[] tmp = null;
						// Fields of the init view reply by data offset: flag bytes at 0, 10, 14,
						// 15 and 17, 3-byte values at 2 and 7, 2-byte values at 5, 11 and 18, and
						// battery at 20. byteArrayToInt reads the 3-byte values low byte first and
						// the 2-byte values high byte first.
						int doubleBolusMax = getDataByte(frameBytes, 0);
						tmp = getDataBytes(frameBytes, 2, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 5, 2);
						int doubleDailyMax = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 7, 3);
						int doubleReservoir = byteArrayToInt(tmp);
						int doubleShutDownHour = getDataByte(frameBytes, 10);
						tmp = getDataBytes(frameBytes, 11, 2);
						int currentBasalRate = byteArrayToInt(tmp);
						// Masking keeps ratios above 127 positive, so byte 0xC8 gives 200 rather
						// than -56; the flag bytes are left signed because they are only compared
						// with 1.
						int tmpBasalRatio = getDataByte(frameBytes, 13) & 0xFF;
						int doubleTempBasal = getDataByte(frameBytes, 14);
						int dualBolusEnabled = getDataByte(frameBytes, 15);
						int extendedBolusEnabled = getDataByte(frameBytes, 17);
						tmp = getDataBytes(frameBytes, 18, 2);
						int extendedBolusAbsoluteRate = byteArrayToInt(tmp);
						int batteryRemaining = getDataByte(frameBytes, 20);
						
						// Builds a status mask from five flag bytes, each counted only when
						// exactly 1: doubleBolusMax 0x01, doubleShutDownHour 0x02, doubleTempBasal
						// 0x04, extendedBolusEnabled 0x08, dualBolusEnabled 0x10; with only the
						// temp basal and extended flags set the mask is 0x0C.
						ext = (doubleBolusMax == 1) ? 0x01 : 0;
						ext = ext | ((doubleShutDownHour == 1) ? 0x02 : 0);
						ext = ext | ((doubleTempBasal == 1) ? 0x04 : 0);
						ext = ext | ((extendedBolusEnabled == 1) ? 0x08 : 0);
						ext = ext | ((dualBolusEnabled == 1) ? 0x10 : 0);
						
						((DanaR_Packet_Review_Initial_Screen_Information)data).initBtResponse();
						((DanaR_Packet_Review_Initial_Screen_Information)data).setStatus(ext);
						((DanaR_Packet_Review_Initial_Screen_Information)data).setDailyDeliveryRate((int)(((double)doubleDailyTotal) / 7.5d));
						((DanaR_Packet_Review_Initial_Screen_Information)data).setDailyMaxRate((int)doubleDailyMax);
						((DanaR_Packet_Review_Initial_Screen_Information)data).setReservoirRate((int)(((double)doubleReservoir)/ 7.5d));
						((DanaR_Packet_Review_Initial_Screen_Information)data).setCurrentBasalRate((int)currentBasalRate);
						((DanaR_Packet_Review_Initial_Screen_Information)data).setTemporaryRatio(tmpBasalRatio);
						((DanaR_Packet_Review_Initial_Screen_Information)data).setBatteryRatio(batteryRemaining);
						((DanaR_Packet_Review_Initial_Screen_Information)data).setExtendedBolusRatePerHour((int)extendedBolusAbsoluteRate);
						
						// The daily total and reservoir set above are divided by 7.5 and
						// truncated, so 750 gives 100. The request is not finished yet: the reply
						// to this CMD_PUMP_STATUS write adds the current bolus field and completes
						// it.
						mBtUtil.write(getCommByte(CMD_PUMP_STATUS, null));
					} else if(CMD == CMD_PUMP_STATUS) {
						// Only the 2-byte field at data offset 15 is taken from the status reply
						// on this path; the Get_More_Information branch decodes the rest of the
						// same layout.
						byte[] tmp = getDataBytes(frameBytes, 15, 2);
						int doubleCurrentBolus =  byteArrayToInt(tmp);
						
						((DanaR_Packet_Review_Initial_Screen_Information)data).setActiveInsulinRate((int)doubleCurrentBolus);

						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Option_Get_Pump_Time) {
					if(CMD == CMD_SETTING_V_TIME_I) {	// 0x320A
						((DanaR_Packet_Option_Get_Pump_Time)data).initBtResponse();
						
						((DanaR_Packet_Option_Get_Pump_Time)data).setSec(getDataByte(frameBytes, 0));
						((DanaR_Packet_Option_Get_Pump_Time)data).setMin(getDataByte(frameBytes, 1));
						((DanaR_Packet_Option_Get_Pump_Time)data).setHour(getDataByte(frameBytes, 2));
						((DanaR_Packet_Option_Get_Pump_Time)data).setDay(getDataByte(frameBytes, 3));
						((DanaR_Packet_Option_Get_Pump_Time)data).setMonth(getDataByte(frameBytes, 4));
						((DanaR_Packet_Option_Get_Pump_Time)data).setYear(getDataByte(frameBytes, 5));
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Get_More_Information) {
					if(CMD == CMD_PUMP_STATUS) {	// 0x020B
						// Status reply layout: a 3-byte low-first total at 0, one byte at 3,
						// 2-byte high-first fields at 4, 6, 13 and 15, and a stamp of year offset,
						// month, day, hour and minute in bytes 8 to 12, each read unsigned as 0 to
						// 255.
						byte[] tmp = getDataBytes(frameBytes, 0, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);

						tmp = getDataBytes(frameBytes, 3, 1);
						int doubleTempBasal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 4, 2);
						int doulbeTempBasalRemain = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 6, 2);
						int doubleDualRemainder = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 8, 1);
						int year = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 9, 1);
						int month = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 10, 1);
						int day = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 11, 1);
						int hour = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 12, 1);
						int min = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 13, 2);
						int lastReserv = byteArrayToInt(tmp);	// last_reserv , last_meal_bolus
						tmp = getDataBytes(frameBytes, 15, 2);
						int doubleCurrentBolus = byteArrayToInt(tmp);
						
						// Both calendars take seconds 0 and differ only in the fields set, so
						// their difference divided by 60000 gives whole minutes from the tmpCal
						// base to the pump stamp; a stamp one day after the base gives 1440. The
						// pump's month is 1-based and shifted to Calendar's 0-based month.
						Calendar tmpCal = Calendar.getInstance();
						tmpCal.set(2000, 0, 1, 0, 0, 0);
						
						Calendar nowCal = Calendar.getInstance();
						nowCal.set((year + 2000), month - 1, day, hour, min, 0);
						
						int lastBolusTime = (int) ((nowCal.getTimeInMillis() - tmpCal.getTimeInMillis()) / 60000);
						
						((DanaR_Packet_Review_Get_More_Information)data).initBtResponse();
						((DanaR_Packet_Review_Get_More_Information)data).setActiveInsulin(doubleCurrentBolus);
						((DanaR_Packet_Review_Get_More_Information)data).setDailyTotalRate((int)(((double)doubleDailyTotal) / 7.5d));
						((DanaR_Packet_Review_Get_More_Information)data).setExtendedBolusState(doubleTempBasal);
						((DanaR_Packet_Review_Get_More_Information)data).setRemainMin(doulbeTempBasalRemain);
						((DanaR_Packet_Review_Get_More_Information)data).setRemainRate(doubleDualRemainder);
						((DanaR_Packet_Review_Get_More_Information)data).setLastBolusTimeMin(lastBolusTime);
						((DanaR_Packet_Review_Get_More_Information)data).setLastBolusRate((int)lastReserv);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Temporary_Basal_State) {
					// State, ratio and hours are single bytes masked to 0 to 255; running minutes
					// come from a 3-byte low-first value at offset 3 divided by 60, so 5400 gives
					// 90.
					if(CMD == CMD_PUMP_EXERCISE_MODE) {	// 0x0205
						((DanaR_Packet_Basal_Temporary_Basal_State)data).initBtResponse();
						((DanaR_Packet_Basal_Temporary_Basal_State)data).setError(0);
						((DanaR_Packet_Basal_Temporary_Basal_State)data).setTemporaryBasalState(getDataByte(frameBytes, 0)  & 0xFF);
						((DanaR_Packet_Basal_Temporary_Basal_State)data).setRatio(getDataByte(frameBytes, 1)  & 0xFF);
						((DanaR_Packet_Basal_Temporary_Basal_State)data).setDurationHour(getDataByte(frameBytes, 2)  & 0xFF);
						
						byte[] tmp = getDataBytes(frameBytes, 3, 3);
						((DanaR_Packet_Basal_Temporary_Basal_State)data).setRunningMin(byteArrayToInt(tmp) / 60);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Temporary_Basal) {
					if(CMD == CMD_PUMPSET_EXERCISE_S) {	// 0x0401
						((DanaR_Packet_Basal_Set_Temporary_Basal)data).initBtResponse();
						
						// Success means data byte 0 equals 1, and any other value sets error 1;
						// every later write reply below uses the same test for its error or
						// status.
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Temporary_Basal)data).setError(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Cancel_Temporary_Basal) {
					if(CMD == CMD_PUMPSET_EXERCISE_STOP) {	// 0x0403
						((DanaR_Packet_Basal_Cancel_Temporary_Basal)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Cancel_Temporary_Basal)data).setError(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Suspend_On) {
					if(CMD == CMD_PUMPSET_PAUSE) {	// 0x0404
						((DanaR_Packet_Basal_Set_Suspend_On)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Suspend_On)data).setError(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Suspend_Off) {
					if(CMD == CMD_PUMPSET_PAUSE_STOP) {	// 0x0405
						((DanaR_Packet_Basal_Set_Suspend_Off)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Suspend_Off)data).setError(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State) {
					// Reply to the shared INITVIEW_I read; only the flags and totals needed for
					// the error code are decoded.
					if(CMD == CMD_PUMP_INITVIEW_I) {	// 0x020A, 0x020B
						int error = 0;
						byte[] tmp = null;
						int doubleBolusMax = getDataByte(frameBytes, 0);
						tmp = getDataBytes(frameBytes, 2, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 5, 2);
						int doubleDailyMax = byteArrayToInt(tmp);
						int doubleShutDownHour = getDataByte(frameBytes, 10);
						
						// Error code: 1 when the doubleBolusMax flag is 1; otherwise 2 when the
						// daily total divided by 7.5 and truncated reaches the daily max, so 1500
						// gives 200 against a max of 200; otherwise 4 when the shutdown flag is 1;
						// otherwise 0. The next read is written whatever the code.
						if(doubleBolusMax == 1) {
							error = 1;
						} else {
							double dailyRate = ((double)doubleDailyTotal / 7.5d);
							
							if((int)dailyRate >= doubleDailyMax) {
								error = 2;
							} else {
								if(doubleShutDownHour == 1) {
									error = 4;
								}
							}
						}
						
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).initBtResponse();
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setError(error);
						
						// Second step: the extended bolus details come from CMD_PUMP_EXPANS_INS_I.
						mBtUtil.write(getCommByte(CMD_PUMP_EXPANS_INS_I, null));
					} else if(CMD == CMD_PUMP_EXPANS_INS_I) {	// 0x0207
						// Data length is the frame length minus the 6 header bytes and the 4
						// trailing CRC and end bytes, so a 25-byte frame gives 15; this reply
						// needs at least 9 data bytes.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						int doubleEnableExt = tmp[0] & 0xFF;
						int doubleExtRemain = tmp[1] & 0xFF;
						int doubleExtBolusRate = ((tmp[2] & 0xFF) << 8) + (tmp[3] & 0xFF);
						// Remaining time is a 3-byte low-first value read from data offset 4 and
						// divided by 60, while the delivery amount is tmp bytes 6 to 8 high first,
						// divided by 7.5 when stored.
						int minRemain = byteArrayToInt(getDataBytes(frameBytes, 4, 3));
						int deliveryRate = ((tmp[6] & 0xFF) << 16) + ((tmp[7] & 0xFF) << 8) + (tmp[8] & 0xFF);
						
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setExtendedBolusState(doubleEnableExt);
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setDuration(doubleExtRemain);
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setRate(doubleExtBolusRate);
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setRunningMin(minRemain / 60);
						((DanaR_Packet_Bolus_Get_Extended_Bolus_State)data).setDeliveryRate((int)((double)deliveryRate / 7.5));

						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information) {
					// Step bolus information runs as a chain: INITVIEW_I for the error code,
					// MEAL_SETTING_I, optionally USER_OPTIONS and TIME_I, then MAX_VALUE_I and
					// MEAL_INS_I; only the last reply removes the head.
					if(CMD == CMD_PUMP_INITVIEW_I) {	// 0x020A, 0x020B
						int error = 0;
						byte[] tmp = null;
						int doubleBolusMax = getDataByte(frameBytes, 0);
						tmp = getDataBytes(frameBytes, 2, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 5, 2);
						int doubleDailyMax = byteArrayToInt(tmp);
						int doubleShutDownHour = getDataByte(frameBytes, 10);
						
						// Same error rule as the extended bolus state read above.
						if(doubleBolusMax == 1) {
							error = 1;
						} else {
							double dailyRate = ((double)doubleDailyTotal / 7.5d);
							
							if((int)dailyRate >= doubleDailyMax) {
								error = 2;
							} else {
								if(doubleShutDownHour == 1) {
									error = 4;
								}
							}
						}
						
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).initBtResponse();
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setError(error);
						
						// Second step reads the meal settings, whose tmp[1] and tmp[2] decide the
						// rest of the chain.
						mBtUtil.write(getCommByte(CMD_SETTING_V_MEAL_SETTING_I, null));
					} else if(CMD == CMD_SETTING_V_MEAL_SETTING_I) {	// 0x3203
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						int doubleMealStepUnit = tmp[1] & 0xFF;
						int doubleConstantUint = tmp[2] & 0xFF;
						
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setBolusIncrement(doubleMealStepUnit);
						
						// When tmp[2] is 1 the chain also reads user options and pump time,
						// passing the hour to setTimeHourToBolusType; otherwise setBolusType(0) is
						// applied and the chain goes straight to MAX_VALUE_I.
						if(doubleConstantUint == 1) {
							mBtUtil.write(getCommByte(CMD_SETTING_V_USER_OPTIONS, null));
						} else {
							((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setBolusType(0);
							mBtUtil.write(getCommByte(CMD_SETTING_V_MAX_VALUE_I, null));
						}
					} else if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setLanguage(getDataByte(frameBytes, 5));
						// Language is data byte 5 of the user options reply; the pump time is read
						// next for its hour.
						mBtUtil.write(getCommByte(CMD_SETTING_V_TIME_I, null));
					} else if(CMD == CMD_SETTING_V_TIME_I) {	// 0x320A
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setTimeHourToBolusType(getDataByte(frameBytes, 2));
						// The hour is data byte 2 of the time reply, the same offset Get_Pump_Time
						// stores as hour.
						mBtUtil.write(getCommByte(CMD_SETTING_V_MAX_VALUE_I, null));
					} else if(CMD == CMD_SETTING_V_MAX_VALUE_I) {	// 0x3205
						// The bolus max is tmp[0] and tmp[1], high byte first.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setBolusMax(((tmp[0] & 0xFF) << 8) + (tmp[1] & 0xFF));
						
						mBtUtil.write(getCommByte(CMD_PUMP_MEAL_INS_I, null));
					} else if(CMD == CMD_PUMP_MEAL_INS_I) {	// 0x0206
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// Four preset rates are the high-first pairs in tmp[0] to tmp[7], and
						// getBolusType() selects one, so a type outside 0 to 3 throws and
						// onParsing returns null with the head still queued. The recent bolus
						// fields sit at tmp[13] to tmp[16], so at least 17 data bytes are needed.
						int[] bolusRates = new int[] {
								((tmp[0] & 0xFF)<<8) + (tmp[1] & 0xFF),
								((tmp[2] & 0xFF)<<8) + (tmp[3] & 0xFF),
								((tmp[4] & 0xFF)<<8) + (tmp[5] & 0xFF),
								((tmp[6] & 0xFF)<<8) + (tmp[7] & 0xFF)};
						int recentHour = tmp[13] & 0xFF;
						int recentMin = tmp[14] & 0xFF;
						int recentRate = ((tmp[15] & 0xFF)<<8) + (tmp[16] & 0xFF);
						
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setBolusRate(bolusRates[((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).getBolusType()]);
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setRecentBolusInfoHour(recentHour);
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setRecentBolusInfoMin(recentMin);
						((DanaR_Packet_Bolus_Get_Step_Bolus_Information)data).setRecentBolusInfoRate(recentRate);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option) {
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						// The fields used below reach tmp[31], so this reply needs at least 32
						// data bytes.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);

						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setExtendedBolusOptionOnOff(tmp[6]);

						// calculation option is stored per connected device
						String androidID = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
						// The calculation option is not read from the pump: it comes from
						// preferences under a key suffixed with the stored connect-device address,
						// default 2, and Set_Bolus_Option writes it there after a successful set.
						int calculationOption = PrefUtil.getInstance(mContext).getInt("PREF_KEY_BT_CALCULATION_OPTION_" + androidID, 2);
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setBolusCalculationOption(calculationOption);
						
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setMissedBolusConfig(tmp[15]);
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setMissedBolus01Time(tmp[16], tmp[17], tmp[18], tmp[19]);
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setMissedBolus02Time(tmp[20], tmp[21], tmp[22], tmp[23]);
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setMissedBolus03Time(tmp[24], tmp[25], tmp[26], tmp[27]);
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).setMissedBolus04Time(tmp[28], tmp[29], tmp[30], tmp[31]);
						
						((DanaR_Packet_Bolus_Get_Bolus_Option)data).initBtResponse();

						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information) {
					if(CMD == CMD_PUMP_INITVIEW_I) {	// 0x020A, 0x020B
						int error = 0;
						byte[] tmp = null;
						int doubleBolusMax = getDataByte(frameBytes, 0);
						tmp = getDataBytes(frameBytes, 2, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 5, 2);
						int doubleDailyMax = byteArrayToInt(tmp);
						int doubleShutDownHour = getDataByte(frameBytes, 10);
						
						// Same error rule as above; the carbohydrate and CIR values come from the
						// next read.
						if(doubleBolusMax == 1) {
							error = 1;
						} else {
							double dailyRate = ((double)doubleDailyTotal / 7.5d);
							
							if((int)dailyRate >= doubleDailyMax) {
								error = 2;
							} else {
								if(doubleShutDownHour == 1) {
									error = 4;
								}
							}
						}
						
						((DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data).initBtResponse();
						((DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data).setError(error);
						
						mBtUtil.write(getCommByte(CMD_PUMP_CAR_N_CIR, null));
					} else if(CMD == CMD_PUMP_CAR_N_CIR) {	// 0x020C
						// Carbohydrate and CIR are the high-first pairs tmp[0] to tmp[3].
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						int carbohydrate = ((tmp[0] & 0xFF) << 8) + (tmp[1] & 0xFF);
						int cir = ((tmp[2] & 0xFF) << 8) + (tmp[3] & 0xFF);
						
						((DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data).setCarbohydrateValue(carbohydrate);
						((DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data).setCirValue(cir);

						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Etc_Set_History_Save) {
					if(CMD == CMD_PUMPSET_HIS_S) {	// 0x0402
						((DanaR_Packet_Etc_Set_History_Save)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Etc_Set_History_Save)data).setError(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Calculation_Information) {
					if(CMD == CMD_PUMP_INITVIEW_I) {	// 0x020A, 0x020B
						int error = 0;
						byte[] tmp = null;
						int doubleBolusMax = getDataByte(frameBytes, 0);
						tmp = getDataBytes(frameBytes, 2, 3);
						int doubleDailyTotal = byteArrayToInt(tmp);
						tmp = getDataBytes(frameBytes, 5, 2);
						int doubleDailyMax = byteArrayToInt(tmp);
						int doubleShutDownHour = getDataByte(frameBytes, 10);
						
						// Same error rule as above; the calculation values come from
						// CMD_PUMP_CALCULATION_SETTING.
						if(doubleBolusMax == 1) {
							error = 1;
						} else {
							double dailyRate = ((double)doubleDailyTotal / 7.5d);
							
							if((int)dailyRate >= doubleDailyMax) {
								error = 2;
							} else {
								if(doubleShutDownHour == 1) {
									error = 4;
								}
							}
						}
						
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).initBtResponse();
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setError(error);
						
						mBtUtil.write(getCommByte(CMD_PUMP_CALCULATION_SETTING, null));
					} else if(CMD == CMD_PUMP_CALCULATION_SETTING) {	// 0x0204
						// last stored glucose value, 220 when there is none
						int lastGlucose = new DBAdapter(mContext).GET_DANAHISTORY_LAST_GLUCOSE_VALUE(PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
						int currentGlucose = lastGlucose <= 0 ? 220 : lastGlucose;
						
						// Calculation reply layout, all 2-byte high-first: CIR at 0, CF at 2,
						// active insulin at 4, target at 6 and carbohydrate at 9, with the glucose
						// unit as the single byte at 8.
						int carbohydrate = byteArrayToInt(getDataBytes(frameBytes, 9, 2));
						int targetGlucose = byteArrayToInt(getDataBytes(frameBytes, 6, 2));
						int cir = byteArrayToInt(getDataBytes(frameBytes, 0, 2));	// I:C
						int cf = byteArrayToInt(getDataBytes(frameBytes, 2, 2));
						int remain_iob  = byteArrayToInt(getDataBytes(frameBytes, 4, 2));
						int doubleCurrentGlucoseUnit = getDataByte(frameBytes, 8);
						
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setCurrentBG(currentGlucose);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setCarbohydrate(carbohydrate);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setTargetBG(targetGlucose);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setCir(cir);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setCf(cf);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setActiveInsulin(remain_iob);
						((DanaR_Packet_Bolus_Get_Calculation_Information)data).setGlucoseUnit(doubleCurrentGlucoseUnit);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start) {
					// Both start commands share one reply check, whichever speed was used to send.
					if(CMD == CMD_MEALINS_START_DATA_SPEED || CMD == CMD_MEALINS_START_DATA) {	// 0x0104, 0x0102
						byte status = getDataByte(frameBytes, 0);
						
						((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).initBtResponse();
						
						// Status byte 2 becomes 0, 4 becomes 32 and any other value 128; the dual
						// bolus reply below uses the same mapping.
						switch(status) {
						case 2:
							((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).setStatus(0);
							break;
						case 4:
							((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).setStatus(32);
							break;
						default:
							((DanaR_Packet_Bolus_Set_Step_Bolus_Start)data).setStatus(128);
						}
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus) {
					if(CMD == CMD_PUMPSET_EXPANS_INS_S) {	// 0x0407
						((DanaR_Packet_Bolus_Set_Extended_Bolus)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Bolus_Set_Extended_Bolus)data).setStatus(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel) {
					if(CMD == CMD_PUMPSET_EXPANS_INS_STOP) {	// 0x0406
						((DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel)data).initBtResponse();
						
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel)data).setStatus(isOk ? 0 : 1);
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Dual_Bolus) {
					if(CMD == CMD_PUMPSET_DUAL_S) {	// 0x0408
						byte status = getDataByte(frameBytes, 0);
						
						((DanaR_Packet_Bolus_Set_Dual_Bolus)data).initBtResponse();
						
						switch(status) {
						case 2:
							((DanaR_Packet_Bolus_Set_Dual_Bolus)data).setStatus(0);
							break;
						case 4:
							((DanaR_Packet_Bolus_Set_Dual_Bolus)data).setStatus(32);
							break;
						default:
							((DanaR_Packet_Bolus_Set_Dual_Bolus)data).setStatus(128);
						}
						
						mSendQueue.remove(0);						
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Stop) {
					// The stop reply removes the head without setting result; the switch below
					// still turns the same CMD_MEALINS_STOP frame into a delivery-complete
					// notification, which is what the caller receives. A stop frame with no stop
					// request queued gives the same notification.
					if(CMD == CMD_MEALINS_STOP) {	// 0x0101
						mSendQueue.remove(0);
						sendBtData();
					}
				}
				else if(data instanceof DanaR_Packet_Option_Get_User_Option) {
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						// This reply is decoded up to tmp[32], so it needs 33 data bytes, a frame
						// of at least 43 bytes.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// Byte 0 equal to 1 maps to time display type 0 and anything else to 1;
						// Set_User_Option inverts this when writing back, so a read-then-write
						// keeps a pump value of 0 or 1.
						int doubleTimeDisplayType = tmp[0] == (byte)1 ? 0 : 1;
						int doubleButtonScrollOnOff = tmp[1];
						int doubleBeepAndAlarm = tmp[2];
						int doubleLcdOnTimeSec = tmp[3] & 0xFF;
						int doubleBackLightOnTimeSec = tmp[4] & 0xFF;
						int doubleSelectedLanguage = tmp[5];
						int doubleGlucoseUnit = tmp[8];
						int doubleShutDownHour = tmp[9] & 0xFF;
						int doubleLowReservoirRate = tmp[32] & 0xFF;
						// Cannula volume and refill amount are not read from this reply and are
						// always set to 0.
						int cannulaVolume = 0;
						int refillAmount = 0;
						int doubleSelectableLanguage1 = tmp[10];
						int doubleSelectableLanguage2 = tmp[11];
						int doubleSelectableLanguage3 = tmp[12];
						int doubleSelectableLanguage4 = tmp[13];
						int doubleSelectableLanguage5 = tmp[14];
						
						((DanaR_Packet_Option_Get_User_Option)data).setTimeDisplayType(doubleTimeDisplayType);
						((DanaR_Packet_Option_Get_User_Option)data).setButtonScrollOnOff(doubleButtonScrollOnOff);
						((DanaR_Packet_Option_Get_User_Option)data).setBeepAndAlarm(doubleBeepAndAlarm);
						((DanaR_Packet_Option_Get_User_Option)data).setLcdOnTimeSec(doubleLcdOnTimeSec);
						((DanaR_Packet_Option_Get_User_Option)data).setBacklightOnTimeSec(doubleBackLightOnTimeSec);
						((DanaR_Packet_Option_Get_User_Option)data).setSelectedLanguage(doubleSelectedLanguage);
						((DanaR_Packet_Option_Get_User_Option)data).setGlucoseUnit(doubleGlucoseUnit);
						((DanaR_Packet_Option_Get_User_Option)data).setShutdownHour(doubleShutDownHour);
						((DanaR_Packet_Option_Get_User_Option)data).setLowReservoirRate(doubleLowReservoirRate);
						((DanaR_Packet_Option_Get_User_Option)data).setCannulaVolume(cannulaVolume);
						((DanaR_Packet_Option_Get_User_Option)data).setRefillRate(refillAmount);
						
						((DanaR_Packet_Option_Get_User_Option)data).setSelectableLanguage1(doubleSelectableLanguage1);
						((DanaR_Packet_Option_Get_User_Option)data).setSelectableLanguage2(doubleSelectableLanguage2);
						((DanaR_Packet_Option_Get_User_Option)data).setSelectableLanguage3(doubleSelectableLanguage3);
						((DanaR_Packet_Option_Get_User_Option)data).setSelectableLanguage4(doubleSelectableLanguage4);
						((DanaR_Packet_Option_Get_User_Option)data).setSelectableLanguage5(doubleSelectableLanguage5);
						
						((DanaR_Packet_Option_Get_User_Option)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate) {
					// Several profile frames may answer one request, each naming its profile
					// number in data byte 0.
					if(CMD == CMD_SETTING_V_BASAL_PROFILE_ALL) {	// 0x3206
						int profileNumber = getDataByte(frameBytes, 0);
						
						// Rates are stored only from the frame whose byte 0 equals the requested
						// profile number; frames for other profiles only add to the count.
						if(profileNumber == ((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).getProfileNumber()) {
							byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
							
							int[] basalRates = new int[24];
							for(int i=0; i < basalRates.length; i++) {
								// Rate i is the high-first pair at tmp[2i+1] and tmp[2i+2], since
								// tmp[0] is the profile number, so 24 rates use tmp[1] to tmp[48]
								// and need 49 data bytes.
								basalRates[i] = ((int)(tmp[(i * 2) + 1] & 0xFF)<<8) + (tmp[(i * 2 + 2)] & 0xFF);
							}
							
							((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).setProfileBasalRate(basalRates);
							((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).initBtResponse();
						}
						((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).setResponseCount((((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).getResponseCount() + 1));

						// The head is removed once at least four frames have been counted and
						// isResponse() is true; if the requested profile never comes, the request
						// stays queued and later frames keep raising the count.
						if(((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).getResponseCount() >= 4 && ((DanaR_Packet_Basal_Get_Profile_Basal_Rate)data).isResponse()) {
							mSendQueue.remove(0);
							sendBtData();
							
							result = data;
						}
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_CIR_CF_Array) {
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// Language from getDataByte offset 5 is the same byte as tmp[5]; the unit
						// from tmp[8] is stored first so the CF scaling after the next read can
						// use it.
						int doubleLanguage = getDataByte(frameBytes, 5);
						int doubleGlucoseUnit = tmp[8];
						
						((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setLanguage(doubleLanguage);
						((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setGlucoseUnit(doubleGlucoseUnit);
						
						// Second step reads the CIR and CF table.
						mBtUtil.write(getCommByte(CMD_SETTING_V_CIR_CF_VALUE, null));
					} else if(CMD == CMD_SETTING_V_CIR_CF_VALUE) {	// 0x320D
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// Only 16 or 28 data bytes are decoded: 16 bytes fill slots 01, 03, 05 and
						// 07 with high-first CIR and CF pairs, 28 bytes fill all seven slots in
						// order. Any other length sets no values and skips initBtResponse, yet the
						// head is still removed and returned below.
						if(tmp.length == 16) {
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir01(((tmp[0] & 0xFF)<<8) + (tmp[1] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf01(((tmp[2] & 0xFF)<<8) + (tmp[3] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir03(((tmp[4] & 0xFF)<<8) + (tmp[5] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf03(((tmp[6] & 0xFF)<<8) + (tmp[7] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir05(((tmp[8] & 0xFF)<<8) + (tmp[9] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf05(((tmp[10] & 0xFF)<<8) + (tmp[11] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir07(((tmp[12] & 0xFF)<<8) + (tmp[13] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf07(((tmp[14] & 0xFF)<<8) + (tmp[15] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).initBtResponse();
						} else if(tmp.length == 28) {
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir01(((tmp[0] & 0xFF)<<8) + (tmp[1] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf01(((tmp[2] & 0xFF)<<8) + (tmp[3] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir02(((tmp[4] & 0xFF)<<8) + (tmp[5] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf02(((tmp[6] & 0xFF)<<8) + (tmp[7] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir03(((tmp[8] & 0xFF)<<8) + (tmp[9] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf03(((tmp[10] & 0xFF)<<8) + (tmp[11] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir04(((tmp[12] & 0xFF)<<8) + (tmp[13] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf04(((tmp[14] & 0xFF)<<8) + (tmp[15] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir05(((tmp[16] & 0xFF)<<8) + (tmp[17] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf05(((tmp[18] & 0xFF)<<8) + (tmp[19] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir06(((tmp[20] & 0xFF)<<8) + (tmp[21] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf06(((tmp[22] & 0xFF)<<8) + (tmp[23] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCir07(((tmp[24] & 0xFF)<<8) + (tmp[25] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).setCf07(((tmp[26] & 0xFF)<<8) + (tmp[27] & 0xFF));
							((DanaR_Packet_Bolus_Get_CIR_CF_Array)data).initBtResponse();
						}
						// The pump keeps CF in mg/dL (Set_CIR_CF_Array sends it scaled by 0.18 in mmol/L).
						// The screens hold mmol/L in hundredths, so the reply is scaled back.
						DanaR_Packet_Bolus_Get_CIR_CF_Array cfPacket = (DanaR_Packet_Bolus_Get_CIR_CF_Array)data;
						// With a nonzero unit each CF is divided by 0.18 and rounded, so 36
						// becomes 200; unit 0 leaves the values as read.
						if(cfPacket.getGlucoseUnit() != 0) {
							cfPacket.setCf01((int) Math.round(cfPacket.getCf01() / 0.18));
							cfPacket.setCf02((int) Math.round(cfPacket.getCf02() / 0.18));
							cfPacket.setCf03((int) Math.round(cfPacket.getCf03() / 0.18));
							cfPacket.setCf04((int) Math.round(cfPacket.getCf04() / 0.18));
							cfPacket.setCf05((int) Math.round(cfPacket.getCf05() / 0.18));
							cfPacket.setCf06((int) Math.round(cfPacket.getCf06() / 0.18));
							cfPacket.setCf07((int) Math.round(cfPacket.getCf07() / 0.18));
						}

						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Rate) {
					if(CMD == CMD_PUMP_MEAL_INS_I) {	// 0x0206
						// Four preset rates, each a high-first pair in tmp[0] to tmp[7], the same
						// layout the step bolus chain indexes.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						int[] bolusRates = new int[4];							
						bolusRates[0] = ((tmp[0] & 0xFF)<<8) + (tmp[1] & 0xFF);
						bolusRates[1] = ((tmp[2] & 0xFF)<<8) + (tmp[3] & 0xFF);
						bolusRates[2] = ((tmp[4] & 0xFF)<<8) + (tmp[5] & 0xFF);
						bolusRates[3] = ((tmp[6] & 0xFF)<<8) + (tmp[7] & 0xFF);
						
						((DanaR_Packet_Bolus_Get_Bolus_Rate)data).setBolusRate01(bolusRates[0]);
						((DanaR_Packet_Bolus_Get_Bolus_Rate)data).setBolusRate02(bolusRates[1]);
						((DanaR_Packet_Bolus_Get_Bolus_Rate)data).setBolusRate03(bolusRates[2]);
						((DanaR_Packet_Bolus_Get_Bolus_Rate)data).setBolusRate04(bolusRates[3]);
						
						((DanaR_Packet_Bolus_Get_Bolus_Rate)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Bolus_Option) {
					// The bolus option write reads the pump's user options first, merges this
					// packet's fields into them and writes the result with
					// CMD_SETTING_USER_OPTIONS_S, whose reply completes the request.
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						byte extendedBolusOptionOnOff = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getExtendedBolusOptionOnOff();
						byte missedBolusConfig = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolusConfig();
						byte missedBolus01StartHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus01StartHour();
						byte missedBolus01StartMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus01StartMin();
						byte missedBolus01EndHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus01EndHour();
						byte missedBolus01EndMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus01EndMin();
						byte missedBolus02StartHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus02StartHour();
						byte missedBolus02StartMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus02StartMin();
						byte missedBolus02EndHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus02EndHour();
						byte missedBolus02EndMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus02EndMin();
						byte missedBolus03StartHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus03StartHour();
						byte missedBolus03StartMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus03StartMin();
						byte missedBolus03EndHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus03EndHour();
						byte missedBolus03EndMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus03EndMin();
						byte missedBolus04StartHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus04StartHour();
						byte missedBolus04StartMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus04StartMin();
						byte missedBolus04EndHour = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus04EndHour();
						byte missedBolus04EndMin = (byte) ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getMissedBolus04EndMin();
						
						// The written buffer is 28 bytes: pump bytes 0 to 9, the missed bolus
						// config, four windows of start hour, start minute, end hour and end
						// minute, then pump byte 32; index 6 is then overwritten with the packet's
						// extended bolus flag. Pump bytes 10 to 31 of the read are not sent back.
						byte[] extBuf = new byte[] {
								tmp[0], tmp[1], tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7], tmp[8], tmp[9],
								missedBolusConfig, missedBolus01StartHour, missedBolus01StartMin, missedBolus01EndHour, missedBolus01EndMin,
								missedBolus02StartHour, missedBolus02StartMin, missedBolus02EndHour, missedBolus02EndMin,
								missedBolus03StartHour, missedBolus03StartMin, missedBolus03EndHour, missedBolus03EndMin,
								missedBolus04StartHour, missedBolus04StartMin, missedBolus04EndHour, missedBolus04EndMin,
								tmp[32]};
						extBuf[6] = extendedBolusOptionOnOff;
						
						mBtUtil.write(getCommByte(CMD_SETTING_USER_OPTIONS_S, extBuf));
					} else if(CMD == CMD_SETTING_USER_OPTIONS_S) {	// 0x330B
						// The write reply's data byte 0 equal to 1 gives status 0, anything else
						// 1.
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Bolus_Set_Bolus_Option)data).setStatus(isOk ? 0 : 1);
						
						// calculation option is stored per connected device
						if(((DanaR_Packet_Bolus_Set_Bolus_Option)data).getStatus() == 0) {
							// Only on status 0 is the calculation option saved to preferences
							// under the device key, where Get_Bolus_Option reads it; it is never
							// sent to the pump.
							String androidID = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
							PrefUtil.getInstance(mContext).put("PREF_KEY_BT_CALCULATION_OPTION_" + androidID, ((DanaR_Packet_Bolus_Set_Bolus_Option)data).getBolusCalculationOption());
						}
						
						((DanaR_Packet_Bolus_Set_Bolus_Option)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_CIR_CF_Array) {
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// The glucose unit is set on the packet before its request bytes are
						// fetched for CMD_SETTING_CIR_CF_VALUE_S.
						int doubleGlucoseUnit = tmp[8];
						((DanaR_Packet_Bolus_Set_CIR_CF_Array)data).setGlucoseUnit(doubleGlucoseUnit);
						
						mBtUtil.write(getCommByte(CMD_SETTING_CIR_CF_VALUE_S, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					}
					
					// A separate if rather than else-if, but the two commands differ, so at most
					// one of them matches a frame.
					if(CMD == CMD_SETTING_CIR_CF_VALUE_S) {	// 0x330D
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Bolus_Set_CIR_CF_Array)data).setStatus(isOk ? 0 : 1);
						
						((DanaR_Packet_Bolus_Set_CIR_CF_Array)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Bolus_Set_Bolus_Rate) {
					if(CMD == CMD_SETTING_MEAL_INS_S) {	// 0x3301
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Bolus_Set_Bolus_Rate)data).setStatus(isOk ? 0 : 1);
						
						((DanaR_Packet_Bolus_Set_Bolus_Rate)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Get_Basal_Rate) {
					if(CMD == CMD_PUMP_BASE_SET) {	// 0x0203
						// Base set reply layout: step at data byte 1 masked to 0 to 255, max as a
						// high-first pair at 2 and 3, and 24 high-first rates from offset 5 to 52,
						// so 53 data bytes are needed.
						int doubleBasalStep = getDataByte(frameBytes, 1) & 0xFF;
						
						byte[] tmp = getDataBytes(frameBytes, 2, 2);
						int doubleMaxBasal = byteArrayToInt(tmp);
						
						int[] basalRates = new int[24];
						int start = 5;
						for(int i=0; i < 24; i++) {
							tmp = getDataBytes(frameBytes, start, 2);
							basalRates[i] = byteArrayToInt(tmp);
							start += 2;
						}
						
						((DanaR_Packet_Basal_Get_Basal_Rate)data).setBasalIncrement(doubleBasalStep);
						((DanaR_Packet_Basal_Get_Basal_Rate)data).setBasalMax(doubleMaxBasal);
						((DanaR_Packet_Basal_Get_Basal_Rate)data).setBasalRate(basalRates);
						((DanaR_Packet_Basal_Get_Basal_Rate)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Profile_Basal_Rate) {
					// Three-step profile write: the reply to CONNECT triggers the profile frame,
					// the reply to that sets the error and starts DISCONNECT, and only the
					// DISCONNECT reply removes the head and returns the packet, so the error is
					// decided at step two.
					if(CMD == CMD_CONNECT) {	// 0x3001
						mBtUtil.write(getCommByte(CMD_PUMP_PROFILE_BASAL_RATE_SET, ((i_DanaR_Bt_Packet_Base)data).getBtRequest()));
					} else if(CMD == CMD_PUMP_PROFILE_BASAL_RATE_SET) {	// 0x5102
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Profile_Basal_Rate)data).setError(isOk ? 0 : 1);
						
						((DanaR_Packet_Basal_Set_Profile_Basal_Rate)data).initBtResponse();
						
						mBtUtil.write(getCommByte(CMD_DISCONNECT, null));
					} else if(CMD == CMD_DISCONNECT) {	// 0x3002
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Profile_Number) {
					if(CMD == CMD_SETTING_PROFILE_NUMBER_S) {	// 0x330C
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Profile_Number)data).setError(isOk ? 0 : 1);
						
						((DanaR_Packet_Basal_Set_Profile_Number)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Basal_Set_Basal_Rate) {
					if(CMD == CMD_SETTING_BASED_INS_S) {	// 0x3302
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Basal_Set_Basal_Rate)data).setError(isOk ? 0 : 1);
						
						((DanaR_Packet_Basal_Set_Basal_Rate)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Option_Set_Pump_Time) {
					if(CMD == CMD_SETTING_TIME_S) {	// 0x330A
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Option_Set_Pump_Time)data).setError(isOk ? 0 : 1);
						
						((DanaR_Packet_Option_Set_Pump_Time)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Option_Set_User_Option) {
					if(CMD == CMD_SETTING_V_USER_OPTIONS) {	// 0x320B
						// This reply is copied up to tmp[32], so it needs 33 data bytes.
						byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
						
						// Inverts the read mapping: display type 0 is written as 1 and any other
						// type as 0.
						byte doubleTimeDisplayType = (byte) (((DanaR_Packet_Option_Set_User_Option)data).getTimeDisplayType() == 0 ? 1 : 0);
						byte doubleButtonScrollOnOff = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getButtonScrollOnOff();
						byte doubleBeepAndAlarm = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getBeepAndAlarm();
						byte doubleLcdOnTimeSec = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getLcdOnTimeSec();
						byte doubleBackLightOnTimeSec = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getBacklightOnTimeSec();
						byte doubleSelectedLanguage = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getSelectedLanguage();
						byte doubleGlucoseUnit = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getGlucoseUnit();
						byte doubleShutDownHour = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getShutdownHour();
						byte doubleLowReservoirRate = (byte) ((DanaR_Packet_Option_Set_User_Option)data).getLowReservoirRate();
						
						// The written buffer is 28 bytes: packet fields at 0 to 5, pump bytes 6
						// and 7, unit and shutdown hour at 8 and 9, and pump bytes tmp[15] to
						// tmp[32] at 10 to 27, with 27 then replaced by the low reservoir rate;
						// pump bytes 10 to 14 of the read are not written back.
						byte[] extBuf = new byte[] {
								doubleTimeDisplayType, doubleButtonScrollOnOff, doubleBeepAndAlarm, doubleLcdOnTimeSec,
								doubleBackLightOnTimeSec, doubleSelectedLanguage, tmp[6],  tmp[7], doubleGlucoseUnit,
								doubleShutDownHour, tmp[15], tmp[16], tmp[17], tmp[18], tmp[19], tmp[20], tmp[21],
								tmp[22], tmp[23], tmp[24], tmp[25], tmp[26], tmp[27], tmp[28], tmp[29], tmp[30],
								tmp[31], tmp[32] };
						extBuf[27] = doubleLowReservoirRate;
						
						mBtUtil.write(getCommByte(CMD_SETTING_USER_OPTIONS_S, extBuf));
					} else if(CMD == CMD_SETTING_USER_OPTIONS_S) {
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Option_Set_User_Option)data).setError(isOk ? 0 : 1);
						
						((DanaR_Packet_Option_Set_User_Option)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Bolus_Avg) {
					if(CMD == CMD_HISPAGE_BOLUS_AVG) {	// 0x050B
						// Five high-first 2-byte averages at data offsets 0, 2, 4, 6 and 8.
						byte[] tmp = getDataBytes(frameBytes, 0, 2);
						((DanaR_Packet_Review_Bolus_Avg)data).setBolusAvg03(byteArrayToInt(tmp));
						
						tmp = getDataBytes(frameBytes, 2, 2);
						((DanaR_Packet_Review_Bolus_Avg)data).setBolusAvg07(byteArrayToInt(tmp));
						
						tmp = getDataBytes(frameBytes, 4, 2);
						((DanaR_Packet_Review_Bolus_Avg)data).setBolusAvg14(byteArrayToInt(tmp));
						
						tmp = getDataBytes(frameBytes, 6, 2);
						((DanaR_Packet_Review_Bolus_Avg)data).setBolusAvg21(byteArrayToInt(tmp));
						
						tmp = getDataBytes(frameBytes, 8, 2);
						((DanaR_Packet_Review_Bolus_Avg)data).setBolusAvg28(byteArrayToInt(tmp));
						
						((DanaR_Packet_Review_Bolus_Avg)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Get_Today_Delivery_Total) {
					if(CMD == CMD_HISPAGE_DAILTY_PRE_DATA) {	// 0x050A
						byte[] tmp = getDataBytes(frameBytes, 0, 3);
						// Both totals are 3-byte low-first values divided by 7.5 and truncated
						// before the bolus share is taken as their difference, so raw values 1500
						// and 750 give 200, 100 and 100.
						int total = (int)((double)byteArrayToInt(tmp) / 7.5d);
						
						tmp = getDataBytes(frameBytes, 3, 3);
						int total_basal = (int)((double)byteArrayToInt(tmp) / 7.5d);
						int total_bolus = total - total_basal;
						
						((DanaR_Packet_Review_Get_Today_Delivery_Total)data).setDailyTotalRate(total);
						((DanaR_Packet_Review_Get_Today_Delivery_Total)data).setDailyTotalBasalRate(total_basal);
						((DanaR_Packet_Review_Get_Today_Delivery_Total)data).setDailyTotalBolusRate(total_bolus);
						((DanaR_Packet_Review_Get_Today_Delivery_Total)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Get_User_Time_Change_Flag) {
					if(CMD == CMD_PUMP_TIMECHANGE_CHECK) {	// 0xf0f2
						((DanaR_Packet_Review_Get_User_Time_Change_Flag)data).setUserTimeChangeFlag(getDataByte(frameBytes, 0));
						((DanaR_Packet_Review_Get_User_Time_Change_Flag)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Set_History_Upload_Mode) {
					// A reply to either command completes the upload-mode request, whichever mode
					// was asked for.
					if(CMD == CMD_CONNECT || CMD == CMD_DISCONNECT) {	// 0x3001, 0x3002
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Review_Set_History_Upload_Mode)data).setStatus(isOk ? 0 : 1);
						
						((DanaR_Packet_Review_Set_History_Upload_Mode)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear) {
					if(CMD == CMD_PUMP_TIMECHANGE_CLEAR) {	// 0xf0f3
						boolean isOk =  (((getDataByte(frameBytes, 0)  & 0xFF) == (byte)0x01));
						((DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear)data).setStatus(isOk ? 0 : 1);
						
						((DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Etc_Keep_Connection) {
					if(CMD == CMD_SETTING_V_CLOGGIN_SENS_I) {	// 0x3208
						((DanaR_Packet_Etc_Keep_Connection)data).setError(0);
						((DanaR_Packet_Etc_Keep_Connection)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				// HISTORY: each record comes back as a new packet, DATEOVER_DONE finishes the request
				else if(data instanceof DanaR_Packet_Review_Bolus) {
					// Each record builds a new packet from zero arguments and the 10 data bytes at
					// offset 0 and returns it while the queued request stays at the head, so later
					// records keep matching; only DATEOVER_DONE completes and returns the queued
					// packet.
					if(CMD == CMD_HISTORY_NEW_MEAL_INS) {	// 0x4301
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Bolus history = new DanaR_Packet_Review_Bolus(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
				
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Bolus)data).setError(0);
						
						((DanaR_Packet_Review_Bolus)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Daily) {
					// Same record-then-done pattern as the bolus history above, and likewise for
					// each history kind below.
					if(CMD == CMD_HISTORY_NEW_DAY_INS) {	// 0x4302
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Daily history = new DanaR_Packet_Review_Daily(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Daily)data).setError(0);
						
						((DanaR_Packet_Review_Daily)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Prime) {
					if(CMD == CMD_HISTORY_NEW_AIR_SUB) {	// 0x4303
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Prime history = new DanaR_Packet_Review_Prime(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Prime)data).setError(0);
						
						((DanaR_Packet_Review_Prime)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Refill) {
					if(CMD == CMD_HISTORY_NEW_REFILL) {	// 0x4308
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Refill history = new DanaR_Packet_Review_Refill(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Refill)data).setError(0);
						
						((DanaR_Packet_Review_Refill)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Blood_Glucose) {
					if(CMD == CMD_HISTORY_NEW_GLUCOSE) {	// 0x4304
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Blood_Glucose history = new DanaR_Packet_Review_Blood_Glucose(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Blood_Glucose)data).setError(0);
						
						((DanaR_Packet_Review_Blood_Glucose)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Carbohydrate) {
					if(CMD == CMD_HISTORY_NEW_CARBOHY) {	// 0x4307
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Carbohydrate history = new DanaR_Packet_Review_Carbohydrate(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Carbohydrate)data).setError(0);
						
						((DanaR_Packet_Review_Carbohydrate)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Temporary) {
					if(CMD == CMD_HISTORY_NEW_TB) {	// 0x430B
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Temporary history = new DanaR_Packet_Review_Temporary(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Temporary)data).setError(0);
						
						((DanaR_Packet_Review_Temporary)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Suspend) {
					if(CMD == CMD_HISTORY_NEW_SUSPEND) {	// 0x4309
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Suspend history = new DanaR_Packet_Review_Suspend(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Suspend)data).setError(0);
						
						((DanaR_Packet_Review_Suspend)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Alarm) {
					if(CMD == CMD_HISTORY_NEW_ALARM) {	// 0x4305
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
														
						DanaR_Packet_Review_Alarm history = new DanaR_Packet_Review_Alarm(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Alarm)data).setError(0);
						
						((DanaR_Packet_Review_Alarm)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_Basal) {
					if(CMD == CMD_HISTORY_NEW_BASAL_HOUR) {	// 0x430A
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_Basal history = new DanaR_Packet_Review_Basal(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_Basal)data).setError(0);
						
						((DanaR_Packet_Review_Basal)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
				else if(data instanceof DanaR_Packet_Review_All_History) {
					// All-history records come under CMD_HISTORY_DATEOVER_ALL, the same code used
					// to request them.
					if(CMD == CMD_HISTORY_DATEOVER_ALL) {	// 0x43F2
						byte[] historyData = getDataBytes(frameBytes, 0, 10);
						
						DanaR_Packet_Review_All_History history = new DanaR_Packet_Review_All_History(0, 0, 0, 0, 0, 0);
						history.setHistoryData(historyData);
						history.initBtResponse();
						
						result = history;
					} else if(CMD == CMD_HISTORY_DATEOVER_DONE) {	// 0x4300
						((DanaR_Packet_Review_All_History)data).setError(0);
						
						((DanaR_Packet_Review_All_History)data).initBtResponse();
						
						mSendQueue.remove(0);
						sendBtData();
						
						result = data;
					}
				}
			}
			
			// This stage runs for every non-null frame after the queue stage: cases that return
			// replace any result from the queue stage, and cases that break keep it.
			switch(CMD) {
			// Reports the amount recorded when the last step or dual bolus was sent; the field is
			// only set on those sends, so a stop frame without a new bolus reports the earlier
			// amount.
			case CMD_MEALINS_STOP:
				DanaR_Packet_Notify_Delivery_Complete notify;
				
				notify = new DanaR_Packet_Notify_Delivery_Complete();
				notify.initBtResponse();
				notify.setDeliveredInsulinRate(mStepBolusStartRate);
				
				return notify;
			case CMD_PUMP_THIS_REMAINDER_MEAL_INS:
				// The remaining amount is the high-first pair tmp[0] and tmp[1].
				byte[] tmp = getDataBytes(frameBytes, 0, frameBytes.length - OFFSET_DATA_START_FRAME - 4);
				int bolusRemainingRate = ((tmp[0] & 0xFF)<<8) + (tmp[1] & 0xFF);
				
				// The frame carries the amount still to deliver, so delivered is start minus
				// remaining: 250 started with 100 remaining gives 150.
				bolusRemainingRate = mStepBolusStartRate - bolusRemainingRate;
				
				DanaR_Packet_Notify_Delivery_Rate_Display r = new DanaR_Packet_Notify_Delivery_Rate_Display();
				r.initBtResponse();
				r.setDeliveredInsulinRate(bolusRemainingRate);
				return r;
			// Bolus increment for incRoundBolusRate, read as a signed byte.
			case CMD_PUMPINIT_BOLUS_INFO:
				CMD_PUMPINIT_BOLUS_INFO_BolusInc = getDataByte(frameBytes, 1);
				
				break;
			// Sent by the pump with no request; its status byte 21 sets mIsBusy and is passed on
			// through onBtCommBusy.
			case CMD_PUMPINIT_INIT_INFO:
				int doubleAlarm = 0;
				try {
					doubleAlarm = (0xFF & getDataByte(frameBytes, 21));
				} catch (Exception e){
					// short frame: no status byte, treat as not busy
				}
				
				// Busy when bit 0x01, 0x02 or 0x10 is set, so 0x12 is busy through 0x02 while 0x0C
				// is not; mIsBusy then decides whether the next option frame starts the connect
				// check.
				mIsBusy = (doubleAlarm & 0x01) == 1
						||(doubleAlarm & 0x02) == 2
						||(doubleAlarm & 0x10) == 16;
				
				if(mOnBtCommSend != null) {
					mOnBtCommSend.onBtCommBusy(mIsBusy);
				}

				break;
			case CMD_PUMPINIT_OPTION:
				if(frameBytes.length >= 21) {
					// Data bytes 9 and 10 form a 16-bit value high byte first, which is XORed with
					// the fixed mask and kept as decimal text both here and in Const.mPassword;
					// frames shorter than 21 bytes keep the previous value.
					int doublePassword = getDataByte(frameBytes, 9) << 8 & 0x0000FF00;
					doublePassword |= 0x000000FF & getDataByte(frameBytes, 10);
					
					CMD_PUMPINIT_OPTION_Password = Integer.toString(doublePassword ^ 0x00003463);
					Const.mPassword = CMD_PUMPINIT_OPTION_Password;
				}
				
				// While busy no check is written and no connect callback follows from this frame;
				// otherwise CHECK_VALUE is written and a 3 s timeout posted, which the check reply
				// cancels.
				if(!mIsBusy) {
					mBtUtil.write(getCommByte(CMD_PUMP_CHECK_VALUE, null));
					mHandler.postDelayed(mPumpVersionCheckRun, 3000);
				}
				
				break;
			case CMD_PUMPOWAY_SYSTEM_STATUS:
				byte doubleAlamStatus = getDataByte(frameBytes, 0);
				DanaR_Packet_Notify_Alarm n = new DanaR_Packet_Notify_Alarm();
				n.initBtResponse();
				
				// Maps status byte 0 to alarm codes: 1, 2, 3 and 6 give 2; 4 gives 5; 5 gives 3; 7
				// gives 4; 8 gives 1. Other values reach the break and return whatever the queue
				// stage set.
				switch(doubleAlamStatus) {
				case 1:
				case 2:
				case 3:
				case 6:
					n.setAlarmCode(2);
					return n;
				case 4:
					n.setAlarmCode(5);
					return n;
				case 5:
					n.setAlarmCode(3);
					return n;
				case 7:
					n.setAlarmCode(4);
					return n;
				case 8:
					n.setAlarmCode(1);
					return n;
				}
				
				break;
			// The glucose, low insulin and missed bolus frames return fixed codes 255, 254 and 253
			// and basal compare returns 6, none of them reading the data bytes.
			case CMD_PUMPOWAY_GLUCOSE_ALARM:
				n = new DanaR_Packet_Notify_Alarm();
				n.setAlarmCode(255);
				n.initBtResponse();
				return n;
			case CMD_PUMPOWAY_LOW_INSULIN_ALARM:
				n = new DanaR_Packet_Notify_Alarm();
				n.setAlarmCode(254);
				n.initBtResponse();
				return n;
			case CMD_PUMPOWAY_MISSED_BOLUS_ALARM:
				n = new DanaR_Packet_Notify_Alarm();
				n.setAlarmCode(253);
				n.initBtResponse();
				return n;
			case CMD_PUMPOWAY_BASAL_COMPARE:
				n = new DanaR_Packet_Notify_Alarm();
				n.setAlarmCode(6);
				n.initBtResponse();
				return n;
			case CMD_PUMP_CHECK_VALUE:
				// The timeout is removed first so it cannot report a failure after this reply has
				// decided the result.
				mHandler.removeCallbacks(mPumpVersionCheckRun);
				byte checkState = getDataByte(frameBytes, 0);
				byte checkVersion = getDataByte(frameBytes, 1);
				
				if(mOnBtCommSend != null) {
					// Connected only when the state byte is 3 and the version byte is positive;
					// both are signed, so version bytes 0x80 to 0xFF count as not connected.
					boolean connected = checkState == 3 && checkVersion > 0;
					mOnBtCommSend.onBtCommConnect(connected, !connected);
				}
				
				break;
			// Replies to queued requests were handled in the queue stage, so nothing more happens
			// here for them; only commands in no case are logged with a hex dump.
			case CMD_MEALINS_START_DATA:
			case CMD_MEALINS_START_DATA_SPEED:
			case CMD_PUMP_BASE_SET:
			case CMD_PUMP_CALCULATION_SETTING:
			case CMD_PUMP_EXERCISE_MODE:
			case CMD_PUMP_MEAL_INS_I:
			case CMD_PUMP_EXPANS_INS_I:
			case CMD_PUMP_INITVIEW_I:
			case CMD_PUMP_STATUS:
			case CMD_PUMP_CAR_N_CIR:
			case CMD_PUMPSET_EXERCISE_S:
			case CMD_PUMPSET_HIS_S:
			case CMD_PUMPSET_EXERCISE_STOP:
			case CMD_PUMPSET_PAUSE:
			case CMD_PUMPSET_PAUSE_STOP:
			case CMD_PUMPSET_EXPANS_INS_STOP:
			case CMD_PUMPSET_EXPANS_INS_S:
			case CMD_PUMPSET_DUAL_S:
			case CMD_HISPAGE_DAILTY_PRE_DATA:
			case CMD_HISPAGE_BOLUS_AVG:
			case CMD_CONNECT:
			case CMD_DISCONNECT:
			case CMD_SETTING_V_MEAL_SETTING_I:
			case CMD_SETTING_V_MAX_VALUE_I:
			case CMD_SETTING_V_BASAL_PROFILE_ALL:
			case CMD_SETTING_V_CLOGGIN_SENS_I:
			case CMD_SETTING_V_TIME_I:
			case CMD_SETTING_V_USER_OPTIONS:
			case CMD_SETTING_V_PROFILE_NUMBER:
			case CMD_SETTING_V_CIR_CF_VALUE:
			case CMD_SETTING_MEAL_INS_S:
			case CMD_SETTING_BASED_INS_S:
			case CMD_SETTING_TIME_S:
			case CMD_SETTING_USER_OPTIONS_S:
			case CMD_SETTING_PROFILE_NUMBER_S:
			case CMD_SETTING_CIR_CF_VALUE_S:
			case CMD_HISTORY_DATEOVER_DONE:
			case CMD_HISTORY_NEW_MEAL_INS:
			case CMD_HISTORY_NEW_DAY_INS:
			case CMD_HISTORY_NEW_AIR_SUB:
			case CMD_HISTORY_NEW_GLUCOSE:
			case CMD_HISTORY_NEW_ALARM:
			case CMD_HISTORY_NEW_CARBOHY:
			case CMD_HISTORY_NEW_REFILL:
			case CMD_HISTORY_NEW_SUSPEND:
			case CMD_HISTORY_NEW_BASAL_HOUR:
			case CMD_HISTORY_NEW_TB:
			case CMD_HISTORY_DATEOVER_ALL:
			case CMD_PUMP_PROFILE_BASAL_RATE_SET:
			case CMD_PUMP_TIMECHANGE_CHECK:
			case CMD_PUMP_TIMECHANGE_CLEAR:
				break;
			default:
				Log.i(TAG, "Not parsing cmd = " + String.format("%02X", CMD) + "\ndata = " + SooilBleUtil.ByteToHexN(frameBytes, frameBytes.length));
				break;
			}
		}

		// Null for frames that matched nothing, only advanced a multi-step request, or hit an
		// unmapped status.
		return result;
	}
	
	/**
	 * Posted 3 s after a CHECK_VALUE write; reports connected false and canceled true unless the
	 * check reply removes it first.
	 */
	private Runnable mPumpVersionCheckRun = new Runnable() {
		
		@Override
		public void run() {
			if(mOnBtCommSend != null) {
				mOnBtCommSend.onBtCommConnect(false, true);
			}			
		}
	};

	/**
	 * Builds a frame laid out as 7E 7E, length, F1, command high, command low, data bytes, CRC
	 * high, CRC low, 2E 2E; the length counts F1, the two command bytes and the data.
	 */
	public byte[] getCommByte(int a_nCommand, byte[] a_values) {
				
		// nLength is 3 plus the data length and is written as one byte, so only data up to 252
		// bytes fits the length field.
		int nLength  = 3 + (a_values == null ? 0 : a_values.length);
		
		// The total adds 7 to nLength for the two start bytes, the length byte, two CRC bytes and
		// two end bytes; no data gives nLength 3 and a 10-byte frame.
		byte[] pBuffer = new byte[nLength+4+3];
		byte[] pCRCBuffer = new byte[nLength];

		byte[] pucCheckSum = new byte[2];

		try 
		{
			// Blocks the calling thread 200 ms for every frame built, adding to the 100 ms send
			// delay when called from the Handler thread; an interrupt is only printed and the
			// frame is still built.
			Thread.sleep(200);
		} 
		catch (InterruptedException e1) 
		{
			
			e1.printStackTrace();
		}

		pBuffer[0] = 0x7e;
		pBuffer[1] = 0x7e;
		pBuffer[2] = (byte)(nLength);
		pBuffer[3] = (byte)(0xf1);
		pBuffer[4] = (byte)(0xff&(a_nCommand>>8)) ;
		pBuffer[5] = (byte)(0xff&a_nCommand);



		// With no data nLength is 3 and nothing is copied; otherwise the data goes right after the
		// command bytes at offset 6.
		if(nLength  > 3)// command has data bytes
		{
			System.arraycopy(a_values,0, pBuffer, 6, nLength-3);
		}

		// The CRC covers nLength bytes from offset 3, that is F1, the command and the data, but
		// not the start marks or the length byte.
		System.arraycopy(pBuffer, 3, pCRCBuffer, 0, nLength);
		
		// The CRC is stored high byte first at nLength+3 and nLength+4, followed by the two end
		// marks, so nLength 3 puts the CRC at 8 and 9 of nothing but indexes 6 and 7, and the end
		// marks at 8 and 9.
		int checksum = GenerateCrc(pCRCBuffer, nLength) & 0xffff;
		pucCheckSum[0] = (byte) (checksum & 0xff);
		pucCheckSum[1] = (byte) ((checksum>>8) & 0xff);
		
		pBuffer[nLength+3] = pucCheckSum[1];
		pBuffer[nLength+4] = pucCheckSum[0];
		pBuffer[nLength+5] = 0x2e;
		pBuffer[nLength+6] = 0x2e;

		return pBuffer;
	}

	/**
	 * Feeds each of the first a_nLength bytes through Crc16, starting from 0; the result always
	 * fits in 16 bits.
	 */
	public  static int GenerateCrc(byte[] a_pBuffer, int a_nLength)
	{
		int nCrc = 0;
		int i;

		for (i = 0; i<a_nLength; i++)
		{
			nCrc = Crc16(a_pBuffer[i], nCrc);
		}
		return nCrc;
	}
	
	/**
	 * One CRC step: swap the running value's two bytes, XOR the data byte into the low byte, XOR
	 * in the low byte's upper nibble, then XOR the value shifted left 12 and its low byte shifted
	 * left 5, masking to 16 bits after each step.
	 */
	static int Crc16(byte a_ucData, int a_unStartValue){
		int unTemp = ((a_unStartValue << 8 ) | (a_unStartValue >> 8)) & 0xffff;
		unTemp = ((a_ucData & 0x00ff ) ^ unTemp) & 0xffff;
		unTemp = (unTemp ^ (( unTemp & 0x000000ff ) >> 4 )) & 0xffff;
		unTemp = (unTemp ^ (( unTemp) << 8 << 4 )) & 0xffff;
		return (unTemp ^ (( unTemp & 0xff ) << 4 << 1 )) & 0xffff;
	}
	

	/**
	 * Bolus amount of the last step or dual bolus sent; starts at 0 and feeds the delivery
	 * notifications.
	 */
	private int mStepBolusStartRate = 0;
	
	/**
	 * Set by each init-info frame and read when an option frame arrives.
	 */
	private boolean mIsBusy = false;

	/**
	 * Returns the data byte at offset plus 6 as a signed byte; there is no bounds check, so a read
	 * past the end throws, which onParsing catches.
	 */
	public static byte getDataByte(byte[] frameBytes, int offset) {
		return frameBytes[OFFSET_DATA_START_FRAME + offset];
	}

	/**
	 * Copies size bytes starting at offset plus 6; a null frame gives null, and a negative size or
	 * a range past the end throws, which onParsing catches.
	 */
	public static byte[] getDataBytes(byte[] frameBytes, int offset, int size) {
		if(frameBytes == null)
			return null;
		
		byte[] result = new byte[size];
		System.arraycopy(frameBytes, OFFSET_DATA_START_FRAME + offset, result, 0, size);
		
		return result;
	}

	/**
	 * Byte order depends on length: 4 and 3 bytes are read low byte first, 2 bytes high byte first
	 * and 1 byte unsigned, so {01, 02} gives 258 but {01, 02, 00} gives 513. Any other length
	 * returns -1.
	 */
	public static int byteArrayToInt(byte[] b) {
		int value = 0xffffffff;

		switch (b.length) {
		case 4:
			value = ((0xff & b[3]) << 24) | ((0xff & b[2]) << 16)
					| ((0xff & b[1]) << 8) | (0xff & b[0]);

			break;

		case 3:
			value = ((0xff & b[2]) << 16) | ((0xff & b[1]) << 8)
					| (0xff & b[0]);

			break;

		case 2:
			value = ((0xff & b[0]) << 8) | (0xff & b[1]);
			break;
		case 1:
			value = (0xff & b[0]);
			break;
		}

		return value;
	}
	
	/**
	 * Rounds rate to the nearest multiple of the pump's bolus increment with ties going down: with
	 * increment 5, 13 becomes 15 and 12 becomes 10, and increment 1 returns the rate unchanged. A
	 * bolus-info frame must have set the increment first, since with 0 the modulo throws
	 * ArithmeticException.
	 */
	public static int incRoundBolusRate(Context context, int rate) {
		BtCommendUtil bt = BtCommendUtil.getInstance(context);
		int inc = bt.getBolusInc();

		if (inc != 1) {
			// ret is how far rate sits above the lower multiple; more than half the increment
			// rounds up, otherwise down, so increment 4 turns 6 into 4.
			int ret = rate % inc;
			if (ret == 0) {

			} else if (inc / 2 < ret) {
				rate = (rate - ret) + inc;
			} else {
				rate = (rate - ret);
			}

		}

		return rate;
	}
}
