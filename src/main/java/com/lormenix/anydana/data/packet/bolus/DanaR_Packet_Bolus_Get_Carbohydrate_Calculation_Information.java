/*
 * Decodes a response for opCode 69 into a one-byte error value at offset 2, then two two-byte
 * fields: a carbohydrate value at offset 3 and a cir value at offset 5. Setters fill the same
 * three fields. Unlike the packets that carry a glucose unit, it writes no global state.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.i_DanaR_Bt_Packet_Base;

public class DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information extends DanaR_Packet_Base implements i_DanaR_Bt_Packet_Base {
    private int error;
    private int carbohydrateValue;
    private int cirValue;
    private int bolusMax = 0;
    private int bolusIncrement = 0;

    public DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information(byte[] data) {
        super(data);
    }

    @Override
    protected void init() {
        opCode = 69;
    }

    /**
     * The error byte is kept only as a value; the two fields after it are decoded regardless of
     * what it holds, and the layout ends at offset 6.
     */
    @Override
    protected void setResponse(byte[] data) {
        error = byteArrayToInt(getBytes(data, 2, 1));
        carbohydrateValue = byteArrayToInt(getBytes(data, 3, 2));
        cirValue = byteArrayToInt(getBytes(data, 5, 2));
    }

    public int getError() {
        return error;
    }

    public int getCarbohydrateValue() {
        return carbohydrateValue;
    }

    public int getCirValue() {
        return cirValue;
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

    public void setCarbohydrateValue(int carbohydrateValue) {
        this.carbohydrateValue = carbohydrateValue;
    }

    public void setCirValue(int cirValue) {
        this.cirValue = cirValue;
    }
}
