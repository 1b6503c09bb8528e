/*
 * Builds the opcode 0x4A request that sends a step bolus rate and a speed, then keeps the status
 * from the reply. The rate is two bytes, low byte first from getRequest and high byte first from
 * getBtRequest, and speed is a single byte. The getters return what was last set, not what the
 * reply confirmed.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Step_Bolus_Start extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;


    private int stepBolusRate;
    private int speed;

    public DanaR_Packet_Bolus_Set_Step_Bolus_Start(int stepBolusRate, int speed) {
        super();
        this.stepBolusRate = stepBolusRate;
        this.speed = speed;
    }

    public DanaR_Packet_Bolus_Set_Step_Bolus_Start(byte[] rawData) {
        super(rawData);

    }

    @Override
    protected void init() {
        opCode = (byte) 0x4A;

    }

    @Override
    public byte[] getRequest() {
        // Three bytes: the rate in bytes 0 and 1 and the speed in byte 2. The speed keeps only its
        // low 8 bits, so 257 would be sent as 1.
        byte[] result = new byte[3];

        result[0] = (byte) (stepBolusRate & 0xff);
        result[1] = (byte) ((stepBolusRate >>> 8) & 0xff);
        result[2] = (byte) (speed & 0xff);

        return result;
    }

    @Override
    public byte[] getBtRequest() {
        byte[] result = new byte[3];
        // A rate of 500 (0x01F4) goes out here as 0x01, 0xF4.
        result[0] = (byte) ((stepBolusRate >>> 8) & 0xff);
        result[1] = (byte) (stepBolusRate & 0xff);
        result[2] = (byte) (speed & 0xff);

        return result;
    }

    @Override
    protected void setResponse(byte[] data) {
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public void setStepBolusRate(int stepBolusRate) {
        this.stepBolusRate = stepBolusRate;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getStepBolusRate() {
        return stepBolusRate;
    }

    public int getSpeed() {
        return speed;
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
