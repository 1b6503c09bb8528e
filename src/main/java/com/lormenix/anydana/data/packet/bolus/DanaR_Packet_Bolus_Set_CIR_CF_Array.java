/*
 * Builds the opcode 0x4F request that writes fourteen values, seven cir entries followed by seven
 * cf entries, and stores the status read back from the reply. Values arrive through the field
 * constructor or the setters and are read only when getRequest or getBtRequest runs, so every
 * setter, including setGlucoseUnit, must be called before that. getRequest packs every entry low
 * byte first. getBtRequest packs only the odd-numbered pairs high byte first, and may scale the cf
 * values before packing. setResponse and setStatus are the two ways status gets filled in.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_CIR_CF_Array extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;
    private int cir01;
    private int cir02;
    private int cir03;
    private int cir04;
    private int cir05;
    private int cir06;
    private int cir07;

    private int cf01;
    private int cf02;
    private int cf03;
    private int cf04;
    private int cf05;
    private int cf06;
    private int cf07;
    /**
     * Chooses the getBtRequest branch. A value of 0, which is also the int default when
     * setGlucoseUnit is never called, sends the cf values unchanged; any other value sends them
     * multiplied by 0.18.
     */
    private int glucoseUnit;

    /**
     * Constructor for an outgoing request; glucoseUnit is not a parameter, so it stays 0 until
     * setGlucoseUnit is called.
     */
    public DanaR_Packet_Bolus_Set_CIR_CF_Array(int cir01, int cir02, int cir03, int cir04, int cir05, int cir06,
                                               int cir07, int cf01, int cf02, int cf03, int cf04, int cf05, int cf06,
                                               int cf07) {
        super();
        this.cir01 = cir01;
        this.cir02 = cir02;
        this.cir03 = cir03;
        this.cir04 = cir04;
        this.cir05 = cir05;
        this.cir06 = cir06;
        this.cir07 = cir07;
        this.cf01 = cf01;
        this.cf02 = cf02;
        this.cf03 = cf03;
        this.cf04 = cf04;
        this.cf05 = cf05;
        this.cf06 = cf06;
        this.cf07 = cf07;
    }

    /**
     * Leaves every entry and glucoseUnit at 0; the raw bytes go only to the base constructor.
     */
    public DanaR_Packet_Bolus_Set_CIR_CF_Array(byte[] rawData) {
        super(rawData);

    }

    @Override
    protected void init() {
        opCode = (byte) 0x4F;

    }

    @Override
    public byte[] getRequest() {
        // Fourteen entries at two bytes each give 28 bytes: cir01 to cir07 fill bytes 0 to 13, and
        // cf01 to cf07 fill bytes 14 to 27.
        byte[] result = new byte[28];

        // The low byte goes first, and only the low 16 bits survive: cir01 = 300 (0x012C) becomes
        // 0x2C, 0x01, while 70000 would wrap to 4464.
        result[0] = (byte) (cir01 & 0xff);
        result[1] = (byte) ((cir01 >>> 8) & 0xff);

        result[2] = (byte) (cir02 & 0xff);
        result[3] = (byte) ((cir02 >>> 8) & 0xff);

        result[4] = (byte) (cir03 & 0xff);
        result[5] = (byte) ((cir03 >>> 8) & 0xff);

        result[6] = (byte) (cir04 & 0xff);
        result[7] = (byte) ((cir04 >>> 8) & 0xff);

        result[8] = (byte) (cir05 & 0xff);
        result[9] = (byte) ((cir05 >>> 8) & 0xff);

        result[10] = (byte) (cir06 & 0xff);
        result[11] = (byte) ((cir06 >>> 8) & 0xff);

        result[12] = (byte) (cir07 & 0xff);
        result[13] = (byte) ((cir07 >>> 8) & 0xff);

        result[14] = (byte) (cf01 & 0xff);
        result[15] = (byte) ((cf01 >>> 8) & 0xff);

        result[16] = (byte) (cf02 & 0xff);
        result[17] = (byte) ((cf02 >>> 8) & 0xff);

        result[18] = (byte) (cf03 & 0xff);
        result[19] = (byte) ((cf03 >>> 8) & 0xff);

        result[20] = (byte) (cf04 & 0xff);
        result[21] = (byte) ((cf04 >>> 8) & 0xff);

        result[22] = (byte) (cf05 & 0xff);
        result[23] = (byte) ((cf05 >>> 8) & 0xff);

        result[24] = (byte) (cf06 & 0xff);
        result[25] = (byte) ((cf06 >>> 8) & 0xff);

        result[26] = (byte) (cf07 & 0xff);
        result[27] = (byte) ((cf07 >>> 8) & 0xff);

        return result;
    }

    @Override
    public byte[] getBtRequest() {
        // Four 4-byte groups, each a cir value followed by a cf value, for entries 01, 03, 05 and
        // 07; entries 02, 04 and 06 are not written into this layout.
        byte[] result = new byte[16];
        // The high byte goes first, the reverse of getRequest: cir01 = 300 gives 0x01, 0x2C.
        result[0] = (byte) ((cir01 >>> 8) & 0xff);
        result[1] = (byte) (cir01 & 0xff);
        result[4] = (byte) ((cir03 >>> 8) & 0xff);
        result[5] = (byte) (cir03 & 0xff);

        result[8] = (byte) ((cir05 >>> 8) & 0xff);
        result[9] = (byte) (cir05 & 0xff);

        result[12] = (byte) ((cir07 >>> 8) & 0xff);
        result[13] = (byte) (cir07 & 0xff);

        if (glucoseUnit == 0) {
            result[2] = (byte) ((cf01 >>> 8) & 0xff);
            result[3] = (byte) (cf01 & 0xff);

            result[6] = (byte) ((cf03 >>> 8) & 0xff);
            result[7] = (byte) (cf03 & 0xff);

            result[10] = (byte) ((cf05 >>> 8) & 0xff);
            result[11] = (byte) (cf05 & 0xff);

            result[14] = (byte) ((cf07 >>> 8) & 0xff);
            result[15] = (byte) (cf07 & 0xff);

        } else {
            // Correction factors are scaled by 0.18 for the other glucose unit
            int scaledCf01 = (int) (cf01 * 0.18);
            // The int cast truncates toward zero, so cf01 = 55 becomes 9.9 and then 9. The scaled
            // value is then split high byte first, like the cir values.
            result[2] = (byte) ((scaledCf01 >>> 8) & 0xff);
            result[3] = (byte) (scaledCf01 & 0xff);

            int scaledCf03 = (int) (cf03 * 0.18);
            result[6] = (byte) ((scaledCf03 >>> 8) & 0xff);
            result[7] = (byte) (scaledCf03 & 0xff);

            int scaledCf05 = (int) (cf05 * 0.18);
            result[10] = (byte) ((scaledCf05 >>> 8) & 0xff);
            result[11] = (byte) (scaledCf05 & 0xff);

            int scaledCf07 = (int) (cf07 * 0.18);
            result[14] = (byte) ((scaledCf07 >>> 8) & 0xff);
            result[15] = (byte) (scaledCf07 & 0xff);

        }

        return result;
    }

    @Override
    protected void setResponse(byte[] data) {
        // status is whatever byteArrayToInt returns for getBytes(data, 2, 1); this call does not
        // read the first two bytes of data.
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public void setCir01(int cir01) {
        this.cir01 = cir01;
    }

    public void setCir02(int cir02) {
        this.cir02 = cir02;
    }

    public void setCir03(int cir03) {
        this.cir03 = cir03;
    }

    public void setCir04(int cir04) {
        this.cir04 = cir04;
    }

    public void setCir05(int cir05) {
        this.cir05 = cir05;
    }

    public void setCir06(int cir06) {
        this.cir06 = cir06;
    }

    public void setCir07(int cir07) {
        this.cir07 = cir07;
    }

    public void setCf01(int cf01) {
        this.cf01 = cf01;
    }

    public void setCf02(int cf02) {
        this.cf02 = cf02;
    }

    public void setCf03(int cf03) {
        this.cf03 = cf03;
    }

    public void setCf04(int cf04) {
        this.cf04 = cf04;
    }

    public void setCf05(int cf05) {
        this.cf05 = cf05;
    }

    public void setCf06(int cf06) {
        this.cf06 = cf06;
    }

    public void setCf07(int cf07) {
        this.cf07 = cf07;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Marks this packet as a response through setIsResponse(true); it does not touch status.
     */
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setGlucoseUnit(int glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
    }
}
