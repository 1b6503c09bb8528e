/*
 * Builds a two-state toggle inside a FrameLayout from an inflated layout holding an off track, an
 * on track, two labels and a thumb. init finds the child views, tints the on track from the
 * current theme, applies XML attributes and makes each click invert the state. setChecked is the
 * one place where the state changes. It records the new value, cancels any running transition,
 * then either cross-fades and slides the thumb or jumps straight to the final look, and finally
 * notifies the listener. The animation end handler, the cancel handler and the non-animated branch
 * all write the same resting visibility, alpha and translation for each state.
 */
package com.lormenix.anydana.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.AnimationUtil;

import java.util.ArrayList;

public class CustomSwitch extends FrameLayout {

    /**
     * Set by init and used afterwards for inflation, the theme lookup and reading styled
     * attributes.
     */
    private Context mContext = null;

    /**
     * Duration in milliseconds shared by every fade and the thumb slide.
     */
    private static final long ANIMATION_TIME = 200L;

    /**
     * Callback fired by setChecked on every call, whether or not the value actually differs from
     * the previous one.
     */
    public interface OnValueChangedListener {

        void onValueChanged(boolean isChecked);
    }

    private OnValueChangedListener mOnValueChangedListener = null;

    private ImageView img_track_off = null;
    private ImageView img_track_on = null;
    private TextView txt_switch_off = null;
    private TextView txt_switch_on = null;
    private ImageView img_thumb = null;

    /**
     * Assigned first thing in setChecked, so isChecked reports the target state even while the
     * transition is still running.
     */
    private boolean mIsChecked;

    /**
     * Holds the running transition so that a later setChecked can cancel it before starting its
     * own.
     */
    private Animator mCheckedAnimator = null;

    /**
     * Each constructor delegates to init; only those that receive attrs apply the XML attributes
     * and an initial state.
     */
    public CustomSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Must run before any setter, because every setter dereferences the child view fields assigned
     * here.
     */
    public void init(Context context, AttributeSet attrs) {
        mContext = context;

        // Inflated without a parent and then added with full width and wrap-content height.
        View view = (View) View.inflate(mContext, R.layout.widget_custiom_switch, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        img_track_off = (ImageView) view.findViewById(R.id.img_track_off);
        img_track_on = (ImageView) view.findViewById(R.id.img_track_on);

        txt_switch_off = (TextView) view.findViewById(R.id.txt_switch_off);
        txt_switch_on = (TextView) view.findViewById(R.id.txt_switch_on);

        img_thumb = (ImageView) view.findViewById(R.id.img_thumb);

        // the "on" track color comes from the current theme
        GradientDrawable gd = (GradientDrawable) img_track_on.getDrawable();
        // If the theme colour string is missing or cannot be parsed, the exception is swallowed
        // and the drawable keeps the colour given in the layout.
        try {
            gd.setColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Switch_01_On));
        } catch (Throwable ignored) {
        }


