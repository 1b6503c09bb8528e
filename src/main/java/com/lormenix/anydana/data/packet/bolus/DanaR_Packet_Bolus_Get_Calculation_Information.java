/*
 * Decodes a response for opCode 75 into bolus-calculation inputs: an error value, current and
 * target blood glucose, carbohydrate, cir, cf, active insulin and the glucose unit. The error
 * value is one byte at offset 2, the next six values are two-byte fields running from offset 3 to
 * 14, and the unit is one byte at offset 15. As in the CIR/CF array packet, the unit is also
 * copied into the global Const.mGlucoseUnit on parse and in setGlucoseUnit.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Calculation_Information extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {
    private int error;
    private int currentBG;
    private int carbohydrate;
    private int targetBG;
    private int cir;
    private int cf;
    private int activeInsulin;
    private int glucoseUnit;
    private int bolusMax = 0;
    private int bolusIncrement = 0;

    public DanaR_Packet_Bolus_Get_Calculation_Information() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Calculation_Information(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 75;
    }

    /**
     * Fields are read in wire order, and each two-byte field starts right where the previous one
     * ends, so shifting one offset would misalign every field after it. The error byte is stored
     * as-is and does not stop the remaining fields from being decoded.
     */
    @Override
    protected void setResponse(byte[] data) {
        error = byteArrayToInt(getBytes(data, 2, 1));
        currentBG = byteArrayToInt(getBytes(data, 3, 2));
        carbohydrate = byteArrayToInt(getBytes(data, 5, 2));
        targetBG = byteArrayToInt(getBytes(data, 7, 2));
        cir = byteArrayToInt(getBytes(data, 9, 2));
        cf = byteArrayToInt(getBytes(data, 11, 2));
        activeInsulin = byteArrayToInt(getBytes(data, 13, 2));
        glucoseUnit = byteArrayToInt(getBytes(data, 15, 1));
        Const.mGlucoseUnit = glucoseUnit;
    }

    public int getError() {
        return error;
    }

    public int getCurrentBG() {
        return currentBG;
    }

    public int getCarbohydrate() {
        return carbohydrate;
    }

    public int getTargetBG() {
        return targetBG;
    }

    public int getCir() {
        return cir;
    }

    public int getCf() {
        return cf;
    }

    public int getActiveInsulin() {
        return activeInsulin;
    }

    public int getGlucoseUnit() {
        return glucoseUnit;
    }

    public int getBolusMax() {
        return bolusMax;
    }

    public int getBolusIncrement() {
        return bolusIncrement;
    }

    @Override
    public byte[] getBtRequest() {
        return null;
    }

    @Override
    public byte[] getRequest() {
        return null;
    }

    public void initBtResponse() {
        setIsResponse(true);
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setCurrentBG(int currentBG) {
        this.currentBG = currentBG;
    }

    public void setCarbohydrate(int carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public void setTargetBG(int targetBG) {
        this.targetBG = targetBG;
    }

    public void setCir(int cir) {
        this.cir = cir;
    }

    public void setCf(int cf) {
        this.cf = cf;
    }

    public void setActiveInsulin(int activeInsulin) {
        this.activeInsulin = activeInsulin;
    }

    /**
     * Writes the global unit too, so calling it affects any code that reads Const.mGlucoseUnit.
     */
    public void setGlucoseUnit(int glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
        Const.mGlucoseUnit = glucoseUnit;
    }
}
