/*
 * Carries the delivered insulin amount reported under opcode 0x01, read as a two-byte value at
 * offsets 2 and 3. Neither request method builds a body. On the Bluetooth path, initBtResponse
 * flags the packet as a response and the value is set through setDeliveredInsulinRate.
 */
package com.lormenix.anydana.data.packet.notify;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

/**
 * Pump가 Push하는 데이터
 */
public class DanaR_Packet_Notify_Delivery_Complete extends DanaR_Packet_Base 
    implements i_DanaR_Bt_Packet_Base {

    private int deliveredInsulinRate;

    public DanaR_Packet_Notify_Delivery_Complete() {
        super();
    }

    public DanaR_Packet_Notify_Delivery_Complete(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = (byte) 0x01;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] range) {
        // The two-byte read means the response needs at least four bytes; the byte order is
        // whatever byteArrayToInt applies.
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
