/*
 * Stand-in for the outside library net.cachapa.expandablelayout, which no registry serves.
 * Written from this project's callers only: a FrameLayout whose measured height is its content
 * height times an expansion fraction, animated by expand() / collapse().
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * Unlike the library layout, this stub reads none of the library's XML attributes, such as the
 * starting expanded state or the duration. It always starts collapsed and GONE, animates for a
 * fixed 300 ms, and grows only vertically.
 */
public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        /** state: 0 collapsed, 1 collapsing, 2 expanding, 3 expanded */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int COLLAPSED = 0;
    private static final int COLLAPSING = 1;
    private static final int EXPANDING = 2;
    private static final int EXPANDED = 3;
    private static final long DURATION = 300;

    private float mExpansion = 0f;
    private int mState = COLLAPSED;
    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private ValueAnimator mAnimator;
    private OnExpansionUpdateListener mListener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // starts collapsed
        setVisibility(GONE);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        mListener = listener;
    }

    /** Jumps to the given state without animation (used when a row is bound). */
    public void setExpanded(boolean expand) {
        if (expand == isTowardsExpanded()) return;
        if (mAnimator != null) mAnimator.cancel();
        mState = expand ? EXPANDED : COLLAPSED;
        setExpansion(expand ? 1f : 0f);
    }

    public void expand() {
        if (isTowardsExpanded()) return;
        animateTo(1f);
    }

    public void collapse() {
        if (!isTowardsExpanded()) return;
        animateTo(0f);
    }

    private boolean isTowardsExpanded() {
        return mState == EXPANDING || mState == EXPANDED;
    }

    private void animateTo(final float target) {
        if (mAnimator != null) mAnimator.cancel();
        mState = target == 0f ? COLLAPSING : EXPANDING;
        mAnimator = ValueAnimator.ofFloat(mExpansion, target);
        mAnimator.setInterpolator(mInterpolator);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    mState = target == 0f ? COLLAPSED : EXPANDED;
                    setExpansion(target);
                }
            }
        });
        mAnimator.start();
    }

    private void setExpansion(float expansion) {
        mExpansion = expansion;
        setVisibility(expansion == 0f ? GONE : VISIBLE);
        if (mListener != null) {
            mListener.onExpansionUpdate(expansion, mState);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mExpansion));
    }
}
