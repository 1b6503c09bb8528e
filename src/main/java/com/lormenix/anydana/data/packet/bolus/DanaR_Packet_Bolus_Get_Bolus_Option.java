/*
 * Decodes a response for opCode 80 into bolus option settings: an extended-bolus on/off value, a
 * bolus calculation option, a missed-bolus config value and four missed-bolus time windows, each
 * given as start hour, start minute, end hour and end minute. setResponse reads one-byte fields at
 * consecutive offsets 2 through 20, and the setters let callers fill the same values without a
 * response. Every missed-bolus value is written twice, once to the instance field and once to a
 * matching static lastMissedBolus field. The statics therefore hold whatever was parsed or set
 * most recently by any instance, while the extended-bolus and calculation options have no static
 * copy.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Bolus_Option extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    /**
     * Static mirrors of the missed-bolus config and windows, shared by all instances and readable
     * without holding a packet. They start at 0 until a response is parsed or a setter runs, and a
     * later instance overwrites what an earlier one stored.
     */
    public static int lastMissedBolus01EndHour = 0;
    public static int lastMissedBolus01EndMin = 0;
    public static int lastMissedBolus01StartHour = 0;
    public static int lastMissedBolus01StartMin = 0;
    public static int lastMissedBolus02EndHour = 0;
    public static int lastMissedBolus02EndMin = 0;
    public static int lastMissedBolus02StartHour = 0;
    public static int lastMissedBolus02StartMin = 0;
    public static int lastMissedBolus03EndHour = 0;
    public static int lastMissedBolus03EndMin = 0;
    public static int lastMissedBolus03StartHour = 0;
    public static int lastMissedBolus03StartMin = 0;
    public static int lastMissedBolus04EndHour = 0;
    public static int lastMissedBolus04EndMin = 0;
    public static int lastMissedBolus04StartHour = 0;
    public static int lastMissedBolus04StartMin = 0;
    public static int lastMissedBolusConfig = 0;
    /**
     * Per-instance values returned by the getters; unlike the statics above, they reflect only
     * this packet's own response or setter calls.
     */
    private int bolusCalculationOption;
    private int extendedBolusOptionOnOff;
    private int missedBolus01EndHour;
    private int missedBolus01EndMin;
    private int missedBolus01StartHour;
    private int missedBolus01StartMin;
    private int missedBolus02EndHour;
    private int missedBolus02EndMin;
    private int missedBolus02StartHour;
    private int missedBolus02StartMin;
    private int missedBolus03EndHour;
    private int missedBolus03EndMin;
    private int missedBolus03StartHour;
    private int missedBolus03StartMin;
    private int missedBolus04EndHour;
    private int missedBolus04EndMin;
    private int missedBolus04StartHour;
    private int missedBolus04StartMin;
    private int missedBolusConfig;


    public DanaR_Packet_Bolus_Get_Bolus_Option() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Bolus_Option(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 80;
    }

    /**
     * Decodes the body one byte per field, starting at offset 2 and moving up by one for each
     * value; the bytes before offset 2 are not read here. Each missed-bolus window takes four
     * bytes in start hour, start minute, end hour, end minute order, so window N begins at offset
     * 5 + 4 × (N − 1): window 3 starts at 13, and window 4 ends at 20.
     */
    @Override
    protected void setResponse(byte[] data) {
        extendedBolusOptionOnOff = byteArrayToInt(getBytes(data, 2, 1));
        bolusCalculationOption = byteArrayToInt(getBytes(data, 3, 1));
        // The chained assignment stores the decoded value in the instance field first and then
        // copies that same value into the static, so both agree right after a parse.
        lastMissedBolusConfig = missedBolusConfig = byteArrayToInt(getBytes(data, 4, 1));
        lastMissedBolus01StartHour = missedBolus01StartHour = byteArrayToInt(getBytes(data, 5, 1));
        lastMissedBolus01StartMin = missedBolus01StartMin = byteArrayToInt(getBytes(data, 6, 1));
        lastMissedBolus01EndHour = missedBolus01EndHour = byteArrayToInt(getBytes(data, 7, 1));
        lastMissedBolus01EndMin = missedBolus01EndMin = byteArrayToInt(getBytes(data, 8, 1));
        lastMissedBolus02StartHour = missedBolus02StartHour = byteArrayToInt(getBytes(data, 9, 1));
        lastMissedBolus02StartMin = missedBolus02StartMin = byteArrayToInt(getBytes(data, 10, 1));
        lastMissedBolus02EndHour = missedBolus02EndHour = byteArrayToInt(getBytes(data, 11, 1));
        lastMissedBolus02EndMin = missedBolus02EndMin = byteArrayToInt(getBytes(data, 12, 1));
        lastMissedBolus03StartHour = missedBolus03StartHour = byteArrayToInt(getBytes(data, 13, 1));
        lastMissedBolus03StartMin = missedBolus03StartMin = byteArrayToInt(getBytes(data, 14, 1));
        lastMissedBolus03EndHour = missedBolus03EndHour = byteArrayToInt(getBytes(data, 15, 1));
        lastMissedBolus03EndMin = missedBolus03EndMin = byteArrayToInt(getBytes(data, 16, 1));
        lastMissedBolus04StartHour = missedBolus04StartHour = byteArrayToInt(getBytes(data, 17, 1));
        lastMissedBolus04StartMin = missedBolus04StartMin = byteArrayToInt(getBytes(data, 18, 1));
        lastMissedBolus04EndHour = missedBolus04EndHour = byteArrayToInt(getBytes(data, 19, 1));
        lastMissedBolus04EndMin = missedBolus04EndMin = byteArrayToInt(getBytes(data, 20, 1));
    }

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

    @Override
    public byte[] getRequest() {
        return null;
    }

    /**
     * Only sets the base-class response flag and parses nothing, so the fields keep their defaults
     * or their setter values.
     */
    public void initBtResponse() {
        setIsResponse(true);
    }

    /**
     * Plain setters for the two options that have no static mirror, so changing them leaves the
     * lastMissedBolus statics untouched.
     */
    public void setExtendedBolusOptionOnOff(int extendedBolusOptionOnOff) {
        this.extendedBolusOptionOnOff = extendedBolusOptionOnOff;
    }

    public void setBolusCalculationOption(int bolusCalculationOption) {
        this.bolusCalculationOption = bolusCalculationOption;
    }

    /**
     * Keeps the static lastMissedBolusConfig in step with the instance field, matching what
     * setResponse does for the same value.
     */
    public void setMissedBolusConfig(int missedBolusConfig) {
        this.missedBolusConfig = missedBolusConfig;
        lastMissedBolusConfig = missedBolusConfig;
    }

    /**
     * Sets all four parts of window 1 in one call and mirrors each one into its static, so the
     * window never ends up with a new start and an old end. The values are stored as given, with
     * no check on hour or minute ranges.
     */
    public void setMissedBolus01Time(int missedBolus01StartHour, int missedBolus01StartMin, int missedBolus01EndHour, int missedBolus01EndMin) {
        this.missedBolus01StartHour = missedBolus01StartHour;
        lastMissedBolus01StartHour = missedBolus01StartHour;
        this.missedBolus01StartMin = missedBolus01StartMin;
        lastMissedBolus01StartMin = missedBolus01StartMin;
        this.missedBolus01EndHour = missedBolus01EndHour;
        lastMissedBolus01EndHour = missedBolus01EndHour;
        this.missedBolus01EndMin = missedBolus01EndMin;
        lastMissedBolus01EndMin = missedBolus01EndMin;
    }

    /**
     * Same pattern as setMissedBolus01Time, applied to window 2 and its statics.
     */
    public void setMissedBolus02Time(int missedBolus02StartHour, int missedBolus02StartMin, int missedBolus02EndHour, int missedBolus02EndMin) {
        this.missedBolus02StartHour = missedBolus02StartHour;
        lastMissedBolus02StartHour = missedBolus02StartHour;
        this.missedBolus02StartMin = missedBolus02StartMin;
        lastMissedBolus02StartMin = missedBolus02StartMin;
        this.missedBolus02EndHour = missedBolus02EndHour;
        lastMissedBolus02EndHour = missedBolus02EndHour;
        this.missedBolus02EndMin = missedBolus02EndMin;
        lastMissedBolus02EndMin = missedBolus02EndMin;
    }

    /**
     * Same pattern as setMissedBolus01Time, applied to window 3 and its statics.
     */
    public void setMissedBolus03Time(int missedBolus03StartHour, int missedBolus03StartMin, int missedBolus03EndHour, int missedBolus03EndMin) {
        this.missedBolus03StartHour = missedBolus03StartHour;
        lastMissedBolus03StartHour = missedBolus03StartHour;
        this.missedBolus03StartMin = missedBolus03StartMin;
        lastMissedBolus03StartMin = missedBolus03StartMin;
        this.missedBolus03EndHour = missedBolus03EndHour;
        lastMissedBolus03EndHour = missedBolus03EndHour;
        this.missedBolus03EndMin = missedBolus03EndMin;
        lastMissedBolus03EndMin = missedBolus03EndMin;
    }

    /**
     * Same pattern as setMissedBolus01Time, applied to window 4 and its statics.
     */
    public void setMissedBolus04Time(int missedBolus04StartHour, int missedBolus04StartMin, int missedBolus04EndHour, int missedBolus04EndMin) {
        this.missedBolus04StartHour = missedBolus04StartHour;
        lastMissedBolus04StartHour = missedBolus04StartHour;
        this.missedBolus04StartMin = missedBolus04StartMin;
        lastMissedBolus04StartMin = missedBolus04StartMin;
        this.missedBolus04EndHour = missedBolus04EndHour;
        lastMissedBolus04EndHour = missedBolus04EndHour;
        this.missedBolus04EndMin = missedBolus04EndMin;
        lastMissedBolus04EndMin = missedBolus04EndMin;
    }
}
