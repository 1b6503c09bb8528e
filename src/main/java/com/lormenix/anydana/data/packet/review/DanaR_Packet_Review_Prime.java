package com.lormenix.anydana.data.packet.review;

/**
 * Prime history (opcode 0x13). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Prime extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Prime(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Prime(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x13;
    }
}
