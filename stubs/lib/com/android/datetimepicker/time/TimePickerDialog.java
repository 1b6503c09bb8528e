/*
 * Stand-in for the outside library com.android.datetimepicker (time picker dialog), which no
 * registry serves. Written from this project's callers only: the platform TimePicker and a header
 * in PickerFrameDialog's frame, coloured by the setters DanaUtil calls.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.datetimepicker.PickerFrameDialog;

import java.util.Locale;

/**
 * Unlike the library dialog, which draws a radial clock face where the hour and then the minute
 * are picked by touch and AM/PM by circles on the clock, this stub wraps the platform TimePicker
 * in its spinner form inside an otherwise empty RadialPickerLayout. It shows the time and an AM/PM
 * label in a header and calls OnTimeSetListener only from commit.
 */
public class TimePickerDialog extends PickerFrameDialog {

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

    /**
     * The library also offers a static newInstance that calls initialize for the caller; this stub
     * has none.
     */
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
    protected void addContent(Context context, LinearLayout root) {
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
    }

    @Override
    protected void commit() {
        commitFields(mPicker);
        mHour = mPicker.getCurrentHour();
        mMinute = mPicker.getCurrentMinute();
        if (mListener != null) {
            mListener.onTimeSet(mPickerLayout, mHour, mMinute);
        }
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
}
