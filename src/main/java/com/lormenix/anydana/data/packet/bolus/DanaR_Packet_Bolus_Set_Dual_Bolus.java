/*
 * Builds the opcode 0x48 request carrying a step bolus rate, an extended bolus rate and an
 * extended bolus duration, and keeps the status from the reply. Both serializers emit the same
 * five fields in the same order. They differ only in the byte order of the two 16-bit rates:
 * getRequest puts the low byte first and getBtRequest the high byte first. Setters change fields
 * that are read only at serialization time.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Dual_Bolus extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;
    private int stepBolusRate;
    private int extendedBolusRate;
    private int extendedBolusDuration;

    public DanaR_Packet_Bolus_Set_Dual_Bolus(int stepBolusRate, int extendedBolusRate, int extendedBolusDuration) {
        super();
        this.stepBolusRate = stepBolusRate;
        this.extendedBolusRate = extendedBolusRate;
        this.extendedBolusDuration = extendedBolusDuration;
    }

    public DanaR_Packet_Bolus_Set_Dual_Bolus(byte[] rawData) {
        super(rawData);

    }

    @Override
    protected void init() {
        opCode = (byte) 0x48;

    }

    @Override
    public byte[] getRequest() {
        // Two 16-bit rates plus one byte for the duration make five bytes. The duration keeps only
        // its low 8 bits, so 300 would be sent as 44.
        byte[] result = new byte[5];
        result[0] = (byte) (stepBolusRate & 0xff);
        result[1] = (byte) ((stepBolusRate >>> 8) & 0xff);
        result[2] = (byte) (extendedBolusRate & 0xff);
        result[3] = (byte) ((extendedBolusRate >>> 8) & 0xff);
        result[4] = (byte) (extendedBolusDuration & 0xff);

        return result;
    }

    @Override
    public byte[] getBtRequest() {
        byte[] result = new byte[5];
        // stepBolusRate = 1000 (0x03E8) is sent as 0x03, 0xE8 here and as 0xE8, 0x03 by
        // getRequest.
        result[0] = (byte) ((stepBolusRate >>> 8) & 0xff);
        result[1] = (byte) (stepBolusRate & 0xff);
        result[2] = (byte) ((extendedBolusRate >>> 8) & 0xff);
        result[3] = (byte) (extendedBolusRate & 0xff);
        result[4] = (byte) (extendedBolusDuration & 0xff);

        return result;
    }

    @Override
    protected void setResponse(byte[] data) {
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public void setStepBolusRate(int stepBolusRate) {
        this.stepBolusRate = stepBolusRate;
    }

    public int getStepBolusRate() {
        return stepBolusRate;
    }

    public void setExtendedBolusRate(int extendedBolusRate) {
        this.extendedBolusRate = extendedBolusRate;
    }

    public void setExtendedBolusDuration(int extendedBolusDuration) {
        this.extendedBolusDuration = extendedBolusDuration;
    }

    public int getStatus() {
        return status;
    }

    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
