/*
 * Keeps the local SQLite store for a glucose sensor app: devices registered by MAC address, sensor
 * cycles per device, raw sensor readings per cycle, reference BG readings, calibration result
 * rows, and name/value settings. Raw packets enter through INSERT_RAWDATA, which first makes sure
 * an open cycle exists. GET_NOCAL_RAWDATA then hands back the readings after the newest
 * calibration row, and INSERT_CALDATA stores each computed result linked to its raw reading and
 * reference BG row. Most public methods open the database from the shared helper, work inside a
 * transaction and close the helper before returning. Private helpers that take a SQLiteDatabase
 * run inside the caller's transaction instead. Exceptions are caught inside the methods and come
 * back as null, an empty list, false or -1.
 */
package com.lormenix.poctech.cgms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormenix.danar.util.TimeUtil;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.lormenix.poctech.cgms.database.dataclass.DBData_Cycle;
import com.lormenix.poctech.cgms.database.dataclass.DBData_Device;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RawData;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RefBGData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_ResponseRetransmissionData;
import com.ralsatix.algorithm.entity.GlucoseDataInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one SQLiteOpenHelper for one Context. Because most methods close the helper at their end,
 * a method that calls another public method here does so before opening its own database handle.
 * That way the nested call's close cannot shut a handle the outer method is still using.
 */
public class DBAdapter {
	/**
	 * Handed to SQLiteOpenHelper, which runs onCreate when the database file does not exist yet
	 * and compares this number with the version stored in the file on later opens.
	 */
	private static final int DATABASE_VERSION = 1;

	/* TABLE DEFINE */
	
	public static final String TABLE_NAME_DEVICE = "TBL_DEVICE" ;
	public static final String FIELD_DEVICE_ID = "ID";
	/**
	 * UNIQUE makes the MAC address the lookup key for a device, so a second INSERT_DEVICE_INFO
	 * with the same address fails and returns false.
	 */
	public static final String FIELD_DEVICE_MACADDRESS = "MACADDRESS" ;
	public static final String FIELD_DEVICE_SERIALNUMBER = "SERIALNUMBER" ;
	/**
	 * Like every time column here, this holds the text produced by TimeUtil.getTimeToString and is
	 * turned back into a long by TimeUtil.getStringToTime on read.
	 */
	public static final String FIELD_DEVICE_LAST_CONNECTED_TIME = "LAST_CONNECTED_TIME" ;
	public static final String FIELD_DEVICE_MEMO = "MEMO" ;
	/**
	 * ID is assigned by SQLite. MEMO falls back to the empty string, which is why
	 * INSERT_DEVICE_INFO does not set it.
	 */
	private static final String TABLE_CREATE_DEVICE =
	                "create table " + TABLE_NAME_DEVICE 
	                + " (" + FIELD_DEVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + FIELD_DEVICE_MACADDRESS + " TEXT UNIQUE NOT NULL, " 
	                + FIELD_DEVICE_SERIALNUMBER + " TEXT NOT NULL, "
	                + FIELD_DEVICE_LAST_CONNECTED_TIME + " TEXT NOT NULL, " 
	                + FIELD_DEVICE_MEMO + " TEXT NOT NULL DEFAULT '' "
	                + " );";
	
	/**
	 * A cycle is one run of readings from a device. A row with a non-empty START_TIME and an empty
	 * END_TIME counts as the open cycle.
	 */
	public static final String TABLE_NAME_CYCLE = "TBL_CYCLE" ;
	public static final String FIELD_CYCLE_ID = "ID";
	public static final String FIELD_CYCLE_DEVICE_ID = "DEVICE_ID" ;
	/**
	 * The MAC address is copied into each cycle row, and the cycle queries filter on this text
	 * column rather than on DEVICE_ID.
	 */
	public static final String FIELD_CYCLE_DEVICE_MACADDRESS = "DEVICE_MACADDRESS" ;
	public static final String FIELD_CYCLE_START_TIME = "START_TIME" ;
	/**
	 * The empty-string default is what marks a cycle as still open.
	 * LAST_CYCLE_END_AND_NEW_CYCLE_CREATE closes a cycle by writing a time string here.
	 */
	public static final String FIELD_CYCLE_END_TIME = "END_TIME" ;
	public static final String FIELD_CYCLE_MEMO = "MEMO" ;
	/**
	 * DEVICE_ID is declared as a foreign key to TBL_DEVICE.ID. LAST_CYCLE_END_AND_NEW_CYCLE_CREATE
	 * fills it from the device row found by MAC address.
	 */
	private static final String TABLE_CREATE_CYCLE =
	                "create table " + TABLE_NAME_CYCLE 
	                + " (" + FIELD_CYCLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ FIELD_CYCLE_DEVICE_ID + " INTEGER, "
	                + FIELD_CYCLE_DEVICE_MACADDRESS + " TEXT NOT NULL, " 
	                + FIELD_CYCLE_START_TIME + " TEXT NOT NULL, " 
	                + FIELD_CYCLE_END_TIME + " TEXT NOT NULL DEFAULT '', " 
	                + FIELD_CYCLE_MEMO + " TEXT NOT NULL DEFAULT '', "
					+ " FOREIGN KEY(" + FIELD_CYCLE_DEVICE_ID + ") REFERENCES " + TABLE_NAME_DEVICE + "(" + FIELD_DEVICE_ID + ") "
	                + " );";
	
	/**
	 * One row per received raw-data packet, filed under the cycle that was open when the packet
	 * was stored.
	 */
	public static final String TABLE_NAME_RAWDATA = "TBL_RAWDATA" ;
	public static final String FIELD_RAWDATA_ID = "ID";
	public static final String FIELD_RAWDATA_CYCLE_ID = "CYCLE_ID" ;
	public static final String FIELD_RAWDATA_DEVICE_MACADDRESS = "DEVICE_MACADDRESS" ;
	/**
	 * Packet sequence number within a cycle. The first and last readings of a cycle are the rows
	 * with the lowest and highest DATA_NO, not the lowest and highest ID.
	 */
	public static final String FIELD_RAWDATA_DATA_NO = "DATA_NO" ;
	public static final String FIELD_RAWDATA_TIME = "TIME" ;
	public static final String FIELD_RAWDATA_WORKING_CURRENT = "WORKING_CURRENT" ;
	public static final String FIELD_RAWDATA_BLANK_CURRENT = "BLANK_CURRENT" ;
	public static final String FIELD_RAWDATA_TEMPERATURE = "TEMPERATURE" ;
	public static final String FIELD_RAWDATA_BATTERY = "BATTERY" ;
	public static final String FIELD_RAWDATA_MEMO = "MEMO" ;
	/**
	 * CYCLE_ID references TBL_CYCLE.ID. The current, temperature and battery columns take their
	 * values unchanged from the packet getters in INSERT_RAWDATA.
	 */
	private static final String TABLE_CREATE_RAWDATA =
	                "create table " + TABLE_NAME_RAWDATA 
	                + " (" + FIELD_RAWDATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + FIELD_RAWDATA_CYCLE_ID + " INTEGER, "
	                + FIELD_RAWDATA_DEVICE_MACADDRESS + " TEXT NOT NULL, " 
	                + FIELD_RAWDATA_DATA_NO + " INTERGER NOT NULL, " 
	                + FIELD_RAWDATA_TIME + " TEXT NOT NULL, " 
	                + FIELD_RAWDATA_WORKING_CURRENT + " REAL NOT NULL, " 
	                + FIELD_RAWDATA_BLANK_CURRENT + " REAL NOT NULL, " 
	                + FIELD_RAWDATA_TEMPERATURE + " REAL NOT NULL, " 
	                + FIELD_RAWDATA_BATTERY + " INTERGER NOT NULL, " 
	                + FIELD_RAWDATA_MEMO + " TEXT NOT NULL DEFAULT '', "
					+ " FOREIGN KEY(" + FIELD_RAWDATA_CYCLE_ID + ") REFERENCES " + TABLE_NAME_CYCLE + "(" + FIELD_CYCLE_ID + ") "
	                + " );";
	
	/**
	 * Reference BG rows carry no device or cycle link. They are matched to calibration work only
	 * by time, through GET_REFBGDATA_WITH_PREVTIME.
	 */
	public static final String TABLE_NAME_REFBGDATA = "TBL_REFBGDATA" ;
	public static final String FIELD_REFBGDATA_ID = "ID";
	public static final String FIELD_REFBGDATA_BG = "BG" ;
	public static final String FIELD_REFBGDATA_TIME = "TIME" ;
	public static final String FIELD_REFBGDATA_MEMO = "MEMO" ;
	/**
	 * BG and TIME are required, and MEMO defaults to the empty string.
	 */
	private static final String TABLE_CREATE_REFBGDATA =
	                "create table " + TABLE_NAME_REFBGDATA 
	                + " (" + FIELD_REFBGDATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + FIELD_REFBGDATA_BG + " REAL NOT NULL, " 
	                + FIELD_REFBGDATA_TIME + " TEXT NOT NULL, " 
	                + FIELD_REFBGDATA_MEMO + " TEXT NOT NULL DEFAULT '' "
	                + " );";
	
