/*
 * Hosts the pump status header and a content area that swaps cached sub-views with an animation.
 * The constructor registers a broadcast receiver and a BTCommUtil listener once. topInfoChange
 * writes a status request, and any matching reply is posted to the UI thread and written into the
 * header by setTopInfo. initView resets the header and shows v_Sub_Main; lifecycle, back and
 * animation calls go to the current sub-view only. mIsSubViewAnimation allows one switch at a
 * time, and mIsInitView tells onAnimationComplete whether the screen was just set up or revealed
 * again.
 */
package com.lormenix.anydana.screen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Initial_Screen_Information;
import com.lormenix.anydana.screen.sub.BaseSubView;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus_Step2;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus_Step3;
import com.lormenix.anydana.screen.sub.v_Sub_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Main screen after connecting. A header shows the pump status read from
 * DanaR_Packet_Review_Initial_Screen_Information, and the content area below holds one
 * SubContentViewKey view at a time (v_Sub_Main first). Sub-views are created once and cached.
 */
public class v_Main extends BaseView implements View.OnClickListener {

    /**
     * Broadcasting this action makes the screen request the status again and return the content to
     * v_Sub_Main.
     */
    public static final String ACTION_MAIN_TOP_INFO_CHANGE = "com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE";

    private _RootView mParentView = null;

    private View mLayHeader = null;
    private TextView mTxtLeft = null;
    private TextView mTxtTitle = null;
    private TextView mTxtSetting = null;
    private TextView mTxtReservoir = null;
    private TextView mTxtBattery = null;
    private TextView mTxtDaily = null;
    private TextView mTxtBasal = null;
    private TextView mTxtState = null;
    private FrameLayout mLayContent = null;

    /**
     * Each sub-view is built on first use and kept for the life of this screen, so its state
     * survives switching away and back.
     */
    private HashMap<Const.SubContentViewKey, BaseSubView> mSubViewCache = new HashMap<>();
    /**
     * The sub-view attached and shown in mLayContent; it is null until the first switch, and every
     * forwarding call checks for that.
     */
    private BaseSubView mNowSubView = null;
    // Set while a sub-view switch animates; changeVisibleSubView refuses until it ends.
    private boolean mIsSubViewAnimation = false;

    /**
     * Theme name last applied to the header; null forces the first apply.
     */
    private String mCurrentTheme = null;
    // Set by initView, cleared by the next onAnimationComplete.
    private boolean mIsInitView = false;

