/*
 * Sends the fixed request for command code 0x52 and decodes the reply into the transmitter's clock
 * time in milliseconds, rounded to the minute. toString nests that time under a data key in the
 * base JSON.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.json.JSONObject;

public class POCTech_Packet_RequestTransmitterTime extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x52;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_RequestTransmitterTime.class);
            isAddSubClass = true;
        }
    }

    private long transmitterTime;

	//public method
    public POCTech_Packet_RequestTransmitterTime(){};

    public long getTransmitterTime() {
        return transmitterTime;
    }

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        try {
            byte[] packet = new byte[3];
            ByteBuffer bb = ByteBuffer.wrap(packet);
            bb.put(POCTECH_BLE_PROC);
            bb.put((byte)0x55);
            bb.put((byte)0xaa);
            // 0x52 + 0x55 + 0xAA = 0x151, so the byte keeps 0x51 and the packet is 52 55 AA 51.
            packet = addCheckSum(packet);

            return packet;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean setResponsePacket(byte[] responsePacket) {
        try {
            boolean check = validCheckSum(responsePacket);
            if (check) {
                byte[] time = getBytes(responsePacket, 1, 1);// RTC 모듈의 연도 (2000년 기준)

                // The Calendar begins at the current moment in the default time zone, and all
                // fields down to milliseconds are replaced. The month byte is shifted down by one,
                // so 12 becomes Calendar.MONTH 11, and 0 becomes -1, which lenient handling rolls
                // into the previous year.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, 2000 + byteArrayToInt(time));
                cal.set(Calendar.MONTH, byteArrayToInt(getBytes(responsePacket, 2, 1)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, byteArrayToInt(getBytes(responsePacket, 3, 1)));
                cal.set(Calendar.HOUR_OF_DAY, byteArrayToInt(getBytes(responsePacket, 4, 1)));
                cal.set(Calendar.MINUTE, byteArrayToInt(getBytes(responsePacket, 5, 1)));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                transmitterTime = cal.getTimeInMillis();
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

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(transmitterTime);
            json.put("transmitterTime", cal.toString());

            JSONObject superJson = new JSONObject(super.toString());
            superJson.put("data", json);
            return superJson.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
