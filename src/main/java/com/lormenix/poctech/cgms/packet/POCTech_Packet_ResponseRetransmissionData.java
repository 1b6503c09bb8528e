/*
 * Decodes the reply with command code 0x47 into one reading: sequence number, minute-precision
 * time, working and blank currents, temperature and battery. It only parses, so getRequestPacket
 * returns null. Registering the retransmission request class also registers this one, and
 * DBData_RawData.checkSameDataWithPacket compares its getters with a stored reading.
 */
package com.lormenix.poctech.cgms.packet;

import java.util.Calendar;

import org.json.JSONObject;

public class POCTech_Packet_ResponseRetransmissionData extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x47;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_ResponseRetransmissionData.class);
            isAddSubClass = true;
        }
    }

    private int dataNo;
    private long time;
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;

    public POCTech_Packet_ResponseRetransmissionData() {}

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

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        return null;
    }

    @Override
    protected boolean setResponsePacket(byte[] responsePacket) {
        try {
            boolean check = validCheckSum(responsePacket);
            if (check) {
                dataNo = byteArrayToInt(getBytes(responsePacket, 1, 2));

                // Starting from now in the default time zone, every field down to milliseconds is
                // replaced, so the result is whole minutes. That is the precision the
                // stored-reading comparison has to meet exactly.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, 2000 + byteArrayToInt(getBytes(responsePacket, 3, 1)));
                cal.set(Calendar.MONTH, byteArrayToInt(getBytes(responsePacket, 4, 1)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, byteArrayToInt(getBytes(responsePacket, 5, 1)));
                cal.set(Calendar.HOUR_OF_DAY, byteArrayToInt(getBytes(responsePacket, 6, 1)));
                cal.set(Calendar.MINUTE, byteArrayToInt(getBytes(responsePacket, 7, 1)));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                time =cal.getTimeInMillis();

                // Raw counts are unsigned 16-bit, so the currents range from 0 to about 6553.5.
                // For example, 01 2C is 300 raw, or about 30.0.
                workingCurrent = 0.1f * byteArrayToInt(getBytes(responsePacket, 8, 2));
                blankCurrent = 0.1f * byteArrayToInt(getBytes(responsePacket, 10, 2));
                // Example: 0xA5 has the high bit set, so 165 - 128 + 0.5 = 37.5, while 0x25 stays
                // 37.0.
                int temp = byteArrayToInt(getBytes(responsePacket, 12, 1));
                if ((temp & 0x80) != 0) // high bit adds half a degree
                    temperature = (temp - 0x80) + 0.5f;
                else
                    temperature = temp;
                battery = byteArrayToInt(getBytes(responsePacket, 13, 1));
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        try{
            JSONObject json = new JSONObject();
            json.put("dataNo", dataNo);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            json.put("time", cal.toString());
            json.put("workingCurrent", workingCurrent);
            json.put("blankCurrent", blankCurrent);
            json.put("temperature", temperature);
            json.put("battery", battery);

            JSONObject superJson = new JSONObject(super.toString());
            superJson.put("data", json);
            return superJson.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