	/**
	 * Each calibration row ties one raw reading and one reference BG row to the numbers the
	 * algorithm produced for them.
	 */
	public static final String TABLE_NAME_CALDATA = "TBL_CALDATA" ;
	public static final String FIELD_CALDATA_ID = "ID";
	public static final String FIELD_CALDATA_CYCLE_ID = "CYCLE_ID" ;
	/**
	 * RAWDATA_ID, RAWDATA_DATA_NO and RAWDATA_TIME copy the raw row's key, sequence number and
	 * time. GET_NOCAL_RAWDATA relies on the data number to find where calibration stopped.
	 */
	public static final String FIELD_CALDATA_RAWDATA_ID = "RAWDATA_ID" ;
	public static final String FIELD_CALDATA_RAWDATA_DATA_NO = "RAWDATA_DATA_NO" ;
	public static final String FIELD_CALDATA_RAWDATA_TIME = "RAWDATA_TIME" ;
	/**
	 * REFBGDATA_ID is the key that GET_CALDATA_LAST_CYCLE_REFBGDATA_COUNT groups by.
	 */
	public static final String FIELD_CALDATA_REFBGDATA_ID = "REFBGDATA_ID" ;
	public static final String FIELD_CALDATA_REFBGDATA_TIME = "REFBGDATA_TIME" ;
	/**
	 * From here to K2, each column takes the GlucoseDataInfo field of matching name in
	 * INSERT_CALDATA. The three single-row and list readers fetch them back in this same order.
	 */
	public static final String FIELD_CALDATA_OPERATING_CURRENT = "OPERATING_CURRENT" ;
	public static final String FIELD_CALDATA_BLANK_CURRENT = "BLANK_CURRENT" ;
	public static final String FIELD_CALDATA_TEMPERATURE = "TEMPERATURE" ;
	/**
	 * Besides being stored, this column is the filter in GET_CALDATA_LAST_CYCLE_REFBGDATA_COUNT,
	 * which counts only rows where it is above zero.
	 */
	public static final String FIELD_CALDATA_SG_NOISE_REMOVE = "SG_NOISE_REMOVE" ;
	public static final String FIELD_CALDATA_USER_BG = "USER_BG" ;
	public static final String FIELD_CALDATA_INDEX_OF_BG = "INDEX_OF_BG" ;
	public static final String FIELD_CALDATA_TEM_GLU = "TEM_GLU" ;
	public static final String FIELD_CALDATA_SENSOR_STATE = "SENSOR_STATE" ;
	public static final String FIELD_CALDATA_K0 = "K0" ;
	public static final String FIELD_CALDATA_TB_DELTA = "TB_DELTA" ;
	public static final String FIELD_CALDATA_IW_TEMP = "IW_TEMP" ;
	public static final String FIELD_CALDATA_IB_TEMP = "IB_TEMP" ;
	public static final String FIELD_CALDATA_TEMP_0 = "TEMP_0" ;
	public static final String FIELD_CALDATA_IW_TEMP_LAST = "IW_TEMP_LAST" ;
	public static final String FIELD_CALDATA_IB_TEMP_LAST = "IB_TEMP_LAST" ;
	public static final String FIELD_CALDATA_IW_DELTA_LAST = "IW_DELTA_LAST" ;
	public static final String FIELD_CALDATA_IB_DELTA_LAST = "IB_DELTA_LAST" ;
	public static final String FIELD_CALDATA_IB_IIR = "IB_IIR" ;
	public static final String FIELD_CALDATA_B = "B" ;
	public static final String FIELD_CALDATA_IW_BI = "IW_BI" ;
	public static final String FIELD_CALDATA_K1 = "K1" ;
	public static final String FIELD_CALDATA_K = "K" ;
	public static final String FIELD_CALDATA_IW_IIR = "IW_IIR" ;
	public static final String FIELD_CALDATA_IW_COUNT = "IW_COUNT" ;
	public static final String FIELD_CALDATA_SG_T = "SG_T" ;
	public static final String FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE = "SG_NOISE_REMOVE_T_MINUS_ONE" ;
	public static final String FIELD_CALDATA_SG_T_MINUS_ONE = "SG_T_MINUS_ONE" ;
	public static final String FIELD_CALDATA_IW_DELTA = "IW_DELTA" ;
	public static final String FIELD_CALDATA_IB_DELTA = "IB_DELTA" ;
	public static final String FIELD_CALDATA_IB_IIR_3 = "IB_IIR_3" ;
	public static final String FIELD_CALDATA_IB_AVERAGER = "IB_AVERAGER" ;
	public static final String FIELD_CALDATA_K2 = "K2" ;
	/**
	 * Only RAWDATA_TIME and REFBGDATA_TIME are NOT NULL. All algorithm columns accept NULL, and
	 * none of these columns are declared as foreign keys.
	 */
	private static final String TABLE_CREATE_CALDATA =
	                "create table " + TABLE_NAME_CALDATA 
	                + " (" + FIELD_CALDATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + FIELD_CALDATA_CYCLE_ID + " INTEGER, "
	                + FIELD_CALDATA_RAWDATA_ID + " INTEGER, " 
	                + FIELD_CALDATA_RAWDATA_DATA_NO + " INTEGER, " 
	                + FIELD_CALDATA_RAWDATA_TIME + " TEXT NOT NULL, " 
	                + FIELD_CALDATA_REFBGDATA_ID + " INTEGER, " 
	                + FIELD_CALDATA_REFBGDATA_TIME + " TEXT NOT NULL, " 
	                + FIELD_CALDATA_OPERATING_CURRENT + " REAL, " 
	                + FIELD_CALDATA_BLANK_CURRENT + " REAL, " 
	                + FIELD_CALDATA_TEMPERATURE + " REAL, " 
	                + FIELD_CALDATA_SG_NOISE_REMOVE + " REAL, " 
	                + FIELD_CALDATA_USER_BG + " REAL, " 
	                + FIELD_CALDATA_INDEX_OF_BG + " INTEGER, " 
	                + FIELD_CALDATA_TEM_GLU + " REAL, " 
	                + FIELD_CALDATA_SENSOR_STATE + " INTEGER, " 
	                + FIELD_CALDATA_K0 + " REAL, " 
	                + FIELD_CALDATA_TB_DELTA + " REAL, " 
	                + FIELD_CALDATA_IW_TEMP + " REAL, " 
	                + FIELD_CALDATA_IB_TEMP + " REAL, " 
	                + FIELD_CALDATA_TEMP_0 + " REAL, " 
	                + FIELD_CALDATA_IW_TEMP_LAST + " REAL, " 
	                + FIELD_CALDATA_IB_TEMP_LAST + " REAL, " 
	                + FIELD_CALDATA_IW_DELTA_LAST + " REAL, " 
	                + FIELD_CALDATA_IB_DELTA_LAST + " REAL, " 
	                + FIELD_CALDATA_IB_IIR + " REAL, " 
	                + FIELD_CALDATA_B + " REAL, " 
	                + FIELD_CALDATA_IW_BI + " REAL, " 
	                + FIELD_CALDATA_K1 + " REAL, " 
	                + FIELD_CALDATA_K + " REAL, " 
	                + FIELD_CALDATA_IW_IIR + " REAL, " 
	                + FIELD_CALDATA_IW_COUNT + " REAL, " 
	                + FIELD_CALDATA_SG_T + " REAL, " 
	                + FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE + " REAL, " 
	                + FIELD_CALDATA_SG_T_MINUS_ONE + " REAL, " 
	                + FIELD_CALDATA_IW_DELTA + " REAL, " 
	                + FIELD_CALDATA_IB_DELTA + " REAL, " 
	                + FIELD_CALDATA_IB_IIR_3 + " REAL, " 
	                + FIELD_CALDATA_IB_AVERAGER + " REAL, " 
	                + FIELD_CALDATA_K2 + " REAL "
	                + " );";
	
	/**
	 * Free-form key/value store that backs the GET_SETTINGS, PUT_SETTINGS and DELETE_SETTINGS
	 * methods.
	 */
	public static final String TABLE_NAME_SETTINGS = "TBL_SETTING" ;
	/**
	 * name is the primary key. That lets PUT_SETTINGS_DATA use replace to overwrite an existing
	 * entry instead of adding a duplicate.
	 */
	public static final String FIELD_SETTINGS_NAME = "name" ;
	public static final String FIELD_SETTINGS_VALUE = "value" ;
	public static final String FIELD_SETTINGS_MODIFYTIME = "modifytime" ;
	/**
	 * value defaults to the empty string. modifytime is required and is stamped by
	 * PUT_SETTINGS_DATA on every write.
	 */
	private static final String TABLE_CREATE_SETTINGS = 
			"create table " + TABLE_NAME_SETTINGS +  " (" 
                + FIELD_SETTINGS_NAME + " TEXT primary key not null, " 
                + FIELD_SETTINGS_VALUE + " TEXT default '', "
                + FIELD_SETTINGS_MODIFYTIME + " TEXT not null " 
                + " );";
	
	/* TABLE DEFINE */
	
	private static final String DB_FILE_NAME = "POCTechCGMSDB";

	/**
	 * Set once in the constructor and shared by every method. Each method opens its database
	 * through it and closes it again before returning.
	 */
	private DatabaseHelper mDbHelper = null; 
	/**
	 * Kept only so the helper can be built with it.
	 */
	private final Context mContext;

