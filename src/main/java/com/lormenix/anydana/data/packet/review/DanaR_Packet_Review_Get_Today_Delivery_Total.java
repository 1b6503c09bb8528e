/*
 * Models the pump command with opcode 0x26, which reports today's delivery totals as three ints.
 * setResponse fills the ints from a reply buffer and the getters expose them. The setters and
 * initBtResponse let a caller fill and mark the same object as a response without parsing bytes.
 * Neither request method builds a body.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Get_Today_Delivery_Total extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {


    private int dailyTotalRate;
    private int dailyTotalBasalRate;
    private int dailyTotalBolusRate;


    public DanaR_Packet_Review_Get_Today_Delivery_Total() {
        super();
    }

    public DanaR_Packet_Review_Get_Today_Delivery_Total(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        // Overrides the base hook that assigns the command code; 0x26 selects this command.
        opCode = 0x26;
    }

    @Override
    protected void setResponse(byte[] data) {
        // The offsets 2, 4 and 6, each with length 2, place the total, basal and bolus values in
        // that order; bytes 0 and 1 of the reply are not read here.
        dailyTotalRate = byteArrayToInt(getBytes(data, 2, 2));
        dailyTotalBasalRate = byteArrayToInt(getBytes(data, 4, 2));
        dailyTotalBolusRate = byteArrayToInt(getBytes(data, 6, 2));
    }

    public int getDailyTotalRate() {
        return dailyTotalRate;
    }
    public int getDailyTotalBasalRate() {
        return dailyTotalBasalRate;
    }
    public int getDailyTotalBolusRate() {
        return dailyTotalBolusRate;
    }

    /**
     * Marks this instance as a response through setIsResponse, for objects filled by the setters
     * rather than parsed.
     */
    public void initBtResponse(){
        setIsResponse(true);
    }

    public void setDailyTotalRate(int dailyTotalRate) {
        this.dailyTotalRate = dailyTotalRate;
    }

    public void setDailyTotalBasalRate(int dailyTotalBasalRate) {
        this.dailyTotalBasalRate = dailyTotalBasalRate;
    }

    public void setDailyTotalBolusRate(int dailyTotalBolusRate) {
        this.dailyTotalBolusRate = dailyTotalBolusRate;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }
}
