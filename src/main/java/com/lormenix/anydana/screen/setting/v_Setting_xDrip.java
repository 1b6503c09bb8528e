/*
 * Builds the xDrip settings screen once in the constructor and fills it from preferences again on
 * each show in initView. Row listeners write straight to preferences: the use switch stores its
 * flag and disconnects when turned off, the method row stores a METHODS value, and the device row
 * opens a child list whose chosen bridge is stored and connected at once. The connect row reads
 * xDripUtil's status and offers connect or disconnect through popups. While the screen is shown, a
 * listener registered with xDripUtil keeps the connect row's title current; both
 * startAnimationToGone overloads unregister it, and back presses remove the view through the
 * parent.
 */
package com.lormenix.anydana.screen.setting;

import android.animation.Animator;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleRadioArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.danar.util.xDripUtil.xDripUtil;
import com.belvivo.util.PrefUtil;

/**
 * xDrip bridge settings: use switch, data method, bridge device and connect or disconnect. The
 * choices are kept in the PREF_KEY_CGM_XDRIP_* preferences, which xDripUtil reads.
 */
public class v_Setting_xDrip extends _TitleBaseView implements View.OnClickListener
{
    /**
     * View data passed in through mSetObject; the options packet supplies the glucose unit.
     */
    public static class vsd_Setting_xDrip
    {
        private DanaR_Packet_Option_Get_User_Option packet;

        public vsd_Setting_xDrip(DanaR_Packet_Option_Get_User_Option packet)
        {
            this.packet = packet;
        }
    }

    /**
     * Method values in the order of the method row's items.
     */
    private static final String[] METHODS = {xDripUtil.METHOD_BT_WIXEL, xDripUtil.METHOD_WIFI_WIXEL, xDripUtil.METHOD_DEXCOM_SHARE};

    /**
     * Parent that opens the device list as a child screen and removes this view in backAction.
     */
    private _RootView mParentView = null;

    //Layout
    private View mRoot = null;

    private SettingItemTitleSwitch cw_use = null;
    private SettingItemTitleSubtitleRadioArw cw_method = null;
    private SettingItemTitleSubtitleArw cw_device = null;
    private SettingItemTitleSubtitleArw cw_connect = null;

    /**
     * Theme name last applied to the rows; null until the first onUpdateUI, which forces the
     * colours to be set.
     */
    private String mCurrentTheme = null;

    private vsd_Setting_xDrip mViewData;

    /**
     * True once backAction has queued a removal; initView resets it so each show can close once.
     */
    private boolean mIsRemoveView = false;

