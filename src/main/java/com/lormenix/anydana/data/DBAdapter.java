/*
 * Stores pump history records, temporary-basal settings, reference glucose entries, named settings
 * and a block list in one SQLite database, and hands rows back as JSON. Each read method builds a
 * WHERE clause as text, runs one query on the shared helper and turns every row into a JSONObject
 * whose values are the column strings. Raw history records must be at least 10 bytes long. They
 * are either decoded and written straight into TBL_DANAHISTORY, or staged in TBL_DANAHISTORYTEMP
 * by ADD_DANAHISTORY and later decoded and moved in one transaction by APPLY_ADD_DANAHISTORY. Most
 * methods close the helper before returning, so each call reopens the database. Errors are
 * swallowed: readers fall back to an empty array, 0, "" or null, and writers to false, null or -1.
 */
package com.lormenix.anydana.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Constants name the tables and columns, and the private strings hold their DDL; every public
 * method works on the single DatabaseHelper created in the constructor.
 */
@SuppressLint("NewApi")
public class DBAdapter {
	/**
	 * Main history table; a row is identified by idx, while order_index only records insertion
	 * order.
	 */
	public static final String TABLE_NAME_DANAHISTORY = "TBL_DANAHISTORY";

	/**
	 * The AUTOINCREMENT key changes whenever replace() rewrites a row, because SQLite's REPLACE
	 * deletes the old row before inserting the new one.
	 */
	public static final String FIELD_DANAHISTORY_INDEX = "order_index"; // index
	/**
	 * Holds btmac + "_" + hex of the raw record; being UNIQUE, the same record from the same
	 * device replaces its earlier row instead of adding a second one.
	 */
	public static final String FIELD_DANAHISTORY_IDX = "idx";
	public static final String FIELD_DANAHISTORY_BTMAC = "btmac";
	/**
	 * Hex text of the whole raw byte array as produced by DanaUtil.bytesToHex, including any bytes
	 * past the first ten.
	 */
	public static final String FIELD_DANAHISTORY_RAWDATA = "rawdata";
	/**
	 * Text from TimeUtil.getTimeToString; range queries splice TimeUtil strings in without quotes,
	 * so their comparisons depend on the format TimeUtil produces.
	 */
	public static final String FIELD_DANAHISTORY_DATETIME = "datetime";
	/**
	 * Taken from raw byte 0 and compared against the DANAHISTORY_TYPE_* constants below.
	 */
	public static final String FIELD_DANAHISTORY_TYPE = "type";
	public static final String FIELD_DANAHISTORY_YEAR = "year";
	/**
	 * Stored zero-based, that is raw byte 2 minus 1, which is the form Calendar.set expects.
	 */
	public static final String FIELD_DANAHISTORY_MONTH = "month";
	public static final String FIELD_DANAHISTORY_DATE = "date";
	public static final String FIELD_DANAHISTORY_HOUR = "hour";
	public static final String FIELD_DANAHISTORY_MINUTE = "minute";
	public static final String FIELD_DANAHISTORY_SECOND = "second";
	/**
	 * Raw byte 7; value holds bytes 8 and 9 combined as a big-endian 16-bit number.
	 */
	public static final String FIELD_DANAHISTORY_CODE = "code";
	public static final String FIELD_DANAHISTORY_VALUE = "value";
	/**
	 * GET_DANAHISTORY_GLUCOSE_DAY_STARTMINUS1DAY_END returns only rows whose etc1 is exactly '1';
	 * PUT_DANAHISTORY always writes "" here.
	 */
	public static final String FIELD_DANAHISTORY_ETC1 = "etc1";
	public static final String FIELD_DANAHISTORY_ETC2 = "etc2";
	public static final String FIELD_DANAHISTORY_MODIFYTIME = "modifytime";
	/**
	 * hidden and memo are NOT NULL, so the insert paths write "" when the caller gives nothing.
	 */
	public static final String FIELD_DANAHISTORY_HIDDEN = "hidden";
	public static final String FIELD_DANAHISTORY_MEMO = "memo";
	/**
	 * Every insert path shown writes 0 here.
	 */
	public static final String FIELD_DANAHISTORY_ID = "_id";

	/**
	 * Temporary-basal history; idx is AUTOINCREMENT, so each INSERT_DANATBSETHISTORY call adds a
	 * new row and never overwrites.
	 */
	public static final String TABLE_NAME_DANATBSETHISTORY = "TBL_DANATBSETHISTORY";
	public static final String FIELD_DANATBSETHISTORY_IDX = "idx";
	public static final String FIELD_DANATBSETHISTORY_BTMAC = "btmac";
	public static final String FIELD_DANATBSETHISTORY_DATETIME = "datetime";
	/**
	 * INSERT_DANATBSETHISTORY accepts ratio 0..200 and duration 1..24; values outside these ranges
	 * are rejected.
	 */
	public static final String FIELD_DANATBSETHISTORY_RATIO = "ratio";
	public static final String FIELD_DANATBSETHISTORY_DURATION = "duration";
	public static final String FIELD_DANATBSETHISTORY_HIDDEN = "hidden";
	public static final String FIELD_DANATBSETHISTORY_MEMO = "memo";

	/**
	 * The only input-type value defined; INSERT_CGMREFGLUCOSEHISTORY stores whatever int it
	 * receives.
	 */
	public static final int CGMREFGLUCOSEHISTORY_INPUTTYPE_DIRECTINPUT = 0; // direct
																			// input
	public static final String TABLE_NAME_CGMREFGLUCOSEHISTORY = "TBL_CGMREFGLUCOSEHISTORY";
	/**
	 * Each reference-glucose insert gets a fresh AUTOINCREMENT idx.
	 */
	public static final String FIELD_CGMREFGLUCOSEHISTORY_IDX = "idx";
	public static final String FIELD_CGMREFGLUCOSEHISTORY_INPUT_TYPE = "input_type"; // default
																						// 0
																						// :
																						// direct
																						// input
	public static final String FIELD_CGMREFGLUCOSEHISTORY_DATETIME = "datetime";
	/**
	 * INSERT_CGMREFGLUCOSEHISTORY always writes 0 here.
	 */
	public static final String FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_TYPE = "glucose_type";
	public static final String FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_VALUE = "glucose_value";
	public static final String FIELD_CGMREFGLUCOSEHISTORY_HIDDEN = "hidden";
	public static final String FIELD_CGMREFGLUCOSEHISTORY_MEMO = "memo";

