/*
 * Holds one stored device record: an id, a MAC address, a serial number, the last connection time
 * in milliseconds and a memo. All of them are set once in the constructor and read through
 * getters, and toString renders the record as JSON for logging.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.lormenix.danar.util.TimeUtil;

import org.json.JSONObject;

public class DBData_Device {
    private int id;
    private String macAddress;
    private String serialNumber;
    private long lastConnectedTime;
    private String memo;

    public DBData_Device(int id, String macAddress, String serialNumber, long lastConnectedTime, String memo) {
        this.id = id;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.lastConnectedTime = lastConnectedTime;
        this.memo = memo;
    }

    //get set

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getLastConnectedTime() {
        return lastConnectedTime;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // The time is written through TimeUtil.getTimeToString rather than as raw milliseconds. If
        // building the JSON throws, Object's identity string is returned instead, so the exception
        // does not leave this method.
        try{
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("macAddress", macAddress);
            json.put("serialNumber", serialNumber);
            json.put("lastConnectedTime", TimeUtil.getTimeToString(lastConnectedTime));
            json.put("memo", memo);

            return json.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
