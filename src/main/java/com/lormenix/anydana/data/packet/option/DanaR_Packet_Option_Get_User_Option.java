/*
 * Decodes the pump's user-option reply into sixteen int fields, and init assigns opcode 0x72. Both
 * request builders return null, so this packet's work is in setResponse. setResponse reads fixed
 * offsets from index 2 through 19 and also copies the glucose unit into the static
 * Const.mGlucoseUnit. The first eleven values use the same order and widths that
 * DanaR_Packet_Option_Set_User_Option.getRequest writes, starting at index 2 here instead of index
 * 0.
 */
package com.lormenix.anydana.data.packet.option;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Option_Get_User_Option extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Option_Get_User_Option() {
        super();
    }

    public DanaR_Packet_Option_Get_User_Option(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x72;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] pData) {
        // Parsing starts at index 2 and leaves indices 0 and 1 unread here; each value below is
        // one byte except cannulaVolume and refillRate.
        timeDisplayType = byteArrayToInt(getBytes(pData, 2, 1));
        buttonScrollOnOff = byteArrayToInt(getBytes(pData, 3, 1));
        beepAndAlarm = byteArrayToInt(getBytes(pData, 4, 1));
        lcdOnTimeSec = byteArrayToInt(getBytes(pData, 5, 1));
        backlightOnTimeSec = byteArrayToInt(getBytes(pData, 6, 1));
        selectedLanguage = byteArrayToInt(getBytes(pData, 7, 1));
        glucoseUnit = byteArrayToInt(getBytes(pData, 8, 1));
        // The unit is also published to the static Const.mGlucoseUnit, so each parse of this reply
        // changes state shared beyond this packet instance.
        Const.mGlucoseUnit = glucoseUnit;
        shutdownHour = byteArrayToInt(getBytes(pData, 9, 1));
        lowReservoirRate = byteArrayToInt(getBytes(pData, 10, 1));
        // cannulaVolume spans indices 11–12 and refillRate spans 13–14 as two-byte values, which
        // is why the selectable languages begin at 15 rather than 13.
        cannulaVolume = byteArrayToInt(getBytes(pData, 11, 2));
        refillRate = byteArrayToInt(getBytes(pData, 13, 2));
        // The five bytes at 15–19 are not part of the thirteen-byte request built by the Set
        // packet, so they can be read but are never written back through it.
        selectableLanguage1 = byteArrayToInt(getBytes(pData, 15, 1));
        selectableLanguage2 = byteArrayToInt(getBytes(pData, 16, 1));
        selectableLanguage3 = byteArrayToInt(getBytes(pData, 17, 1));
        selectableLanguage4 = byteArrayToInt(getBytes(pData, 18, 1));
        selectableLanguage5 = byteArrayToInt(getBytes(pData, 19, 1));
    }

    /**
     * These fields stay 0 until setResponse or a setter assigns them.
     */
    private int timeDisplayType;
    private int buttonScrollOnOff;
    private int beepAndAlarm;
    private int lcdOnTimeSec;
    private int backlightOnTimeSec;
    private int selectedLanguage;
    private int glucoseUnit;
    private int shutdownHour;
    private int lowReservoirRate;
    private int cannulaVolume;
    private int refillRate;
    private int selectableLanguage1;
    private int selectableLanguage2;
    private int selectableLanguage3;
    private int selectableLanguage4;
    private int selectableLanguage5;

    public int getTimeDisplayType() {
        return timeDisplayType;
    }

    public int getButtonScrollOnOff() {
        return buttonScrollOnOff;
    }

    public int getBeepAndAlarm() {
        return beepAndAlarm;
    }

    public int getLcdOnTimeSec() {
        return lcdOnTimeSec;
    }

    public int getBacklightOnTimeSec() {
        return backlightOnTimeSec;
    }

    public int getSelectedLanguage() {
        return selectedLanguage;
    }

    public int getGlucoseUnit() {
        return glucoseUnit;
    }

    public int getShutdownHour() {
        return shutdownHour;
    }

    public int getLowReservoirRate() {
        return lowReservoirRate;
    }

    public int getCannulaVolume() {
        return cannulaVolume;
    }

    public int getRefillRate() {
        return refillRate;
    }

    public int getSelectableLanguage1() {
        return selectableLanguage1;
    }

    public int getSelectableLanguage2() {
        return selectableLanguage2;
    }

    public int getSelectableLanguage3() {
        return selectableLanguage3;
    }

    public int getSelectableLanguage4() {
        return selectableLanguage4;
    }

    public int getSelectableLanguage5() {
        return selectableLanguage5;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setTimeDisplayType(int timeDisplayType) {
        this.timeDisplayType = timeDisplayType;
    }

    public void setButtonScrollOnOff(int buttonScrollOnOff) {
        this.buttonScrollOnOff = buttonScrollOnOff;
    }

    public void setBeepAndAlarm(int beepAndAlarm) {
        this.beepAndAlarm = beepAndAlarm;
    }

    public void setLcdOnTimeSec(int lcdOnTimeSec) {
        this.lcdOnTimeSec = lcdOnTimeSec;
    }

    public void setBacklightOnTimeSec(int backlightOnTimeSec) {
        this.backlightOnTimeSec = backlightOnTimeSec;
    }

    public void setSelectedLanguage(int selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    /**
     * Like setResponse, this also writes Const.mGlucoseUnit, so changing the unit on one packet
     * instance changes the shared static value too.
     */
    public void setGlucoseUnit(int glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
        Const.mGlucoseUnit = glucoseUnit;
    }

    public void setShutdownHour(int shutdownHour) {
        this.shutdownHour = shutdownHour;
    }

    public void setLowReservoirRate(int lowReservoirRate) {
        this.lowReservoirRate = lowReservoirRate;
    }

    public void setCannulaVolume(int cannulaVolume) {
        this.cannulaVolume = cannulaVolume;
    }

    public void setRefillRate(int refillRate) {
        this.refillRate = refillRate;
    }

    public void setSelectableLanguage1(int selectableLanguage1) {
        this.selectableLanguage1 = selectableLanguage1;
    }

    public void setSelectableLanguage2(int selectableLanguage2) {
        this.selectableLanguage2 = selectableLanguage2;
    }

    public void setSelectableLanguage3(int selectableLanguage3) {
        this.selectableLanguage3 = selectableLanguage3;
    }

    public void setSelectableLanguage4(int selectableLanguage4) {
        this.selectableLanguage4 = selectableLanguage4;
    }

    public void setSelectableLanguage5(int selectableLanguage5) {
        this.selectableLanguage5 = selectableLanguage5;
    }
}
