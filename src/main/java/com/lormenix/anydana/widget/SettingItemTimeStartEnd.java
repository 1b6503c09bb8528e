/*
 * Shows a settings row with a title, an on/off switch and a start–end time summary, plus a lower
 * panel with separate start and end time buttons that opens and closes along with the switch.
 * Times are kept in two Calendars, and only their hour and minute are used. Every time setter
 * refreshes the summary and the matching button, then reports all four values through the
 * listener. Tapping a time button opens a shared picker dialog, and its result comes back through
 * those same setters. onValueChanged decides whether the panel opens and whether tapping the row
 * toggles it, while viewSizeAni does the resizing and records the shown state.
 */
package com.lormenix.anydana.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.HeightResizeAnimation;
import com.belvivo.util.ImageResUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * ON/OFF Item
 */
public class SettingItemTimeStartEnd extends FrameLayout implements CustomSwitch.OnValueChangedListener, View.OnClickListener {

    /**
     * Used to inflate the layout and, in onClick, to reach the fragment manager, so it must be an
     * Activity by the time a time button is tapped.
     */
    private Context mContext = null;
    /**
     * Receives time, switch and panel-shown events; while null the events are dropped, which is
     * always the case for setters run inside init because a listener can only be attached after
     * construction.
     */
    private OnTimeAndSwitchChangeListener mOnTimeAndSwitchChangeListener = null;

    private View lay_item_root = null;
    private View lay_bg = null;
    private TextView txt_title = null;
    private TextView txt_time_start_end = null;
    private CustomSwitch switch_onoff = null;
    private TextView txt_time_start = null;
    private TextView txt_time_end = null;
    private View lay_time_start_end = null;

    /**
     * Only HOUR_OF_DAY and MINUTE are read; since Calendar is lenient by default an out-of-range
     * hour rolls over, e.g. setting hour 25 then reading it back gives 1.
     */
    private Calendar mStartTimeCal = Calendar.getInstance();
    private Calendar mEndTimeCal = Calendar.getInstance();

    private TimePickerDialog mTimePicker;

    /**
     * Records whether viewSizeAni last opened or closed the panel; it is set when an animation
     * starts, not when it ends.
     */
    private boolean isBottonShow = false;
    /**
     * Starts false and only the two-argument setChecked raises it; while false, turning the switch
     * on does not open the panel by itself.
     */
    private boolean isOpenBottom = false;

    /**
     * Pattern is AM/PM marker, 12-hour hour, then minute in the default locale; with an English
     * locale 13:05 formats as "PM 01:05" and 0:00 as "AM 12:00". One formatter is shared by every
     * instance.
     */
    private static final SimpleDateFormat DateFormat = new SimpleDateFormat("aa hh:mm");

    /**
     * Callback for time and switch changes.
     */
    public interface OnTimeAndSwitchChangeListener extends OnSettingBottomViewShowListener {

        /**
         * Start hour and minute, then end hour and minute, hours 0 to 23; all four are always sent
         * together even when only one changed.
         */
        void onTimeChange(int SH, int SM, int EH, int EM);

        void onSwitchChange(boolean isOn);
    }

    public SettingItemTimeStartEnd(Context context) {
        super(context);
        init(context, null);
    }

