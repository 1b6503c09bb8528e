/*
 * Models the command with opcode 0x25, which sets the history upload mode. The mode given to the
 * constructor or setter becomes a one-byte request body, and setResponse stores the one-byte reply
 * status.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Set_History_Upload_Mode extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {


    private int status = 0;
    private int mode = 0;


    /**
     * The mode kept here is what getRequest later sends.
     */
    public DanaR_Packet_Review_Set_History_Upload_Mode(int mode) {
        super();
        this.mode = mode;
    }

    public DanaR_Packet_Review_Set_History_Upload_Mode(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 0x25;
    }

    @Override
    public byte[] getRequest() {
        // Only the low 8 bits of mode go into the single request byte, so for example mode 257 is
        // sent as 1.
        return new byte[]{
                    (byte) (mode & 0xff)
                };
    }

    @Override
    protected void setResponse(byte[] data) {
        // Reads one status byte at offset 2; status stays 0 until a reply is parsed.
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    public int getStatus() {
        return status;
    }


    public void initBtResponse(){
        setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }
}
