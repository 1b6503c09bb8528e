package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

/**
 * Sends 24 hourly rates (opcode 0x68) with no profile number in front, and reads back an error
 * byte.
 */
public class DanaR_Packet_Basal_Set_Basal_Rate extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;

    private int[] profileBasalRate;

    public DanaR_Packet_Basal_Set_Basal_Rate(int[] profileBasalRate) {
        this.profileBasalRate = profileBasalRate;
    }
    public DanaR_Packet_Basal_Set_Basal_Rate(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x68;
    }

    @Override public byte[] getRequest() {
        // 48 bytes, two per hour; profileBasalRate needs at least 24 entries.
        byte[] request = new byte[24 * 2];

        /* range 0 ~ 65535, low byte first
        * 0:00 Basal Rate
        * 1:00 Basal Rate
        * 2:00 Basal Rate
        * 3:00 Basal Rate
        * 4:00 Basal Rate
        * 5:00 Basal Rate
        * 6:00 Basal Rate
        * 7:00 Basal Rate
        * 8:00 Basal Rate
        * 9:00 Basal Rate
        * 10:00 Basal Rate
        * 11:00 Basal Rate
        * 12:00 Basal Rate
        * 13:00 Basal Rate
        * 14:00 Basal Rate
        * 15:00 Basal Rate
        * 16:00 Basal Rate
        * 17:00 Basal Rate
        * 18:00 Basal Rate
        * 19:00 Basal Rate
        * 20:00 Basal Rate
        * 21:00 Basal Rate
        * 22:00 Basal Rate
        * 23:00 Basal Rate */
        for(int i = 0; i < 24; ++i) {
            // Values above 65535 lose their upper bits, e.g. 70000 goes out as 4464.
            request[i*2 + 0] = (byte)(profileBasalRate[i] & 0xFF);
            request[i*2 + 1] = (byte)((profileBasalRate[i] >>> 8) & 0xFF);
        }
        return request;
    }

    @Override protected void setResponse(byte[] msgBytes) {
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    public void setProfileBasalRate(int[] profileBasalRate) {
        this.profileBasalRate = profileBasalRate;
    }
    public int getError() {
        return error;
    }

    /**
     * Same slots as getRequest but high byte first: a rate of 150 is sent as 0x00 0x96 here and as
     * 0x96 0x00 there.
     */
    @Override public byte[] getBtRequest() {
        byte[] request = new byte[24 * 2];
        for(int i = 0; i < 24; ++i) {
            request[i*2 + 0] = (byte)((profileBasalRate[i] >>> 8) & 0xFF);
            request[i*2 + 1] = (byte)(profileBasalRate[i] & 0xFF);
        }
        return request;
    }
    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }
}
