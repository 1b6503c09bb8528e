/*
 * Inflates a titled numeric picker with a seek bar and minus/plus buttons, and keeps an integer
 * value inside [mMin, mMax] on a grid of mInc steps. Seek-bar progress is the step index (value -
 * mMin) / mInc, so every setter that touches the range or the step recomputes the bar's max and
 * progress. setValue clamps the value and refreshes the text through onValueUpdate. Holding a
 * button repeats the step through a Handler task. Changes from the buttons or the bar reach the
 * listener only through a short delayed post, which merges a burst into one callback carrying the
 * latest value. An optional string list turns the value into an index and shows the matching entry
 * instead of a number.
 */
package com.lormenix.anydana.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PopupUpDownController extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    private Context mContext = null;

    private TextView mTxtUpdownTitle = null;
    private TextView mTxtUpdownValue = null;
    private TextView mTxtUpdownValueUnit = null;
    private ImageView mImgUpdownMinus = null;
    private ImageView mImgUpdownPlus = null;

    private SeekBar seekbar_updown = null;

    /**
     * When non-empty, mValue is used as an index into this list, so the range must stay within its
     * bounds; setStringViewArray sets the range to 0..size-1.
     */
    private ArrayList<String> mStringViewArray = new ArrayList<>();
    private DecimalFormat mFormat = null;
    /**
     * Scales the stored integer before display, e.g. value 5 with factor 0.5 and format "0.0"
     * shows "2.5".
     */
    private double mFormatInc = 1;
    /**
     * Enables the tenfold step after a long hold; see onValIncrease.
     */
    private boolean mIsUpCount = false;
    private int mInc = 1;
    private int mMax = 100;
    private int mMin = 0;
    private int mValue = 0;

    private OnValueChangeListener mOnValueChangeListener = null;

    public interface OnValueChangeListener {
        public void onValueChangeListener(PopupUpDownController view, int val);
    }

    public PopupUpDownController(Context context) {
        super(context);
        init(context, null);
    }

    public PopupUpDownController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupUpDownController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupUpDownController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        mContext = context;

        View viewRoot = View.inflate(mContext, R.layout.widget_popup_updown, null);
        addView(viewRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT));

        mTxtUpdownTitle = (TextView) findViewById(R.id.txt_updown_title);
        mTxtUpdownValue = (TextView) findViewById(R.id.txt_updown_value);
        mTxtUpdownValueUnit = (TextView) findViewById(R.id.txt_updown_value_unit);
        mImgUpdownMinus = (ImageView) findViewById(R.id.img_updown_minus);
        mImgUpdownPlus = (ImageView) findViewById(R.id.img_updown_plus);

        seekbar_updown = (SeekBar) findViewById(R.id.seekbar_updown);
        seekbar_updown.setOnSeekBarChangeListener(this);

        mImgUpdownMinus.setOnTouchListener(this);
        mImgUpdownPlus.setOnTouchListener(this);

        if (attrs != null) {
            // Without attributes, the field defaults apply: range 0..100, step 1, value 0.
            TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.PopupUpDownController);
            if (ta != null) {
                setTitle(ta.getString(6));
                setValueUnit(ta.getString(8));

                setFormater(ta.getString(0));
                setFormatInc(ta.getFloat(1, 1));

                setIsUpCount(ta.getBoolean(3, false));
                // setInc runs before setMax and setMin so the bar length uses the final step, and
                // setValue comes last so it is clamped against the final range.
                setInc(ta.getInteger(2, 1));
                setMax(ta.getInteger(4, 100));
                setMin(ta.getInteger(5, 0));

                setValue(ta.getInteger(7, 0));

                ta.recycle();
            }
        }

        // swallow clicks so they don't reach views underneath
        setSoundEffectsEnabled(false);
        // Registering any listener also makes the view clickable, which is what lets it consume
        // the taps.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Tints the title and the thumb with idColor and picks the progress drawable from the stored
     * theme index 0 to 5; any other index keeps the current drawable. The background layer is then
     * swapped for the gray drawable, which needs the progress drawable to be a LayerDrawable.
     */
    public void setTheme(int idColor) {
        mTxtUpdownTitle.setTextColor(idColor);

        switch (PrefUtil.getInstance(mContext).getInt("PREF_KEY_THEME_INDEX", 0)) {
            case 0:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_blue));
                break;
            case 1:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_cyan));
                break;
            case 2:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_green));
                break;
            case 3:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_yellow));
                break;
            case 4:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_orange));
                break;
            case 5:
                seekbar_updown.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_pink));
                break;
        }
        ((LayerDrawable) seekbar_updown.getProgressDrawable()).setDrawableByLayerId(android.R.id.background, mContext.getResources().getDrawable(R.drawable.seekbar_bg_gray));

        seekbar_updown.getThumb().setColorFilter(idColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setTitle(int idString) {
        mTxtUpdownTitle.setText(idString);
    }

    public void setTitle(String title) {
        mTxtUpdownTitle.setText(title);
    }

    public void setValueUint(int idString) {
        mTxtUpdownValueUnit.setText(idString);
    }

    public void setValueUnit(String valueUnit) {
        mTxtUpdownValueUnit.setText(valueUnit);
    }

    public void setFormater(DecimalFormat format) {
        mFormat = format;
        onValueUpdate();
    }

    /**
     * A null or empty pattern clears the formatter, after which the raw scaled double is shown,
     * e.g. value 37 with factor 1 shows "37.0".
     */
    public void setFormater(String format) {
        if (format == null || format.equals("")) mFormat = null;
        else mFormat = new DecimalFormat(format);
        onValueUpdate();
    }

    public void setFormatInc(double formatInc) {
        mFormatInc = formatInc;
        onValueUpdate();
    }

    /**
     * Only read during a held-button step; nothing is redrawn here.
     */
    public void setIsUpCount(boolean mIsUpCount) {
        this.mIsUpCount = mIsUpCount;
    }

    /**
     * inc must be nonzero because it divides the range. With range 0..100 and inc 5 the bar max is
     * 20 and value 37 maps to progress 7. If the progress moves, onProgressChanged reports it back
     * and the value becomes 7*5+0 = 35.
     */
    public void setInc(int inc) {
        mInc = inc;

        seekbar_updown.setMax((mMax - mMin) / mInc);
        if (seekbar_updown.getProgress() != (mValue - mMin) / mInc)
            seekbar_updown.setProgress((mValue - mMin) / mInc);
    }

    /**
     * Recomputes the bar length, then re-clamps the current value against the new bound; the
     * listener is notified only if the bar's progress moves as a result.
     */
    public void setMax(int max) {
        mMax = max;

        seekbar_updown.setMax((mMax - mMin) / mInc);

        setValue(mValue);
    }

    public void setMin(int min) {
        mMin = min;

        seekbar_updown.setMax((mMax - mMin) / mInc);

        setValue(mValue);
    }

    /**
     * A null list becomes an empty one, which restores numeric display but leaves the range
     * unchanged. A non-empty list fixes the range to 0..size-1, so three entries give 0..2.
     */
    public void setStringViewArray(ArrayList<String> stringViewArray) {
        mStringViewArray = stringViewArray;

        if (mStringViewArray == null) mStringViewArray = new ArrayList<>();
        if (mStringViewArray.size() > 0) {
            setMax(mStringViewArray.size() - 1);
            setMin(0);

            setValue(mValue);
        }
    }

    /**
     * The progress check skips a redundant setProgress. Any real move makes the bar call
     * onProgressChanged, even for programmatic changes, which re-enters here with the step-aligned
     * value.
     */
    public void setValue(int value) {
        mValue = value;
        if (mValue > mMax) mValue = mMax;
        else if (mValue < mMin) mValue = mMin;

        if (seekbar_updown.getProgress() != (mValue - mMin) / mInc)
            seekbar_updown.setProgress((mValue - mMin) / mInc);

        onValueUpdate();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * With a list, mValue must be a valid index. Otherwise the value is multiplied by mFormatInc
     * and formatted when a formatter is set.
     */
    private void onValueUpdate() {
        if (mStringViewArray.size() > 0) mTxtUpdownValue.setText(mStringViewArray.get(mValue));
        else
            mTxtUpdownValue.setText(String.valueOf(mFormat != null ? mFormat.format(mValue * mFormatInc) : mValue * mFormatInc));
    }

    /**
     * Holds the button being pressed; while non-null, a press on the other button is ignored.
     */
    private View mPressedView = null;
    /**
     * Counts repeats of the hold task and is reset on every press and release.
     */
    private int mTouchCount = 0;
    private Handler mHandler = new Handler();
    // repeats the step while a button is held down
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once a release clears mPressedView.
            if (mPressedView != null) {
                onValIncrease();
                // Counted after the step, so with mIsUpCount the eleventh repeat is the first
                // large step, about 300 + 10×100 = 1300 ms into the hold.
                mTouchCount++;
                mHandler.postDelayed(mUpdateTask, 100);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // One step happens on press, then the repeat task runs after 300 ms and every 100 ms after
        // that; removeCallbacks first drops any task still queued.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mPressedView == null) {
                mPressedView = v;
                mTouchCount = 0;
                onValIncrease();
                mHandler.removeCallbacks(mUpdateTask);
                mHandler.postDelayed(mUpdateTask, 300);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Any release or cancel ends the hold, whichever button it comes from.
            mPressedView = null;
            mTouchCount = 0;
            mHandler.removeCallbacks(mUpdateTask);
        }
        // Returning true consumes the whole gesture, so UP and CANCEL are delivered here.
        return true;
    }

    /**
     * Steps the value for the held button, clamps it to the range and syncs the bar. With inc 1
     * and mIsUpCount set, the first eleven steps move by 1 and later ones by 10.
     */
    private void onValIncrease() {
        if (mPressedView == null) return;

        switch (mPressedView.getId()) {
            case R.id.img_updown_minus:
                if (mIsUpCount && mTouchCount >= 10) mValue -= mInc * 10;
                else mValue -= mInc;
                if (mValue < mMin) mValue = mMin;

                if (seekbar_updown.getProgress() != (mValue - mMin) / mInc)
                    seekbar_updown.setProgress((mValue - mMin) / mInc);
                break;
            case R.id.img_updown_plus:
                if (mIsUpCount && mTouchCount >= 10) mValue += mInc * 10;
                else mValue += mInc;
                if (mValue > mMax) mValue = mMax;

                if (seekbar_updown.getProgress() != (mValue - mMin) / mInc)
                    seekbar_updown.setProgress((mValue - mMin) / mInc);
                break;
        }

        onValueUpdate();

        // Reposting with a delay merges rapid steps. The listener gets one call with the latest
        // value once steps pause for 50 ms, which the 100 ms repeat interval allows after each
        // step.
        removeCallbacks(mValueChangeRun);
        postDelayed(mValueChangeRun, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the step index back to a value, e.g. progress 7 with inc 5 and min 0 gives 35.
        // fromUser is ignored, so programmatic progress changes also reach the listener.
        setValue(progress * mInc + mMin);

        removeCallbacks(mValueChangeRun);
        postDelayed(mValueChangeRun, 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Reads mValue when it runs, not when it is posted, so the listener sees the newest value.
     */
    private Runnable mValueChangeRun = new Runnable() {
        @Override
        public void run() {
            if (mOnValueChangeListener != null)
                mOnValueChangeListener.onValueChangeListener(PopupUpDownController.this, mValue);
        }
    };

}
