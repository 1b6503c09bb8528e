/*
 * Represents the opcode 0x49 command, which sends no payload and reads back only a status value.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    private int status;

    public DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel() {
        super();
    }

    public DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel(byte[] rawData) {
        super(rawData);


    }

    @Override
    protected void init() {
        opCode = (byte) 0x49;

    }

    @Override
    public byte[] getRequest() {
        // Returns null rather than an empty array, so whatever consumes getRequest or getBtRequest
        // must accept null for this packet.
        return null;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] data) {
        // status comes from getBytes(data, 2, 1) converted by byteArrayToInt.
        status = byteArrayToInt(getBytes(data, 2, 1));
    }

    public int getStatus() {
        return status;
    }

    public void initBtResponse() {
        this.setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
