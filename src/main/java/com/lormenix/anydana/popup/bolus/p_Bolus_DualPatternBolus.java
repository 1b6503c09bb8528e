/*
 * Collects a dual pattern bolus from three up/down controllers and reports it through the popup
 * action listener. showPopup packs the starting step amount, the combined maximum and the
 * increment into a psd_Bolus_DualPatternBolus for the root view. setData reads those values,
 * resets the result object, applies the theme when it has changed and loads the controllers. The
 * step controller's listener and setData share mBolusMax to keep the extended controller's cap at
 * what the step part leaves. onClick copies the controllers into mRetData, turning the period
 * index into a count of 30-minute steps.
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

/**
 * Popup for a dual pattern bolus: an amount given at once (step part), an amount spread over the
 * period (extended part) and the period. Confirming returns action 1 with a
 * pcd_Bolus_DualPatternBolus (amounts in hundredths of a unit, period in 30-minute steps);
 * cancelling returns action 0. Both parts together stay within the pump's maximum.
 */
public class p_Bolus_DualPatternBolus extends DanaBasePopup implements View.OnClickListener {
    /*
    common
     */
    private pcd_Bolus_DualPatternBolus mRetData;
    /**
     * Combined cap for step plus extended, in hundredths of a unit. setData copies it from the
     * show data, and the step listener reads it on every change.
     */
    private int mBolusMax = 0;

    /*
    layout
     */
    private PopupUpDownController udc_bolusstep;
    private PopupUpDownController udc_bolusextended;
    private PopupUpDownController udc_period;

    private Button btn_left, btn_right;

    /*
    theme
     */
    private String mCurrentTheme = null;

    /**
     * The layout is inflated and the controllers and buttons are wired here, once per popup; all
     * values arrive later through setData.
     */
    public p_Bolus_DualPatternBolus(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView, id);
        View view = View.inflate(activity, R.layout.popup_bolus_dualpatternbolus, null);
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        udc_bolusstep = (PopupUpDownController) findViewById(R.id.udc_bolusstep);
        udc_bolusextended = (PopupUpDownController) findViewById(R.id.udc_bolusextended);
        udc_period = (PopupUpDownController) findViewById(R.id.udc_period);

        // The extended part may use only what the step part leaves of the maximum.
        udc_bolusstep.setOnValueChangeListener(new PopupUpDownController.OnValueChangeListener() {
            @Override
            public void onValueChangeListener(PopupUpDownController view, int val) {
                // Example: with mBolusMax 1000 (10.00 units) and a step part of 350, the extended
                // part may go up to 650.
                udc_bolusextended.setMax(mBolusMax - val);
            }
        });

        btn_left = (Button) findViewById(R.id.btn_left);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        // The cancel button keeps a fixed dark background; the confirm button's background follows
        // the theme and is set in setData.
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    /**
     * bolus (the starting step part), bolusMax and bolusIncrement are in hundredths of a unit.
     */
    public static p_Bolus_DualPatternBolus showPopup(BaseActivity activity, _RootView rootView, String id, BasePopup.onPopupActionListener l, int bolus, int bolusMax, int bolusIncrement) {
        p_Bolus_DualPatternBolus ret = new p_Bolus_DualPatternBolus(activity, rootView, id);
        // The listener l is handed to the root view with the popup and receives action 1 or 0 when
        // a button is pressed.
        rootView.showPopup(ret, new psd_Bolus_DualPatternBolus(bolus, bolusMax, bolusIncrement), l, null);

        return ret;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        if (data != null && data instanceof psd_Bolus_DualPatternBolus) {
            psd_Bolus_DualPatternBolus p_data = (psd_Bolus_DualPatternBolus) data;

            // Cancel returns this object unchanged, so a cancelled popup reports zeros.
            mRetData = new pcd_Bolus_DualPatternBolus(popupId, 0, 0, 0);
            // Kept so the step listener can recompute the extended cap after the popup is shown.
            mBolusMax = p_data.bolusMax;

            // Theme colours are applied again only when the stored theme name differs from the
            // last one applied; "Blue" is used when no name is stored.
            String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
            if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
                udc_bolusstep.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                udc_bolusextended.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                udc_period.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

                mCurrentTheme = themeName;
            }

            // step part
            udc_bolusstep.setInc(p_data.bolusIncrement);
            // The step part alone may use the whole maximum. Its cap is set before its value.
            udc_bolusstep.setMax(p_data.bolusMax);
            udc_bolusstep.setValue(p_data.bolus);

            // extended part
            udc_bolusextended.setInc(p_data.bolusIncrement);
            // The cap is set here from the controller's current value, so it is right whether or
            // not setValue above triggered the listener.
            udc_bolusextended.setMax(p_data.bolusMax - udc_bolusstep.getValue());
            // The extended part starts at 0 each time the popup is shown.
            udc_bolusextended.setValue(0);

            // period: index 0 is one 30-minute step
            udc_period.setStringViewArray(p_Bolus_ExtendedBolus.getPeriodLabels());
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
                mRetData.bolusStep = udc_bolusstep.getValue();
                mRetData.bolusExtended = udc_bolusextended.getValue();
                // The controller holds a zero-based index into the labels, so 1 is added: index 3
                // ("02:00") becomes 4 steps.
                mRetData.period = udc_period.getValue() + 1;

                // Action 1 means confirmed; mRetData carries both amounts and the period.
                onPopupAction(1, mRetData);
                break;

            case R.id.btn_right:
                onPopupAction(0, mRetData);
                break;
        }
    }

    /**********************************************************************************************
     * PopupCloseBaseData
     *********************************************************************************************/
    public static class pcd_Bolus_DualPatternBolus implements PopupCloseBaseData {
        private String popupId;

        /**
         * Amounts in hundredths of a unit, period in 30-minute steps.
         */
        int bolusStep;
        int bolusExtended;
        int period;

        public pcd_Bolus_DualPatternBolus(String popupId, int bolusStep, int bolusExtended, int period) {
            this.popupId = popupId;

            this.bolusStep = bolusStep;
            this.bolusExtended = bolusExtended;
            this.period = period;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }

        public int getBolusStep() {
            return bolusStep;
        }

        public int getBolusExtended() {
            return bolusExtended;
        }

        public int getPeriod() {
            return period;
        }
    }

    /**********************************************************************************************
     * PopupShowBaseData
     *********************************************************************************************/
    public static class psd_Bolus_DualPatternBolus implements PopupShowBaseData {
        /**
         * Starting step amount, combined maximum and increment, all in hundredths of a unit.
         */
        int bolus, bolusMax, bolusIncrement;

        public psd_Bolus_DualPatternBolus(int bolus, int bolusMax, int bolusIncrement) {
            this.bolus = bolus;
            this.bolusMax = bolusMax;
            this.bolusIncrement = bolusIncrement;
        }
    }
}
