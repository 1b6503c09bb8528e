/*
 * Runs the settings screen: it builds the layout, shows the app version, the current theme name
 * and the popup-location choice, and routes each row tap through onClick. Rows that need no device
 * data push a child view through mParentView right away. Rows that need pump data show a progress
 * overlay, register mBtCommListener with BTCommUtil and write a request packet. The listener later
 * hides the overlay and pushes the matching child view with data built from the response. mReqKey
 * is the state shared between onClick and the listener: it picks the target view for the
 * user-option packet and steps the basal request chain through its four rate requests.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Number;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.popup.setting.p_PopupLocationChange;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.PrefUtil;

/**
 * One instance is the click listener for the root, every setting row and the title's left button,
 * so onClick tells them apart by view id.
 */
public class v_Setting extends _TitleBaseView implements View.OnClickListener {
    /**
     * Navigation host: every child screen is pushed with addVisibleView, and backAction pops this
     * screen with removeVisibleView.
     */
    private _RootView mParentView = null;
    private View mRoot = null;
    private TextView mTxtVersion = null;
    private LinearLayout mLayTheme = null;
    private TextView mTxtTheme = null;
    private LinearLayout mLayPolicy = null;
    private LinearLayout mLayNotice = null;
    private LinearLayout mLayManufacturer = null;
    private LinearLayout mLayPopup = null;
    private TextView mTxtPopup = null;

    private LinearLayout mLayBolus = null;
    private LinearLayout mLayBasal = null;
    private LinearLayout mLayTime = null;
    private LinearLayout mLayUserOption = null;

    private LinearLayout mLaySeparatorCGMS = null;
    private LinearLayout mLaySensor = null;
    private LinearLayout mLaySensorXdrip = null;

    /**
     * Tag for the pending pump request. "USER_OPTION", "SENSOR" and "XDRIP" choose which child
     * view gets the user-option reply, and "basal_rate1" to "basal_rate4" mark the step of the
     * basal chain. The code sets it back to null when the user-option or basal flow ends; the
     * bolus and time flows never set it.
     */
    private String mReqKey = null;
    /**
     * Collects the basal flow's results: it is created when the profile-number reply arrives,
     * filled by four rate replies, then handed to the v_Setting_Basal child view.
     */
    private v_Setting_Basal.vsd_Setting_Basal mBasalViewData = null;

    /**
     * Theme name last used to paint the background; it starts as null so the first onUpdateUI
     * always paints.
     */
    private String mCurrentTheme = null;

    public v_Setting(final BaseActivity activity, final _RootView rootView) {
        super(activity);

        mParentView = rootView;

        // The layout is inflated without a parent and then added with MATCH_PARENT on both axes,
        // so it fills this view.
        View v = inflate(activity, R.layout.layout_setting, null);
        addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = v.findViewById(R.id.lay_root);
        // The root gets a click listener, but its id matches no case in onClick, so a tap on empty
        // space is consumed and does nothing, without a click sound.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        mTxtVersion = (TextView) mRoot.findViewById(R.id.txt_version);
        mLayTheme = (LinearLayout) mRoot.findViewById(R.id.lay_theme);
        mTxtTheme = (TextView) mRoot.findViewById(R.id.txt_theme);
        mLayNotice = (LinearLayout) mRoot.findViewById(R.id.lay_notice);
        mLayManufacturer = (LinearLayout) mRoot.findViewById(R.id.lay_manufacturer);
        mLayPopup = (LinearLayout) mRoot.findViewById(R.id.lay_popup);
        mTxtPopup = (TextView) mRoot.findViewById(R.id.txt_popup);

        mLayBolus = (LinearLayout) mRoot.findViewById(R.id.lay_bolus);
        mLayBasal = (LinearLayout) mRoot.findViewById(R.id.lay_basal);
        mLayTime = (LinearLayout) mRoot.findViewById(R.id.lay_time);
        mLayUserOption = (LinearLayout) mRoot.findViewById(R.id.lay_user_option);

        mLaySeparatorCGMS = (LinearLayout) mRoot.findViewById(R.id.lay_separator_cgms);
        mLaySensor = (LinearLayout) mRoot.findViewById(R.id.lay_sensor);
        mLaySensorXdrip = (LinearLayout) mRoot.findViewById(R.id.lay_sensor_xdrip);

        mLayTheme.setOnClickListener(this);
        mLayNotice.setOnClickListener(this);
        mLayManufacturer.setOnClickListener(this);
        mLayPopup.setOnClickListener(this);
        mLayBolus.setOnClickListener(this);
        mLayBasal.setOnClickListener(this);
        mLayTime.setOnClickListener(this);
        mLayUserOption.setOnClickListener(this);
        mLaySensor.setOnClickListener(this);
        mLaySensorXdrip.setOnClickListener(this);
        // The policy row is wired by id only; no field keeps it, so its listener is the only link
        // to onClick.
        mRoot.findViewById(R.id.lay_policy).setOnClickListener(this);

        // The notice row is hidden from the start; a view set to GONE gets no clicks, so its
        // onClick case is not reached while it stays hidden.
        mLayNotice.setVisibility(GONE);


        setTitle(R.string.str_300);
        setTitleLeftBtnImage(R.drawable.btn_close);
        // onClick receives the title's left button under R.id.img_titlebase_left and calls
        // backAction.
        setOnTitleLeftBtnClick(this);
    }