    public SettingItemTimeStartEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItemTimeStartEnd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingItemTimeStartEnd(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Initial method
     *
     * @param context context
     * @param attrs   Attribute Set
     */
    public void init(Context context, AttributeSet attrs) {

        mContext = context;

        // Inflated without a parent and then added, so this FrameLayout wraps the layout at full
        // width and content height.
        final View rootView = View.inflate(mContext, R.layout.widget_setting_item_time_start_end, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(rootView, params);

        lay_item_root = rootView.findViewById(R.id.lay_item_root);
        lay_bg = rootView.findViewById(R.id.lay_bg);

        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        txt_time_start_end = (TextView) rootView.findViewById(R.id.txt_time_start_end);
        switch_onoff = (CustomSwitch) rootView.findViewById(R.id.switch_onoff);
        txt_time_start = (TextView) rootView.findViewById(R.id.txt_time_start);
        txt_time_end = (TextView) rootView.findViewById(R.id.txt_time_end);
        lay_time_start_end = rootView.findViewById(R.id.lay_time_start_end);

        switch_onoff.setOnValueChangedListener(this);
        txt_time_start.setOnClickListener(this);
        txt_time_end.setOnClickListener(this);

        // Both calendars start at 1970-01-01 00:00 in the default time zone and only their hour
        // and minute are changed afterwards. Until a value is set, the getters return 0:00.
        mStartTimeCal.clear();
        mEndTimeCal.clear();

        // Gives the row and both time buttons a pressed-state background.
        ImageResUtil.changeBackgroundPressed(lay_bg);
        ImageResUtil.changeBackgroundPressed(txt_time_start);
        ImageResUtil.changeBackgroundPressed(txt_time_end);


        //XML 에서 설정한 값을 적용한다.
        if (attrs != null) {
            // The styleable is read by position: index 5 is the title, 3 and 4 the start hour and
            // minute, 0 and 1 the end hour and minute, each defaulting to 0.
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTimeStartEnd);
            if (a != null) {
                setTitle(a.getString(5));

                // Each setter also refreshes the texts, so after init the summary and buttons show
                // the XML times, or "AM 12:00" style midnight when none are given.
                setStartTimeHour(a.getInteger(3, 0));
                setStartTimeMin(a.getInteger(4, 0));
                setEndTimeHour(a.getInteger(0, 0));
                setEndTimeMin(a.getInteger(1, 0));
                a.recycle();
            }
        }

    }

    /**
     * set Listener
     *
     * @param mOnTimeAndSwitchChangeListener OnTimeAndSwitchChangeListener
     */
    public void setOnTimeAndSwitchChangeListener(OnTimeAndSwitchChangeListener mOnTimeAndSwitchChangeListener) {
        this.mOnTimeAndSwitchChangeListener = mOnTimeAndSwitchChangeListener;
    }

    /**
     * One color goes to all time texts and the switch; the title keeps its own color.
     */
    public void setTheme(int themeColor){
        txt_time_start_end.setTextColor(themeColor);
        txt_time_start.setTextColor(themeColor);
        txt_time_end.setTextColor(themeColor);
        switch_onoff.setTheme(themeColor);
    }

    /**
     * 타이틀 설정
     *
     * @param title Title
     */
    public void setTitle(String title) {
        txt_title.setText(title);
    }

    /**
     * On Off 켜져있는지 체크
     *
     * @return true: On, false: Off
     */
    public boolean isChecked() {
        return switch_onoff.isChecked();
    }

    /**
     * On Off 상태 셋팅
     *
     * @param isChecked true: On, false: Off
     */
    public void setChecked(boolean isChecked) {
        // Always animates and leaves isOpenBottom unchanged.
        switch_onoff.setChecked(isChecked, true);
    }

    /**
     * On Off 상태 셋팅
     *
     * @param isChecked true: On, false: Off
     * @param isAni     애니메이션 처리 여부
     */
    public void setChecked(boolean isChecked, boolean isAni) {
        switch_onoff.setChecked(isChecked, isAni);
        // Raised after the switch call, so it affects later onValueChanged calls but not any the
        // switch may make during this call.
        isOpenBottom = true;
    }

    /**
     * 시작 시간(시) 가져오기
     *
     * @return Start Time hour
     */
    public int getStartTimeHour() {
        return mStartTimeCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 시작 시간(분) 가져오기
     *
     * @return Start Time Min
     */
    public int getStartTimeMin() {
        return mStartTimeCal.get(Calendar.MINUTE);
    }

    /**
     * 시작 시간 셋팅
     *
     * @param hour   시
     * @param minute 분
     */
    public void setStartTime(int hour, int minute) {
        // Both fields are set before the texts are rebuilt, so the texts and the callback see the
        // new value.
        mStartTimeCal.set(Calendar.HOUR_OF_DAY, hour);
        mStartTimeCal.set(Calendar.MINUTE, minute);

        // The summary resource takes two format arguments, start then end, so it is rebuilt from
        // both calendars even when only one changed.
        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_start.setText(DateFormat.format(mStartTimeCal.getTime()));


        // Fires even when the new value equals the old one.
        sendTimeChangeListener();
    }

    /**
     * 시작 시간(시) 셋팅
     *
     * @param hour 시
     */
    public void setStartTimeHour(int hour) {
        // Only the hour changes and the minute is kept; the refresh is the same as in
        // setStartTime.
        mStartTimeCal.set(Calendar.HOUR_OF_DAY, hour);

        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_start.setText(DateFormat.format(mStartTimeCal.getTime()));

        sendTimeChangeListener();
    }

    /**
     * 시작 시간(분) 셋팅
     *
     * @param minute 분
     */
    public void setStartTimeMin(int minute) {
        mStartTimeCal.set(Calendar.MINUTE, minute);

        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_start.setText(DateFormat.format(mStartTimeCal.getTime()));

        sendTimeChangeListener();
    }

    /**
     * 종료 시간(시) 가져오기
     *
     * @return End Time hour
     */
    public int getEndTimeHour() {
        return mEndTimeCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 종료 시간(분) 가져오기
     *
     * @return End Time min
     */
    public int getEndTimeMin() {
        return mEndTimeCal.get(Calendar.MINUTE);
    }

    /**
     * 종료 시간 셋팅
     *
     * @param hour   시
     * @param minute 분
     */
    public void setEndTime(int hour, int minute) {
        // Mirrors setStartTime but refreshes the end button instead of the start one.
        mEndTimeCal.set(Calendar.HOUR_OF_DAY, hour);
        mEndTimeCal.set(Calendar.MINUTE, minute);

        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_end.setText(DateFormat.format(mEndTimeCal.getTime()));

        sendTimeChangeListener();
    }

    /**
     * 종료 시간(시) 셋팅
     *
     * @param hour 시
     */
    public void setEndTimeHour(int hour) {
        mEndTimeCal.set(Calendar.HOUR_OF_DAY, hour);

        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_end.setText(DateFormat.format(mEndTimeCal.getTime()));

        sendTimeChangeListener();
    }

    /**
     * 종료 시간(분) 셋팅
     *
     * @param minute 분
     */
    public void setEndTimeMin(int minute) {
        mEndTimeCal.set(Calendar.MINUTE, minute);

        txt_time_start_end.setText(getResources().getString(R.string.str_168,
                DateFormat.format(mStartTimeCal.getTime()),
                DateFormat.format(mEndTimeCal.getTime())));
        txt_time_end.setText(DateFormat.format(mEndTimeCal.getTime()));

        sendTimeChangeListener();
    }

    /**
     * OnTimeAndSwitchChangeListener 호출
     */
    private void sendTimeChangeListener() {
        if (mOnTimeAndSwitchChangeListener != null) {
            mOnTimeAndSwitchChangeListener.onTimeChange(mStartTimeCal.get(Calendar.HOUR_OF_DAY), mStartTimeCal.get(Calendar.MINUTE), mEndTimeCal.get(Calendar.HOUR_OF_DAY), mEndTimeCal.get(Calendar.MINUTE));
        }
    }

    @Override
    public void onValueChanged(boolean isOn) {

        // The listener hears the new state before the panel reacts.
        if (mOnTimeAndSwitchChangeListener != null) {
            mOnTimeAndSwitchChangeListener.onSwitchChange(isOn);
        }

        if (isOn) {
            // Opens automatically only once isOpenBottom has been raised; otherwise the user must
            // tap the row.
            if (isOpenBottom) {
                viewSizeAni(true);
            }

            // While on, each row tap flips the panel, opening it when hidden and closing it when
            // visible; a fresh listener replaces the old one every time the switch turns on.
            lay_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewSizeAni(!(lay_time_start_end.getVisibility() == View.VISIBLE));
                }
            });

        } else {
            // Collapses only when visible, so an already closed panel is not animated down from
            // full height.
            if (lay_time_start_end.getVisibility() == View.VISIBLE) {
                viewSizeAni(false);
            }
            lay_bg.setOnClickListener(null);
            // Clearing the listener does not clear the clickable flag that setOnClickListener
            // turned on, so it is reset here to stop the row reacting to presses.
            lay_bg.setClickable(false);
        }
    }

