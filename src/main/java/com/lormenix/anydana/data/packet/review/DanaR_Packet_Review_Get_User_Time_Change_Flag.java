/*
 * Models the command with opcode 0x22, which reads the user time change flag. setResponse stores
 * one byte of the reply in an int field that defaults to 0, and neither request method builds a
 * body.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Get_User_Time_Change_Flag extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {


    private int userTimeChangeFlag = 0;


    public DanaR_Packet_Review_Get_User_Time_Change_Flag() {
        super();
    }

    public DanaR_Packet_Review_Get_User_Time_Change_Flag(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        // Overrides the base hook that assigns the command code.
        opCode = 0x22;
    }

    @Override
    protected void setResponse(byte[] data) {
        // Only the single byte at offset 2 is read, so the flag ranges from 0 to 255 at most; it
        // stays 0 until a reply is parsed or the setter is used.
        userTimeChangeFlag = byteArrayToInt(getBytes(data, 2, 1));
    }


    public int getUserTimeChangeFlag() {
        return userTimeChangeFlag;
    }


    public void initBtResponse(){
        setIsResponse(true);
    }

    public void setUserTimeChangeFlag(int userTimeChangeFlag) {
        this.userTimeChangeFlag = userTimeChangeFlag;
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
