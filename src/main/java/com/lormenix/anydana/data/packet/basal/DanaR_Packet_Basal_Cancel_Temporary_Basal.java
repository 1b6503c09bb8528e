/*
 * Reply-only packet for opcode 0x62. Neither request method sends a payload, so all the class
 * keeps is the single status byte from the reply, stored as an error code.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Cancel_Temporary_Basal extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base{

    private int error;

    public DanaR_Packet_Basal_Cancel_Temporary_Basal() { }
    public DanaR_Packet_Basal_Cancel_Temporary_Basal(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x62;
    }

    /**
     * Only the one byte at offset 2 is read; the two bytes before it are not parsed here.
     */
    @Override protected void setResponse(byte[] msgBytes) {
        error = byteArrayToInt(getBytes(msgBytes, 2, 1));
    }

    @Override public byte[] getRequest() {
        return null;
    }
    public int getError() {
        return error;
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
}
