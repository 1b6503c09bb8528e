/*
 * Screen for editing eight CIR and CF values, in four pairs labelled morning, afternoon, evening
 * and night. initView takes a DanaR_Packet_Bolus_Get_CIR_CF_Array from the vsd_Setting_BolusCirCf
 * set object, sets the CF slider ranges by glucose unit and loads slots 01, 03, 05 and 07 into the
 * sliders. Each slider move runs checkDataChange against that packet to show or hide the confirm
 * button. Confirming, or leaving with changes, opens a three-button popup. Accepting sends a Set
 * packet through BTCommUtil and closes the view only after a response with status 0.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_CIR_CF_Array;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

/**
 * The view listens to its own title buttons and root layout through onClick, and to all eight
 * sliders through one shared slider listener.
 */
public class v_Setting_BolusCirCf extends _TitleBaseView implements View.OnClickListener {
    /**
     * Baseline for the screen. It gives the sliders their first values, gives checkDataChange its
     * reference values and supplies the unedited slots 02, 04 and 06 when saving. It stays null if
     * the set object has another type.
     */
    private vsd_Setting_BolusCirCf mViewData = null;

    private _RootView mParentView = null;
    private View mRoot = null;

    private SettingItemSlider morning_cir = null;
    private SettingItemSlider morning_cf = null;
    private SettingItemSlider afternoon_cir = null;
    private SettingItemSlider afternoon_cf = null;
    private SettingItemSlider evening_cir = null;
    private SettingItemSlider evening_cf = null;
    private SettingItemSlider night_cir = null;
    private SettingItemSlider night_cf = null;

    /**
     * Theme name compared in onUpdateUI, so slider colours are only reapplied when the stored
     * theme name differs from it.
     */
    private String mCurrentTheme = null;
    /**
     * True when the popup was opened by leaving the screen rather than by the confirm button.
     * popupAction only closes the view on a declined save when this is true.
     */
    private boolean mIsBackAction = true;
    /**
     * Guards the close sequence so removeVisibleView is scheduled at most once per showing.
     * initView resets it, because the view object can be shown again.
     */
    private boolean mIsRemoveView = false;

