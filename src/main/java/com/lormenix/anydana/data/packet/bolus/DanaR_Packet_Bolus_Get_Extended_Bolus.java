/*
 * Holds the reply to opcode 66. setResponse decodes four integers from a received buffer into
 * fields, and the getters return them afterwards. The fields stay zero until setResponse runs, and
 * the class builds no request payload of its own.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Bolus_Get_Extended_Bolus extends DanaR_Packet_Base {

    private int error;
    private int extendedBolusRate;
    private int bolusMax;
    private int bolusIncrement;

    public DanaR_Packet_Bolus_Get_Extended_Bolus() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Extended_Bolus(byte[] data) {
        super(data);
    }

    @Override
    protected void init() { opCode = 66; }

    @Override
    protected void setResponse(final byte[] buffer) {
        // The reads sit back to back: each call's second argument is the previous call's second
        // plus third argument (2+1=3, 3+2=5, 5+2=7). The rate and the maximum are read with length
        // 2, and the rest with length 1.
        error = byteArrayToInt(getBytes(buffer, 2, 1));

        extendedBolusRate = byteArrayToInt(getBytes(buffer, 3, 2));
        bolusMax = byteArrayToInt(getBytes(buffer, 5, 2));
        bolusIncrement = byteArrayToInt(getBytes(buffer, 7, 1));
    }

    public int getError() { return error; }
    public int getExtendedBolusRate() { return extendedBolusRate; }
    public int getBolusMax() { return bolusMax; }
    public int getBolusIncrement() { return bolusIncrement; }

    @Override
    public byte[] getRequest() { return null; }
}
