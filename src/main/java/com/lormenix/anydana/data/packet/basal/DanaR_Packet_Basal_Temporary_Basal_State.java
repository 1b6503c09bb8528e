/*
 * Reply-only packet for opcode 0x61 that reports whether a temporary basal is running, its ratio,
 * its length in hours and the minutes already run. setResponse fills the five fields from fixed
 * offsets 2 through 7. The setters let the same fields be filled without a reply.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Temporary_Basal_State extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;
    private int temporaryBasalState;
    private int ratio;
    private int durationHour;
    private int runningMin;

    public DanaR_Packet_Basal_Temporary_Basal_State() { }
    public DanaR_Packet_Basal_Temporary_Basal_State(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x61;
    }

    @Override protected void setResponse(byte[] msgBytes) {

        // Offset 2 holds the error. The state, ratio and hours follow at 3, 4 and 5, then a
        // two-byte minute count at 6 and 7, so the reply must reach offset 7.
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));

        /* range 0 ~ 1
            0 = NO RUNNING TEMPORARY, 1 = RUNNING TEMPORARY */
        temporaryBasalState = byteArrayToInt(getBytes(msgBytes, 3, 1));

        /* range 0 ~ 200
            ratio value = ratio percent / 10
            0 = 0%, 100 = 1000%, 200 = 2000% */
        ratio = byteArrayToInt(getBytes(msgBytes, 4, 1));

        // The length is a whole number of hours from one byte, while runningMin counts minutes.
        // Comparing the two therefore needs durationHour * 60, e.g. 2 hours is 120 minutes.
        durationHour = byteArrayToInt(getBytes(msgBytes, 5, 1));

        /* range 0 ~ 65535 (min) */
        runningMin = byteArrayToInt(getBytes(msgBytes, 6, 2));
    }

    @Override public byte[] getRequest() {
        return null;
    }

    public int getError() {
        return error;
    }
    public int getTemporaryBasalState() {
        return temporaryBasalState;
    }
    public int getRatio() {
        return ratio;
    }
    public int getDurationHour() {
        return durationHour;
    }
    public int getRunningMin() {
        return runningMin;
    }

    @Override public byte[] getBtRequest() {
        return null;
    }
    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setTemporaryBasalState(int temporaryBasalState) {
        this.temporaryBasalState = temporaryBasalState;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setDurationHour(int durationHour) {
        this.durationHour = durationHour;
    }

    public void setRunningMin(int runningMin) {
        this.runningMin = runningMin;
    }

}
