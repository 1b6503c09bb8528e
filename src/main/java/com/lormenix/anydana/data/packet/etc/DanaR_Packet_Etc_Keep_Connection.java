/*
 * Represents opcode 255, a packet with no request body on either path, since both getRequest and
 * getBtRequest return null. The only data it reads is a one-byte error value at offset 2 of the
 * response bytes.
 */
package com.lormenix.anydana.data.packet.etc;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Etc_Keep_Connection extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int error;

    public DanaR_Packet_Etc_Keep_Connection() {
        super();
    }

    public DanaR_Packet_Etc_Keep_Connection(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = 255;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] range) {
        this.error = byteArrayToInt(getBytes(range, 2, 1));
    }

    public int getError() {
        return error;
    }
    
    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    public void setError(int error) {
        this.error = error;
    }
    
}
