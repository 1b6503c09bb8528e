/*
 * Shared base for history review exchanges, with opcode 0x11 set in init. A request carries a
 * six-part timestamp, one byte per part, on both the plain and the Bluetooth path. Replies come in
 * three shapes told apart by length: a three-byte status, a five-byte status with a send count, or
 * a history record whose ten bytes are kept raw and also decoded into fields. setError derives
 * isEnd exactly as parsing does, and setHistoryData lets a caller store a record directly after
 * its type byte is rewritten.
 */
package com.lormenix.anydana.data.packet.review;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public abstract class DanaR_Packet_Review_Base extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {

    public DanaR_Packet_Review_Base(int pYear, int pMonth, int pDay, int pHour, int pMin, int pSec) {
        super();

        this.year = pYear;
        this.month = pMonth;
        this.day = pDay;
        this.hour = pHour;
        this.min = pMin;
        this.sec = pSec;
    }

    public DanaR_Packet_Review_Base(byte[] pData) {
        super(pData);
    }

    @Override
    protected void init() {
        opCode = 0x11;
    }

    /**
     * Each part is masked to its low byte, so values must already fit in 0–255: a year of 300
     * would be sent as 44.
     */
    @Override
    public byte[] getRequest() {
        // Year, month, day, hour, minute, second
        return new byte[]{
                (byte) (year & 0xff),
                (byte) (month & 0xff),
                (byte) (day & 0xff),
                (byte) (hour & 0xff),
                (byte) (min & 0xff),
                (byte) (sec & 0xff)
        };
    }

    @Override
    public byte[] getBtRequest() {
        // Bluetooth requests reuse the same six bytes.
        return getRequest();
    }

    @Override
    protected void setResponse(byte[] pData) {
        // The status fields are reset first because a history-record reply does not set them, so
        // it never carries over the error, end flag or count from an earlier reply.
        this.error = 0;
        this.isEnd = false;
        totalSendCount = 0;

        // A three-byte reply holds only a status at index 2, and isEnd becomes true exactly when
        // that status is 0.
        if (pData.length == 3) {
            error = byteArrayToInt(getBytes(pData, 2, 1));
            isEnd = error == 0;
        } else if (pData.length == 5) {
            error = byteArrayToInt(getBytes(pData, 2, 1));
            isEnd = error == 0;
            totalSendCount = byteArrayToInt(getBytes(pData, 3, 2));
        } else {
            // Any other length is treated as a record: the ten bytes at 2–11 are kept as
            // historyData and decoded below. The status branches never clear these history fields,
            // so they keep the last record's values.
            historyData = getBytes(pData, 2, 10);

            historyType = byteArrayToInt(getBytes(pData, 2, 1));
            historyYear = byteArrayToInt(getBytes(pData, 3, 1));
            historyMonth = byteArrayToInt(getBytes(pData, 4, 1));
            historyDate = byteArrayToInt(getBytes(pData, 5, 1));
            historyHour = byteArrayToInt(getBytes(pData, 6, 1));
            historyMinute = byteArrayToInt(getBytes(pData, 7, 1));
            historySecond = byteArrayToInt(getBytes(pData, 8, 1));
            historyCode = byteArrayToInt(getBytes(pData, 9, 1));
            // value is the only two-byte history field, at indices 10–11.
            historyValue = byteArrayToInt(getBytes(pData, 10, 2));
        }
    }

    // Pump Informations
    private int error = 0;
    private boolean isEnd;
    private int totalSendCount = 0;

    // History Informations
    private int historyType;
    private int historyYear;
    private int historyMonth;
    private int historyDate;
    private int historyHour;
    private int historyMinute;
    private int historySecond;
    private int historyCode;
    private int historyValue;
    private byte[] historyData;

    // Request Informations
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int sec;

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

    public int getError() {
        return error;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public int getTotalSendCount() {
        return totalSendCount;
    }

    public int getHistoryType() {
        return historyType;
    }

    public int getHistoryYear() {
        return historyYear;
    }

    public int getHistoryMonth() {
        return historyMonth;
    }

    public int getHistoryDate() {
        return historyDate;
    }

    public int getHistoryHour() {
        return historyHour;
    }

    public int getHistoryMinute() {
        return historyMinute;
    }

    public int getHistorySecond() {
        return historySecond;
    }

    public int getHistoryCode() {
        return historyCode;
    }

    public int getHistoryValue() {
        return historyValue;
    }

    public byte[] getHistoryData() {
        return historyData;
    }

    @Override
    public void initBtResponse() {
        this.setIsResponse(true);
    }

    /**
     * Maps the record type in value[0] to a size from a fixed table of ten codes; for example 0x0C
     * gives 11 and 0x01 gives 2. An unlisted type returns false and leaves both the array and
     * historyData untouched.
     */
    public boolean setHistoryData(byte[] value) {
        int dataSize;
        switch (value[0]) {
            case 0x05:
                dataSize = 10;
                break;

            case 0x01:
                dataSize = 2;
                break;

            case 0x02:
                dataSize = 3;
                break;

            case 0x03:
                dataSize = 4;
                break;

            case 0x06:
                dataSize = 6;
                break;

            case 0x09:
                dataSize = 5;
                break;

            case 0x08:
                dataSize = 7;
                break;

            case 0x0B:
                dataSize = 9;
                break;

            case 0x0C:
                dataSize = 11;
                break;

            case 0x0D:
                dataSize = 8;
                break;

            default:
                dataSize = -1;
                break;
        }

        if (dataSize == -1) {
            return false;
        }
        // The type byte is overwritten in place with the size, so the caller's array is changed.
        // This array itself, not a copy, becomes historyData, which then holds the size at index 0
        // instead of the type.
        value[0] = (byte) (dataSize);

        this.historyData = value;

        return true;
    }

    public void setError(int error) {
        // Same rule as setResponse: isEnd is true only when error is 0.
        this.error = error;
        this.isEnd = error == 0;
    }

}