    /**
     * Inflates the layout full size into this view and caches the eight sliders. Values and
     * listeners are only set later, in initView, once the set object is known.
     */
    public v_Setting_BolusCirCf(BaseActivity target, _RootView parentView) {
        super(target);

        mParentView = parentView;
        View view = inflate(target, R.layout.layout_setting_bolus_circf, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        // The root catches background taps without a click sound. onClick has no case for
        // lay_rootview, so these taps do nothing.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_047);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setTitleRightBtnImage(R.drawable.icon_ck);
        // The confirm button starts hidden. setSaveMode shows it only while some slider differs
        // from the baseline packet.
        setTitleRightBtnVisible(View.INVISIBLE);
        setOnTitleLeftBtnClick(this);
        setOnTitleRightBtnClick(this);

        morning_cir = (SettingItemSlider) mRoot.findViewById(R.id.morning_cir);
        morning_cf = (SettingItemSlider) mRoot.findViewById(R.id.morning_cf);
        afternoon_cir = (SettingItemSlider) mRoot.findViewById(R.id.afternoon_cir);
        afternoon_cf = (SettingItemSlider) mRoot.findViewById(R.id.afternoon_cf);
        evening_cir = (SettingItemSlider) mRoot.findViewById(R.id.evening_cir);
        evening_cf = (SettingItemSlider) mRoot.findViewById(R.id.evening_cf);
        night_cir = (SettingItemSlider) mRoot.findViewById(R.id.night_cir);
        night_cf = (SettingItemSlider) mRoot.findViewById(R.id.night_cf);
    }

    @Override
    public void initView() {
        // mViewData is cleared first so a stale packet from an earlier showing cannot survive a
        // wrong or missing set object.
        mViewData = null;
        if (mSetObject != null && mSetObject instanceof vsd_Setting_BolusCirCf)
            mViewData = (vsd_Setting_BolusCirCf) mSetObject;

        // Theme colours are applied before the null check, so the sliders are styled even when the
        // screen closes at once.
        onUpdateUI();

        // The reset must come before backAction below. Otherwise a second showing with no data
        // could not schedule its removal.
        mIsRemoveView = false;

        // With no data, backAction finds no change, because checkDataChange returns false on null,
        // so it goes straight to removing the view without a popup.
        if (mViewData == null) {
            backAction();
            return;
        }

        // Only the CF sliders depend on the unit. For unit 0 they run 1..450 in steps of 1 with a
        // whole-number format. Any other unit gives 10..2500 in steps of 10, a "0.0" format and a
        // 0.01 format step, for example (2500-10)/10+1 = 250 positions.
        if(mViewData.packet.getGlucoseUnit() == 0) {
            morning_cf.setMax(450); morning_cf.setMin(1); morning_cf.setInc(1); morning_cf.setFormater("0"); morning_cf.setFormatInc(1);
            afternoon_cf.setMax(450); afternoon_cf.setMin(1); afternoon_cf.setInc(1); afternoon_cf.setFormater("0"); afternoon_cf.setFormatInc(1);
            evening_cf.setMax(450); evening_cf.setMin(1); evening_cf.setInc(1); evening_cf.setFormater("0"); evening_cf.setFormatInc(1);
            night_cf.setMax(450); night_cf.setMin(1); night_cf.setInc(1); night_cf.setFormater("0"); night_cf.setFormatInc(1);
        } else {
            morning_cf.setMax(2500); morning_cf.setMin(10); morning_cf.setInc(10); morning_cf.setFormater("0.0"); morning_cf.setFormatInc(0.01);
            afternoon_cf.setMax(2500); afternoon_cf.setMin(10); afternoon_cf.setInc(10); afternoon_cf.setFormater("0.0"); afternoon_cf.setFormatInc(0.01);
            evening_cf.setMax(2500); evening_cf.setMin(10); evening_cf.setInc(10); evening_cf.setFormater("0.0"); evening_cf.setFormatInc(0.01);
            night_cf.setMax(2500); night_cf.setMin(10); night_cf.setInc(10); night_cf.setFormater("0.0"); night_cf.setFormatInc(0.01);
        }

        // All bottom views start collapsed. The false argument is used here at setup, while
        // OnBottomViewShow passes true when it collapses the others.
        morning_cir.bottomViewHide(false);
        morning_cf.bottomViewHide(false);
        afternoon_cir.bottomViewHide(false);
        afternoon_cf.bottomViewHide(false);
        evening_cir.bottomViewHide(false);
        evening_cf.bottomViewHide(false);
        night_cir.bottomViewHide(false);
        night_cf.bottomViewHide(false);

        // The sliders show only the odd slots 01, 03, 05 and 07. The even slots are never shown
        // but are kept for saving.
        morning_cir.setValue(mViewData.packet.getCir01());
        morning_cf.setValue(mViewData.packet.getCf01());

        afternoon_cir.setValue(mViewData.packet.getCir03());
        afternoon_cf.setValue(mViewData.packet.getCf03());

        evening_cir.setValue(mViewData.packet.getCir05());
        evening_cf.setValue(mViewData.packet.getCf05());

        night_cir.setValue(mViewData.packet.getCir07());
        night_cf.setValue(mViewData.packet.getCf07());

        // Listeners are attached after setValue, so loading the starting values does not pass
        // through setSaveMode.
        morning_cir.setOnSettingSliderListener(mSettingSliderListener);
        morning_cf.setOnSettingSliderListener(mSettingSliderListener);
        afternoon_cir.setOnSettingSliderListener(mSettingSliderListener);
        afternoon_cf.setOnSettingSliderListener(mSettingSliderListener);
        evening_cir.setOnSettingSliderListener(mSettingSliderListener);
        evening_cf.setOnSettingSliderListener(mSettingSliderListener);
        night_cir.setOnSettingSliderListener(mSettingSliderListener);
        night_cf.setOnSettingSliderListener(mSettingSliderListener);
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();
        // The theme name comes from preferences with "Blue" as the default. The colour itself is
        // read from clsTheme's Color_Bg and parsed once for all eight sliders.
        String theme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        if (mCurrentTheme == null || !mCurrentTheme.equals(theme)) {
            int color = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
            morning_cir.setTheme(color);
            morning_cf.setTheme(color);
            afternoon_cir.setTheme(color);
            afternoon_cf.setTheme(color);
            evening_cir.setTheme(color);
            evening_cf.setTheme(color);
            night_cir.setTheme(color);
            night_cf.setTheme(color);
        }
    }

    @Override
    public void onClick(View v) {
        // The left button goes through the change check. The right button is only visible when a
        // change exists, so it opens the save popup directly with mIsBackAction false.
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                backAction();
                break;
            case R.id.img_titlebase_right:
                mIsBackAction = false;
                p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_173), mIsBackAction);
                break;
        }
    }

    /**
     * Leaving with unsaved changes asks first. Otherwise removal is posted, and retried every 100
     * ms until removeVisibleView reports success.
     */
    private void backAction() {
        mIsBackAction = true;
        if (checkDataChange()) {
            p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_173), mIsBackAction);
        } else {
            if (!mIsRemoveView) {
                mIsRemoveView = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mParentView.removeVisibleView())
                            postDelayed(this, 100);
                    }
                });
            }
        }
    }

    /**
     * Always returns true after backAction, reporting the press as handled, whether the view
     * closes or a popup appears.
     */
    @Override
    public boolean onBackPressed() {
        backAction();
        return true;
    }

    /**
     * Popups report through this listener. Results that are not PopupCloseBaseData, including
     * null, are dropped before popupAction sees them.
     */
    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
        @Override
        public void onPopupAction(int action, Object returnData) {
            if (returnData != null && returnData instanceof PopupCloseBaseData) {
                PopupCloseBaseData pcd = (PopupCloseBaseData) returnData;
                popupAction(action, pcd.getPopupId(), pcd);
            }
        }
    };

    /**
     * For "SaveConfirm" only two states matter. State 1 saves. State -1 closes the view only when
     * the popup came from leaving the screen, so declining after the confirm button keeps the
     * screen open with its edits. Any other state or popup id does nothing.
     */
    private void popupAction(int action, String popupId, PopupCloseBaseData pcd) {
        if (popupId == null || popupId.equals(""))
            return;

        if (popupId.equals("SaveConfirm")) {
            if (pcd == null || !(pcd instanceof p_ThreeButton.pcd_ThreeButton))
                return;

            p_ThreeButton.pcd_ThreeButton tbpcd = (p_ThreeButton.pcd_ThreeButton) pcd;
            if (tbpcd.getState() == 1) {
                saveAction();
            } else if (tbpcd.getState() == -1 && mIsBackAction) {
                if (!mIsRemoveView) {
                    mIsRemoveView = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mParentView.removeVisibleView())
                                postDelayed(this, 100);
                        }
                    });
                }
            }
        }
    }

    /**
     * Compares each of the eight shown slots with its slider. The first difference returns true.
     * Slots 02, 04 and 06 are not compared, because no slider edits them.
     */
    private boolean checkDataChange() {
        if (mViewData == null)
            return false;

        if (mViewData.packet.getCir01() != morning_cir.getValue() ||
                mViewData.packet.getCf01() != morning_cf.getValue() ||
                mViewData.packet.getCir03() != afternoon_cir.getValue() ||
                mViewData.packet.getCf03() != afternoon_cf.getValue() ||
                mViewData.packet.getCir05() != evening_cir.getValue() ||
                mViewData.packet.getCf05() != evening_cf.getValue() ||
                mViewData.packet.getCir07() != night_cir.getValue() ||
                mViewData.packet.getCf07() != night_cf.getValue())
            return true;

        return false;
    }

    /**
     * The progress indicator is shown first, and the packet is built and sent only when its
     * animation ends. Slider values fill slots 01, 03, 05 and 07, and slots 02, 04 and 06 are
     * copied unchanged from the baseline packet.
     */
    private void saveAction() {
        mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                DanaR_Packet_Bolus_Set_CIR_CF_Array packet = new DanaR_Packet_Bolus_Set_CIR_CF_Array(
                        morning_cir.getValue(),
                        mViewData.packet.getCir02(),
                        afternoon_cir.getValue(),
                        mViewData.packet.getCir04(),
                        evening_cir.getValue(),
                        mViewData.packet.getCir06(),
                        night_cir.getValue(),

                        morning_cf.getValue(),
                        mViewData.packet.getCf02(),
                        afternoon_cf.getValue(),
                        mViewData.packet.getCf04(),
                        evening_cf.getValue(),
                        mViewData.packet.getCf06(),
                        night_cf.getValue());
                // The listener is registered before the write, so a response that arrives right
                // away still reaches it. It is removed only when a Set response comes back.
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                BTCommUtil.getInstance(mContext).writeBTComm(packet);
            }
        });
    }

    /**
     * Receives every BT response while registered. Only a DanaR_Packet_Bolus_Set_CIR_CF_Array
     * response ends the save. Null, non-response and other packet types are ignored, and the
     * listener stays registered.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTConnect(boolean is_connected, boolean is_connecting, boolean is_disconnected, boolean is_error, BluetoothDevice connectedDevice, boolean isDiscoveryMode) {

        }

        @Override
        public void onBTResponseData(final DanaR_Packet_Base data) {
            // Handling is posted to the view's queue so the progress and view calls below run on
            // the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    if (data == null || !data.isResponse())
                        return;

                    if (data instanceof DanaR_Packet_Bolus_Set_CIR_CF_Array) {
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                        // Any status hides the progress; only status 0 closes the screen.
                        if (((DanaR_Packet_Bolus_Set_CIR_CF_Array)data).getStatus() == 0) {
                            // On status 0 the view is removed only after the progress animation
                            // ends, using the same once-only, retry-every-100 ms removal as
                            // backAction.
                            mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    if (!mIsRemoveView) {
                                        mIsRemoveView = true;
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!mParentView.removeVisibleView())
                                                    postDelayed(this, 100);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // On a non-zero status the screen stays open with the user's values,
                            // so the save can be tried again.
                            mActivity.hideBTProgress(null);
                        }
                    }
                }
            });
        }

    };

    /**
     * One listener serves all eight sliders. It re-evaluates save mode on each value change and
     * collapses the other bottom views when one opens.
     */
    private SettingItemSlider.OnSettingSliderListener mSettingSliderListener = new SettingItemSlider.OnSettingSliderListener() {
        @Override
        public void OnProgressValueChanged(int value) {
            // The new value is not used here. setSaveMode reads every slider again through
            // checkDataChange, so moving a slider back to its original value hides the button
            // again.
            setSaveMode();
        }

        // keep only the touched slider's bottom view open
        @Override
        public void OnBottomViewShow(View view) {
            // Each case hides the seven other sliders that report an open bottom view. A view id
            // that is not one of the eight sliders matches no case and changes nothing.
            switch(view.getId()) {
                case R.id.morning_cir:
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.morning_cf:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.afternoon_cir:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.afternoon_cf:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.evening_cir:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.evening_cf:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.night_cir:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cf.getbottomShow()) night_cf.bottomViewHide(true);
                    break;
                case R.id.night_cf:
                    if (morning_cir.getbottomShow()) morning_cir.bottomViewHide(true);
                    if (morning_cf.getbottomShow()) morning_cf.bottomViewHide(true);
                    if (afternoon_cir.getbottomShow()) afternoon_cir.bottomViewHide(true);
                    if (afternoon_cf.getbottomShow()) afternoon_cf.bottomViewHide(true);
                    if (evening_cir.getbottomShow()) evening_cir.bottomViewHide(true);
                    if (evening_cf.getbottomShow()) evening_cf.bottomViewHide(true);
                    if (night_cir.getbottomShow()) night_cir.bottomViewHide(true);
                    break;
            }
        }
    };

    /**
     * Fades the confirm button in while any shown slot differs from the baseline, and hides it at
     * once otherwise.
     */
    private void setSaveMode() {
        if (checkDataChange()) {
            showTitleRightBtnWithFade();
        } else {
            setTitleRightBtnVisible(View.INVISIBLE);
        }
    }

    /**
     * Carrier passed in as the set object. The packet is private, but the outer class reads it
     * directly for loading, comparing and saving.
     */
    public static class vsd_Setting_BolusCirCf {
        private DanaR_Packet_Bolus_Get_CIR_CF_Array packet = null;
        public vsd_Setting_BolusCirCf(DanaR_Packet_Bolus_Get_CIR_CF_Array packet) {
            this.packet = packet;
        }
    }
}