	/**
	 * Key/value store with name as primary key, so PUT_SETTINGS_DATA overwrites an existing name.
	 */
	public static final String TABLE_NAME_SETTINGS = "TBL_SETTING";
	public static final String FIELD_SETTINGS_NAME = "name";
	public static final String FIELD_SETTINGS_VALUE = "value";
	public static final String FIELD_SETTINGS_MODIFYTIME = "modifytime";

	/**
	 * Same three columns that GET_SETTINGS_ALL lists in its own local array.
	 */
	public static final String FIELDARRAY_SETTINGS[] = { FIELD_SETTINGS_NAME, FIELD_SETTINGS_VALUE, FIELD_SETTINGS_MODIFYTIME };

	/**
	 * Staging table for raw records not yet decoded; its idx uses the same btmac + "_" + hex key,
	 * so adding a record twice before applying keeps a single row.
	 */
	public static final String TABLE_NAME_DANAHISTORYTEMP = "TBL_DANAHISTORYTEMP";
	public static final String FIELD_DANAHISTORYTEMP_INDEX = "order_index"; // index
	public static final String FIELD_DANAHISTORYTEMP_IDX = "idx";
	public static final String FIELD_DANAHISTORYTEMP_BTMAC = "btmac";
	public static final String FIELD_DANAHISTORYTEMP_RAWDATA = "rawdata";
	public static final String FIELD_DANAHISTORYTEMP_ID = "_id";

	/**
	 * The primary key is value, not type: writing an existing value with another type replaces
	 * that row.
	 */
	public static final String TABLE_NAME_BLOCK = "TBL_BLOCK";
	public static final String FIELD_BLOCK_TYPE = "type";
	public static final String FIELD_BLOCK_VALUE = "value";

	/**
	 * History type codes as carried in raw byte 0.
	 */
	public static final int DANAHISTORY_TYPE_MEAL_INS = 2;
	public static final int DANAHISTORY_TYPE_DAY_INS = 3;
	public static final int DANAHISTORY_TYPE_AIR_SUB = 4;
	public static final int DANAHISTORY_TYPE_REFILL = 5;
	public static final int DANAHISTORY_TYPE_GLUCOSE = 6;
	public static final int DANAHISTORY_TYPE_CARBOHY = 7;
	public static final int DANAHISTORY_TYPE_TB = 8; // Temporary Basal
	public static final int DANAHISTORY_TYPE_SUSPEND = 9;
	public static final int DANAHISTORY_TYPE_ALARM = 10;
	/**
	 * For this type the stored datetime is truncated to the hour (minute and second set to 0); the
	 * minute and second columns still hold the raw bytes.
	 */
	public static final int DANAHISTORY_TYPE_BASAL_HOUR = 11;

	private static final String DB_FILE_NAME = "appdb";
	/**
	 * Bumping this needs a matching branch in onUpgrade, or existing installs keep their old
	 * schema.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Columns declared TEXT NOT NULL have no default, so every insert must supply them; the write
	 * paths use "" for the optional ones.
	 */
	private static final String TABLE_CREATE_DANAHISTORY = "create table " + TABLE_NAME_DANAHISTORY
			+ " (" + FIELD_DANAHISTORY_INDEX + " INTEGER primary key AUTOINCREMENT, " + FIELD_DANAHISTORY_IDX + " TEXT UNIQUE not null, " + FIELD_DANAHISTORY_BTMAC
			+ " TEXT not null, " + FIELD_DANAHISTORY_RAWDATA + " TEXT not null, "

			+ FIELD_DANAHISTORY_DATETIME + " TEXT not null, " + FIELD_DANAHISTORY_TYPE + " INTEGER default 0, " + FIELD_DANAHISTORY_YEAR
			+ " INTEGER default 0, " + FIELD_DANAHISTORY_MONTH + " INTEGER default 0, " + FIELD_DANAHISTORY_DATE + " INTEGER default 0, " + FIELD_DANAHISTORY_HOUR
			+ " INTEGER default 0, " + FIELD_DANAHISTORY_MINUTE + " INTEGER default 0, " + FIELD_DANAHISTORY_SECOND + " INTEGER default 0, " + FIELD_DANAHISTORY_CODE
			+ " INTEGER default 0, " + FIELD_DANAHISTORY_VALUE + " INTEGER default 0, " + FIELD_DANAHISTORY_ETC1 + " TEXT not null, " + FIELD_DANAHISTORY_ETC2
			+ " TEXT not null, " + FIELD_DANAHISTORY_MODIFYTIME + " TEXT not null, " + FIELD_DANAHISTORY_HIDDEN + " TEXT not null, " + FIELD_DANAHISTORY_MEMO
			+ " TEXT not null, " + FIELD_DANAHISTORY_ID + " INTEGER default 0 " +

			" );";
	/**
	 * ratio and duration default to 0, while btmac, datetime, hidden and memo must be given.
	 */
	private static final String TABLE_CREATE_DANATBSETHISTORY = "create table " + TABLE_NAME_DANATBSETHISTORY
			+ " (" + FIELD_DANATBSETHISTORY_IDX + " INTEGER primary key AUTOINCREMENT, " + FIELD_DANATBSETHISTORY_BTMAC + " TEXT not null, " + FIELD_DANATBSETHISTORY_DATETIME
			+ " TEXT not null, " + FIELD_DANATBSETHISTORY_RATIO + " INTEGER default 0, " + FIELD_DANATBSETHISTORY_DURATION + " INTEGER default 0, "
			+ FIELD_DANATBSETHISTORY_HIDDEN + " TEXT not null, " + FIELD_DANATBSETHISTORY_MEMO + " TEXT not null " +

