/*
 * Sends opcode 0x60 with a two-byte payload, ratio then duration, and reads a one-byte error from
 * the reply. getBtRequest reuses getRequest, so both paths send the same bytes in the same order.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Set_Temporary_Basal extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int temporaryBasalRatio;
    private int temporaryBasalDuration;
    private int error;

    public DanaR_Packet_Basal_Set_Temporary_Basal(int temporaryBasalRatio, int temporaryBasalDuration) {
        this.temporaryBasalRatio = temporaryBasalRatio;
        this.temporaryBasalDuration = temporaryBasalDuration;
    }
    public DanaR_Packet_Basal_Set_Temporary_Basal(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x60;
    }

    @Override public byte[] getRequest() {

        // Each value gets one byte. A ratio of 150 (1500%) is sent as 150, and the documented top
        // of 200 still fits under 255.
        byte[] request = new byte[2];
        /* range 0 ~ 200
        * ratio value = ratio percent / 10
            * 0 = 0%, 100 = 1000%, 200 = 2000% */
        request[0] = (byte)(temporaryBasalRatio & 0xFF);

        // Duration is masked to one byte with no range check, so values over 255 wrap, e.g. 260 is
        // sent as 4.
        request[1] = (byte)(temporaryBasalDuration & 0xFF);
        return request;
    }

    @Override protected void setResponse(byte[] msgBytes) {
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    public void setTemporaryBasalRatio(int temporaryBasalRatio) {
        this.temporaryBasalRatio = temporaryBasalRatio;
    }

    public void setTemporaryBasalDuration(int temporaryBasalDuration) {
        this.temporaryBasalDuration = temporaryBasalDuration;
    }

    public int getError() {
        return error;
    }

    @Override public byte[] getBtRequest() {
        return getRequest();
    }
    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }
}
