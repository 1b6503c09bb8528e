/*
 * Holds the reply to opcode 65. Its six integers are filled either by setResponse decoding a
 * received buffer or by the public setters, and the getters read them back. Through
 * i_DanaR_Bt_Packet_Base it also has initBtResponse, which flags the packet as a response via the
 * inherited setIsResponse. Neither request method builds a payload.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Extended_Bolus_State extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;
    private int extendedBolusState;
    private int duration;
    private int rate;
    private int runningMin;
    private int deliveryRate;

    public DanaR_Packet_Bolus_Get_Extended_Bolus_State() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Extended_Bolus_State(byte[] data) {
        super(data);
    }

    @Override
    protected void init() { opCode = 65; }

    @Override
    protected void setResponse(final byte[] buffer) {
        // The reads run contiguously from offset 2. The error, state and duration take one byte
        // each, then the rate, running minutes and delivery rate take two bytes each, so the last
        // read ends at 9+2=11.
        error = byteArrayToInt(getBytes(buffer, 2, 1));

        extendedBolusState = byteArrayToInt(getBytes(buffer, 3, 1));
        duration = byteArrayToInt(getBytes(buffer, 4, 1));
        rate = byteArrayToInt(getBytes(buffer, 5, 2));
        runningMin = byteArrayToInt(getBytes(buffer, 7, 2));
        deliveryRate = byteArrayToInt(getBytes(buffer, 9, 2));
    }

    public int getError() { return error; }
    public int getExtendedBolusState() { return extendedBolusState; }
    public int getDuration() { return duration; }
    public int getRate() { return rate; }
    public int getRunningMin() { return runningMin; }
    public int getDeliveryRate() { return deliveryRate; }

    @Override
    public void initBtResponse() { setIsResponse(true); }

    /**
     * These setters fill the fields directly, without a buffer, so the same getters serve both
     * ways of populating the packet.
     */
    public void setError(int error) { this.error = error; }
    public void setExtendedBolusState(int extendedBolusState) { this.extendedBolusState = extendedBolusState; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setRate(int rate) { this.rate = rate; }
    public void setRunningMin(int runningMin) { this.runningMin = runningMin; }
    public void setDeliveryRate(int deliveryRate) { this.deliveryRate = deliveryRate; }


    @Override
    public byte[] getBtRequest() { return null; }

    @Override
    public byte[] getRequest() { return null; }
}
