package com.lormenix.anydana.data.packet.review;

/**
 * Blood glucose history (opcode 0x15). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Blood_Glucose extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Blood_Glucose(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Blood_Glucose(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x15;
    }
}
