/*
 * Decodes the reply for opcode 0x24 into seven int fields with getters and setters; both request
 * builders return null. The reply mixes one-, two- and four-byte widths, so setResponse reads
 * fixed offsets from index 2 through 16. Those offsets must all move together if any width
 * changes.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Get_More_Information extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Review_Get_More_Information() {
        super();
    }

    public DanaR_Packet_Review_Get_More_Information(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x24;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] pData) {
        // Two bytes each at 2 and 4, then one byte at 6, so the next field starts at 7 rather than
        // 8.
        activeInsulin = byteArrayToInt(getBytes(pData, 2, 2));
        dailyTotalRate = byteArrayToInt(getBytes(pData, 4, 2));
        extendedBolusState = byteArrayToInt(getBytes(pData, 6, 1));

        // Two two-byte values follow, at 7–8 and 9–10.
        remainMin = byteArrayToInt(getBytes(pData, 7, 2));
        remainRate = byteArrayToInt(getBytes(pData, 9, 2));

        // The only four-byte field sits at indices 11–14 and is read into an int, which puts the
        // final two-byte value at 15–16.
        lastBolusTimeMin = byteArrayToInt(getBytes(pData, 11, 4));
        lastBolusRate = byteArrayToInt(getBytes(pData, 15, 2));
    }

    private int activeInsulin;
    private int dailyTotalRate;
    private int extendedBolusState;
    private int remainMin;
    private int remainRate;
    private int lastBolusTimeMin;
    private int lastBolusRate;

    public int getActiveInsulin() {
        return activeInsulin;
    }

    public int getDailyTotalRate() {
        return dailyTotalRate;
    }

    public int getExtendedBolusState() {
        return extendedBolusState;
    }

    public int getRemainMin() {
        return remainMin;
    }

    public int getRemainRate() {
        return remainRate;
    }

    public int getLastBolusTimeMin() {
        return lastBolusTimeMin;
    }

    public int getLastBolusRate() {
        return lastBolusRate;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setActiveInsulin(int activeInsulin) {
        this.activeInsulin = activeInsulin;
    }

    public void setDailyTotalRate(int dailyTotalRate) {
        this.dailyTotalRate = dailyTotalRate;
    }

    public void setExtendedBolusState(int extendedBolusState) {
        this.extendedBolusState = extendedBolusState;
    }

    public void setRemainMin(int remainMin) {
        this.remainMin = remainMin;
    }

    public void setRemainRate(int remainRate) {
        this.remainRate = remainRate;
    }

    public void setLastBolusTimeMin(int lastBolusTimeMin) {
        this.lastBolusTimeMin = lastBolusTimeMin;
    }

    public void setLastBolusRate(int lastBolusRate) {
        this.lastBolusRate = lastBolusRate;
    }
}