    /**
     * xDripUtil calls from its GATT thread, so the row is refreshed on the UI thread.
     */
    private xDripUtil.onxDripCommListener mxDripCommListener = new xDripUtil.onxDripCommListener()
    {
        @Override
        public void onChangeConnectStatus(int status)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    changeConnectButton();
                }
            });
        }

        @Override
        public void onBTConnect(boolean connect, BluetoothDevice device)
        {
        }

        @Override
        public void requestRefGlucoseSet()
        {
        }

        @Override
        public void onChangeSensorStatus(int status)
        {
        }
    };

    public v_Setting_xDrip(BaseActivity activity, _RootView parent)
    {
        super(activity);

        mParentView = parent;

        //Layout
        View view = View.inflate(activity, R.layout.layout_setting_xdrip, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        // The root's click listener matches no case in onClick, so taps on empty parts of the
        // screen are taken here and do nothing, without a click sound.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        // Title
        setTitle(R.string.scr_xdrip_title);
        setTitleLeftBtnImage(R.drawable.btn_back);
        // The title's back button shares onClick with the rows and is told apart there by
        // R.id.img_titlebase_left.
        setOnTitleLeftBtnClick(this);

        // Contents
        cw_use = mRoot.findViewById(R.id.cw_xdrip_use);
        cw_method = mRoot.findViewById(R.id.cw_xdrip_method);
        cw_device = mRoot.findViewById(R.id.cw_xdrip_device);
        cw_connect = mRoot.findViewById(R.id.cw_xdrip_connect);

        // The item order here must match METHODS, because the method listener and initView map
        // between them by index.
        cw_method.setItemList(mContext.getString(R.string.scr_xdrip_method_bt_wixel), mContext.getString(R.string.scr_xdrip_method_wifi_wixel), mContext.getString(R.string.scr_xdrip_method_dexcom_share));

        // Use
        cw_use.setOnValueChangedListener(new CustomSwitch.OnValueChangedListener()
        {
            @Override
            public void onValueChanged(boolean bChecked)
            {
                // The method and device rows follow the switch before the early return, so
                // initView's own setChecked still updates them; the connect row stays visible
                // either way.
                cw_method.setVisibility(bChecked ? VISIBLE : GONE);
                cw_device.setVisibility(bChecked ? VISIBLE : GONE);

                // The switch also reports the value that initView sets; only a real change is
                // stored.
                if (bChecked == PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_XDRIP_USE"))
                    return;

                PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_XDRIP_USE", bChecked);

                // Turning the switch on only stores the flag; connecting is left to the device row
                // or the connect row.
                if (!bChecked)
                    xDripUtil.getInstance(mActivity).disconnect();
            }
        });

        // Method
        cw_method.setOnListitemChangeListener(new SettingItemTitleSubtitleRadioArw.OnListitemChangeListener()
        {
            @Override
            public void onListitemChange(String Listitem, int Listitemindex)
            {
                // The index must lie in 0..2 to match METHODS; for example, choosing the second
                // item stores METHODS[1], xDripUtil.METHOD_WIFI_WIXEL.
                PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_XDRIP_METHOD", METHODS[Listitemindex]);
            }

            @Override
            public void OnBottomViewShow(View view)
            {
            }
        });

        cw_device.setOnClickListener(this);
        cw_connect.setOnClickListener(this);
    }

    @Override
    public void initView()
    {
        // Cleared first so an object left from an earlier show cannot pass the check below.
        mViewData = null;

        if (mSetObject != null && mSetObject instanceof vsd_Setting_xDrip)
        {
            mViewData = (vsd_Setting_xDrip) mSetObject;
        }

        // The theme is applied and the removal flag reset before the data check, so the back path
        // below can still run.
        onUpdateUI();
        mIsRemoveView = false;

        if (mViewData == null)
        {
            // Without view data the screen closes straight away and the rows are not filled.
            backAction();
            return;
        }

        boolean isUse = PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_XDRIP_USE");
        cw_use.setChecked(isUse, false);
        cw_method.setVisibility(isUse ? VISIBLE : GONE);
        cw_device.setVisibility(isUse ? VISIBLE : GONE);

        String method = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_METHOD", xDripUtil.METHOD_BT_WIXEL);
        // Falls back to the first item when the stored value matches none of METHODS; a stored
        // METHOD_DEXCOM_SHARE, for example, leaves methodIndex at 2 after the loop.
        int methodIndex = 0;
        for (int i = 0; i < METHODS.length; i++)
        {
            if (METHODS[i].equals(method))
                methodIndex = i;
        }
        cw_method.setSelectItemIndex(methodIndex);

        String name = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_DEVICE_NAME", mContext.getString(R.string.scr_xdrip_no_device));
        // The stored name may be null or empty, for example when the picked device reported no
        // name, and either case shows the no-device text.
        cw_device.setSubtitle(name == null || name.equals("") ? mContext.getString(R.string.scr_xdrip_no_device) : name);

        // The title is set from the current status before the listener is added; the listener then
        // follows later changes.
        changeConnectButton();
        // Added on every show and removed in startAnimationToGone.
        xDripUtil.getInstance(mActivity).addCommListener(mxDripCommListener);
    }

    @Override
    public Animator startAnimationToGone(onViewAnimationEndListener listener, BaseView nextview)
    {
        // Unregistered before the exit animation starts, so status changes no longer retitle the
        // row while leaving.
        xDripUtil.getInstance(mActivity).removeCommListener(mxDripCommListener);
        return super.startAnimationToGone(listener, nextview);
    }

    @Override
    public Animator startAnimationToGone(final ANIMATION_STATE_GONE out_animation, final BaseView lay_in, final onViewAnimationEndListener listener)
    {
        xDripUtil.getInstance(mActivity).removeCommListener(mxDripCommListener);
        return super.startAnimationToGone(out_animation, lay_in, listener);
    }

    @Override
    public void onUpdateUI()
    {
        super.onUpdateUI();

        // "Blue" is used when no theme is stored; the rows are recoloured only when the name
        // differs from the last one applied.
        String theme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

        if (mCurrentTheme == null || !mCurrentTheme.equals(theme))
        {
            int nColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);

            cw_use.setTheme(nColor);
            cw_method.setTheme(nColor);
            cw_device.setTheme(nColor);
            cw_connect.setTheme(nColor);

            mCurrentTheme = theme;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks on the root also arrive here and match no case.
        switch (v.getId())
        {
            case R.id.img_titlebase_left:
                backAction();
                break;
            case R.id.cw_xdrip_device:
                // Opens the device list with no input data; the ReturnData callback runs when that
                // screen hands back a device.
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_xDrip_DeviceList, null, new BaseView.ReturnData()
                {
                    @Override
                    public void returnData(Object obj)
                    {
                        if (obj != null && obj instanceof v_Setting_Sensor_DeviceList.vcd_Setting_Sensor_DeviceList)
                        {
                            BluetoothDevice device = ((v_Setting_Sensor_DeviceList.vcd_Setting_Sensor_DeviceList) obj).getDevice();

                            String name = device.getName();
                            String address = device.getAddress();

                            // The name and address are saved before connecting, so the connect row
                            // can later reconnect to the same address.
                            PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_XDRIP_DEVICE_NAME", name);
                            PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS", address);
                            cw_device.setSubtitle(name);

                            // Picking a device connects at once, with no confirm popup.
                            xDripUtil.getInstance(mActivity).connect(address);
                        }
                    }
                }, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                break;
            case R.id.cw_xdrip_connect:
                // The action follows xDripUtil's status at the moment of the tap, not the title
                // the row shows.
                switch (xDripUtil.getInstance(mActivity).getConnectStatus())
                {
                    case xDripUtil.CONNECT_STATUS_DISCONNECT:
                        // Connecting needs the use switch on and a saved address; if either is
                        // missing, the code only shows a message.
                        if (PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_XDRIP_USE"))
                        {
                            // Declared final so the popup callback can capture it; the address is
                            // read when the popup opens.
                            final String deviceAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS");

                            if (deviceAddress == null || deviceAddress.equals(""))
                            {
                                p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.scr_xdrip_need_device), "", mContext.getString(R.string.str_133));
                            }
                            else
                            {
                                p_OkCancel.showPopup(mActivity, mParentView, "", new BasePopup.onPopupActionListener()
                                {
                                    @Override
                                    public void onPopupAction(int action, Object obj)
                                    {
                                        // Only action 1 starts the connection; any other action
                                        // closes the popup and does nothing.
                                        if (action == 1)
                                            xDripUtil.getInstance(mActivity).connect(deviceAddress);
                                    }
                                }, mContext.getString(R.string.scr_xdrip_connect_ask));
                            }
                        }
                        else
                            p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.scr_xdrip_need_use), "", mContext.getString(R.string.str_133));
                        break;
                    case xDripUtil.CONNECT_STATUS_CONNECTING:
                        // A tap while connecting only shows the connecting text again.
                        p_OkCancel.showPopup(mActivity, mParentView, "", null, mContext.getString(R.string.str_236), "", mContext.getString(R.string.str_133));
                        break;
                    case xDripUtil.CONNECT_STATUS_CONNECTED:
                        p_OkCancel.showPopup(mActivity, mParentView, "", new BasePopup.onPopupActionListener()
                        {
                            @Override
                            public void onPopupAction(int action, Object obj)
                            {
                                // Only action 1 disconnects; any other action keeps the link.
                                if (action == 1)
                                    xDripUtil.getInstance(mActivity).disconnect();
                            }
                        }, mContext.getString(R.string.scr_xdrip_disconnect_ask));
                        break;
                }
                break;
        }
    }

    /**
     * Row title from xDripUtil's status: connect, connecting or disconnect.
     */
    private void changeConnectButton()
    {
        // A status other than these three leaves the title as it was.
        switch (xDripUtil.getInstance(mActivity).getConnectStatus())
        {
            case xDripUtil.CONNECT_STATUS_DISCONNECT:
                cw_connect.setTitle(mContext.getString(R.string.str_004));
                break;
            case xDripUtil.CONNECT_STATUS_CONNECTING:
                cw_connect.setTitle(mContext.getString(R.string.str_236));
                break;
            case xDripUtil.CONNECT_STATUS_CONNECTED:
                cw_connect.setTitle(mContext.getString(R.string.str_042));
                break;
        }
    }

    private void backAction()
    {
        // The flag stops a second back press from queueing another removal. The runnable retries
        // every 100 ms until removeVisibleView() returns true.
        if (!mIsRemoveView)
        {
            mIsRemoveView = true;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mParentView.removeVisibleView())
                        postDelayed(this, 100);
                }
            });
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Always reports the press as handled, so the view is removed only through backAction's
        // retry.
        backAction();
        return true;
    }
}
