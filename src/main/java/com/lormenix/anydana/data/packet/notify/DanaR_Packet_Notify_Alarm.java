/*
 * Holds an alarm code pushed by the pump under opcode 0x03. setResponse takes the single byte at
 * offset 2. On the Bluetooth path, initBtResponse marks the packet as a response and setAlarmCode
 * supplies the code. Neither request method produces a body.
 */
package com.lormenix.anydana.data.packet.notify;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Notify_Alarm extends DanaR_Packet_Base
        implements i_DanaR_Bt_Packet_Base {

    private int alarmCode;

    public DanaR_Packet_Notify_Alarm() {
        super();
    }

    public DanaR_Packet_Notify_Alarm(byte[] range) {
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
        this.alarmCode = byteArrayToInt(getBytes(range, 2, 1));
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    public void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }
}
