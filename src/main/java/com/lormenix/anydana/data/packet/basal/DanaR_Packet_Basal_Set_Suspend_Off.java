/*
 * Reply-only packet for opcode 0x6A, which pairs with 0x69 in the suspend-on packet. Neither
 * request method carries a payload, and the reply yields one error byte.
 */
package com.lormenix.anydana.data.packet.basal;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Basal_Set_Suspend_Off extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base{

    private int error;

    public DanaR_Packet_Basal_Set_Suspend_Off() { }
    public DanaR_Packet_Basal_Set_Suspend_Off(byte[] msgBytes) {
        super(msgBytes);
    }

    @Override protected void init() {
        opCode = 0x6A;
    }

    /**
     * The error is the byte at offset 2; nothing else in the reply is kept.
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
