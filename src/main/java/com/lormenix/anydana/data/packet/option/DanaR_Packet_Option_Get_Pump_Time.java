package com.lormenix.anydana.data.packet.option;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

/**
 * Reads the pump's clock (opcode 0x70). The request has no payload. The BLE response holds six
 * single bytes from offset 2: year (two digits), month (1-12), day, hour, minute, second, the same
 * order DanaR_Packet_Option_Set_Pump_Time sends. In BT mode BtCommendUtil fills the fields through
 * the setters instead.
 */
public class DanaR_Packet_Option_Get_Pump_Time extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Option_Get_Pump_Time() {
        super();
    }

    public DanaR_Packet_Option_Get_Pump_Time(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x70;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    protected void setResponse(byte[] pData) {
        year = byteArrayToInt(getBytes(pData, 2, 1));
        month = byteArrayToInt(getBytes(pData, 3, 1));
        day = byteArrayToInt(getBytes(pData, 4, 1));
        hour = byteArrayToInt(getBytes(pData, 5, 1));
        min = byteArrayToInt(getBytes(pData, 6, 1));
        sec = byteArrayToInt(getBytes(pData, 7, 1));
    }

    // No initializers: setResponse runs inside super() and they would overwrite what it read.
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int sec;

    /**
     * Two-digit year; callers add 2000.
     */
    public int getYear() {
        return year;
    }

    /**
     * 1 to 12.
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    public int getSec() {
        return sec;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }
}