    /**
     * MAIN_TOP_INFO_CHANGE: refresh the status and bring the content back to v_Sub_Main.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this check also drops a null intent.
            if (intent == null || !ACTION_MAIN_TOP_INFO_CHANGE.equals(intent.getAction()))
                return;

            topInfoChange();

            // If a switch is still animating, this call returns false and the content stays as it
            // is.
            if (mNowSubView != null && !(mNowSubView instanceof v_Sub_Main)) {
                changeVisibleSubView(Const.SubContentViewKey.v_Sub_Main, ANIMATION_STATE_VISIBLE.IN_RIGHT_SYNC, null);
            }
        }
    };

    public v_Main(BaseActivity activity, _RootView parentView) {
        super(activity);
        mParentView = parentView;

        View view = View.inflate(activity, R.layout.layout_main, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mLayHeader = view.findViewById(R.id.lay_main_header);
        mTxtLeft = (TextView) view.findViewById(R.id.txt_main_left);
        mTxtTitle = (TextView) view.findViewById(R.id.txt_main_title);
        mTxtSetting = (TextView) view.findViewById(R.id.txt_main_setting);
        mTxtReservoir = (TextView) view.findViewById(R.id.txt_main_reservoir);
        mTxtBattery = (TextView) view.findViewById(R.id.txt_main_battery);
        mTxtDaily = (TextView) view.findViewById(R.id.txt_main_daily);
        mTxtBasal = (TextView) view.findViewById(R.id.txt_main_basal);
        mTxtState = (TextView) view.findViewById(R.id.txt_main_state);
        mLayContent = (FrameLayout) view.findViewById(R.id.lay_main_content);

        mTxtLeft.setOnClickListener(this);
        mTxtSetting.setOnClickListener(this);
        // The edit-mode button starts hidden.
        setTopLeftAlpha(0.0f);

        // Unregistering first keeps the receiver from being registered twice.
        try {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // swallowed here.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        try {
            // If registration fails, the error is ignored and the header updates only from status
            // replies.
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_MAIN_TOP_INFO_CHANGE));
        } catch (Exception e) {
        }

        // Any status reply fills the header, whoever asked for it.
        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
    }

    @Override
    public void initView() {
        changeHeaderTheme();

        // Each connection starts on v_Sub_Main with an empty status header; v_Sub_Main's
        // initView asks for the status through topInfoChange.
        setTopLeftAlpha(0.0f);
        clearTopInfo();
        // Clearing the flag lets this switch run even if an earlier switch's end callback never
        // came.
        mIsSubViewAnimation = false;
        // Makes the next onAnimationComplete skip its refresh, because v_Sub_Main's own initView
        // asks for the status.
        mIsInitView = true;
        // NONE shows the first sub-view without animating; if v_Sub_Main is already current, only
        // its setData and initView run again.
        changeVisibleSubView(Const.SubContentViewKey.v_Sub_Main, ANIMATION_STATE_VISIBLE.NONE, null);
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        changeHeaderTheme();
        // Only the shown sub-view is refreshed; the hidden cached ones are not told.
        if (mNowSubView != null) mNowSubView.onUpdateUI();
    }

    private void changeHeaderTheme() {
        String theme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        if (mCurrentTheme == null || !mCurrentTheme.equals(theme)) {
            int nColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
            // Same colour as the title bars of the other screens.
            mLayHeader.setBackgroundColor(BitmapUtil.blendColors(nColor, Color.BLACK, 0.2f));
            mCurrentTheme = theme;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pause and resume reach only the current sub-view, not the cached hidden ones.
        if (mNowSubView != null) mNowSubView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNowSubView != null) mNowSubView.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sub-view sees the result before the base class does.
        if (mNowSubView != null) mNowSubView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are consumed and ignored while sub-views swap, so a half-shown sub-view is
        // never asked to handle one.
        if (mIsSubViewAnimation) return true;
        // Otherwise the sub-view decides; a false result lets the press go on past this screen.
        if (mNowSubView != null) return mNowSubView.onBackPressed();
        return false;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mNowSubView != null) mNowSubView.onAnimationStart();
    }

    @Override
    public void onAnimationComplete() {
        super.onAnimationComplete();
        if (mNowSubView != null) mNowSubView.onAnimationComplete();

        // Revealed again after a screen above closed (not just shown by initView): the status, the
        // theme or the tiles (sensor use, quick menu) may have changed there. v_Sub_Main's
        // onUpdateUI rebuilds its tiles from the preferences and asks for the status itself.
        if (!mIsInitView) {
            // Only v_Sub_Main asks for the status in its onUpdateUI, so for any other sub-view the
            // request is made here.
            if (!(mNowSubView instanceof v_Sub_Main)) topInfoChange();
            onUpdateUI();
        }
        // Cleared on every completion, so only the first completion after initView is skipped.
        mIsInitView = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_main_left:
                // Shown only while the grid is in edit mode; back ends edit mode there.
                if (mNowSubView != null && mTxtLeft.getVisibility() == VISIBLE)
                    mNowSubView.onBackPressed();
                break;
            case R.id.txt_main_setting:
                // Settings opens over this screen; when it closes, onAnimationComplete runs the
                // refresh above.
                mParentView.addVisibleView(Const.ChildViewKey.v_Setting, ANIMATION_STATE_VISIBLE.IN_UP, null);
                break;
        }
    }

    /**
     * Switches without data or ReturnData for the incoming view.
     */
    public boolean changeVisibleSubView(Const.SubContentViewKey key, ANIMATION_STATE_VISIBLE aniType, onViewAnimationEndListener listener) {
        return changeVisibleSubView(key, null, null, aniType, listener);
    }

