package com.lormenix.anydana.data.packet.review;

/**
 * Carbohydrate history (opcode 0x16). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Carbohydrate extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Carbohydrate(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Carbohydrate(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x16;
    }
}
