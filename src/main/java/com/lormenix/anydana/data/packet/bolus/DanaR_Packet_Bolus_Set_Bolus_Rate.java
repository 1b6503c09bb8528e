/*
 * Builds the request for opcode 77, carrying four rate values of two bytes each, and reads a
 * one-byte status from the reply. The same four values are encoded two ways: getRequest writes
 * each low byte first, and getBtRequest writes each high byte first. Which method is called
 * therefore decides the byte order. The setters change what either method sends next.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Bolus_Rate extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    /**
     * Only the low 16 bits of each rate are sent. Values above 65535 wrap, and a negative value is
     * sent as its two's-complement low half.
     */
    private int bolusRate01;
    private int bolusRate02;
    private int bolusRate03;
    private int bolusRate04;

    private int status;

    public DanaR_Packet_Bolus_Set_Bolus_Rate(int bolusRate01, int bolusRate02, int bolusRate03, int bolusRate04) {
        super();
        this.bolusRate01 = bolusRate01;
        this.bolusRate02 = bolusRate02;
        this.bolusRate03 = bolusRate03;
        this.bolusRate04 = bolusRate04;
    }

    public DanaR_Packet_Bolus_Set_Bolus_Rate(byte[] data) {
        super(data);
    }

    @Override
    protected void init() { opCode = 77; }

    @Override
    public byte[] getRequest() {
        // Example: a rate of 300 (0x012C) becomes 0x2C then 0x01. The array has eight bytes in
        // total.
        return new byte[] {(byte)(bolusRate01 & 0xFF), (byte)((bolusRate01 >>> 8) & 0xFF), (byte)(bolusRate02 & 0xFF), (byte)((bolusRate02 >>> 8) & 0xFF),
                (byte)(bolusRate03 & 0xFF), (byte)((bolusRate03 >>> 8) & 0xFF), (byte)(bolusRate04& 0xFF), (byte)((bolusRate04>>>8) & 0xFF)};
    }

    @Override
    public byte[] getBtRequest() {
        // The same rate of 300 becomes 0x01 then 0x2C here, the reverse of getRequest.
        return new byte[] {(byte)((bolusRate01 >>> 8) & 0xFF), (byte)(bolusRate01 & 0xFF),
                (byte)((bolusRate02 >>> 8) & 0xFF), (byte)(bolusRate02 & 0xFF),
                (byte)((bolusRate03 >>> 8) & 0xFF), (byte)(bolusRate03 & 0xFF),
                (byte)((bolusRate04 >>> 8) & 0xFF), (byte)(bolusRate04 & 0xFF)};
    }

    @Override
    protected void setResponse(final byte[] buffer) {
        // The status comes from the single byte read with offset argument 2. It stays zero until a
        // reply is parsed or setStatus is called.
        status = byteArrayToInt(getBytes(buffer, 2, 1));
    }

    public void setBolusRate01(int bolusRate01) {
        this.bolusRate01 = bolusRate01;
    }

    public void setBolusRate02(int bolusRate02) {
        this.bolusRate02 = bolusRate02;
    }

    public void setBolusRate03(int bolusRate03) {
        this.bolusRate03 = bolusRate03;
    }

    public void setBolusRate04(int bolusRate04) {
        this.bolusRate04 = bolusRate04;
    }

    public int getStatus() { return status; }

    @Override
    public void initBtResponse() { setIsResponse(true); }

    public void setStatus(int status) { this.status = status; }
}
