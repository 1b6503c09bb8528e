/*
 * Carries one stored row of algorithm state: the row, cycle, raw-sample and reference ids and
 * times, the measured inputs, and many intermediate values. All values are fixed by the
 * constructor and read through getters. getGlucoseDataInfo() copies the algorithm fields into a
 * new GlucoseDataInfo, and toString() puts every field into one JSON object.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.ralsatix.algorithm.entity.GlucoseDataInfo;

import org.json.JSONObject;

public class DBData_CalData {

	private int	 			id;
	private int	 			cycleId;
	private int				rawdataId;
	/**
	 * This is not the row id: getGlucoseDataInfo() passes this number, not rawdataId, on as
	 * glucoseId.
	 */
	private int				rawdataDataNo;
	/**
	 * Both times are kept as raw long values and written to JSON unformatted, unlike
	 * DBData_CGMData, which formats through TimeUtil.
	 */
	private long			rawdataTime;
	private int				refbgdataId;
	private long			refbgdataTime;

	/**
	 * These inputs, and every field below through k2, are copied unchanged into GlucoseDataInfo.
	 */
	private float operatingCurrent;
	private float blankCurrent;
	private float temperature;
	private float sg_noise_remove;
	private float userBG;
	private int indexOfBG;

	private float tem_glu;

	/**
	 * Capitalised the same way as the GlucoseDataInfo field it is copied to and as its JSON key.
	 */
	private int Sensor_State;

	/**
	 * The names from here down match the GlucoseDataInfo fields one for one, so each line in
	 * getGlucoseDataInfo() copies a field into its same-named counterpart.
	 */
	private float k0;
	private float tb_delta;
	private float iw_temp;
	private float ib_temp;
	private float temp_0;
	private float iw_temp_last;
	private float ib_temp_last;
	private float iw_delta_last;
	private float ib_delta_last;
	private float ib_iir;
	private float b;
	private float iw_bi;
	private float k1;
	private float k;
	private float iw_iir;
	private float iw_count;
	private float sg_t;
	private float sg_noise_remove_t_minus_one;
	private float sg_t_minus_one;
	private float iw_delta;
	private float ib_delta;
	private float ib_iir_3;
	private float ib_averager;
	private float k2;

	/**
	 * Arguments are positional and follow the field declaration order. Most are float, so two
	 * swapped float arguments still compile and land in the wrong fields; note that sensor_State
	 * feeds the field Sensor_State.
	 */
	public DBData_CalData(int id, int cycleId, int rawdataId, int rawdataDataNo, long rawdataTime, int refbgdataId,
			long refbgdataTime, float operatingCurrent, float blankCurrent, float temperature, float sg_noise_remove,
			float userBG, int indexOfBG, float tem_glu, int sensor_State, float k0, float tb_delta, float iw_temp,
			float ib_temp, float temp_0, float iw_temp_last, float ib_temp_last, float iw_delta_last,
			float ib_delta_last, float ib_iir, float b, float iw_bi, float k1, float k, float iw_iir, float iw_count,
			float sg_t, float sg_noise_remove_t_minus_one, float sg_t_minus_one, float iw_delta, float ib_delta,
			float ib_iir_3, float ib_averager, float k2) {
		super();
		this.id = id;
		this.cycleId = cycleId;
		this.rawdataId = rawdataId;
		this.rawdataDataNo = rawdataDataNo;
		this.rawdataTime = rawdataTime;
		this.refbgdataId = refbgdataId;
		this.refbgdataTime = refbgdataTime;
		this.operatingCurrent = operatingCurrent;
		this.blankCurrent = blankCurrent;
		this.temperature = temperature;
		this.sg_noise_remove = sg_noise_remove;
		this.userBG = userBG;
		this.indexOfBG = indexOfBG;
		this.tem_glu = tem_glu;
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
	public int getId() {
		return id;
	}

	public int getCycleId() {
		return cycleId;
	}

	public int getRawdataId() {
		return rawdataId;
	}

	public int getRawdataDataNo() {
		return rawdataDataNo;
	}

	public long getRawdataTime() {
		return rawdataTime;
	}

	public int getRefbgdataId() {
		return refbgdataId;
	}

	public long getRefbgdataTime() {
		return refbgdataTime;
	}

	public float getOperatingCurrent() {
		return operatingCurrent;
	}

	public float getBlankCurrent() {
		return blankCurrent;
	}

	public float getTemperature() {
		return temperature;
	}

	public float getSg_noise_remove() {
		return sg_noise_remove;
	}

	public float getUserBG() {
		return userBG;
	}

	public int getIndexOfBG() {
		return indexOfBG;
	}

	public float getTem_glu() {
		return tem_glu;
	}


	public int getSensor_State() {
		return Sensor_State;
	}

	public float getK0() {
		return k0;
	}

	public float getTb_delta() {
		return tb_delta;
	}

	public float getIw_temp() {
		return iw_temp;
	}

	public float getIb_temp() {
		return ib_temp;
	}

	public float getTemp_0() {
		return temp_0;
	}

	public float getIw_temp_last() {
		return iw_temp_last;
	}

	public float getIb_temp_last() {
		return ib_temp_last;
	}

	public float getIw_delta_last() {
		return iw_delta_last;
	}

	public float getIb_delta_last() {
		return ib_delta_last;
	}

	public float getIb_iir() {
		return ib_iir;
	}

	public float getB() {
		return b;
	}

	public float getIw_bi() {
		return iw_bi;
	}

	public float getK1() {
		return k1;
	}

	public float getK() {
		return k;
	}

	public float getIw_iir() {
		return iw_iir;
	}

	public float getIw_count() {
		return iw_count;
	}

	public float getSg_t() {
		return sg_t;
	}

	public float getSg_noise_remove_t_minus_one() {
		return sg_noise_remove_t_minus_one;
	}

	public float getSg_t_minus_one() {
		return sg_t_minus_one;
	}

	public float getIw_delta() {
		return iw_delta;
	}

	public float getIb_delta() {
		return ib_delta;
	}

	public float getIb_iir_3() {
		return ib_iir_3;
	}

	public float getIb_averager() {
		return ib_averager;
	}

	public float getK2() {
		return k2;
	}

	@Override
	public String toString() {
		// JSONObject.put rejects NaN and infinite numbers with a JSONException. If any float, say
		// k, is NaN, the whole result falls back to Object.toString() instead of giving partial
		// JSON.
		try {
			JSONObject j = new JSONObject();
			j.put("id", id);
			j.put("cycleId", cycleId);
			j.put("rawdataId", rawdataId);
			j.put("rawdataDataNo", rawdataDataNo);
			j.put("rawdataTime", rawdataTime);
			j.put("refbgdataId", refbgdataId);
			j.put("refbgdataTime", refbgdataTime);
			j.put("operatingCurrent", operatingCurrent);
			j.put("blankCurrent", blankCurrent);
			j.put("temperature", temperature);
			j.put("sg_noise_remove", sg_noise_remove);
			j.put("userBG", userBG);
			j.put("indexOfBG", indexOfBG);
			j.put("tem_glu", tem_glu);
			j.put("Sensor_State", Sensor_State);
			j.put("k0", k0);
			j.put("tb_delta", tb_delta);
			j.put("iw_temp", iw_temp);
			j.put("ib_temp", ib_temp);
			j.put("temp_0", temp_0);
			j.put("iw_temp_last", iw_temp_last);
			j.put("ib_temp_last", ib_temp_last);
			j.put("iw_delta_last", iw_delta_last);
			j.put("ib_delta_last", ib_delta_last);
			j.put("ib_iir", ib_iir);
			j.put("b", b);
			j.put("iw_bi", iw_bi);
			j.put("k1", k1);
			j.put("k", k);
			j.put("iw_iir", iw_iir);
			j.put("iw_count", iw_count);
			j.put("sg_t", sg_t);
			j.put("sg_noise_remove_t_minus_one", sg_noise_remove_t_minus_one);
			j.put("sg_t_minus_one", sg_t_minus_one);
			j.put("iw_delta", iw_delta);
			j.put("ib_delta", ib_delta);
			j.put("ib_iir_3", ib_iir_3);
			j.put("ib_averager", ib_averager);
			j.put("k2", k2);
			return j.toString();
		} catch (Exception e) {

		}
		return super.toString();
	}

	/**
	 * Builds a new object on each call. The row's own id, cycleId, rawdataId, refbgdataId and both
	 * times are not carried over; only rawdataDataNo, as glucoseId, plus the measured and
	 * algorithm fields.
	 */
	public GlucoseDataInfo getGlucoseDataInfo() {
		GlucoseDataInfo info = new GlucoseDataInfo();
		info.glucoseId = rawdataDataNo;
		info.operatingCurrent = operatingCurrent;
		info.blankCurrent = blankCurrent;
		info.temperature = temperature;
		info.sg_noise_remove = sg_noise_remove;
		info.userBG = userBG;
		info.indexOfBG = indexOfBG;
		info.tem_glu = tem_glu;
		info.Sensor_State = Sensor_State;
		info.k0 = k0;
		info.tb_delta = tb_delta;
		info.iw_temp = iw_temp;
		info.ib_temp = ib_temp;
		info.temp_0 = temp_0;
		info.iw_temp_last = iw_temp_last;
		info.ib_temp_last = ib_temp_last;
		info.iw_delta_last = iw_delta_last;
		info.ib_delta_last = ib_delta_last;
		info.ib_iir = ib_iir;
		info.b = b;
		info.iw_bi = iw_bi;
		info.k1 = k1;
		info.k = k;
		info.iw_iir = iw_iir;
		info.iw_count = iw_count;
		info.sg_t = sg_t;
		info.sg_noise_remove_t_minus_one = sg_noise_remove_t_minus_one;
		info.sg_t_minus_one = sg_t_minus_one;
		info.iw_delta = iw_delta;
		info.ib_delta = ib_delta;
		info.ib_iir_3 = ib_iir_3;
		info.ib_averager = ib_averager;
		info.k2 = k2;
		return info;
	}
}
