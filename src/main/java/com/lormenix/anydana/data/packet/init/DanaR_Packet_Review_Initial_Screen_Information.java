/*
 * Parses the reply to opcode 0x02 into nine integer fields describing the pump's current state; no
 * request body is sent. The response path fills the fields from fixed byte offsets. On the
 * Bluetooth path, initBtResponse marks the packet as a response and the setters fill the same
 * fields directly.
 */
package com.lormenix.anydana.data.packet.init;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Review_Initial_Screen_Information extends DanaR_Packet_Base
        implements i_DanaR_Bt_Packet_Base {

    private int status;
    private int dailyDeliveryRate;
    private int dailyMaxRate;
    private int reservoirRate;
    private int currentBasalRate;
    private int temporaryRatio;
    private int batteryRatio;
    private int extendedBolusRatePerHour;
    private int activeInsulinRate;

    public DanaR_Packet_Review_Initial_Screen_Information() {
        super();
    }

    public DanaR_Packet_Review_Initial_Screen_Information(byte[] range) {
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
        // Offsets run without gaps from 2 to 16. Status sits at 2 (one byte), two-byte fields at
        // 3, 5, 7 and 9, one-byte fields at 11 and 12, and two-byte fields at 13 and 15. The
        // response must therefore be at least 17 bytes long.
        this.status = byteArrayToInt(getBytes(range, 2, 1));
        // Each two-byte value is turned into an int by byteArrayToInt, so the byte order of every
        // two-byte field depends on that helper.
        this.dailyDeliveryRate = byteArrayToInt(getBytes(range, 3, 2));
        this.dailyMaxRate = byteArrayToInt(getBytes(range, 5, 2));
        this.reservoirRate = byteArrayToInt(getBytes(range, 7, 2));
        this.currentBasalRate = byteArrayToInt(getBytes(range, 9, 2));
        // The two ratio fields take one byte each, which is why the two-byte fields resume at
        // offset 13 rather than 12.
        this.temporaryRatio = byteArrayToInt(getBytes(range, 11, 1));
        this.batteryRatio = byteArrayToInt(getBytes(range, 12, 1));
        this.extendedBolusRatePerHour = byteArrayToInt(getBytes(range, 13, 2));
        this.activeInsulinRate = byteArrayToInt(getBytes(range, 15, 2));
    }

    public int getStatus() {
        return status;
    }

    public int getDailyDeliveryRate() {
        return dailyDeliveryRate;
    }

    public int getDailyMaxRate() {
        return dailyMaxRate;
    }

    public int getReservoirRate() {
        return reservoirRate;
    }

    public int getCurrentBasalRate() {
        return currentBasalRate;
    }

    public int getTemporaryRatio() {
        return temporaryRatio;
    }

    public int getBatteryRatio() {
        return batteryRatio;
    }

    public int getExtendedBolusRatePerHour() {
        return extendedBolusRatePerHour;
    }

    public int getActiveInsulinRate() {
        return activeInsulinRate;
    }

    @Override
    public void initBtResponse() {
        setIsResponse(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDailyDeliveryRate(int dailyDeliveryRate) {
        this.dailyDeliveryRate = dailyDeliveryRate;
    }

    public void setDailyMaxRate(int dailyMaxRate) {
        this.dailyMaxRate = dailyMaxRate;
    }

    public void setReservoirRate(int reservoirRate) {
        this.reservoirRate = reservoirRate;
    }

    public void setCurrentBasalRate(int currentBasalRate) {
        this.currentBasalRate = currentBasalRate;
    }

    public void setTemporaryRatio(int temporaryRatio) {
        this.temporaryRatio = temporaryRatio;
    }

    public void setBatteryRatio(int batteryRatio) {
        this.batteryRatio = batteryRatio;
    }

    public void setExtendedBolusRatePerHour(int extendedBolusRatePerHour) {
        this.extendedBolusRatePerHour = extendedBolusRatePerHour;
    }

    public void setActiveInsulinRate(int activeInsulinRate) {
        this.activeInsulinRate = activeInsulinRate;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }
}
