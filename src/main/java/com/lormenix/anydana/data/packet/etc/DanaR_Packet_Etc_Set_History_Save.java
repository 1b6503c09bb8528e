/*
 * Builds a ten-byte request under opcode 224 that stores one history record: a type, a six-part
 * timestamp, a code and a 16-bit value. It reads back a one-byte error. The fields come from the
 * nine-argument constructor or the setters; the byte-array constructor leaves them at zero.
 * getRequest and getBtRequest encode the same fields two ways. The Bluetooth form remaps the type
 * through a switch and writes the value high byte first, while getRequest writes the raw type and
 * the value low byte first.
 */
package com.lormenix.anydana.data.packet.etc;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Etc_Set_History_Save extends DanaR_Packet_Base 
    implements i_DanaR_Bt_Packet_Base {

    private int error;
    
    /**
     * Each of these fields is written as a single byte except historyValue, which takes two.
     * Higher bits are dropped, so a minute of 300 would go out as 44.
     */
    private int historyType;
    private int historyYear;
    private int historyMonth;
    private int historyDate;
    private int historyHour;
    private int historyMinute;
    private int historySecond;
    private int historyCode;
    private int historyValue;

    public DanaR_Packet_Etc_Set_History_Save(int historyType, int historyYear, int historyMonth, int historyDate, int historyHour, int historyMinute, int historySecond, int historyCode, int historyValue) {
        super();
        this.historyType = historyType;
        this.historyYear = historyYear;
        this.historyMonth = historyMonth;
        this.historyDate = historyDate;
        this.historyHour = historyHour;
        this.historyMinute = historyMinute;
        this.historySecond = historySecond;
        this.historyCode = historyCode;
        this.historyValue = historyValue;
    }
    
    public DanaR_Packet_Etc_Set_History_Save(byte[] range) {
        super(range);
    }

    @Override
    protected void init() {
        this.opCode = 224;
    }

    @Override
    public byte[] getRequest() {
        // Bytes 0 to 7 hold type, year, month, date, hour, minute, second and code, one byte each.
        // Bytes 8 and 9 hold the value low byte first, so 300 (0x012C) becomes 0x2C then 0x01.
        byte[] result = new byte[10];
        result[0] = (byte)(historyType&0xFF);
        result[1] = (byte)(historyYear&0xFF);
        result[2] = (byte)(historyMonth&0xFF);
        result[3] = (byte)(historyDate&0xFF);
        result[4] = (byte)(historyHour&0xFF);
        result[5] = (byte)(historyMinute&0xFF);
        result[6] = (byte)(historySecond&0xFF);
        result[7] = (byte)(historyCode&0xFF);
        result[8] = (byte)((historyValue)&0xFF);
        result[9] = (byte)((historyValue>>>8)&0xFF);
        return result;
    }

    @Override
    protected void setResponse(byte[] range) {
        this.error = byteArrayToInt(getBytes(range, 2, 1));
    }
    
    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    public void setHistoryType(int historyType) {
        this.historyType = historyType;
    }

    public void setHistoryYear(int historyYear) {
        this.historyYear = historyYear;
    }

    public void setHistoryMonth(int historyMonth) {
        this.historyMonth = historyMonth;
    }

    public void setHistoryDate(int historyDate) {
        this.historyDate = historyDate;
    }

    public void setHistoryHour(int historyHour) {
        this.historyHour = historyHour;
    }

    public void setHistoryMinute(int historyMinute) {
        this.historyMinute = historyMinute;
    }

    public void setHistorySecond(int historySecond) {
        this.historySecond = historySecond;
    }

    public void setHistoryCode(int historyCode) {
        this.historyCode = historyCode;
    }

    public void setHistoryValue(int historyValue) {
        this.historyValue = historyValue;
    }

    public int getError() {
        return error;
    }

    @Override
    public byte[] getBtRequest() {
        // Uses the same ten-byte layout as getRequest, but with the type translated and the
        // value's byte order reversed.
        byte[] result = new byte[10];
        // Map the history type to its Bluetooth code; unknown types become 0
        int historyType1 = 0;
        // Types 2 to 11 map to distinct codes; for example 5 becomes 9 and 8 becomes 13. Type 6
        // keeps its number, and type 1 falls through to 0.
        switch(historyType) {
            case 2:
                historyType1 = 1;
                break;
            case 3:
                historyType1 = 2;
                break;
            case 4:
                historyType1 = 3;
                break;
            case 5:
                historyType1 = 9;
                break;
            case 6:
                historyType1 = 6;
                break;
            case 7:
                historyType1 = 8;
                break;
            case 8:
                historyType1 = 13;
                break;
            case 9:
                historyType1 = 11;
                break;
            case 10:
                historyType1 = 5;
                break;
            case 11:
                historyType1 = 12;
                break;
        }
        result[0] = (byte)(historyType1&0xFF);
        result[1] = (byte)(historyYear&0xFF);
        result[2] = (byte)(historyMonth&0xFF);
        result[3] = (byte)(historyDate&0xFF);
        result[4] = (byte)(historyHour&0xFF);
        result[5] = (byte)(historyMinute&0xFF);
        result[6] = (byte)(historySecond&0xFF);
        result[7] = (byte)(historyCode&0xFF);
        // Value is sent high byte first here
        result[8] = (byte)((historyValue>>>8)&0xFF);
        result[9] = (byte)((historyValue)&0xFF);
        return result;
    }

    public void setError(int error) {
        this.error = error;
    }
}
