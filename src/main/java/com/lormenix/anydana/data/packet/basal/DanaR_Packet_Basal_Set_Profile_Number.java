/*
 * Sends opcode 0x64 with one byte that chooses the active basal profile, and reads a one-byte
 * error from the reply. Both request methods encode the same single byte, so the two paths produce
 * identical payloads.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Set_Profile_Number extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;
    private int profileNumber;

    public DanaR_Packet_Basal_Set_Profile_Number(int profileNumber) {
        this.profileNumber = profileNumber;
    }
    public DanaR_Packet_Basal_Set_Profile_Number(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x64;
    }

    @Override public byte[] getRequest() {
        byte[] request = new byte[1];
        /* 0x01 = Profile 1, 0x02 = Profile 2, 0x03 = Profile 3, 0x04 = Profile 4 */
        request[0] = (byte)(profileNumber & 0xFF);
        return request;
    }

    @Override protected void setResponse(byte[] msgBytes) {
        // The error is the byte at offset 2, the same layout the other set packets here parse.
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    public void setProfileNumber(int profileNumber) {
        this.profileNumber = profileNumber;
    }

    public int getError() {
        return error;
    }

    @Override public byte[] getBtRequest() {
        byte[] request = new byte[1];
        request[0] = (byte)(profileNumber & 0xFF);
        return request;
    }

    @Override public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }
}
