package com.lormenix.anydana.data.packet.option;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

/**
 * Sets the pump's clock (opcode 0x71). The BLE request is year (two digits), month (1-12), day,
 * hour, minute, second; the BT request (0x330A) uses the order of the 0x320A reply, second first
 * and year last. The reply holds an error byte at offset 2 (0 = OK).
 */
public class DanaR_Packet_Option_Set_Pump_Time extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Option_Set_Pump_Time(int year, int month, int day, int hour, int min, int sec) {
        super();
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
    }

    public DanaR_Packet_Option_Set_Pump_Time(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x71;
    }

    /**
     * Each field keeps only its low eight bits, so the year must already be two digits.
     */
    @Override
    public byte[] getRequest() {
        return new byte[]{
                (byte) (year & 0xFF),
                (byte) (month & 0xFF),
                (byte) (day & 0xFF),
                (byte) (hour & 0xFF),
                (byte) (min & 0xFF),
                (byte) (sec & 0xFF)
        };
    }

    @Override
    public byte[] getBtRequest() {
        return new byte[]{
                (byte) (sec & 0xFF),
                (byte) (min & 0xFF),
                (byte) (hour & 0xFF),
                (byte) (day & 0xFF),
                (byte) (month & 0xFF),
                (byte) (year & 0xFF)
        };
    }

    @Override
    protected void setResponse(byte[] pData) {
        error = byteArrayToInt(getBytes(pData, 2, 1));
    }

    private int error;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int sec;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }
}
