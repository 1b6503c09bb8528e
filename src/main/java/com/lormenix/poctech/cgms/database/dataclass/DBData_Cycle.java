/*
 * Holds one stored cycle row: its id, the device id and MAC address, start and end times and a
 * memo, all fixed by the constructor. toString() writes them as JSON with the times formatted
 * through TimeUtil.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.lormenix.danar.util.TimeUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class DBData_Cycle {

	private int		 		id;
	private int 			deviceId;
	private String 			deviceMacAddress;
	private long 			starTime;
	private long 			endTime;
	private String	 		memo;
	
	public DBData_Cycle(int id, int deviceId, String deviceMacAddress, long starTime, long endTime, String memo) {
		this.id = id;
		this.deviceId = deviceId;
		this.deviceMacAddress = deviceMacAddress;
		this.starTime = starTime;
		this.endTime = endTime;
		this.memo = memo;
	}

	public int getId() {
		return id;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}
	public long getStarTime() {
		return starTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public String getMemo() {
		return memo;
	}

	@Override
	public String toString() {
		try {
			JSONObject j = new JSONObject();
			j.put("id", id);
			j.put("deviceId", deviceId);
			j.put("deviceMacAddress", deviceMacAddress);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(starTime);
			j.put("starTime", TimeUtil.getTimeToString(starTime));
			// An endTime of 0 means no end is set; it is written as an empty string, so the
			// endTime key is present either way, while a real time goes through TimeUtil.
			if (endTime != 0L) j.put("endTime", TimeUtil.getTimeToString(endTime));
			else j.put("endTime", "");
			j.put("memo", memo);
			return j.toString();
		} catch (Exception e) {

		}
		return super.toString();
	}
}