			" );";
	/**
	 * glucose_value is INTEGER; the read methods return it as a string through getColumeValue.
	 */
	private static final String TABLE_CREATE_CGMREFGLUCOSEHISTORY = "create table "
			+ TABLE_NAME_CGMREFGLUCOSEHISTORY
			+ " ("
			+ FIELD_CGMREFGLUCOSEHISTORY_IDX
			+ " INTEGER primary key AUTOINCREMENT, "
			+ FIELD_CGMREFGLUCOSEHISTORY_INPUT_TYPE
			+ " INTEGER default 0, "
			+ FIELD_CGMREFGLUCOSEHISTORY_DATETIME
			+ " TEXT not null, "
			+ FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_TYPE
			+ " INTEGER default 0, "
			+ FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_VALUE
			+ " INTEGER default 0, "
			+ FIELD_CGMREFGLUCOSEHISTORY_HIDDEN
			+ " TEXT not null, "
			+ FIELD_CGMREFGLUCOSEHISTORY_MEMO
			+ " TEXT not null " +

			" );";
	/**
	 * name is TEXT PRIMARY KEY NOT NULL; value defaults to '' when it is not given.
	 */
	private static final String TABLE_CREATE_SETTINGS = "create table " + TABLE_NAME_SETTINGS
			+ " (" + FIELD_SETTINGS_NAME + " TEXT primary key not null, " + FIELD_SETTINGS_VALUE + " TEXT default '', " + FIELD_SETTINGS_MODIFYTIME
			+ " TEXT not null " +

			" );";

	/**
	 * Holds only the key, device and hex data; decoding waits until PUT_DANAHISTORY.
	 */
	private static final String TABLE_CREATE_DANAHISTORYTEMP = "create table " + TABLE_NAME_DANAHISTORYTEMP
			+ " (" + FIELD_DANAHISTORYTEMP_INDEX + " INTEGER primary key AUTOINCREMENT, " + FIELD_DANAHISTORYTEMP_IDX + " TEXT UNIQUE not null, " + FIELD_DANAHISTORYTEMP_BTMAC
			+ " TEXT not null, " + FIELD_DANAHISTORYTEMP_RAWDATA + " TEXT not null, " + FIELD_DANAHISTORYTEMP_ID + " INTEGER default 0 " +

			" );";

	/**
	 * One row per distinct value.
	 */
	private static final String TABLE_CREATE_BLOCK = "create table " + TABLE_NAME_BLOCK
			+ " (" + FIELD_BLOCK_TYPE + " TEXT not null, " + FIELD_BLOCK_VALUE + " TEXT primary key not null " +

			" );";

	/**
	 * Kept only to build the helper.
	 */
	private final Context mContext;
	/**
	 * Assigned once in the constructor; most methods close it at the end, and SQLiteOpenHelper
	 * reopens the database on the next get*Database call.
	 */
	private DatabaseHelper mDbHelper = null;

	/**
	 * Creates the schema on first open and upgrades it when the stored version is older than
	 * DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_FILE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_DANAHISTORY);
			db.execSQL(TABLE_CREATE_DANATBSETHISTORY);
			db.execSQL(TABLE_CREATE_CGMREFGLUCOSEHISTORY);
			db.execSQL(TABLE_CREATE_SETTINGS);
			db.execSQL(TABLE_CREATE_DANAHISTORYTEMP);
			db.execSQL(TABLE_CREATE_BLOCK);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The only upgrade step is adding the staging table; the other tables are left
			// unchanged.
			if (oldVersion < 2 && newVersion >= 2) {
				db.execSQL(TABLE_CREATE_DANAHISTORYTEMP);
			}
		}
	}

	/**
	 * Building the helper does not open the file; SQLiteOpenHelper opens it lazily when a database
	 * is first requested.
	 */
	public DBAdapter(Context context) {
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
	}

	/**
	 * True after construction, since mDbHelper is set only in the constructor.
	 */
	public boolean checkDbHelper() {
		return mDbHelper != null;
	}

	/**
	 * Callers that use this helper directly should know that most methods here close it when they
	 * finish.
	 */
	public android.database.sqlite.SQLiteOpenHelper getDbHelper() {
		return mDbHelper;
	}

	/**
	 * Returns "" if the column is not in the cursor or the read throws; a SQL NULL cell comes back
	 * as null, which JSONObject.put then treats as removing the key.
	 */
	private String getColumeValue(Cursor cursor, String name) {
		String result = "";

		try {
			result = cursor.getString(cursor.getColumnIndex(name));
		} catch (Exception e) {
		}

		return result;
	}

