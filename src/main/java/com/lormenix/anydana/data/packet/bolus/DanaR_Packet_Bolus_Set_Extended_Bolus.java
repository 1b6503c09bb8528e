/*
 * Builds the opcode 0x47 request that carries an extended bolus rate and duration, and stores the
 * status read from the reply. The rate goes out as two bytes, low byte first from getRequest and
 * high byte first from getBtRequest. The duration is a single byte in both.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Extended_Bolus extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;
    private int extendedBolusRate;
    private int extendedBolusDuration;

    public DanaR_Packet_Bolus_Set_Extended_Bolus(int extendedBolusRate, int extendedBolusDuration) {
        super();

        this.extendedBolusRate = extendedBolusRate;
        this.extendedBolusDuration = extendedBolusDuration;
    }

    public DanaR_Packet_Bolus_Set_Extended_Bolus(byte[] rawData) {
        super(rawData);

    }

    @Override
    protected void init() {
        opCode = (byte) 0x47;

    }

    @Override
    public byte[] getRequest() {
        // The rate fills bytes 0 and 1 and the duration fills byte 2. A rate above 0xFFFF or a
        // duration above 0xFF loses its upper bits, so a duration of 256 is sent as 0.
        byte[] result = new byte[3];

        result[0] = (byte) (extendedBolusRate & 0xff);
        result[1] = (byte) ((extendedBolusRate >>> 8) & 0xff);
        result[2] = (byte) (extendedBolusDuration & 0xff);

        return result;
    }

    @Override
    public byte[] getBtRequest() {
        byte[] result = new byte[3];

        // Same layout as getRequest, with the rate's two bytes swapped.
        result[0] = (byte) ((extendedBolusRate >>> 8) & 0xff);
        result[1] = (byte) (extendedBolusRate & 0xff);
        result[2] = (byte) (extendedBolusDuration & 0xff);

        return result;
    }

    @Override
    protected void setResponse(byte[] data) {
        status = byteArrayToInt(getBytes(data, 2, 1));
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
