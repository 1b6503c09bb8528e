/*
 * Provides a full-screen editor for one basal profile: 24 hourly rate values in hundredths (shown
 * with two decimals) plus a text label. initView takes a vsd_Setting_BasalEdit from mSetObject,
 * loads the stored label from preferences and the rate list, and viewInvalidate redraws totals,
 * the selected hour range and the bar chart after every change. The arrow buttons move or resize a
 * half-open hour range [mStartTime, mEndTime), and the plus/minus buttons step every hour in that
 * range. Closing or confirming opens a confirmation popup. On acceptance the label goes to
 * preferences and changed rates are written over Bluetooth, and the view removes itself once the
 * device answers with error 0.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.i_Basal_Rate;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.changeprofile.p_ChangeProfile_ConfirmChange;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Listens for its own clicks, touches and long clicks. onClick dispatches by view id for the time
 * controls, title buttons and keypad overlay, onTouch drives repeated rate steps on plus/minus,
 * and onLongClick collapses the range to a single hour.
 */
public class v_Setting_BasalEdit extends _TitleBaseView implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener
{
    /**
     * Container that owns this view; each close path calls removeVisibleView on it and retries
     * until that returns true.
     */
    private _RootView mParentView = null;
    private View mRoot = null;

    private EditText etxt_label = null;

    private TextView txt_totalbasal_title = null;
    private TextView txt_totalbasal_value = null;
    private TextView txt_basalrate_title = null;
    private TextView txt_basalrate_value = null;

    private View img_basalrate_minus = null;
    private View img_basalrate_plus = null;

    private BasalBarchart basal_barchart = null;
    private View lay_time_start = null;
    private TextView txt_time_start = null;
    private View lay_time_end = null;
    private TextView txt_time_end = null;
    private View img_time_left = null;
    private View img_time_right = null;

    private View view_hidekeypad = null;

    /**
     * Hourly rates being edited, obtained from mViewData in initView; index i is hour i, and every
     * edit method requires exactly 24 entries and otherwise does nothing.
     */
    private ArrayList<Integer> mRateData = null;
    /**
     * Range start hour, kept in 0..23 by the arrow methods; with mEndTime it forms [mStartTime,
     * mEndTime), wrapping past midnight when start > end and covering all 24 hours when they are
     * equal.
     */
    private int mStartTime = 0;
    /**
     * Exclusive end hour, kept in 1..24; the default pair 0 and 1 selects only the first hour.
     */
    private int mEndTime = 1;
    /**
     * Set once a multi-hour range has been zeroed by the first plus/minus press; every range move
     * clears it, so the next press on a new multi-hour range zeroes it again and the rate reads
     * -.-- until then.
     */
    private boolean mIsBasalRateEdit = false;

    private vsd_Setting_BasalEdit mViewData = null;
    private String mCurrentTheme = null;

    /**
     * True when the confirm popup was opened by a close request (backAction) and false when opened
     * by the check button; a decline (state -1) leaves the screen only in the first case.
     */
    private boolean mIsBackAction = true;

