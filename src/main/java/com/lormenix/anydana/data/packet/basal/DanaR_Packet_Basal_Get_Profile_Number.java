/*
 * Reply-only packet for opcode 0x63 that reads from one byte of the reply which basal profile is
 * active; neither request method sends a payload.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Get_Profile_Number extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base{

    private int profileNumber;

    public DanaR_Packet_Basal_Get_Profile_Number() { }
    public DanaR_Packet_Basal_Get_Profile_Number(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x63;
    }

    /**
     * The value at offset 2 is stored as given, and values outside 1 to 4 are kept unchanged with
     * no check.
     */
    @Override protected void setResponse(byte[] msgBytes) {
        /* 0x01 = Profile 1, 0x02 = Profile 2, 0x03 = Profile 3, 0x04 = Profile 4 */
        profileNumber = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    @Override public byte[] getRequest() {
        return null;
    }
    public int getProfileNumber() {
        return profileNumber;
    }

    @Override public byte[] getBtRequest() {
        return null;
    }
    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setProfileNumber(int profileNumber) {
        this.profileNumber = profileNumber;
    }
}
