/*
 * Decodes a response for opCode 76 into four bolus rate values, each read as a two-byte field.
 * Setters fill the same fields without a response, and initBtResponse only sets the base-class
 * response flag.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Bolus_Rate extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int bolusRate01;
    private int bolusRate02;
    private int bolusRate03;
    private int bolusRate04;

    public DanaR_Packet_Bolus_Get_Bolus_Rate() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Bolus_Rate(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 76;
    }

    /**
     * The four fields sit back to back, so rate N starts at offset 2 + 2 × (N − 1); rate 4 covers
     * offsets 8 and 9. How the two bytes combine into one int is left to byteArrayToInt.
     */
    @Override
    protected void setResponse(byte[] data) {
        bolusRate01 = byteArrayToInt(getBytes(data, 2, 2));
        bolusRate02 = byteArrayToInt(getBytes(data, 4, 2));
        bolusRate03 = byteArrayToInt(getBytes(data, 6, 2));
        bolusRate04 = byteArrayToInt(getBytes(data, 8, 2));
    }

    public int getBolusRate01() {
        return bolusRate01;
    }

    public int getBolusRate02() {
        return bolusRate02;
    }

    public int getBolusRate03() {
        return bolusRate03;
    }

    public int getBolusRate04() {
        return bolusRate04;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    public void initBtResponse() {
        setIsResponse(true);
    }

    public void setBolusRate01(int bolusRate01) {
        this.bolusRate01 = bolusRate01;
    }

    public void setBolusRate02(int bolusRate02) {
        this.bolusRate02 = bolusRate02;
    }

    public void setBolusRate03(int bolusRate03) {
        this.bolusRate03 = bolusRate03;
    }

    public void setBolusRate04(int bolusRate04) {
        this.bolusRate04 = bolusRate04;
    }
}
