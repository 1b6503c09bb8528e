/*
 * Holds the reply to opcode 64, filled by setResponse from a received buffer or by the setters,
 * and read back through the getters. setTimeHourToBolusType is a second way to set bolusType: it
 * maps an hour of day onto 1, 2 or 3 using boundaries chosen by the language field. setLanguage
 * must therefore run first for the alternate table to apply. initBtResponse flags the packet as a
 * response, and neither request method builds a payload.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Step_Bolus_Information extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;
    private int bolusType;
    private int bolusRate;
    private int recentBolusInfoHour;
    private int recentBolusInfoMin;
    private int recentBolusInfoRate;
    private int bolusMax;
    private int bolusIncrement;

    /**
     * Only setTimeHourToBolusType reads this field. It is not decoded from the buffer and defaults
     * to 0, which selects the non-20 boundaries.
     */
    private int language;

    public DanaR_Packet_Bolus_Get_Step_Bolus_Information() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Step_Bolus_Information(byte[] data) {
        super(data);
    }

    @Override
    protected void init() { opCode = 64; }

    @Override
    protected void setResponse(final byte[] buffer) {
        // The offsets run contiguously from 2 to 12. The rate, the recent rate and the maximum
        // take two bytes each, and the other fields take one byte.
        error = byteArrayToInt(getBytes(buffer, 2, 1));

        bolusType = byteArrayToInt(getBytes(buffer, 3, 1));
        bolusRate = byteArrayToInt(getBytes(buffer, 4, 2));
        recentBolusInfoHour = byteArrayToInt(getBytes(buffer, 6, 1));
        recentBolusInfoMin = byteArrayToInt(getBytes(buffer, 7, 1));
        recentBolusInfoRate = byteArrayToInt(getBytes(buffer, 8, 2));
        bolusMax = byteArrayToInt(getBytes(buffer, 10, 2));
        bolusIncrement = byteArrayToInt(getBytes(buffer, 12, 1));
    }

    public int getError() { return error; }
    public int getBolusType() { return bolusType; }
    public int getBolusRate() { return bolusRate; }
    public int getRecentBolusInfoHour() { return recentBolusInfoHour; }
    public int getRecentBolusInfoMin() { return recentBolusInfoMin; }
    public int getRecentBolusInfoRate() { return recentBolusInfoRate; }
    public int getBolusMax() { return bolusMax; }
    public int getBolusIncrement() { return bolusIncrement; }

    @Override
    public void initBtResponse() { setIsResponse(true); }

    public void setError(int error) { this.error = error; }
    public void setBolusType(int bolusType) { this.bolusType = bolusType; }
    public void setBolusRate(int bolusRate) { this.bolusRate = bolusRate; }
    public void setRecentBolusInfoHour(int recentBolusInfoHour) { this.recentBolusInfoHour = recentBolusInfoHour; }
    public void setRecentBolusInfoMin(int recentBolusInfoMin) { this.recentBolusInfoMin = recentBolusInfoMin; }
    public void setRecentBolusInfoRate(int recentBolusInfoRate) { this.recentBolusInfoRate = recentBolusInfoRate; }
    public void setBolusMax(int bolusMax) { this.bolusMax = bolusMax; }
    public void setBolusIncrement(int bolusIncrement) { this.bolusIncrement = bolusIncrement; }

    public void setLanguage(int language) { this.language = language; }

    // Derives the bolus type from the hour of day; language 20 uses different hour boundaries
    public void setTimeHourToBolusType(int timeHour)
    {
        // Until setLanguage(20) has been called, language is 0, so this branch is taken.
        if (language != 20) {

            // Example: hour 9 gives 1, hours 10 to 14 give 2, and hour 15 and later give 3.
            // Negative hours also give 1.
            if (timeHour < 10)
                bolusType = 1;

            else if (timeHour < 15)
                bolusType = 2;

            else
                bolusType = 3;
        }

        else {
            // Example: hour 0 or hours 18 to 23 give 3, hours 1 to 11 give 1, and hours 12 to 17
            // give 2.
            if (timeHour < 1 || timeHour > 17)
                bolusType = 3;

            else if (timeHour < 12)
                bolusType = 1;

            else
                bolusType = 2;
        }
    }

    @Override
    public byte[] getRequest() { return null; }

    @Override
    public byte[] getBtRequest() { return null; }
}
