/*
 * A popup that shows a running temporary basal: its ratio, elapsed and remaining time as HH:MM,
 * and a percentage progress bar. The buttons report action 1 (left) or 0 (right). showPopup packs
 * the ratio, total duration in hours and minutes already run into show data. setData checks that
 * data, applies the theme if the stored name changed, and derives every displayed value from those
 * three numbers. The close data carries only the popup id.
 */
package com.lormenix.anydana.popup.temporary;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_Temporary_StopTemporary extends DanaBasePopup implements View.OnClickListener{

    private pcd_Temporary_StopTemporary mRetData = null;
    private TextView txt_ratio = null;
    private TextView txt_passedtime_title = null;
    private TextView txt_passedtime_value = null;
    private TextView txt_remainedtime_title = null;
    private TextView txt_remainedtime_value = null;
    private View view_progress = null;
    private TextView txt_progress = null;
    private Button btn_left = null;
    private Button btn_right = null;

    /**
     * Last applied theme name; null forces theme colouring on the first setData.
     */
    private String mCurrentTheme = null;

    public p_Temporary_StopTemporary(BaseActivity activity, _RootView root_view, String popupId) {
        super(activity, root_view, popupId);

        View root_layout = View.inflate(activity, R.layout.popup_temporary_stoptemporary, null);
        this.addView(root_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        btn_left = (Button)root_layout.findViewById(R.id.btn_left);
        btn_right = (Button)root_layout.findViewById(R.id.btn_right);

        txt_ratio = (TextView)root_layout.findViewById(R.id.txt_ratio);
        txt_passedtime_title = (TextView)root_layout.findViewById(R.id.txt_passedtime_title);
        txt_passedtime_value = (TextView)root_layout.findViewById(R.id.txt_passedtime_value);
        txt_remainedtime_title = (TextView)root_layout.findViewById(R.id.txt_remainedtime_title);
        txt_remainedtime_value = (TextView)root_layout.findViewById(R.id.txt_remainedtime_value);

        view_progress = (View)root_layout.findViewById(R.id.view_progress);
        txt_progress = (TextView)root_layout.findViewById(R.id.txt_progress);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
    }

    /**
     * duration_hour is a whole number of hours, and running_min is minutes elapsed; setData
     * converts both to minutes for its arithmetic.
     */
    public static p_Temporary_StopTemporary showPopup(BaseActivity activity, _RootView root_view, String popupId, BasePopup.onPopupActionListener listener, int ratio, int duration_hour, int running_min) {
        p_Temporary_StopTemporary popup = new p_Temporary_StopTemporary(activity, root_view, popupId);
        psd_Temporary_StopTemporary psd = new psd_Temporary_StopTemporary(ratio, duration_hour, running_min);
        root_view.showPopup(popup, psd, listener, null);
        return popup;
    }

    /**
     * Carries the three display inputs from showPopup to setData.
     */
    public static class psd_Temporary_StopTemporary implements PopupShowBaseData {
        int ratio;
        int durationHour;
        int runningMin;

        public psd_Temporary_StopTemporary(int ratio, int durationHour, int runningMin) {
            this.ratio = ratio;
            this.durationHour = durationHour;
            this.runningMin = runningMin;
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Created before validation so the early-exit path below still has something to report.
        mRetData = new pcd_Temporary_StopTemporary(popupId);

        // Missing or wrong-typed data reports action 0 right away and leaves the views unfilled.
        if( data == null || !(data instanceof psd_Temporary_StopTemporary) ){
            onPopupAction(0, mRetData);
            return;
        }

        psd_Temporary_StopTemporary in_data = (psd_Temporary_StopTemporary)data;

        //현재 테마.
        String theme_name = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "blue");
        if( mCurrentTheme == null || !mCurrentTheme.equals(theme_name) ){
            //테마 적용됨.
            txt_passedtime_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
            txt_remainedtime_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
            txt_progress.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

            DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
            mCurrentTheme = theme_name;
        }

        // Pads to two digits, so 5 becomes "05", keeping the times in HH:MM form.
        DecimalFormat df = new DecimalFormat("00");

        txt_ratio.setText("" + in_data.ratio);
        // Example: runningMin 95 gives 1 hour and 35 minutes, shown as "01:35".
        int passed_hour = in_data.runningMin / 60;
        int passed_min = in_data.runningMin % 60;
        txt_passedtime_value.setText(df.format(passed_hour) + ":" + df.format(passed_min));

        // Remaining time is the total in minutes minus elapsed. Example: durationHour 2 and
        // runningMin 95 give 120 - 95 = 25, shown as "00:25".
        int remained_hour = (in_data.durationHour * 60 - in_data.runningMin) / 60;
        int remained_min = (in_data.durationHour * 60 - in_data.runningMin) % 60;
        txt_remainedtime_value.setText(df.format(remained_hour) + ":" + df.format(remained_min));

        int duration_min = in_data.durationHour * 60;
        // The division is done in double so fractions survive, and the cast truncates after
        // multiplying. Example: 95 / 120 * 100 = 79.16, shown as "79%".
        int passed_progress = (int)((double)in_data.runningMin / duration_min * 100);
        txt_progress.setText(passed_progress + "%");

        // The percentage becomes the bar's layout weight, and setLayoutParams re-applies the
        // modified params so the layout picks up the change; the cast requires the bar's parent to
        // be a LinearLayout.
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)view_progress.getLayoutParams();
        lparam.weight = passed_progress;
        view_progress.setLayoutParams(lparam);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_left: {
                // Reports action 1 with the id-only result; stopping is left to the listener.
                onPopupAction(1, mRetData);
            }break;

            case R.id.btn_right: {
                onPopupAction(0, mRetData);
            }break;
        }
    }

    /**
     * Close data holding only the popup id, because a confirm/cancel choice needs no values.
     */
    public static class pcd_Temporary_StopTemporary implements PopupCloseBaseData {
        String popupId;
        public pcd_Temporary_StopTemporary(String popupId) {
            this.popupId = popupId;
        }
        @Override
        public String getPopupId() {
            return popupId;
        }
    }
}
