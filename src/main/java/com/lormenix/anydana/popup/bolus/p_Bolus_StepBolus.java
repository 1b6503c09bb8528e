/*
 * Shows a popup for entering a step bolus: showPopup hands the root view a psd_Bolus_StepBolus,
 * and setData fills the amount controller and a three-label speed selector from it. The left
 * button copies the chosen amount and speed into a pcd_Bolus_StepBolus and reports action 1 to the
 * listener. The right button reports action 0 with that object still holding the zeros set in
 * setData. If setData gets anything other than a psd_Bolus_StepBolus, the popup reports action 0
 * at once. mRetData is created only in setData, so the buttons depend on setData having run with
 * valid show data.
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
import com.lormenix.anydana.widget.PopupButtonController;
import com.lormenix.anydana.widget.PopupUpDownController;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

public class p_Bolus_StepBolus extends DanaBasePopup implements View.OnClickListener {
    /*
    common
     */
    private pcd_Bolus_StepBolus mRetData;

    /*
    layout
     */
    private TextView txt_subtitle;

    /**
     * Amount input; its increment, maximum and starting value all come from the show data in
     * setData.
     */
    private PopupUpDownController udc_bolusamount;
    /**
     * Speed selector; its value is copied into the result only when the left button is pressed.
     */
    private PopupButtonController bc_speed;

    private Button btn_left, btn_right;

    /*
    theme
     */
    private String mCurrentTheme = null;

    /**
     * Inflates the layout to fill the popup and wires both buttons. The right button gets a fixed
     * dark background here, while the left button's themed background is applied later in setData.
     */
    public p_Bolus_StepBolus(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView, id);
        View view = View.inflate(activity, R.layout.popup_bolus_stepbolus, null);
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        txt_subtitle = (TextView) findViewById(R.id.txt_subtitle);

        udc_bolusamount = (PopupUpDownController) findViewById(R.id.udc_bolusamount);
        bc_speed = (PopupButtonController) findViewById(R.id.bc_speed);

        btn_left = (Button) findViewById(R.id.btn_left);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    /**
     * Builds the popup and hands it to the root view with the four values wrapped as show data and
     * the listener that will receive the action codes. Returns the popup to the caller.
     */
    public static p_Bolus_StepBolus showPopup(BaseActivity activity, _RootView rootView, String id, BasePopup.onPopupActionListener l, int bolus, int bolusMax, int bolusIncrement, int prebolusType) {
        p_Bolus_StepBolus ret = new p_Bolus_StepBolus(activity, rootView, id);
        rootView.showPopup(ret, new psd_Bolus_StepBolus(bolus, bolusMax, bolusIncrement, prebolusType), l, null);

        return ret;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Only show data of this popup's own type is used; null or any other type falls through to
        // the immediate close below.
        if (data != null && data instanceof psd_Bolus_StepBolus) {
            psd_Bolus_StepBolus p_data = (psd_Bolus_StepBolus) data;

            // The result starts with amount and speed at 0, and that is what the right button
            // reports because it never fills them in.
            mRetData = new pcd_Bolus_StepBolus(popupId, 0, 0);

            // Theme colours are reapplied only when the stored theme name differs from the last
            // one applied. A null mCurrentTheme forces this on the first call, and a missing
            // preference reads as Blue.
            String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
            if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
                udc_bolusamount.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                bc_speed.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

                mCurrentTheme = themeName;
            }

            // subtitle
            switch (p_data.prebolusType) {
                // A prebolusType of 1, 2 or 3 shows the matching subtitle string. Any other value
                // clears the subtitle and hides it with GONE so it takes no space.
                case 1:
                    txt_subtitle.setVisibility(View.VISIBLE);
                    txt_subtitle.setText(R.string.str_098);
                    break;
                case 2:
                    txt_subtitle.setVisibility(View.VISIBLE);
                    txt_subtitle.setText(R.string.str_099);
                    break;
                case 3:
                    txt_subtitle.setVisibility(View.VISIBLE);
                    txt_subtitle.setText(R.string.str_100);
                    break;
                default:
                    txt_subtitle.setText("");
                    txt_subtitle.setVisibility(View.GONE);
                    break;
            }

            // bolus amount
            udc_bolusamount.setInc(p_data.bolusIncrement);
            udc_bolusamount.setMax(p_data.bolusMax);
            udc_bolusamount.setValue(p_data.bolus);

            // speed
            ArrayList<String> al = new ArrayList<>();
            // The selector always offers the same three labels in this order, whatever the show
            // data holds.
            al.add("12");
            al.add("30");
            al.add("60");
            bc_speed.setStringViewArray(al);
        } else {
            // Invalid show data closes the popup straight away with action 0 and a p_OkCancel
            // close object that carries popupId.
            onPopupAction(0, new p_OkCancel.pcd_OkCancel( popupId ));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Both controllers are read at click time, so the result reflects the user's last
                // edits.
                mRetData.bolus = udc_bolusamount.getValue();
                mRetData.speed = bc_speed.getValue();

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
    public static class pcd_Bolus_StepBolus implements PopupCloseBaseData {
        private String popupId;

        /**
         * These fields are package-private so that onClick in the enclosing popup can write them
         * directly before reporting the object.
         */
        int bolus;
        int speed;

        public pcd_Bolus_StepBolus(String popupId, int bolus, int speed) {
            this.popupId = popupId;

            this.bolus = bolus;
            this.speed = speed;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }

        public int getBolus() {
            return bolus;
        }

        public int getSpeed() {
            return speed;
        }
    }

    /**********************************************************************************************
     * PopupShowBaseData
     *********************************************************************************************/
    public static class psd_Bolus_StepBolus implements PopupShowBaseData {
        /**
         * setData reads these directly. They pass through without checks, so the limit and
         * increment are whatever the caller supplied.
         */
        int bolus, bolusMax, bolusIncrement, prebolusType;

        public psd_Bolus_StepBolus(int bolus, int bolusMax, int bolusIncrement, int prebolusType) {
            this.bolus = bolus;
            this.bolusMax = bolusMax;
            this.bolusIncrement = bolusIncrement;
            this.prebolusType = prebolusType;
        }
    }
}
