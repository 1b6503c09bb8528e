/*
 * Shows the continuous glucose sensor settings screen, a child view stacked by the root view. Here
 * the user turns sensor use on or off, picks a Bluetooth device, enters a reference glucose, sends
 * a remove-binding packet, connects or disconnects, and can export the sensor database. State
 * lives mostly in PrefUtil preferences: the use switch, the device name and address, and the last
 * reference glucose value and time, which changeRefGlucoseView reads back into the subtitle.
 * initView needs a vsd_Setting_Sensor as the set object; it restores the switch and subtitles and
 * subscribes to connection status changes from POCTechBleUtil, and startAnimationToGone
 * unsubscribes. Leaving goes through backAction, which either finishes the host activity or asks
 * the parent view to remove this one.
 */
package com.lormenix.anydana.screen.setting;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.cgms.p_RefGlucose;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.SharedAddMenu;
import com.lormenix.danar.util.TimeUtil;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.poctech.cgms.POCTechBleUtil;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RefBGData;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_Base;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_RemoveBinding;
import com.lormenix.poctech.cgms.packet.POCTech_Packet_StartInitialization;
import com.belvivo.util.FileUtil;
import com.belvivo.util.PrefUtil;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so every row, the root layout and the title back button share the
 * single onClick dispatch below.
 */
public class v_Setting_Sensor extends _TitleBaseView implements View.OnClickListener
{
    /**
     * Data handed to this view through the set object: the user option packet supplies the glucose
     * unit used for display and for the reference glucose popup, and isExternal makes the back
     * action finish the activity instead of popping the view.
     */
    public static class vsd_Setting_Sensor
    {
        private DanaR_Packet_Option_Get_User_Option packet;
        private boolean isExternal = false;

        public vsd_Setting_Sensor(DanaR_Packet_Option_Get_User_Option packet)
        {
            this.packet = packet;
        }

        /**
         * Creates a new packet so the getGlucoseUnit calls below have an object to read; its unit
         * is whatever that class holds by default.
         */
        public vsd_Setting_Sensor(boolean isExternal)
        {
            this.isExternal = isExternal;
            this.packet = new DanaR_Packet_Option_Get_User_Option();
        }
    }

    /**
     * Broadcast action this view listens for; receiving it makes the reference glucose subtitle
     * reload from preferences.
     */
    public static final String ACTION_SETTING_SENSOR_INFO_CHANGE = "com.lormenix.intent.action.SETTING_SENSOR_INFO_CHANGE";

    private _RootView mParentView = null;

    //Layout
    private View mRoot = null;

    private SettingItemTitleSwitch cw_use = null;
    private SettingItemTitleSubtitleArw cw_device = null;
    private SettingItemTitleSubtitleArw cw_refglucose = null;
    private SettingItemTitleSubtitleArw cw_sensorchange = null;
    private SettingItemTitleSubtitleArw cw_connect = null;
    private SettingItemTitleSubtitleArw cw_export_db = null;

    /**
     * Set just before initView restores the switch, so the value-change handler ignores one
     * callback and does not rewrite preferences, start or stop the service, or edit the quick
     * menu.
     */
    private boolean isStartCheckChangeNotWorking = false;

    /**
     * Theme name last applied in onUpdateUI; null until the first call, so colors are applied at
     * least once.
     */
    private String mCurrentTheme = null;

    private vsd_Setting_Sensor mViewData;

    /**
     * DF2 prints whole mg/dL values and DFFloat one decimal place for mmol/L in
     * changeRefGlucoseView.
     */
    private static final DecimalFormat DF2 = new DecimalFormat("0");
    private static final DecimalFormat DFFloat = new DecimalFormat("0.0");

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each guard drops a malformed broadcast before the switch on the action, which would
            // throw on a null string.
            if (context == null)
                return;

            if (intent == null)
                return;

            if (intent.getAction() == null)
                return;

            String action = intent.getAction();

