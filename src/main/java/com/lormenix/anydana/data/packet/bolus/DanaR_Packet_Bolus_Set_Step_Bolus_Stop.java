/*
 * Represents the opcode 0x44 command, which carries no payload and only reads a status from the
 * reply.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Step_Bolus_Stop extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;


    public DanaR_Packet_Bolus_Set_Step_Bolus_Stop() {
        super();
    }

    public DanaR_Packet_Bolus_Set_Step_Bolus_Stop(byte[] rawData) {
        super(rawData);

    }

    @Override
    protected void init() {
        opCode = (byte) 0x44;

    }

    @Override
    public byte[] getRequest() {
        // Both getRequest and getBtRequest return null, not an empty array, as the request body,
        // so callers of either must handle null.
        return null;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] data) {
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public int getStatus() {
        return status;
    }

    public void initBtResponse() {
        // Only flags the packet through setIsResponse(true); status stays unchanged until
        // setResponse or setStatus runs.
        this.setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
