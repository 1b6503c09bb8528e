/*
 * Reads the bolus-average reply for opcode 0x10 into five int fields. Both request builders return
 * null. setResponse reads five consecutive two-byte values covering indices 2 through 11, in field
 * order, and the setters only overwrite those fields.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Bolus_Avg extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Review_Bolus_Avg() {
        super();
    }

    public DanaR_Packet_Review_Bolus_Avg(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x10;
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
        // Each value moves the offset on by two (2, 4, 6, 8, 10), so inserting a field means
        // shifting every later offset.
        bolusAvg03 = byteArrayToInt(getBytes(pData, 2, 2));
        bolusAvg07 = byteArrayToInt(getBytes(pData, 4, 2));
        bolusAvg14 = byteArrayToInt(getBytes(pData, 6, 2));
        bolusAvg21 = byteArrayToInt(getBytes(pData, 8, 2));
        bolusAvg28 = byteArrayToInt(getBytes(pData, 10, 2));
    }

    private int bolusAvg03;
    private int bolusAvg07;
    private int bolusAvg14;
    private int bolusAvg21;
    private int bolusAvg28;

    public int getBolusAvg03() {
        return bolusAvg03;
    }

    public int getBolusAvg07() {
        return bolusAvg07;
    }

    public int getBolusAvg14() {
        return bolusAvg14;
    }

    public int getBolusAvg21() {
        return bolusAvg21;
    }

    public int getBolusAvg28() {
        return bolusAvg28;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setBolusAvg03(int bolusAvg03) {
        this.bolusAvg03 = bolusAvg03;
    }

    public void setBolusAvg07(int bolusAvg07) {
        this.bolusAvg07 = bolusAvg07;
    }

    public void setBolusAvg14(int bolusAvg14) {
        this.bolusAvg14 = bolusAvg14;
    }

    public void setBolusAvg21(int bolusAvg21) {
        this.bolusAvg21 = bolusAvg21;
    }

    public void setBolusAvg28(int bolusAvg28) {
        this.bolusAvg28 = bolusAvg28;
    }
}
