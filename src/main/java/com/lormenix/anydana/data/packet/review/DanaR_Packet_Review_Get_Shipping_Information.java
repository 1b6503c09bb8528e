/*
 * Keeps the reply for opcode 0x20 as three undecoded byte slices: ten bytes at indices 2–11, three
 * at 12–14 and three at 15–17. The getters return the stored arrays themselves, so a caller that
 * writes into one changes the array this packet holds. Like the pump-check packet, it does not
 * implement the Bluetooth interface.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Review_Get_Shipping_Information extends DanaR_Packet_Base {

    public DanaR_Packet_Review_Get_Shipping_Information() {
        super();
    }

    public DanaR_Packet_Review_Get_Shipping_Information(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x20;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] pData) {
        serialNo = getBytes(pData, 2, 10);
        shippingCountry = getBytes(pData, 12, 3);
        shippingDate = getBytes(pData, 15, 3);
    }

    private byte[] serialNo;
    private byte[] shippingCountry;
    private byte[] shippingDate;

    public byte[] getSerialNo() {
        return serialNo;
    }

    public byte[] getShippingCountry() {
        return shippingCountry;
    }

    public byte[] getShippingDate() {
        return shippingDate;
    }
}
