/*
 * Models the command with opcode 0x23, which clears the user time change flag. There is no request
 * body, and setResponse stores the single status byte of the reply.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {


    private int status = 0;


    public DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear() {
        super();
    }

    public DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        // Overrides the base hook that assigns the command code.
        opCode = 0x23;
    }

    @Override
    protected void setResponse(byte[] data) {
        // Reads one status byte at offset 2 of the reply; status keeps its default of 0 otherwise.
        status = byteArrayToInt(getBytes(data, 2, 1));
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

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }
}
