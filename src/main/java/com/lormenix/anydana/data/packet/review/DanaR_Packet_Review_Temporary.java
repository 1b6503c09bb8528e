package com.lormenix.anydana.data.packet.review;

/**
 * Temporary basal history (opcode 0x17). The request, the responses and
 * the records are handled by DanaR_Packet_Review_Base.
 */
public class DanaR_Packet_Review_Temporary extends DanaR_Packet_Review_Base {

    public DanaR_Packet_Review_Temporary(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super(pYear, pMonth, pDay, pHour, pMin, pSec);
    }

    public DanaR_Packet_Review_Temporary(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x17;
    }
}
