package com.lormenix.anydana.data.packet.review;

/**
 * All history, every type mixed (opcode 0x1F). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_All_History extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_All_History(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_All_History(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x1F;
    }
}