    @Override
    public void initView(){
        // The theme is refreshed first. mIsRemoveView is then cleared so a back press works again
        // when this view is shown again; without the reset, back would stay ignored after the
        // first close.
        onUpdateUI();
        mIsRemoveView = false;

        mTxtVersion.setText(getAppVersion(mContext));

        // The preference defaults to true. The popup callback stores true for CENTER and false for
        // any other gravity, so a selected row with str_308 means centered, and str_309 means
        // bottom.
        mLayPopup.setSelected(PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_POPUP_LOCATION", true));
        mTxtPopup.setText(PrefUtil.getInstance(mActivity).getBoolean("PREF_KEY_POPUP_LOCATION", true) ? mContext.getString(R.string.str_308) : mContext.getString(R.string.str_309));

        // CGMS 사용에 따른 UI 표시
        if(!Const.DEFINE_FLAG_CGMS_SHOW){
            // The separator is hidden only when DEFINE_FLAG_CGMS_SHOW is false, while each sensor
            // row is hidden by its own flag in both branches. For example, with SHOW true, POCTECH
            // false and XDRIP_USE true, the separator and the xDrip row stay visible and the
            // sensor row is hidden.
            mLaySeparatorCGMS.setVisibility(View.GONE);

            if(Const.DEFINE_FLAG_CGMS_POCTECH == false)
                mLaySensor.setVisibility(View.GONE);

            if(Const.DEFINE_FLAG_CGMS_XDRIP_USE == false)
                mLaySensorXdrip.setVisibility(View.GONE);
        }else{
            if(Const.DEFINE_FLAG_CGMS_POCTECH == false)
                mLaySensor.setVisibility(View.GONE);

            if(Const.DEFINE_FLAG_CGMS_XDRIP_USE == false)
                mLaySensorXdrip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateUI(){
        super.onUpdateUI();

        // The stored name maps to an index in theme_color_name: Cyan 1, Green 2, Yellow 3, Orange
        // 4 and Pink 5. Any other value, including the default "Blue", falls to index 0; for
        // example, "Orange" shows array entry 4.
        String currentName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

        String t;
        switch (currentName){
            case "Cyan":
                t = getResources().getStringArray(R.array.theme_color_name)[1];
                break;
            case "Green":
                t = getResources().getStringArray(R.array.theme_color_name)[2];
                break;
            case "Yellow":
                t = getResources().getStringArray(R.array.theme_color_name)[3];
                break;
            case "Orange":
                t = getResources().getStringArray(R.array.theme_color_name)[4];
                break;
            case "Pink":
                t = getResources().getStringArray(R.array.theme_color_name)[5];
                break;
            default:
                t = getResources().getStringArray(R.array.theme_color_name)[0];
                break;
        }

        mTxtTheme.setText(t);

        // The background is repainted only when the stored name differs from the last one painted.
        // For example, mCurrentTheme "Blue" and a stored "Green" trigger one repaint, then "Green"
        // is saved so later calls skip it.
        if (mCurrentTheme == null || !mCurrentTheme.equals(currentName)) {
            mRoot.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

            mCurrentTheme = currentName;
        }
    }

    /* EVENT LISTENER */
    @Override
    public void onClick(View v) {
        // Rows that need no device data push their child view with an IN_LEFT animation and no
        // data. Pump rows go through the progress overlay and the Bluetooth exchange, and the push
        // happens later in mBtCommListener.
        switch (v.getId()){
            case R.id.lay_theme:
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Theme, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;

            case R.id.lay_policy:
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_PrivacyPolicy, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;

            case R.id.lay_notice:
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Notice, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;

            case R.id.lay_manufacturer:
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_ManufacturerAgent, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;

            case R.id.lay_popup:
                // The popup opens at CENTER when the preference is true and at BOTTOM otherwise.
                // The callback acts only on action 1 with pcd_PopupLocationChange data whose
                // gravity is not -1; it then updates the row and saves the choice so initView and
                // the next popup read it.
                p_PopupLocationChange.showPopup(mActivity, mParentView, "POPUP_LOCATION_CHANGE", new BasePopup.onPopupActionListener() {
                    @Override
                    public void onPopupAction(int action, Object data) {
                        if(action == 1){
                            if(data != null && data instanceof p_PopupLocationChange.pcd_PopupLocationChange){
                                int gravity = ((p_PopupLocationChange.pcd_PopupLocationChange)data).getGravity();

                                if(gravity != -1){
                                    boolean selected = gravity == Gravity.CENTER ? true : false;

                                    mLayPopup.setSelected(selected);
                                    mTxtPopup.setText(selected ? mContext.getString(R.string.str_308) : mContext.getString(R.string.str_309));

                                    PrefUtil.getInstance(mContext).put("PREF_KEY_POPUP_LOCATION", selected);
                                }
                            }
                        }
                    }
                }, PrefUtil.getInstance(mActivity).getBoolean("PREF_KEY_POPUP_LOCATION", true) ? Gravity.CENTER : Gravity.BOTTOM);
                break;

            case R.id.lay_time:
                // The request is written only after the overlay's show animation ends. The
                // listener is added before the write so it is registered when the reply arrives.
                // The time and bolus flows leave mReqKey as it is, because their replies are told
                // apart by packet type alone.
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_083)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Option_Get_Pump_Time request = new DanaR_Packet_Option_Get_Pump_Time();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;

            case R.id.lay_bolus:
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_045)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Bolus_Get_Bolus_Option request = new DanaR_Packet_Bolus_Get_Bolus_Option();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;
            case R.id.lay_basal:
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_041)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Only the profile-number packet is sent here; the listener sends the four
                        // basal-rate requests one after another as each reply arrives.
                        DanaR_Packet_Basal_Get_Profile_Number request = new DanaR_Packet_Basal_Get_Profile_Number();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;
            case R.id.lay_user_option:
                // The user-option, sensor and xDrip rows all send the same packet type, so the tag
                // must be set before sending; the listener reads it to decide which view to open.
                mReqKey = "USER_OPTION";
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_085)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Option_Get_User_Option request = new DanaR_Packet_Option_Get_User_Option();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;
            case R.id.lay_sensor:
                mReqKey = "SENSOR";
                mActivity.showBTProgress(mContext.getString(R.string.str_329, mContext.getString(R.string.str_310)), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Option_Get_User_Option request = new DanaR_Packet_Option_Get_User_Option();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;

            case R.id.lay_sensor_xdrip:
                mReqKey = "XDRIP";
                mActivity.showBTProgress(mContext.getString(R.string.str_329), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        DanaR_Packet_Option_Get_User_Option request = new DanaR_Packet_Option_Get_User_Option();
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(request);
                    }
                });
                break;