    public v_Setting_BasalEdit(BaseActivity activity, _RootView sParentView)
    {
        super(activity);
        mParentView = sParentView;

        View _view = View.inflate(activity, R.layout.layout_setting_basaledit, null);
        // The inflated layout fills this view; every widget below is looked up inside
        // lay_rootview.
        addView(_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = _view.findViewById(R.id.lay_rootview);
        mRoot.setSoundEffectsEnabled(false);
        // Clicks on the root go to onClick, which has no branch for its id, so a tap on empty
        // space is absorbed without effect.
        mRoot.setOnClickListener(this);

        setTitle("");
        setTitleLeftBtnImage(R.drawable.btn_close);
        setOnTitleLeftBtnClick(this);

        setTitleRightBtnImage(R.drawable.icon_ck);
        // The check button stays hidden until setSaveMode finds a label or rate change.
        setTitleRightBtnVisible(View.INVISIBLE);
        setOnTitleRightBtnClick(this);

        etxt_label = (EditText) mRoot.findViewById(R.id.etxt_label);

        txt_totalbasal_title = (TextView) mRoot.findViewById(R.id.txt_tatalbasal_title);
        txt_totalbasal_value = (TextView) mRoot.findViewById(R.id.txt_tatalbasal_value);
        txt_basalrate_title = (TextView) mRoot.findViewById(R.id.txt_basalrate_title);
        txt_basalrate_value = (TextView) mRoot.findViewById(R.id.txt_basalrate_value);

        img_basalrate_minus = mRoot.findViewById(R.id.img_basalrate_minus);
        img_basalrate_plus = mRoot.findViewById(R.id.img_basalrate_plus);

        basal_barchart = (BasalBarchart) mRoot.findViewById(R.id.basal_barchart);
        lay_time_start = mRoot.findViewById(R.id.lay_time_start);
        txt_time_start = (TextView) mRoot.findViewById(R.id.txt_time_start);
        lay_time_end = mRoot.findViewById(R.id.lay_time_end);
        txt_time_end = (TextView) mRoot.findViewById(R.id.txt_time_end);
        img_time_left = mRoot.findViewById(R.id.img_time_left);
        img_time_right = mRoot.findViewById(R.id.img_time_right);

        view_hidekeypad = mRoot.findViewById(R.id.view_hidekeypad);

        // Plus/minus use onTouch for press-and-hold; because onTouch returns true it consumes the
        // events, so the click listeners set just below never fire for these two buttons.
        img_basalrate_minus.setOnTouchListener(this);
        img_basalrate_plus.setOnTouchListener(this);

        img_basalrate_minus.setOnClickListener(this);
        img_basalrate_plus.setOnClickListener(this);

        lay_time_start.setOnClickListener(this);
        lay_time_end.setOnClickListener(this);
        img_time_left.setOnClickListener(this);
        img_time_right.setOnClickListener(this);

        view_hidekeypad.setOnClickListener(this);

        // A long click that returns true suppresses the click that would otherwise follow on
        // release, so a long press on an arrow runs only the Long...Action method.
        img_time_left.setOnLongClickListener(this);
        img_time_right.setOnLongClickListener(this);

        etxt_label.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Debounces typing: setSaveMode runs once, 250 ms after the last keystroke,
                // instead of on every character.
                removeCallbacks(mLabelChangeRun);
                postDelayed(mLabelChangeRun, 250);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        ImageResUtil.changeImagePressed(img_basalrate_minus);
        ImageResUtil.changeImagePressed(img_basalrate_plus);
        ImageResUtil.changeImagePressed(img_time_left);
        ImageResUtil.changeImagePressed(img_time_right);

        // Detects the soft keyboard by comparing the visible window frame with the root view
        // height; while it is shown the view_hidekeypad overlay is visible, so a tap outside the
        // field reaches onClick and closes the keyboard.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);
                int screenHeight = getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: a root 2000 px high with r.bottom at 1200 gives 800, which exceeds 300,
                // so the keyboard counts as open.
                if (keypadHeight > screenHeight * 0.15)
                { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    view_hidekeypad.setVisibility(VISIBLE);
                }
                else
                {
                    // keyboard is closed
                    view_hidekeypad.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    public void initView()
    {
        mViewData = null;
        // instanceof is false for null, so a missing or wrong-type mSetObject leaves mViewData
        // null.
        if (mSetObject != null && mSetObject instanceof vsd_Setting_BasalEdit)
        {
            mViewData = (vsd_Setting_BasalEdit) mSetObject;
        }

        // Theme colors are applied before the null check below.
        onUpdateUI();

        mIsRemoveView = false;

        if (mViewData == null)
        {
            backAction();
            return;
        }

        // Profile numbers 0, 1 and 2 each get their own title string; any other number shares the
        // last one.
        switch (mViewData.mProfileNumber)
        {
            case 0:
                setTitle(R.string.str_215);
                break;
            case 1:
                setTitle(R.string.str_216);
                break;
            case 2:
                setTitle(R.string.str_217);
                break;
            default:
                setTitle(R.string.str_218);
                break;
        }

        String macAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
        // Labels are stored per connected device address and per profile number, so each device
        // keeps its own label for the same profile; an empty stored label is shown like a missing
        // one.
        String labelName = PrefUtil.getInstance(mContext).getString("PREF_KEY_BASAL_LABEL_NAME_" + macAddress + "_" + mViewData.mProfileNumber, null);
        if (labelName != null && !labelName.equals(""))
        {
            etxt_label.setText(labelName);
        }
        else
        {
            etxt_label.setText("");
        }

        mRateData = mViewData.mBasalRateData.getRateArray();

        // Both endpoint selectors start cleared; since setSelected(false) runs just before, each
        // isSelected check here takes the black-text branch.
        lay_time_start.setSelected(false);
        if (lay_time_start.isSelected())
        {
            txt_time_start.setTextColor(0xFF00A0E9);
        }
        else
        {
            txt_time_start.setTextColor(0xFF000000);
        }

        lay_time_end.setSelected(false);
        if (lay_time_end.isSelected())
        {
            txt_time_end.setTextColor(0xFF00A0E9);
        }
        else
        {
            txt_time_end.setTextColor(0xFF000000);
        }

        // The range starts at the first hour, shown as 00 to 01.
        mStartTime = 0;
        mEndTime = 1;

        viewInvalidate();
    }

    @Override
    public void onUpdateUI()
    {
        super.onUpdateUI();

        String tmp_PrefTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

        if (mCurrentTheme == null || !mCurrentTheme.equals(tmp_PrefTheme))
        {
            etxt_label.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txt_totalbasal_title.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txt_basalrate_title.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

            basal_barchart.setMainColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Graph));
        }
    }

    @Override
    public void onClick(View v)
    {
        int i = v.getId();
        if (i == R.id.lay_time_start)
        {
            // Tapping an endpoint toggles it; if that leaves both selected, both are cleared, so
            // through this handler at most one endpoint is selected and the arrows then move only
            // that endpoint.
            lay_time_start.setSelected(!lay_time_start.isSelected());

            if (lay_time_start.isSelected() && lay_time_end.isSelected())
            {
                lay_time_start.setSelected(false);
                lay_time_end.setSelected(false);
                txt_time_start.setTextColor(0xFF000000);
                txt_time_end.setTextColor(0xFF000000);
            }
            else if (lay_time_start.isSelected())
            {
                txt_time_start.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            }
            else
            {
                txt_time_start.setTextColor(0xFF000000);
            }
        }
        else if (i == R.id.lay_time_end)
        {
            lay_time_end.setSelected(!lay_time_end.isSelected());

            if (lay_time_start.isSelected() && lay_time_end.isSelected())
            {
                lay_time_start.setSelected(false);
                lay_time_end.setSelected(false);
                txt_time_start.setTextColor(0xFF000000);
                txt_time_end.setTextColor(0xFF000000);
            }
            else if (lay_time_end.isSelected())
            {
                txt_time_end.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            }
            else
            {
                txt_time_end.setTextColor(0xFF000000);
            }
        }
        else if (i == R.id.img_time_left)
        {
            btnSelectTimeLeftAction();
        }
        else if (i == R.id.img_time_right)
        {
            btnSelectTimeRightAction();
        }
        else if (i == R.id.img_titlebase_left)
        {
            backAction();
        }
        else if (i == R.id.img_titlebase_right)
        {
            // Marks this as a confirm rather than a close, so declining the popup keeps the editor
            // open.
            mIsBackAction = false;

            CommonUtil.hideKeyboard(mContext, etxt_label);

            // currentPacket carries the stored rates from getBasalRate and changePacket the edited
            // ones from getRate, both for the edited profile, and the popup receives both along
            // with the current label text.
            DanaR_Packet_Basal_Set_Profile_Basal_Rate currentPacket = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(mViewData.mProfileNumber, mViewData.mBasalRateData.getBasalRate());
            DanaR_Packet_Basal_Set_Profile_Basal_Rate changePacket = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(mViewData.mProfileNumber, getRate());

            // The popup's result comes back through mPopupActionListener under the id SaveConfirm.
            p_ChangeProfile_ConfirmChange.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_220), true, currentPacket, etxt_label.getText().toString(), changePacket, mIsBackAction);
        }
        else if (i == R.id.view_hidekeypad)
        {
            CommonUtil.hideKeyboard(mContext, etxt_label);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // getView keeps a second finger-down from starting another repeat loop while a button
            // is already held.
            if (getView == null)
            {
                getView = v;
                onValIncrease();

                mHandler.removeCallbacks(mUpdateTask);
                mHandler.postDelayed(mUpdateTask, 300);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            getView = null;
            mHandler.removeCallbacks(mUpdateTask);
        }

        return true;
    }

