package com.lormenix.anydana.data.packet.review;

/**
 * Basal-hour history (opcode 0x1A). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Basal extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Basal(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Basal(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x1A;
    }
}
