/*
 * Requests the 24 hourly basal rates of one profile under opcode 0x65 and parses the reply into an
 * array. The int constructor sets the profile that getRequest sends as its single byte, while the
 * byte-array constructor hands a received reply to the base class for parsing. Through
 * i_Basal_Rate, getBasalRate and getRateArray both expose the parsed array, so callers can read
 * this packet the same way as the other rate-reading packet.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

import java.util.ArrayList;

public class DanaR_Packet_Basal_Get_Profile_Basal_Rate extends DanaR_Packet_Base implements i_Basal_Rate, i_DanaR_Bt_Packet_Base {

    /**
     * Starts at 0 and is only stored and returned here; nothing in this class changes it on its
     * own.
     */
    private int responseCount = 0;
    private int profileNumber;
    private int[] profileBasalRate;

    public DanaR_Packet_Basal_Get_Profile_Basal_Rate(int profileNumber) {
        this.profileNumber = profileNumber;
    }
    public DanaR_Packet_Basal_Get_Profile_Basal_Rate(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x65;
    }

    @Override public byte[] getRequest() {
        byte[] request = new byte[1];
        // Masking keeps only the low eight bits, so a profile number above 255 wraps, e.g. 257 is
        // sent as 1.
        request[0] = (byte)(profileNumber & 0xFF);
        return request;
    }

    @Override protected void setResponse(byte[] msgBytes) {

        /* range 0 ~ 65535 (Unit 0.01 U/h)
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
        * 23:00 Basal Rate
         */
        profileBasalRate = new int[24];
        // Rates start at offset 2 and take two bytes each, so hour 23 is read from offsets 48 and
        // 49 and the reply must be at least 50 bytes long.
        for(int i = 0, s = 2; i < 24; ++i, s+=2) {
            profileBasalRate[i] = byteArrayToInt(getBytes(msgBytes, s, 2));
        }
    }

    public void setProfileNumber(int profileNumber) {
        this.profileNumber = profileNumber;
    }

    public int getProfileNumber() {
        return profileNumber;
    }

    public int[] getProfileBasalRate() {
        return profileBasalRate;
    }

    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setProfileBasalRate(int[] profileBasalRate) {
        this.profileBasalRate = profileBasalRate;
    }

    public int getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(int responseCount) {
        this.responseCount = responseCount;
    }
    /**
     * Returns no payload, unlike getRequest, which sends the profile byte.
     */
    @Override public byte[] getBtRequest() {
        return null;
    }

    @Override public int[] getBasalRate() {
        return profileBasalRate;
    }

    /**
     * Boxes each hourly rate into a new list in hour order, so changing the list does not touch
     * the array; before a reply is parsed or a rate array is set, the array is null and the loop
     * throws a NullPointerException.
     */
    @Override public ArrayList<Integer> getRateArray() {
        ArrayList<Integer> list = new ArrayList<>();
        for(int b : profileBasalRate)
            list.add(b);
        if(list.size() != profileBasalRate.length)
            return null;
        return list;
    }
}
