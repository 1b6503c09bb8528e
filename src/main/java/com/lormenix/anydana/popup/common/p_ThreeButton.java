package com.lormenix.anydana.popup.common;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.belvivo.util.ImageResUtil;

/**
 * 좌,우측버튼과 취소 버튼 팝업
 */
public class p_ThreeButton extends DanaBasePopup implements View.OnClickListener {

    private TextView txt_title = null;
    private Button btn_left = null;
    private Button btn_right = null;
    private ImageView img_cancel = null;

    /**
     * 생성자
     *
     * @param activity   : 엑티비티 클래스
     * @param rootView   : 루트뷰 클래스
     * @param popupId    : 팝업 아이디
     */
    public p_ThreeButton(BaseActivity activity, _RootView rootView, String popupId) {
        super(activity, rootView, popupId);

        View containerView = View.inflate(activity, R.layout.popup_threebutton, null);
        addView(containerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        txt_title = (TextView) containerView.findViewById(R.id.txt_title);

        btn_left = (Button) containerView.findViewById(R.id.btn_left);

        btn_right = (Button) containerView.findViewById(R.id.btn_right);

        img_cancel = (ImageView)containerView.findViewById(R.id.img_cancel);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        img_cancel.setOnClickListener(this);

        ImageResUtil.changeBackgroundPressed(img_cancel);
        // The right button's dark background does not depend on the theme, so it is set once here.
        // The left button takes the theme color in setData.
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, Color.parseColor("#ff252525"));
    }

    /**
     * 팝업 show
     *
     * @param activity       : 엑티비티 클래스
     * @param rootView       : 루트뷰 클래스
     * @param popupId        : 팝업 아이디
     * @param actionListener : 팝업 액션 리스너
     * @param title          : 팝업 타이틀
     * @return p_ThreeButton
     */
    public static p_ThreeButton showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title) {
        // With the defaults, the buttons keep the layout's labels and the cancel icon is shown.
        return showPopup(activity, rootView, popupId, actionListener, title, null, null, true);
    }

    /**
     * 팝업 show
     *
     * @param activity       : 엑티비티 클래스
     * @param rootView       : 루트뷰 클래스
     * @param popupId        : 팝업 아이디
     * @param actionListener : 팝업 액션 리스너
     * @param title          : 팝업 타이틀
     * @param isCancel       : 취소 버튼 표시 여부
     * @return p_ThreeButton
     */
    public static p_ThreeButton showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title, boolean isCancel) {
        return showPopup(activity, rootView, popupId, actionListener, title, null, null, isCancel);
    }

    /**
     * 팝업 show
     *
     * @param activity       : 엑티비티 클래스
     * @param rootView       : 루트뷰 클래스
     * @param popupId        : 팝업 아이디
     * @param actionListener : 팝업 액션 리스너
     * @param title          : 팝업 타이틀
     * @param okTxt          : 왼쪽 버튼 텍스트
     * @param cancelTxt      : 오른쪽 버튼 텍스트
     * @return p_ThreeButton
     */
    public static p_ThreeButton showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title, String okTxt, String cancelTxt) {
        return showPopup(activity, rootView, popupId, actionListener, title, okTxt, cancelTxt, true);
    }

    /**
     * 팝업 show
     *
     * @param activity       : 엑티비티 클래스
     * @param rootView       : 루트뷰 클래스
     * @param popupId        : 팝업 아이디
     * @param actionListener : 팝업 액션 리스너
     * @param title          : 팝업 타이틀
     * @param okTxt          : 왼쪽 버튼 텍스트
     * @param cancelTxt      : 오른쪽 버튼 텍스트
     * @param isCancel       : 취소 버튼 표시 여부
     * @return p_ThreeButton
     */
    public static p_ThreeButton showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title, String okTxt, String cancelTxt, boolean isCancel) {
        // Unlike p_OkCancel, there is no title check here. A null or empty title still shows the
        // popup.
        p_ThreeButton popupobj = new p_ThreeButton(activity, rootView, popupId);

        psd_ThreeButton psd = new psd_ThreeButton(title, okTxt, cancelTxt, isCancel);

        rootView.showPopup(popupobj, psd, actionListener, null);

        return popupobj;
    }

    /**
     * 팝업에 데이터 셋
     */
    @Override
    public void setData(Object data) {
        super.setData(data);
        if (data != null && data instanceof psd_ThreeButton) {
            psd_ThreeButton psd = (psd_ThreeButton) data;

            DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

            // When isCancel is false the close icon is hidden, leaving only the two buttons to
            // close the popup.
            img_cancel.setVisibility(psd.isCancel ? View.VISIBLE : View.GONE);

            txt_title.setText(psd.title);
            // A null or empty button text keeps the label from the layout.
            if (psd.okTxt != null && !psd.okTxt.equals("")) {
                btn_left.setText(psd.okTxt);
            }

            if (psd.cancelTxt != null && !psd.cancelTxt.equals("")) {
                btn_right.setText(psd.cancelTxt);
            }
        } else {
            // Unrecognised data reports action 0 with state 0, the same as tapping the cancel
            // icon.
            onPopupAction(0, new pcd_ThreeButton(popupId, 0));
        }
    }

    /**
     * 버튼 클릭 리스너
     */
    @Override
    public void onClick(View v) {
        // The cancel icon sends (0, state 0), the left button (1, state 1) and the right button
        // (1, state -1). Both buttons report action 1, so listeners must read getState to tell
        // them apart.
        switch (v.getId()) {
            case R.id.img_cancel:
                onPopupAction(0, new pcd_ThreeButton(popupId, 0));
                break;

            case R.id.btn_left:
                onPopupAction(1, new pcd_ThreeButton(popupId, 1));
                break;

            case R.id.btn_right:
                onPopupAction(1, new pcd_ThreeButton(popupId, -1));
                break;
        }
    }

    /**
     * 팝업 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
     */
    public static class psd_ThreeButton implements PopupShowBaseData {
        private String title = null;
        private String okTxt = null;
        private String cancelTxt = null;

        /**
         * Defaults to true, so the cancel icon shows unless a caller turns it off.
         */
        private boolean isCancel = true;

        public psd_ThreeButton(String title) {
            this(title, null, null, true);
        }

        public psd_ThreeButton(String title, String okTxt, String cancelTxt, boolean isCancel) {
            this.title = title;
            this.okTxt = okTxt;
            this.cancelTxt = cancelTxt;
            this.isCancel = isCancel;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setOkTxt(String okTxt) {
            this.okTxt = okTxt;
        }

        public void setCancelTxt(String cancelTxt) {
            this.cancelTxt = cancelTxt;
        }

        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }
    }

    /**
     * 팝업 액션에 대한 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
     */
    public static class pcd_ThreeButton implements PopupCloseBaseData {
        private String popupId = null;
        /**
         * 1 means the left button, -1 the right button, and 0 the cancel icon or unrecognised
         * data.
         */
        private int state;

        public pcd_ThreeButton(String popupId, int state) {
            this.popupId = popupId;
            this.state = state;
        }

        @Override
        public String getPopupId() {
            return this.popupId;
        }

        public int getState() {
            return this.state;
        }

    }

}