            case R.id.img_titlebase_left:
                // Same path as the hardware back key through onBackPressed.
                backAction();
                break;
        }
    }

    @Override
    public void onAnimationComplete(){
        // onUpdateUI runs again after the base class finishes its animation step, so a theme name
        // stored while this view was covered shows up here.
        super.onAnimationComplete();

        onUpdateUI();
    }

    /**
     * Set on the first back action so repeated taps or back presses do not queue several removals;
     * initView clears it.
     */
    private boolean mIsRemoveView = false;
    private void backAction(){
        if(!mIsRemoveView) {
            mIsRemoveView = true;

            // The runnable re-posts itself every 100 ms, with no limit, until removeVisibleView
            // returns true, and it runs on this view's thread through post.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!mParentView.removeVisibleView()) {
                        postDelayed(this, 100); // 제거되지 않았으면 100ms 후 다시 시도한다.
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed(){
        backAction();
        // Returning true reports the back press as handled, so it goes no further than this view.
        return true;
    }

    /* Application version */
    private String getAppVersion(Context context) {
        // The version name is split on literal dots, and the first two parts fill str_306. For
        // example, "2.5.1" gives "2" and "5". A name with no dot raises an index error, and a null
        // name raises a null error; both are caught and give "".
        String result = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] version = versionName.split("[.]");
            result = String.format(mContext.getString(R.string.str_306), version[0], version[1]);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /* USER DEFINED */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTConnect(boolean bt_pairing, boolean bt_connect, boolean bt_socket, final boolean bt_handshake, BluetoothDevice device, boolean message) {
        }

        @Override
        public void onBTResponseData(final DanaR_Packet_Base packet) {
            // All handling is posted to this view's thread, so UI changes and the updates to
            // mReqKey and mBasalViewData happen there.
            post(new Runnable() {
                @Override
                public void run() {
                    // Null packets and packets that are not responses are ignored, and the
                    // listener stays registered for the reply still expected.
                    if (packet != null && packet.isResponse()) {
                        if(packet instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
                            // The listener is removed before the overlay hides, so later packets
                            // no longer reach this screen.
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            DanaR_Packet_Bolus_Get_Bolus_Option response = (DanaR_Packet_Bolus_Get_Bolus_Option)packet;

                            final v_Setting_Bolus.vsd_Setting_Bolus tData = new v_Setting_Bolus.vsd_Setting_Bolus(response);

                            mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Bolus, tData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                }
                            });

                        }else if(packet instanceof DanaR_Packet_Basal_Get_Profile_Number){
                            DanaR_Packet_Basal_Get_Profile_Number response = (DanaR_Packet_Basal_Get_Profile_Number)packet;
                            // The listener stays registered here. The profile number is stored
                            // with four empty rate slots, the step tag is set to "basal_rate1",
                            // and the rate for index 0 is requested next.
                            mBasalViewData = new v_Setting_Basal.vsd_Setting_Basal(response.getProfileNumber(), null, null, null, null);
                            mReqKey = "basal_rate1";

                            DanaR_Packet_Basal_Get_Profile_Basal_Rate request = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(0);
                            BTCommUtil.getInstance(mContext).writeBTComm(request);
                        }else if(packet instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate && mReqKey != null){
                            DanaR_Packet_Basal_Get_Profile_Basal_Rate response = (DanaR_Packet_Basal_Get_Profile_Basal_Rate)packet;

                            if(mReqKey.equals("basal_rate1")){
                                mBasalViewData.setmBasalRateData1(response);
                                mReqKey = "basal_rate2";

                                DanaR_Packet_Basal_Get_Profile_Basal_Rate request = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(1);
                                BTCommUtil.getInstance(mContext).writeBTComm(request);
                            }else if(mReqKey.equals("basal_rate2")){
                                mBasalViewData.setmBasalRateData2(response);
                                mReqKey = "basal_rate3";

                                DanaR_Packet_Basal_Get_Profile_Basal_Rate request = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(2);
                                BTCommUtil.getInstance(mContext).writeBTComm(request);
                            }else if(mReqKey.equals("basal_rate3")){
                                mBasalViewData.setmBasalRateData3(response);
                                mReqKey = "basal_rate4";

                                DanaR_Packet_Basal_Get_Profile_Basal_Rate request = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(3);
                                BTCommUtil.getInstance(mContext).writeBTComm(request);
                            }else if(mReqKey.equals("basal_rate4")){
                                mBasalViewData.setmBasalRateData4(response);
                                mReqKey = null;
                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Basal, mBasalViewData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                    }
                                });

                            }
                        }else if(packet instanceof DanaR_Packet_Option_Get_Pump_Time){
                            // Pump time is a single exchange: the reply ends the flow and its data
                            // opens v_Setting_Time.
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            DanaR_Packet_Option_Get_Pump_Time response = (DanaR_Packet_Option_Get_Pump_Time)packet;

                            final v_Setting_Time.vsd_Setting_Time tData = new v_Setting_Time.vsd_Setting_Time(response);

                            mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Time, tData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                }
                            });
                        }else if(packet instanceof DanaR_Packet_Option_Get_User_Option){
                            // The same packet type serves three rows, so the tag set in onClick
                            // decides the branch. If none of the three tags matches, nothing
                            // happens here and the listener stays registered.
                            if(CommonUtil.stringEquals(mReqKey, "USER_OPTION")) {
                                mReqKey = null;

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                                DanaR_Packet_Option_Get_User_Option response = (DanaR_Packet_Option_Get_User_Option) packet;

                                final v_Setting_UserOption.vsd_Setting_UserOption tData = new v_Setting_UserOption.vsd_Setting_UserOption(response);

                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        mParentView.addVisibleView(Const.ChildViewKey.v_Setting_UserOption, tData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                    }
                                });
                            }else if(CommonUtil.stringEquals(mReqKey, "SENSOR")){
                                // The tag is cleared before the view is pushed, so a later
                                // user-option packet cannot open the sensor view a second time.
                                mReqKey = null;

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                                DanaR_Packet_Option_Get_User_Option response = (DanaR_Packet_Option_Get_User_Option) packet;

                                final v_Setting_Sensor.vsd_Setting_Sensor tData = new v_Setting_Sensor.vsd_Setting_Sensor(response);

                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Sensor, tData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                    }
                                });
                            }else if(CommonUtil.stringEquals(mReqKey, "XDRIP")){
                                // The xDrip branch follows the same steps as the sensor branch;
                                // only the data class and the child view key differ.
                                mReqKey = null;

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                                DanaR_Packet_Option_Get_User_Option response = (DanaR_Packet_Option_Get_User_Option) packet;

                                final v_Setting_xDrip.vsd_Setting_xDrip tData = new v_Setting_xDrip.vsd_Setting_xDrip(response);

                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        mParentView.addVisibleView(Const.ChildViewKey.v_Setting_xDrip, tData, null, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                                    }
                                });
                            }
                        }

                    }
                }
            });
        }
    };
}
