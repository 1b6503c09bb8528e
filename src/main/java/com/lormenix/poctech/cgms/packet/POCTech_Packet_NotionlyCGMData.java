/*
 * Decodes a reading packet with command code 0x44 into a sequence number, a minute-precision
 * timestamp, working and blank currents, temperature and battery. The class only parses, so
 * getRequestPacket returns null. It is registered for pasing when loaded or when the handshake
 * class registers, and toString nests the decoded fields under a data key in the base JSON.
 */
package com.lormenix.poctech.cgms.packet;

import java.util.Calendar;

import org.json.JSONObject;

public class POCTech_Packet_NotionlyCGMData extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x44;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_NotionlyCGMData.class);
            isAddSubClass = true;
        }
    }

    private int dataNo;
    private long time;
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;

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

	//public method
    public POCTech_Packet_NotionlyCGMData(){}

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;

        // 보낼것이 없다.

        return null;
    }

    @Override
    protected boolean setResponsePacket(byte[] responsePacket) {
        try {
            boolean check = validCheckSum(responsePacket);
            if (check) {
                dataNo = byteArrayToInt(getBytes(responsePacket, 1, 2));

                // The Calendar starts from the current moment in the default time zone, so every
                // field down to milliseconds is overwritten. A month byte of 0 becomes -1, which
                // the lenient Calendar rolls back to December of the previous year.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, 2000 + byteArrayToInt(getBytes(responsePacket, 3, 1)));
                cal.set(Calendar.MONTH, byteArrayToInt(getBytes(responsePacket, 4, 1)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, byteArrayToInt(getBytes(responsePacket, 5, 1)));
                cal.set(Calendar.HOUR_OF_DAY, byteArrayToInt(getBytes(responsePacket, 6, 1)));
                cal.set(Calendar.MINUTE, byteArrayToInt(getBytes(responsePacket, 7, 1)));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                time = cal.getTimeInMillis();

                // Example: bytes 01 2C are 300 raw, which scales to about 30.0 within float
                // rounding.
                workingCurrent = 0.1f * byteArrayToInt(getBytes(responsePacket, 8, 2));
                blankCurrent = 0.1f * byteArrayToInt(getBytes(responsePacket, 10, 2));

                // Example: 0xA5 is 165 with the high bit set, so 165 - 128 + 0.5 = 37.5, while
                // 0x25 gives 37.0.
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
