/*
 * Reads the reply for opcode 0x21 as three single bytes at indices 2, 3 and 4, which are exposed
 * only through getters. Unlike most packets here it does not implement i_DanaR_Bt_Packet_Base, so
 * it has no getBtRequest or initBtResponse.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Review_Get_Pump_Check extends DanaR_Packet_Base {

    public DanaR_Packet_Review_Get_Pump_Check() {
        super();
    }

    public DanaR_Packet_Review_Get_Pump_Check(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x21;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] pData) {
        check00 = byteArrayToInt(getBytes(pData, 2, 1));
        check01 = byteArrayToInt(getBytes(pData, 3, 1));
        check02 = byteArrayToInt(getBytes(pData, 4, 1));
    }

    private int check00;
    private int check01;
    private int check02;

    public int getCheck00() {
        return check00;
    }

    public int getCheck01() {
        return check01;
    }

    public int getCheck02() {
        return check02;
    }


}
