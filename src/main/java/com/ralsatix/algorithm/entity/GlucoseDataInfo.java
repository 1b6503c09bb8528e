/*
 * Holds one reading's values and a large set of float working values as public mutable fields,
 * with no logic of its own. Callers read and write the fields directly. Boxed Float and Integer
 * fields stay null unless set, while primitive float and int fields start at 0. The three
 * constructors build an empty record, a record with only blankCurrent set, or a record with every
 * field given in declaration order.
 */
package com.ralsatix.algorithm.entity;

public class GlucoseDataInfo {

    /** 第几次血糖值 **/
    public Integer glucoseId;
    /** 工作电流 **/
    public Float operatingCurrent;
    /** 空电流 **/
    public Float blankCurrent;
    /** 温度 **/
    public Float temperature;
    /** 信号移除 **/
    public float sg_noise_remove;

    /** 血糖值 **/
    public Float userBG;
    /**
     * Boxed like userBG, so it stays null when no value is supplied.
     */
    public Integer indexOfBG;

    public float tem_glu;
    /** 传感器状态 **/
    public int Sensor_State;

    public float k0;
    /** 用户血糖差值 **/
    public float tb_delta;


    /**
     * The float fields from here to k2 carry no comments. Each defaults to 0 unless it is set
     * through the full constructor or assigned directly.
     */
    public float iw_temp;
    public float ib_temp;
    public float temp_0;
    public float iw_temp_last;
    public float ib_temp_last;
    public float iw_delta_last;
    public float ib_delta_last;
    public float ib_iir;
    public float b;
    public float iw_bi;
    public float k1;
    public float k;

    public float iw_iir;
    public float iw_count;
    public float sg_t;
    public float sg_noise_remove_t_minus_one;
    public float sg_t_minus_one;

    public float iw_delta;
    public float ib_delta;
    public float ib_iir_3;
    public float ib_averager;
    public float k2;

    public GlucoseDataInfo() {

    }

    /**
     * Sets only blankCurrent, so every other boxed field is null and every primitive is 0. Code
     * reading operatingCurrent or temperature after this constructor must handle null.
     */
    public GlucoseDataInfo(Float blankCurrent){
        this.blankCurrent = blankCurrent;
    }

    /**
     * Arguments map one to one onto the fields in declaration order. Most are float, so swapping
     * two of them still compiles and silently stores values in the wrong fields. Boxed arguments
     * are stored as given, so nulls pass straight through.
     */
    public GlucoseDataInfo(Integer glucoseId, Float operatingCurrent, Float blankCurrent, Float temperature, float sg_noise_remove, Float userBG, Integer indexOfBG, float tem_glu, int sensor_State, float k0, float tb_delta, float iw_temp, float ib_temp,float temp_0,float iw_temp_last,float ib_temp_last,float iw_delta_last,float ib_delta_last,float ib_iir,float b,float iw_bi,float k1,float k,float iw_iir,float iw_count,float sg_t,float sg_noise_remove_t_minus_one, float sg_t_minus_one, float iw_delta,float ib_delta,float ib_iir_3,float ib_averager,float k2) {
        this.glucoseId = glucoseId;
        this.operatingCurrent = operatingCurrent;
        this.blankCurrent = blankCurrent;
        this.temperature = temperature;
        this.sg_noise_remove = sg_noise_remove;
        this.userBG = userBG;
        this.indexOfBG = indexOfBG;
        this.tem_glu = tem_glu;
        // No this. prefix is needed here, because the parameter sensor_State differs in case from
        // the field Sensor_State.
        Sensor_State = sensor_State;
        this.k0 = k0;
        this.tb_delta = tb_delta;
        this.iw_temp = iw_temp;
        this.ib_temp = ib_temp;


        this.temp_0 = temp_0;
        this.iw_temp_last = iw_temp_last;
        this.ib_temp_last = ib_temp_last;
        this.iw_delta_last = iw_delta_last;
        this.ib_delta_last = ib_delta_last;
        this.ib_iir = ib_iir;
        this.b = b;
        this.iw_bi = iw_bi;
        this.k1 = k1;
        this.k = k;
        this.iw_iir = iw_iir;
        this.iw_count = iw_count;
        this.sg_t = sg_t;
        this.sg_noise_remove_t_minus_one = sg_noise_remove_t_minus_one;
        this.sg_t_minus_one = sg_t_minus_one;
        this.iw_delta = iw_delta;
        this.ib_delta = ib_delta;
        this.ib_iir_3 = ib_iir_3;
        this.ib_averager = ib_averager;
        this.k2 = k2;
    }
}
