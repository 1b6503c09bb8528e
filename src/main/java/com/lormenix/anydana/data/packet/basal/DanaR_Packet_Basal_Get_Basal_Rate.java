package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

import java.util.ArrayList;

/**
 * Reply-only packet (opcode 0x67) holding the basal max, the increment and 24 hourly rates.
 */
public class DanaR_Packet_Basal_Get_Basal_Rate extends DanaR_Packet_Base implements i_Basal_Rate, i_DanaR_Bt_Packet_Base {

    private int basalMax;
    private int basalIncrement;
    private int[] basalRate;

    public DanaR_Packet_Basal_Get_Basal_Rate() { }
    public DanaR_Packet_Basal_Get_Basal_Rate(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x67;
    }

    @Override protected void setResponse(byte[] msgBytes) {

        /* range 0 ~ 65535 (Unit 0.01 U/h)
        * day Basal Max

        * 0.05 step 45.00 U/h
        * 0.01 step 0.50 U/h */
        basalMax = byteArrayToInt(getBytes(msgBytes, 2, 2));

        /* range 0 ~ 2 (8 bits)
            0 = 0.01 U/h, 1 = 0.05 U/h, 2 = 0.10 U/h; kept in hundredths, as the editors add it to the rates */
        basalIncrement = new int[] {1, 5, 10}[byteArrayToInt(getBytes(msgBytes, 4, 1))];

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
        basalRate = new int[24];
        // The rates start at offset 5, right after the 1-byte increment, and take 2 bytes each.
        // Hour 0 sits at 5-6 and hour 23 at 51-52, so the reply needs at least 53 bytes.
        for (int i = 0, s = 5; i < 24; ++i, s += 1 + 1) {
            basalRate[i] = byteArrayToInt(getBytes(msgBytes, s, 2));
        }
    }

    @Override public byte[] getRequest() {
        return null;
    }
    public int getBasalMax() {
        return basalMax;
    }
    public int getBasalIncrement() {
        return basalIncrement;
    }
    public int[] getBasalRate() {
        return basalRate;
    }

    /**
     * Boxes basalRate into a new list. basalRate must already be set by a parsed reply or by
     * setBasalRate, or the loop throws NullPointerException.
     */
    public ArrayList<Integer> getRateArray() {
        ArrayList<Integer> list = new ArrayList<>();
        for(int b : basalRate)
            list.add(b);

        if(list.size() != basalRate.length)
            return null;
        return list;
    }

    @Override public byte[] getBtRequest() {
        return null;
    }
    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setBasalMax(int basalMax) {
        this.basalMax = basalMax;
    }

    public void setBasalIncrement(int basalIncrement) {
        this.basalIncrement = basalIncrement;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getBasalRate and
     * getRateArray.
     */
    public void setBasalRate(int[] basalRate) {
        this.basalRate = basalRate;
    }
}
