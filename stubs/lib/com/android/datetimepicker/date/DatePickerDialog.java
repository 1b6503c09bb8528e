/*
 * Stand-in for the outside library com.android.datetimepicker (date picker dialog), which no
 * registry serves. Written from this project's callers only: the platform DatePicker and a header
 * in PickerFrameDialog's frame, coloured by the setters DanaUtil calls.
 */
package com.android.datetimepicker.date;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.datetimepicker.PickerFrameDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Unlike the library dialog, which shows a month-by-month day grid and a scrollable year list,
 * this stub puts the platform DatePicker in its spinner form under a three-line header. It reports
 * the chosen date through OnDateSetListener only from commit.
 */
public class DatePickerDialog extends PickerFrameDialog {

    public interface OnDateSetListener {
        /** monthOfYear is 0-based, as in Calendar.MONTH. */
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;

    // colours (0 = not set, the platform default is kept)
    private int mTopWeekTextColor, mTopWeekBgColor;
    private int mTopDateBgColor, mTopDateTextColor;
    private int mDateTextColor, mDateSelectedColor, mDateTodayColor;
    private int mYearTextColor, mYearBgColor;

    private DatePicker mPicker;
    private TextView mTxtWeek;
    private TextView mTxtDate;
    private TextView mTxtYear;

    public DatePickerDialog() {
    }

    /**
     * The library also offers a static newInstance that calls initialize for the caller; this stub
     * has none, so callers construct the dialog and call initialize themselves.
     */
    public void initialize(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        mListener = listener;
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
    }

    public void setTopWeekColor(int textColor, int bgColor) {
        mTopWeekTextColor = textColor;
        mTopWeekBgColor = bgColor;
    }

    public void setTopDateColor(int bgColor, int textColor) {
        mTopDateBgColor = bgColor;
        mTopDateTextColor = textColor;
    }

    /**
     * The platform picker draws its own selection, so only the text colour reaches its fields;
     * the selected colour backs the header's date.
     */
    public void setDateColors(int textColor, int selectedColor, int todayColor) {
        mDateTextColor = textColor;
        mDateSelectedColor = selectedColor;
        mDateTodayColor = todayColor;
    }

    public void setYearColors(int textColor, int bgColor) {
        mYearTextColor = textColor;
        mYearBgColor = bgColor;
    }

    @Override
    protected void addContent(Context context, LinearLayout root) {
        // header: day of week, month and day, year
        mTxtWeek = headerText(context, 16, mTopWeekTextColor, mTopWeekBgColor);
        mTxtDate = headerText(context, 28, mTopDateTextColor, mTopDateBgColor != 0 ? mTopDateBgColor : mDateSelectedColor);
        mTxtYear = headerText(context, 18, mYearTextColor, mYearBgColor);
        root.addView(mTxtWeek);
        root.addView(mTxtDate);
        root.addView(mTxtYear);

        // 3-arg constructor without a style: the spinner form of the picker
        mPicker = new DatePicker(context, null, 0);
        mPicker.setCalendarViewShown(false);
        mPicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                updateHeader(year, monthOfYear, dayOfMonth);
            }
        });
        if (mPickerBgColor != 0) mPicker.setBackgroundColor(mPickerBgColor);
        if (mDateTextColor != 0) setTextColors(mPicker, mDateTextColor);
        root.addView(mPicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateHeader(mYear, mMonth, mDay);
    }

    @Override
    protected void commit() {
        commitFields(mPicker);
        mYear = mPicker.getYear();
        mMonth = mPicker.getMonth();
        mDay = mPicker.getDayOfMonth();
        if (mListener != null) {
            mListener.onDateSet(this, mYear, mMonth, mDay);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPicker = null;
        mTxtWeek = null;
        mTxtDate = null;
        mTxtYear = null;
    }

    private void updateHeader(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, monthOfYear, dayOfMonth);
        mTxtWeek.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime()));
        mTxtDate.setText(new SimpleDateFormat("MMM d", Locale.getDefault()).format(cal.getTime()));
        mTxtYear.setText(String.valueOf(year));
    }

    private static TextView headerText(Context context, int sizeSp, int textColor, int bgColor) {
        TextView txt = new TextView(context);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(sizeSp);
        txt.setPadding(0, 8, 0, 8);
        if (textColor != 0) txt.setTextColor(textColor);
        if (bgColor != 0) txt.setBackgroundColor(bgColor);
        return txt;
    }
}
