/*
 * Turns one sensor reading at a time into a smoothed glucose estimate, keeping every filter value,
 * slope and calibration state in the GlucoseDataInfo that the caller passes back in on each call.
 * A reading flagged as a new fingerstick value moves the state to 1 (when indexOfBG is 1) or to 5
 * (any other index). Each in-range reading then runs the branch for the current state and advances
 * it along 1→2→3→4 or 5→6→7→8, holding at 4 or 8. The branches after state 1
 * temperature-compensate the currents, slew-limit and average them, and correct for a rise in
 * blank current above its recent mean. They then divide by a slope to get a glucose value, which
 * is slew-limited, smoothed and capped into sg_noise_remove. States 1, 2, 5 and 6 fit slopes
 * against the fingerstick value, states 3 and 7 average a fresh slope with the two stored ones,
 * and states 4 and 8 reuse the result.
 */
package com.ralsatix.algorithm;

import com.ralsatix.algorithm.core.AlgorithmCore;
import com.ralsatix.algorithm.entity.GlucoseDataInfo;
import com.ralsatix.algorithm.entity.ReceiveDataInfo;

import java.util.List;

/**
 * Keeps no fields of its own; all memory between readings lives in the GlucoseDataInfo argument,
 * so the caller must pass the same object for one sensor on every call for the filters and state
 * machine to continue.
 */
