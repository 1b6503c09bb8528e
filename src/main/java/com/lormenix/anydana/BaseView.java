package com.lormenix.anydana;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.lormenix.danar.util.FileLogger;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.Logger;

/**
 * Base of every screen. The host (an activity or _RootView) drives it: setData, initView, the
 * lifecycle and key hooks, and the show and hide animations. Nothing is added to the view here, so
 * subclasses that redirect addView (_TitleBaseView) work from their own constructors.
 */
public abstract class BaseView extends FrameLayout {

    /**
     * How a view comes in. IN_LEFT slides it in from the right edge over the previous view, the
     * SYNC forms move the previous view out at the same time (IN_LEFT_SYNC forward, IN_RIGHT_SYNC
     * back), IN_UP slides it up from the bottom and IN_FIDE fades it in.
     */
    public enum ANIMATION_STATE_VISIBLE {
        NONE, IN_FIDE, IN_LEFT, IN_LEFT_SYNC, IN_RIGHT_SYNC, IN_UP
    }

    /**
     * How a view goes out. OUT_DOWN slides it down off the screen. A null state is the default
     * exit, the reverse of IN_LEFT.
     */
    public enum ANIMATION_STATE_GONE {
        NONE, OUT_DOWN
    }

    /**
     * aniType is 0 when the animation ended and 1 when it was cancelled.
     */
    public interface onViewAnimationEndListener {
        void onViewAnimationEnd(int aniType);
    }

    /**
     * Result a pushed screen hands back to the screen that opened it.
     */
    public interface ReturnData {
        void returnData(Object data);
    }

    private static final long ANIMATION_TIME = 300;

    protected BaseActivity mActivity = null;
    protected Context mContext = null;

    protected String TAG = null;
    protected Logger Log = null;
    protected FileLogger FLog = null;

    protected LayoutInflater mInflater = null;

    protected Object mSetObject = null;
    protected ReturnData mReturnData = null;

    public BaseView(BaseActivity activity) {
        super(activity);
        mActivity = activity;
        mContext = activity;
        TAG = getClass().getSimpleName();
        Log = Logger.getInstance(activity);
        FLog = FileLogger.getInstance();
        mInflater = LayoutInflater.from(activity);
    }

    public abstract void initView();

    /**
     * Stores the screen's input and where its result goes; initView reads them.
     */
    public void setData(Object data, ReturnData returnData) {
        mSetObject = data;
        mReturnData = returnData;
    }

    public void onUpdateUI() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onPermissionsComplete() {
    }

    public void onCallStateChanged(int state, String incomingNumber) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true when the view consumed the key.
     */
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true when the view handled back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called by the host before the view's show or hide animation begins.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
    }

    /**
     * Called by the host once the view has finished coming in or the view under it is revealed.
     */
    public void onAnimationComplete() {
    }

    /**
     * Hides the view this one was shown over, once the show animation has ended, and puts it back
     * in place for when it is revealed again.
     */
    public void gonePreView(BaseView preView) {
        if (preView == null) return;
        preView.setVisibility(GONE);
        resetPosition(preView);
    }

    /**
     * Shows this view with the given animation. preView is the view it comes in over (may be null);
     * only the SYNC forms move it. The listener (may be null) is called exactly once, at once for
     * NONE. Returns the started animator, or null for NONE.
     */
    public Animator startAnimationToVisible(ANIMATION_STATE_VISIBLE type, BaseView preView, onViewAnimationEndListener listener) {
        setVisibility(VISIBLE);

        int width = mActivity.getLcdWidth();
        int height = mActivity.getLcdHeight();

        Animator animator = null;
        if (type != null) {
            switch (type) {
                case IN_FIDE:
                    resetPosition(this);
                    animator = AnimationUtil.getAlpha(this, ANIMATION_TIME, 0f, 1f);
                    break;
                case IN_LEFT:
                    resetPosition(this);
                    animator = AnimationUtil.getTranslationX(this, ANIMATION_TIME, width, 0f);
                    break;
                case IN_LEFT_SYNC:
                    resetPosition(this);
                    animator = syncAnimator(AnimationUtil.getTranslationX(this, ANIMATION_TIME, width, 0f),
                            preView == null ? null : AnimationUtil.getTranslationX(preView, ANIMATION_TIME, 0f, -width));
                    break;
                case IN_RIGHT_SYNC:
                    resetPosition(this);
                    animator = syncAnimator(AnimationUtil.getTranslationX(this, ANIMATION_TIME, -width, 0f),
                            preView == null ? null : AnimationUtil.getTranslationX(preView, ANIMATION_TIME, 0f, width));
                    break;
                case IN_UP:
                    resetPosition(this);
                    animator = AnimationUtil.getTranslationY(this, ANIMATION_TIME, height, 0f);
                    break;
                default:
                    break;
            }
        }

        if (animator == null) {
            resetPosition(this);
            if (listener != null) listener.onViewAnimationEnd(0);
            return null;
        }

        animator.addListener(new ViewAnimatorListener(listener, false));
        animator.start();
        return animator;
    }

    /**
     * Default exit: the reverse of IN_LEFT.
     */
    public Animator startAnimationToGone(onViewAnimationEndListener listener, BaseView nextView) {
        return startAnimationToGone(null, nextView, listener);
    }

    /**
     * Hides this view with the given animation (null = default exit) and leaves it GONE.
     * nextView is the view revealed under it (may be null); it is put back in place first. The
     * listener (may be null) is called exactly once, at once for NONE. Returns the started
     * animator, or null for NONE.
     */
    public Animator startAnimationToGone(ANIMATION_STATE_GONE type, BaseView nextView, onViewAnimationEndListener listener) {
        if (nextView != null) resetPosition(nextView);

        Animator animator;
        if (type == null) {
            animator = AnimationUtil.getTranslationX(this, ANIMATION_TIME, 0f, mActivity.getLcdWidth());
        } else if (type == ANIMATION_STATE_GONE.OUT_DOWN) {
            animator = AnimationUtil.getTranslationY(this, ANIMATION_TIME, 0f, mActivity.getLcdHeight());
        } else {
            setVisibility(GONE);
            resetPosition(this);
            if (listener != null) listener.onViewAnimationEnd(0);
            return null;
        }

        animator.addListener(new ViewAnimatorListener(listener, true));
        animator.start();
        return animator;
    }

    private static Animator syncAnimator(Animator in, Animator out) {
        if (out == null) return in;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(in, out);
        return set;
    }

    private static void resetPosition(BaseView view) {
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setAlpha(1f);
    }

    /**
     * Reports the end of an animation once: Animator calls onAnimationEnd after
     * onAnimationCancel, so a cancel is remembered and reported as 1.
     */
    private class ViewAnimatorListener implements Animator.AnimatorListener {
        private final onViewAnimationEndListener mListener;
        private final boolean mIsGone;
        private boolean mIsCancel = false;

        ViewAnimatorListener(onViewAnimationEndListener listener, boolean isGone) {
            mListener = listener;
            mIsGone = isGone;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mIsGone && !mIsCancel) {
                setVisibility(GONE);
                resetPosition(BaseView.this);
            }
            if (mListener != null) mListener.onViewAnimationEnd(mIsCancel ? 1 : 0);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mIsCancel = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
