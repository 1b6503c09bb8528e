/*
 * Shows a summary of a running extended bolus before it is stopped: showPopup wraps duration,
 * rate, running minutes and delivered amount as show data, and setData formats them into four
 * value fields. Amounts arrive as integers in hundredths and are shown with two decimals. The
 * duration and the running time are both shown as zero-padded hours and minutes. The delivered
 * amount goes through a rounding helper only while the Bluetooth bit of the connection state is
 * set. Both buttons and invalid show data report back with a close object that holds only popupId:
 * action 1 for the left button and 0 in every other case.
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
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.BtCommendUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_Bolus_StopExtendedBolus extends DanaBasePopup implements View.OnClickListener {
    /*
    layout
     */
    private Button btn_left = null, btn_right = null;
    private TextView txt_bolusamount_title = null, txt_bolusamount_value = null;
    private TextView txt_timeperiod_title = null, txt_timeperiod_value = null;
    private TextView txt_deliveredinsulin_title = null, txt_deliveredinsulin_value = null;
    private TextView txt_runningtime_title = null, txt_runningtime_value = null;

    /*
    theme
     */
    private String mCurrentTheme = null;


    /**
     * Inflates the layout to fill the popup, looks up every title and value field and wires both
     * buttons. The right button's fixed dark background is set here, and the left one's themed
     * background is set in setData.
     */
    public p_Bolus_StopExtendedBolus(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView, id);

        View view = View.inflate(activity, R.layout.popup_bolus_stopextendedbolus, null);
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        btn_left = (Button) view.findViewById(R.id.btn_left);
        btn_right = (Button) view.findViewById(R.id.btn_right);

        txt_bolusamount_title = (TextView) view.findViewById(R.id.txt_bolusamount_title);
        txt_bolusamount_value = (TextView) view.findViewById(R.id.txt_bolusamount_value);

        txt_timeperiod_title = (TextView) view.findViewById(R.id.txt_timeperiod_title);
        txt_timeperiod_value = (TextView) view.findViewById(R.id.txt_timeperiod_value);

        txt_deliveredinsulin_title = (TextView) view.findViewById(R.id.txt_deliveredinsulin_title);
        txt_deliveredinsulin_value = (TextView) view.findViewById(R.id.txt_deliveredinsulin_value);

        txt_runningtime_title = (TextView) view.findViewById(R.id.txt_runningtime_title);
        txt_runningtime_value = (TextView) view.findViewById(R.id.txt_runningtime_value);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    /**
     * Creates the popup and hands it, with the four values and the listener, to the root view.
     * setData reads the same values back unchanged.
     */
    public static p_Bolus_StopExtendedBolus showPopup(BaseActivity activity, _RootView rootView, String id, BasePopup.onPopupActionListener l, int duration, int rate, int runningMin, int deliveryRate) {
        p_Bolus_StopExtendedBolus ret = new p_Bolus_StopExtendedBolus(activity, rootView, id);
        rootView.showPopup(ret, new psd_Bolus_StopExtendedBolus(duration, rate, runningMin, deliveryRate), l, null);

        return ret;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        if (data != null && data instanceof psd_Bolus_StopExtendedBolus) {
            psd_Bolus_StopExtendedBolus p_data = (psd_Bolus_StopExtendedBolus) data;

            // Recolours the four title fields and the left button only when the stored theme name
            // has changed since the last call. A missing preference reads as Blue.
            String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
            if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
                txt_bolusamount_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                txt_timeperiod_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                txt_deliveredinsulin_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                txt_runningtime_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

                mCurrentTheme = themeName;
            }

            // One format gives two decimals for insulin amounts and the other gives zero-padded
            // two digits for the hour and minute parts. For example, a rate of 150 shows as 1.50.
            DecimalFormat forms2 = new DecimalFormat("0.00");
            DecimalFormat forms = new DecimalFormat("00");

            // rate
            txt_bolusamount_value.setText(forms2.format(p_data.rate / 100d));

            // deliveryRate
            int deliveredInsulinRate = p_data.deliveryRate;
            // Masks out just the Bluetooth bit, so other bits set with it do not matter. Without
            // that bit the raw deliveryRate is shown, so 250 appears as 2.50.
            if ((BTCommUtil.getInstance(mActivity).getBtConnectState() & BTCommUtil.CONNECT_STATE_BT) == BTCommUtil.CONNECT_STATE_BT) {
                // rounding depends on the bluetooth connection state
                deliveredInsulinRate = BtCommendUtil.incRoundBolusRate(mActivity, deliveredInsulinRate);
            }
            txt_deliveredinsulin_value.setText(forms2.format(deliveredInsulinRate / 100d));

            // time period (duration is in 30 minute steps)
            int duration = p_data.duration * 30;
            // Worked example: a duration of 5 gives 150 minutes, so durationH is 2, durationM is
            // 30 and the field shows 02:30. More than 99 hours would show three hour digits,
            // because the pattern only sets a minimum width.
            int durationH = duration / 60;
            int durationM = duration % 60;

            String h = forms.format(durationH);
            String m = forms.format(durationM);
            txt_timeperiod_value.setText(h + ":" + m);

            // runningMin
            int runningMinH = p_data.runningMin / 60;
            // The running time uses the same split: 125 minutes gives 2 and 5, shown as 02:05.
            int runningMinM = p_data.runningMin % 60;

            h = forms.format(runningMinH);
            m = forms.format(runningMinM);
            txt_runningtime_value.setText(h + ":" + m);
        } else {
            // Null or foreign show data closes the popup at once with action 0.
            onPopupAction(0, new pcd_Bolus_StopExtendedBolus( popupId ));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button reports action 1 and the right button action 0. Neither carries any
            // values, only the popup id.
            case R.id.btn_left:
                onPopupAction(1, new pcd_Bolus_StopExtendedBolus( popupId ));
                break;
            case R.id.btn_right:
                onPopupAction(0, new pcd_Bolus_StopExtendedBolus( popupId ));
                break;
        }
    }

    /**********************************************************************************************
     * PopupCloseBaseData
     *********************************************************************************************/
    public static class pcd_Bolus_StopExtendedBolus implements PopupCloseBaseData {
        /**
         * Only the popup id is carried back, so the listener tells the outcomes apart by action
         * code alone.
         */
        private String popupId;

        public pcd_Bolus_StopExtendedBolus(String popupId) {
            this.popupId = popupId;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }
    }

    /**********************************************************************************************
     * PopupShowBaseData
     *********************************************************************************************/
    public static class psd_Bolus_StopExtendedBolus implements PopupShowBaseData {
        /**
         * Raw integers exactly as passed to showPopup: rate and deliveryRate are in hundredths and
         * runningMin is in minutes.
         */
        int duration, rate, runningMin, deliveryRate;

        public psd_Bolus_StopExtendedBolus(int duration, int rate, int runningMin, int deliveryRate) {
            this.duration = duration;
            this.rate = rate;
            this.runningMin = runningMin;
            this.deliveryRate = deliveryRate;
        }
    }
}
