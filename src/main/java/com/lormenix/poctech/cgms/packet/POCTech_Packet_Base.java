/*
 * Defines the common packet framing: a one-byte command code, then payload bytes, then a last byte
 * holding the wrapping 8-bit sum of all earlier bytes. Subclasses register by command code in a
 * shared static map, build outgoing bytes in getRequestPacket and decode incoming bytes in
 * setResponsePacket. pasing turns received bytes into the registered subclass, so a code is
 * recognized only after its class has been loaded or its addAubClass called. The helpers slice
 * bytes and read unsigned big-endian numbers for the subclasses.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC_NO_CHECK_0x46 = 0x46;
    private static final byte POCTECH_BLE_PROC_NO_CHECK_0x57 = 0x57;
    protected int commCode;
    private boolean isResponse = false;
    private byte[] responsePacket = null;

	//--common code--
    public static HashMap<Byte, Class<? extends POCTech_Packet_Base>> mPacketType;
    public static void addSubClass(byte key, Class<? extends POCTech_Packet_Base> clazz) {
        if (mPacketType == null) {
            mPacketType = new HashMap<>();
        }
        // The first class registered for a code wins, and later registrations under the same key
        // are ignored.
        if (!mPacketType.containsKey(key)) {
            mPacketType.put(key, clazz);
        }
    }

    /**
     * Returns null for a null or empty array, an unregistered first byte, a subclass that rejects
     * the bytes, or any exception during creation. The subclass is built with its public
     * no-argument constructor, then marked as a response and given the raw bytes for toString.
     */
    public static POCTech_Packet_Base pasing(byte[] packet) {
        POCTech_Packet_Base ret = null;
        if (packet != null && packet.length > 0) {
            try {
                if (mPacketType != null && mPacketType.containsKey(packet[0])) {
                    ret = mPacketType.get(packet[0]).newInstance();

                    ret.isResponse = true;
                    ret.commCode = packet[0];
                    ret.responsePacket = packet;
                    // The subclass checks the checksum and decodes its fields here; a false result
                    // discards the instance.
                    if (!ret.setResponsePacket(packet)) {
                        ret = null;
                    }
                }
            } catch (Exception e) {
                ret = null;
                e.printStackTrace();
            }
        }
        return ret;
    }

	//public method
    public POCTech_Packet_Base() {
        this.isResponse = false;
    }

    public boolean isResponse() {
        return isResponse;
    }

    public int getCommCode() {
        return commCode;
    }

	//protected method
    protected byte[] addCheckSum(byte[] packet) {
        byte[] ret = null;
        if (packet != null && packet.length > 0) {
            //check sum
            byte checkSum = 0x00;
            for (byte b : packet) {
                // Byte addition wraps modulo 256, so only the low eight bits of the running sum
                // remain.
                checkSum += b;
            }
            ret = new byte[packet.length + 1];
            ByteBuffer bb = ByteBuffer.wrap(ret);
            bb.put(packet);
            bb.put(checkSum);
        }
        return ret;
    }

    /**
     * Recomputes the checksum over every byte except the last and compares it with the last byte.
     * Null or empty input is invalid.
     */
    protected boolean validCheckSum(byte[] packet) {
        if (packet != null && packet.length > 0) {
            byte[] b = new byte[packet.length - 1];
            ByteBuffer bb = ByteBuffer.wrap(b);
            bb.put(packet, 0, packet.length - 1);

            byte[] newPacket = addCheckSum(b);
            if (newPacket[packet.length - 1]  == packet[packet.length - 1]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        try{
            JSONObject json = new JSONObject();
            json.put("className", getClass().getSimpleName());
            json.put("isResponse", isResponse);
            String code = Integer.toHexString(commCode);
            // The hex code is padded to two digits, so 5 prints as 0x05 and 0x44 as 0x44.
            json.put("commCode", "0x" + (code.length() > 1 ? "" : "0") + code);
            if (responsePacket != null && responsePacket.length > 0) {
                json.put("responsePacket", new String(ByteToHexN(responsePacket, responsePacket.length)));
            }

            return json.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }

    //private method
    private String ByteToHexN(byte[] bArray,int N)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < N; i++) {
            String sTemp = Integer.toHexString(bArray[i]);
            if(sTemp.length() >= 2)
                sTemp = sTemp.substring(sTemp.length() - 2);
            else
                for(int j = 0; j < 2 - sTemp.length(); j++)
                    sTemp = "0" + sTemp;
            sb.append(" ");
            sb.append(sTemp);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Copies length bytes starting at startPos. If the range runs past the array, it prints the
     * stack trace and returns null, which byteArrayToInt then reads as 0.
     */
    protected byte[] getBytes(byte[] original, int startPos, int length) {
        try {
            byte[] ret = new byte[length];
            System.arraycopy(original, startPos, ret, 0, length);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the bytes as an unsigned big-endian number: 01 2C gives 1 * 256 + 44 = 300. Null or
     * empty input yields 0, and more than four bytes would overflow the int.
     */
    protected int byteArrayToInt(byte[] value) {
        int ret = 0;
        if (value != null && value.length >= 1) {
            ret = value[0] & 0xff;
            if (value.length > 1) {
                for ( int i=1; i<value.length; i++ ){
                    ret *= 0x100;
                    ret += value[i]&0xff;
                }
            }
        }
        return ret;
    }

    //--abstract--
	//public method
    public abstract byte[] getRequestPacket();

	//protected method
    protected abstract boolean setResponsePacket(byte[] responsePacket);
}