    /**
     * Boxed copy of isBottonShow, true after the last viewSizeAni call opened the panel.
     */
    public Boolean getBottomShow() {
        return isBottonShow;
    }

    /**
     * 하단 뷰 보여지게 하기
     * @param isAni 애니메이션 처리여부
     */
    public void bottomViewShow(boolean isAni) {
        // Lets callers skip the animation, which the switch path never does.
        viewSizeAni(true, isAni);
    }

    /**
     * 하단 뷰 숨기기
     * @param isAni 애니메이션 처리여부
     */
    public void bottomViewHide(boolean isAni) {
        viewSizeAni(false, isAni);
    }

    /**
     * 하단 뷰 애니메이션 처리
     *
     * @param isOpen 보일지 숨길지 여부
     */
    private void viewSizeAni(boolean isOpen) {
        viewSizeAni(isOpen, true);
    }

    /**
     * 하단 뷰 애니메이션 처리
     *
     * @param isOpen 보일지 숨길지 여부
     * @param isAni  애니메이션 처리 여부
     */
    private void viewSizeAni(boolean isOpen, boolean isAni) {
        // The collapsed height is the first dimension and the expanded height adds the second, so
        // the row grows from top to top + bottom pixels.
        int top = getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
        int bottom = getResources().getDimensionPixelSize(R.dimen.xxh_258pixels);
        long duration = 250L;

        if (isAni) {
            if (isOpen) {
                isBottonShow = true;

                // Made visible before the row grows, so the panel content is revealed as the
                // height increases.
                lay_time_start_end.setVisibility(View.VISIBLE);

                Animation anim = new HeightResizeAnimation(lay_item_root, duration, top, top + bottom);
                lay_item_root.startAnimation(anim);

                if (mOnTimeAndSwitchChangeListener != null) {
                    // Only opening notifies the listener; closing sends nothing.
                    mOnTimeAndSwitchChangeListener.OnBottomViewShow(this);
                }

            } else {
                isBottonShow = false;

                // Kept visible while the row shrinks and hidden only in onAnimationEnd, so the
                // content does not vanish before the row has collapsed.
                lay_time_start_end.setVisibility(View.VISIBLE);

                Animation anim = new HeightResizeAnimation(lay_item_root, duration, top + bottom, top);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        lay_time_start_end.setVisibility(View.GONE);
                    }
                });
                lay_item_root.startAnimation(anim);
            }
        } else { // no animation version
            if (isOpen) {
                isBottonShow = true;
                lay_time_start_end.setVisibility(View.VISIBLE);
                // Without animation the height is written straight into the layout params and
                // applied by requestLayout.
                lay_item_root.getLayoutParams().height = top + bottom;
                lay_item_root.requestLayout();

                if (mOnTimeAndSwitchChangeListener != null) {
                    mOnTimeAndSwitchChangeListener.OnBottomViewShow(this);
                }

            } else {
                isBottonShow = false;
                lay_time_start_end.setVisibility(View.GONE);
                lay_item_root.getLayoutParams().height = top;
                lay_item_root.requestLayout();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share one picker; initialize reloads its callback and starting time on each
        // tap, so the dialog reflects whichever button was pressed.
        switch (v.getId()) {
            case R.id.txt_time_start:
                if (mTimePicker == null) {
                    mTimePicker = new TimePickerDialog();
                }
                // Starts from the current start time; false is the picker's 24-hour-mode flag,
                // matching the 12-hour display format.
                mTimePicker.initialize(mStartTimeListener, getStartTimeHour(), getStartTimeMin(), false);
                DanaUtil.setTimePickerColor(mContext, mTimePicker);
                // The cast requires the view's context to be an Activity; any other context throws
                // ClassCastException here.
                mTimePicker.show(((Activity) mContext).getFragmentManager(), "START_TIME");
                break;
            case R.id.txt_time_end:
                if (mTimePicker == null) {
                    mTimePicker = new TimePickerDialog();
                }
                mTimePicker.initialize(mEndTimeListener, getEndTimeHour(), getEndTimeMin(), false);
                DanaUtil.setTimePickerColor(mContext, mTimePicker);
                mTimePicker.show(((Activity) mContext).getFragmentManager(), "END_TIME");
                break;
        }
    }

    /**
     * Picker results go through setStartTime, so the texts update and onTimeChange fires just as
     * for a programmatic set.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            setStartTime(hourOfDay, minute);
        }
    };
    /**
     * Same path for the end time, through setEndTime.
     */
    private TimePickerDialog.OnTimeSetListener mEndTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            setEndTime(hourOfDay, minute);
        }
    };
}
