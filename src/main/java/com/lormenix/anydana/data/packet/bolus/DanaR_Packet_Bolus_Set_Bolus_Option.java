/*
 * Builds the request for opcode 81 and reads back a one-byte status from the reply. The request
 * carries three option values and four start/end time windows, each given as hour and minute. The
 * 19-argument constructor or the setters fill the fields, getRequest packs them one byte each in
 * constructor order, and setResponse later stores the status. The byte[] constructor assigns none
 * of the option fields, so they keep their default of zero unless setters are called.
 * initBtResponse marks the packet as a response, and getBtRequest supplies no payload.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Bolus_Option extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base  {

    /**
     * Each field below is sent as a single byte, so only 0 to 255 pass through unchanged. Larger
     * or negative values are cut to their low eight bits.
     */
    private int extendedBolusOptionOnOff;
    private int bolusCalculationOption;
    private int missedBolusConfig;
    /**
     * Four windows follow, numbered 01 to 04. Each is four fields in the order start hour, start
     * minute, end hour, end minute, and getRequest keeps that order.
     */
    private int missedBolus01StartHour;
    private int missedBolus01StartMin;
    private int missedBolus01EndHour;
    private int missedBolus01EndMin;
    private int missedBolus02StartHour;
    private int missedBolus02StartMin;
    private int missedBolus02EndHour;
    private int missedBolus02EndMin;
    private int missedBolus03StartHour;
    private int missedBolus03StartMin;
    private int missedBolus03EndHour;
    private int missedBolus03EndMin;
    private int missedBolus04StartHour;
    private int missedBolus04StartMin;
    private int missedBolus04EndHour;
    private int missedBolus04EndMin;

    /**
     * Filled from the reply and never included in getRequest's array.
     */
    private int status;

    /**
     * The parameter order is the wire order: the arguments appear in getRequest's array in exactly
     * this sequence, so reordering the parameters reorders the payload.
     */
    public DanaR_Packet_Bolus_Set_Bolus_Option(int extendedBolusOptionOnOff,
                                               int bolusCalculationOption,
                                               int missedBolusConfig,
                                               int missedBolus01StartHour,
                                               int missedBolus01StartMin,
                                               int missedBolus01EndHour,
                                               int missedBolus01EndMin,
                                               int missedBolus02StartHour,
                                               int missedBolus02StartMin,
                                               int missedBolus02EndHour,
                                               int missedBolus02EndMin,
                                               int missedBolus03StartHour,
                                               int missedBolus03StartMin,
                                               int missedBolus03EndHour,
                                               int missedBolus03EndMin,
                                               int missedBolus04StartHour,
                                               int missedBolus04StartMin,
                                               int missedBolus04EndHour,
                                               int missedBolus04EndMin) {
        // Runs the no-argument base constructor before the fields are assigned. No value is
        // checked, so an out-of-range hour or minute goes straight into the payload.
        super();
        this.extendedBolusOptionOnOff = extendedBolusOptionOnOff;
        this.bolusCalculationOption = bolusCalculationOption;
        this.missedBolusConfig = missedBolusConfig;
        this.missedBolus01StartHour = missedBolus01StartHour;
        this.missedBolus01StartMin = missedBolus01StartMin;
        this.missedBolus01EndHour = missedBolus01EndHour;
        this.missedBolus01EndMin = missedBolus01EndMin;
        this.missedBolus02StartHour = missedBolus02StartHour;
        this.missedBolus02StartMin = missedBolus02StartMin;
        this.missedBolus02EndHour = missedBolus02EndHour;
        this.missedBolus02EndMin = missedBolus02EndMin;
        this.missedBolus03StartHour = missedBolus03StartHour;
        this.missedBolus03StartMin = missedBolus03StartMin;
        this.missedBolus03EndHour = missedBolus03EndHour;
        this.missedBolus03EndMin = missedBolus03EndMin;
        this.missedBolus04StartHour = missedBolus04StartHour;
        this.missedBolus04StartMin = missedBolus04StartMin;
        this.missedBolus04EndHour = missedBolus04EndHour;
        this.missedBolus04EndMin = missedBolus04EndMin;
    }

    /**
     * Used for a received packet. This path assigns none of the option fields, so they stay zero
     * unless the setters are called.
     */
    public DanaR_Packet_Bolus_Set_Bolus_Option(byte[] data) {
        super(data);
    }

    /**
     * Opcode 81 goes into the inherited opCode field. The array that getRequest returns holds only
     * the body, not the opcode.
     */
    @Override
    protected void init() { opCode = 81; }

    @Override
    public byte[] getRequest() {
        // Produces exactly 19 bytes. Masking with 0xFF keeps the low eight bits before the cast,
        // so 23 stays 23, 300 becomes 44, and -1 becomes 0xFF (read back as -1 in a signed Java
        // byte).
        return new byte[] {(byte)(extendedBolusOptionOnOff & 0xFF), (byte)(bolusCalculationOption & 0xFF),
                (byte)(missedBolusConfig & 0xFF), (byte)(missedBolus01StartHour & 0xFF), (byte)(missedBolus01StartMin & 0xFF),
                (byte)(missedBolus01EndHour & 0xFF), (byte)(missedBolus01EndMin & 0xFF), (byte)(missedBolus02StartHour & 0xFF),
                (byte)(missedBolus02StartMin & 0xFF), (byte)(missedBolus02EndHour & 0xFF), (byte)(missedBolus02EndMin & 0xFF),
                (byte)(missedBolus03StartHour & 0xFF), (byte)(missedBolus03StartMin & 0xFF), (byte)(missedBolus03EndHour & 0xFF),
                (byte)(missedBolus03EndMin & 0xFF), (byte)(missedBolus04StartHour & 0xFF), (byte)(missedBolus04StartMin & 0xFF),
                (byte)(missedBolus04EndHour & 0xFF), (byte)(missedBolus04EndMin & 0xFF)};
    }

    @Override
    protected void setResponse(final byte[] buffer) {
        // The status is the single byte read with offset argument 2, the same position the other
        // reply packets use for their error code.
        status = byteArrayToInt(getBytes(buffer, 2, 1));
    }

    /**
     * The setters change what the next getRequest call sends, so single fields can be adjusted
     * after construction.
     */
    public void setExtendedBolusOptionOnOff(int extendedBolusOptionOnOff) {
        this.extendedBolusOptionOnOff = extendedBolusOptionOnOff;
    }

    public void setBolusCalculationOption(int bolusCalculationOption) {
        this.bolusCalculationOption = bolusCalculationOption;
    }

    /**
     * missedBolusConfig sits third in the payload, after the two option values.
     */
    public void setMissedBolusConfig(int missedBolusConfig) {
        this.missedBolusConfig = missedBolusConfig;
    }

    public void setMissedBolus01StartHour(int missedBolus01StartHour) {
        this.missedBolus01StartHour = missedBolus01StartHour;
    }

    public void setMissedBolus01StartMin(int missedBolus01StartMin) {
        this.missedBolus01StartMin = missedBolus01StartMin;
    }

    public void setMissedBolus01EndHour(int missedBolus01EndHour) {
        this.missedBolus01EndHour = missedBolus01EndHour;
    }

    public void setMissedBolus01EndMin(int missedBolus01EndMin) {
        this.missedBolus01EndMin = missedBolus01EndMin;
    }

    public void setMissedBolus02StartHour(int missedBolus02StartHour) {
        this.missedBolus02StartHour = missedBolus02StartHour;
    }

    public void setMissedBolus02StartMin(int missedBolus02StartMin) {
        this.missedBolus02StartMin = missedBolus02StartMin;
    }

    public void setMissedBolus02EndHour(int missedBolus02EndHour) {
        this.missedBolus02EndHour = missedBolus02EndHour;
    }

    public void setMissedBolus02EndMin(int missedBolus02EndMin) {
        this.missedBolus02EndMin = missedBolus02EndMin;
    }

    public void setMissedBolus03StartHour(int missedBolus03StartHour) {
        this.missedBolus03StartHour = missedBolus03StartHour;
    }

    public void setMissedBolus03StartMin(int missedBolus03StartMin) {
        this.missedBolus03StartMin = missedBolus03StartMin;
    }

    public void setMissedBolus03EndHour(int missedBolus03EndHour) {
        this.missedBolus03EndHour = missedBolus03EndHour;
    }

    public void setMissedBolus03EndMin(int missedBolus03EndMin) {
        this.missedBolus03EndMin = missedBolus03EndMin;
    }

    public void setMissedBolus04StartHour(int missedBolus04StartHour) {
        this.missedBolus04StartHour = missedBolus04StartHour;
    }

    public void setMissedBolus04StartMin(int missedBolus04StartMin) {
        this.missedBolus04StartMin = missedBolus04StartMin;
    }

    public void setMissedBolus04EndHour(int missedBolus04EndHour) {
        this.missedBolus04EndHour = missedBolus04EndHour;
    }

    public void setMissedBolus04EndMin(int missedBolus04EndMin) {
        this.missedBolus04EndMin = missedBolus04EndMin;
    }

    /**
     * Zero until setResponse parses a reply or setStatus is called.
     */
    public int getStatus() { return status; }

    /**
     * Flags the packet as a response through the inherited setIsResponse. It does not change
     * status or any option field.
     */
    @Override
    public void initBtResponse() { setIsResponse(true); }

    public void setStatus(int status) { this.status = status; }

    /**
     * The getters return the values as stored, before getRequest applies its 0xFF mask, so they
     * can differ from the bytes actually sent.
     */
    public int getExtendedBolusOptionOnOff() {
        return extendedBolusOptionOnOff;
    }

    public int getBolusCalculationOption() {
        return bolusCalculationOption;
    }

    public int getMissedBolusConfig() {
        return missedBolusConfig;
    }

    public int getMissedBolus01StartHour() {
        return missedBolus01StartHour;
    }

    public int getMissedBolus01StartMin() {
        return missedBolus01StartMin;
    }

    public int getMissedBolus01EndHour() {
        return missedBolus01EndHour;
    }

    public int getMissedBolus01EndMin() {
        return missedBolus01EndMin;
    }

    public int getMissedBolus02StartHour() {
        return missedBolus02StartHour;
    }

    public int getMissedBolus02StartMin() {
        return missedBolus02StartMin;
    }

    public int getMissedBolus02EndHour() {
        return missedBolus02EndHour;
    }

    public int getMissedBolus02EndMin() {
        return missedBolus02EndMin;
    }

    public int getMissedBolus03StartHour() {
        return missedBolus03StartHour;
    }

    public int getMissedBolus03StartMin() {
        return missedBolus03StartMin;
    }

    public int getMissedBolus03EndHour() {
        return missedBolus03EndHour;
    }

    public int getMissedBolus03EndMin() {
        return missedBolus03EndMin;
    }

    public int getMissedBolus04StartHour() {
        return missedBolus04StartHour;
    }

    public int getMissedBolus04StartMin() {
        return missedBolus04StartMin;
    }

    public int getMissedBolus04EndHour() {
        return missedBolus04EndHour;
    }

    public int getMissedBolus04EndMin() {
        return missedBolus04EndMin;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }
}