    /**
     * Handler on the thread that created the view, used only for the repeat timer.
     */
    private Handler mHandler = new Handler();
    /**
     * Button currently held, or null; mUpdateTask and onValIncrease stop acting once it is null.
     */
    private View getView = null;
    private Runnable mUpdateTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (getView != null)
            {
                onValIncrease();

                // Reschedules itself; holding for 1 s gives the first step plus 8 repeats (at 300
                // ms, then every 100 ms up to 1000 ms).
                mHandler.postDelayed(mUpdateTask, 100);
            }
        }
    };

    @Override
    public boolean onLongClick(View v)
    {
        int i = v.getId();
        if (i == R.id.img_time_left)
        {
            LongTimeLeftAction();
        }
        else if (i == R.id.img_time_right)
        {
            LongTimeRightAction();
        }

        return true;
    }

    private void onValIncrease()
    {
        if (getView != null)
        {
            int i = getView.getId();
            if (i == R.id.img_basalrate_minus)
            {
                minusRate();
            }
            else if (i == R.id.img_basalrate_plus)
            {
                plusRate();
            }

            viewInvalidate();
        }
    }

    private void backAction()
    {
        mIsBackAction = true;

        String macAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
        String labelName = PrefUtil.getInstance(mContext).getString("PREF_KEY_BASAL_LABEL_NAME_" + macAddress + "_" + mViewData.mProfileNumber, null);
        boolean isSaveLabel;
        // A missing stored label compares as empty, so leaving the field empty on an unlabeled
        // profile does not count as a change.
        if (!CommonUtil.stringEquals(labelName == null ? "" : labelName, etxt_label.getText().toString()))
        {
            isSaveLabel = true;
        }
        else
        {
            isSaveLabel = false;
        }

        boolean isChangeRate = checkChangeRate();

        if (isSaveLabel || isChangeRate)
        {
            CommonUtil.hideKeyboard(mContext, etxt_label);

            DanaR_Packet_Basal_Set_Profile_Basal_Rate currentPacket = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(mViewData.mProfileNumber, mViewData.mBasalRateData.getBasalRate());
            DanaR_Packet_Basal_Set_Profile_Basal_Rate changePacket = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(mViewData.mProfileNumber, getRate());

            p_ChangeProfile_ConfirmChange.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_220), true, currentPacket, etxt_label.getText().toString(), changePacket, mIsBackAction);
        }
        else
        {
            if (!mIsRemoveView)
            {
                mIsRemoveView = true;

                // removeVisibleView is retried every 100 ms until it reports success;
                // mIsRemoveView keeps a second close from starting another retry loop.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!mParentView.removeVisibleView())
                        {
                            postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        backAction();
        return true;
    }

    private void setSaveMode()
    {
        String macAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
        String labelName = PrefUtil.getInstance(mContext).getString("PREF_KEY_BASAL_LABEL_NAME_" + macAddress + "_" + mViewData.mProfileNumber, null);
        boolean isSaveLabel;
        if (!CommonUtil.stringEquals(labelName == null ? "" : labelName, etxt_label.getText().toString()))
        {
            isSaveLabel = true;
        }
        else
        {
            isSaveLabel = false;
        }

        boolean isChangeRate = checkChangeRate();

        if (isSaveLabel || isChangeRate)
        {
            showTitleRightBtnWithFade();
        }
        else
        {
            setTitleRightBtnVisible(View.INVISIBLE);
        }
    }

    private void btnSelectTimeLeftAction()
    {
        if (lay_time_start.isSelected() && lay_time_end.isSelected())
        {
            mStartTime = mStartTime - 1;
            if (mStartTime < 0)
            {
                mStartTime = 23;
            }
            mEndTime = mEndTime - 1;
            if (mEndTime < 1)
            {
                mEndTime = 24;
            }
        }
        else if (lay_time_start.isSelected())
        {
            mStartTime = mStartTime - 1;
            if (mStartTime < 0)
            {
                mStartTime = 23;
            }
        }
        else if (lay_time_end.isSelected())
        {
            mEndTime = mEndTime - 1;
            if (mEndTime < 1)
            {
                mEndTime = 24;
            }
        }
        else
        {
            mStartTime = mStartTime - 1;
            if (mStartTime < 0)
            {
                mStartTime = 23;
            }
            mEndTime = mEndTime - 1;
            if (mEndTime < 1)
            {
                mEndTime = 24;
            }
        }

        // Any range move ends the current edit, so the next plus/minus on a multi-hour range
        // zeroes it first.
        mIsBasalRateEdit = false;

        viewInvalidate();
    }

    private void btnSelectTimeRightAction()
    {
        if (lay_time_start.isSelected() && lay_time_end.isSelected())
        {
            mEndTime = mEndTime + 1;
            if (mEndTime > 24)
            {
                mEndTime = 1;
            }
            mStartTime = mStartTime + 1;
            if (mStartTime > 23)
            {
                mStartTime = 0;
            }
        }
        else if (lay_time_start.isSelected())
        {
            mStartTime = mStartTime + 1;
            if (mStartTime > 23)
            {
                mStartTime = 0;
            }
        }
        else if (lay_time_end.isSelected())
        {
            mEndTime = mEndTime + 1;
            if (mEndTime > 24)
            {
                mEndTime = 1;
            }
        }
        else
        {
            mEndTime = mEndTime + 1;
            if (mEndTime > 24)
            {
                mEndTime = 1;
            }
            mStartTime = mStartTime + 1;
            if (mStartTime > 23)
            {
                mStartTime = 0;
            }
        }

        mIsBasalRateEdit = false;

        viewInvalidate();
    }

    private void LongTimeLeftAction()
    {
        lay_time_start.setSelected(false);
        lay_time_end.setSelected(false);
        txt_time_start.setTextColor(0xFF000000);
        txt_time_end.setTextColor(0xFF000000);

        mEndTime = mStartTime;
        if (mEndTime < 1)
        {
            mEndTime = 24;
        }
        mStartTime = mStartTime - 1;
        if (mStartTime < 0)
        {
            mStartTime = 23;
        }

        mIsBasalRateEdit = false;

        viewInvalidate();
    }

    private void LongTimeRightAction()
    {
        lay_time_start.setSelected(false);
        lay_time_end.setSelected(false);
        txt_time_start.setTextColor(0xFF000000);
        txt_time_end.setTextColor(0xFF000000);

        mStartTime = mEndTime;
        if (mStartTime > 23)
        {
            mStartTime = 0;
        }
        mEndTime = mEndTime + 1;
        if (mEndTime > 24)
        {
            mEndTime = 1;
        }

        mIsBasalRateEdit = false;

        viewInvalidate();
    }

    private void viewInvalidate()
    {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DecimalFormat decimalFormat2 = new DecimalFormat("00");

        // Rates are integers in hundredths: a total of 1234 shows as 12.34.
        txt_totalbasal_value.setText(decimalFormat.format((double) getTotalRate() / 100));

        // A multi-hour range not yet edited shows -.-- instead of a value; after the first
        // plus/minus zeroes it, every hour in the range steps together and the average shown is
        // their common value.
        if (isMultipleSelected() && !mIsBasalRateEdit)
        {
            txt_basalrate_value.setText("-.--");
        }
        else
        {
            // For a single hour this is that hour's rate; the average uses integer division.
            txt_basalrate_value.setText(decimalFormat.format((double) getAverageWithStart(mStartTime, mEndTime) / 100));
        }

        txt_time_start.setText(decimalFormat2.format(mStartTime));
        txt_time_end.setText(decimalFormat2.format(mEndTime));

        basal_barchart.changeDataWithRateArray(mRateData, mStartTime, mEndTime);

        setSaveMode();
    }

    private int getTotalRate()
    {
        int sum = 0;
        if (mRateData != null && mRateData.size() == 24)
        {
            for (int i = 0; i < 24; i++)
            {
                sum += mRateData.get(i);
            }
        }

        return sum;
    }

    private int getSumWithStart(int startValue, int endValue)
    {
        int sum = 0;
        if (mRateData != null && mRateData.size() == 24)
        {
            for (int i = 0; i < 24; i++)
            {
                if (startValue == endValue)
                {
                    sum += mRateData.get(i);
                }
                else if (startValue > endValue)
                {
                    if (startValue <= i || i < endValue)
                    {
                        sum += mRateData.get(i);
                    }
                }
                else
                {
                    if (startValue <= i && i < endValue)
                    {
                        sum += mRateData.get(i);
                    }
                }
            }
        }

        return sum;
    }

    private int getAverageWithStart(int startValue, int endValue)
    {
        int sum = 0;
        int count = 0;
        int average = 0;
        if (mRateData != null && mRateData.size() == 24)
        {
            for (int i = 0; i < 24; i++)
            {
                if (startValue == endValue)
                {
                    sum += mRateData.get(i);
                    count++;
                }
                else if (startValue > endValue)
                {
                    if (startValue <= i || i < endValue)
                    {
                        sum += mRateData.get(i);
                        count++;
                    }
                }
                else
                {
                    if (startValue <= i && i < endValue)
                    {
                        sum += mRateData.get(i);
                        count++;
                    }
                }
            }

            average = sum / count;
        }

        return average;
    }

    private boolean isMultipleSelected()
    {
        return mStartTime == mEndTime || mStartTime > mEndTime || (mEndTime - mStartTime > 1);
    }

    /**
     * Zeroes the hours in [start, end), wrapping past midnight when start > end (start == end zeroes
     * all 24 hours), and marks the range as edited.
     */
    private void setBasalRateZero()
    {
        // With a missing or short list nothing is zeroed and mIsBasalRateEdit stays false, so the
        // next press tries the zeroing again.
        if (mRateData != null && mRateData.size() == 24)
        {
            for (int i = 0; i < mRateData.size(); i++)
            {
                // a start after the end means the range wraps past midnight
                boolean result = false;
                if (mStartTime == mEndTime)
                {
                    result = true;
                }
                else if (mStartTime > mEndTime)
                {
                    if (mStartTime <= i || i < mEndTime)
                    {
                        result = true;
                    }
                }
                else
                {
                    if (mStartTime <= i && i < mEndTime)
                    {
                        result = true;
                    }
                }

                if (result)
                {
                    mRateData.set(i, 0);
                }
            }

            mIsBasalRateEdit = true;
        }
    }

    private boolean checkChangeRate()
    {
        ArrayList<Integer> tmpRateArr = mViewData.mBasalRateData.getRateArray();
        if (mRateData != null && mRateData.size() == tmpRateArr.size())
        {
            for (int i = 0, count = mRateData.size(); i < count; i++)
            {
                if (!Objects.equals(mRateData.get(i), tmpRateArr.get(i)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void plusRate()
    {
        if (mRateData != null && mRateData.size() == 24)
        {
            if (isMultipleSelected() && !mIsBasalRateEdit)
            {
                setBasalRateZero();
            }
            else
            {
                for (int i = 0; i < 24; i++)
                {
                    boolean result = false;
                    if (mStartTime == mEndTime)
                    {
                        result = true;
                    }
                    else
                    {
                        if (mStartTime > mEndTime)
                        {
                            if (mStartTime <= i || i < mEndTime)
                            {
                                result = true;
                            }
                        }
                        else
                        {
                            if (mStartTime <= i && i < mEndTime)
                            {
                                result = true;
                            }
                        }
                    }

                    if (result)
                    {
                        // The result is capped at mMaxBasal, and a nonzero result below 4 is
                        // raised to 4, so values 1 to 3 are skipped. Example: with mIncBasal 1,
                        // stepping from 0 gives 1, which becomes 4.
                        int value = mRateData.get(i) + mViewData.mIncBasal;
                        if (value > mViewData.mMaxBasal)
                        {
                            value = mViewData.mMaxBasal;
                        }
                        else if (value != 0 && value < 4)
                        {
                            value = 4;
                        }
                        mRateData.set(i, value);
                    }
                }
            }
        }
    }

    private void minusRate()
    {
        if (mRateData != null && mRateData.size() == 24)
        {
            if (isMultipleSelected() && !mIsBasalRateEdit)
            {
                setBasalRateZero();
            }
            else
            {
                for (int i = 0; i < 24; i++)
                {
                    boolean result = false;
                    if (mStartTime == mEndTime)
                    {
                        result = true;
                    }
                    else
                    {
                        if (mStartTime > mEndTime)
                        {
                            if (mStartTime <= i || i < mEndTime)
                            {
                                result = true;
                            }
                        }
                        else
                        {
                            if (mStartTime <= i && i < mEndTime)
                            {
                                result = true;
                            }
                        }
                    }

                    if (result)
                    {
                        int value = mRateData.get(i) - mViewData.mIncBasal;
                        // Any result below 4, negatives included, becomes 0, so stepping down from
                        // 4 with an increment of 1 gives 0 rather than 3.
                        if (value < 4)
                        {
                            value = 0;
                        }
                        mRateData.set(i, value);
                    }
                }
            }
        }
    }

    private int[] getRate()
    {
        int[] rate = new int[mRateData.size()];
        for (int i = 0, count = mRateData.size(); i < count; i++)
        {
            rate[i] = mRateData.get(i);
        }

        return rate;
    }

    // PopupEvent

    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener()
    {
        @Override
        public void onPopupAction(int command, Object obj)
        {
            // Only results carrying PopupCloseBaseData are forwarded; the popup id inside selects
            // the handling in popupAction.
            if (obj != null && obj instanceof PopupCloseBaseData)
            {
                PopupCloseBaseData sData = (PopupCloseBaseData) obj;

                popupAction(command, sData.getPopupId(), sData);
            }
        }
    };

    private void popupAction(int command, String popupId, PopupCloseBaseData sData)
    {
        if (popupId == null || popupId.equals(""))
            return;

        if (popupId.equals("SaveConfirm"))
        {
            if (sData != null)
            {

                if (sData instanceof p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange)
                {
                    final p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange tData = (p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange) sData;

                    if (tData.getState() == 1)
                    {
                        String macAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                        String labelName = PrefUtil.getInstance(mContext).getString("PREF_KEY_BASAL_LABEL_NAME_" + macAddress + "_" + mViewData.mProfileNumber, null);
                        boolean isSaveLabel;
                        if (!CommonUtil.stringEquals(labelName, etxt_label.getText().toString()))
                        {
                            isSaveLabel = true;
                        }
                        else
                        {
                            isSaveLabel = false;
                        }


                        boolean isChangeRate = checkChangeRate();


                        if (isSaveLabel)
                        {
                            PrefUtil.getInstance(mContext).put("PREF_KEY_BASAL_LABEL_NAME_" + macAddress + "_" + mViewData.mProfileNumber, etxt_label.getText().toString());

                            // With no rate change there is no device round trip, so the caller is
                            // notified and the view removed here; with a rate change both happen
                            // in mBtCommListener after the device answers.
                            if (!isChangeRate)
                            {
                                changePreViewData();

                                if (!mIsRemoveView)
                                {
                                    mIsRemoveView = true;

                                    post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (!mParentView.removeVisibleView())
                                            {
                                                postDelayed(this, 100);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        if (isChangeRate)
                        {
                            // The listener is registered and the packet written only after the
                            // progress animation ends.
                            mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener()
                            {
                                @Override
                                public void onAnimationEnd()
                                {
                                    BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                                    // When the edited profile is the currently selected one, a
                                    // Set_Basal_Rate packet with the new rates is sent; otherwise
                                    // the change packet held by the popup result is written.
                                    if (mViewData.mSelProfileNumber == mViewData.mProfileNumber)
                                    {
                                        DanaR_Packet_Basal_Set_Basal_Rate sData = new DanaR_Packet_Basal_Set_Basal_Rate(getRate());
                                        BTCommUtil.getInstance(mContext).writeBTComm(sData);
                                    }
                                    else
                                    {
                                        BTCommUtil.getInstance(mContext).writeBTComm(tData.getmChangeData());
                                    }
                                }
                            });
                        }
                    }
                    else if (tData.getState() == -1)
                    {
                        // A decline after the check button keeps the editor open with its edits; a
                        // decline after a close request discards them by removing the view.
                        if (mIsBackAction)
                        {
                            if (!mIsRemoveView)
                            {
                                mIsRemoveView = true;

                                post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!mParentView.removeVisibleView())
                                        {
                                            postDelayed(this, 100);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits for the response to whichever set-rate packet popupAction sent. Error 0 notifies the
     * caller through changePreViewData and removes the view; any other error only hides the
     * progress and leaves the editor open with its edits.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener()
    {

        @Override
        public void onBTResponseData(final DanaR_Packet_Base sData)
        {
            if (sData != null && sData.isResponse())
            {
                if (sData instanceof DanaR_Packet_Basal_Set_Basal_Rate)
                {
                    DanaR_Packet_Basal_Set_Basal_Rate tData = (DanaR_Packet_Basal_Set_Basal_Rate) sData;

                    if (tData.getError() == 0)
                    {
                        changePreViewData();

                        // For Set_Basal_Rate the removal waits for the progress hide animation to
                        // end; the profile branch below removes right after starting the hide.
                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener()
                        {
                            @Override
                            public void onAnimationEnd()
                            {
                                if (!mIsRemoveView)
                                {
                                    mIsRemoveView = true;

                                    post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (!mParentView.removeVisibleView())
                                            {
                                                postDelayed(this, 100);
                                            }
                                        }
                                    });

                                }
                            }
                        });
                    }
                    else
                    {
                        mActivity.hideBTProgress(null);
                    }
                }
                else if (sData instanceof DanaR_Packet_Basal_Set_Profile_Basal_Rate)
                {
                    DanaR_Packet_Basal_Set_Profile_Basal_Rate tData = (DanaR_Packet_Basal_Set_Profile_Basal_Rate) sData;

                    if (tData.getError() == 0)
                    {
                        changePreViewData();
                        mActivity.hideBTProgress(null);

                        if (!mIsRemoveView)
                        {
                            mIsRemoveView = true;

                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!mParentView.removeVisibleView())
                                    {
                                        postDelayed(this, 100);
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        mActivity.hideBTProgress(null);
                    }
                }
            }
        }

        @Override
        public void onBTConnect(boolean isSocket, boolean isConnected, boolean isConnecting, boolean isError, BluetoothDevice mBluetoothDevice, boolean isBleMode)
        {
        }

    };

    /**
     * Guards the remove-retry loops so only one runs at a time; initView resets it to false.
     */
    private boolean mIsRemoveView = false;

    private Runnable mLabelChangeRun = new Runnable()
    {
        @Override
        public void run()
        {
            setSaveMode();
        }
    };

    private void changePreViewData()
    {
        if (mReturnData != null)
        {
            mReturnData.returnData(true);
        }
    }

    /**
     * Input passed in as mSetObject: the currently selected profile number, the profile being
     * edited, the per-hour maximum and step size in the same hundredths as the rates, and the
     * source of the stored rates. The enclosing view reads the private fields directly.
     */
    public static class vsd_Setting_BasalEdit
    {
        /**
         * Compared with mProfileNumber when saving to choose between the two set-rate packets.
         */
        private int mSelProfileNumber;
        private int mProfileNumber;
        private int mMaxBasal;
        private int mIncBasal;
        private i_Basal_Rate mBasalRateData;

        public vsd_Setting_BasalEdit(int sSelProfileNumber, int sProfileNumber, int sMaxBasal, int sIncBasal, i_Basal_Rate sBasalRateData)
        {
            mSelProfileNumber = sSelProfileNumber;
            mProfileNumber = sProfileNumber;
            mMaxBasal = sMaxBasal;
            mIncBasal = sIncBasal;
            mBasalRateData = sBasalRateData;
        }

        // Getter & Setter

        public void setmSelProfileNumber(int mSelProfileNumber)
        {
            this.mSelProfileNumber = mSelProfileNumber;
        }

        public int getmProfileNumber()
        {
            return mProfileNumber;
        }

        public void setmProfileNumber(int mProfileNumber)
        {
            this.mProfileNumber = mProfileNumber;
        }

        public void setmMaxBasal(int mMaxBasal)
        {
            this.mMaxBasal = mMaxBasal;
        }

        public void setmIncBasal(int mIncBasal)
        {
            this.mIncBasal = mIncBasal;
        }

        public void setmBasalRateData(i_Basal_Rate mBasalRateData)
        {
            this.mBasalRateData = mBasalRateData;
        }
    }
}
