package com.lormenix.anydana;

import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.screen._RootView;

/**
 * Base of every popup. _RootView.showPopup hands it its data and listener, attaches it to the
 * activity's popup stack, then calls showPopup and showPopupAnimation. Every close goes through
 * onPopupAction: the popup is hidden through _RootView.closePopupView and the listener hears the
 * action before the popup is removed, so it may open the next popup at once.
 * Nothing is added to the view here, so subclasses that redirect addView (DanaBasePopup) work from
 * their own constructors.
 */
public abstract class BasePopup extends FrameLayout {

    /**
     * action 1 = confirm, 0 = cancel. data is the popup's close data; it is null when the popup
     * was closed from outside (dim tap, back).
     */
    public interface onPopupActionListener {
        void onPopupAction(int action, Object data);
    }

    protected BaseActivity mActivity = null;
    protected _RootView mRootView = null;

    private onPopupActionListener mOnPopupActionListener = null;
    private boolean mIsClose = false;

    public BasePopup(BaseActivity activity, _RootView rootView) {
        super(activity);
        mActivity = activity;
        mRootView = rootView;
    }

    protected abstract String getPopupId();

    /**
     * Subclasses fill their views from data.
     */
    public void setData(Object data) {
    }

    public void setOnPopupActionListener(onPopupActionListener listener) {
        mOnPopupActionListener = listener;
    }

    /**
     * Called once the popup is attached, before its show animation. From here on the popup can be
     * closed (a close asked for before it was attached has already been reported).
     */
    public void showPopup() {
        mIsClose = false;
        initAnimationInfo();
        setVisibility(VISIBLE);
    }

    /**
     * Without an animation of its own the popup is shown at once.
     */
    public void showPopupAnimation(View view, BaseView.onViewAnimationEndListener listener) {
        if (listener != null) listener.onViewAnimationEnd(0);
    }

    public void hidePopupAnimation(View view, BaseView.onViewAnimationEndListener listener) {
        if (listener != null) listener.onViewAnimationEnd(0);
    }

    /**
     * Puts the popup back to rest: no offset, fully opaque.
     */
    public void initAnimationInfo() {
        setTranslationX(0f);
        setTranslationY(0f);
        setAlpha(1f);
    }

    /**
     * Returns true when the popup handled back itself; otherwise the activity closes it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Closes the popup as cancelled, with no close data.
     */
    public void closePopup() {
        onPopupAction(0, null);
    }

    /**
     * The single close path. Only the first call after showPopup closes; later ones (a second
     * button tap during the hide animation) are ignored.
     */
    public void onPopupAction(final int action, final Object data) {
        if (mIsClose) return;
        mIsClose = true;

        mRootView.closePopupView(new BaseView.onViewAnimationEndListener() {
            @Override
            public void onViewAnimationEnd(int aniType) {
                if (mOnPopupActionListener != null) mOnPopupActionListener.onPopupAction(action, data);
            }
        });
    }
}
