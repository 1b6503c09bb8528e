/*
 * A popup for choosing a temporary basal ratio and a duration with two up/down controllers, which
 * reports the choice through onPopupAction. The constructor inflates the layout and wires both
 * buttons to this listener. setData resets the result to ratio 100 and duration 0, and re-colours
 * the controllers and left button only when the stored theme name differs from the one last
 * applied. The left button copies the controller values into the result and reports action 1. The
 * right button reports action 0 without reading the controllers.
 */
package com.lormenix.anydana.popup.temporary;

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
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.widget.PopupUpDownController;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

public class p_Temporary_StartTemporary extends DanaBasePopup implements View.OnClickListener{

    /**
     * Result handed to the listener, recreated on each setData call; onClick dereferences it, so
     * setData must run before a button is clicked.
     */
    private pcd_Temporary_StartTemporary mRetData = null;
    private PopupUpDownController udc_temporarybasal = null;
    private PopupUpDownController udc_duration = null;
    private Button btn_left = null;
    private Button btn_right = null;

    /**
     * Theme name applied on the last setData, null until the first call, so the theme is always
     * applied once.
     */
    private String mCurrentTheme = null;

    public p_Temporary_StartTemporary(BaseActivity activity, _RootView root_view, String popupId) {
        super(activity, root_view, popupId);

        View root_layout = View.inflate(activity, R.layout.popup_temporary_starttemporary, null);
        this.addView(root_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        btn_left = (Button)root_layout.findViewById(R.id.btn_left);
        btn_right = (Button)root_layout.findViewById(R.id.btn_right);

        udc_temporarybasal = (PopupUpDownController)root_layout.findViewById(R.id.udc_temporarybasal);
        udc_duration = (PopupUpDownController)root_layout.findViewById(R.id.udc_duration);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        // The right button's background colour is fixed here, while the left button's depends on
        // the theme and is set in setData.
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
    }

    /**
     * Passes null as show data because this popup takes no input values.
     */
    public static p_Temporary_StartTemporary showPopup(BaseActivity activity, _RootView root_view, String popupId, BasePopup.onPopupActionListener listener) {
        p_Temporary_StartTemporary popup = new p_Temporary_StartTemporary(activity, root_view, popupId);
        root_view.showPopup(popup, null, listener, null);
        return popup;
    }

    public static class psd_Temporary_StartTemporary implements PopupShowBaseData {
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Defaults reported if no controller values are read: ratio 100, duration 0.
        mRetData = new pcd_Temporary_StartTemporary(popupId, 100, 0);

        //현재 테마.
        String theme_name = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "blue");
        // For example, on the first call mCurrentTheme is null and the colours are applied; a
        // later call with the same stored name, such as "blue", skips the re-colouring.
        if( mCurrentTheme == null || !mCurrentTheme.equals(theme_name) ){
            //테마 적용됨.
            udc_temporarybasal.setTheme( Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01) );
            udc_duration.setTheme( Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01) );
            DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
            mCurrentTheme = theme_name;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_left: {
                // Values are read at click time, so whatever the user set on the controllers is
                // what gets reported.
                mRetData.ratio = udc_temporarybasal.getValue();
                mRetData.duration = udc_duration.getValue();
                onPopupAction(1, mRetData);
            }break;

            case R.id.btn_right: {
                // Reports action 0 with mRetData left unchanged by this click.
                onPopupAction(0, mRetData);
            }break;
        }
    }

    /**
     * Close data returned to the listener; its fields are package-private so the enclosing popup
     * can overwrite ratio and duration in onClick.
     */
    public static class pcd_Temporary_StartTemporary implements PopupCloseBaseData {
        String popupId;
        int ratio;
        int duration;

        public pcd_Temporary_StartTemporary(String popupId, int ratio, int duration) {
            this.popupId = popupId;
            this.ratio = ratio;
            this.duration = duration;
        }
        @Override
        public String getPopupId() {
            return popupId;
        }

        public int getRatio() {
            return ratio;
        }
        public int getDuration() { return duration; }
    }
}
