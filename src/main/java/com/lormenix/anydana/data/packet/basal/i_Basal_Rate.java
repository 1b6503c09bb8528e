/*
 * Lets callers read hourly rates from either rate packet, as an array or as a boxed list.
 */
package com.lormenix.anydana.data.packet.basal;

import java.util.ArrayList;

public interface i_Basal_Rate {
    int[] getBasalRate();
    ArrayList<Integer> getRateArray();
}
