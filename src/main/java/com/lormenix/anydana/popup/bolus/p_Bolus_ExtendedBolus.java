/*
 * Collects an extended bolus amount and its period and reports them through the popup action
 * listener. showPopup packs the starting amount, maximum and increment into a
 * psd_Bolus_ExtendedBolus for the root view. setData resets the result to zeros, applies the theme
 * when it has changed, loads the amount controller and fills the period row from getPeriodLabels.
 * onClick writes the chosen values into mRetData and reports action 1, or reports the untouched
 * object with action 0. getPeriodLabels and PERIOD_STEP_MAX are package-visible and are also used
 * by the dual pattern popup, so they set the period range for both popups.
 */
package com.lormenix.anydana.popup.bolus;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.widget.PopupUpDownController;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

/**
 * Popup for choosing an extended bolus amount and its period. Confirming returns action 1 with a
 * pcd_Bolus_ExtendedBolus (amount in hundredths of a unit, period in 30-minute steps); cancelling
 * returns action 0.
 */
public class p_Bolus_ExtendedBolus extends DanaBasePopup implements View.OnClickListener {
    /**
     * The period row offers 0:30 to 8:00 in 30-minute steps.
     */
    static final int PERIOD_STEP_MAX = 16;

    /*
    common
     */
    private pcd_Bolus_ExtendedBolus mRetData;

    /*
    layout
     */
    private PopupUpDownController udc_bolusamount;
    private PopupUpDownController udc_period;

    private Button btn_left, btn_right;

    /*
    theme
     */
    private String mCurrentTheme = null;

    /**
     * Views are inflated and the buttons are wired once; the values come later through setData.
     */
    public p_Bolus_ExtendedBolus(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView, id);
        View view = View.inflate(activity, R.layout.popup_bolus_extendedbolus, null);
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        udc_bolusamount = (PopupUpDownController) findViewById(R.id.udc_bolusamount);
        udc_period = (PopupUpDownController) findViewById(R.id.udc_period);

        btn_left = (Button) findViewById(R.id.btn_left);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        // The cancel button has a fixed background; the confirm button's background depends on the
        // theme and is set in setData.
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    /**
     * bolus, bolusMax and bolusIncrement are in hundredths of a unit.
     */
    public static p_Bolus_ExtendedBolus showPopup(BaseActivity activity, _RootView rootView, String id, BasePopup.onPopupActionListener l, int bolus, int bolusMax, int bolusIncrement) {
        p_Bolus_ExtendedBolus ret = new p_Bolus_ExtendedBolus(activity, rootView, id);
        // The caller's listener l goes to the root view with the popup and receives the button's
        // action.
        rootView.showPopup(ret, new psd_Bolus_ExtendedBolus(bolus, bolusMax, bolusIncrement), l, null);

        return ret;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        if (data != null && data instanceof psd_Bolus_ExtendedBolus) {
            psd_Bolus_ExtendedBolus p_data = (psd_Bolus_ExtendedBolus) data;

            // Cancel returns this object unchanged, so a cancelled popup reports 0 and 0.
            mRetData = new pcd_Bolus_ExtendedBolus(popupId, 0, 0);

            String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
            // Theme work is skipped when the stored theme name matches the one applied last;
            // "Blue" is the default.
            if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
                udc_bolusamount.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                udc_period.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

                mCurrentTheme = themeName;
            }

            // bolus amount
            udc_bolusamount.setInc(p_data.bolusIncrement);
            // The maximum is set before the value.
            udc_bolusamount.setMax(p_data.bolusMax);
            udc_bolusamount.setValue(p_data.bolus);

            // period: index 0 is one 30-minute step
            udc_period.setStringViewArray(getPeriodLabels());
            // Index 0 is the shortest period, "00:30".
            udc_period.setValue(0);
        } else {
            // Data of the wrong type closes the popup at once with action 0.
            onPopupAction(0, new p_OkCancel.pcd_OkCancel(popupId));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                mRetData.bolus = udc_bolusamount.getValue();
                // The zero-based index becomes a step count: index 15 ("08:00") gives 16.
                mRetData.period = udc_period.getValue() + 1;

                // Action 1 means confirmed, with the amount and the period filled in.
                onPopupAction(1, mRetData);
                break;

            case R.id.btn_right:
                // The returned object still holds the zeros set in setData.
                onPopupAction(0, mRetData);
                break;
        }
    }

    /**
     * "00:30", "01:00" ... "08:00".
     */
    static ArrayList<String> getPeriodLabels() {
        // Builds one label per step, so the list has PERIOD_STEP_MAX entries at indexes 0 to
        // PERIOD_STEP_MAX - 1.
        ArrayList<String> labels = new ArrayList<>();
        for (int step = 1; step <= PERIOD_STEP_MAX; step++) {
            int minutes = step * 30;
            // Example: step 3 gives 90 minutes, shown as "01:30"; step 16 gives 480 minutes, shown
            // as "08:00".
            labels.add(String.format("%02d:%02d", minutes / 60, minutes % 60));
        }
        return labels;
    }

    /**********************************************************************************************
     * PopupCloseBaseData
     *********************************************************************************************/
    public static class pcd_Bolus_ExtendedBolus implements PopupCloseBaseData {
        private String popupId;

        /**
         * bolus in hundredths of a unit, period in 30-minute steps.
         */
        int bolus;
        /**
         * Count of 30-minute steps, 1 or more after a confirm and 0 after a cancel.
         */
        int period;

        public pcd_Bolus_ExtendedBolus(String popupId, int bolus, int period) {
            this.popupId = popupId;

            this.bolus = bolus;
            this.period = period;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }

        public int getBolus() {
            return bolus;
        }

        public int getPeriod() {
            return period;
        }
    }

    /**********************************************************************************************
     * PopupShowBaseData
     *********************************************************************************************/
    public static class psd_Bolus_ExtendedBolus implements PopupShowBaseData {
        /**
         * Starting amount, maximum and increment, all in hundredths of a unit.
         */
        int bolus, bolusMax, bolusIncrement;

        public psd_Bolus_ExtendedBolus(int bolus, int bolusMax, int bolusIncrement) {
            this.bolus = bolus;
            this.bolusMax = bolusMax;
            this.bolusIncrement = bolusIncrement;
        }
    }
}