public class GluTools {
    /**
     * Updates and returns the same currentInfo, which carries all filter state between calls.
     * States 2–8 need at least three entries in newOneMinuteDataList. States 2–8 need a
     * non-empty newFiveMinutesDataList.
     */
    public GlucoseDataInfo generateGlucoseDataInfo(ReceiveDataInfo receive, GlucoseDataInfo currentInfo,
                                                   List<GlucoseDataInfo> newFiveMinutesDataList, List<GlucoseDataInfo> newOneMinuteDataList) {
        new AlgorithmCore();
        // The raw inputs are copied before the current range check, so an out-of-range reading
        // still records its id, currents, temperature and fingerstick data.
        currentInfo.glucoseId = receive.glucoseId;//序列编号
        currentInfo.operatingCurrent = receive.operatingCurrent;//电流
        currentInfo.blankCurrent = receive.blankCurrent;//电流
        currentInfo.temperature = receive.temperature;//温度
        currentInfo.indexOfBG = receive.indexOfBG;//指尖血的编号
        currentInfo.userBG = receive.userBG;//指尖血
        // The bounds are exclusive: an operating current of exactly 7 or 300 takes the else
        // branch. A fingerstick flagged on such a reading does not change the state, because the
        // state is only set inside this block.
        if (receive.operatingCurrent > 7 && receive.operatingCurrent < 300) {
            // indexOfBG 1 restarts a full calibration at state 1; any other index with the flag
            // set goes to recalibration at state 5; without the flag the current state simply
            // continues.
            if (receive.indexOfBG == 1) {
                if (receive.isSetNewBG)
                    currentInfo.Sensor_State = 1;
            } else {
                if (receive.isSetNewBG)
                    currentInfo.Sensor_State = 5;
            }
            // Cases 1, 2, 3/7, 5 and 6 break and fall through to the increment below; cases 4/8
            // and default return early, so their state never changes on their own.
            switch (currentInfo.Sensor_State) {
                case 1:/**更新状态为第一次定标状态*/
                    // k0 and tb_delta are set before they are used, so 2 * k0 is 10, matching the
                    // 10 subtracted in b, and the 1.3 * tb_delta term is zero for this reading.
                    currentInfo.k0 = 5;
                    currentInfo.tb_delta = 0;
                    // temp_0 becomes the reference temperature for all later compensation,
                    // including state 5 onward, which never resets it.
                    currentInfo.iw_temp = receive.operatingCurrent;
                    currentInfo.ib_temp = receive.blankCurrent;
                    currentInfo.temp_0 = receive.temperature;
                    // Seeding the "last" and delta memories with this reading makes state 2 clamp
                    // against, and average with, the calibration currents rather than stale
                    // values.
                    currentInfo.iw_temp_last = currentInfo.iw_temp;
                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_delta_last = currentInfo.iw_temp_last;
                    currentInfo.ib_delta_last = currentInfo.ib_temp_last;
                    currentInfo.ib_iir = receive.blankCurrent;
                    // Baseline offset, decayed below into iw_bi. Example: operating current 60 and
                    // fingerstick 6 give b = 60 - 10 - 30 = 20.
                    currentInfo.b = currentInfo.iw_temp - 10 - (5f * receive.userBG);
                    // From glucoseId 600 on, iw_bi is no longer recomputed and keeps its last
                    // value; by then exp(-0.012 * 599) is about 0.00076, so that value is close to
                    // zero.
                    if (receive.glucoseId < 600) {

                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }
                    // Slope from the fingerstick. Example at glucoseId 0: iw_bi = b = 20, so k =
                    // (60 - 20 - 10) / 6 = 5. At glucoseId 0 this always reduces to 5, whatever
                    // the current. A null userBG throws on unboxing; a zero one yields an infinite
                    // or NaN slope.
                    currentInfo.k = (float) (((double) (receive.operatingCurrent - currentInfo.iw_bi - 2 * currentInfo.k0) - ((double) 1.3 * (double) currentInfo.tb_delta)) / (double) receive.userBG.floatValue());
                    currentInfo.k1 = currentInfo.k;
                    currentInfo.iw_iir = currentInfo.iw_temp;
                    // iw_iir equals iw_temp here and k0 is still 5, so iw_count is exactly k's
                    // numerator and tem_glu comes out equal to the fingerstick value (30 / 5 = 6
                    // in the example).
                    currentInfo.iw_count = (float) (currentInfo.iw_iir - 2 * currentInfo.k0 - currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta));
                    // k0 is overwritten only after iw_count was computed with the initial 5; from
                    // here on k0 carries the previous slope into the next state.
                    currentInfo.k0 = currentInfo.k;
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k1;


                    // All output histories start at the calibrated value, so state 2's 0.5 slew
                    // limit and smoothing begin from the fingerstick reading.
                    currentInfo.sg_t = currentInfo.tem_glu;
                    currentInfo.sg_t_minus_one = currentInfo.tem_glu;
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.tem_glu;
                    currentInfo.sg_noise_remove = currentInfo.tem_glu;

                    // Only the output is capped; sg_noise_remove_t_minus_one was set first and
                    // keeps the uncapped value.
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }

                    break;

                case 2:
                    // Linear temperature compensation relative to temp_0: I * (1 - 0.025 * (T -
                    // temp_0)). Example: 100 at 2 degrees above temp_0 becomes 95.
                    currentInfo.iw_temp = (float) (receive.operatingCurrent - receive.operatingCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    currentInfo.ib_temp = (float) (receive.blankCurrent - receive.blankCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    // Same decaying baseline as in state 1, using b from the last state-1
                    // calibration.
                    if (receive.glucoseId < 600) {
                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }

                    // Despite the name, ib_delta ends up as a clamped current, not a difference:
                    // the new value may move at most 2 from ib_temp_last. Example: last 10, new 13
                    // gives 12; new 11 gives 11.
                    currentInfo.ib_delta = currentInfo.ib_temp - currentInfo.ib_temp_last;
                    if (currentInfo.ib_delta > 2)
                        currentInfo.ib_delta = currentInfo.ib_temp_last + 2;
                    else if (-2 > currentInfo.ib_delta)
                        currentInfo.ib_delta = currentInfo.ib_temp_last - 2;
                    else
                        currentInfo.ib_delta = currentInfo.ib_temp;


                    // Same clamp for the working current with a step of 3. The reference is the
                    // unclamped iw_temp_last, so a sustained jump is followed one limited step per
                    // reading from the raw value.
                    currentInfo.iw_delta = currentInfo.iw_temp - currentInfo.iw_temp_last;
                    if (currentInfo.iw_delta > 3)
                        currentInfo.iw_delta = currentInfo.iw_temp_last + 3;
                    else if (-3 > currentInfo.iw_delta)
                        currentInfo.iw_delta = currentInfo.iw_temp_last - 3;
                    else
                        currentInfo.iw_delta = currentInfo.iw_temp;

                    // Stored after both clamps, which need the previous values; swapping these
                    // lines ahead of the clamps would make every step zero.
                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_temp_last = currentInfo.iw_temp;

                    // Averages this reading's clamped current with the previous one. The
                    // *_delta_last fields are updated only afterwards; doing it first would make
                    // each average equal the current value.
                    currentInfo.iw_iir = (float) ((double) 0.5 * (double) currentInfo.iw_delta + (double) 0.5 * currentInfo.iw_delta_last);
                    currentInfo.ib_iir = (float) ((double) 0.5 * (double) currentInfo.ib_delta + (double) 0.5 * currentInfo.ib_delta_last);
                    currentInfo.iw_delta_last = currentInfo.iw_delta;
                    currentInfo.ib_delta_last = currentInfo.ib_delta;

                    // Mean blank current of the first three one-minute entries, compared below
                    // with the five-minute mean.
                    currentInfo.ib_iir_3 = (newOneMinuteDataList.get(0).blankCurrent + newOneMinuteDataList.get(1).blankCurrent + newOneMinuteDataList.get(2).blankCurrent) / 3;
                    currentInfo.ib_averager = 0;
                    // Mean blank current over the whole five-minute list; the sum is reset first
                    // because the field keeps the previous call's result.
                    for (int i = 0; i < newFiveMinutesDataList.size(); i++) {
                        currentInfo.ib_averager += newFiveMinutesDataList.get(i).blankCurrent;
                    }
                    currentInfo.ib_averager = currentInfo.ib_averager / newFiveMinutesDataList.size();
                    // A short-term blank current more than 2 above its longer mean switches both
                    // the slope and the count to subtract 1.3 * tb_delta.
                    currentInfo.tb_delta = currentInfo.ib_iir_3 - currentInfo.ib_averager;

                    if ((double) currentInfo.tb_delta - (double) 2.0 > 0) {
                        // The slope here subtracts 2 * k1, the state-1 slope, while iw_count
                        // subtracts 2 * k0; coming from state 1 the two are equal. The result is
                        // kept as k2 for the averaging in state 3.
                        currentInfo.k2 = currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - 2 * currentInfo.k1 - ((double) 1.3 * (double) currentInfo.tb_delta)) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) ((double) 1 * (currentInfo.iw_iir - 2 * currentInfo.k0 - currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta)));
                    } else {
                        currentInfo.k2 = currentInfo.k = (float) ((double) ((currentInfo.iw_temp - currentInfo.iw_bi - 2 * currentInfo.k1)) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) ((double) 1 * (currentInfo.iw_iir - 2 * currentInfo.k0 - currentInfo.iw_bi));
                    }


