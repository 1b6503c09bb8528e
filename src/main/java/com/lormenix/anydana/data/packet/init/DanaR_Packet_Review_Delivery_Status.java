/*
 * Parses the reply to opcode 0x03 and keeps a one-byte status read from offset 2. It sends no
 * request body and does not implement the Bluetooth packet interface, so it has no setters and no
 * initBtResponse.
 */
package com.lormenix.anydana.data.packet.init;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Review_Delivery_Status extends DanaR_Packet_Base  {

    private int status;

    public DanaR_Packet_Review_Delivery_Status() {
        super();
    }

    public DanaR_Packet_Review_Delivery_Status(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = (byte) 0x03;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] range) {
        this.status = byteArrayToInt(getBytes(range, 2, 1));
    }

    public int getStatus() {
        return status;
    }
}
