/*
 * Stand-in for the outside library com.android.datetimepicker (time picker dialog), which no
 * registry serves. Written from this project's callers only: a DialogFragment holding the
 * platform TimePicker, a header, and Cancel / OK buttons, coloured by the setters DanaUtil calls.
 */
package com.android.datetimepicker.time;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        /** hourOfDay is 0..23. */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mListener;
    private int mHour;
    private int mMinute;
    private boolean mIs24Hour;

    // colours (0 = not set, the platform default is kept)
    private int mTopTimeBgColor, mTopTimeTextColor;
    private int mDialogBgColor, mPickerBgColor, mOkBgColor, mCancelBgColor;
    private int mBottomTextColor;
    private int mAmPmCircleColor, mAmPmBgColor, mAmPmTextColor;
    private int mClockBgColor, mClockCenterColor;
    private int mClockNumColor, mClockInnerNumColor;
    private int mClockSelectorColor, mClockSelectedNumColor;

    private RadialPickerLayout mPickerLayout;
    private TimePicker mPicker;
    private TextView mTxtTime;
    private TextView mTxtAmPm;

    public TimePickerDialog() {
    }

    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        mListener = listener;
        mHour = hourOfDay;
        mMinute = minute;
        mIs24Hour = is24HourMode;
    }

    public void setTopTimeColor(int bgColor, int textColor) {
        mTopTimeBgColor = bgColor;
        mTopTimeTextColor = textColor;
    }

    /** dialog background, picker background, OK button background, Cancel button background */
    public void setBgColor(int dialogBgColor, int pickerBgColor, int okBgColor, int cancelBgColor) {
        mDialogBgColor = dialogBgColor;
        mPickerBgColor = pickerBgColor;
        mOkBgColor = okBgColor;
        mCancelBgColor = cancelBgColor;
    }

    public void setBottomTextColor(int textColor) {
        mBottomTextColor = textColor;
    }

    /** Applied to the header's AM/PM label: circle colour behind it and its text colour. */
    public void setAmPmCirCleColor(int circleColor, int bgColor, int textColor) {
        mAmPmCircleColor = circleColor;
        mAmPmBgColor = bgColor;
        mAmPmTextColor = textColor;
    }

    /** The first colour backs the picker; the platform picker has no separate centre. */
    public void setClockBgColor(int bgColor, int centerColor) {
        mClockBgColor = bgColor;
        mClockCenterColor = centerColor;
    }

    /** The first colour is given to the picker's number fields. */
    public void setClockNumColor(int numColor, int innerNumColor) {
        mClockNumColor = numColor;
        mClockInnerNumColor = innerNumColor;
    }

    /** Stored only: the platform picker draws its own selector. */
    public void setClockSelectorColors(int selectorColor, int selectedNumColor) {
        mClockSelectorColor = selectorColor;
        mClockSelectedNumColor = selectedNumColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Context context = getActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mDialogBgColor != 0) root.setBackgroundColor(mDialogBgColor);

        // header: time and AM/PM
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        if (mTopTimeBgColor != 0) header.setBackgroundColor(mTopTimeBgColor);
        mTxtTime = new TextView(context);
        mTxtTime.setTextSize(32);
        if (mTopTimeTextColor != 0) mTxtTime.setTextColor(mTopTimeTextColor);
        mTxtAmPm = new TextView(context);
        mTxtAmPm.setTextSize(16);
        mTxtAmPm.setPadding(16, 8, 16, 8);
        if (mAmPmTextColor != 0) mTxtAmPm.setTextColor(mAmPmTextColor);
        if (mAmPmCircleColor != 0) mTxtAmPm.setBackgroundColor(mAmPmCircleColor);
        header.addView(mTxtTime);
        header.addView(mTxtAmPm);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 3-arg constructor without a style: the spinner form of the picker
        mPickerLayout = new RadialPickerLayout(context);
        if (mPickerBgColor != 0) mPickerLayout.setBackgroundColor(mPickerBgColor);
        mPicker = new TimePicker(context, null, 0);
        mPicker.setIs24HourView(mIs24Hour);
        mPicker.setCurrentHour(mHour);
        mPicker.setCurrentMinute(mMinute);
        mPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateHeader(hourOfDay, minute);
            }
        });
        if (mClockBgColor != 0) mPicker.setBackgroundColor(mClockBgColor);
        if (mClockNumColor != 0) setTextColors(mPicker, mClockNumColor);
        mPickerLayout.addView(mPicker, new RadialPickerLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(mPickerLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateHeader(mHour, mMinute);

        // bottom buttons
        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        Button btnCancel = bottomButton(context, "Cancel", mCancelBgColor);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnOk = bottomButton(context, "OK", mOkBgColor);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commits a value typed into a spinner field
                mPicker.clearFocus();
                mHour = mPicker.getCurrentHour();
                mMinute = mPicker.getCurrentMinute();
                if (mListener != null) {
                    mListener.onTimeSet(mPickerLayout, mHour, mMinute);
                }
                dismiss();
            }
        });
        bottom.addView(btnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(btnOk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bottom);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPickerLayout = null;
        mPicker = null;
        mTxtTime = null;
        mTxtAmPm = null;
    }

    private void updateHeader(int hourOfDay, int minute) {
        if (mIs24Hour) {
            mTxtTime.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            mTxtAmPm.setVisibility(View.GONE);
        } else {
            int hour12 = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
            mTxtTime.setText(String.format(Locale.US, "%d:%02d", hour12, minute));
            mTxtAmPm.setText(hourOfDay < 12 ? "AM" : "PM");
            mTxtAmPm.setVisibility(View.VISIBLE);
        }
    }

    private Button bottomButton(Context context, String text, int bgColor) {
        Button btn = new Button(context);
        btn.setText(text);
        if (mBottomTextColor != 0) btn.setTextColor(mBottomTextColor);
        if (bgColor != 0) btn.setBackgroundColor(bgColor);
        return btn;
    }

    private static void setTextColors(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColors(group.getChildAt(i), color);
            }
        }
    }
}
