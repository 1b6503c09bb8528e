/*
 * Shows a CGM chart screen with the current glucose reading and its trend arrow, the shown date
 * and time, and scale buttons. While the pump link is up it also offers bolus, temporary basal and
 * suspend actions. The chart widget drives data loading: it calls onDataChangeReq to reconcile its
 * basal, sensor, reference and bolus lists against seven days of stored history, and
 * onShowTimeChange when the shown time moves, which reads the lists saved by that call. Pump
 * actions run as a small state machine keyed by mReqKey: a button registers mBtCommListener and
 * sends a status request, replies open popups, and confirmed popups send command packets. The
 * ending branches clear mReqKey and unregister the listener.
 */
package com.lormenix.anydana.screen.cgms;

import android.animation.Animator;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Cancel_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_On;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Temporary_Basal_State;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Initial_Screen_Information;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.popup.temporary.p_Temporary_StartTemporary;
import com.lormenix.anydana.popup.temporary.p_Temporary_StopTemporary;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.TimeUtil;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class v_Cgms_Graph extends _TitleBaseView implements View.OnClickListener {
    /**
     * View data handed in through mSetObject; initView closes the screen when it is missing. Bit 0
     * of glucoseUnit picks the display format, so the external constructor, which leaves it 0,
     * always gets the whole-number display. isExternal makes closing finish the whole activity
     * instead of removing this view from its parent.
     */
    public static class vsd_Cgms_Graph {
        int glucoseUnit;
        private boolean isExternal = false;

        public vsd_Cgms_Graph(int glucoseUnit) {
            this.glucoseUnit = glucoseUnit;
        }

        public vsd_Cgms_Graph(boolean isExternal) {
            this.isExternal = isExternal;
            glucoseUnit = 0;
        }
    }

    /**
     * Set by initView from mSetObject; stays null when that object is missing or of another type.
     */
    private vsd_Cgms_Graph mViewData = null;
    private _RootView mParentView = null;
    private View mRoot = null;
    private TextView txt_cgms_date = null;
    private TextView txt_cgms_time = null;
    private TextView txt_cgms_value = null;
    private ImageView img_cgms_value_level = null;
    private TextView txt_top_cgmunit = null;
    private ImageView img_cgms_cal = null;
    private ImageView img_cgms_now = null;

    private TextView txt_3hr = null;
    private TextView txt_6hr = null;
    private TextView txt_12hr = null;
    private TextView txt_24hr = null;

    private w_CGMRealtimeGraph cgm_graph = null;

    private TextView txt_bolus = null;
    private TextView txt_temporarybasal = null;
    private TextView txt_suspend = null;

    /**
     * Zero-padded year and two-digit fields for the header date and minutes; DF2 and DFFloat
     * format whole and one-decimal glucose values, mFormat0_00 bolus amounts.
     */
    private static final DecimalFormat mDF_0000 = new DecimalFormat("0000");
    private static final DecimalFormat mDF_00 = new DecimalFormat("00");
    private static final DecimalFormat DF2 = new DecimalFormat("0");
    private static final DecimalFormat DFFloat = new DecimalFormat("0.0");
    private static final DecimalFormat mFormat0_00 = new DecimalFormat("0.00");

    /**
     * Shared by the date and time pickers: onShowTimeChange keeps it at the chart's shown time, so
     * the pickers open on that time, and onDateSet and onTimeSet change only the picked fields
     * before moving the chart.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private DatePickerDialog mDatePicker;
    private TimePickerDialog mTimePicker;
    private String mAMStr = null;
    private String mPMStr = null;

    /**
     * Names the pump action in progress, "SUSPEND" or "TEMPORARY BASAL", or null when idle;
     * mBtCommListener and popupAction both branch on it, so events for a flow that is not active
     * fall through.
     */
    private String mReqKey;

    /**
     * Ratio and duration chosen in the start popup; kept past the set command because the later
     * pump-time reply writes them into the temporary basal history.
     */
    private p_Temporary_StartTemporary.pcd_Temporary_StartTemporary mPcdTemporaryStart = null;

    /**
     * References to the sensor and reference lists last passed to onDataChangeReq;
     * onShowTimeChange scans them for readings near the shown time.
     */
    private ArrayList<w_CGMRealtimeGraph.GlucoseData> mCgmList = null;
    private ArrayList<w_CGMRealtimeGraph.GlucoseData> mBgList = null;


    /**
     * Layer popup for tapped graph points: the backdrop, which takes the dismiss tap, and the
     * positioned bubble inside it.
     */
    private View lay_layerpopup_root = null;
    private View lay_layerpopup = null;

    private TextView txt_layerpopup_time_type = null;
    private TextView txt_layerpopup_time_value = null;
    private TextView txt_layerpopup_item1_type = null;
    private TextView txt_layerpopup_item1_value = null;
    private View lay_layerpopup_item2 = null;
    private TextView txt_layerpopup_item2_type = null;
    private TextView txt_layerpopup_item2_value = null;
    private ImageView img_cgms_layer_point_left = null;
    private ImageView img_cgms_layer_point_right = null;

    /**
     * Name of the theme last applied by onUpdateUI; null forces the first call to apply the
     * colours.
     */
    private String mCurrentTheme = null;

    /**
     * Guards backAction so only one retrying removal runnable is queued; initView clears it each
     * time the view is shown.
     */
    private boolean mIsRemoveView = false;

    /**
     * Inflates the layout, looks up the child views and routes clicks, including the title close
     * button and the popup backdrop, to onClick. The graph listener is attached last, once the
     * fields its callbacks touch are set.
     */
    public v_Cgms_Graph(BaseActivity _activity, _RootView mParentView) {
        super(_activity);

        this.mParentView = mParentView;

        View rootView = View.inflate(_activity, R.layout.layout_cgms_graph, null);
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = rootView.findViewById(R.id.lay_rootview);
        // The root takes clicks with sound off and onClick has no case for it, so taps on empty
        // space do nothing.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_229);
        setTitleLeftBtnImage(R.drawable.btn_close);
        setOnTitleLeftBtnClick(this);

        txt_cgms_date = (TextView) mRoot.findViewById(R.id.txt_cgms_date);
        txt_cgms_time = (TextView) mRoot.findViewById(R.id.txt_cgms_time);

        txt_cgms_value = (TextView) mRoot.findViewById(R.id.txt_cgms_value);
        img_cgms_value_level = (ImageView) mRoot.findViewById(R.id.img_cgms_value_level);
        txt_top_cgmunit = (TextView) mRoot.findViewById(R.id.txt_top_cgmunit);

        img_cgms_cal = (ImageView) mRoot.findViewById(R.id.img_cgms_cal);
        img_cgms_now = (ImageView) mRoot.findViewById(R.id.img_cgms_now);

        txt_3hr = (TextView) mRoot.findViewById(R.id.txt_3hr);
        txt_6hr = (TextView) mRoot.findViewById(R.id.txt_6hr);
        txt_12hr = (TextView) mRoot.findViewById(R.id.txt_12hr);
        txt_24hr = (TextView) mRoot.findViewById(R.id.txt_24hr);

        cgm_graph = (w_CGMRealtimeGraph) mRoot.findViewById(R.id.cgm_graph);

        txt_bolus = (TextView) mRoot.findViewById(R.id.txt_bolus);
        txt_temporarybasal = (TextView) mRoot.findViewById(R.id.txt_temporarybasal);
        txt_suspend = (TextView) mRoot.findViewById(R.id.txt_suspend);

        lay_layerpopup_root = mRoot.findViewById(R.id.lay_layerpopup_root);
        lay_layerpopup = mRoot.findViewById(R.id.lay_layerpopup);

        txt_layerpopup_time_type = (TextView) mRoot.findViewById(R.id.txt_layerpopup_time_type);
        txt_layerpopup_time_value = (TextView) mRoot.findViewById(R.id.txt_layerpopup_time_value);
        txt_layerpopup_item1_type = (TextView) mRoot.findViewById(R.id.txt_layerpopup_item1_type);
        txt_layerpopup_item1_value = (TextView) mRoot.findViewById(R.id.txt_layerpopup_item1_value);
        lay_layerpopup_item2 = mRoot.findViewById(R.id.lay_layerpopup_item2);
        txt_layerpopup_item2_type = (TextView) mRoot.findViewById(R.id.txt_layerpopup_item2_type);
        txt_layerpopup_item2_value = (TextView) mRoot.findViewById(R.id.txt_layerpopup_item2_value);
        img_cgms_layer_point_left = (ImageView) mRoot.findViewById(R.id.img_cgms_layer_point_left);
        img_cgms_layer_point_right = (ImageView) mRoot.findViewById(R.id.img_cgms_layer_point_right);

        img_cgms_cal.setOnClickListener(this);
        img_cgms_now.setOnClickListener(this);

        txt_3hr.setOnClickListener(this);
        txt_6hr.setOnClickListener(this);
        txt_12hr.setOnClickListener(this);
        txt_24hr.setOnClickListener(this);

        txt_bolus.setOnClickListener(this);
        txt_temporarybasal.setOnClickListener(this);
        txt_suspend.setOnClickListener(this);

        lay_layerpopup_root.setOnClickListener(this);

        // Pressed-state effects for the image and action buttons; the scale buttons get theirs in
        // changeGraphScale.
        ImageResUtil.changeImagePressed(img_cgms_cal);
        ImageResUtil.changeImagePressed(img_cgms_now);

        ImageResUtil.changeImagePressed(txt_bolus);
        ImageResUtil.changeImagePressed(txt_temporarybasal);
        ImageResUtil.changeImagePressed(txt_suspend);

        // AM and PM suffixes appended to the 12-hour time strings built in the header and the
        // point popup.
        mAMStr = mContext.getString(R.string.str_200);
        mPMStr = mContext.getString(R.string.str_201);

        cgm_graph.setOnCGMGraphListener(mOnCGMGraphListener);
    }

    @Override
    public void initView() {
        // Resolves the view data, applies the theme, then resets per-show state and chart
        // position.
        mViewData = null;
        if (mSetObject != null && mSetObject instanceof vsd_Cgms_Graph) {
            mViewData = (vsd_Cgms_Graph) mSetObject;
        }

        // onUpdateUI runs before the null check, so the theme is applied even when the view closes
        // straight away.
        onUpdateUI();

        // Cleared before backAction so a close request in this pass can still queue the removal.
        mIsRemoveView = false;
        if (mViewData == null) {
            //error
            backAction();
            return;
        }

        // Any flow from an earlier show is dropped here; the listener is not unregistered at this
        // point.
        mReqKey = null;

        // Bit 0 of glucoseUnit selects the unit label; the same test picks the number format in
        // onShowTimeChange and in the point popup.
        if ((mViewData.glucoseUnit & 1) == 0) {
            txt_top_cgmunit.setText(R.string.str_031);
        } else {
            txt_top_cgmunit.setText(R.string.str_032);
        }

        // The pump action bar shows only while the Bluetooth link is up, and the popup backdrop
        // then gets bottom padding from the xxh_208pixels dimension so popups stay above the bar.
        if (BTCommUtil.getInstance(mContext).isConnect()) {
            mRoot.findViewById(R.id.lay_bottom).setVisibility(View.VISIBLE);
            lay_layerpopup_root.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.xxh_208pixels));
        } else {
            mRoot.findViewById(R.id.lay_bottom).setVisibility(View.GONE);
            lay_layerpopup_root.setPadding(0, 0, 0, 0);
        }

        // Every show starts from the current time, jumps the chart to now and selects the 3-hour
        // scale.
        mCalendar = Calendar.getInstance();
        cgm_graph.goNowDayMove();
        changeGraphScale(txt_3hr);
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        // Theme name defaults to "Blue"; colours are reapplied only when it differs from
        // mCurrentTheme, so repeated calls with the same theme do nothing here.
        String mThemeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        if (mCurrentTheme == null || !mCurrentTheme.equals(mThemeName)) {
            mRoot.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

            txt_bolus.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
            txt_temporarybasal.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
            txt_suspend.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

            cgm_graph.changeTheme();

            txt_layerpopup_time_type.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txt_layerpopup_item1_type.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txt_layerpopup_item2_type.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

            // The popup's pointer images are tinted with the theme background colour through
            // getBitmapAddColor before being set.
            Bitmap mLeftBitmap = ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext, R.drawable.cgms_layer_point_left));
            Bitmap mLeftBackground = ImageResUtil.getBitmapAddColor(mLeftBitmap, clsTheme.getInstance(mContext).Color_Bg);
            img_cgms_layer_point_left.setImageBitmap(mLeftBackground);

            Bitmap mRightBitmap = ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext, R.drawable.cgms_layer_point_right));
            Bitmap mRightBackground = ImageResUtil.getBitmapAddColor(mRightBitmap, clsTheme.getInstance(mContext).Color_Bg);
            img_cgms_layer_point_right.setImageBitmap(mRightBackground);

            // Recorded only after all colours are applied.
            mCurrentTheme = mThemeName;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids with no case, such as the root layout, are ignored.
        switch (v.getId()) {
            case R.id.img_titlebase_left: {
                backAction();
            }
            break;
            case R.id.img_cgms_cal: {
                // The picker is created once and re-initialised on each open with the date held in
                // mCalendar.
                if (mDatePicker == null) {
                    mDatePicker = new DatePickerDialog();
                }

                mDatePicker.initialize(mOnDateSetListener,
                        mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                DanaUtil.setDatePickerColor(mContext, mDatePicker);
                mDatePicker.show(mActivity.getFragmentManager(), "DATE_PICKER");
            }
            break;
            case R.id.img_cgms_now: {
                cgm_graph.goNowDayMove();
            }
            break;
            case R.id.lay_layerpopup_root: {
                // Tapping the backdrop fades the layer popup out.
                hideLayerPopup(true);
            }
            break;
            case R.id.txt_3hr:
            case R.id.txt_6hr:
            case R.id.txt_12hr:
            case R.id.txt_24hr: {
                changeGraphScale(v);
            }
            break;
            case R.id.txt_bolus: {
                // Bolus is handled by c_Cgm_BolusAction; this screen keeps no state for it.
                c_Cgm_BolusAction.getInstance(mActivity, mParentView).startAction();
            }
            break;
            case R.id.txt_temporarybasal: {
                // The temporary basal flow starts by asking the pump for its current temporary
                // basal state; the reply decides between the start and stop popups.
                mReqKey = "TEMPORARY BASAL";
                // The listener is added on each press and removed when the flow ends.
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                DanaR_Packet_Basal_Temporary_Basal_State pk = new DanaR_Packet_Basal_Temporary_Basal_State();
                BTCommUtil.getInstance(mContext).writeBTComm(pk);
            }
            break;
            case R.id.txt_suspend: {
                // The suspend flow starts by reading the initial screen information, whose status
                // bit 0 is treated as the suspended flag.
                mReqKey = "SUSPEND";
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                DanaR_Packet_Review_Initial_Screen_Information pk = new DanaR_Packet_Review_Initial_Screen_Information();
                BTCommUtil.getInstance(mContext).writeBTComm(pk);
            }
            break;
        }
    }

    private void backAction() {
        // External views finish the activity; embedded ones ask the parent to remove the visible
        // view, retrying every 100 ms on this view's handler until removeVisibleView returns true.
        if (mViewData != null && mViewData.isExternal) {
            mActivity.finish();
        } else {
            // Only the first call queues the retrying runnable; later calls while it is pending do
            // nothing.
            if (mIsRemoveView == false) {
                mIsRemoveView = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mParentView.removeVisibleView() == false) {
                            // postDelayed(this, ...) re-queues the same runnable, so it keeps
                            // polling until removal succeeds.
                            postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false for an external view so the back press is left to the caller; otherwise it
        // closes like the title button and reports the press handled.
        if (mViewData != null && mViewData.isExternal) {
            return false;
        }

        backAction();
        return true;
    }

    private void changeGraphScale(View view) {
        // Resets all four scale buttons to white text on a transparent background with a
        // translucent black pressed colour, then highlights the chosen one and passes its hour
        // span to the graph. A null or non-TextView argument changes nothing.
        if (view != null && view instanceof TextView) {
            TextView sView = (TextView) view;
            txt_3hr.setTextColor(Color.WHITE);
            txt_6hr.setTextColor(Color.WHITE);
            txt_12hr.setTextColor(Color.WHITE);
            txt_24hr.setTextColor(Color.WHITE);

            ImageResUtil.changeBackgroundPressedColor(txt_3hr, Color.TRANSPARENT, 0x33000000);
            ImageResUtil.changeBackgroundPressedColor(txt_6hr, Color.TRANSPARENT, 0x33000000);
            ImageResUtil.changeBackgroundPressedColor(txt_12hr, Color.TRANSPARENT, 0x33000000);
            ImageResUtil.changeBackgroundPressedColor(txt_24hr, Color.TRANSPARENT, 0x33000000);

            sView.setBackgroundColor(Color.WHITE);
            sView.setTextColor(Color.BLACK);
            ImageResUtil.changeBackgroundPressed(sView);

            // Hours per screen are 3, 6, 12 or 24, matching the button.
            switch (view.getId()) {
                case R.id.txt_3hr: {
                    cgm_graph.setGraphScale(3);
                }
                break;
                case R.id.txt_6hr: {
                    cgm_graph.setGraphScale(6);
                }
                break;
                case R.id.txt_12hr: {
                    cgm_graph.setGraphScale(12);
                }
                break;
                case R.id.txt_24hr: {
                    cgm_graph.setGraphScale(24);
                }
                break;
            }
        }
    }

    /**
     * Handles pump replies for the flow named by mReqKey; connection changes are ignored here.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTConnect(boolean isConnect, boolean isBusy, boolean isBolus, boolean isPumpMode, BluetoothDevice mBluetoothDevice, boolean isDeviceDiscoveryStart) {
        }

        @Override
        public void onBTResponseData(final DanaR_Packet_Base data) {
            // All handling, including popups and field updates, runs in a runnable posted to this
            // view's thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Null packets and packets not flagged as responses are dropped.
                    if (data == null || !data.isResponse()) {
                        return;
                    }

                    if (CommonUtil.stringEquals(mReqKey, "SUSPEND")) {
                        if (data instanceof DanaR_Packet_Review_Initial_Screen_Information) {
                            DanaR_Packet_Review_Initial_Screen_Information mPk = (DanaR_Packet_Review_Initial_Screen_Information) data;
                            // Set bit shows the SUSPEND_OFF confirmation, which sends
                            // Set_Suspend_Off on OK; a clear bit shows SUSPEND_ON, which sends
                            // Set_Suspend_On.
                            boolean mIsSuspend = (mPk.getStatus() & 0x01) == 0x01;
                            if (mIsSuspend) {
                                p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener, mContext.getString(R.string.str_089), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                            } else {
                                p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_ON", mPopupActionListener, mContext.getString(R.string.str_134), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                            }
                        } else if (data instanceof DanaR_Packet_Basal_Set_Suspend_On) {
                            // Command acknowledged: the flow ends and the MAIN_TOP_INFO_CHANGE
                            // broadcast is sent.
                            mReqKey = null;
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                        } else if (data instanceof DanaR_Packet_Basal_Set_Suspend_Off) {
                            mReqKey = null;
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                        }
                    } else if (CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL")) {
                        if (data instanceof DanaR_Packet_Basal_Temporary_Basal_State) {
                            DanaR_Packet_Basal_Temporary_Basal_State mPk = (DanaR_Packet_Basal_Temporary_Basal_State) data;
                            // Error 0: a zero state shows the start popup, any other state the
                            // stop popup filled with the running ratio, duration in hours and
                            // running minutes.
                            if (mPk.getError() == 0) {
                                boolean mIsRunning = mPk.getTemporaryBasalState() != 0;
                                if (mIsRunning == false) {
                                    p_Temporary_StartTemporary.showPopup(mActivity, mParentView, "TEMPORARY_BASAL_START", mPopupActionListener);
                                } else {
                                    p_Temporary_StopTemporary.showPopup(mActivity, mParentView, "TEMPORARY_BASAL_STOP", mPopupActionListener, mPk.getRatio(), mPk.getDurationHour(), mPk.getRunningMin());
                                }
                            } else if (mPk.getError() == 1) {
                                // the pump is suspended: offer to resume it
                                mReqKey = "SUSPEND";
                                // With mReqKey now "SUSPEND", this popup's result and the later
                                // Set_Suspend_Off reply are handled by the suspend branches.
                                p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener, mContext.getString(R.string.str_089), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                            } else {
                                // Any other error ends the flow without a popup.
                                mReqKey = null;
                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            }
                        } else if (data instanceof DanaR_Packet_Basal_Set_Temporary_Basal) {
                            DanaR_Packet_Basal_Set_Temporary_Basal mPk = (DanaR_Packet_Basal_Set_Temporary_Basal) data;
                            // On success the pump clock is read so the history entry is stamped
                            // with pump time rather than phone time; a failed set ends the flow.
                            if (mPk.getError() == 0) {
                                DanaR_Packet_Option_Get_Pump_Time mPk1 = new DanaR_Packet_Option_Get_Pump_Time();
                                BTCommUtil.getInstance(mContext).writeBTComm(mPk1);
                            } else {
                                mReqKey = null;
                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            }
                        } else if (data instanceof DanaR_Packet_Option_Get_Pump_Time) {
                            DanaR_Packet_Option_Get_Pump_Time mPk2 = (DanaR_Packet_Option_Get_Pump_Time) data;
                            String mDeviceAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                            // This local calendar shadows the mCalendar field, so the chart's
                            // shown time is untouched. The pump year is an offset from 2000 and
                            // its month is 1-based, hence +2000 and -1; clear() leaves the
                            // milliseconds at zero.
                            Calendar mCalendar = Calendar.getInstance();
                            mCalendar.clear();
                            mCalendar.set(mPk2.getYear() + 2000, mPk2.getMonth() - 1, mPk2.getDay(), mPk2.getHour(), mPk2.getMin(), mPk2.getSec());
                            DBAdapter mDBAdapter = new DBAdapter(mContext);
                            // Records the ratio and duration from the start popup, which
                            // mPcdTemporaryStart still holds because only that popup sets it.
                            mDBAdapter.INSERT_DANATBSETHISTORY(mDeviceAddress, mCalendar.getTimeInMillis(), mPcdTemporaryStart.getRatio(), mPcdTemporaryStart.getDuration());

                            mReqKey = null;
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                        } else if (data instanceof DanaR_Packet_Basal_Cancel_Temporary_Basal) {
                            // The flow ends whatever the result; only a successful cancel sends
                            // the status broadcast.
                            DanaR_Packet_Basal_Cancel_Temporary_Basal mPk = (DanaR_Packet_Basal_Cancel_Temporary_Basal) data;
                            mReqKey = null;
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                            if (mPk.getError() == 0) {
                                mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Every popup of both flows reports here; data that is not a PopupCloseBaseData aborts the
     * current flow.
     */
    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
        @Override
        public void onPopupAction(int actionType, Object popupData) {
            if (popupData != null && popupData instanceof PopupCloseBaseData) {
                PopupCloseBaseData mPcd = (PopupCloseBaseData) popupData;
                popupAction(actionType, mPcd.getPopupId(), mPcd);
            } else {
                mReqKey = null;
                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
            }
        }
    };

    private void popupAction(int actionType, String actionId, PopupCloseBaseData popupData) {
        // Advances the flow named by mReqKey based on which popup closed (actionId) and how
        // (actionType 1 is the confirm path; any other value ends the flow). An empty id, or a
        // call with no flow active, is ignored and leaves the listener registered.
        if (actionId == null || actionId.equals("")) {
            return;
        }

        if (mReqKey != null && !mReqKey.equals("")) {
            if (CommonUtil.stringEquals(mReqKey, "SUSPEND")) {
                if (actionId.equals("SUSPEND_ON")) {
                    if (actionType == 1) {
                        DanaR_Packet_Basal_Set_Suspend_On pk = new DanaR_Packet_Basal_Set_Suspend_On();
                        BTCommUtil.getInstance(mContext).writeBTComm(pk);
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                } else if (actionId.equals("SUSPEND_OFF")) {
                    if (actionType == 1) {
                        DanaR_Packet_Basal_Set_Suspend_Off pk = new DanaR_Packet_Basal_Set_Suspend_Off();
                        BTCommUtil.getInstance(mContext).writeBTComm(pk);
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                }
            } else if (CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL")) {
                if (actionId.equals("TEMPORARY_BASAL_START")) {
                    if (actionType == 1) {
                        if (popupData instanceof p_Temporary_StartTemporary.pcd_Temporary_StartTemporary) {
                            mPcdTemporaryStart = (p_Temporary_StartTemporary.pcd_Temporary_StartTemporary) popupData;
                            // A ratio of 100 or a non-positive duration is not sent to the pump:
                            // an info popup appears instead, and closing it ends the flow.
                            if (mPcdTemporaryStart.getRatio() == 100 || mPcdTemporaryStart.getDuration() <= 0){
                                p_OkCancel.showPopup(mActivity, mParentView, "START_TEMP_INCREASE_CANCEL", mPopupActionListener, mContext.getString(R.string.str_132), null, mContext.getString(R.string.str_133));
                                return;
                            } else {
                                // The confirmation text gets str_130 when the ratio is above 100
                                // and str_131 when below; OK leads to START_TEMP_INCREASE.
                                p_OkCancel.showPopup(mActivity, mParentView, "START_TEMP_INCREASE", mPopupActionListener, mContext.getString(R.string.str_129, (mPcdTemporaryStart.getRatio() > 100 ? mContext.getString(R.string.str_130) : mContext.getString(R.string.str_131))), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                            }
                        } else {
                            mReqKey = null;
                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                        }
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                } else if (actionId.equals("START_TEMP_INCREASE_CANCEL")) {
                    // Closing this info popup ends the flow whether confirmed or not.
                    mReqKey = null;
                    BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                } else if (actionId.equals("START_TEMP_INCREASE")) {
                    if (actionType == 1) {
                        // Uses the values saved from the start popup; mBtCommListener handles the
                        // reply and then reads the pump clock.
                        DanaR_Packet_Basal_Set_Temporary_Basal pk = new DanaR_Packet_Basal_Set_Temporary_Basal(mPcdTemporaryStart.getRatio(), mPcdTemporaryStart.getDuration());
                        BTCommUtil.getInstance(mContext).writeBTComm(pk);
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                } else if (actionId.equals("TEMPORARY_BASAL_STOP")) {
                    if (actionType == 1) {
                        // Stopping needs a second confirmation, TEMPORARY_CANCEL, before the
                        // cancel packet is sent.
                        p_OkCancel.showPopup(mActivity, mParentView, "TEMPORARY_CANCEL", mPopupActionListener, mContext.getString(R.string.str_135), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                } else if (actionId.equals("TEMPORARY_CANCEL")) {
                    if (actionType == 1) {
                        DanaR_Packet_Basal_Cancel_Temporary_Basal pk = new DanaR_Packet_Basal_Cancel_Temporary_Basal();
                        BTCommUtil.getInstance(mContext).writeBTComm(pk);
                    } else {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                    }
                }
            }
        }
    }

    /**
     * Callbacks from w_CGMRealtimeGraph: data reload requests, shown-time changes, time-picker
     * requests and taps on plotted points.
     */
    private w_CGMRealtimeGraph.OnCGMGraphListener mOnCGMGraphListener = new w_CGMRealtimeGraph.OnCGMGraphListener() {
        @Override
        public boolean onDataChangeReq(long mReqEndTime, ArrayList<w_CGMRealtimeGraph.BasalData> basalList, ArrayList<w_CGMRealtimeGraph.GlucoseData> cgmList, ArrayList<w_CGMRealtimeGraph.GlucoseData> bgList, ArrayList<w_CGMRealtimeGraph.BolusData> bolusList) {
            // Reconciles each non-null list in place with stored history for the seven days ending
            // at mReqEndTime (1000*60*60*24*7 = 604,800,000 ms). Returns true when any list gained
            // or lost an item.
            boolean mIsAddData = false;
            String mDeviceAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
            DBAdapter mDBAdapter = new DBAdapter(mContext);

            if (basalList != null) {
                // Rows of history type 8 become temporary-basal intervals; then each type 11 row
                // becomes a BasalData carrying the intervals that overlap its hour.
                long mStartTime = mReqEndTime - (1000L * 60 * 60 * 24 * 7);
                try {
                    JSONArray mArray = mDBAdapter.GET_DANAHISTORY_TYPE_AND_START_END_TIME(mDeviceAddress, 8, mStartTime, mReqEndTime);
                    ArrayList<w_CGMRealtimeGraph.BasalData.TemporaryBasalData> mTB = new ArrayList<>();
                    // mDataItem is the interval being built; an onTime of 0 means no start has
                    // been seen for it yet.
                    w_CGMRealtimeGraph.BasalData.TemporaryBasalData mDataItem = new w_CGMRealtimeGraph.BasalData.TemporaryBasalData();
                    for (int i = 0, iLen = mArray.length(); i < iLen; i++) {
                        JSONObject mObject = mArray.getJSONObject(i);
                        long mDatetime = TimeUtil.StringdateToDatelong(mObject.getString("datetime"));
                        // code 79 marks the start of a temporary basal, any other code its end
                        int mCode = mObject.getInt("code");
                        // Rows are taken in the order the query returns them.
                        if (mTB.size() == 0) {
                            if (mDataItem.getOnTime() == 0) {
                                if (mCode == 79) {
                                    mDataItem.setOnTime(mDatetime);
                                } else {
                                    // An end row arriving before any start is treated as an
                                    // interval that began at the window start; e.g. a window
                                    // starting at 0 ms whose first row is an end at 5,000 ms
                                    // yields the interval [0, 5,000].
                                    mDataItem.setOnTime(mStartTime);
                                    mDataItem.setOffTime(mDatetime);
                                    mDataItem.setRatio(getTBRatio(mDBAdapter, mDeviceAddress, mDataItem.getOnTime(), mDataItem.getOffTime()));
                                    mTB.add(mDataItem);
                                    mDataItem = new w_CGMRealtimeGraph.BasalData.TemporaryBasalData();
                                }
                            } else {
                                // A second start while one is open is skipped, so the earlier
                                // start time is kept.
                                if (mCode != 79) {
                                    mDataItem.setOffTime(mDatetime);
                                    mDataItem.setRatio(getTBRatio(mDBAdapter, mDeviceAddress, mDataItem.getOnTime(), mDataItem.getOffTime()));
                                    mTB.add(mDataItem);
                                    mDataItem = new w_CGMRealtimeGraph.BasalData.TemporaryBasalData();
                                }
                            }
                        } else {
                            if (mDataItem.getOnTime() == 0) {
                                if (mCode == 79) {
                                    mDataItem.setOnTime(mDatetime);
                                } else {
                                    // An end with no open start, once an interval exists, moves
                                    // the previous interval's end later and recomputes its ratio;
                                    // e.g. one start followed by ends at 10:00 and 10:20 gives one
                                    // interval ending at 10:20.
                                    w_CGMRealtimeGraph.BasalData.TemporaryBasalData mPrevData = mTB.get(mTB.size() - 1);
                                    mPrevData.setOffTime(mDatetime);
                                    mPrevData.setRatio(getTBRatio(mDBAdapter, mDeviceAddress, mPrevData.getOnTime(), mPrevData.getOffTime()));
                                }
                            } else {
                                if (mCode != 79) {
                                    mDataItem.setOffTime(mDatetime);
                                    mDataItem.setRatio(getTBRatio(mDBAdapter, mDeviceAddress, mDataItem.getOnTime(), mDataItem.getOffTime()));
                                    mTB.add(mDataItem);
                                    mDataItem = new w_CGMRealtimeGraph.BasalData.TemporaryBasalData();
                                }
                            }
                        }
                    }

                    // A start still open when the rows run out is not added to mTB. The existing
                    // items go into a hash set, so matching below uses BasalData's equals and
                    // hashCode.
                    HashSet<w_CGMRealtimeGraph.BasalData> mSetOriginal = new HashSet<>();
                    for (int i = 0, iLen = basalList.size(); i < iLen; i++) {
                        mSetOriginal.add(basalList.get(i));
                    }

                    // Each row either matches an existing item, which is then struck from the
                    // removal set, or is appended; items never matched are removed afterwards. The
                    // sensor, reference and bolus lists below follow the same pattern.
                    JSONArray mArray1 = mDBAdapter.GET_DANAHISTORY_TYPE_AND_START_END_TIME(mDeviceAddress, 11, mStartTime, mReqEndTime);
                    HashSet<w_CGMRealtimeGraph.BasalData> mSetRemoveTarget = new HashSet<>(mSetOriginal);

                    for (int i = 0, iLen = mArray1.length(); i < iLen; i++) {
                        JSONObject mObject = mArray1.getJSONObject(i);
                        long mDatetime = TimeUtil.StringdateToDatelong(mObject.getString("datetime"));
                        int mValue = mObject.getInt("value");
                        ArrayList<w_CGMRealtimeGraph.BasalData.TemporaryBasalData> mTbList = getBasalTBList(mTB, mDatetime);
                        w_CGMRealtimeGraph.BasalData mNewData = new w_CGMRealtimeGraph.BasalData(mDatetime, mValue, mTbList);
                        if (mSetRemoveTarget.contains(mNewData)) {
                            mSetRemoveTarget.remove(mNewData);
                        } else {
                            basalList.add(mNewData);
                            mIsAddData = true;
                        }
                    }

                    // A removal also counts as a change for the return value.
                    if (mSetRemoveTarget.size() > 0) {
                        try {
                            for (w_CGMRealtimeGraph.BasalData sData : mSetRemoveTarget) {
                                basalList.remove(sData);
                            }
                        } catch (Exception e) {
                        }
                        mIsAddData = true;
                    }
                } catch (Exception e) {
                }
            }

            if (cgmList != null) {
                // Sensor values come from the CGM database, filtered by the stored CGM device
                // address.
                try {
                    HashSet<w_CGMRealtimeGraph.GlucoseData> mSetOriginal = new HashSet<>();
                    for (int i = 0, iLen = cgmList.size(); i < iLen; i++) {
                        mSetOriginal.add(cgmList.get(i));
                    }

                    String mPoctechAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
                    com.lormenix.poctech.cgms.database.DBAdapter mPoctechDBAdapter = new com.lormenix.poctech.cgms.database.DBAdapter(mActivity);
                    ArrayList<DBData_CalData> mList = mPoctechDBAdapter.GET_CALDATA_WITH_START_END(mPoctechAddress, mReqEndTime - (1000L * 60 * 60 * 24 * 7), mReqEndTime);

                    HashSet<w_CGMRealtimeGraph.GlucoseData> mSetRemoveTarget = new HashSet<>(mSetOriginal);
                    for (int i = 0, iLen = mList.size(); i < iLen; i++) {
                        DBData_CalData mData = mList.get(i);
                        long mRawdataTime = mData.getRawdataTime();
                        // The stored value is scaled by 100 and truncated to int, then multiplied
                        // by 18 and divided by 100 with integer division; e.g. 5.5 gives 550, then
                        // 9900 / 100 = 99. Zero or negative results are skipped.
                        int mValueMg = (int) (mData.getSg_noise_remove() * 100);
                        mValueMg = (mValueMg * 18) / 100;
                        if (mValueMg > 0) {
                            // Type 1 marks a sensor reading; the point popup picks its label from
                            // this.
                            w_CGMRealtimeGraph.GlucoseData mNewData = new w_CGMRealtimeGraph.GlucoseData(mRawdataTime, 1, mValueMg);
                            if (mSetRemoveTarget.contains(mNewData)) {
                                mSetRemoveTarget.remove(mNewData);
                            } else {
                                cgmList.add(mNewData);
                                mIsAddData = true;
                            }
                        }
                    }

                    if (mSetRemoveTarget.size() > 0) {
                        try {
                            for (w_CGMRealtimeGraph.GlucoseData sData : mSetRemoveTarget) {
                                cgmList.remove(sData);
                            }
                        } catch (Exception e) {
                        }
                        mIsAddData = true;
                    }
                } catch (Exception e) {
                }
            }

            if (bgList != null) {
                try {
                    HashSet<w_CGMRealtimeGraph.GlucoseData> mSetOriginal = new HashSet<>();
                    for (int i = 0, iLen = bgList.size(); i < iLen; i++) {
                        mSetOriginal.add(bgList.get(i));
                    }

                    // Reference readings are queried by time only, without a device address.
                    JSONArray mArray = mDBAdapter.GET_CGMREFGLUCOSEHISTORY_START_END_TIME(mReqEndTime - (1000L * 60 * 60 * 24 * 7), mReqEndTime);
                    HashSet<w_CGMRealtimeGraph.GlucoseData> mSetRemoveTarget = new HashSet<>(mSetOriginal);

                    for (int i = 0, iLen = mArray.length(); i < iLen; i++) {
                        JSONObject mObject = mArray.getJSONObject(i);
                        long mDatetime = TimeUtil.StringdateToDatelong(mObject.getString("datetime"));
                        int mGlucoseType = mObject.getInt("glucose_type");
                        int mGlucoseValue = mObject.getInt("glucose_value");
                        // Type 0 values are used as stored; other types get the same ×18/100
                        // integer scaling as sensor values, e.g. 550 becomes 99.
                        if (mGlucoseType != 0) {
                            mGlucoseValue = (mGlucoseValue * 18) / 100;
                        }
                        if (mGlucoseValue > 0) {
                            // Type 2 marks a reference reading.
                            w_CGMRealtimeGraph.GlucoseData mNewData = new w_CGMRealtimeGraph.GlucoseData(mDatetime, 2, mGlucoseValue);
                            if (mSetRemoveTarget.contains(mNewData)) {
                                mSetRemoveTarget.remove(mNewData);
                            } else {
                                bgList.add(mNewData);
                                mIsAddData = true;
                            }
                        }
                    }

                    if (mSetRemoveTarget.size() > 0) {
                        try {
                            for (w_CGMRealtimeGraph.GlucoseData sData : mSetRemoveTarget) {
                                bgList.remove(sData);
                            }
                        } catch (Exception e) {
                        }
                        mIsAddData = true;
                    }
                } catch (Exception e) {
                }
            }

            if (bolusList != null) {
                long mStartTime = mReqEndTime - (1000L * 60 * 60 * 24 * 7);
                try {
                    // Type 7 rows give carb amounts keyed by time; two rows at the same
                    // millisecond keep the later one read.
                    JSONArray mArrayCarbs = mDBAdapter.GET_DANAHISTORY_TYPE_AND_START_END_TIME(mDeviceAddress, 7, mStartTime, mReqEndTime);
                    HashMap<Long, Integer> mMapCarbs = new HashMap<>();
                    for (int i = 0, iLen = mArrayCarbs.length(); i < iLen; i++) {
                        JSONObject mObject = mArrayCarbs.getJSONObject(i);
                        long mDatetime = TimeUtil.StringdateToDatelong(mObject.getString("datetime"));
                        int mValue = mObject.getInt("value");
                        mMapCarbs.put(mDatetime, mValue);
                    }

                    HashSet<w_CGMRealtimeGraph.BolusData> mSetOriginal = new HashSet<>();
                    for (int i = 0, iLen = bolusList.size(); i < iLen; i++) {
                        mSetOriginal.add(bolusList.get(i));
                    }

                    // Type 2 rows become boluses, each paired with its nearest carb entry by
                    // setCarbsData before the set lookup.
                    JSONArray mArray = mDBAdapter.GET_DANAHISTORY_TYPE_AND_START_END_TIME(mDeviceAddress, 2, mStartTime, mReqEndTime);
                    HashSet<w_CGMRealtimeGraph.BolusData> mSetRemoveTarget = new HashSet<>(mSetOriginal);

                    for (int i = 0, iLen = mArray.length(); i < iLen; i++) {
                        JSONObject mObject = mArray.getJSONObject(i);
                        long mDatetime = TimeUtil.StringdateToDatelong(mObject.getString("datetime"));
                        int mValue = mObject.getInt("value");
                        w_CGMRealtimeGraph.BolusData mNewData = new w_CGMRealtimeGraph.BolusData(mDatetime, mValue);
                        setCarbsData(mMapCarbs, mNewData);
                        if (mSetRemoveTarget.contains(mNewData)) {
                            mSetRemoveTarget.remove(mNewData);
                        } else {
                            bolusList.add(mNewData);
                            mIsAddData = true;
                        }
                    }

                    if (mSetRemoveTarget.size() > 0) {
                        try {
                            for (w_CGMRealtimeGraph.BolusData sData : mSetRemoveTarget) {
                                bolusList.remove(sData);
                            }
                        } catch (Exception e) {
                        }
                        mIsAddData = true;
                    }
                } catch (Exception e) {
                }
            }

            // Lists are kept by reference, so onShowTimeChange sees later changes made to the same
            // lists; a null argument clears the saved reference.
            mCgmList = cgmList;
            mBgList = bgList;
            return mIsAddData;
        }

        // Ratio of the last temporary-basal setting recorded between the interval's on and off
        // times, or 100 when there is none, the adapter is null or the query fails. getBasalTBList
        // skips intervals with ratio 100.
        public int getTBRatio(DBAdapter mDBAdapter, String mDeviceAddress, long mOnTime, long mOffTime) {
            if (mDBAdapter != null) {
                try {
                    JSONArray mArrayTBSet = mDBAdapter.GET_DANATBSETHISTORY_START_END_TIME(mDeviceAddress, mOnTime, mOffTime);
                    if (mArrayTBSet != null && mArrayTBSet.length() > 0) {
                        return mArrayTBSet.getJSONObject(mArrayTBSet.length() - 1).getInt("ratio");
                    }
                } catch (Exception e) {
                }
            }
            return 100;
        }

        // Returns the intervals that overlap the clock hour containing mBasalOnTime, from
        // hh:00:00.000 to hh:59:59.999. Intervals with ratio 100, with onTime not before offTime,
        // or already in the result are left out.
        public ArrayList<w_CGMRealtimeGraph.BasalData.TemporaryBasalData> getBasalTBList(ArrayList<w_CGMRealtimeGraph.BasalData.TemporaryBasalData> mTB, long mBasalOnTime) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(mBasalOnTime);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            long mStartTime = mCalendar.getTimeInMillis();
            mCalendar.set(Calendar.MINUTE, 59);
            mCalendar.set(Calendar.SECOND, 59);
            mCalendar.set(Calendar.MILLISECOND, 999);
            long mEndTime = mCalendar.getTimeInMillis();

            ArrayList<w_CGMRealtimeGraph.BasalData.TemporaryBasalData> mResult = new ArrayList<>();

            for (w_CGMRealtimeGraph.BasalData.TemporaryBasalData mTbData : mTB) {
                if (mTbData.getRatio() != 100) {
                    if (mStartTime < mEndTime && mTbData.getOnTime() < mTbData.getOffTime()) {
                        boolean mIsAdd = false;
                        // The four tests cover an interval inside the hour, starting in it, ending
                        // in it and spanning it. E.g. for a basal at 10:20, an interval
                        // 09:30–10:15 passes the third test, while one ending exactly at 10:00
                        // passes none.
                        if (mStartTime <= mTbData.getOnTime() && mEndTime >= mTbData.getOffTime()) {
                            mIsAdd = true;
                        } else if (mStartTime <= mTbData.getOnTime() && mEndTime > mTbData.getOnTime()) {
                            mIsAdd = true;
                        } else if (mStartTime < mTbData.getOffTime() && mEndTime >= mTbData.getOffTime()) {
                            mIsAdd = true;
                        } else if (mStartTime > mTbData.getOnTime() && mEndTime < mTbData.getOffTime()) {
                            mIsAdd = true;
                        }

                        if (mIsAdd && mResult.contains(mTbData) == false) {
                            mResult.add(mTbData);
                        }
                    }
                }
            }
            return mResult;
        }

        // Pairs a bolus with the carb entry closest in time within 10 minutes either side, storing
        // that entry's time and amount. With none in range both stay 0, which the point popup
        // reads as no carbs.
        public void setCarbsData(HashMap<Long, Integer> mMapCarbs, w_CGMRealtimeGraph.BolusData mNewData) {
            if (mNewData != null) {
                long mDatetime = mNewData.getBolusTime();
                int mValue = 0;

                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeInMillis(mDatetime);
                mCalendar.add(Calendar.MINUTE, -10);
                long mStartTime = mCalendar.getTimeInMillis();
                mCalendar.add(Calendar.MINUTE, 20);
                long mEndTime = mCalendar.getTimeInMillis();

                long mTarget = 0;

                // mTarget starts at 0, so the first in-range entry wins its comparison because the
                // bolus time lies far from 0; ties keep the entry met first in HashMap order,
                // which is unspecified. E.g. a bolus at 12:00 with carbs at 11:55 and 12:03 picks
                // 12:03.
                for (Long time : mMapCarbs.keySet()) {
                    if (mStartTime <= time && time <= mEndTime) {
                        long mPrevDiff = Math.abs(mDatetime - mTarget);
                        long mDiff = Math.abs(mDatetime - time);
                        if (mDiff < mPrevDiff) {
                            mTarget = time;
                            mValue = mMapCarbs.get(time);
                        }
                    }
                }

                mNewData.setCarbsTime(mTarget);
                mNewData.setCarbsValus(mValue);
            }
        }

        @Override
        public void onTimeChangeAction() {
            if (mTimePicker == null) {
                mTimePicker = new TimePickerDialog();
            }

            mTimePicker.initialize(mOnTimeSetListener,
                    mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
            DanaUtil.setTimePickerColor(mContext, mTimePicker);
            mTimePicker.show(mActivity.getFragmentManager(), "TIME_PICKER");
        }

        @Override
        public void onShowTimeChange(long time) {
            mCalendar.setTimeInMillis(time);
            StringBuilder sb = new StringBuilder();
            sb.append(mDF_0000.format(mCalendar.get(Calendar.YEAR))).append(".");
            sb.append(mDF_00.format(mCalendar.get(Calendar.MONTH) + 1)).append(".");
            sb.append(mDF_00.format(mCalendar.get(Calendar.DAY_OF_MONTH)));
            txt_cgms_date.setText(sb.toString());

            int mHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
            StringBuilder sb2 = new StringBuilder();
            // Hours above 12 drop by 12, so 13:05 shows as 1:05 PM and 12:30 as 12:30 PM, while
            // 00:10 shows as 0:10 AM.
            sb2.append(mHourOfDay > 12 ? mHourOfDay - 12 : mHourOfDay).append(":");
            sb2.append(mDF_00.format(mCalendar.get(Calendar.MINUTE))).append(" ");
            if (mHourOfDay < 12) {
                sb2.append(mAMStr);
            } else {
                sb2.append(mPMStr);
            }
            txt_cgms_time.setText(sb2.toString());

            long mEndTime = time;
            // The window is (time − 15 min, time]: a reading exactly 15 minutes old fails the 0 <
            // difference test.
            long mStartTime = mEndTime - (1000L * 60 * 15);

            // latest and second latest reading within the last 15 minutes
            int mGlucoseValue = 0;
            int mGlucoseValue2 = 0;
            long mGlucoseTime = 0;
            long mGlucoseTime2 = 0;

            // Reference readings are scanned first, then sensor readings, all into the same newest
            // and second-newest pair, so the two kinds can mix in the trend.
            if (mBgList != null && mBgList.size() > 0) {
                for (w_CGMRealtimeGraph.GlucoseData nData : mBgList) {
                    long mGlucoseTime3 = nData.getTime();
                    int mGlucoseValue3 = nData.getValue();

                    if (mGlucoseTime3 <= mEndTime && 0 < (mGlucoseTime3 - mStartTime)) {
                        // A newer reading pushes the current newest into second place; an older
                        // one replaces second place only when it is newer than that.
                        if (mGlucoseTime < mGlucoseTime3) {
                            mGlucoseValue2 = mGlucoseValue;
                            mGlucoseTime2 = mGlucoseTime;
                            mGlucoseValue = mGlucoseValue3;
                            mGlucoseTime = mGlucoseTime3;
                        } else {
                            if (mGlucoseTime2 < mGlucoseTime3) {
                                mGlucoseValue2 = mGlucoseValue3;
                                mGlucoseTime2 = mGlucoseTime3;
                            }
                        }
                    }
                }
            }

            if (mCgmList != null && mCgmList.size() > 0) {
                for (w_CGMRealtimeGraph.GlucoseData nData : mCgmList) {
                    long mGlucoseTime3 = nData.getTime();
                    int mGlucoseValue3 = nData.getValue();

                    if (mGlucoseTime3 <= mEndTime && 0 < (mGlucoseTime3 - mStartTime)) {
                        if (mGlucoseTime < mGlucoseTime3) {
                            mGlucoseValue2 = mGlucoseValue;
                            mGlucoseTime2 = mGlucoseTime;
                            mGlucoseValue = mGlucoseValue3;
                            mGlucoseTime = mGlucoseTime3;
                        } else {
                            if (mGlucoseTime2 < mGlucoseTime3) {
                                mGlucoseValue2 = mGlucoseValue3;
                                mGlucoseTime2 = mGlucoseTime3;
                            }
                        }
                    }
                }
            }

            // The slope is scaled by 60,000 (ms per minute) before being mapped to an arrow image
            // resource, where 0 means no arrow.
            double mGlucoseSlope = DanaUtil.glucoseCalculateSlope(mGlucoseValue, mGlucoseTime, mGlucoseValue2, mGlucoseTime2);
            int mGlucoseArrow = DanaUtil.glucoseSlopeToArrowSymbol(mGlucoseSlope * (1000L * 60));
            // A newest value of 0 means nothing fell in the window, so the value shows str_013 and
            // no arrow.
            if (mGlucoseValue != 0) {
                // The arrow also stays hidden when there is no second reading.
                if (mGlucoseArrow == 0 || mGlucoseTime2 == 0) {
                    img_cgms_value_level.setVisibility(View.GONE);
                } else {
                    img_cgms_value_level.setVisibility(View.VISIBLE);
                    img_cgms_value_level.setImageResource(mGlucoseArrow);
                }

                String mCgmValue = null;
                // The whole-number display uses the value as is. Otherwise value ×100/18 is
                // rounded to a multiple of 10 and shown with one decimal: 100 gives 555.6,
                // remainder 5.6, so 560 shows "5.6"; 90 gives exactly 500, shown as "5.0". A
                // remainder of exactly 5 rounds down.
                if ((mViewData.glucoseUnit & 1) == 0) {
                    mCgmValue = DF2.format(mGlucoseValue);
                } else {
                    double mGlucoseValueMmol = mGlucoseValue * 100D / 18D;
                    double mRemainderDouble = mGlucoseValueMmol % 10D;
                    if (mRemainderDouble != 0) {
                        mGlucoseValueMmol -= mRemainderDouble;
                        if (mRemainderDouble > 5D) {
                            mGlucoseValueMmol += 10D;
                        }
                    }
                    mCgmValue = DFFloat.format(mGlucoseValueMmol * 0.01D);
                }
                txt_cgms_value.setText(mCgmValue);
            } else {
                img_cgms_value_level.setVisibility(View.GONE);
                txt_cgms_value.setText(R.string.str_013);
            }
        }

        @Override
        public void onClickGraphPointItem(RectF mCgmRect, w_CGMRealtimeGraph.CGMRealtimeGraphItem resetData) {
            if (resetData == null) {
                return;
            }
            boolean mIsAction = false;
            boolean mIsBolus = false;
            if (resetData instanceof w_CGMRealtimeGraph.BolusData) {
                w_CGMRealtimeGraph.BolusData mBolusData = (w_CGMRealtimeGraph.BolusData) resetData;
                long mBolusTime = mBolusData.getBolusTime();
                int mBolusValue = mBolusData.getBolusValue();
                long mCarbsTime = mBolusData.getCarbsTime();
                int mCarbsValus = mBolusData.getCarbsValus();

                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeInMillis(mBolusTime);
                int mHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                StringBuilder sb2 = new StringBuilder();
                sb2.append(mHourOfDay > 12 ? mHourOfDay - 12 : mHourOfDay).append(":");
                sb2.append(mDF_00.format(mCalendar.get(Calendar.MINUTE))).append(" ");
                if (mHourOfDay < 12) {
                    sb2.append(mAMStr);
                } else {
                    sb2.append(mPMStr);
                }
                txt_layerpopup_time_value.setText(sb2.toString());

                txt_layerpopup_item1_type.setText(R.string.str_260);
                txt_layerpopup_item2_type.setText(R.string.str_261);

                // Bolus amounts are stored in hundredths: 150 shows as 1.50 followed by the
                // str_009 text.
                String mBolusString = mFormat0_00.format(mBolusValue / 100f) + mContext.getString(R.string.str_009);
                txt_layerpopup_item1_value.setText(mBolusString);

                // The carbs row appears only when setCarbsData found an entry within 10 minutes.
                if (mCarbsTime != 0) {
                    String mCarbsString = mCarbsValus + mContext.getString(R.string.str_033);
                    txt_layerpopup_item2_value.setText(mCarbsString);
                    lay_layerpopup_item2.setVisibility(View.VISIBLE);
                } else {
                    lay_layerpopup_item2.setVisibility(View.GONE);
                }
                mIsAction = true;
                mIsBolus = true;
            } else if (resetData instanceof w_CGMRealtimeGraph.GlucoseData) {
                w_CGMRealtimeGraph.GlucoseData mGlucoseData = (w_CGMRealtimeGraph.GlucoseData) resetData;
                long mTime = mGlucoseData.getTime();
                int mType = mGlucoseData.getType();
                int mValue = mGlucoseData.getValue();

                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeInMillis(mTime);
                int mHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                StringBuilder sb2 = new StringBuilder();
                sb2.append(mHourOfDay > 12 ? mHourOfDay - 12 : mHourOfDay).append(":");
                sb2.append(mDF_00.format(mCalendar.get(Calendar.MINUTE))).append(" ");
                if (mHourOfDay < 12) {
                    sb2.append(mAMStr);
                } else {
                    sb2.append(mPMStr);
                }
                txt_layerpopup_time_value.setText(sb2.toString());

                txt_layerpopup_item1_type.setText(R.string.str_258);
                txt_layerpopup_item2_type.setText(R.string.str_259);

                // Type 1, set by onDataChangeReq for sensor readings, gets str_232; every other
                // type, including reference type 2, gets str_011.
                if (mType == 1) {
                    txt_layerpopup_item1_value.setText(R.string.str_232);
                } else {
                    txt_layerpopup_item1_value.setText(R.string.str_011);
                }

                String mValueString = null;
                // Same unit choice and tenth rounding as the header value, with the unit label
                // appended.
                if ((mViewData.glucoseUnit & 1) == 0) {
                    mValueString = DF2.format(mValue) + mContext.getString(R.string.str_031);
                } else {
                    double mGlucoseValueMmol = mValue * 100D / 18D;
                    double mRemainderDouble = mGlucoseValueMmol % 10D;
                    if (mRemainderDouble != 0) {
                        mGlucoseValueMmol -= mRemainderDouble;
                        if (mRemainderDouble > 5D) {
                            mGlucoseValueMmol += 10D;
                        }
                    }
                    mValueString = DFFloat.format(mGlucoseValueMmol * 0.01D) + mContext.getString(R.string.str_032);
                }

                txt_layerpopup_item2_value.setText(mValueString);
                lay_layerpopup_item2.setVisibility(View.VISIBLE);
                mIsAction = true;
            }

            if (mIsAction) {
                FrameLayout.LayoutParams mLayoutParam = (FrameLayout.LayoutParams) lay_layerpopup.getLayoutParams();
                // The popup's bottom edge sits at the point's top, measured as graph height minus
                // rect top; bolus markers lower it by 30% of the rect width. E.g. height 800, top
                // 300 and width 40 give 500 for glucose and 500 − 12 = 488 for a bolus.
                mLayoutParam.topMargin = 0;
                if (mIsBolus) {
                    double mMargin = (cgm_graph.getHeight() - mCgmRect.top);
                    double mRectWidth = (mCgmRect.right - mCgmRect.left);
                    mLayoutParam.bottomMargin = (int) (mMargin - mRectWidth * 0.3);
                } else {
                    mLayoutParam.bottomMargin = (int) (cgm_graph.getHeight() - mCgmRect.top);
                }

                // Points in the left half of the screen open the popup to their right with the
                // left pointer, others to their left with the right pointer. E.g. a bolus rect
                // from 100 to 140 gets leftMargin 140 − 8 = 132.
                if (mCgmRect.left < mActivity.getLcdWidth() / 2) { /*LEFT*/
                    mLayoutParam.gravity = Gravity.LEFT | Gravity.BOTTOM;

                    if (mIsBolus) {
                        double mMargin = mCgmRect.right;
                        double mRectWidth = (mCgmRect.right - mCgmRect.left);
                        mLayoutParam.leftMargin = (int) (mMargin - (mRectWidth * 0.2));
                    } else {
                        mLayoutParam.leftMargin = (int) (mCgmRect.right);
                    }

                    mLayoutParam.rightMargin = 0;

                    img_cgms_layer_point_left.setVisibility(View.VISIBLE);
                    img_cgms_layer_point_right.setVisibility(View.GONE);
                } else { /*RIGHT*/
                    mLayoutParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;

                    mLayoutParam.leftMargin = 0;

                    // The right margin is graph width minus the rect's left edge, less 15% of the
                    // rect width for a bolus; e.g. width 1000, left 600 and rect width 40 give
                    // 400, or 394 for a bolus.
                    if (mIsBolus) {
                        double mMargin = (cgm_graph.getWidth() - mCgmRect.left);
                        double mRectWidth = (mCgmRect.right - mCgmRect.left);
                        mLayoutParam.rightMargin = (int) (mMargin - mRectWidth * 0.15);
                    } else {
                        mLayoutParam.rightMargin = (int) (cgm_graph.getWidth() - mCgmRect.left);
                    }

                    img_cgms_layer_point_left.setVisibility(View.GONE);
                    img_cgms_layer_point_right.setVisibility(View.VISIBLE);
                }
                // Layout params are set before showing, so the popup fades in at its new position.
                lay_layerpopup.setLayoutParams(mLayoutParam);

                showLayerPopup(true);
            }
        }
    };

    private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Changes only the date fields of mCalendar, keeping its time of day, then moves the chart
        // there.
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cgm_graph.goTimeMove(mCalendar.getTimeInMillis());
        }
    };

    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Changes the hour and minute of mCalendar, keeping its date, then moves the chart there.
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            cgm_graph.goTimeMove(mCalendar.getTimeInMillis());
        }
    };

    /**
     * Makes the backdrop visible, then runs the AnimationUtil.getAlpha animator on the popup from
     * 0 to 1 over 250 ms; the end and cancel callbacks only reassert visibility. Without animation
     * the popup's alpha is left as it was.
     */
    private void showLayerPopup(boolean isAnim) {
        lay_layerpopup_root.setVisibility(View.VISIBLE);

        if (isAnim) {
            Animator mAnimator = AnimationUtil.getAlpha(lay_layerpopup, 250L, 0f, 1f);
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lay_layerpopup_root.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    lay_layerpopup_root.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimator.start();
        }
    }

    /**
     * Runs the alpha animator from 1 to 0 over 250 ms and hides the backdrop when it ends or is
     * cancelled, or hides the backdrop at once without animation. After an animated hide the popup
     * stays at alpha 0 until showLayerPopup's animator runs again.
     */
    private void hideLayerPopup(boolean isAnim) {
        if (isAnim) {
            Animator mAnimator = AnimationUtil.getAlpha(lay_layerpopup, 250L, 1f, 0f);
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lay_layerpopup_root.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    lay_layerpopup_root.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimator.start();
        } else {
            lay_layerpopup_root.setVisibility(View.GONE);
        }
    }

}