        // Views built in code pass null attrs, so no drawables are applied and setChecked is not
        // called; mIsChecked stays false and the children keep their layout visibility.
        if (attrs != null) {
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CustomSwitch);
            if (typedArray != null) {
                // Styleable values are read by index: 2 is the off-track image, 1 is the thumb
                // image and 0 is the initial state, which defaults to true when absent.
                setTrackOffImageResource(typedArray.getResourceId(2, R.drawable.switch_track_off_bac1cd));
                // Re-applies the on-track drawable that was tinted above.
                setTrackOnImageDrawable(gd);
                setThumbImageResource(typedArray.getResourceId(1, R.drawable.switch_thumb_ffffff));
                // The initial state is applied without animation, and the listener field is still
                // null during construction, so no callback fires.
                setChecked(typedArray.getBoolean(0, true), false);
                // Recycling must come after the last read from the TypedArray.
                typedArray.recycle();
            }
        }

        // A tap anywhere on the widget toggles with animation, which also notifies the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mIsChecked, true);
            }
        });
        
    }

	/**
	 * Recolours the on-track drawable with a packed ARGB int, for example 0xFF2196F3; any failure
	 * is ignored.
	 */
	public void setTheme(int bgColor) {
		GradientDrawable gd = (GradientDrawable) img_track_on.getDrawable();
		try {
			gd.setColor(bgColor);
		} catch (Throwable ignored) {
		}       
	}
	
    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        mOnValueChangedListener = onValueChangedListener;
    }

    public void setTrackOffImageResource(int resId) {
        img_track_off.setImageResource(resId);
    }

    /**
     * Despite the parameter name, this method takes a Drawable and not a resource id.
     */
    public void setTrackOnImageDrawable(Drawable resId) {
        img_track_on.setImageDrawable(resId);
    }

    
    public void setTrackOnImageResource(int resId) {
        img_track_on.setImageResource(resId);
    }

    public void setThumbImageResource(int resId) {
        img_thumb.setImageResource(resId);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * isAnimation chooses between a 200 ms transition and an immediate switch; in both cases the
     * final resting look is decided by mIsChecked.
     */
    public void setChecked(boolean isChecked, boolean isAnimation) {
        mIsChecked = isChecked;

        // If the old set is still running, cancelling it runs its cancel and end handlers
        // synchronously. Those handlers read the already updated mIsChecked, so the views briefly
        // snap to the new state's resting look.
        if (mCheckedAnimator != null) {
            mCheckedAnimator.cancel();
            mCheckedAnimator = null;
        }

        // Thumb offset in pixels for the checked position; the unchecked position is 0.
        final int tThumbOnX = getResources().getDimensionPixelSize(R.dimen.xxh_102pixels);
        if (isAnimation) {
            // In the resting look one layer of each pair is GONE, so both are made visible here
            // for the cross-fade to be seen.
            img_track_off.setVisibility(VISIBLE);
            img_track_on.setVisibility(VISIBLE);

            txt_switch_off.setVisibility(VISIBLE);
            txt_switch_on.setVisibility(VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();

            ArrayList<Animator> animatorArrayList = new ArrayList<>();
            // Example of switching to checked: the off track fades 1→0, the on track fades 0→1,
            // the labels follow the same pattern and the thumb slides from 0 to tThumbOnX.
            animatorArrayList.add(AnimationUtil.getAlpha(img_track_off, ANIMATION_TIME, mIsChecked ? 1.0f : 0.0f, mIsChecked ? 0.0f : 1.0f));
            animatorArrayList.add(AnimationUtil.getAlpha(img_track_on, ANIMATION_TIME, mIsChecked ? 0.0f : 1.0f, mIsChecked ? 1.0f : 0.0f));
            animatorArrayList.add(AnimationUtil.getAlpha(txt_switch_off, ANIMATION_TIME, mIsChecked ? 1.0f : 0.0f, mIsChecked ? 0.0f : 1.0f));
            animatorArrayList.add(AnimationUtil.getAlpha(txt_switch_on, ANIMATION_TIME, mIsChecked ? 0.0f : 1.0f, mIsChecked ? 1.0f : 0.0f));
            animatorArrayList.add(AnimationUtil.getTranslationX(img_thumb, ANIMATION_TIME, mIsChecked ? 0.0f : tThumbOnX, mIsChecked ? tThumbOnX : 0.0f));
            animatorSet.playTogether(animatorArrayList);

            mCheckedAnimator = animatorSet;
            // When the transition ends, the listener pins exact values and hides the faded-out
            // layer so that only one track and one label stay laid out.
            mCheckedAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mIsChecked) {
                        img_track_off.setVisibility(GONE);
                        img_track_off.setAlpha(0.0f);
                        img_track_on.setVisibility(VISIBLE);
                        img_track_on.setAlpha(1.0f);

                        txt_switch_off.setVisibility(GONE);
                        txt_switch_off.setAlpha(0.0f);
                        txt_switch_on.setVisibility(VISIBLE);
                        txt_switch_on.setAlpha(1.0f);

                        img_thumb.setTranslationX(tThumbOnX);
                    } else {
                        img_track_off.setVisibility(VISIBLE);
                        img_track_off.setAlpha(1.0f);
                        img_track_on.setVisibility(GONE);
                        img_track_on.setAlpha(0.0f);

                        txt_switch_off.setVisibility(VISIBLE);
                        txt_switch_off.setAlpha(1.0f);
                        txt_switch_on.setVisibility(GONE);
                        txt_switch_on.setAlpha(0.0f);

                        img_thumb.setTranslationX(0.0f);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancelling leaves the views at intermediate alpha and translation, so the
                    // same resting values are forced here.
                    if (mIsChecked) {
                        img_track_off.setVisibility(GONE);
                        img_track_off.setAlpha(0.0f);
                        img_track_on.setVisibility(VISIBLE);
                        img_track_on.setAlpha(1.0f);

                        txt_switch_off.setVisibility(GONE);
                        txt_switch_off.setAlpha(0.0f);
                        txt_switch_on.setVisibility(VISIBLE);
                        txt_switch_on.setAlpha(1.0f);

                        img_thumb.setTranslationX(tThumbOnX);
                    } else {
                        img_track_off.setVisibility(VISIBLE);
                        img_track_off.setAlpha(1.0f);
                        img_track_on.setVisibility(GONE);
                        img_track_on.setAlpha(0.0f);

                        txt_switch_off.setVisibility(VISIBLE);
                        txt_switch_off.setAlpha(1.0f);
                        txt_switch_on.setVisibility(GONE);
                        txt_switch_on.setAlpha(0.0f);

                        img_thumb.setTranslationX(0.0f);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mCheckedAnimator.start();
        } else {
            // The non-animated path writes the same final values directly.
            if (mIsChecked) {
                img_track_off.setVisibility(GONE);
                img_track_off.setAlpha(0.0f);
                img_track_on.setVisibility(VISIBLE);
                img_track_on.setAlpha(1.0f);

                txt_switch_off.setVisibility(GONE);
                txt_switch_off.setAlpha(0.0f);
                txt_switch_on.setVisibility(VISIBLE);
                txt_switch_on.setAlpha(1.0f);

                img_thumb.setTranslationX(tThumbOnX);
            } else {
                img_track_off.setVisibility(VISIBLE);
                img_track_off.setAlpha(1.0f);
                img_track_on.setVisibility(GONE);
                img_track_on.setAlpha(0.0f);

                txt_switch_off.setVisibility(VISIBLE);
                txt_switch_off.setAlpha(1.0f);
                txt_switch_on.setVisibility(GONE);
                txt_switch_on.setAlpha(0.0f);

                img_thumb.setTranslationX(0.0f);
            }
        }

        // The listener receives the new state as soon as the transition starts, before it has
        // finished.
        if (mOnValueChangedListener != null) {
            mOnValueChangedListener.onValueChanged(isChecked());
        }
    }


}
