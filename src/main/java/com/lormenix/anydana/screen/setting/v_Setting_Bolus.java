/*
 * Shows and edits a pump's bolus options: the extended bolus switch, the bolus calculator choice
 * and four missed-bolus time windows. The screen is filled from a bolus option packet that a
 * parent passes in through mSetObject. Every widget change runs setSaveMode, which compares the
 * widgets against that packet to show or hide the save button. Saving sends a set-option packet
 * over BTCommUtil, and the response listener closes the screen. The CIR/CF row and the bolus rate
 * row fetch packets from the pump and then open child screens; the bolus rate row needs two
 * requests answered in order.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Option;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTimeStartEnd;
import com.lormenix.anydana.widget.SettingItemTitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleRadioArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

/**
 * 세팅메인화면의 child
 * 볼루스 설정 화면
 */
public class v_Setting_Bolus extends _TitleBaseView implements View.OnClickListener
        , SettingItemTitleSubtitleRadioArw.OnListitemChangeListener
        , SettingItemTimeStartEnd.OnTimeAndSwitchChangeListener {
    /**
     * Holder the parent passes in as mSetObject; initView reads the bolus option packet from it
     * and treats it as the saved state that checkDataChange compares against.
     */
    public static class vsd_Setting_Bolus {
        private DanaR_Packet_Bolus_Get_Bolus_Option bolusOptionData;

        public vsd_Setting_Bolus(DanaR_Packet_Bolus_Get_Bolus_Option bolusOptionData) {
            this.bolusOptionData = bolusOptionData;
        }
    }


    //========================================================================================
    //  멤버 변수 선언부
    //========================================================================================
    private vsd_Setting_Bolus mViewData = null;

    /**
     * Container that hosts this screen; used to show the confirm popup, push child screens and
     * remove this screen.
     */
    private _RootView mParentView = null;
    private View mRoot = null;

    private SettingItemTitleArw cw_cir_cf = null;
    private SettingItemTitleSwitch cw_extended_bolus = null;
    private SettingItemTitleSubtitleRadioArw cw_bolus_calculator = null;
    private SettingItemTitleArw cw_bolus_rate = null;
    private SettingItemTimeStartEnd cw_missed_bolus_1 = null;
    private SettingItemTimeStartEnd cw_missed_bolus_2 = null;
    private SettingItemTimeStartEnd cw_missed_bolus_3 = null;
    private SettingItemTimeStartEnd cw_missed_bolus_4 = null;


    /**
     * Filled by the first reply of the bolus rate flow and kept until the second reply arrives;
     * onClick resets it to null before each new request.
     */
    private DanaR_Packet_Bolus_Get_Step_Bolus_Information mStepBolusInfoPacket;
    /**
     * Second reply of the bolus rate flow; the child screen opens only when this and
     * mStepBolusInfoPacket are both set.
     */
    private DanaR_Packet_Bolus_Get_Bolus_Rate mBolusRatePacket;


    private String mCurrentTheme = null;

    /**
     * Passed to the save popup and read again in popupAction: true when the popup came from back,
     * false when it came from the title check button.
     */
    private boolean mIsBackAction = true;
    /**
     * Guards against posting more than one removal runnable; initView resets it so a reused screen
     * can be removed again.
     */
    private boolean mIsRemoveView = false;


    //========================================================================================
    //  생성자 및 초기화
    //========================================================================================

    public v_Setting_Bolus(BaseActivity activity, _RootView parentView) {
        // Builds the views once; values are loaded later in initView, so the constructor attaches
        // only the row click listeners that do not depend on data.
        super(activity);

        this.mParentView = parentView;

        ///////////////////////////////////////////
        // View 설정
        View v = View.inflate(activity, R.layout.layout_setting_bolus, null);
        // The inflated layout fills this view in both directions.
        addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRoot = v.findViewById(R.id.lay_rootview);


        // The root gets this as its click listener, but onClick has no case for its id, so the
        // click reaches the default branch and does nothing.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);


        setTitle(R.string.str_045);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setTitleRightBtnImage(R.drawable.icon_ck);
        // The check button stays hidden until setSaveMode finds a difference from the loaded
        // packet.
        setTitleRightBtnVisible(View.INVISIBLE);
        setOnTitleLeftBtnClick(this);
        setOnTitleRightBtnClick(this);

        cw_cir_cf = mRoot.findViewById(R.id.cw_cir_cf);
        cw_extended_bolus = mRoot.findViewById(R.id.cw_extended_bolus);
        cw_bolus_calculator = mRoot.findViewById(R.id.cw_bolus_calculator);
        cw_bolus_rate = mRoot.findViewById(R.id.cw_bolus_rate);
        cw_missed_bolus_1 = mRoot.findViewById(R.id.cw_missed_bolus_1);
        cw_missed_bolus_2 = mRoot.findViewById(R.id.cw_missed_bolus_2);
        cw_missed_bolus_3 = mRoot.findViewById(R.id.cw_missed_bolus_3);
        cw_missed_bolus_4 = mRoot.findViewById(R.id.cw_missed_bolus_4);

        // Only the CIR/CF and bolus rate rows go through onClick; the other rows report changes
        // through listeners set in initView.
        cw_cir_cf.setOnClickListener(this);

        cw_bolus_rate.setOnClickListener(this);


    }

    /**
     * Loads the packet from mSetObject into the widgets, then attaches the change listeners.
     */
    @Override
    public void initView() {
        this.mViewData = null;
        // Any other type in mSetObject leaves mViewData null.
        if (this.mSetObject != null && this.mSetObject instanceof vsd_Setting_Bolus) {
            this.mViewData = (vsd_Setting_Bolus) this.mSetObject;
        }
        // The theme is applied before the null check, so it runs even when the screen closes right
        // away.
        onUpdateUI();

        this.mIsRemoveView = false;

        // Without data, backAction finds no change (checkDataChange returns false for a null
        // mViewData) and removes the screen with no popup.
        if (this.mViewData == null) {
            backAction();
            return;
        }

        // Any non-zero extended bolus value counts as on. The listener is attached after the value
        // is loaded, so on first display loading the value does not run setSaveMode.
        cw_extended_bolus.setChecked(mViewData.bolusOptionData.getExtendedBolusOptionOnOff() != 0, false);
        cw_extended_bolus.setOnValueChangedListener(this.mSwitchChagedListener);

        // The pump's calculation option code and the list index differ in order: code 0 is index
        // 0, code 1 is index 2, and code 2 or any other value is index 1. checkDataChange and
        // saveAction map back the same way, so code 1 becomes index 2 and returns to 1.
        switch (mViewData.bolusOptionData.getBolusCalculationOption()) {
            case 0:
                cw_bolus_calculator.setSelectItemIndex(0);
                break;
            case 1:
                cw_bolus_calculator.setSelectItemIndex(2);
                break;
            case 2:
            default:
                cw_bolus_calculator.setSelectItemIndex(1);
                break;
        }
        cw_bolus_calculator.setOnListitemChangeListener(this);

        // Every missed-bolus row starts with its bottom section closed, whatever state it had when
        // the screen was last shown.
        cw_missed_bolus_1.bottomViewHide(false);

        // Each of the four windows owns one bit of getMissedBolusConfig: window 1 is 0x01, window
        // 2 is 0x02, window 3 is 0x04 and window 4 is 0x08. With a config of 0x05, windows 1 and 3
        // start switched on.
        cw_missed_bolus_1.setChecked((mViewData.bolusOptionData.getMissedBolusConfig() & 0x01) == 0x01, false);
        cw_missed_bolus_1.setStartTime(mViewData.bolusOptionData.getMissedBolus01StartHour(),
                mViewData.bolusOptionData.getMissedBolus01StartMin());
        cw_missed_bolus_1.setEndTime(mViewData.bolusOptionData.getMissedBolus01EndHour(),
                mViewData.bolusOptionData.getMissedBolus01EndMin());


        // One listener receives both switch and time changes, through onSwitchChange and
        // onTimeChange.
        cw_missed_bolus_1.setOnTimeAndSwitchChangeListener(this);

        cw_missed_bolus_2.bottomViewHide(false);
        cw_missed_bolus_2.setChecked((mViewData.bolusOptionData.getMissedBolusConfig() & 0x02) == 0x02, false);
        cw_missed_bolus_2.setStartTime(mViewData.bolusOptionData.getMissedBolus02StartHour(),
                mViewData.bolusOptionData.getMissedBolus02StartMin());
        cw_missed_bolus_2.setEndTime(mViewData.bolusOptionData.getMissedBolus02EndHour(),
                mViewData.bolusOptionData.getMissedBolus02EndMin());
        cw_missed_bolus_2.setOnTimeAndSwitchChangeListener(this);

        cw_missed_bolus_3.bottomViewHide(false);
        cw_missed_bolus_3.setChecked((mViewData.bolusOptionData.getMissedBolusConfig() & 0x04) == 0x04, false);
        cw_missed_bolus_3.setStartTime(mViewData.bolusOptionData.getMissedBolus03StartHour(),
                mViewData.bolusOptionData.getMissedBolus03StartMin());
        cw_missed_bolus_3.setEndTime(mViewData.bolusOptionData.getMissedBolus03EndHour(),
                mViewData.bolusOptionData.getMissedBolus03EndMin());
        cw_missed_bolus_3.setOnTimeAndSwitchChangeListener(this);
        cw_missed_bolus_4.bottomViewHide( false);
        cw_missed_bolus_4.setChecked((mViewData.bolusOptionData.getMissedBolusConfig() & 0x08) == 0x08, false);
        cw_missed_bolus_4.setStartTime(mViewData.bolusOptionData.getMissedBolus04StartHour(),
                mViewData.bolusOptionData.getMissedBolus04StartMin());
        cw_missed_bolus_4.setEndTime(mViewData.bolusOptionData.getMissedBolus04EndHour(),
                mViewData.bolusOptionData.getMissedBolus04EndMin());
        cw_missed_bolus_4.setOnTimeAndSwitchChangeListener(this);

    }

    /**
     * Re-colors the themed widgets from the current clsTheme background color when the stored
     * theme name differs from mCurrentTheme or mCurrentTheme is null. The name is read from
     * preferences, with "Blue" as the default.
     */
    @Override
    public void onUpdateUI() {
        super.onUpdateUI();
        String currentTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        if (mCurrentTheme == null || !mCurrentTheme.equals(currentTheme)) {
            // clsTheme supplies the color as a string, and Color.parseColor turns it into an int;
            // a badly formed string would make parseColor throw.
            int color = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
            cw_extended_bolus.setTheme(color);
            cw_bolus_calculator.setTheme(color);
            cw_missed_bolus_1.setTheme(color);
            cw_missed_bolus_2.setTheme(color);
            cw_missed_bolus_3.setTheme(color);
            cw_missed_bolus_4.setTheme(color);
        }

    }

    /**
     * Accepts only PopupCloseBaseData results and passes the popup id on as the packet code; any
     * other payload is dropped.
     */
    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
        @Override
        public void onPopupAction(int action, Object actionData) {
            if (actionData != null && actionData instanceof PopupCloseBaseData) {
                PopupCloseBaseData data = (PopupCloseBaseData) actionData;
                popupAction(action, data.getPopupId(), data);
            }
        }
    };

    //========================================================================================
    //  클릭 이벤트 처리
    //========================================================================================
    @Override
    public void onClick(View v) {
        // Title buttons, the CIR/CF row and the bolus rate row land here.
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                backAction();
                break;
            case R.id.img_titlebase_right:
                // Marking this as a non-back save means that if the popup answers with state -1,
                // popupAction keeps the screen open.
                this.mIsBackAction = false;
                p_ThreeButton.showPopup(this.mActivity, this.mParentView, "SaveConfirm"
                        , this.mPopupActionListener
                        , this.mContext.getString(R.string.str_173), this.mIsBackAction);
                break;
            case R.id.cw_cir_cf: {
                // The request is written only after the progress animation ends. The listener is
                // registered before the write so the reply cannot arrive unheard, and the response
                // handler removes it again.
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_047)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Bolus_Get_CIR_CF_Array packet = new DanaR_Packet_Bolus_Get_CIR_CF_Array();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(packet);

                    }
                });
                break;
            }
            case R.id.cw_bolus_rate: {
                // Both reply fields are cleared first, so a packet left from an earlier attempt
                // cannot pair with the new reply.
                mStepBolusInfoPacket = null;
                mBolusRatePacket = null;
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_049))
                        , new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Only the step bolus information is requested here; its reply triggers
                        // the bolus rate request in the response listener, and the listener stays
                        // registered between the two.
                        DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(packet);


                    }
                });

                break;
            }
            default:
                break;


        }
    }

    /**
     * Closes the screen, or asks first through the save popup when the widgets differ from the
     * loaded packet.
     */
    private void backAction() {
        this.mIsBackAction = true;
        if (checkDataChange()) {
            p_ThreeButton.showPopup(this.mActivity, this.mParentView, "SaveConfirm"
                    , this.mPopupActionListener
                    , mContext.getString(R.string.str_173), this.mIsBackAction);
        } else {
            // removeVisibleView can return false, and then the same runnable posts itself again
            // after 100 ms until removal succeeds. The flag keeps repeated back presses from
            // starting a second retry chain.
            if (!this.mIsRemoveView) {
                this.mIsRemoveView = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mParentView.removeVisibleView()) {
                            postDelayed(this, 100);
                        }
                    }
                });

            }
        }
    }

    /**
     * Returns true so the back press is always consumed here; the close goes through backAction.
     */
    @Override
    public boolean onBackPressed() {
        backAction();
        return true;
    }



    /**
     * Handles the closing of the "SaveConfirm" popup. State 1 saves after the progress animation
     * ends; state -1 closes the screen only when the popup came from back. Any other state, or any
     * other popup id, does nothing.
     */
    private void popupAction(int action, String packet_code, PopupCloseBaseData data) {
        if (packet_code == null || packet_code.equals("")) {
            return;
        }

        if (packet_code.equals("SaveConfirm")
                && data != null && data instanceof p_ThreeButton.pcd_ThreeButton) {
            p_ThreeButton.pcd_ThreeButton popupData = (p_ThreeButton.pcd_ThreeButton) data;
            if (popupData.getState() == 1) {
                mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        saveAction();
                    }
                });
            } else if (popupData.getState() == -1) {
                // When the popup came from the check button, state -1 keeps the screen and the
                // unsaved edits.
                if (this.mIsBackAction) {
                    if (!this.mIsRemoveView) {
                        this.mIsRemoveView = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mParentView.removeVisibleView()) {
                                    postDelayed(this, 100);
                                }
                            }
                        });

                    }
                }
            }
        }

    }

    /**
     * Returns true when any of the 22 compared values differs from the loaded packet: the extended
     * bolus flag, the calculation option, the four window bits and the start and end hour and
     * minute of each of the four windows.
     */
    private boolean checkDataChange() {
        // without loaded data there is nothing to compare
        if (mViewData == null) {
            return false;
        }
        // The list index is turned back into the pump code with the inverse of the mapping in
        // initView; here missedBolus holds that calculation code.
        int missedBolus = cw_bolus_calculator.getSelectItemIndex();
        switch (missedBolus) {
            case 0:
                missedBolus = 0;
                break;
            case 1:
                missedBolus = 2;
                break;
            case 2:
            default:
                missedBolus = 1;
                break;

        }
        // Example: the packet config is 0x05 and the user switches on window 2. Then (0x05 & 0x02)
        // == 0x02 is false while the switch is true, so that comparison fails and the method
        // returns true.
        return !(
                mViewData.bolusOptionData.getExtendedBolusOptionOnOff() == (cw_extended_bolus.isChecked() ? 1 : 0)
                        && mViewData.bolusOptionData.getBolusCalculationOption() == missedBolus
                        && ((mViewData.bolusOptionData.getMissedBolusConfig() & 0x01) == 0x01) == cw_missed_bolus_1.isChecked()
                        && ((mViewData.bolusOptionData.getMissedBolusConfig() & 0x02) == 0x02) == cw_missed_bolus_2.isChecked()
                        && ((mViewData.bolusOptionData.getMissedBolusConfig() & 0x04) == 0x04) == cw_missed_bolus_3.isChecked()
                        && ((mViewData.bolusOptionData.getMissedBolusConfig() & 0x08) == 0x08) == cw_missed_bolus_4.isChecked()
                        && mViewData.bolusOptionData.getMissedBolus01StartHour() == cw_missed_bolus_1.getStartTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus01StartMin() == cw_missed_bolus_1.getStartTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus01EndHour() == cw_missed_bolus_1.getEndTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus01EndMin() == cw_missed_bolus_1.getEndTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus02StartHour() == cw_missed_bolus_2.getStartTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus02StartMin() == cw_missed_bolus_2.getStartTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus02EndHour() == cw_missed_bolus_2.getEndTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus02EndMin() == cw_missed_bolus_2.getEndTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus03StartHour() == cw_missed_bolus_3.getStartTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus03StartMin() == cw_missed_bolus_3.getStartTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus03EndHour() == cw_missed_bolus_3.getEndTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus03EndMin() == cw_missed_bolus_3.getEndTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus04StartHour() == cw_missed_bolus_4.getStartTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus04StartMin() == cw_missed_bolus_4.getStartTimeMin()
                        && mViewData.bolusOptionData.getMissedBolus04EndHour() == cw_missed_bolus_4.getEndTimeHour()
                        && mViewData.bolusOptionData.getMissedBolus04EndMin() == cw_missed_bolus_4.getEndTimeMin()
        );
    }


    /**
     * Builds the set-option packet from the current widget state and sends it. It runs only after
     * the saving progress animation ends, and the reply is handled in mBtCommListener.
     */
    private void saveAction() {
        int missedBolusBit = 0;
        int missedBolus = cw_bolus_calculator.getSelectItemIndex();
        switch (missedBolus) {
            case 0:
                missedBolus = 0;
                break;
            case 1:
                missedBolus = 2;
                break;
            case 2:
            default:
                missedBolus = 1;
                break;
        }

        // The window bits are rebuilt from the switches; with windows 1 and 4 on, missedBolusBit
        // is 0x01 | 0x08 = 0x09.
        missedBolusBit |= cw_missed_bolus_1.isChecked() ? 0x01 : 0x00;
        missedBolusBit |= cw_missed_bolus_2.isChecked() ? 0x02 : 0x00;
        missedBolusBit |= cw_missed_bolus_3.isChecked() ? 0x04 : 0x00;
        missedBolusBit |= cw_missed_bolus_4.isChecked() ? 0x08 : 0x00;
        // The times of all four windows are sent, switched off or not, in the order start hour,
        // start minute, end hour, end minute.
        DanaR_Packet_Bolus_Set_Bolus_Option packet = new DanaR_Packet_Bolus_Set_Bolus_Option(
                cw_extended_bolus.isChecked() ? 1 : 0
                , missedBolus
                , missedBolusBit
                , cw_missed_bolus_1.getStartTimeHour(), cw_missed_bolus_1.getStartTimeMin(), cw_missed_bolus_1.getEndTimeHour(), cw_missed_bolus_1.getEndTimeMin()
                , cw_missed_bolus_2.getStartTimeHour(), cw_missed_bolus_2.getStartTimeMin(), cw_missed_bolus_2.getEndTimeHour(), cw_missed_bolus_2.getEndTimeMin()
                , cw_missed_bolus_3.getStartTimeHour(), cw_missed_bolus_3.getStartTimeMin(), cw_missed_bolus_3.getEndTimeHour(), cw_missed_bolus_3.getEndTimeMin()
                , cw_missed_bolus_4.getStartTimeHour(), cw_missed_bolus_4.getStartTimeMin(), cw_missed_bolus_4.getEndTimeHour(), cw_missed_bolus_4.getEndTimeMin()
        );

        // The listener must be in place before the write so the set-option reply is received.
        BTCommUtil.getInstance(mContext).addBTCommListener(this.mBtCommListener);
        BTCommUtil.getInstance(mContext).writeBTComm(packet);
    }

    /**
     * Called by every change listener: the check button fades in when checkDataChange finds a
     * difference and is hidden when the widgets match the loaded packet again.
     */
    private void setSaveMode() {
        if (checkDataChange()) {
            showTitleRightBtnWithFade();
        } else {
            setTitleRightBtnVisible(View.INVISIBLE);
        }
    }


    //========================================================================================
    //  리스너
    //========================================================================================
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        // Connection events are not used on this screen.
        @Override
        public void onBTConnect(boolean successFlag, boolean isConnected, boolean isConnecting, boolean isReady, BluetoothDevice device, boolean isBond) {

        }

        @Override
        public void onBTResponseData(DanaR_Packet_Base data) {
            // The reply is handled on this view's thread through post, so the UI calls below run
            // there. Null packets and packets that are not responses are ignored.
            post(new Runnable() {
                @Override
                public void run() {
                    if (data == null || !data.isResponse()) {
                        return;
                    }

                    // A set-option reply ends the save: the listener is removed and the progress
                    // is hidden, then status 0 updates the cached values and closes the screen.
                    // Any other status only hides the progress and keeps the screen open.
                    if (data instanceof DanaR_Packet_Bolus_Set_Bolus_Option) {
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                        final DanaR_Packet_Bolus_Set_Bolus_Option packet = (DanaR_Packet_Bolus_Set_Bolus_Option) data;
                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                if (packet.getStatus() == 0) {
                                    // On status 0, the static last* fields of the get-option
                                    // packet class take the missed-bolus bitmask and the four
                                    // windows' times from this packet.
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolusConfig = packet.getMissedBolusConfig();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01StartHour = packet.getMissedBolus01StartHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01StartMin = packet.getMissedBolus01StartMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndHour = packet.getMissedBolus01EndHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus01EndMin = packet.getMissedBolus01EndMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02StartHour = packet.getMissedBolus02StartHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02StartMin = packet.getMissedBolus02StartMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndHour = packet.getMissedBolus02EndHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus02EndMin = packet.getMissedBolus02EndMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03StartHour = packet.getMissedBolus03StartHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03StartMin = packet.getMissedBolus03StartMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndHour = packet.getMissedBolus03EndHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus03EndMin = packet.getMissedBolus03EndMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04StartHour = packet.getMissedBolus04StartHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04StartMin = packet.getMissedBolus04StartMin();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndHour = packet.getMissedBolus04EndHour();
                                    DanaR_Packet_Bolus_Get_Bolus_Option.lastMissedBolus04EndMin = packet.getMissedBolus04EndMin();

                                    if (!mIsRemoveView) {
                                        mIsRemoveView = true;
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!mParentView.removeVisibleView()) {
                                                    postDelayed(this, 100);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        });

                    } else if (data instanceof DanaR_Packet_Bolus_Get_CIR_CF_Array) {
                        // The CIR/CF array ends its flow in one reply, so the listener is removed
                        // and the array is handed to the child screen once the progress is hidden.
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                        final DanaR_Packet_Bolus_Get_CIR_CF_Array packet = (DanaR_Packet_Bolus_Get_CIR_CF_Array) data;
                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                v_Setting_BolusCirCf.vsd_Setting_BolusCirCf vsd = new v_Setting_BolusCirCf.vsd_Setting_BolusCirCf(packet);
                                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BolusCirCf, vsd, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                            }
                        });


                    } else if (data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information) {
                        // First half of the bolus rate flow: the reply is stored and the listener
                        // stays registered so the following bolus rate reply reaches this handler.
                        mStepBolusInfoPacket = (DanaR_Packet_Bolus_Get_Step_Bolus_Information) data;


                        DanaR_Packet_Bolus_Get_Bolus_Rate packet = new DanaR_Packet_Bolus_Get_Bolus_Rate();
                        BTCommUtil.getInstance(mContext).writeBTComm(packet);
                    }else if (data instanceof DanaR_Packet_Bolus_Get_Bolus_Rate) {
                        // Second half of the flow: the listener is removed first. If
                        // mStepBolusInfoPacket is still null, for example when this reply came
                        // without the first one, the child screen does not open.
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                        mBolusRatePacket = (DanaR_Packet_Bolus_Get_Bolus_Rate) data;
                        if(mStepBolusInfoPacket != null && mBolusRatePacket != null){
                            mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    v_Setting_BolusRate.vsd_Setting_BolusRate vsd_Setting_bolusRate = new v_Setting_BolusRate.vsd_Setting_BolusRate(mStepBolusInfoPacket, mBolusRatePacket);
                                    mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BolusRate, vsd_Setting_bolusRate, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                }
                            });
                        }

                    }
                }
            });

        }
    };

    /**
     * Triggered by the extended bolus switch.
     */
    private CustomSwitch.OnValueChangedListener mSwitchChagedListener = new CustomSwitch.OnValueChangedListener() {
        @Override
        public void onValueChanged(boolean value) {
            setSaveMode();
        }
    };

    //========================================================================================
    //  setOnListitemChangeListener
    //========================================================================================
    @Override
    public void onSwitchChange(boolean checked) {
        // Triggered by a missed-bolus row's switch.
        setSaveMode();
    }

    @Override
    public void onTimeChange(int startHour, int startMin, int endHour, int endMin) {
        setSaveMode();
    }

    @Override
    public void onListitemChange(String title, int selectIndex) {
        setSaveMode();
    }

    /**
     * Opening one row's bottom section closes any other open one among the calculator row and the
     * four missed-bolus rows, so at most one is open at a time. Ids not listed return without
     * changes.
     */
    @Override
    public void OnBottomViewShow(View view) {
        switch (view.getId()) {
            case R.id.cw_bolus_calculator:
                if (cw_missed_bolus_1.getBottomShow()) {
                    cw_missed_bolus_1.bottomViewHide(true);
                }
                if (cw_missed_bolus_2.getBottomShow()) {
                    cw_missed_bolus_2.bottomViewHide(true);
                }
                if (cw_missed_bolus_3.getBottomShow()) {
                    cw_missed_bolus_3.bottomViewHide(true);
                }
                if (cw_missed_bolus_4.getBottomShow()) {
                    cw_missed_bolus_4.bottomViewHide(true);
                }
                break;
            case R.id.cw_missed_bolus_1:
                if (cw_bolus_calculator.getBottomShow()) {
                    cw_bolus_calculator.bottomViewHide(true);
                }
                if (cw_missed_bolus_2.getBottomShow()) {
                    cw_missed_bolus_2.bottomViewHide(true);
                }
                if (cw_missed_bolus_3.getBottomShow()) {
                    cw_missed_bolus_3.bottomViewHide(true);
                }
                if (cw_missed_bolus_4.getBottomShow()) {
                    cw_missed_bolus_4.bottomViewHide(true);
                }
                break;
            case R.id.cw_missed_bolus_2:
                if (cw_bolus_calculator.getBottomShow()) {
                    cw_bolus_calculator.bottomViewHide(true);
                }
                if (cw_missed_bolus_1.getBottomShow()) {
                    cw_missed_bolus_1.bottomViewHide(true);
                }
                if (cw_missed_bolus_3.getBottomShow()) {
                    cw_missed_bolus_3.bottomViewHide(true);
                }
                if (cw_missed_bolus_4.getBottomShow()) {
                    cw_missed_bolus_4.bottomViewHide(true);
                }
                break;
            case R.id.cw_missed_bolus_3:
                if (cw_bolus_calculator.getBottomShow()) {
                    cw_bolus_calculator.bottomViewHide(true);
                }
                if (cw_missed_bolus_1.getBottomShow()) {
                    cw_missed_bolus_1.bottomViewHide(true);
                }
                if (cw_missed_bolus_2.getBottomShow()) {
                    cw_missed_bolus_2.bottomViewHide(true);
                }
                if (cw_missed_bolus_4.getBottomShow()) {
                    cw_missed_bolus_4.bottomViewHide(true);
                }
                break;
            case R.id.cw_missed_bolus_4:
                if (cw_bolus_calculator.getBottomShow()) {
                    cw_bolus_calculator.bottomViewHide(true);
                }
                if (cw_missed_bolus_1.getBottomShow()) {
                    cw_missed_bolus_1.bottomViewHide(true);
                }
                if (cw_missed_bolus_2.getBottomShow()) {
                    cw_missed_bolus_2.bottomViewHide(true);
                }
                if (cw_missed_bolus_3.getBottomShow()) {
                    cw_missed_bolus_3.bottomViewHide(true);
                }
                break;
            default:
                return;
        }
    }

}
