/*
 * Decodes a response for opCode 67 into an error value, step and extended bolus rates, a bolus
 * maximum and a bolus increment. The class has no setters, so all of these stay 0 until
 * setResponse runs. Unlike the other bolus packets here, it does not implement
 * i_DanaR_Bt_Packet_Base, so it has no getBtRequest or initBtResponse.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Bolus_Get_Dual_Bolus extends DanaR_Packet_Base {

    private int error = 0;
    private int stepBolusRate = 0;
    private int extendedBolusRate = 0;
    private int bolusMax = 0;
    private int bolusIncrement = 0;


    public DanaR_Packet_Bolus_Get_Dual_Bolus() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Dual_Bolus(byte[] data) {
        super(data);
    }

    protected void init() {
        opCode = 67;
    }

    /**
     * The layout is an error byte at 2, three two-byte fields at 3, 5 and 7, then a one-byte
     * increment at 9.
     */
    protected void setResponse(byte[] data) {
        error = byteArrayToInt(getBytes(data, 2, 1));
        stepBolusRate = byteArrayToInt(getBytes(data, 3, 2));
        extendedBolusRate = byteArrayToInt(getBytes(data, 5, 2));
        bolusMax = byteArrayToInt(getBytes(data, 7, 2));
        bolusIncrement = byteArrayToInt(getBytes(data, 9, 1));
    }

    public int getError() {
        return error;
    }

    public int getStepBolusRate() {
        return stepBolusRate;
    }

    public int getExtendedBolusRate() {
        return extendedBolusRate;
    }

    public int getBolusMax() {
        return bolusMax;
    }

    public int getBolusIncrement() {
        return bolusIncrement;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }
}