	/**
	 * Inner class so it can read the table definitions above. It creates the schema the first time
	 * the database file is opened.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The null cursor factory makes SQLite use its default cursors.
			super(context, DB_FILE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_DEVICE);
			db.execSQL(TABLE_CREATE_CYCLE);
			db.execSQL(TABLE_CREATE_RAWDATA);
			db.execSQL(TABLE_CREATE_CALDATA);
			db.execSQL(TABLE_CREATE_REFBGDATA);
			db.execSQL(TABLE_CREATE_SETTINGS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}

	/**
	 * Building the helper does not open the file. The database is created or opened on the first
	 * getReadableDatabase or getWritableDatabase call made by one of the methods below.
	 */
	public DBAdapter(Context context) {
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
		
	}
	/**
	 * Returns true whenever the constructor has run, since no shown code sets mDbHelper back to
	 * null.
	 */
	public boolean checkDbHelper(){
		if( mDbHelper!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Gives out the shared helper. Any method in this class closes it when it finishes, so a
	 * caller holding a database from it sees that database closed after such a call.
	 */
	public SQLiteOpenHelper getDbHelper(){
		return mDbHelper;
	}

	/**
	 * Reads a column as text, falling back to the empty string on any exception. For example, a
	 * missing column name gives index -1, which makes getString throw.
	 */
	private String getColumeValue(Cursor _cursor, String _columnName) {
		String strReturn = "";
		try {
			strReturn = _cursor.getString(_cursor.getColumnIndex(_columnName));
		} catch (Exception e) {
			strReturn = "";
		}
		return strReturn;
	}
	
	/**
	 * Returns every registered device, in whatever order SQLite yields with no ORDER BY.
	 */
	public ArrayList<DBData_Device> GET_DEVICE_LIST() {
		ArrayList<DBData_Device> listDevice = new ArrayList<DBData_Device>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// This transaction only reads and is never marked successful. endTransaction therefore
		// rolls back, which has no effect on a query.
		db.beginTransaction();
		
		try {
			String[] fields = null;
			String where = null;
			String[] whereArgs = null;
			String orderby = null;
			// Null columns, selection and order mean all columns of all rows.
			Cursor cursor = db.query(TABLE_NAME_DEVICE, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			// If any step inside the loop throws, the catch ends the loop. The devices already
			// added are still returned.
			while (cursor.isAfterLast() == false) {
				int device_id = cursor.getInt(cursor.getColumnIndex(FIELD_DEVICE_ID));
				String device_macaddress = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_MACADDRESS));
				String device_serialnumber = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_SERIALNUMBER));
				long device_lastconnetedtime = TimeUtil.getStringToTime(cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_LAST_CONNECTED_TIME)));
				String device_memo = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_MEMO));
				
				listDevice.add(new DBData_Device(device_id, device_macaddress, device_serialnumber, device_lastconnetedtime, device_memo));
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		db.endTransaction();
		// Closing the helper here means the next method call reopens the database from scratch.
		mDbHelper.close();
		
		return listDevice;
	}
	/**
	 * Looks up one device by MAC address. It returns null when no row matches or when the lookup
	 * throws, including a null macAddress, since replace sits inside the try.
	 */
	public DBData_Device GET_DEVICE_WITH_MACADDRESS(String macAddress){
		DBData_Device device = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				// Doubling single quotes keeps the value inside the SQL string literal. For
				// example, a'b becomes 'a''b'.
				strWhere.append(FIELD_DEVICE_MACADDRESS + " = '" + macAddress.replace("'", "''") + "'");
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			String orderby = null;
			Cursor cursor = db.query(TABLE_NAME_DEVICE, fields, where, whereArgs, null,null, orderby);
			
			if( cursor != null )
				cursor.moveToFirst();
			// MACADDRESS is UNIQUE, so at most one row can match and only the first is read.
			if (cursor.isAfterLast() == false) {
				int device_id = cursor.getInt(cursor.getColumnIndex(FIELD_DEVICE_ID));
				// The MAC address comes from the argument rather than the cursor. The WHERE clause
				// has just required the two to be equal.
				String device_macaddress = macAddress;
				String device_serialnumber = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_SERIALNUMBER));
				long device_lastconnetedtime = TimeUtil.getStringToTime(cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_LAST_CONNECTED_TIME)));
				String device_memo = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_MEMO));
				
				device = new DBData_Device(device_id, device_macaddress, device_serialnumber, device_lastconnetedtime, device_memo);
			}
			cursor.close();
		} catch (Exception e) {
		}
		db.endTransaction();
		mDbHelper.close();
		
		return device;
		
	}
	/**
	 * True exactly when GET_DEVICE_WITH_MACADDRESS finds a row. That call opens and closes the
	 * database itself.
	 */
	public boolean IS_DEVICE_WITH_MACADDRESS(String macAddress){
		
		{
			DBData_Device device = GET_DEVICE_WITH_MACADDRESS(macAddress);
			if( device != null ) return true;
			else return false;
		}
		
	}
	/**
	 * Registers a device, with the current time as its last-connected time and MEMO left at its
	 * empty default.
	 */
	public boolean INSERT_DEVICE_INFO(String macAddress,String serialNumber){
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			ContentValues cv = new ContentValues();
			{
				cv.put(FIELD_DEVICE_MACADDRESS, macAddress);
				cv.put(FIELD_DEVICE_SERIALNUMBER, serialNumber);
				cv.put(FIELD_DEVICE_LAST_CONNECTED_TIME, TimeUtil.getTimeToString(System.currentTimeMillis()));
			}
			// SQLiteDatabase.insert returns -1 on failure instead of throwing. One such failure is
			// a second row with an existing MAC address, which the UNIQUE constraint rejects.
			long insert_result = db.insert(TABLE_NAME_DEVICE, null, cv);

			if (insert_result != -1) {
				result = true;
				// Commits only when a row id came back. On any other path, endTransaction rolls
				// the insert back.
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return result;
	}
	
	/**
	 * Besides the serial number, this also refreshes LAST_CONNECTED_TIME to now for the device
	 * with the given MAC address.
	 */
	public boolean UPDATE_DEVICE_SERIALNUMBER(String macAddress,String serialNumber){
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			ContentValues cv = new ContentValues();
			{
				cv.put(FIELD_DEVICE_SERIALNUMBER, serialNumber);
				cv.put(FIELD_DEVICE_LAST_CONNECTED_TIME, TimeUtil.getTimeToString(System.currentTimeMillis()));
			}
			// The WHERE clause is built as a quoted literal with single quotes doubled, the same
			// way as in GET_DEVICE_WITH_MACADDRESS.
			int update_result = db.update(TABLE_NAME_DEVICE, cv, FIELD_DEVICE_MACADDRESS + " = '" + macAddress.replace("'", "''") + "'", null);

			if (update_result != -1) {
				result = true;
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return result;
	}
	
	/**
	 * Stamps the current time on the device matching macAddress and commits when the update call
	 * returns without an exception.
	 */
	public boolean UPDATE_DEVICE_LASTCONNECTEDTIME(String macAddress){
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			ContentValues cv = new ContentValues();
			{
				cv.put(FIELD_DEVICE_LAST_CONNECTED_TIME, TimeUtil.getTimeToString(System.currentTimeMillis()));
			}
			int update_result = db.update(TABLE_NAME_DEVICE, cv, FIELD_DEVICE_MACADDRESS + " = '" + macAddress.replace("'", "''") + "'", null);

			if (update_result != -1) {
				result = true;
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return result;
	}
	
	/**
	 * Returns all cycles of one MAC address, open and closed, in unspecified order. A null
	 * macAddress throws inside the try and yields an empty list.
	 */
	public ArrayList<DBData_Cycle> GET_CYCLE_LIST(String macAddress){
		ArrayList<DBData_Cycle> listCycle = new ArrayList<DBData_Cycle>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				// Reassigning the parameter only changes the local copy, so the caller's string is
				// unaffected.
				macAddress = macAddress.replace("'", "''");
				strWhere.append(FIELD_CYCLE_DEVICE_MACADDRESS + " = '" + macAddress + "'");
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			String orderby = null;
			
			Cursor cursor = db.query(TABLE_NAME_CYCLE, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int cycle_id = cursor.getInt( cursor.getColumnIndex( FIELD_CYCLE_ID ) );
				int cycle_deviceId = cursor.getInt( cursor.getColumnIndex( FIELD_CYCLE_DEVICE_ID ) );
				String cycle_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_DEVICE_MACADDRESS ) );
				long cycle_starttime = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_START_TIME ) ));
				String temp_endtime = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_END_TIME ) );
				// Only a 17-character END_TIME string is parsed. The empty default of an open
				// cycle, or a NULL, maps to 0, so an end time of 0 means the cycle is still open.
				long cycle_endtime = 
						temp_endtime!=null && temp_endtime.length()==17 ? 
								TimeUtil.getStringToTime(temp_endtime) : 0;
				String cycle_memo = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_MEMO ) );
				
				listCycle.add( new DBData_Cycle(cycle_id, cycle_deviceId, cycle_devicemacaddress, cycle_starttime, cycle_endtime, cycle_memo) );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return listCycle;
	}
	
	/**
	 * Finds the open cycle for a MAC address: start set and end still empty. It returns null if
	 * there is none or the query throws.
	 */
	public DBData_Cycle GET_LAST_CYCLE(String macAddress){
		DBData_Cycle cycle = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				macAddress = macAddress.replace("'", "''");
				strWhere.append(FIELD_CYCLE_DEVICE_MACADDRESS + " = '" + macAddress + "'");
				strWhere.append(" AND ");
				// Requiring a non-empty START_TIME and an empty END_TIME is what defines an open
				// cycle. Closed cycles never match.
				strWhere.append(FIELD_CYCLE_START_TIME + " <> ''");
				strWhere.append(" AND ");
				strWhere.append(FIELD_CYCLE_END_TIME + " = ''");
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			StringBuilder strOrderBy = new StringBuilder();
			
			{
				// Descending text order on START_TIME puts the greatest start string first. If
				// several open cycles exist, that one is returned.
				strOrderBy.append(FIELD_CYCLE_START_TIME + " DESC");
			}
			
			String orderby = strOrderBy.toString();
			
			Cursor cursor = db.query(TABLE_NAME_CYCLE, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			if( cursor.isAfterLast() == false ) {
				int cycle_id = cursor.getInt( cursor.getColumnIndex( FIELD_CYCLE_ID ) );
				int cycle_deviceId = cursor.getInt( cursor.getColumnIndex( FIELD_CYCLE_DEVICE_ID ) );
				String cycle_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_DEVICE_MACADDRESS ) );
				long cycle_starttime = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_START_TIME ) ));
				String temp_endtime = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_END_TIME ) );
				long cycle_endtime = 
						temp_endtime!=null && temp_endtime.length()==17 ? 
								TimeUtil.getStringToTime(temp_endtime) : 0;
				String cycle_memo = cursor.getString( cursor.getColumnIndex( FIELD_CYCLE_MEMO ) );
				
				cycle = new DBData_Cycle(cycle_id, cycle_deviceId, cycle_devicemacaddress, cycle_starttime, cycle_endtime, cycle_memo);
			}
			cursor.close();
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return cycle;
	}
	
	/**
	 * Closes the current open cycle, if any, and inserts a new one inside one transaction. Passing
	 * -1 for either time asks the method to pick that time itself.
	 */
	public boolean LAST_CYCLE_END_AND_NEW_CYCLE_CREATE(String macAddress, long oldCycleEndTime, long newCycleStartTime){
		// An unregistered MAC address ends the method before any database work, because the new
		// cycle row needs the device id.
		DBData_Device device = GET_DEVICE_WITH_MACADDRESS(macAddress);
		if( device==null )
			return false;
		// Fetched before opening this method's own handle, because GET_LAST_CYCLE closes the
		// helper when it finishes.
		DBData_Cycle oldCycle = GET_LAST_CYCLE( macAddress );
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			// GET_LAST_CYCLE only returns rows with an empty END_TIME, which it maps to 0, so any
			// non-null result passes this test.
			if( oldCycle!=null && oldCycle.getEndTime()==0 ){
				// With -1, the old cycle ends at the time of its highest-DATA_NO reading. If it
				// has no readings, it ends at its own start time, leaving a zero-length cycle.
				if( oldCycleEndTime == -1 ){
					// Uses this method's open db, so the lookup runs inside the same transaction
					// and does not close the helper.
					DBData_RawData endRawdata = GET_END_RAWDATA_WITH_CYCLE(db, oldCycle.getId());
					if( endRawdata!=null )
						oldCycleEndTime = endRawdata.getTime();
					else
						oldCycleEndTime = oldCycle.getStarTime();
				}
				ContentValues cv = new ContentValues();
				{
					cv.put(FIELD_CYCLE_END_TIME, TimeUtil.getTimeToString(oldCycleEndTime));
				}
				// The cycle id is an int, so it can be appended to the WHERE text without quoting.
				int update_result = db.update(TABLE_NAME_CYCLE, cv, FIELD_CYCLE_ID + " = " + oldCycle.getId(), null);

				// If zero rows were changed, throwing skips the insert and leaves the transaction
				// uncommitted. The method then returns false and the old cycle stays open.
				if (update_result <= 0 ) {
					throw new Exception();
				}
			}
			
			// With -1, the new cycle starts now.
			if( newCycleStartTime == -1 ){
				newCycleStartTime = System.currentTimeMillis();
			}
			
			ContentValues cv = new ContentValues();
			{
				// END_TIME and MEMO are left to their empty defaults, so the new row is
				// immediately the open cycle that GET_LAST_CYCLE will find.
				cv.put(FIELD_CYCLE_DEVICE_ID, device.getId());
				cv.put(FIELD_CYCLE_DEVICE_MACADDRESS, macAddress);
				cv.put(FIELD_CYCLE_START_TIME, TimeUtil.getTimeToString(newCycleStartTime));
			}
			long insert_result = db.insert(TABLE_NAME_CYCLE, null, cv);

			// The closing update and the new insert commit together only here. If the insert
			// fails, both are rolled back.
			if (insert_result != -1) {
				result = true;
				db.setTransactionSuccessful();
			}
			
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();

		return result;
	}
	
	/**
	 * Returns every raw reading stored under the given cycle id, in unspecified order. The cycle
	 * id in each result comes from the argument.
	 */
	public ArrayList<DBData_RawData> GET_RAWDATA_LIST_WITH_CYCLE(int cycle_id){
		ArrayList<DBData_RawData> listRawData = new ArrayList<DBData_RawData>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				strWhere.append( FIELD_RAWDATA_CYCLE_ID + " = " + cycle_id );
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			String orderby = null;
			
			Cursor cursor = db.query(TABLE_NAME_RAWDATA, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_ID ) );
				String rawdata_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_DEVICE_MACADDRESS ) );
				int rawdata_dataNo = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_DATA_NO ) );
				long rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_TIME ) ));
				float rawdata_workCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_WORKING_CURRENT ) );
				float rawdata_blaCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_BLANK_CURRENT ) );
				float rawdata_temp = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_TEMPERATURE ) );
				int rawdata_battery = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_BATTERY ) );
				String rawdata_memo = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_MEMO ) );
				
				listRawData.add( new DBData_RawData(rawdata_id, cycle_id, rawdata_devicemacaddress,
						rawdata_dataNo, rawdata_time, rawdata_workCur, rawdata_blaCur,
						rawdata_temp, rawdata_battery, rawdata_memo) );
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return listRawData;
	}
	
	/**
	 * Returns the lowest-DATA_NO reading of a cycle, or null. It uses the caller's db and neither
	 * opens, ends a transaction on, nor closes anything, so it can run mid-transaction.
	 */
	private DBData_RawData GET_START_RAWDATA_WITH_CYCLE(SQLiteDatabase db, int cycle_id){
		DBData_RawData rawdata = null;

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				strWhere.append( FIELD_RAWDATA_CYCLE_ID + " = " + cycle_id );
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			StringBuilder strOrderBy = new StringBuilder();
			{
				// Ascending by data number puts the first packet of the cycle in the first row.
				strOrderBy.append( FIELD_RAWDATA_DATA_NO + " ASC" );
			}
			String orderby = strOrderBy.toString();
			
			Cursor cursor = db.query(TABLE_NAME_RAWDATA, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			if( cursor.isAfterLast() == false ) {
				int rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_ID ) );
				String rawdata_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_DEVICE_MACADDRESS ) );
				int rawdata_dataNo = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_DATA_NO ) );
				long rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_TIME ) ));
				float rawdata_workCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_WORKING_CURRENT ) );
				float rawdata_blaCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_BLANK_CURRENT ) );
				float rawdata_temp = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_TEMPERATURE ) );
				int rawdata_battery = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_BATTERY ) );
				String rawdata_memo = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_MEMO ) );
				
				rawdata = new DBData_RawData(rawdata_id, cycle_id, rawdata_devicemacaddress,
						rawdata_dataNo, rawdata_time, rawdata_workCur, rawdata_blaCur,
						rawdata_temp, rawdata_battery, rawdata_memo);
			}
			cursor.close();
		} catch (Exception e) {
		}
		
		return rawdata;
	}
	
	/**
	 * Mirror of GET_START_RAWDATA_WITH_CYCLE: descending DATA_NO puts the highest-numbered reading
	 * first. It also runs on the caller's handle and transaction.
	 */
	private DBData_RawData GET_END_RAWDATA_WITH_CYCLE(SQLiteDatabase db, int cycle_id){
		DBData_RawData rawdata = null;

		try {
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				strWhere.append( FIELD_RAWDATA_CYCLE_ID + " = " + cycle_id );
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			StringBuilder strOrderBy = new StringBuilder();
			{
				strOrderBy.append( FIELD_RAWDATA_DATA_NO + " DESC" );
			}
			String orderby = strOrderBy.toString();
			Cursor cursor = db.query(TABLE_NAME_RAWDATA, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			if( cursor.isAfterLast() == false ) {
				int rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_ID ) );
				String rawdata_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_DEVICE_MACADDRESS ) );
				int rawdata_dataNo = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_DATA_NO ) );
				long rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_TIME ) ));
				float rawdata_workCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_WORKING_CURRENT ) );
				float rawdata_blaCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_BLANK_CURRENT ) );
				float rawdata_temp = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_TEMPERATURE ) );
				int rawdata_battery = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_BATTERY ) );
				String rawdata_memo = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_MEMO ) );
				
				rawdata = new DBData_RawData(rawdata_id, cycle_id, rawdata_devicemacaddress,
						rawdata_dataNo, rawdata_time, rawdata_workCur, rawdata_blaCur,
						rawdata_temp, rawdata_battery, rawdata_memo);
			}
			cursor.close();
		} catch (Exception e) {
		}
		
		return rawdata;
	}
	
	/**
	 * First reading of the open cycle for macAddress. It returns null when there is no open cycle
	 * or the cycle has no readings.
	 */
	public DBData_RawData GET_LAST_CYCLE_START_RAWDATA(String macAddress){
		DBData_RawData rawdata = null;
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			// Throwing jumps straight to the shared cleanup, so the transaction is still ended and
			// the helper closed.
			if( cycle==null ){
				throw new Exception();
			}

			int cycle_id = cycle.getId();
			
			rawdata = GET_START_RAWDATA_WITH_CYCLE(db, cycle_id);
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return rawdata;
	}
	
	/**
	 * Last reading, by highest DATA_NO, of the open cycle for macAddress. It returns null under
	 * the same conditions as the start variant.
	 */
	public DBData_RawData GET_LAST_CYCLE_END_RAWDATA(String macAddress){
		DBData_RawData rawdata = null;
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();

		try {
			if( cycle==null ){
				throw new Exception();
			}

			int cycle_id = cycle.getId();
			
			rawdata = GET_END_RAWDATA_WITH_CYCLE(db, cycle_id);
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return rawdata;
	}
	
	/**
	 * Collects the readings that come after the newest calibration row, in ascending DATA_NO
	 * order. These are the readings that still lack a calibration result.
	 */
	public ArrayList<DBData_RawData> GET_NOCAL_RAWDATA(String macAddress){
		ArrayList<DBData_RawData> listRawData = new ArrayList<DBData_RawData>();

		// Example: if the newest calibration row is in cycle 7 with data number 42, the query
		// returns cycle 7 readings numbered 43 upward.
		DBData_CalData calData = GET_CALDATA_WITH_LASTDATA(macAddress);
		int cycle_id = -1;
		int lastDataNo = -1;

		if( calData!=null ){
			cycle_id = calData.getCycleId();
			lastDataNo = calData.getRawdataDataNo();
		}else{
			// With no calibration rows, lastDataNo stays -1, so every reading of the open cycle
			// with DATA_NO above -1 is returned.
			DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);
			if( cycle!=null ){
				cycle_id = cycle.getId();
			}
		}
		
		// A cycle_id of -1 means neither a calibration row nor an open cycle was found. The method
		// then returns an empty list without touching the database.
		if( cycle_id!=-1 ){
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.beginTransaction();
			
			try {
				String[] fields = null;
				StringBuilder strWhere = new StringBuilder();
				{
					strWhere.append(FIELD_RAWDATA_CYCLE_ID + " = " + cycle_id);
					strWhere.append(" AND ");
					// Strictly greater, so the reading that the newest calibration row already
					// covers is left out.
					strWhere.append(FIELD_RAWDATA_DATA_NO + " > " + lastDataNo);
				}
				String where = strWhere.toString();
				String[] whereArgs = null;
				StringBuilder strOrderBy = new StringBuilder();
				{
					strOrderBy.append( FIELD_RAWDATA_DATA_NO + " ASC" );
				}
				String orderby = strOrderBy.toString();
				
				Cursor cursor = db.query(TABLE_NAME_RAWDATA, fields, where, whereArgs, null,null, orderby);
				if( cursor != null )
					cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					int rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_ID ) );
					String rawdata_devicemacaddress = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_DEVICE_MACADDRESS ) );
					int rawdata_dataNo = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_DATA_NO ) );
					long rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_TIME ) ));
					float rawdata_workCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_WORKING_CURRENT ) );
					float rawdata_blaCur = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_BLANK_CURRENT ) );
					float rawdata_temp = cursor.getFloat( cursor.getColumnIndex( FIELD_RAWDATA_TEMPERATURE ) );
					int rawdata_battery = cursor.getInt( cursor.getColumnIndex( FIELD_RAWDATA_BATTERY ) );
					String rawdata_memo = cursor.getString( cursor.getColumnIndex( FIELD_RAWDATA_MEMO ) );
					
					listRawData.add( new DBData_RawData(rawdata_id, cycle_id, rawdata_devicemacaddress,
							rawdata_dataNo, rawdata_time, rawdata_workCur, rawdata_blaCur,
							rawdata_temp, rawdata_battery, rawdata_memo) );
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
			}
			db.endTransaction();
			mDbHelper.close();
		}
		
		return listRawData;
	}
	
	/**
	 * Stores one packet under the open cycle for macAddress. When no cycle is open, it first
	 * creates one, ending nothing and starting now.
	 */
	public boolean INSERT_RAWDATA(String macAddress, POCTech_Packet_ResponseRetransmissionData packet){
		DBData_Cycle lastCycle = GET_LAST_CYCLE( macAddress );
		boolean result = false;
		
		// Each nested call opens and closes the database on its own, so they all finish before
		// this method opens its handle.
		if( lastCycle==null ){
			result = LAST_CYCLE_END_AND_NEW_CYCLE_CREATE(macAddress, -1, -1);
			if( !result ){
				return false;
			}else{
				// Re-read so that lastCycle.getId() below points at the row that was just
				// inserted.
				lastCycle = GET_LAST_CYCLE( macAddress );
				if( lastCycle==null )
					return false;
			}
		}
		if( packet.getDataNo()==0 ){
			// a first packet that differs from the cycle's first record means a new sensor cycle
			DBData_RawData lastCycleStartRawData = GET_LAST_CYCLE_START_RAWDATA(macAddress);
			// If the open cycle has no readings yet, there is nothing to compare, so a packet with
			// data number 0 simply joins the current cycle.
			if( lastCycleStartRawData!=null
					&& !lastCycleStartRawData.checkSameDataWithPacket(packet) ){
				result = LAST_CYCLE_END_AND_NEW_CYCLE_CREATE(macAddress, -1, -1);
				if( !result ){
					return false;
				}else{
					lastCycle = GET_LAST_CYCLE( macAddress );
					if( lastCycle==null )
						return false;
				}
			}
		}
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();
		// Reset so the return value reflects only the insert below, not the earlier cycle
		// creation.
		result = false;
		
		try {
			ContentValues cv = new ContentValues();
			{
				cv.put( FIELD_RAWDATA_CYCLE_ID, lastCycle.getId() );
				cv.put( FIELD_RAWDATA_DEVICE_MACADDRESS, macAddress );
				cv.put( FIELD_RAWDATA_DATA_NO, packet.getDataNo() );
				// The stored time is the packet's own time, not the time of receipt.
				cv.put( FIELD_RAWDATA_TIME, TimeUtil.getTimeToString(packet.getTime()) );
				cv.put( FIELD_RAWDATA_WORKING_CURRENT, packet.getWorkingCurrent() );
				cv.put( FIELD_RAWDATA_BLANK_CURRENT, packet.getBlankCurrent() );
				cv.put( FIELD_RAWDATA_TEMPERATURE, packet.getTemperature() );
				cv.put( FIELD_RAWDATA_BATTERY, packet.getBattery() );
			}
			
			long insert_result = -1;
			insert_result = db.insert(TABLE_NAME_RAWDATA, null, cv);

			if (insert_result != -1) {
				result = true;
			}
			// Marked successful even when insert returned -1. Nothing was written in that case, so
			// the commit is empty and the false result reports the failure.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}
		db.endTransaction();
		mDbHelper.close();
		
		return result;
	}
	
	/* CALDATA QUERY */
	
	public ArrayList<DBData_CalData> GET_CALDATA_WITH_START_END(String macAddress, long startTime, long endTime){
		// Builds a list of calibration rows whose RAWDATA_TIME passes the >= and <= tests against
		// the two times converted by TimeUtil. Rows come back in unspecified order.
		ArrayList<DBData_CalData> listCalData = new ArrayList<DBData_CalData>();
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();
		
		try {
			String strStartTime = TimeUtil.getTimeToString(startTime);
			String strEndTime = TimeUtil.getTimeToString(endTime);
			
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				strWhere.append(FIELD_CALDATA_RAWDATA_TIME + " >= " + strStartTime);
				strWhere.append(" AND ");
				strWhere.append(FIELD_CALDATA_RAWDATA_TIME + " <= " + strEndTime);
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			String orderby = null;
			
			Cursor cursor = db.query(TABLE_NAME_CALDATA, fields, where, whereArgs, null,null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				
				// Each value is read by column name, then passed to the DBData_CalData constructor
				// in the same order as the table's columns. Adding a column means changing the
				// schema, INSERT_CALDATA and all four readers together.
				int calData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_ID ) );
				int calData_cycle_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_CYCLE_ID ) );
				int calData_rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_ID ) );
				int calData_rawdata_data_no = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_DATA_NO ) );
				long calData_rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_TIME ) ));
				int calData_refbgData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_ID ) );
				long calData_refbgData_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_TIME ) ));
				float calData_operateingCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_OPERATING_CURRENT ) );
				float calData_blankCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_BLANK_CURRENT ) );
				float calData_temperature = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMPERATURE ) );
				float calData_sgNoiseRemove = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE ) );
				float calData_userBG = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_USER_BG ) );
				int calData_indexBG = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_INDEX_OF_BG ) );
				float calData_temGlu = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEM_GLU ) );
				int calData_sensorState = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_SENSOR_STATE ) );
				float calData_k0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K0 ) );
				float calData_tbDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TB_DELTA ) );
				float calData_iwTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP ) );
				float calData_ibTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP ) );
				float calData_temp0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMP_0 ) );
				float calData_iwTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP_LAST ) );
				float calData_ibTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP_LAST ) );
				float calData_iwDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA_LAST ) );
				float calData_ibDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA_LAST ) );
				float calData_ibIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR ) );
				float calData_b = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_B ) );
				float calData_iwBi = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_BI ) );
				float calData_k1 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K1 ) );
				float calData_k = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K ) );
				float calData_iwIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_IIR ) );
				float calData_iwCount = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_COUNT ) );
				float calData_sgT = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T ) );
				float calData_sgNonRemoveTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE ) );
				float calData_sgTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T_MINUS_ONE ) );
				float calData_iwDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA ) );
				float calData_idDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA ) );
				float calData_ibIir3 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR_3 ) );
				float calData_ibAverager = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_AVERAGER ) );
				float calData_k2 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K2 ) );
				
				listCalData.add( new DBData_CalData(calData_id, calData_cycle_id, calData_rawdata_id, calData_rawdata_data_no, calData_rawdata_time, calData_refbgData_id, calData_refbgData_time,
						calData_operateingCurrent, calData_blankCurrent, calData_temperature, calData_sgNoiseRemove, calData_userBG, calData_indexBG, calData_temGlu, calData_sensorState, calData_k0, calData_tbDelta,
						calData_iwTemp, calData_ibTemp, calData_temp0, calData_iwTempLast, calData_ibTempLast, calData_iwDeltaLast, calData_ibDeltaLast, calData_ibIir, calData_b, calData_iwBi, calData_k1,
						calData_k, calData_iwIir, calData_iwCount, calData_sgT, calData_sgNonRemoveTMinusOne, calData_sgTMinusOne, calData_iwDelta, calData_idDelta, calData_ibIir3, calData_ibAverager, calData_k2) );
				
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}

		db.endTransaction();
		mDbHelper.close();
		return listCalData;
	}
	
	/**
	 * Newest calibration row of the open cycle for macAddress. It returns null when there is no
	 * open cycle or no row.
	 */
	public DBData_CalData GET_CALDATA_WITH_LASTDATA(String macAddress){
		DBData_CalData calData = null;
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);
		if( cycle!=null ){
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				String[] fields = null;
				StringBuilder strWhere = new StringBuilder();
				{
					strWhere.append(FIELD_CALDATA_CYCLE_ID + " = " + cycle.getId());
				}
				String where = strWhere.toString();
				String[] whereArgs = null;
				StringBuilder strOrderBy = new StringBuilder();
				{
					// Descending text order of RAWDATA_TIME puts the newest reading time first.
					strOrderBy.append(FIELD_CALDATA_RAWDATA_TIME + " DESC");
				}
				String orderby = strOrderBy.toString();
				
				Cursor cursor = db.query(TABLE_NAME_CALDATA, fields, where, whereArgs, null,null, orderby);
				if( cursor != null )
					cursor.moveToFirst();
				if( cursor.isAfterLast() == false ) {
					
					int calData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_ID ) );
					// Taken from the cycle object, since the WHERE clause has already fixed
					// CYCLE_ID to it.
					int calData_cycle_id = cycle.getId();
					int calData_rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_ID ) );
					int calData_rawdata_data_no = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_DATA_NO ) );
					long calData_rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_TIME ) ));
					int calData_refbgData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_ID ) );
					long calData_refbgData_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_TIME ) ));
					float calData_operateingCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_OPERATING_CURRENT ) );
					float calData_blankCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_BLANK_CURRENT ) );
					float calData_temperature = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMPERATURE ) );
					float calData_sgNoiseRemove = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE ) );
					float calData_userBG = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_USER_BG ) );
					int calData_indexBG = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_INDEX_OF_BG ) );
					float calData_temGlu = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEM_GLU ) );
					int calData_sensorState = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_SENSOR_STATE ) );
					float calData_k0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K0 ) );
					float calData_tbDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TB_DELTA ) );
					float calData_iwTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP ) );
					float calData_ibTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP ) );
					float calData_temp0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMP_0 ) );
					float calData_iwTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP_LAST ) );
					float calData_ibTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP_LAST ) );
					float calData_iwDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA_LAST ) );
					float calData_ibDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA_LAST ) );
					float calData_ibIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR ) );
					float calData_b = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_B ) );
					float calData_iwBi = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_BI ) );
					float calData_k1 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K1 ) );
					float calData_k = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K ) );
					float calData_iwIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_IIR ) );
					float calData_iwCount = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_COUNT ) );
					float calData_sgT = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T ) );
					float calData_sgNonRemoveTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE ) );
					float calData_sgTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T_MINUS_ONE ) );
					float calData_iwDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA ) );
					float calData_idDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA ) );
					float calData_ibIir3 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR_3 ) );
					float calData_ibAverager = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_AVERAGER ) );
					float calData_k2 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K2 ) );
					
					calData = new DBData_CalData(calData_id, calData_cycle_id, calData_rawdata_id, calData_rawdata_data_no, calData_rawdata_time, calData_refbgData_id, calData_refbgData_time,
							calData_operateingCurrent, calData_blankCurrent, calData_temperature, calData_sgNoiseRemove, calData_userBG, calData_indexBG, calData_temGlu, calData_sensorState, calData_k0, calData_tbDelta,
							calData_iwTemp, calData_ibTemp, calData_temp0, calData_iwTempLast, calData_ibTempLast, calData_iwDeltaLast, calData_ibDeltaLast, calData_ibIir, calData_b, calData_iwBi, calData_k1,
							calData_k, calData_iwIir, calData_iwCount, calData_sgT, calData_sgNonRemoveTMinusOne, calData_sgTMinusOne, calData_iwDelta, calData_idDelta, calData_ibIir3, calData_ibAverager, calData_k2);
				}
				cursor.close();
			} catch (Exception e) {
			}
			
			db.endTransaction();
			mDbHelper.close();
		}
		return calData;
	}
	
	/**
	 * Second-newest calibration row of the open cycle, ordered the same way as
	 * GET_CALDATA_WITH_LASTDATA.
	 */
	public DBData_CalData GET_CALDATA_WITH_LASTPREVDATA(String macAddress){
		DBData_CalData calData = null;
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);
		if( cycle!=null ){
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				String[] fields = null;
				StringBuilder strWhere = new StringBuilder();
				{
					strWhere.append(FIELD_CALDATA_CYCLE_ID + " = " + cycle.getId());
				}
				String where = strWhere.toString();
				String[] whereArgs = null;
				StringBuilder strOrderBy = new StringBuilder();
				{
					strOrderBy.append(FIELD_CALDATA_RAWDATA_TIME + " DESC");
				}
				String orderby = strOrderBy.toString();
				
				Cursor cursor = db.query(TABLE_NAME_CALDATA, fields, where, whereArgs, null,null, orderby);
				// skip the newest row to read the one before it
				if( cursor != null ) {
					cursor.moveToFirst();
					cursor.moveToNext();
				}
				// With only one row, the extra moveToNext leaves the cursor after the last row.
				// This check then fails and the method returns null.
				if( cursor.isAfterLast() == false ) {
					
					int calData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_ID ) );
					int calData_cycle_id = cycle.getId();
					int calData_rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_ID ) );
					int calData_rawdata_data_no = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_DATA_NO ) );
					long calData_rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_TIME ) ));
					int calData_refbgData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_ID ) );
					long calData_refbgData_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_TIME ) ));
					float calData_operateingCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_OPERATING_CURRENT ) );
					float calData_blankCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_BLANK_CURRENT ) );
					float calData_temperature = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMPERATURE ) );
					float calData_sgNoiseRemove = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE ) );
					float calData_userBG = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_USER_BG ) );
					int calData_indexBG = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_INDEX_OF_BG ) );
					float calData_temGlu = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEM_GLU ) );
					int calData_sensorState = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_SENSOR_STATE ) );
					float calData_k0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K0 ) );
					float calData_tbDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TB_DELTA ) );
					float calData_iwTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP ) );
					float calData_ibTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP ) );
					float calData_temp0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMP_0 ) );
					float calData_iwTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP_LAST ) );
					float calData_ibTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP_LAST ) );
					float calData_iwDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA_LAST ) );
					float calData_ibDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA_LAST ) );
					float calData_ibIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR ) );
					float calData_b = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_B ) );
					float calData_iwBi = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_BI ) );
					float calData_k1 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K1 ) );
					float calData_k = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K ) );
					float calData_iwIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_IIR ) );
					float calData_iwCount = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_COUNT ) );
					float calData_sgT = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T ) );
					float calData_sgNonRemoveTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE ) );
					float calData_sgTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T_MINUS_ONE ) );
					float calData_iwDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA ) );
					float calData_idDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA ) );
					float calData_ibIir3 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR_3 ) );
					float calData_ibAverager = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_AVERAGER ) );
					float calData_k2 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K2 ) );
					
					calData = new DBData_CalData(calData_id, calData_cycle_id, calData_rawdata_id, calData_rawdata_data_no, calData_rawdata_time, calData_refbgData_id, calData_refbgData_time,
							calData_operateingCurrent, calData_blankCurrent, calData_temperature, calData_sgNoiseRemove, calData_userBG, calData_indexBG, calData_temGlu, calData_sensorState, calData_k0, calData_tbDelta,
							calData_iwTemp, calData_ibTemp, calData_temp0, calData_iwTempLast, calData_ibTempLast, calData_iwDeltaLast, calData_ibDeltaLast, calData_ibIir, calData_b, calData_iwBi, calData_k1,
							calData_k, calData_iwIir, calData_iwCount, calData_sgT, calData_sgNonRemoveTMinusOne, calData_sgTMinusOne, calData_iwDelta, calData_idDelta, calData_ibIir3, calData_ibAverager, calData_k2);
				}
				cursor.close();
			} catch (Exception e) {
			}

			db.endTransaction();
			mDbHelper.close();
		}
		return calData;
	}
	
	/**
	 * Looks up the open cycle's calibration row for one raw data number. If several rows match,
	 * only the first in SQLite's order is read.
	 */
	public DBData_CalData GET_CALDATA_WITH_LAST_CYCLE_DATA_NO(String macAddress, int dataNo){
		DBData_CalData calData = null;
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);
		if( cycle!=null ){
			
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.beginTransaction();

			try {
				String[] fields = null;
				StringBuilder strWhere = new StringBuilder();
				{
					strWhere.append(FIELD_CALDATA_CYCLE_ID + " = " + cycle.getId());
					strWhere.append(" AND ");
					strWhere.append(FIELD_CALDATA_RAWDATA_DATA_NO + " = " + dataNo);
				}
				String where = strWhere.toString();
				String[] whereArgs = null;
				String orderby = null;
				
				Cursor cursor = db.query(TABLE_NAME_CALDATA, fields, where, whereArgs, null,null, orderby);
				if( cursor != null )
					cursor.moveToFirst();


				if (cursor.isAfterLast() == false) {
					
					int calData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_ID ) );
					int calData_cycle_id = cycle.getId();
					int calData_rawdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_ID ) );
					// The WHERE clause fixes the data number to the argument, so it is reused
					// instead of read back.
					int calData_rawdata_data_no = dataNo;
					long calData_rawdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_RAWDATA_TIME ) ));
					int calData_refbgData_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_ID ) );
					long calData_refbgData_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_TIME ) ));
					float calData_operateingCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_OPERATING_CURRENT ) );
					float calData_blankCurrent = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_BLANK_CURRENT ) );
					float calData_temperature = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMPERATURE ) );
					float calData_sgNoiseRemove = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE ) );
					float calData_userBG = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_USER_BG ) );
					int calData_indexBG = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_INDEX_OF_BG ) );
					float calData_temGlu = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEM_GLU ) );
					int calData_sensorState = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_SENSOR_STATE ) );
					float calData_k0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K0 ) );
					float calData_tbDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TB_DELTA ) );
					float calData_iwTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP ) );
					float calData_ibTemp = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP ) );
					float calData_temp0 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_TEMP_0 ) );
					float calData_iwTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_TEMP_LAST ) );
					float calData_ibTempLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_TEMP_LAST ) );
					float calData_iwDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA_LAST ) );
					float calData_ibDeltaLast = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA_LAST ) );
					float calData_ibIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR ) );
					float calData_b = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_B ) );
					float calData_iwBi = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_BI ) );
					float calData_k1 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K1 ) );
					float calData_k = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K ) );
					float calData_iwIir = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_IIR ) );
					float calData_iwCount = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_COUNT ) );
					float calData_sgT = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T ) );
					float calData_sgNonRemoveTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE ) );
					float calData_sgTMinusOne = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_SG_T_MINUS_ONE ) );
					float calData_iwDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IW_DELTA ) );
					float calData_idDelta = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_DELTA ) );
					float calData_ibIir3 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_IIR_3 ) );
					float calData_ibAverager = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_IB_AVERAGER ) );
					float calData_k2 = cursor.getFloat( cursor.getColumnIndex( FIELD_CALDATA_K2 ) );
					
					calData = new DBData_CalData(calData_id, calData_cycle_id, calData_rawdata_id, calData_rawdata_data_no, calData_rawdata_time, calData_refbgData_id, calData_refbgData_time,
							calData_operateingCurrent, calData_blankCurrent, calData_temperature, calData_sgNoiseRemove, calData_userBG, calData_indexBG, calData_temGlu, calData_sensorState, calData_k0, calData_tbDelta,
							calData_iwTemp, calData_ibTemp, calData_temp0, calData_iwTempLast, calData_ibTempLast, calData_iwDeltaLast, calData_ibDeltaLast, calData_ibIir, calData_b, calData_iwBi, calData_k1,
							calData_k, calData_iwIir, calData_iwCount, calData_sgT, calData_sgNonRemoveTMinusOne, calData_sgTMinusOne, calData_iwDelta, calData_idDelta, calData_ibIir3, calData_ibAverager, calData_k2);
				}
				cursor.close();
			} catch (Exception e) {
			}	
			db.endTransaction();
			mDbHelper.close();
		}
		return calData;
	}
	
	/**
	 * Counts, for each reference BG id, the open cycle's calibration rows with SG_NOISE_REMOVE
	 * above zero. Example: qualifying rows with ids 3, 3 and 5 give the map {3=2, 5=1}.
	 */
	public HashMap<Integer, Integer> GET_CALDATA_LAST_CYCLE_REFBGDATA_COUNT(String macAddress){
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		DBData_Cycle cycle = GET_LAST_CYCLE(macAddress);
		if( cycle!=null ){
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				StringBuilder strQueryBuilder = new StringBuilder();
				strQueryBuilder.append(" SELECT");
				strQueryBuilder.append("    " + FIELD_CALDATA_REFBGDATA_ID);
				// The alias gives the count a fixed column name, which is read by name below.
				strQueryBuilder.append("    , COUNT(" + FIELD_CALDATA_REFBGDATA_ID + ") as refbgdataCount");
				strQueryBuilder.append(" FROM");
				strQueryBuilder.append("    " + TABLE_NAME_CALDATA);
				strQueryBuilder.append(" WHERE");
				strQueryBuilder.append("    " + FIELD_CALDATA_CYCLE_ID + " = " + cycle.getId());
				// Rows with NULL SG_NOISE_REMOVE are dropped too, since NULL > 0 is not true in
				// SQL.
				strQueryBuilder.append("    AND " + FIELD_CALDATA_SG_NOISE_REMOVE + " > 0");
				strQueryBuilder.append(" GROUP BY");
				strQueryBuilder.append("    " + FIELD_CALDATA_REFBGDATA_ID);
				
				String sql = strQueryBuilder.toString();
				
				Cursor cursor = db.rawQuery(sql, null);
				
				if( cursor != null )
					cursor.moveToFirst();
				while( !cursor.isAfterLast() ){
					int refbgdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_CALDATA_REFBGDATA_ID ) );
					int refbgdata_count = cursor.getInt( cursor.getColumnIndex( "refbgdataCount" ) );
					// GROUP BY yields one row per id, so no key is written twice.
					result.put(refbgdata_id, refbgdata_count);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
			}
			db.endTransaction();
			mDbHelper.close();
		}
		return result;
	}
	
	/**
	 * Writes one calibration row from a raw reading, its reference BG row and the algorithm
	 * output. Any null argument returns false before the database is opened.
	 */
	public boolean INSERT_CALDATA(DBData_RawData rawData, DBData_RefBGData refBgData, GlucoseDataInfo info){
		boolean result = false;
		
		if( rawData==null || refBgData==null || info==null )
			return false;
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();
		
		try {
			ContentValues cv = new ContentValues();
			{
				// The cycle id comes from the raw reading, so the calibration row lands in the
				// same cycle as its reading whatever cycle is open now.
				cv.put( FIELD_CALDATA_CYCLE_ID, rawData.getCycleId() );
				cv.put( FIELD_CALDATA_RAWDATA_ID, rawData.getId() );
				cv.put( FIELD_CALDATA_RAWDATA_DATA_NO, rawData.getDataNo() );
				cv.put( FIELD_CALDATA_RAWDATA_TIME, TimeUtil.getTimeToString( rawData.getTime() ) );
				cv.put( FIELD_CALDATA_REFBGDATA_ID, refBgData.getId() );
				cv.put( FIELD_CALDATA_REFBGDATA_TIME, TimeUtil.getTimeToString( refBgData.getTime() ) );
				// From here on, each GlucoseDataInfo field goes into its column of matching name,
				// in the order the readers above read them back.
				cv.put( FIELD_CALDATA_OPERATING_CURRENT, info.operatingCurrent );
				cv.put( FIELD_CALDATA_BLANK_CURRENT,   info.blankCurrent );
				cv.put( FIELD_CALDATA_TEMPERATURE, info.temperature );
				cv.put( FIELD_CALDATA_SG_NOISE_REMOVE, info.sg_noise_remove );
				cv.put( FIELD_CALDATA_USER_BG, info.userBG );
				cv.put( FIELD_CALDATA_INDEX_OF_BG, info.indexOfBG );
				cv.put( FIELD_CALDATA_TEM_GLU, info.tem_glu );
				cv.put( FIELD_CALDATA_SENSOR_STATE, info.Sensor_State );
				cv.put( FIELD_CALDATA_K0, info.k0 );
				cv.put( FIELD_CALDATA_TB_DELTA, info.tb_delta );
				cv.put( FIELD_CALDATA_IW_TEMP, info.iw_temp );
				cv.put( FIELD_CALDATA_IB_TEMP, info.ib_temp );
				cv.put( FIELD_CALDATA_TEMP_0, info.temp_0 );
				cv.put( FIELD_CALDATA_IW_TEMP_LAST, info.iw_temp_last );
				cv.put( FIELD_CALDATA_IB_TEMP_LAST, info.ib_temp_last );
				cv.put( FIELD_CALDATA_IW_DELTA_LAST, info.iw_delta_last );
				cv.put( FIELD_CALDATA_IB_DELTA_LAST, info.ib_delta_last );
				cv.put( FIELD_CALDATA_IB_IIR, info.ib_iir );
				cv.put( FIELD_CALDATA_B, info.b );
				cv.put( FIELD_CALDATA_IW_BI, info.iw_bi );
				cv.put( FIELD_CALDATA_K1, info.k1 );
				cv.put( FIELD_CALDATA_K, info.k );
				cv.put( FIELD_CALDATA_IW_IIR, info.iw_iir );
				cv.put( FIELD_CALDATA_IW_COUNT, info.iw_count );
				cv.put( FIELD_CALDATA_SG_T, info.sg_t );
				cv.put( FIELD_CALDATA_SG_NOISE_REMOVE_T_MINUS_ONE, info.sg_noise_remove_t_minus_one );
				cv.put( FIELD_CALDATA_SG_T_MINUS_ONE, info.sg_t_minus_one );
				cv.put( FIELD_CALDATA_IW_DELTA, info.iw_delta );
				cv.put( FIELD_CALDATA_IB_DELTA, info.ib_delta );
				cv.put( FIELD_CALDATA_IB_IIR_3, info.ib_iir_3 );
				cv.put( FIELD_CALDATA_IB_AVERAGER, info.ib_averager );
				cv.put( FIELD_CALDATA_K2, info.k2 );
			}
			
			long insert_result = -1;
			insert_result = db.insert(TABLE_NAME_CALDATA, null, cv);
			
			if (insert_result != -1) {
				result = true;
			}
			// As in INSERT_RAWDATA, the commit happens whether or not a row id came back. The
			// returned flag alone reports the insert result.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return result;
	}
	
	/* CALDATA QUERY */
	
	
	/* REFBGDATA QUERY */
	public DBData_RefBGData GET_REFBGDATA_WITH_PREVTIME(long oldTime){
		// Fetches one reference BG row chosen by time. The given time is first converted to text
		// with the same TimeUtil call that wrote the stored times.
		String strPrevTime = TimeUtil.getTimeToString(oldTime);

		DBData_RefBGData result = null;
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();
		
		try {
			
			String[] fields = null;
			StringBuilder strWhere = new StringBuilder();
			{
				strWhere.append(FIELD_REFBGDATA_TIME + " <= " + strPrevTime);
			}
			String where = strWhere.toString();
			String[] whereArgs = null;
			StringBuilder strOrderBy = new StringBuilder();
			{
				// Descending text order on TIME makes the first row the one with the greatest
				// stored time among those the WHERE clause lets through.
				strOrderBy.append(FIELD_REFBGDATA_TIME + " DESC");
			}
			String orderby = strOrderBy.toString();
			
			Cursor cursor = db.query(TABLE_NAME_REFBGDATA, fields, where, whereArgs, null, null, orderby);
			if( cursor != null )
				cursor.moveToFirst();
			if( cursor.isAfterLast() == false ) {
				int refbgdata_id = cursor.getInt( cursor.getColumnIndex( FIELD_REFBGDATA_ID ) );
				float refbgdata_bg = cursor.getFloat( cursor.getColumnIndex( FIELD_REFBGDATA_BG ) );
				long refbgdata_time = TimeUtil.getStringToTime(cursor.getString( cursor.getColumnIndex( FIELD_REFBGDATA_TIME ) ));
				String refbgdata_memo = cursor.getString( cursor.getColumnIndex( FIELD_REFBGDATA_MEMO ) );
				
				result = new DBData_RefBGData(refbgdata_id, refbgdata_bg, refbgdata_time, refbgdata_memo);
			}
			cursor.close();
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return result;
	}
	
	/**
	 * Convenience overload that stamps the reading with the current time.
	 */
	public boolean INSERT_REFBGDATA(float bg){
		return INSERT_REFBGDATA(System.currentTimeMillis(), bg);
	}
	
	/**
	 * Adds a reference BG value at the given time, leaving MEMO at its empty default.
	 */
	public boolean INSERT_REFBGDATA(long time, float bg){
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		db.beginTransaction();
		
		boolean result = false;
		
		try {
			ContentValues cv = new ContentValues();
			{
				cv.put( FIELD_REFBGDATA_BG, bg );
				cv.put( FIELD_REFBGDATA_TIME, TimeUtil.getTimeToString(time) );
			}
			
			long insert_result = db.insert(TABLE_NAME_REFBGDATA, null, cv);
			
			if( insert_result != -1 )
				result = true;
			
			// Committed even when insert returned -1. The returned flag alone reports whether a
			// row was added.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}
		
		db.endTransaction();
		mDbHelper.close();
		
		return result;
	}
	
	/* REFBGDATA QUERY */
	
	
	public JSONArray GET_SETTINGS_ALL() {
		// Returns every setting as a JSON object with name, value and modifytime keys, each read
		// as text through getColumeValue.
		JSONArray jsonData = new JSONArray();

		try {
			// Unlike the data methods, the settings methods open the database without a
			// transaction.
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_NAME_SETTINGS, new String[] { FIELD_SETTINGS_NAME, FIELD_SETTINGS_VALUE, FIELD_SETTINGS_MODIFYTIME }, 
					null, null, null, null, null);

			if( cursor != null )
				cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				// A failure on one row skips only that row, and the loop goes on with the next.
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put(FIELD_SETTINGS_NAME, getColumeValue(cursor, FIELD_SETTINGS_NAME));
					jsonObj.put(FIELD_SETTINGS_VALUE, getColumeValue(cursor, FIELD_SETTINGS_VALUE));
					jsonObj.put(FIELD_SETTINGS_MODIFYTIME, getColumeValue(cursor, FIELD_SETTINGS_MODIFYTIME));
					jsonData.put(jsonObj);
				} catch (Exception e) {
				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
		}

		// Runs even after an exception in the outer try, so the helper is closed on every path.
		mDbHelper.close();
		
		return jsonData;
	}
	
	/**
	 * Returns the stored value for name, or the empty string when there is no such row, the value
	 * cannot be read, or name is null.
	 */
	public String GET_SETTINGS_VALUE(String name) {
		String strReturn = "";

		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			
			
			name = name.replace("'", "''");
			// Only the value column is fetched. Since name is the primary key, at most one row can
			// match.
			Cursor cursor = db.query(TABLE_NAME_SETTINGS, new String[] { FIELD_SETTINGS_VALUE }, 
					FIELD_SETTINGS_NAME + " = '" + name + "'",
					null, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {
				try {
					strReturn = getColumeValue(cursor, FIELD_SETTINGS_VALUE);
				} catch (Exception e) {
					strReturn = "";
				}
			}

			cursor.close();
		} catch (Exception e) {
		}
		
		mDbHelper.close();
		
		return strReturn;
	}
	
	/**
	 * Inserts or overwrites a setting and stamps the current time. It returns the row id from
	 * replace, or -1 on failure.
	 */
	public long PUT_SETTINGS_DATA(String name, String value) {
		long rowId = -1;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(FIELD_SETTINGS_NAME, name);
			cv.put(FIELD_SETTINGS_VALUE, value);
			cv.put(FIELD_SETTINGS_MODIFYTIME, TimeUtil.getTimeToString(System.currentTimeMillis()));

			// replace runs INSERT OR REPLACE, so an existing row with the same name is removed and
			// the new one written.
			rowId = db.replace(TABLE_NAME_SETTINGS, null, cv);
		} catch (Exception e) {
		}
		
		mDbHelper.close();
		
		return rowId;
	}
	
	/**
	 * Removes the setting called name and returns the number of rows deleted, which is 0 or 1
	 * since name is the primary key. It returns -1 if the call throws.
	 */
	public int DELETE_SETTINGS_DATA(String name) {
		int deleted = -1;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			name = name.replace("'", "''");
			// The name is quoted with single quotes doubled, like the other hand-built WHERE
			// clauses in this class.
			deleted = db.delete(TABLE_NAME_SETTINGS, FIELD_SETTINGS_NAME + " = '" + name + "'", null);
		} catch (Exception e) {
			// This is the only catch here that prints its exception. All the others discard it
			// silently.
			e.printStackTrace();
		}
		
		mDbHelper.close();
		
		return deleted;
	}

}
