/*
 * Parses a missed-bolus window from opcode 0x04: the start and end hour and minute, one byte each
 * at offsets 2 to 5. It can only be built from received bytes. It does not implement the Bluetooth
 * packet interface, so it has no setters and no Bluetooth request or response hooks.
 */
package com.lormenix.anydana.data.packet.notify;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Notify_Missed_Bolus_Alarm extends DanaR_Packet_Base {

    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;

    public DanaR_Packet_Notify_Missed_Bolus_Alarm(byte[] range) {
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
        this.startHour = byteArrayToInt(getBytes(range, 2, 1));
        this.startMin = byteArrayToInt(getBytes(range, 3, 1));
        this.endHour = byteArrayToInt(getBytes(range, 4, 1));
        this.endMin = byteArrayToInt(getBytes(range, 5, 1));
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }
}