	// GLUCOSE(6), MEAL_INS(2), BASAL_HOUR(11) only
	public JSONArray GET_DANAHISTORY_OVERUTIME(String btmac, long startDatelong) {
		// Results hold one JSONObject per row, with every column value as a string.
		JSONArray dataArray = new JSONArray();

		try {
			// Converts epoch milliseconds to the stored datetime text so it can be compared
			// against the column.
			String startTimeString = TimeUtil.getTimeToString(startDatelong);
			String query = "";
			// Doubling single quotes keeps a quote inside btmac from ending the SQL string
			// literal.
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND (";
			// Only glucose, meal-insulin and basal-hour records match; the type values are inlined
			// as numbers.
			query += " " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_GLUCOSE + "";
			query += " OR " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_MEAL_INS + "";
			query += " OR " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_BASAL_HOUR + "";
			query += " )";
			// Strictly greater, so a record stamped exactly at the start time is excluded.
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " > " + startTimeString;

			String groupBy = null;
			String having = null;
			// LIMIT is appended to the ORDER BY text, so at most the 100 oldest matching rows
			// after the start come back, in ascending order.
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME + " LIMIT 100";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				// On an empty result isAfterLast() is already true after moveToFirst(), so the
				// loop below does not run.
				cursor.moveToFirst();
			}

			// A row whose conversion throws is skipped, and the loop moves on to the next row.
			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					dataArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		// Closing the helper closes the database; any later call reopens it.
		mDbHelper.close();

		return dataArray;
	}

	// everything over time
	public JSONArray GET_DANAHISTORY_STARTOVER(String btmac, String startTimeString) {
		JSONArray dataArray = new JSONArray();

		try {
			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " > " + startTimeString;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME;

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					dataArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return dataArray;
	}

	/**
	 * Newest glucose record for the device by datetime; returns its value column, or 0 if there is
	 * none or an error occurs.
	 */
	public int GET_DANAHISTORY_LAST_GLUCOSE_VALUE(String btmac) {
		int result = 0;

		try {
			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_GLUCOSE + "";

			String[] columns = null;
			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME + " DESC";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, columns, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			if (cursor.isAfterLast() == false) {
				// Only the first row of the DESC-ordered cursor is read.
				result = cursor.getInt(cursor.getColumnIndex(DBAdapter.FIELD_DANAHISTORY_VALUE));
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return result;
	} // GET_DANAHISTORY_LAST_GLUCOSE_VALUE

	/**
	 * Passes the same instant as both start and end, so the window is whatever TimeUtil's
	 * day-start-minus-one-day and day-end strings give for that one time.
	 */
	public JSONArray GET_DANAHISTORY_GLUCOSE_DAY_STARTMINUS1DAY(String btmac, long anyTimeDate) {
		JSONArray resultArray = new JSONArray();

		try {
			resultArray = GET_DANAHISTORY_GLUCOSE_DAY_STARTMINUS1DAY_END(btmac, anyTimeDate, anyTimeDate);
		} catch (Exception e) {

		}

		// The delegate already closed the helper; closing it again here has no further effect on
		// the result.
		mDbHelper.close();

		return resultArray;
	}

	/**
	 * Lower bound from TimeUtil.getTimeToStringDayStartMinus1day(startDate), upper bound from
	 * TimeUtil.getTimeToStringDayEnd(endDate), both inclusive, oldest first.
	 */
	public JSONArray GET_DANAHISTORY_GLUCOSE_DAY_STARTMINUS1DAY_END(String btmac, long startDate, long endDate) {
		JSONArray resultArray = new JSONArray();

		try {
			String startDayTimeString = TimeUtil.getTimeToStringDayStartMinus1day(startDate);
			String endDayTimeString = TimeUtil.getTimeToStringDayEnd(endDate);
			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_GLUCOSE + "";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " >= " + startDayTimeString;
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " <= " + endDayTimeString;
			// Rows written by PUT_DANAHISTORY have etc1 = "" and so never match here; only records
			// stored with etc1 "1" through UPDATE_OR_INSERT_DANAHISTORY do.
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_ETC1 + " = '1'";

			String[] columns = null;
			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME;

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, columns, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	/**
	 * Exact-time window: both bounds are inclusive and converted without rounding to day edges;
	 * results are oldest first.
	 */
	public JSONArray GET_DANAHISTORY_TYPE_AND_START_END_TIME(String btmac, int type, long startDate, long endDate) {
		JSONArray resultArray = new JSONArray();

		try {
			String startTimeString = TimeUtil.getTimeToString(startDate);
			String endTimeString = TimeUtil.getTimeToString(endDate);

			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + type + "";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " >= " + startTimeString;
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " <= " + endTimeString;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME;

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	public JSONArray GET_DANAHISTORY_TYPE(String btmac, int type) {
		// -1 for both start and limit means no paging: every record of that type, newest first.
		return GET_DANAHISTORY_TYPE(btmac, type, -1, -1);
	}

	/**
	 * Example: start 20, limit 10 makes the ordering "datetime DESC LIMIT 20, 10", which skips the
	 * 20 newest and returns the next 10.
	 */
	public JSONArray GET_DANAHISTORY_TYPE(String btmac, int type, int start, int limit) {
		JSONArray resultArray = new JSONArray();

		try {
			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + type + "";

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME + " DESC";

			// Paging is applied only when both values differ from -1; if just one of them is -1,
			// all rows are returned.
			if (start != -1 && limit != -1) {
				orderBy += " LIMIT " + start + ", " + limit;
			}

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	/**
	 * With isPrev it finds the latest basal-hour record before the start of statTime's day;
	 * otherwise it finds the earliest one after the end of that day. It returns epoch
	 * milliseconds, or 0 on failure.
	 */
	public long GET_DANAHISTORY_BASAL_HOUR_LASTTIME(String btmac, long statTime, boolean isPrev) {
		long result = 0;

		try {
			String startDayTimeString = isPrev ? TimeUtil.getTimeToStringDayStart(statTime) : TimeUtil.getTimeToStringDayEnd(statTime);

			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_BASAL_HOUR + "";
			// The comparison is strict in both directions, so records inside statTime's own day
			// never count.
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + (isPrev ? " < " : " > ") + startDayTimeString;

			// An aggregate always yields one row; the alias is max_datetime even when MIN is used.
			String[] columns = { (isPrev ? "MAX" : "MIN") + "(" + DBAdapter.FIELD_DANAHISTORY_DATETIME + ") as max_datetime" };
			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME + " DESC";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, columns, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			if (cursor.isAfterLast() == false) {
				try {
					// With no matching record the aggregate cell is NULL; what result then holds
					// depends on TimeUtil.StringdateToDatelong, and any exception leaves it at 0.
					String lastDateString = cursor.getString(cursor.getColumnIndex("max_datetime"));
					result = TimeUtil.StringdateToDatelong(lastDateString);
				} catch (Exception e) {

				}
			}

			cursor.close();
		} catch (Exception e) {

		}

		return result;
	}

	// BASAL_HOUR(11)
	public JSONArray GET_DANAHISTORY_BASAL_HOUR_DAY(String btmac, long startDate) {
		JSONArray resultArray = new JSONArray();

		try {
			String startDayTimeString = TimeUtil.getTimeToStringDayStart(startDate);
			String endDayTimeString = TimeUtil.getTimeToStringDayEnd(startDate);

			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + DBAdapter.DANAHISTORY_TYPE_BASAL_HOUR + "";
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " >= " + startDayTimeString;
			query += " AND " + DBAdapter.FIELD_DANAHISTORY_DATETIME + " <= " + endDayTimeString;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANAHISTORY_DATETIME + " DESC";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	public String GET_DANAHISTORY_LAST_DATETIME(String btmac) {
		// -1 means that records of any type count.
		return GET_DANAHISTORY_LAST_DATETIME(btmac, -1);
	}

	/**
	 * Returns the greatest datetime string among the device's records, optionally of one type, or
	 * null when there are none.
	 */
	public String GET_DANAHISTORY_LAST_DATETIME(String btmac, int filterType) {
		String result = null;

		try {
			String query = "";
			String typeFilter = (filterType != -1) ? " AND " + DBAdapter.FIELD_DANAHISTORY_TYPE + " = " + filterType + "" : "";

			String[] columns = { "MAX(" + DBAdapter.FIELD_DANAHISTORY_DATETIME + ") as max_dataid" };
			query = DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'" + typeFilter;

			// Uses the readable handle, unlike most of the read methods above.
			SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANAHISTORY, columns, query, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			// MAX over zero rows still returns one row with NULL, which getString returns as null,
			// so result stays null.
			if (cursor.isAfterLast() == false) {
				try {
					result = cursor.getString(cursor.getColumnIndex("max_dataid"));
				} catch (Exception e) {
				}
			}

			cursor.close();
		} catch (Exception e) {
		}

		mDbHelper.close();

		// An empty string is reported as null too, so callers only need to check for null.
		return (result != null && result.equals("")) ? null : result;
	}

	/**
	 * Only stages the record; nothing reaches TBL_DANAHISTORY until APPLY_ADD_DANAHISTORY runs,
	 * and the staging result is dropped, so a rejected record goes unnoticed.
	 */
	public void ADD_DANAHISTORY(String btmac, byte rawData[]) {
		UPDATE_OR_INSERT_DANAHISTORYTEMP(btmac, rawData);
	}

	/**
	 * Moves every staged record into history; the boolean result of PUT_DANAHISTORY is dropped.
	 */
	public void APPLY_ADD_DANAHISTORY() {
		PUT_DANAHISTORY();
	}

	public JSONObject UPDATE_OR_INSERT_DANAHISTORY(String btmac, byte rawData[]) {
		// Null for etc1, etc2, hidden and memo becomes "" in the full overload.
		return UPDATE_OR_INSERT_DANAHISTORY(btmac, rawData, null, null, null, null);
	}

	public JSONObject UPDATE_OR_INSERT_DANAHISTORY(String btmac, byte rawData[], String etc1, String etc2) {
		return UPDATE_OR_INSERT_DANAHISTORY(btmac, rawData, etc1, etc2, null, null);
	}

	/**
	 * Decodes one raw record, writes it with replace() keyed by idx, and returns the written
	 * values as JSON, or null on any failure.
	 */
	public JSONObject UPDATE_OR_INSERT_DANAHISTORY(String btmac, byte rawData[], String etc1, String etc2, String hidden, String memo) {
		JSONObject resultJsonObject = null;

		try {
			// Every validation failure throws into the catch block below, which returns null.
			if (btmac == null || btmac.equals("")) {
				throw new Exception();
			}
			// Only the first 10 bytes are decoded; longer arrays are accepted and their extra
			// bytes become part of the hex key.
			if (rawData == null || rawData.length < 10) {
				throw new Exception();
			}
			if (etc1 == null) {
				etc1 = "";
			}
			if (etc2 == null) {
				etc2 = "";
			}
			if (hidden == null) {
				hidden = "";
			}
			if (memo == null) {
				memo = "";
			}

			// The hex of the whole array serves both as rawdata and as the unique part of idx.
			String pidx = DanaUtil.bytesToHex(rawData);
			int ptype = DanaUtil.ByteToInt(rawData[0]);
			// Example: a year byte of 24 gives 2024, if DanaUtil.ByteToInt returns 24 for it.
			int pyear = DanaUtil.ByteToInt(rawData[1]) + 2000;
			// Example: a month byte of 3 gives 2, which is Calendar's index for March.
			int pmonth = DanaUtil.ByteToInt(rawData[2]) - 1;
			int pdate = DanaUtil.ByteToInt(rawData[3]);
			int phour = DanaUtil.ByteToInt(rawData[4]);
			int pminute = DanaUtil.ByteToInt(rawData[5]);
			int psecond = DanaUtil.ByteToInt(rawData[6]);
			int pcode = DanaUtil.ByteToInt(rawData[7]);
			// Both bytes are masked to 0..255 before being combined: 0x01 and 0x2C give 256 + 44 =
			// 300.
			int pvalue = (((rawData[8] & 0xff) << 8) + (rawData[9] & 0xff));

			Calendar calendar = Calendar.getInstance();
			// clear() zeroes the milliseconds and every other field, so the same bytes always give
			// the same datelong.
			calendar.clear();

			// Basal-hour records are pinned to the top of their hour in datetime; other types keep
			// their minute and second.
			if (ptype == DBAdapter.DANAHISTORY_TYPE_BASAL_HOUR) {
				calendar.set(pyear, pmonth, pdate, phour, 0, 0);
			} else {
				calendar.set(pyear, pmonth, pdate, phour, pminute, psecond);
			}
			long datelong = calendar.getTimeInMillis();
			String pdatetime = TimeUtil.getTimeToString(datelong);

			String table = DBAdapter.TABLE_NAME_DANAHISTORY;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			// An existing row with this idx is deleted and re-inserted, so its order_index changes
			// and any etc1, hidden or memo it had is replaced by the new values.
			values.put(DBAdapter.FIELD_DANAHISTORY_IDX, btmac + "_" + pidx);
			values.put(DBAdapter.FIELD_DANAHISTORY_BTMAC, btmac);
			values.put(DBAdapter.FIELD_DANAHISTORY_RAWDATA, pidx);

			values.put(DBAdapter.FIELD_DANAHISTORY_DATETIME, pdatetime);
			values.put(DBAdapter.FIELD_DANAHISTORY_TYPE, ptype);
			values.put(DBAdapter.FIELD_DANAHISTORY_YEAR, pyear);
			values.put(DBAdapter.FIELD_DANAHISTORY_MONTH, pmonth);
			values.put(DBAdapter.FIELD_DANAHISTORY_DATE, pdate);
			values.put(DBAdapter.FIELD_DANAHISTORY_HOUR, phour);
			values.put(DBAdapter.FIELD_DANAHISTORY_MINUTE, pminute);
			values.put(DBAdapter.FIELD_DANAHISTORY_SECOND, psecond);
			values.put(DBAdapter.FIELD_DANAHISTORY_CODE, pcode);
			values.put(DBAdapter.FIELD_DANAHISTORY_VALUE, pvalue);

			values.put(DBAdapter.FIELD_DANAHISTORY_ETC1, etc1);
			values.put(DBAdapter.FIELD_DANAHISTORY_ETC2, etc2);
			// modifytime records the time of this write, not the time of the event.
			values.put(DBAdapter.FIELD_DANAHISTORY_MODIFYTIME, TimeUtil.getTimeToString(System.currentTimeMillis()));
			values.put(DBAdapter.FIELD_DANAHISTORY_HIDDEN, hidden);
			values.put(DBAdapter.FIELD_DANAHISTORY_MEMO, memo);
			values.put(DBAdapter.FIELD_DANAHISTORY_ID, 0);

			// replace() returns -1 when the row cannot be written; that is turned into a failure.
			if (dbw.replace(table, null, values) == -1) {
				throw new Exception();
			}

			// Echoes back the exact values written, with numbers kept as their Integer objects
			// rather than turned into strings.
			resultJsonObject = new JSONObject();
			Set<String> set = values.keySet();
			ArrayList<String> keys = new ArrayList<String>(set);
			for (int i = 0, count = keys.size(); i < count; ++i) {
				String name = keys.get(i);
				if (name != null && !name.equals("")) {
					resultJsonObject.put(name, values.get(name));
				}
			}

		} catch (Exception e) {
			// Callers get null for bad input and for database errors alike.
			resultJsonObject = null;
		}

		mDbHelper.close();

		return resultJsonObject;
	}

	/**
	 * Deletes every history row for the device and returns how many were removed, or -1 for an
	 * empty btmac or on error; staged records in the temp table are left in place.
	 */
	public int RESET_DANAHISTORY_BTMAC(String btmac) {
		int result = -1;

		try {
			if (btmac == null || btmac.equals("")) {
				throw new Exception();
			}

			String table = DBAdapter.TABLE_NAME_DANAHISTORY;
			String query = "";
			query += DBAdapter.FIELD_DANAHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			result = dbw.delete(table, query, null);

		} catch (Exception e) {
		}

		mDbHelper.close();

		return result;
	}

	/**
	 * Stages a record without decoding it; the same 10-byte minimum applies, and a duplicate key
	 * replaces the earlier staged row.
	 */
	public JSONObject UPDATE_OR_INSERT_DANAHISTORYTEMP(String btmac, byte rawData[]) {
		JSONObject resultJsonObject = null;

		try {
			if (btmac == null || btmac.equals("")) {
				throw new Exception();
			}
			if (rawData == null || rawData.length < 10) {
				throw new Exception();
			}
			String pidx = DanaUtil.bytesToHex(rawData);

			String table = DBAdapter.TABLE_NAME_DANAHISTORYTEMP;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DBAdapter.FIELD_DANAHISTORYTEMP_IDX, btmac + "_" + pidx);
			values.put(DBAdapter.FIELD_DANAHISTORYTEMP_BTMAC, btmac);
			values.put(DBAdapter.FIELD_DANAHISTORYTEMP_RAWDATA, pidx);

			// _id is written as 0, as in the main history table.
			values.put(DBAdapter.FIELD_DANAHISTORYTEMP_ID, 0);

			if (dbw.replace(table, null, values) == -1) {
				throw new Exception();
			}

			resultJsonObject = new JSONObject();
			Set<String> set = values.keySet();
			ArrayList<String> keys = new ArrayList<String>(set);
			for (int i = 0, count = keys.size(); i < count; ++i) {
				String name = keys.get(i);
				if (name != null && !name.equals("")) {
					resultJsonObject.put(name, values.get(name));
				}
			}

		} catch (Exception e) {
			resultJsonObject = null;
		}

		mDbHelper.close();

		return resultJsonObject;
	}

	/**
	 * Moves every staged record into history inside one transaction, decoding each one the same
	 * way as UPDATE_OR_INSERT_DANAHISTORY but with empty etc1, etc2, hidden and memo; returns true
	 * only if all rows succeed.
	 */
	public boolean PUT_DANAHISTORY() {
		boolean result = false;

		// Opened before the try block, so a failure to open the database reaches the caller as an
		// exception instead of false.
		SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

		dbw.beginTransaction();

		try {

			// Staged rows are read newest first, so the most recently staged record gets the
			// lowest new order_index in history.
			Cursor cursor = dbw.query(TABLE_NAME_DANAHISTORYTEMP, null, null, null, null, null, FIELD_DANAHISTORYTEMP_INDEX + " DESC");
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				String btmac = cursor.getString(cursor.getColumnIndex(FIELD_DANAHISTORYTEMP_BTMAC));
				String rawDataHex = cursor.getString(cursor.getColumnIndex(FIELD_DANAHISTORYTEMP_RAWDATA));
				byte[] rawData = DanaUtil.hexToBytes(rawDataHex);

				// A single invalid staged row aborts the loop; the transaction then rolls back,
				// and the staged rows stay for the next attempt.
				if (btmac == null || btmac.equals("")) {
					throw new Exception();
				}
				if (rawData == null || rawData.length < 10) {
					throw new Exception();
				}

				String pidx = rawDataHex;
				int ptype = DanaUtil.ByteToInt(rawData[0]);
				int pyear = DanaUtil.ByteToInt(rawData[1]) + 2000;
				int pmonth = DanaUtil.ByteToInt(rawData[2]) - 1;
				int pdate = DanaUtil.ByteToInt(rawData[3]);
				int phour = DanaUtil.ByteToInt(rawData[4]);
				int pminute = DanaUtil.ByteToInt(rawData[5]);
				int psecond = DanaUtil.ByteToInt(rawData[6]);
				int pcode = DanaUtil.ByteToInt(rawData[7]);
				int pvalue = (((rawData[8] & 0xff) << 8) + (rawData[9] & 0xff));

				Calendar calendar = Calendar.getInstance();
				calendar.clear();

				if (ptype == DBAdapter.DANAHISTORY_TYPE_BASAL_HOUR) {
					calendar.set(pyear, pmonth, pdate, phour, 0, 0);
				} else {
					calendar.set(pyear, pmonth, pdate, phour, pminute, psecond);
				}
				long datelong = calendar.getTimeInMillis();
				String pdatetime = TimeUtil.getTimeToString(datelong);

				String table = DBAdapter.TABLE_NAME_DANAHISTORY;

				ContentValues values = new ContentValues();
				values.put(DBAdapter.FIELD_DANAHISTORY_IDX, btmac + "_" + pidx);
				values.put(DBAdapter.FIELD_DANAHISTORY_BTMAC, btmac);
				values.put(DBAdapter.FIELD_DANAHISTORY_RAWDATA, pidx);

				values.put(DBAdapter.FIELD_DANAHISTORY_DATETIME, pdatetime);
				values.put(DBAdapter.FIELD_DANAHISTORY_TYPE, ptype);
				values.put(DBAdapter.FIELD_DANAHISTORY_YEAR, pyear);
				values.put(DBAdapter.FIELD_DANAHISTORY_MONTH, pmonth);
				values.put(DBAdapter.FIELD_DANAHISTORY_DATE, pdate);
				values.put(DBAdapter.FIELD_DANAHISTORY_HOUR, phour);
				values.put(DBAdapter.FIELD_DANAHISTORY_MINUTE, pminute);
				values.put(DBAdapter.FIELD_DANAHISTORY_SECOND, psecond);
				values.put(DBAdapter.FIELD_DANAHISTORY_CODE, pcode);
				values.put(DBAdapter.FIELD_DANAHISTORY_VALUE, pvalue);

				values.put(DBAdapter.FIELD_DANAHISTORY_ETC1, "");
				values.put(DBAdapter.FIELD_DANAHISTORY_ETC2, "");
				values.put(DBAdapter.FIELD_DANAHISTORY_MODIFYTIME, TimeUtil.getTimeToString(System.currentTimeMillis()));
				values.put(DBAdapter.FIELD_DANAHISTORY_HIDDEN, "");
				values.put(DBAdapter.FIELD_DANAHISTORY_MEMO, "");
				values.put(DBAdapter.FIELD_DANAHISTORY_ID, 0);

				// Replacing by idx means a record already in history is rewritten and loses any
				// etc1 "1", memo or hidden value it had.
				if (dbw.replace(table, null, values) == -1) {
					throw new Exception();
				}

				cursor.moveToNext();
			} // while

			cursor.close();

			// The staging table is emptied inside the same transaction, so it is cleared only if
			// every move succeeded.
			dbw.delete(TABLE_NAME_DANAHISTORYTEMP, null, null);

			// Without this call, endTransaction() rolls back both the inserts and the delete.
			dbw.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			dbw.endTransaction();
		}

		mDbHelper.close();

		return result;
	}

	// DANATBSETHISTORY

	public boolean INSERT_DANATBSETHISTORY(String btmac, long datelong, int ratio, int duration) {
		boolean result = false;

		try {
			if (btmac == null || btmac.equals("")) {
				throw new Exception();
			}
			if (ratio < 0 || ratio > 200) {
				throw new Exception();
			}
			if (duration < 1 || duration > 24) {
				throw new Exception();
			}

			Calendar calendar = Calendar.getInstance();
			// Passing through Calendar gives back the same milliseconds, which are then formatted
			// as datetime text.
			calendar.setTimeInMillis(datelong);
			String pdatetime = TimeUtil.getTimeToString(calendar.getTimeInMillis());

			String table = DBAdapter.TABLE_NAME_DANATBSETHISTORY;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_BTMAC, btmac);
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_DATETIME, pdatetime);
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_RATIO, ratio);
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_DURATION, duration);
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_HIDDEN, "");
			values.put(DBAdapter.FIELD_DANATBSETHISTORY_MEMO, "");

			// insert() never replaces, so repeated identical calls add separate rows.
			if (dbw.insert(table, null, values) == -1) {
				throw new Exception();
			}

			result = true;
		} catch (Exception e) {
			result = false;
		}

		mDbHelper.close();

		return result;
	}

	/**
	 * The device's temporary-basal entries between startDate and endDate, both inclusive, oldest
	 * first.
	 */
	public JSONArray GET_DANATBSETHISTORY_START_END_TIME(String btmac, long startDate, long endDate) {
		JSONArray resultArray = new JSONArray();

		try {
			String startTimeString = TimeUtil.getTimeToString(startDate);
			String endTimeString = TimeUtil.getTimeToString(endDate);

			String query = "";
			query += DBAdapter.FIELD_DANATBSETHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";
			query += " AND " + FIELD_DANATBSETHISTORY_DATETIME + " >= " + startTimeString;
			query += " AND " + FIELD_DANATBSETHISTORY_DATETIME + " <= " + endTimeString;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANATBSETHISTORY_DATETIME;

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANATBSETHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	// newest first
	public JSONArray GET_DANATBSETHISTORY_ALL(String btmac) {
		JSONArray resultArray = new JSONArray();

		try {
			String query = "";
			query += DBAdapter.FIELD_DANATBSETHISTORY_BTMAC + " = '" + btmac.replace("'", "''") + "'";

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_DANATBSETHISTORY_DATETIME + " DESC";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_DANATBSETHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	// CGMREFGLUCOSEHISTORY

	public boolean INSERT_CGMREFGLUCOSEHISTORY(int inputType, long datelong, int glucosevalue) {
		boolean result = false;

		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(datelong);
			String pdatetime = TimeUtil.getTimeToString(calendar.getTimeInMillis());

			String table = DBAdapter.TABLE_NAME_CGMREFGLUCOSEHISTORY;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_INPUT_TYPE, inputType);
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_DATETIME, pdatetime);
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_TYPE, 0);
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_GLUCOSE_VALUE, glucosevalue);
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_HIDDEN, "");
			values.put(DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_MEMO, "");

			if (dbw.insert(table, null, values) == -1) {
				throw new Exception();
			}

			result = true;
		} catch (Exception e) {
			result = false;
		}

		mDbHelper.close();

		return result;
	}

	/**
	 * Inclusive time window over all reference entries, oldest first; there is no device filter.
	 */
	public JSONArray GET_CGMREFGLUCOSEHISTORY_START_END_TIME(long startDate, long endDate) {
		JSONArray resultArray = new JSONArray();

		try {
			String startTimeString = TimeUtil.getTimeToString(startDate);
			String endTimeString = TimeUtil.getTimeToString(endDate);

			String query = "";
			query += DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_DATETIME + " >= " + startTimeString;
			query += " AND " + FIELD_CGMREFGLUCOSEHISTORY_DATETIME + " <= " + endTimeString;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_DATETIME;

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_CGMREFGLUCOSEHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	// newest first
	public JSONArray GET_CGMREFGLUCOSEHISTORY_ALL(String btmac) {
		JSONArray resultArray = new JSONArray();

		try {
			String query = null;

			String groupBy = null;
			String having = null;
			String orderBy = DBAdapter.FIELD_CGMREFGLUCOSEHISTORY_DATETIME + " DESC";

			SQLiteDatabase dbRead = mDbHelper.getWritableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_CGMREFGLUCOSEHISTORY, null, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();
					String[] names = cursor.getColumnNames();
					for (String name : names) {
						String data = getColumeValue(cursor, name);
						jsonObj.put(name, data);
					}
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	// SETTING
	public JSONArray GET_SETTINGS_ALL() {
		JSONArray resultArray = new JSONArray();

		try {
			String[] fieldarray = { DBAdapter.FIELD_SETTINGS_NAME, DBAdapter.FIELD_SETTINGS_VALUE, DBAdapter.FIELD_SETTINGS_MODIFYTIME };

			String table = DBAdapter.TABLE_NAME_SETTINGS;
			String[] columns = fieldarray;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;

			SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
			Cursor cursor = dbRead.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();

					// A NULL value cell gives null from getColumeValue, so that key is absent from
					// the object.
					jsonObj.put(DBAdapter.FIELD_SETTINGS_NAME, getColumeValue(cursor, DBAdapter.FIELD_SETTINGS_NAME));
					jsonObj.put(DBAdapter.FIELD_SETTINGS_VALUE, getColumeValue(cursor, DBAdapter.FIELD_SETTINGS_VALUE));
					jsonObj.put(DBAdapter.FIELD_SETTINGS_MODIFYTIME, getColumeValue(cursor, DBAdapter.FIELD_SETTINGS_MODIFYTIME));
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	/**
	 * Returns "" when the name is missing or null or the query fails; a row whose value is SQL
	 * NULL gives null.
	 */
	public String GET_SETTINGS_VALUE(String name) {
		String result = "";

		try {
			String query = DBAdapter.FIELD_SETTINGS_NAME + " = '" + name.replace("'", "''") + "'";

			String[] columns = { DBAdapter.FIELD_SETTINGS_VALUE };
			String groupBy = null;
			String having = null;
			String orderBy = null;

			SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
			Cursor cursor = dbRead.query(TABLE_NAME_SETTINGS, columns, query, null, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			if (cursor.isAfterLast() == false) {

				try {
					result = getColumeValue(cursor, DBAdapter.FIELD_SETTINGS_VALUE);
				} catch (Exception e) {
				}

			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return result;
	}

	/**
	 * Inserts or overwrites by name and stamps modifytime with the current time; returns the row
	 * id, or -1 on failure.
	 */
	public long PUT_SETTINGS_DATA(String name, String valueData) {
		long result = -1;

		try {
			String table = DBAdapter.TABLE_NAME_SETTINGS;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DBAdapter.FIELD_SETTINGS_NAME, name);
			values.put(DBAdapter.FIELD_SETTINGS_VALUE, valueData);
			values.put(DBAdapter.FIELD_SETTINGS_MODIFYTIME, TimeUtil.getTimeToString(System.currentTimeMillis()));

			result = dbw.replace(table, null, values);

		} catch (Exception e) {
		}

		mDbHelper.close();

		return result;
	}

	/**
	 * Returns the number of rows deleted (0 or 1, since name is the primary key), or -1 when the
	 * delete throws, for example on a null name.
	 */
	public int DELETE_SETTINGS_DATA(String name) {
		int result = -1;

		try {
			String table = DBAdapter.TABLE_NAME_SETTINGS;
			String whereClause = DBAdapter.FIELD_SETTINGS_NAME + " = '" + name.replace("'", "''") + "'";
			String[] whereArgs = null;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			result = dbw.delete(table, whereClause, whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}

		mDbHelper.close();

		return result;
	}

	// BLOCK

	public JSONArray GET_BLOCK_ALL() {
		JSONArray resultArray = new JSONArray();

		try {
			String[] fieldarray = { DBAdapter.FIELD_BLOCK_TYPE, DBAdapter.FIELD_BLOCK_VALUE };

			String table = DBAdapter.TABLE_NAME_BLOCK;
			String[] columns = fieldarray;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;

			SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
			Cursor cursor = dbRead.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if (cursor != null) {
				cursor.moveToFirst();
			}

			while (cursor.isAfterLast() == false) {
				try {
					JSONObject jsonObj = new JSONObject();

					jsonObj.put(DBAdapter.FIELD_BLOCK_TYPE, getColumeValue(cursor, DBAdapter.FIELD_BLOCK_TYPE));
					jsonObj.put(DBAdapter.FIELD_BLOCK_VALUE, getColumeValue(cursor, DBAdapter.FIELD_BLOCK_VALUE));
					resultArray.put(jsonObj);
				} catch (Exception e) {

				}
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {

		}

		mDbHelper.close();

		return resultArray;
	}

	/**
	 * Keyed by value: for example, putting type "b" for a value already stored with type "a"
	 * leaves one row with type "b". Returns the row id, or -1.
	 */
	public long PUT_BLOCK_DATA(String type, String valueData) {
		long result = -1;

		try {
			String table = DBAdapter.TABLE_NAME_BLOCK;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DBAdapter.FIELD_BLOCK_TYPE, type);
			values.put(DBAdapter.FIELD_BLOCK_VALUE, valueData);

			result = dbw.replace(table, null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}

		mDbHelper.close();

		return result;
	}

	/**
	 * Empties the block table and returns the number of rows removed, or -1 on error.
	 */
	public long DELETE_BLOCK_ALL() {
		long result = -1;

		try {
			String table = DBAdapter.TABLE_NAME_BLOCK;
			SQLiteDatabase dbw = mDbHelper.getWritableDatabase();

			result = dbw.delete(table, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mDbHelper.close();

		return result;
	}
}
