/*
 * Shows a settings row whose header holds a title and the formatted value and, when expanded, a
 * seek bar with subtract and add buttons. The value works as a clamped integer range with step
 * mInc. Progress is (value - mMin) / mInc, setValue clamps the value and syncs the bar, and
 * onValueUpdate rewrites the subtitle. Tapping the header toggles the slider panel by resizing
 * lay_item_root between two dimension heights, with or without animation, while isBottonShow
 * tracks the state. The listener hears about each progress change at once and about each
 * expansion.
 */
package com.lormenix.anydana.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.danar.util.HeightResizeAnimation;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class SettingItemSlider extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private Context mContext = null;

    /**
     * Resized root; its height switches between the header height and the header-plus-slider
     * height.
     */
    private View lay_item_root = null;
    private View lay_bg = null;
    private TextView txt_title = null;
    private TextView txt_subtitle = null;
    private ImageView img_arw = null;
    private View lay_slider = null;
    private ImageView img_subtract = null;
    private SeekBar seekbar_item = null;
    private ImageView img_add = null;

    private DecimalFormat mFormat = null;
    private double mFormatInc = 1;
    private int mInc = 1;
    private int mMax = 100;
    private int mMin = 0;
    private int mValue = 0;
    /**
     * Unit settings apply only on the next text refresh; neither setter redraws.
     */
    private boolean m_bShow_Unit = false;
    private String m_sUnit = "";
    /**
     * Set true on expansion and false as soon as a collapse starts; read through getbottomShow.
     */
    private boolean isBottonShow = false;

    private OnSettingSliderListener mSettingSliderListener = null;

    /**
     * Adds a progress callback to the expand callback inherited from
     * OnSettingBottomViewShowListener.
     */
    public interface OnSettingSliderListener extends OnSettingBottomViewShowListener {
        public void OnProgressValueChanged(int progress);
    }

    public SettingItemSlider(Context context) {
        super(context);
        init(context, null);
    }

    public SettingItemSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItemSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingItemSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        mContext = context;

        View viewRoot = View.inflate(mContext, R.layout.widget_setting_item_slider, null);
        addView(viewRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT));

        lay_item_root = viewRoot.findViewById(R.id.lay_item_root);
        lay_bg = viewRoot.findViewById(R.id.lay_bg);
        txt_title = (TextView) viewRoot.findViewById(R.id.txt_title);
        txt_subtitle = (TextView) viewRoot.findViewById(R.id.txt_subtitle);
        img_arw = (ImageView) viewRoot.findViewById(R.id.img_arw);
        lay_slider = viewRoot.findViewById(R.id.lay_slider);
        img_subtract = (ImageView) viewRoot.findViewById(R.id.img_subtract);
        seekbar_item = (SeekBar) viewRoot.findViewById(R.id.seekbar_item);
        img_add = (ImageView) viewRoot.findViewById(R.id.img_add);

        lay_bg.setOnClickListener(this);
        img_subtract.setOnClickListener(this);
        seekbar_item.setOnSeekBarChangeListener(this);
        img_add.setOnClickListener(this);

        ImageResUtil.changeBackgroundPressed(lay_bg);
        ImageResUtil.changeBackgroundPressed(img_subtract);
        ImageResUtil.changeBackgroundPressed(img_add);

        // No listener is set yet during init, so a row whose arrow is hidden here expands without
        // calling OnBottomViewShow.
        if (attrs != null) {
            TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemSlider);
            if (ta != null) {
                setTitle(ta.getString(7));
                setArrowShow(ta.getBoolean(3, true));
                setShowSubTitle(ta.getBoolean(4, true));

                setFormater(ta.getString(0));
                setFormatInc(ta.getFloat(1, 1));

                // setInc runs before setMax and setMin so the bar length uses the final step, and
                // setValue comes last to clamp against the final range.
                setInc(ta.getInteger(2, 1));
                setMax(ta.getInteger(5, 100));
                setMin(ta.getInteger(6, 0));

                setValue(ta.getInteger(8, 0));

                ta.recycle();
            }
        }
    }

    /**
     * Colors the subtitle and thumb with idColor and picks the progress drawable from the stored
     * theme index 0 to 5; other indexes keep the current drawable. Replacing the background layer
     * requires a LayerDrawable.
     */
    public void setTheme(int idColor) {
        txt_subtitle.setTextColor(idColor);

        switch (PrefUtil.getInstance(mContext).getInt("PREF_KEY_THEME_INDEX", 0)) {
            case 0:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_blue));
                break;
            case 1:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_cyan));
                break;
            case 2:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_green));
                break;
            case 3:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_yellow));
                break;
            case 4:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_orange));
                break;
            case 5:
                seekbar_item.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.seekbar_progress_pink));
                break;
        }
        ((LayerDrawable) seekbar_item.getProgressDrawable()).setDrawableByLayerId(android.R.id.background, mContext.getResources().getDrawable(R.drawable.seekbar_bg));

        seekbar_item.getThumb().setColorFilter(idColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setTitle(String title) {
        txt_title.setText(title);
    }

    /**
     * Hiding the arrow removes the header click and expands the row instantly. viewSizeAni then
     * returns early for any later collapse, because the arrow is hidden and hiding was requested,
     * so such a row stays open.
     */
    public void setArrowShow(boolean show) {
        img_arw.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show == false) {
            lay_bg.setOnClickListener(null);
            lay_bg.setClickable(false);
            viewSizeAni(true, false);
        } else {
            lay_bg.setOnClickListener(this);
        }
    }

    private boolean isArrowShow() {
        return img_arw.getVisibility() == VISIBLE;
    }

    public void setShowSubTitle(boolean show) {
        txt_subtitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setFormater(DecimalFormat format) {
        mFormat = format;
        onValueUpdate();
    }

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
     * inc must be nonzero since it divides the range; range 0..100 with inc 5 gives a bar of 20
     * steps, and value 37 sits at progress 7.
     */
    public void setInc(int inc) {
        mInc = inc;

        seekbar_item.setMax((mMax - mMin) / mInc);
        if (seekbar_item.getProgress() != (mValue - mMin) / mInc)
            seekbar_item.setProgress((mValue - mMin) / mInc);
    }

    /**
     * Recomputes the bar length, then re-clamps the value; the listener hears of it only if the
     * progress moves.
     */
    public void setMax(int max) {
        mMax = max;

        seekbar_item.setMax((mMax - mMin) / mInc);

        setValue(mValue);
    }

    public void setMin(int min) {
        mMin = min;

        seekbar_item.setMax((mMax - mMin) / mInc);

        setValue(mValue);
    }

    /**
     * Clamps, then syncs the bar only if the step index differs. Any programmatic bar move comes
     * back through onProgressChanged, which calls here again with the step-aligned value and
     * notifies the listener.
     */
    public void setValue(int value) {
        mValue = value;
        if (mValue > mMax) mValue = mMax;
        else if (mValue < mMin) mValue = mMin;

        if (seekbar_item.getProgress() != (mValue - mMin) / mInc)
            seekbar_item.setProgress((mValue - mMin) / mInc);

        onValueUpdate();
    }

    public int getValue() {
        return mValue;
    }

    public void setShowUnit(boolean bShow_Unit) {
        m_bShow_Unit = bShow_Unit;
    }

    public void setUnit(String sUnit) {
        m_sUnit = sUnit;
    }

    /**
     * With formatter "0.0", factor 1, value 37 and units shown, the text is "37.0" plus a space
     * and the unit. Without a formatter the scaled double prints as is, e.g. "37.0".
     */
    private void onValueUpdate() {
        if (m_bShow_Unit == false) {
            txt_subtitle.setText(String.valueOf(mFormat != null ? mFormat.format(mValue * mFormatInc) : mValue * mFormatInc));
        } else {
            txt_subtitle.setText(String.valueOf(mFormat != null ? mFormat.format(mValue * mFormatInc) : mValue * mFormatInc) + " " + m_sUnit);
        }
    }

    public Boolean getbottomShow() {
        return isBottonShow;
    }

    /**
     * A row whose arrow is hidden ignores this.
     */
    public void bottomViewHide(boolean bAnimation) {
        viewSizeAni(false, bAnimation);
    }

    private void viewSizeAni(boolean isShow) {
        viewSizeAni(isShow, true);
    }

    /**
     * The collapsed height is the first dimension and the expanded height is the sum of both. The
     * instant path sets the layout height directly and requests layout. Only expansion calls
     * OnBottomViewShow.
     */
    private void viewSizeAni(boolean isShow, boolean bAnimation) {
        if (isArrowShow() == false && isShow == false) return;

        int dpHeadHeight = (int) getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
        int dpBottomHeight = (int) getResources().getDimensionPixelSize(R.dimen.xxh_258pixels);

        if (bAnimation) {
            if (isShow) {
                isBottonShow = true;
                img_arw.setImageResource(R.drawable.arw_top);
                lay_slider.setVisibility(View.VISIBLE);

                HeightResizeAnimation mAnimation = new HeightResizeAnimation(lay_item_root, 250, dpHeadHeight, dpHeadHeight + dpBottomHeight);
                lay_item_root.startAnimation(mAnimation);

                if (mSettingSliderListener != null)
                    mSettingSliderListener.OnBottomViewShow(this);
            } else {
                isBottonShow = false;
                img_arw.setImageResource(R.drawable.arw_bottom);
                // The slider stays visible while the row shrinks and is hidden only when the
                // animation ends, so it is cut off gradually instead of vanishing first.
                lay_slider.setVisibility(View.VISIBLE);

                Animation mAnimation = new HeightResizeAnimation(lay_item_root, 250, dpHeadHeight + dpBottomHeight, dpHeadHeight);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lay_slider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                lay_item_root.startAnimation(mAnimation);
            }
        } else {
            if (isShow) {
                isBottonShow = true;
                img_arw.setImageResource(R.drawable.arw_top);
                lay_slider.setVisibility(View.VISIBLE);

                lay_item_root.getLayoutParams().height = dpHeadHeight + dpBottomHeight;
                lay_item_root.requestLayout();

                if (mSettingSliderListener != null)
                    mSettingSliderListener.OnBottomViewShow(this);
            } else {
                isBottonShow = false;
                img_arw.setImageResource(R.drawable.arw_bottom);
                lay_slider.setVisibility(View.GONE);

                lay_item_root.getLayoutParams().height = dpHeadHeight;
                lay_item_root.requestLayout();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_bg:
                // Toggles on the slider panel's current visibility, not on isBottonShow.
                boolean isShow = lay_slider.getVisibility() != View.VISIBLE;
                viewSizeAni(isShow);
                break;
            case R.id.img_subtract:
                // setValue clamps, so at a bound the bar does not move and the listener is not
                // called.
                setValue(mValue - mInc);
                break;
            case R.id.img_add:
                setValue(mValue + mInc);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both drags and programmatic progress changes because fromUser is ignored. Every
        // bar move, including ones from setValue and the buttons, reaches OnProgressValueChanged
        // at once, without the debouncing used by the popup picker.
        setValue(progress * mInc + mMin);

        if (mSettingSliderListener != null)
            mSettingSliderListener.OnProgressValueChanged(getValue());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setOnSettingSliderListener(OnSettingSliderListener mListener) {
        mSettingSliderListener = mListener;
    }
}
