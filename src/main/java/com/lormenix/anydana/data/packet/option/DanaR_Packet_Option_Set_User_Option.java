/*
 * Builds the thirteen-byte user-option write request for opcode 0x73 and reads back a single
 * status byte. Values come from the eleven-argument constructor or from the setters, and
 * getRequest packs them in a fixed order. setResponse stores only the byte at index 2, as error.
 * The byte[] constructor assigns none of the option fields itself, and getBtRequest returns null.
 */
package com.lormenix.anydana.data.packet.option;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Option_Set_User_Option extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Option_Set_User_Option(int timeDisplayType,
                                               int buttonScrollOnOff,
                                               int beepAndAlarm,
                                               int lcdOnTimeSec,
                                               int backlightOnTimeSec,
                                               int selectedLanguage,
                                               int glucoseUnit,
                                               int shutdownHour,
                                               int lowReservoirRate,
                                               int cannulaVolume,
                                               int refillRate) {
        super();
        this.timeDisplayType = timeDisplayType;
        this.buttonScrollOnOff = buttonScrollOnOff;
        this.beepAndAlarm = beepAndAlarm;
        this.lcdOnTimeSec = lcdOnTimeSec;
        this.backlightOnTimeSec = backlightOnTimeSec;
        this.selectedLanguage = selectedLanguage;
        this.glucoseUnit = glucoseUnit;
        this.shutdownHour = shutdownHour;
        this.lowReservoirRate = lowReservoirRate;
        this.cannulaVolume = cannulaVolume;
        this.refillRate = refillRate;
    }

    public DanaR_Packet_Option_Set_User_Option(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x73;
    }

    @Override
    public byte[] getRequest() {
        // The first nine values take one byte each at indices 0–8. cannulaVolume and refillRate
        // then take two bytes each, low byte first. This is the same order as the reply parsed by
        // the Get packet at indices 2–14.
        byte[] data = new byte[13];
        // Each & 0xFF keeps only the low eight bits, so values outside 0–255 wrap: 256 is sent as
        // 0, and -1 is sent as 0xFF.
        data[0] = (byte) (timeDisplayType & 0xFF);
        data[1] = (byte) (buttonScrollOnOff & 0xFF);
        data[2] = (byte) (beepAndAlarm & 0xFF);
        data[3] = (byte) (lcdOnTimeSec & 0xFF);
        data[4] = (byte) (backlightOnTimeSec & 0xFF);
        data[5] = (byte) (selectedLanguage & 0xFF);
        data[6] = (byte) (glucoseUnit & 0xFF);
        data[7] = (byte) (shutdownHour & 0xFF);
        data[8] = (byte) (lowReservoirRate & 0xFF);
        // Example: cannulaVolume 300 (0x012C) gives data[9] = 0x2C and data[10] = 0x01. Anything
        // above 65535 loses its upper bits, so 70000 (0x11170) is sent as 0x1170, which is 4464.
        data[9] = (byte) ((cannulaVolume) & 0xFF);
        data[10] = (byte) ((cannulaVolume >>> 8) & 0xFF);
        data[11] = (byte) ((refillRate) & 0xFF);
        data[12] = (byte) ((refillRate >>> 8) & 0xFF);
        return data;
    }

    @Override
    protected void setResponse(byte[] pData) {
        // The reply's only decoded value is the byte at index 2; this class stores it without
        // interpreting it.
        error = byteArrayToInt(getBytes(pData, 2, 1));
    }

    private int error;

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

    public void setGlucoseUnit(int glucoseUnit) {
        // Unlike the Get packet's setter, this does not update Const.mGlucoseUnit.
        this.glucoseUnit = glucoseUnit;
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

    public int getError() {
        return error;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    public void setError(int error) {
        this.error = error;
    }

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

}