                    currentInfo.k0 = currentInfo.k;
                    // Dividing by the new k2, not k0, so this reading is scaled by the slope just
                    // fitted against the current fingerstick value.
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k2;


                    currentInfo.sg_t = currentInfo.tem_glu;
                    // Slew limit of 0.5 per reading on the glucose value. Example: previous 6.0
                    // and new 7.2 give 6.5; previous 6.0 and new 5.8 stay 5.8.
                    if ((currentInfo.sg_t - currentInfo.sg_t_minus_one) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one + 0.5);
                    } else if ((currentInfo.sg_t_minus_one - currentInfo.sg_t) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one - 0.5);
                    }
                    // First-order smoothing with weight 0.7 on the new value. Example: sg_t 6.5
                    // and previous output 6.0 give 6.35.
                    currentInfo.sg_noise_remove = 0.7f * currentInfo.sg_t + 0.3f * currentInfo.sg_noise_remove_t_minus_one;
                    // The filter memory is saved before the cap below, so an output held at 25
                    // still tracks the uncapped trend.
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.sg_noise_remove;
                    currentInfo.sg_t_minus_one = currentInfo.sg_t;

                    // 提供上限
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }
                    break;
                // Shared by both calibration paths: from state 2 this averages the two slopes of
                // the first calibration; from state 6 it averages the slopes of states 5 and 6.
                case 3:
                case 7:
                    currentInfo.iw_temp = (float) (receive.operatingCurrent - receive.operatingCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    currentInfo.ib_temp = (float) (receive.blankCurrent - receive.blankCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    if (receive.glucoseId < 600) {

                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }
                    // Reads the first three one-minute entries, as in state 2, to form the
                    // short-term blank mean.
                    currentInfo.ib_iir_3 = (newOneMinuteDataList.get(0).blankCurrent + newOneMinuteDataList.get(1).blankCurrent + newOneMinuteDataList.get(2).blankCurrent) / 3;


                    currentInfo.iw_delta = currentInfo.iw_temp - currentInfo.iw_temp_last;
                    if (currentInfo.iw_delta > 3)
                        currentInfo.iw_delta = currentInfo.iw_temp_last + 3;
                    else if (-3 > currentInfo.iw_delta)
                        currentInfo.iw_delta = currentInfo.iw_temp_last - 3;
                    else
                        currentInfo.iw_delta = currentInfo.iw_temp;
                    currentInfo.ib_delta = currentInfo.ib_temp - currentInfo.ib_temp_last;

                    if (currentInfo.ib_delta > 2)
                        currentInfo.ib_delta = currentInfo.ib_temp_last + 2;
                    else if (-2 > currentInfo.ib_delta)
                        currentInfo.ib_delta = currentInfo.ib_temp_last - 2;
                    else
                        currentInfo.ib_delta = currentInfo.ib_temp;


                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_temp_last = currentInfo.iw_temp;
                    currentInfo.iw_iir = (float) ((double) 0.5 * (double) currentInfo.iw_delta + (double) 0.5 * (double) currentInfo.iw_delta_last);
                    currentInfo.ib_iir = (float) ((double) 0.5 * (double) currentInfo.ib_delta + (double) 0.5 * (double) currentInfo.ib_delta_last);
                    currentInfo.iw_delta_last = currentInfo.iw_delta;
                    currentInfo.ib_delta_last = currentInfo.ib_delta;
                    currentInfo.ib_averager = 0;

                    for (int i = 0; i < newFiveMinutesDataList.size(); i++) {

                        currentInfo.ib_averager += newFiveMinutesDataList.get(i).blankCurrent;

                    }
                    currentInfo.ib_averager = currentInfo.ib_averager / newFiveMinutesDataList.size();
                    currentInfo.tb_delta = currentInfo.ib_iir_3 - currentInfo.ib_averager;

                    // the factor grows by 0.1 every 480 samples (integer division)
                    if ((double) currentInfo.tb_delta - (double) 2 > 0) {
                        currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k2 - (1.3 * (double) currentInfo.tb_delta)) / (double) receive.userBG.floatValue());
                        // Averages the fresh slope with k1 and k2. Example: k1 = 5, k2 = 5.5 and a
                        // fresh 6 give 5.5. The result is not written back to k1 or k2, so states
                        // 4 and 8 divide by this averaged slope.
                        currentInfo.k = (float) (1 * ((double) (currentInfo.k1 + currentInfo.k2 + currentInfo.k) / 3));
                        currentInfo.iw_count = (float) (1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta)));
                    } else {
                        // This branch subtracts the factor times k0 instead of k2; when reached
                        // from state 2 or 6, k0 was just set equal to k2, so the branches differ
                        // only by the 1.3 * tb_delta term.
                        currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k0) / (double) receive.userBG.floatValue());
                        currentInfo.k = (float) (1 * ((double) (currentInfo.k1 + currentInfo.k2 + currentInfo.k) / 3));
                        currentInfo.iw_count = (float) (1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi));
                    }
                    // Storing the averaged slope in k0 means the steady states subtract it in
                    // iw_count as well as divide by it.
                    currentInfo.k0 = currentInfo.k;
                    // Divides by the averaged slope rather than the fresh one, so a single
                    // fingerstick cannot dominate the scaling.
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k;


                    currentInfo.sg_t = currentInfo.tem_glu;
                    if ((currentInfo.sg_t - currentInfo.sg_t_minus_one) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one + 0.5);
                    } else if ((currentInfo.sg_t_minus_one - currentInfo.sg_t) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one - 0.5);
                    }
                    currentInfo.sg_noise_remove = 0.7f * currentInfo.sg_t + 0.3f * currentInfo.sg_noise_remove_t_minus_one;
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.sg_noise_remove;
                    currentInfo.sg_t_minus_one = currentInfo.sg_t;

                    // 提供上限
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }

                    break;

                // Steady state: k and k0 are not refitted, both still holding the averaged slope
                // from state 3 or 7, and userBG is not used in this branch.
                case 4:
                case 8:

                    currentInfo.iw_temp = (float) (receive.operatingCurrent - receive.operatingCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    currentInfo.ib_temp = (float) (receive.blankCurrent - receive.blankCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    if (receive.glucoseId < 600) {
                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }
                    currentInfo.iw_delta = currentInfo.iw_temp - currentInfo.iw_temp_last;
                    if (currentInfo.iw_delta > 3)
                        currentInfo.iw_delta = currentInfo.iw_temp_last + 3;
                    else if (-3 > currentInfo.iw_delta)
                        currentInfo.iw_delta = currentInfo.iw_temp_last - 3;
                    else
                        currentInfo.iw_delta = currentInfo.iw_temp;
                    currentInfo.ib_delta = currentInfo.ib_temp - currentInfo.ib_temp_last;
                    if (currentInfo.ib_delta > 2)
                        currentInfo.ib_delta = currentInfo.ib_temp_last + 2;
                    else if (-2 > currentInfo.ib_delta)
                        currentInfo.ib_delta = currentInfo.ib_temp_last - 2;
                    else
                        currentInfo.ib_delta = currentInfo.ib_temp;

                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_temp_last = currentInfo.iw_temp;

                    currentInfo.iw_iir = (float) ((double) 0.5 * (double) currentInfo.iw_delta + (double) 0.5 * (double) currentInfo.iw_delta_last);
                    currentInfo.ib_iir = (float) ((double) 0.5 * (double) currentInfo.ib_delta + (double) 0.5 * (double) currentInfo.ib_delta_last);
                    currentInfo.iw_delta_last = currentInfo.iw_delta;
                    currentInfo.ib_delta_last = currentInfo.ib_delta;

                    currentInfo.ib_iir_3 = (newOneMinuteDataList.get(0).blankCurrent + newOneMinuteDataList.get(1).blankCurrent + newOneMinuteDataList.get(2).blankCurrent) / 3;

                    currentInfo.ib_averager = 0;

                    for (int i = 0; i < newFiveMinutesDataList.size(); i++) {
                        currentInfo.ib_averager += newFiveMinutesDataList.get(i).blankCurrent;

                    }
                    currentInfo.ib_averager = currentInfo.ib_averager / newFiveMinutesDataList.size();


                    currentInfo.tb_delta = currentInfo.ib_iir_3 - currentInfo.ib_averager;


                    if (currentInfo.tb_delta - 2 > 0) {
                        // Example of the drift factor: glucoseId 1000 gives 1000 / 480 = 2, so 2.2
                        // times k0 is subtracted instead of 2.
                        currentInfo.iw_count = (float) ((double) 1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta)));

                    } else {
                        currentInfo.iw_count = (float) ((double) 1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi));

                    }

                    // Divides by the stored k, which stays fixed until a new fingerstick restarts
                    // the machine at state 1 or 5.
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k;
                    currentInfo.sg_t = currentInfo.tem_glu;
                    if ((currentInfo.sg_t - currentInfo.sg_t_minus_one) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one + 0.5);
                    } else if ((currentInfo.sg_t_minus_one - currentInfo.sg_t) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one - 0.5);
                    }
                    currentInfo.sg_noise_remove = 0.7f * currentInfo.sg_t + 0.3f * currentInfo.sg_noise_remove_t_minus_one;
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.sg_noise_remove;
                    currentInfo.sg_t_minus_one = currentInfo.sg_t;

                    // 提供上限
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }
                    // steady state: the sensor state is not advanced
                    return currentInfo;

                // Unlike state 1, this keeps temp_0, b and all filter memories, so compensation
                // and baseline decay continue from the first calibration and the output stays
                // continuous.
                case 5:/**更新状态为第二次定标状态*/
                    currentInfo.iw_temp = (float) (receive.operatingCurrent - receive.operatingCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    currentInfo.ib_temp = (float) (receive.blankCurrent - receive.blankCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    if (receive.glucoseId < 600) {
                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }
                    currentInfo.iw_delta = currentInfo.iw_temp - currentInfo.iw_temp_last;
                    if (currentInfo.iw_delta > 3)
                        currentInfo.iw_delta = currentInfo.iw_temp_last + 3;
                    else if (-3 > currentInfo.iw_delta)
                        currentInfo.iw_delta = currentInfo.iw_temp_last - 3;
                    else
                        currentInfo.iw_delta = currentInfo.iw_temp;
                    currentInfo.ib_delta = currentInfo.ib_temp - currentInfo.ib_temp_last;
                    if (currentInfo.ib_delta > 2)
                        currentInfo.ib_delta = currentInfo.ib_temp_last + 2;
                    else if (-2 > currentInfo.ib_delta)
                        currentInfo.ib_delta = currentInfo.ib_temp_last - 2;
                    else
                        currentInfo.ib_delta = currentInfo.ib_temp;

                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_temp_last = currentInfo.iw_temp;

                    currentInfo.iw_iir = (float) ((double) 0.5 * (double) currentInfo.iw_delta + (double) 0.5 * (double) currentInfo.iw_delta_last);
                    currentInfo.ib_iir = (float) ((double) 0.5 * (double) currentInfo.ib_delta + (double) 0.5 * (double) currentInfo.ib_delta_last);
                    currentInfo.iw_delta_last = currentInfo.iw_delta;
                    currentInfo.ib_delta_last = currentInfo.ib_delta;

                    currentInfo.ib_iir_3 = (newOneMinuteDataList.get(0).blankCurrent + newOneMinuteDataList.get(1).blankCurrent + newOneMinuteDataList.get(2).blankCurrent) / 3;
                    currentInfo.ib_averager = 0;
                    for (int i = 0; i < newFiveMinutesDataList.size(); i++) {
                        currentInfo.ib_averager += newFiveMinutesDataList.get(i).blankCurrent;
                    }
                    currentInfo.ib_averager = currentInfo.ib_averager / newFiveMinutesDataList.size();
                    currentInfo.tb_delta = currentInfo.ib_iir_3 - currentInfo.ib_averager;

                    if (currentInfo.tb_delta > 2) {
                        // The new k1 is fitted with k0, the slope in use before this fingerstick
                        // (the steady-state average when coming from state 4 or 8), subtracted by
                        // the drift factor.
                        currentInfo.k1 = currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k0 - (1.3 * (double) currentInfo.tb_delta)) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) (1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta)));
                    } else {
                        currentInfo.k1 = currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k0) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) (1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi));
                    }
                    currentInfo.k0 = currentInfo.k;
                    // k uses iw_temp while iw_count uses the averaged iw_iir, so tem_glu equals
                    // the fingerstick value only when iw_iir equals iw_temp; otherwise it is
                    // scaled by their difference.
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k;

                    currentInfo.sg_t = currentInfo.tem_glu;
                    if ((currentInfo.sg_t - currentInfo.sg_t_minus_one) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one + 0.5);
                    } else if ((currentInfo.sg_t_minus_one - currentInfo.sg_t) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one - 0.5);
                    }
                    // Same slew limit and smoothing as the other states, so a recalibration can
                    // move the output by at most 0.5 per reading.
                    currentInfo.sg_noise_remove = 0.7f * currentInfo.sg_t + 0.3f * currentInfo.sg_noise_remove_t_minus_one;
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.sg_noise_remove;
                    currentInfo.sg_t_minus_one = currentInfo.sg_t;

                    // 提供上限
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }
                    break;

                // Second fit of the recalibration path; its slope is stored as k2 for the
                // averaging in state 7.
                case 6:

                    currentInfo.iw_temp = (float) (receive.operatingCurrent - receive.operatingCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    currentInfo.ib_temp = (float) (receive.blankCurrent - receive.blankCurrent * 0.025 * (receive.temperature - currentInfo.temp_0));
                    if (receive.glucoseId < 600) {
                        currentInfo.iw_bi = (float) ((double) currentInfo.b * Math.exp(-0.012 * (double) receive.glucoseId));
                    }
                    currentInfo.iw_delta = currentInfo.iw_temp - currentInfo.iw_temp_last;
                    if (currentInfo.iw_delta > 3)
                        currentInfo.iw_delta = currentInfo.iw_temp_last + 3;
                    else if (-3 > currentInfo.iw_delta)
                        currentInfo.iw_delta = currentInfo.iw_temp_last - 3;
                    else
                        currentInfo.iw_delta = currentInfo.iw_temp;
                    currentInfo.ib_delta = currentInfo.ib_temp - currentInfo.ib_temp_last;
                    if (currentInfo.ib_delta > 2)
                        currentInfo.ib_delta = currentInfo.ib_temp_last + 2;
                    else if (-2 > currentInfo.ib_delta)
                        currentInfo.ib_delta = currentInfo.ib_temp_last - 2;
                    else
                        currentInfo.ib_delta = currentInfo.ib_temp;


                    currentInfo.ib_temp_last = currentInfo.ib_temp;
                    currentInfo.iw_temp_last = currentInfo.iw_temp;

                    currentInfo.iw_iir = (float) ((double) 0.5 * (double) currentInfo.iw_delta + (double) 0.5 * (double) currentInfo.iw_delta_last);
                    currentInfo.ib_iir = (float) ((double) 0.5 * (double) currentInfo.ib_delta + (double) 0.5 * (double) currentInfo.ib_delta_last);
                    currentInfo.iw_delta_last = currentInfo.iw_delta;
                    currentInfo.ib_delta_last = currentInfo.ib_delta;

                    currentInfo.ib_iir_3 = (newOneMinuteDataList.get(0).blankCurrent + newOneMinuteDataList.get(1).blankCurrent + newOneMinuteDataList.get(2).blankCurrent) / 3;
                    currentInfo.ib_averager = 0;
                    for (int i = 0; i < newFiveMinutesDataList.size(); i++) {
                        currentInfo.ib_averager += newFiveMinutesDataList.get(i).blankCurrent;

                    }
                    currentInfo.ib_averager = currentInfo.ib_averager / newFiveMinutesDataList.size();
                    currentInfo.tb_delta = currentInfo.ib_iir_3 - currentInfo.ib_averager;

                    if (currentInfo.tb_delta > 2) {
                        // k0 here is the k1 fitted in state 5, so this slope chains on the
                        // previous reading's fit.
                        currentInfo.k2 = currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k0 - (1.3 * (double) currentInfo.tb_delta)) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) ((double) 1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi - (1.3 * (double) currentInfo.tb_delta)));

                    } else {
                        currentInfo.k2 = currentInfo.k = (float) ((double) (currentInfo.iw_temp - currentInfo.iw_bi - (2 + 0.1 * (receive.glucoseId / 480)) * currentInfo.k0) / (double) receive.userBG.floatValue());
                        currentInfo.iw_count = (float) ((double) 1 * ((double) currentInfo.iw_iir - (2 + 0.1 * (receive.glucoseId / 480)) * (double) currentInfo.k0 - (double) currentInfo.iw_bi));

                    }

                    // Setting k0 to k2 gives state 7 equal k0 and k2, as state 3 has after state
                    // 2.
                    currentInfo.k0 = currentInfo.k;
                    currentInfo.tem_glu = currentInfo.iw_count / currentInfo.k;
                    currentInfo.sg_t = currentInfo.tem_glu;
                    if ((currentInfo.sg_t - currentInfo.sg_t_minus_one) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one + 0.5);
                    } else if ((currentInfo.sg_t_minus_one - currentInfo.sg_t) > 0.5) {
                        currentInfo.sg_t = (float) ((double) currentInfo.sg_t_minus_one - 0.5);
                    }

                    // Same 0.7/0.3 smoothing; the memory saved next is again the uncapped value.
                    currentInfo.sg_noise_remove = 0.7f * currentInfo.sg_t + 0.3f * currentInfo.sg_noise_remove_t_minus_one;
                    currentInfo.sg_noise_remove_t_minus_one = currentInfo.sg_noise_remove;
                    currentInfo.sg_t_minus_one = currentInfo.sg_t;

                    // 提供上限
                    if (currentInfo.sg_noise_remove > 25) {
                        currentInfo.sg_noise_remove = 25;
                    }
                    break;
                // Any state outside 1 to 8, such as one never set by a flagged fingerstick, skips
                // all computation, leaves sg_noise_remove as it was and never advances.
                default:
                    return currentInfo;
            }
            // Advances 1→2, 2→3, 3→4, 5→6, 6→7 and 7→8; states 4 and 8 returned before this line
            // and so stay put.
            currentInfo.Sensor_State++;
        } else {
            // An out-of-range working current only zeroes the output; state, slopes and filter
            // memories are untouched, so the next in-range reading continues where the sequence
            // left off.
            currentInfo.sg_noise_remove = 0;
        }
        // Returns the same object that was passed in, now updated.
        return currentInfo;
    }

}