            switch (action)
            {
                case ACTION_SETTING_SENSOR_INFO_CHANGE:
                    changeRefGlucoseView();
                    break;
            }
        }
    };

    /**
     * A status change from the Bluetooth utility only relabels the connect row; the listener is
     * added in initView and removed in startAnimationToGone.
     */
    private POCTechBleUtil.onChangeConnectStatusListener mPOCTachCGMCommListener = new POCTechBleUtil.onChangeConnectStatusListener()
    {
        @Override
        public void onChangeConnectStatus(int nStatus)
        {
            changeConnectButton();
        }
    };

    /**
     * Keeps backAction from posting more than one removal; cleared in initView when the view is
     * shown again.
     */
    private boolean mIsRemoveView = false;

    public v_Setting_Sensor(BaseActivity activity, _RootView parent)
    {
        super(activity);

        mParentView = parent;

        //Layout
        View view = View.inflate(activity, R.layout.layout_setting_sensor, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        // The clickable root takes taps on empty space without a sound, and onClick matches no
        // case for it.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        //////////////////////////////////////////////////////////
        // Title
        //////////////////////////////////////////////////////////
        setTitle(R.string.str_311);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        //////////////////////////////////////////////////////////
        // Contents
        //////////////////////////////////////////////////////////
        cw_use = mRoot.findViewById(R.id.cw_use);
        cw_device = mRoot.findViewById(R.id.cw_device);
        cw_refglucose = mRoot.findViewById(R.id.cw_refglucose);
        cw_sensorchange = mRoot.findViewById(R.id.cw_sensorchange);
        cw_connect = mRoot.findViewById(R.id.cw_connect);
        cw_export_db  = mRoot.findViewById(R.id.cw_export_db);

        // The export row is shown only when the build flag allows it.
        if(Const.DEFINE_FLAG_CGMS_EXPORT_DB)
            cw_export_db.setVisibility(View.VISIBLE);
        else
            cw_export_db.setVisibility(View.GONE);

        // Use
        cw_use.setOnValueChangedListener(new CustomSwitch.OnValueChangedListener()
        {
            @Override
            public void onValueChanged(boolean bChecked)
            {
                // Skips the callback caused by initView restoring the stored state, clearing the
                // flag so the next toggle is handled normally.
                if(isStartCheckChangeNotWorking)
                {
                    isStartCheckChangeNotWorking = false;
                    return;
                }

                // Stored first, so initView and the connect row read the new value.
                PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_POCTECH_USE", bChecked);

                cw_device.setVisibility(bChecked ? VISIBLE : GONE);
                cw_refglucose.setVisibility(bChecked ? VISIBLE : GONE);
                cw_sensorchange.setVisibility(bChecked ? VISIBLE : GONE);

                if (bChecked)
                {
                    // Starting the service also depends on a build flag, while switching off stops
                    // it unconditionally below.
                    if (Const.DEFINE_FLAG_CGMS_POCTECH)
                        POCTechService.startService(mActivity);

                    // A menu never edited yet is stored as nothing, read as an empty list.
                    String addMenuJson = PrefUtil.getInstance(mActivity).getString("PREF_KEY_SEL_QUICK_MENU", "[]");

                    try
                    {
                        // CGMS monitor item first, then the remaining quick menu items
                        JSONArray result_add_array = new JSONArray();
                        result_add_array.put(SharedAddMenu.Exec_Get_CGMS_MONITOR_Item(mContext).Exec_Get_Dictionary());

                        // If the stored menu string is not a JSON array, this throws. The catch
                        // then leaves the preference unchanged, so the monitor item is not added.
                        JSONArray jsonArray = new JSONArray(addMenuJson);

                        int count = jsonArray.length();

                        for (int i = 0; i < count; i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            clsAdd_Menu_Item item = new clsAdd_Menu_Item(jsonObject);

                            // Any stored copy of the monitor item is dropped, so switching on
                            // twice never lists it twice; for example stored [A, CGMS_MONITOR, B]
                            // becomes [CGMS_MONITOR, A, B].
                            if (!item.getM_sAction().equals("CGMS_MONITOR"))
                                result_add_array.put(item.Exec_Get_Dictionary());
                        }

                        PrefUtil.getInstance(mActivity).put("PREF_KEY_SEL_QUICK_MENU", result_add_array.toString());
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    POCTechService.stopService(mActivity);

                    // Unlike the on branch, the default here is empty text, which JSONArray cannot
                    // parse, so with nothing stored the catch leaves the preference untouched.
                    String addMenuJson = PrefUtil.getInstance(mActivity).getString("PREF_KEY_SEL_QUICK_MENU", "");

                    try
                    {
                        // Remove the CGMS monitor item from the quick menu
                        JSONArray add_array = new JSONArray();
                        JSONArray jsonArray = new JSONArray(addMenuJson);

                        int count = jsonArray.length();

                        for (int i = 0; i < count; i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            clsAdd_Menu_Item item = new clsAdd_Menu_Item(jsonObject);

                            // Every other item keeps its stored order; for example [CGMS_MONITOR,
                            // A, B] becomes [A, B].
                            if (!item.getM_sAction().equals("CGMS_MONITOR"))
                                add_array.put(item.Exec_Get_Dictionary());
                        }

                        PrefUtil.getInstance(mActivity).put("PREF_KEY_SEL_QUICK_MENU", add_array.toString());
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
        cw_device.setOnClickListener(this);
        cw_refglucose.setOnClickListener(this);
        cw_sensorchange.setOnClickListener(this);
        cw_connect.setOnClickListener(this);
        cw_export_db.setOnClickListener(this);

        //////////////////////////////////////////////////////////
        // Data
        //////////////////////////////////////////////////////////
        // Broadcast Receiver
        try
        {
            mContext.unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SETTING_SENSOR_INFO_CHANGE);

        try
        {
            // Any failure here is swallowed, and the subtitle then refreshes only from initView
            // and the reference glucose popup.
            mContext.registerReceiver(mReceiver, intentFilter);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void initView()
    {
        //Init
        mViewData = null;

        // mSetObject is supplied by the base view before initView; anything other than a
        // vsd_Setting_Sensor, null included, leaves mViewData null.
        if (mSetObject != null && mSetObject instanceof vsd_Setting_Sensor)
        {
            mViewData = (vsd_Setting_Sensor) mSetObject;
        }

        //Init View
        onUpdateUI();
        // Cleared so backAction can post a removal again when this view instance is shown once
        // more.
        mIsRemoveView = false;

        // Without view data there is no glucose unit to display with, so the screen closes at
        // once; onUpdateUI has already run by this point.
        if (mViewData == null)
        {
            backAction();
            return;
        }
        else
        {
            isStartCheckChangeNotWorking = true;

            boolean isUse = PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_POCTECH_USE");
            // This setChecked call is the change the flag set above is meant to absorb.
            cw_use.setChecked(isUse);
            cw_device.setVisibility(isUse ? VISIBLE : GONE);
            cw_refglucose.setVisibility(isUse ? VISIBLE : GONE);
            cw_sensorchange.setVisibility(isUse ? VISIBLE : GONE);

            // Falls back to a resource string when no device name has been saved.
            String name = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_NAME", mContext.getString(R.string.str_253));
            cw_device.setSubtitle(name);
            changeRefGlucoseView();

            changeConnectButton();
            // Subscribed after the connect title is set, so later status changes keep the row
            // current.
            POCTechBleUtil.getInstance(mActivity).addChangeConnectStatusListener(mPOCTachCGMCommListener);
        }
    }

    @Override
    public Animator startAnimationToGone(final ANIMATION_STATE_GONE out_animation, final BaseView lay_in, final onViewAnimationEndListener listener)
    {
        // Unsubscribing as the view animates out pairs with the subscription in initView, so the
        // utility no longer calls into a hidden view.
        POCTechBleUtil.getInstance(mActivity).removeChangeConnectStatusListener(mPOCTachCGMCommListener);
        return super.startAnimationToGone(out_animation, lay_in, listener);
    }

    @Override
    public void onUpdateUI()
    {
        super.onUpdateUI();

        String theme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

        // Colors are re-applied only when the stored theme name differs from the last one applied,
        // with Blue assumed when none is stored; after a theme switch the block runs once, and
        // later calls skip it.
        if (mCurrentTheme == null || !mCurrentTheme.equals(theme))
        {
            // BackGround Color
            int nColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);

            cw_use.setTheme(nColor);
            cw_device.setTheme(nColor);
            cw_refglucose.setTheme(nColor);
            cw_sensorchange.setTheme(nColor);

            mCurrentTheme = theme;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.img_titlebase_left:
                backAction();
                break;
            // Opens the device list as a child view; the chosen device comes back through
            // returnData.
            case R.id.cw_device:
                // Select Device
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Sensor_DeviceList, null, new BaseView.ReturnData()
                {
                    @Override
                    public void returnData(Object obj)
                    {
                        // Any other return object, null included, is ignored.
                        if (obj != null && obj instanceof v_Setting_Sensor_DeviceList.vcd_Setting_Sensor_DeviceList)
                        {
                            v_Setting_Sensor_DeviceList.vcd_Setting_Sensor_DeviceList device = (v_Setting_Sensor_DeviceList.vcd_Setting_Sensor_DeviceList) obj;

                            String name = device.getDevice().getName();
                            String address = device.getDevice().getAddress();

                            // Set New Device
                            if (POCTechBleUtil.getInstance(mActivity).connect(address))
                            {
                                // Name and address are saved only when connect accepted the
                                // address; otherwise the previous device stays stored and shown.
                                PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_POCTECH_DEVICE_NAME", name);
                                PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", address);

                                // Update UI
                                cw_device.setSubtitle(name);
                            }
                        }
                    }
                }, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;

            case R.id.cw_refglucose:
                // The last stored reference value, or 100 when none was stored, seeds the popup
                // together with the unit from the view data.
                int glucose = PrefUtil.getInstance(mContext).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 100);
                p_RefGlucose.showPopup(mActivity, mParentView, "REF GLUCOSE", new BasePopup.onPopupActionListener()
                {
                    @Override
                    public void onPopupAction(int action, Object obj)
                    {
                        // Only action 1 with a glucose payload is acted on; any other result
                        // stores nothing.
                        if (action == 1 && obj instanceof p_RefGlucose.pcd_RefGlucose)
                        {
                            p_RefGlucose.pcd_RefGlucose data = (p_RefGlucose.pcd_RefGlucose) obj;
                            int refGlucose = data.getGlucose();

                            // The utility records the entry, and its last record is then read
                            // back, so the stored value and time come from that record.
                            POCTechBleUtil.getInstance(mActivity).addRefBGData(refGlucose);
                            DBData_RefBGData lastBG = POCTechBleUtil.getInstance(mActivity).getLastRefBGData();
                            // getBg is scaled by 18 into the integer form that
                            // changeRefGlucoseView treats as mg/dL, and the int cast truncates: a
                            // bg of 5.55 gives 99.9 and stores 99.
                            PrefUtil.getInstance(mActivity).put("PREF_KEY_CGM_REF_GLUCOSE_VALUE", (int)(lastBG.getBg() * 18.0F));
                            PrefUtil.getInstance(mActivity).put("PREF_KEY_CGM_REF_GLUCOSE_TIME", lastBG.getTime());

                            // The history row gets the value and time just written, read back from
                            // preferences.
                            long timeStamp = PrefUtil.getInstance(mContext).getLong("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
                            int glucose = PrefUtil.getInstance(mContext).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
                            new DBAdapter(mContext).INSERT_CGMREFGLUCOSEHISTORY(0, timeStamp, glucose);

                            changeRefGlucoseView();
                        }
                    }
                }, glucose, mViewData.packet.getGlucoseUnit());
                break;
            case R.id.cw_sensorchange:
                // The progress stays up until the sensor answers with a start-initialization
                // packet.
                mActivity.showBTProgress(null, null);
                // The listener is registered before the remove-binding packet is written, so it is
                // in place when the reply comes; it removes itself on the first matching packet
                // and ignores all others.
                POCTechBleUtil.getInstance(mContext).addBTResponseDataListener(new POCTechBleUtil.onBTResponseDataListener()
                {
                    @Override
                    public void onBTResponseData(POCTech_Packet_Base packet)
                    {
                        if(packet instanceof POCTech_Packet_StartInitialization)
                        {
                            POCTechBleUtil.getInstance(mContext).removeBTResponseDataListener(this);
                            mActivity.hideBTProgress(null);
                        }
                    }
                });
                POCTechBleUtil.getInstance(mContext).writeBTComm(new POCTech_Packet_RemoveBinding());
                break;
            case R.id.cw_connect:
                // Status 0 offers to connect the saved address, 1 only shows a message, and 2 asks
                // to disconnect; any other value does nothing.
                switch (POCTechBleUtil.getInstance(mActivity).getConnectStatus())
                {
                    case 0:
                        if(PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_POCTECH_USE"))
                        {
                            String deviceAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");

                            // With use on but no saved address, only a message is shown, since an
                            // address is saved only through the device row.
                            if(deviceAddress == null || deviceAddress.equals(""))
                            {
                                p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.str_264), "", mContext.getString(R.string.str_133));
                            }
                            else
                            {
                                p_OkCancel.showPopup(mActivity, mParentView, "", new BasePopup.onPopupActionListener()
                                {
                                    @Override
                                    public void onPopupAction(int action, Object obj)
                                    {
                                        if (action == 1)
                                            POCTechBleUtil.getInstance(mActivity).connect(deviceAddress);
                                    }
                                }, mContext.getString(R.string.str_267));
                            }
                        }
                        else
                            p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.str_265), "", mContext.getString(R.string.str_133));
                        break;
                    case 1:
                        p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.str_236), "", mContext.getString(R.string.str_133));
                        break;
                    case 2:
                        p_OkCancel.showPopup(mActivity, mParentView, "", new BasePopup.onPopupActionListener()
                        {
                            @Override
                            public void onPopupAction(int action, Object obj)
                            {
                                if (action == 1)
                                {
                                    // The root view's static flag is set before disconnecting, so
                                    // it is already in place when the disconnect is reported.
                                    _RootView.setCGMDisconnectNoAlert();
                                    POCTechBleUtil.getInstance(mActivity).disconnect();
                                }
                            }
                        }, mContext.getString(R.string.str_266));
                        break;
                }
                break;
            case R.id.cw_export_db:
                {
                    try
                    {
                        // Locates the app database by name; a missing file and a failed copy both
                        // land in the catch, which shows the failure toast.
                        File srcFile = mContext.getDatabasePath("POCTechCGMSDB");

                        if(!srcFile.exists())
                        {
                            throw new Exception();
                        }

                        File dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // The file name carries the current time, so each export normally gets its
                        // own name in the public Downloads folder.
                        File dstFile = new File(dstDir, "POCTechCGMSDB_" + TimeUtil.getTimeToString_DashColon(System.currentTimeMillis()) + ".db");

                        if(!FileUtil.fileCopy(srcFile, dstFile))
                        {
                            throw new Exception();
                        }

                        mActivity.showCenterToast(mActivity.getString(R.string.str_709, dstFile.getAbsolutePath()));
                    }
                    catch (Exception e)
                    {
                        mActivity.showCenterToast(mActivity.getString(R.string.str_710));
                    }
                }
                break;
        }
    }

    //////////////////////////////////////////////////////////
    // Private Method
    //////////////////////////////////////////////////////////
    private void changeRefGlucoseView()
    {
        // Both value and time must be nonzero; otherwise the subtitle keeps the default resource
        // string.
        long timeStamp = PrefUtil.getInstance(mContext).getLong("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
        int glucose = PrefUtil.getInstance(mContext).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
        String subTitle = mContext.getString(R.string.str_254);

        if(timeStamp != 0 && glucose != 0)
        {
            String time = TimeUtil.getAgoDateString(mContext, timeStamp);
            String unit;
            String value;

            // Any nonzero unit from the packet selects mmol/L display; zero shows the stored mg/dL
            // value as it is.
            if(mViewData.packet.getGlucoseUnit() != 0)
            {
                // mg/dL -> mmol/L (x100), rounded to a multiple of 10
                double sValue = glucose * 100.0 / 18.0;
                // Rounds hundredths of mmol/L to the nearest multiple of 10, with a remainder of
                // exactly 5 rounding down: 100 gives 555.56, remainder 5.56, so 560 and the
                // display 5.6; 180 gives 1000, remainder 0, and 10.0.
                double remainder = sValue % 10;
                sValue = sValue - remainder;

                if (remainder > 5)
                    sValue += 10;

                value = DFFloat.format(sValue * 0.01);
                unit = mContext.getString(R.string.str_032);
            }
            else
            {
                value = DF2.format(glucose);
                unit = mContext.getString(R.string.str_031);
            }
            // The time since the reading, the value and the unit are filled into a single format
            // string.
            subTitle = mContext.getString(R.string.str_252, time, value, unit);
        }
        cw_refglucose.setSubtitle(subTitle);
    }

    private void changeConnectButton()
    {
        // Titles follow the same three status codes handled in onClick; any other status leaves
        // the title as it was.
        switch (POCTechBleUtil.getInstance(mActivity).getConnectStatus())
        {
            case 0:
                cw_connect.setTitle(mContext.getString(R.string.str_004));
                break;
            case 1:
                cw_connect.setTitle(mContext.getString(R.string.str_236));
                break;
            case 2:
                cw_connect.setTitle(mContext.getString(R.string.str_042));
                break;
        }
    }

    private void backAction()
    {
        // A screen opened externally closes its whole activity.
        if(mViewData != null && mViewData.isExternal)
        {
            mActivity.finish();
            return;
        }

        if(!mIsRemoveView)
        {
            mIsRemoveView = true;
            // Posted, and retried every 100 ms until the parent reports success, because
            // removeVisibleView returns false when it has not removed the view.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!mParentView.removeVisibleView())
                        postDelayed(this, 100);
                }
            });
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning false leaves an external screen's back press for the caller to handle;
        // otherwise the view pops itself and consumes the press.
        if(mViewData.isExternal)
            return false;

        backAction();
        return true;
    }
}
