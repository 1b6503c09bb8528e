/*
 * Reads the pump password from the reply to opcode 0x04. Two bytes at offsets 2 and 3 are
 * combined, unmasked with a fixed XOR and stored as a hex string; no request body is sent on
 * either path.
 */
package com.lormenix.anydana.data.packet.init;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Get_Password extends DanaR_Packet_Base
        implements i_DanaR_Bt_Packet_Base {

    private String password;

    public DanaR_Packet_Review_Get_Password() {
        super();
    }

    public DanaR_Packet_Review_Get_Password(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = (byte) 0x04;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] range) {
        // Byte 3 is the high byte and byte 2 the low byte, so the bytes 0x34, 0x12 give 0x1234.
        // The array needs at least four bytes or the indexing throws.
        int password = ((range[3]&0xFF)<<8) + (range[2]&0xFF);
        
        // The pump sends the password XOR-masked
        this.password = Integer.toHexString(password^0x0D87);
    }

    public String getPassword() {
        return password;
    }
    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }
}
