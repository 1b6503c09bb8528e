/*
 * Builds an opcode 0x66 request that writes 24 hourly basal rates to one profile, and reads back a
 * one-byte error. Both request methods put the profile byte first and then two bytes per hour.
 * getRequest writes the low byte of each rate first, while getBtRequest writes the high byte
 * first. getTotalRate and getRateArray work on the rates held for sending, not on anything parsed
 * from the reply.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

import java.util.ArrayList;

public class DanaR_Packet_Basal_Set_Profile_Basal_Rate extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;
    private int profileNumber;

    /**
     * Must hold at least 24 values before either request method runs. Values past index 23 are
     * ignored when encoding, and a null array makes encoding throw.
     */
    private int[] profileBasalRate;

    public DanaR_Packet_Basal_Set_Profile_Basal_Rate(int profileNumber, int[] profileBasalRate) {
        this.profileNumber = profileNumber;
        this.profileBasalRate = profileBasalRate;
    }
    public DanaR_Packet_Basal_Set_Profile_Basal_Rate(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x66;
    }

    @Override public byte[] getRequest() {
        byte[] request = new byte[1 + 24 * 2];

        /* 0x01 = Profile 1, 0x02 = Profile 2, 0x03 = Profile 3, 0x04 = Profile 4 */
        request[0] = (byte)(profileNumber & 0xFF);

        /* range 0 ~ 65535, low byte first
        * 0:00 Basal Rate
        * 1:00 Basal Rate
        * 2:00 Basal Rate
        * 3:00 Basal Rate
        * 4:00 Basal Rate
        * 5:00 Basal Rate
        * 6:00 Basal Rate
        * 7:00 Basal Rate
        * 8:00 Basal Rate
        * 9:00 Basal Rate
        * 10:00 Basal Rate
        * 11:00 Basal Rate
        * 12:00 Basal Rate
        * 13:00 Basal Rate
        * 14:00 Basal Rate
        * 15:00 Basal Rate
        * 16:00 Basal Rate
        * 17:00 Basal Rate
        * 18:00 Basal Rate
        * 19:00 Basal Rate
        * 20:00 Basal Rate
        * 21:00 Basal Rate
        * 22:00 Basal Rate
        * 23:00 Basal Rate */
        for(int i = 0; i < 24; ++i) {
            // Index 0 holds the profile byte, so hour i lands at indexes 2i+1 and 2i+2; a rate of
            // 300 (0x012C) is written as 0x2C then 0x01.
            request[i*2 + 1] = (byte)(profileBasalRate[i] & 0xFF);
            // Only 16 bits survive, so any rate above 65535 loses its higher bits.
            request[i*2 + 2] = (byte)((profileBasalRate[i] >>> 8) & 0xFF);
        }
        return request;
    }

    @Override protected void setResponse(byte[] msgBytes) {
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    public void setProfileNumber(int profileNumber) {
        this.profileNumber = profileNumber;
    }
    public int getProfileNumber() {
        return profileNumber;
    }

    public void setProfileBasalRate(int[] profileBasalRate) {
        this.profileBasalRate = profileBasalRate;
    }
    public int getError() {
        return error;
    }

    @Override public byte[] getBtRequest() {
        byte[] request = new byte[1 + 24 * 2];
        request[0] = (byte)(profileNumber & 0xFF);
        for(int i = 0; i < 24; ++i) {
            // Same slots as getRequest but high byte first, so 300 is sent as 0x01 then 0x2C.
            request[i*2 + 1] = (byte)((profileBasalRate[i] >>> 8) & 0xFF);
            request[i*2 + 2] = (byte)(profileBasalRate[i] & 0xFF);
        }
        return request;
    }

    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * Sums the 24 hourly values, e.g. 24 hours at 100 gives 2400. It returns 0 when the array is
     * null or not exactly 24 long, rather than summing a partial profile.
     */
    public int getTotalRate() {
        int result = 0;

        if(profileBasalRate == null || profileBasalRate.length != 24)
            return result;

        for(int i = 0; i < 24; i++)
            result += profileBasalRate[i];

        return result;
    }
    /**
     * Unlike getTotalRate, this has no null or length guard: a null array throws, and an array of
     * any length is copied in full.
     */
    public ArrayList<Integer> getRateArray() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for(int b : profileBasalRate)
            list.add(b);
        if(list.size() != profileBasalRate.length)
            return null;

        return list;
    }
}
