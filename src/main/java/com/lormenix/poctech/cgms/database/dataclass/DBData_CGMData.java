/*
 * Holds one stored reading: its id, rawDataId and refBGDataId links to other rows, the device MAC
 * address, bg value, time and memo, all fixed by the constructor.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.lormenix.danar.util.TimeUtil;

import org.json.JSONObject;

public class DBData_CGMData {

	private int		 		id;
	private int 			rawDataId;
	private int 			refBGDataId;
	private String 			deviceMacAddress;
	private int 			bg;
	private long 			time;
	private String	 		memo;

	public DBData_CGMData(int id, int rawDataId, int refBGDataId, String deviceMacAddress, int bg, long time, String memo) {
		this.id = id;
		this.rawDataId = rawDataId;
		this.refBGDataId = refBGDataId;
		this.deviceMacAddress = deviceMacAddress;
		this.bg = bg;
		this.time = time;
		this.memo = memo;
	}

	public int getId() {
		return id;
	}
	public int getRawDataId() {
		return rawDataId;
	}
	public int getRefBGDataId() {
		return refBGDataId;
	}
	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}
	public int getBg() {
		return bg;
	}
	public long getTime() {
		return time;
	}
	public String getMemo() {
		return memo;
	}

	@Override
	public String toString() {
		// Formats time through TimeUtil. org.json drops a key whose value is null, so a null memo
		// or address is left out, and any exception falls back to Object.toString().
		try {
			JSONObject j = new JSONObject();
			j.put("id", id);
			j.put("rawDataId", rawDataId);
			j.put("refBGDataId", refBGDataId);
			j.put("deviceMacAddress", deviceMacAddress);
			j.put("bg", bg);
			j.put("time", TimeUtil.getTimeToString(time));
			j.put("memo", memo);

			return j.toString();
		} catch (Exception e) {

		}
		return super.toString();
	}
}
