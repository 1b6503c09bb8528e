/*
 * Shows a popup that works out a bolus from five adjustable inputs (current and target glucose,
 * carbohydrate, cir and cf) plus the active insulin, maximum and step passed in at show time.
 * setData sets the ranges of the up/down controllers according to glucoseUnit, loads the initial
 * values and draws once. Every later value change re-runs changeViewDraw, which fills
 * mRetData.bolus and the display texts. Insulin amounts (active insulin, bolus, step, maximum) are
 * whole hundredths. The left button returns the bolus, the carbohydrate and the glucose with
 * action 1; the right button returns action 0.
 */
package com.lormenix.anydana.popup.bolus;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import com.lormenix.danar.util.clsCommon;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class p_Bolus_Calculation extends DanaBasePopup implements View.OnClickListener, PopupUpDownController.OnValueChangeListener {
    private PopupUpDownController udc_currentbg = null;
    private PopupUpDownController udc_carbohydrate = null;
    private PopupUpDownController udc_idealbg = null;
    private PopupUpDownController udc_cir = null;
    private PopupUpDownController udc_cf = null;

    private TextView txt_glucose = null;
    private TextView txt_carbohydrate = null;
    private TextView txt_activeinsulin = null;
    private TextView txt_bolus = null;

    private Button btn_left = null;
    private Button btn_right= null;

    /**
     * Inputs from the last valid setData; changeViewDraw does nothing while this is null.
     */
    private psd_Bolus_Calculation mViewData	= null;
    /**
     * Recreated with zeros on each setData. changeViewDraw keeps its bolus current, and the left
     * button fills carbohydrate and glucose just before closing.
     */
    private pcd_Bolus_Calculation mRetData = null;

    /**
     * Theme name last applied to the controllers and buttons; colors are reapplied only when the
     * preference names a different theme.
     */
    private String	mCurrentTheme			= null;

    public p_Bolus_Calculation(BaseActivity activity, _RootView rootView, String popupId) {
        super(activity, rootView, popupId);

        View view = View.inflate(mActivity, R.layout.popup_bolus_calculation, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        udc_currentbg = findViewById(R.id.udc_currentbg);
        udc_carbohydrate = findViewById(R.id.udc_carbohydrate);
        udc_idealbg = findViewById(R.id.udc_idealbg);
        udc_cir = findViewById(R.id.udc_cir);
        udc_cf = findViewById(R.id.udc_cf);

        txt_glucose = findViewById(R.id.txt_glucose);
        txt_carbohydrate = findViewById(R.id.txt_carbohydrate);
        txt_activeinsulin = findViewById(R.id.txt_activeinsulin);
        txt_bolus = findViewById(R.id.txt_bolus);

        btn_left = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);

        udc_currentbg.setOnValueChangeListener(this);
        udc_carbohydrate.setOnValueChangeListener(this);
        udc_idealbg.setOnValueChangeListener(this);
        udc_cir.setOnValueChangeListener(this);
        udc_cf.setOnValueChangeListener(this);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
    }

    /**
     * The nine ints are packed into psd_Bolus_Calculation in the same order and delivered to
     * setData as the show data.
     */
    public static p_Bolus_Calculation showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener listener
        , int currentBG, int carbohydrate, int targetBG, int cir, int cf, int activeinsulin, int glucoseUnit, int bolusMax, int bolusIncrement)
    {
        p_Bolus_Calculation popup = new p_Bolus_Calculation(activity, rootView, popupId);
        rootView.showPopup(popup, new psd_Bolus_Calculation(currentBG, carbohydrate, targetBG, cir, cf, activeinsulin, glucoseUnit, bolusMax, bolusIncrement), listener, null);
        return popup;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Anything other than psd_Bolus_Calculation, null included, closes the popup at once with
        // action 0 and p_OkCancel close data.
        if (data != null && data instanceof psd_Bolus_Calculation) {
            psd_Bolus_Calculation viewData = (psd_Bolus_Calculation)data;
            mViewData = viewData;
            mRetData = new pcd_Bolus_Calculation(popupId, 0, 0, 0);

            String currentTheme = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME","Blue");
            if (mCurrentTheme == null || mCurrentTheme.equals(currentTheme) == false) {
                int textColor = Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01);
                udc_currentbg.setTheme(textColor);
                udc_carbohydrate.setTheme(textColor);
                udc_idealbg.setTheme(textColor);
                udc_cir.setTheme(textColor);
                udc_cf.setTheme(textColor);

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
                DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, Color.parseColor("#ff252525"));

                mCurrentTheme = currentTheme;
            }

            // When glucoseUnit is 0, values are whole numbers stepping by 1 up to 600. Otherwise
            // the controller holds hundredths (changeViewDraw scales them by 0.01), so a step of
            // 10 and a maximum of 3350 correspond to 0.10 and 33.50.
            if (viewData.glucoseUnit == 0) {
                udc_currentbg.setValueUint(R.string.str_031);
                udc_currentbg.setFormater("0");
                udc_currentbg.setFormatInc(1.0);
                udc_currentbg.setInc(1);
                udc_currentbg.setMax(600);
            } else {
                udc_currentbg.setValueUint(R.string.str_032);
                udc_currentbg.setFormater("0.0");
                udc_currentbg.setFormatInc(0.01);
                udc_currentbg.setInc(10);
                udc_currentbg.setMax(3350);
            }
            udc_currentbg.setValue(viewData.currentBG);
            udc_currentbg.setIsUpCount(true);

            udc_carbohydrate.setMax(999);
            udc_carbohydrate.setValue(viewData.carbohydrate);
            udc_carbohydrate.setIsUpCount(true);

            if (viewData.glucoseUnit == 0) {
                udc_idealbg.setValueUint(R.string.str_031);
                udc_idealbg.setFormater("0");
                udc_idealbg.setFormatInc(1.0);
                udc_idealbg.setInc(1);
                udc_idealbg.setMax(600);
            } else {
                udc_idealbg.setValueUint(R.string.str_032);
                udc_idealbg.setFormater("0.0");
                udc_idealbg.setFormatInc(0.01);
                udc_idealbg.setInc(10);
                udc_idealbg.setMax(3350);
            }
            udc_idealbg.setValue(viewData.targetBG);
            udc_idealbg.setIsUpCount(true);

            // cir has a maximum but no unit-dependent setup; its value is used as-is as the
            // carbohydrate divisor.
            udc_cir.setMax(150);
            udc_cir.setValue(viewData.cir);

            // cf follows the same hundredths scaling as the glucose fields when glucoseUnit isn't
            // 0, but keeps the controller's default step and unit label.
            if (viewData.glucoseUnit == 0) {
                udc_cf.setFormater("0");
                udc_cf.setFormatInc(1.0);
                udc_cf.setMax(450);
            } else {
                udc_cf.setFormater("0.0");
                udc_cf.setFormatInc(0.01);
                udc_cf.setMax(2500);
            }
            udc_cf.setValue(viewData.cf);

            // Draws once so the texts and the left button state match the values just loaded.
            changeViewDraw();
        } else {
            p_OkCancel.pcd_OkCancel retData = new p_OkCancel.pcd_OkCancel(popupId);
            onPopupAction(0, retData);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                mRetData.carbohydrate = udc_carbohydrate.getValue();
                // When glucoseUnit isn't 0, the hundredths value is multiplied by 18 and divided
                // by 100 in integer arithmetic; for example 550 gives 9900 / 100 = 99. When
                // glucoseUnit is 0, the value passes through unchanged.
                mRetData.glucose = (mViewData.glucoseUnit == 0 ? udc_currentbg.getValue() : ((udc_currentbg.getValue() * 18) / 100));
                onPopupAction(1, mRetData);
                break;
            case R.id.btn_right:
                onPopupAction(0, mRetData);
                break;
        }
    }

    /**
     * Any of the five controllers changing triggers a full recompute.
     */
    @Override
    public void onValueChangeListener(PopupUpDownController view, int newValue) {
        changeViewDraw();
    }

    /**
     * Total = (current − target) / cf + carbohydrate / cir − active insulin. Example with
     * glucoseUnit 0: current 200, target 120, cf 40, carbohydrate 60, cir 10 and active insulin
     * 150 give 80/40 + 60/10 − 1.50 = 6.50. With a step of 5, the result stays 650 hundredths, is
     * capped at bolusMax, and the texts read 2.00, 6.00, 1.50 and 6.50.
     */
    private void changeViewDraw() {
        if (mViewData == null) {
            return;
        }

        double currentBG = mViewData.glucoseUnit == 0 ? udc_currentbg.getValue() : udc_currentbg.getValue() * 0.01d;
        double idealBG = mViewData.glucoseUnit == 0 ? udc_idealbg.getValue() : udc_idealbg.getValue() * 0.01d;
        double cf = mViewData.glucoseUnit == 0 ? udc_cf.getValue() : udc_cf.getValue() / 100d;
        double carbohydrate = udc_carbohydrate.getValue();
        double cir = udc_cir.getValue();
        double activeinsulin = mViewData.activeInsulin * 0.01d;

        double correctionBolus = (currentBG - idealBG) / cf;
        double carbohydrateBolus = carbohydrate / cir;
        double DoseUnit = correctionBolus + carbohydrateBolus - activeinsulin;

        // Truncation toward zero to two decimals affects only the two displayed parts; DoseUnit
        // was already computed from the unrounded values.
        correctionBolus = ((int) (correctionBolus * 100)) / 100.0d;
        carbohydrateBolus = ((int) (carbohydrateBolus * 100)) / 100.0d;

        try {
            // trim the dose down to a multiple of the bolus step (applied twice)
            double bolusStep = clsCommon.roundOff(mViewData.bolusIncrement * 0.01d, 2);
            // Step in hundredths; for example bolusIncrement 5 gives 0.05 and then 5.
            int bolusStepTmp = (int) (bolusStep * 100);
            // Removes the leftover hundredths beyond a whole step; for example 6.53 with step 5
            // gives a remainder of 3, which is 0.03, leaving 6.50. The second pass repeats this on
            // the formatted value using Math.round.
            double remainder = (((int) clsCommon.roundOff(DoseUnit * 100, 6)) % bolusStepTmp) * 0.01d;
            double trimmed = clsCommon.roundOff(DoseUnit - clsCommon.roundOff(remainder, 2), 2);
            // Locale.US forces a '.' decimal separator, which Double.parseDouble requires; a
            // locale that formats with a comma would make the parse throw.
            DoseUnit = Double.parseDouble(new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(trimmed));
            remainder = (Math.round(DoseUnit * 100) % bolusStepTmp) * 0.01d;
            trimmed = clsCommon.roundOff(DoseUnit - clsCommon.roundOff(remainder, 2), 2);
            DoseUnit = Double.parseDouble(new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(trimmed));

        } catch (Exception e) {
            e.printStackTrace();
        }

        int correctionBolusInt = (int)(correctionBolus * 100);
        int carbohydrateBolusInt = (int)(carbohydrateBolus * 100);
        int DoseUnitInt = (int) Math.round(DoseUnit * 100);

        // Rounds to the nearest step, with an exact half rounding down. With step 10: 654 becomes
        // 650, 655 becomes 650, and 656 becomes 660. bolusIncrement must be non-zero here, because
        // this remainder is outside the try and Java integer remainder by zero throws.
        int mod = DoseUnitInt % mViewData.bolusIncrement;

        if ((mViewData.bolusIncrement / 2) >= mod) {
            DoseUnitInt = DoseUnitInt - mod;
        } else {
            DoseUnitInt = DoseUnitInt - mod + mViewData.bolusIncrement;
        }

        // 계산된 볼루스와 최대 볼루스를 비교하여 작은값을 선택한다
        mRetData.bolus = DoseUnitInt;
        // A result of zero or less, such as when current glucose is below target, becomes 0 and
        // disables the left button so no dose can be confirmed.
        if (mRetData.bolus > mViewData.bolusMax) {
            mRetData.bolus = mViewData.bolusMax;
        }
        if (mRetData.bolus <= 0) {
            mRetData.bolus = 0;
            btn_left.setEnabled(false);
        } else {
            btn_left.setEnabled(true);
        }

        // Uses the default locale and is only displayed, never parsed back.
        DecimalFormat df = new DecimalFormat("0.00");
        txt_glucose.setText(df.format(correctionBolusInt * 0.01));
        txt_carbohydrate.setText(df.format(carbohydrateBolusInt * 0.01));
        txt_activeinsulin.setText(df.format(activeinsulin));
        txt_bolus.setText(df.format(mRetData.bolus * 0.01));
    }

    /**
     * Close data from this popup: bolus in hundredths after rounding to a step and clamping,
     * carbohydrate as entered, and glucose after the conversion in onClick.
     */
    public static class pcd_Bolus_Calculation implements PopupCloseBaseData {

        private String popupId = null;
        private int bolus = 0;
        private int carbohydrate = 0;
        private int glucose = 0;

        public pcd_Bolus_Calculation(String popupId, int bolus, int carbohydrate, int glucose) {
            this.popupId = popupId;
            this.bolus = bolus;
            this.carbohydrate = carbohydrate;
            this.glucose = glucose;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }

        public int getBolus() {
            return bolus;
        }

        public int getCarbohydrate() {
            return carbohydrate;
        }

        public int getGlucose() {
            return glucose;
        }
    }

    /**
     * Show data holding the raw controller values for glucose, cir and cf. activeInsulin, bolusMax
     * and bolusIncrement are in hundredths; the enclosing class reads the private fields directly.
     */
    public static class psd_Bolus_Calculation implements PopupShowBaseData {

        private int currentBG = 0;
        private int carbohydrate = 0;
        private int targetBG = 0;
        private int cir = 0;
        private int cf = 0;
        private int activeInsulin = 0;
        private int glucoseUnit = 0;
        private int bolusMax = 0;
        private int bolusIncrement = 0;

        public psd_Bolus_Calculation(int currentBG, int carbohydrate, int targetBG, int cir, int cf, int activeinsulin, int glucoseUnit, int bolusMax, int bolusIncrement) {
            this.currentBG = currentBG;
            this.carbohydrate = carbohydrate;
            this.targetBG = targetBG;
            this.cir = cir;
            this.cf = cf;
            this.activeInsulin = activeinsulin;
            this.glucoseUnit = glucoseUnit;
            this.bolusMax = bolusMax;
            this.bolusIncrement = bolusIncrement;
        }

    }
}