    /**
     * Shows the sub-view for key in the content area. The outgoing view gets hideView() and is
     * detached when the animation ends. Returns false while a switch is animating; callers retry.
     * Asking for the view already shown only re-runs its setData and initView.
     */
    public boolean changeVisibleSubView(Const.SubContentViewKey key, Object data, ReturnData returnData, ANIMATION_STATE_VISIBLE aniType, final onViewAnimationEndListener listener) {
        if (mIsSubViewAnimation) return false;

        // The view is built and cached on first use; a key with no case in getSubView gives null,
        // and the switch is refused.
        final BaseSubView nextView = getSubView(key);
        if (nextView == null) return false;

        // Nothing animates on this path, so the flag stays clear and the listener is never called.
        if (nextView == mNowSubView) {
            nextView.setData(data, returnData);
            nextView.initView();
            changeTitle();
            return true;
        }

        final BaseSubView preView = mNowSubView;
        // The outgoing view gets hideView before the new one is attached; it stays in mLayContent
        // until the animation ends.
        if (preView != null) preView.hideView();

        // addView throws for a view that already has a parent, so any earlier parent is cleared
        // first.
        if (nextView.getParent() != null) ((ViewGroup) nextView.getParent()).removeView(nextView);
        mLayContent.addView(nextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The flag and mNowSubView are set before initView, so a switch requested from inside the
        // new view's initView is refused and back presses are held.
        mIsSubViewAnimation = true;
        mNowSubView = nextView;
        nextView.onAnimationStart();
        nextView.setVisibility(VISIBLE);
        // setData runs before initView so that initView reads the new data and ReturnData.
        nextView.setData(data, returnData);
        nextView.initView();
        changeTitle();

        nextView.startAnimationToVisible(aniType, preView, new onViewAnimationEndListener() {
            @Override
            public void onViewAnimationEnd(int endType) {
                mIsSubViewAnimation = false;
                // preView is removed only if it has not become current again; a null preView means
                // this was the first switch.
                if (preView != null && preView != mNowSubView) mLayContent.removeView(preView);
                nextView.onAnimationComplete();
                // The caller's listener runs last, after the flag is cleared, so it can start
                // another switch.
                if (listener != null) listener.onViewAnimationEnd(endType);
            }
        });
        return true;
    }

    private BaseSubView getSubView(Const.SubContentViewKey key) {
        // Keys without a case below return null, and nothing is cached for them.
        BaseSubView view = mSubViewCache.get(key);
        if (view == null) {
            switch (key) {
                case v_Sub_Main:
                    view = new v_Sub_Main(mActivity, mParentView, this);
                    break;
                case v_Sub_Bolus:
                    view = new v_Sub_Bolus(mActivity, mParentView, this);
                    break;
                case v_Sub_Bolus_Step2:
                    view = new v_Sub_Bolus_Step2(mActivity, mParentView, this);
                    break;
                case v_Sub_Bolus_Step3:
                    view = new v_Sub_Bolus_Step3(mActivity, mParentView, this);
                    break;
            }
            if (view != null) mSubViewCache.put(key, view);
        }
        return view;
    }

    /**
     * The sub-view's title, or the connected pump's name when it has none.
     */
    private void changeTitle() {
        String title = mNowSubView != null ? mNowSubView.getTopTitle() : null;
        // Only null falls back to the pump name; a sub-view that returns "" gets an empty title.
        if (title == null) title = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME", "");
        mTxtTitle.setText(title);
    }

    /**
     * Asks the pump for its status; the reply fills the header.
     */
    public void topInfoChange() {
        DanaR_Packet_Review_Initial_Screen_Information tPacket = new DanaR_Packet_Review_Initial_Screen_Information();
        // The request is only written here; the reply arrives later through mBtCommListener, which
        // updates the header for any such reply.
        BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
    }

    /**
     * 1 while v_Sub_Main's grid is in edit mode, 0 otherwise.
     */
    public void setTopLeftAlpha(float alpha) {
        mTxtLeft.setAlpha(alpha);
        // INVISIBLE hides the button and its clicks but keeps its layout space; any alpha above 0
        // shows it, so 0.5 shows it half transparent.
        mTxtLeft.setVisibility(alpha > 0.0f ? VISIBLE : INVISIBLE);
    }

    private void clearTopInfo() {
        String empty = mContext.getString(R.string.scr_main_value_empty);
        mTxtReservoir.setText(empty);
        mTxtBattery.setText(empty);
        mTxtDaily.setText(empty);
        mTxtBasal.setText(empty);
        // The state line is not given the placeholder; it is set to an empty string.
        mTxtState.setText("");
    }

    /**
     * Amounts are hundredths of a unit. Status bits: 0x01 suspended, 0x04 temporary basal,
     * 0x08 extended bolus, 0x10 dual bolus.
     */
    private void setTopInfo(DanaR_Packet_Review_Initial_Screen_Information packet) {
        // Worked example: a reservoir value of 15025 shows as 150.25 and a basal of 85 as 0.85;
        // the "0.00" pattern always gives two decimals.
        DecimalFormat df = new DecimalFormat("0.00");

        mTxtReservoir.setText(mContext.getString(R.string.scr_main_value_unit, df.format(packet.getReservoirRate() / 100.0)));
        // Battery is a whole percent and is not divided.
        mTxtBattery.setText(mContext.getString(R.string.scr_main_value_percent, packet.getBatteryRatio()));
        mTxtDaily.setText(mContext.getString(R.string.scr_main_value_unit, df.format(packet.getDailyDeliveryRate() / 100.0)));
        mTxtBasal.setText(mContext.getString(R.string.scr_main_value_unit_hour, df.format(packet.getCurrentBasalRate() / 100.0)));

        // Each flag is tested on its own, so several can show at once: status 0x05 gives
        // suspended, then temporary basal. Bit 0x02 is not read.
        int status = packet.getStatus();
        StringBuilder state = new StringBuilder();
        if ((status & 0x01) == 0x01) state.append(mContext.getString(R.string.scr_main_state_suspend)).append("  ");
        // The temporary ratio is passed to the string unchanged, unlike the amounts, which are
        // divided by 100.
        if ((status & 0x04) == 0x04) state.append(mContext.getString(R.string.scr_main_state_temp, packet.getTemporaryRatio())).append("  ");
        if ((status & 0x08) == 0x08) state.append(mContext.getString(R.string.scr_main_state_extended, df.format(packet.getExtendedBolusRatePerHour() / 100.0))).append("  ");
        if ((status & 0x10) == 0x10) state.append(mContext.getString(R.string.scr_main_state_dual)).append("  ");
        // Active insulin is always appended last, so the line is never empty once a reply has
        // arrived.
        state.append(mContext.getString(R.string.scr_main_state_iob, df.format(packet.getActiveInsulinRate() / 100.0)));
        mTxtState.setText(state.toString());
    }

    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTResponseData(final DanaR_Packet_Base packet) {
            // Only responses of the status type are used; the update is posted because the text
            // views must be changed on the UI thread.
            if (packet != null && packet.isResponse() && packet instanceof DanaR_Packet_Review_Initial_Screen_Information) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setTopInfo((DanaR_Packet_Review_Initial_Screen_Information) packet);
                    }
                });
            }
        }

        @Override
        public void onBTConnect(boolean connected, boolean errFlag, boolean showErrPassword, boolean showErrBondState, BluetoothDevice device, boolean isEnd) {
        }
    };
}
