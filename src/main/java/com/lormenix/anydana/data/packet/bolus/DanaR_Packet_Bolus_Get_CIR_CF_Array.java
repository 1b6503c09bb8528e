/*
 * Decodes a response for opCode 78 into a language value, a glucose unit, and two seven-entry
 * tables named cir and cf. setResponse reads the two one-byte settings at offsets 2 and 3, then
 * fourteen two-byte fields back to back from offset 4 to 31. The glucose unit is also written to
 * the global Const.mGlucoseUnit, both on parse and through setGlucoseUnit. Other code reading that
 * global therefore sees the unit from the latest write. The calculation-information packet writes
 * the same global, and whichever write runs last wins.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_CIR_CF_Array extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {
    private int language;
    private int glucoseUnit;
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


    public DanaR_Packet_Bolus_Get_CIR_CF_Array() {
        super();
    }

    public DanaR_Packet_Bolus_Get_CIR_CF_Array(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 78;
    }

    /**
     * The cir entries start at offset 4 and the cf entries at offset 18, each two bytes wide. So
     * cir N sits at 4 + 2 × (N − 1) and cf N at 18 + 2 × (N − 1): cir07 lands at 16, and cf07 at
     * 30, ending the layout at offset 31.
     */
    @Override
    protected void setResponse(byte[] data) {
        language = byteArrayToInt(getBytes(data, 2, 1));
        glucoseUnit = byteArrayToInt(getBytes(data, 3, 1));
        // Publishes the unit globally as soon as it is read, before either table is decoded.
        Const.mGlucoseUnit = glucoseUnit;
        cir01 = byteArrayToInt(getBytes(data, 4, 2));
        cir02 = byteArrayToInt(getBytes(data, 6, 2));
        cir03 = byteArrayToInt(getBytes(data, 8, 2));
        cir04 = byteArrayToInt(getBytes(data, 10, 2));
        cir05 = byteArrayToInt(getBytes(data, 12, 2));
        cir06 = byteArrayToInt(getBytes(data, 14, 2));
        cir07 = byteArrayToInt(getBytes(data, 16, 2));
        cf01 = byteArrayToInt(getBytes(data, 18, 2));
        cf02 = byteArrayToInt(getBytes(data, 20, 2));
        cf03 = byteArrayToInt(getBytes(data, 22, 2));
        cf04 = byteArrayToInt(getBytes(data, 24, 2));
        cf05 = byteArrayToInt(getBytes(data, 26, 2));
        cf06 = byteArrayToInt(getBytes(data, 28, 2));
        cf07 = byteArrayToInt(getBytes(data, 30, 2));
    }

    public int getLanguage() {
        return language;
    }

    public int getGlucoseUnit() {
        return glucoseUnit;
    }

    public int getCir01() {
        return cir01;
    }

    public int getCir02() {
        return cir02;
    }

    public int getCir03() {
        return cir03;
    }

    public int getCir04() {
        return cir04;
    }

    public int getCir05() {
        return cir05;
    }

    public int getCir06() {
        return cir06;
    }

    public int getCir07() {
        return cir07;
    }

    public int getCf01() {
        return cf01;
    }

    public int getCf02() {
        return cf02;
    }

    public int getCf03() {
        return cf03;
    }

    public int getCf04() {
        return cf04;
    }

    public int getCf05() {
        return cf05;
    }

    public int getCf06() {
        return cf06;
    }

    public int getCf07() {
        return cf07;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    public void initBtResponse() {
        setIsResponse(true);
    }

    /**
     * Plain field setters, apart from setGlucoseUnit below; none of them checks its input.
     */
    public void setLanguage(int language) {
        this.language = language;
    }

    /**
     * Unlike the other setters, this one reaches beyond the instance: it changes
     * Const.mGlucoseUnit for all code that reads it.
     */
    public void setGlucoseUnit(int glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
        Const.mGlucoseUnit = glucoseUnit;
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
}
