/*
 * Carries a delivered insulin amount under opcode 0x02 and parses it exactly as the
 * delivery-complete notification does, from two bytes at offsets 2 and 3 combined by
 * byteArrayToInt. No request body is built. On the Bluetooth path the packet is flagged as a
 * response and the value is set through its setter.
 */
package com.lormenix.anydana.data.packet.notify;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

/**
 * Pump가 Push하는 데이터
 */
public class DanaR_Packet_Notify_Delivery_Rate_Display extends DanaR_Packet_Base 
    implements i_DanaR_Bt_Packet_Base {

    private int deliveredInsulinRate;

    public DanaR_Packet_Notify_Delivery_Rate_Display() {
        super();
    }

    public DanaR_Packet_Notify_Delivery_Rate_Display(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = (byte) 0x02;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] range) {
        // This read needs a response of at least four bytes.
        this.deliveredInsulinRate = byteArrayToInt(getBytes(range, 2, 2));
    }

    public int getDeliveredInsulinRate() {
        return deliveredInsulinRate;
    }

    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    public void setDeliveredInsulinRate(int deliveredInsulinRate) {
        this.deliveredInsulinRate = deliveredInsulinRate;
    }
}
