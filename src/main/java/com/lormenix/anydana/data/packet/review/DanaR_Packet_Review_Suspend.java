package com.lormenix.anydana.data.packet.review;

/**
 * Suspend history (opcode 0x18). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Suspend extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Suspend(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Suspend(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x18;
    }
}
