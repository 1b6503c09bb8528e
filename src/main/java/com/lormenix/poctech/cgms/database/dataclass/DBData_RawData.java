/*
 * Holds one stored sensor reading tied to a cycle id and a device MAC address: its sequence
 * number, timestamp, working and blank currents, temperature, battery value and a memo, all fixed
 * at construction. checkSameDataWithPacket compares this stored reading field by field against a
 * parsed retransmission reply, and toString renders the record as JSON.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.lormenix.danar.util.TimeUtil;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_ResponseRetransmissionData;

import org.json.JSONObject;

public class DBData_RawData {
    private int id;
    private int cycleId;
    private String deviceMacAddress;
    private int dataNo;
    private long time;
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;
    private String memo;

    public DBData_RawData(int id, int cycleId, String deviceMacAddress, int dataNo, long time, float workingCurrent, float blankCurrent, float temperature, int battery, String memo) {
        this.id = id;
        this.cycleId = cycleId;
        this.deviceMacAddress = deviceMacAddress;
        this.dataNo = dataNo;
        this.time = time;
        this.workingCurrent = workingCurrent;
        this.blankCurrent = blankCurrent;
        this.temperature = temperature;
        this.battery = battery;
        this.memo = memo;
    }

    //get set

    public int getId() {
        return id;
    }

    public int getCycleId() {
        return cycleId;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public int getDataNo() {
        return dataNo;
    }

    public long getTime() {
        return time;
    }

    public float getWorkingCurrent() {
        return workingCurrent;
    }

    public float getBlankCurrent() {
        return blankCurrent;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getBattery() {
        return battery;
    }

    public String getMemo() {
        return memo;
    }

    //public method

    public boolean checkSameDataWithPacket(POCTech_Packet_ResponseRetransmissionData data) {
        // A null packet never matches, and neither does one whose dataNo is 65535, whatever the
        // stored values are.
        if (data == null || data.getDataNo() == 65535)
            return false;

        if (dataNo != data.getDataNo()) {
            return false;
        }
        // Time must match to the millisecond. The parsed reply always has zero seconds and
        // milliseconds, so a stored time compares equal only if it is whole minutes too.
        if (time != data.getTime()) {
            return false;
        }
        // Currents and temperature are compared by integer part only, because the cast truncates
        // toward zero. Stored 30.0 and packet 30.9 count as equal, but 29.9 and 30.0 do not, so
        // float error from scaling by 0.1 does not break a match inside one integer.
        if((int)workingCurrent != (int)data.getWorkingCurrent()) {
            return false;
        }
        if ((int)blankCurrent != (int)data.getBlankCurrent()) {
            return false;
        }
        if ((int)temperature != (int)data.getTemperature()) {
            return false;
        }
        // Battery is an int on both sides and must match exactly.
        if (battery != data.getBattery()) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Builds a flat JSON object of every field, with time formatted by
        // TimeUtil.getTimeToString. Any exception falls back to Object.toString.
        try{
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("cycleId", cycleId);
            json.put("deviceMacAddress", deviceMacAddress);
            json.put("dataNo", dataNo);
            json.put("time", TimeUtil.getTimeToString(time));
            json.put("workingCurrent", workingCurrent);
            json.put("blankCurrent", blankCurrent);
            json.put("temperature", temperature);
            json.put("battery", battery);
            json.put("memo", memo);

            return json.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
