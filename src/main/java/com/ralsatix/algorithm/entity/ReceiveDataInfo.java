/*
 * Carries one incoming reading as public fields, all set by its only constructor. Every field is
 * boxed, so any may be null.
 */
package com.ralsatix.algorithm.entity;

public class ReceiveDataInfo {
    /** 第几次血糖值 **/
    public Integer glucoseId;
    /** 工作电流 **/
    public Float operatingCurrent;
    /** 空电流 **/
    public Float blankCurrent;
    /** 温度 **/
    public Float temperature;

    public Integer indexOfBG;
    /** 血糖值 **/
    public Float userBG;
    /**
     * Boxed Boolean, so unboxing it while it is null, for example in an if test, throws
     * NullPointerException.
     */
    public Boolean isSetNewBG;

    public ReceiveDataInfo(Integer glucoseId, Float operatingCurrent, Float blankCurrent, Float temperature, Integer indexOfBG, Float userBG, Boolean isSetNewBG) {
        this.glucoseId = glucoseId;
        this.operatingCurrent = operatingCurrent;
        this.blankCurrent = blankCurrent;
        this.temperature = temperature;
        this.indexOfBG = indexOfBG;
        this.userBG = userBG;
        this.isSetNewBG = isSetNewBG;
    }
}
