/*
 * Shows a single root screen and, as soon as it is selected, opens a reference-glucose entry popup
 * over it, then finishes the activity when the popup reports any action. On confirm, the entered
 * value goes to POCTechBleUtil; the last stored reading is read back, its value and time are saved
 * in preferences, a history row is inserted and a settings-change broadcast is sent. View
 * selection runs through onSelectView, which caches views, swaps them in mBaseFrameLayout and
 * becomes the target for forwarded lifecycle, key, back and activity-result events. The activity
 * also owns a full-screen Progress_View overlay with rotate and rate modes, optional four-pass
 * blurred backdrops, and BT show/hide helpers timed by a shared alpha animator.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.popup.cgms.p_RefGlucose;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.poctech.cgms.POCTechBleUtil;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RefBGData;
import com.belvivo._progress_circle.Progress_View;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.CircularQueueHasMap;
import com.belvivo.util.PrefUtil;

public class POCTechReqRefBGActivity extends BaseActivity {
    BaseView mMainViewCache = null;
    /**
     * View currently displayed and target of every forwarded event; it stays null until the posted
     * startup onSelectView runs, so early lifecycle callbacks reach a null reference.
     */
    BaseView mSelectView = null;
    /**
     * Bounded cache of at most 10 views; lookups use pKey.get() but insertions use the view's
     * class name, so a cache hit needs those two strings to match.
     */
    CircularQueueHasMap<String, BaseView> mViewCache;
    private long mBackKeyTime = 0;
    /**
     * Key of the screen now shown; onBackPressed switches on it, and its initial value is the
     * screen the posted startup selection builds.
     */
    private Const.ViewKey mNowView = Const.ViewKey.v_RootView;
    /**
     * Handed with mStartChildViewData to the _RootView constructor when the root view is built.
     */
    private Const.ChildViewKey mStartChildViewKey = Const.ChildViewKey.v_Translucent;

    private Object mStartChildViewData = null;
    /**
     * Full-screen overlay created in onCreate; every progress method null-checks it before use.
     */
    private Progress_View mProgressView = null;
    /**
     * One animator shared by the progress fades and BT helpers; each caller cancels a started one
     * before replacing it, so only one drives the overlay at a time.
     */
    private Animator mAni_Progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewCache = new CircularQueueHasMap<>(10);

        //set Start Active
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly, so the first view is selected after onCreate
                // returns and the overlay below is already attached.
                onSelectView(mNowView, BaseView.ANIMATION_STATE_VISIBLE.NONE, BaseView.ANIMATION_STATE_GONE.NONE);
            }
        });

        mProgressView = new Progress_View(mContext);
        // Default rotate style with a plain partly transparent backdrop colour; the blurred
        // variants later replace this backdrop and showRotateProgress(String) resets it.
        mProgressView.setRotateProcess(Color.LTGRAY, 0xff808080, 0xaf000000);
        mProgressView.setTextColorLoading(Color.LTGRAY);
        mProgressView.setTextColorComplete(Color.LTGRAY);
        mProgressView.setTextColorCount(Color.LTGRAY);
        mProgressView.hideProgress();
        // addContentView stacks the overlay above the existing content at full size, so it covers
        // the whole screen when shown.
        addContentView(mProgressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mProgressView.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches the exception thrown when mSelectView is still null, before the posted first
        // selection has run.
        try {
            mSelectView.onResume();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            mSelectView.onConfigurationChanged(newConfig);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            mSelectView.onPause();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initProgressView(ViewGroup pTopView) {
    }

    @Override
    public void showPassword(boolean pCorrect) {
        // pCorrect is not read; the only effect is setting the status bar to the theme background
        // colour.
        setStatusBarColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
    }

    public BaseView getSelectView() {
        return mSelectView;
    }

    @Override
    public void onSelectView(Const.ViewKey pKey, BaseView.ANIMATION_STATE_VISIBLE pVisible, BaseView.ANIMATION_STATE_GONE pGone) {
        if (pKey == null) return;

        BaseView view = null;
        // Reuses a cached view when present; otherwise only v_RootView builds a new view, so any
        // other uncached key leaves view null and returns at the next check.
        if (mViewCache.containKey(pKey.get()) == true) {
            view = mViewCache.get(pKey.get());
        } else {
            switch (pKey) {
                case v_RootView:
                    view = new _RootView(mContext, mStartChildViewKey, mStartChildViewData);
                    break;
            }
        }

        if (view == null) return;

        mNowView = pKey;
        // Re-putting a cached view refreshes its entry under its class name.
        mViewCache.put(view.getClass().getName(), view);

        // The frame is cleared and rebuilt: the old view is re-added first and the new one after,
        // so the incoming view draws on top while the outgoing one animates away.
        mBaseFrameLayout.removeAllViews();


        // old view animation set
        if (mSelectView != null) {
            mBaseFrameLayout.addView(mSelectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mSelectView.startAnimationToGone(pGone, null, null);
        }

        // next view animation set
        view.initView();
        mBaseFrameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.startAnimationToVisible(pVisible, null, null);

        mSelectView = view;
        if (mSelectView instanceof _RootView) {
            // Preset shown in the popup; 100 when no reference value has been stored yet.
            int mGlucose = PrefUtil.getInstance(mContext).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 100);

            p_RefGlucose.showPopup(mContext, (_RootView) mSelectView, "REF GLUCOSE",
                    new BasePopup.onPopupActionListener() {

                        @Override
                        public void onPopupAction(int action, Object data) {
                            // Only action 1 records a reading; any other action skips straight to
                            // finish().
                            if (action == 1) {
                                if (data instanceof p_RefGlucose.pcd_RefGlucose) {
                                    int pGlucose = ((p_RefGlucose.pcd_RefGlucose) data).getGlucose();

                                    POCTechBleUtil.getInstance(mContext).addRefBGData(pGlucose);
                                    DBData_RefBGData lastRefBGData = POCTechBleUtil.getInstance(mContext).getLastRefBGData();
                                    // The stored BG is multiplied by 18 and truncated to int, e.g.
                                    // 5.55 gives 99.9 and is saved as 99, so the preference may
                                    // differ from the typed value.
                                    PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_REF_GLUCOSE_VALUE", (int) (lastRefBGData.getBg() * 18.0f));
                                    PrefUtil.getInstance(mContext).put("PREF_KEY_CGM_REF_GLUCOSE_TIME", lastRefBGData.getTime());

                                    // Reads back the values just written, so the history row holds
                                    // exactly the stored int and time; defaults of 0 apply only if
                                    // the writes did not persist.
                                    long refTime = PrefUtil.getInstance(mContext).getLong("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
                                    int refValue = PrefUtil.getInstance(mContext).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
                                    // REF.GLUCOSE HISTORY
                                    DBAdapter dbAdapter = new DBAdapter(mContext);
                                    dbAdapter.INSERT_CGMREFGLUCOSEHISTORY(0, refTime, refValue);

                                    // Notifies receivers of this action that the reference value
                                    // changed.
                                    mContext.sendBroadcast(new Intent("com.lormenix.intent.action.SETTING_SENSOR_INFO_CHANGE"));
                                }
                            }
                            // Runs for every popup action, so this activity closes after a single
                            // entry whether or not a value was saved.
                            finish();
                        }},
                           mGlucose, Const.mGlucoseUnit);
        } else
            finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The selected view gets the key first and consuming it stops default handling;
        // mSelectView is not null-checked here.
        if (mSelectView.onKeyDownEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mSelectView.onKeyUpEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the dark view, base progress layout or overlay progress is
        // showing.
        if (mDarkView.getVisibility() == View.VISIBLE) return;
        if (mBaseProgressLayout.getVisibility() == View.VISIBLE) return;

        if (isShowProgress() == true) return;

        // An open popup takes back first: a BasePopup that does not handle back is closed, and a
        // non-popup child or any exception falls back to closePopupView.
        if (mBasePopupLayout.getVisibility() == View.VISIBLE) {
            try {
                View viewPopup = mBasePopupLayout.getChildAt(0);
                if (viewPopup instanceof BasePopup) {
                    if (((BasePopup) viewPopup).onBackPressed() == false)
                        ((BasePopup) viewPopup).closePopup();
                } else {
                    closePopupView();
                }
            } catch (Exception exp) {
                closePopupView();
            }
            return;
        }

        // Next the selected view may consume back before the activity reacts.
        if (mSelectView.onBackPressed() == true) return;

        // Only v_RootView can be built, so back from the root finishes the activity.
        switch (mNowView) {
            case v_RootView:
                finish();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base class handles the result.
        mSelectView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void showProgressView(final ViewGroup pProgressView) {
        try {
            // Cancelling first matters because a running hide fade sets the view GONE in its
            // cancel callback; doing it after setVisibility would hide the view just shown.
            if (mAni_Progress != null && mAni_Progress.isStarted() == true) mAni_Progress.cancel();

            pProgressView.setVisibility(View.VISIBLE);
            // Fades from 0.2 to full opacity over 350 ms.
            mAni_Progress = AnimationUtil.getAlpha(pProgressView, 350, 0.2f, 1.0f);
            mAni_Progress.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator pAnimator) {
                }

                @Override
                public void onAnimationEnd(Animator pAnimator) {
                }

                @Override
                public void onAnimationCancel(Animator pAnimator) {
                }

                @Override
                public void onAnimationRepeat(Animator pAnimator) {
                }
            });
            mAni_Progress.start();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    protected void hideProgressView(final ViewGroup pProgressView) {
        try {
            if (mAni_Progress != null && mAni_Progress.isStarted() == true) mAni_Progress.cancel();

            // Fades from full to 0.2 over 350 ms; the view is set GONE on both end and cancel so
            // it never stays dim and visible.
            mAni_Progress = AnimationUtil.getAlpha(pProgressView, 350, 1.0f, 0.2f);
            mAni_Progress.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator pAnimator) {
                }

                @Override
                public void onAnimationEnd(Animator pAnimator) {
                    pProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator pAnimator) {
                    pProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator pAnimator) {
                }
            });
            mAni_Progress.start();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void showRotateProgress(String pMsg) {
        if (mProgressView != null) {
            // Resets the backdrop to the plain colour, since a blurred call may have left a bitmap
            // backdrop.
            mProgressView.setRotateProcess(Color.LTGRAY, 0xff808080, 0xaf000000);
            mProgressView.showProgress(pMsg, 0.85f);
        }
    }

    @Override
    public void showRotateProgress(String pMsg, View pView) {
        if (mProgressView != null) {
            // The drawing cache is copied before caching is disabled, because disabling it
            // destroys the cached bitmap.
            pView.setDrawingCacheEnabled(true);
            Bitmap tempBitmap = pView.getDrawingCache();
            Bitmap copyBitmap = Bitmap.createBitmap(tempBitmap);
            pView.setDrawingCacheEnabled(false);

            // Four chained passes at radius 25, each blurring the previous output, give a stronger
            // blur than one pass.
            Bitmap blurBitmap = BitmapUtil.getBitmapToBlur(mContext, copyBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);

            mProgressView.setRotateProcess(Color.LTGRAY, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, blurBitmap));
            mProgressView.showProgress(pMsg, 0.85f);
        }
    }

    @Override
    public void showRotateProgress(String pMsg, Bitmap pSrcBitmap) {
        if (mProgressView != null) {
            // Same four-pass blur as the View variant, applied directly to the caller's bitmap
            // without a snapshot.
            Bitmap kk = BitmapUtil.getBitmapToBlur(mContext, pSrcBitmap, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            mProgressView.setRotateProcess(Color.LTGRAY, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, kk));
            mProgressView.showProgress(pMsg, 0.85f);
        }
    }

    @Override
    public void showRateProgress(String pMsg) {
        if (mProgressView != null) {
            // Rate mode starts with 0.0f, unlike the 0.85f used by rotate mode.
            mProgressView.setRateProcess(Color.LTGRAY, 0xff808080, 0xaf000000);
            mProgressView.showProgress(pMsg, 0.0f);
        }
    }

    @Override
    public void showRateProgress(String pMsg, View pView) {
        if (mProgressView != null) {
            // Same snapshot-then-blur sequence as the rotate View variant, but in rate mode.
            pView.setDrawingCacheEnabled(true);
            Bitmap tempBitmap = pView.getDrawingCache();
            Bitmap copyBitmap = Bitmap.createBitmap(tempBitmap);
            pView.setDrawingCacheEnabled(false);

            Bitmap blurBitmap = BitmapUtil.getBitmapToBlur(mContext, copyBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            blurBitmap = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);

            mProgressView.setRateProcess(Color.LTGRAY, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, blurBitmap));
            mProgressView.showProgress(pMsg, 0.0f);
        }
    }

    @Override
    public void showRateProgress(String pMsg, Bitmap pSrcBitmap) {
        if (mProgressView != null) {
            Bitmap kk = BitmapUtil.getBitmapToBlur(mContext, pSrcBitmap, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            kk = BitmapUtil.getBitmapToBlur(mContext, kk, 25);
            mProgressView.setRateProcess(Color.LTGRAY, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, kk));
            mProgressView.showProgress(pMsg, 0.0f);
        }
    }

    @Override
    public void changeRateProgress(int pRate) {
        if (mProgressView != null) {
            // Clamps to 0..100 and maps to a fraction: 150 becomes 1.0, -5 becomes 0.0, 42 becomes
            // 0.42.
            if (pRate > 100) pRate = 100;
            else if (pRate < 0) pRate = 0;
            mProgressView.setRate((float) pRate / 100.0f);
        }
    }

    @Override
    public void changeCountProgress(int pCount) {
        if (mProgressView != null) {
            mProgressView.setCount(pCount);
        }
    }

    @Override
    public void hideProgress() {
        // The enabled flag doubles as the showing state, matching isShowProgress, so hiding an
        // already hidden overlay does nothing.
        if (mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.hideProgress();
        }
    }

    @Override
    public void hideSuccessProgress(String pMsg) {
        if (mProgressView != null && mProgressView.isEnabled()) {
            // The bar is filled before hiding; true marks success here, and hideFailProgress
            // passes false with the same 450.
            mProgressView.setRate(1.0f);
            mProgressView.hideProgress(true, pMsg, 450);
        }
    }

    @Override
    public void hideFailProgress(String pMsg) {
        if (mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.setRate(1.0f);
            mProgressView.hideProgress(false, pMsg, 450);
        }
    }

    @Override
    public boolean isShowProgress() {
        if (mProgressView != null) {
            // Showing state is read from isEnabled, not from visibility.
            return mProgressView.isEnabled();
        }
        return false;
    }

    @Override
    public void showBTProgress(final String pMsg, final onAnimationEndListener pListener) {
        // Wrapped in runOnUiThread so callers on any thread touch the views and animator only on
        // the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAni_Progress != null && mAni_Progress.isStarted() == true)
                    mAni_Progress.cancel();
                showRotateProgress(pMsg);

                // Alpha goes from 1.0 to 1.0, so nothing visibly changes; the 350 ms animation
                // only delays the listener callback.
                mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1.0f, 1.0f);
                mAni_Progress.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator pAnimator) {
                    }

                    // Per-listener flag; a cancel makes the following end callback return early.
                    private boolean mCancelled = false;

                    @Override
                    public void onAnimationEnd(Animator pAnimator) {
                        // The end and cancel callbacks both reset alpha and notify; the end that
                        // follows a cancel is skipped, so the listener runs exactly once either way.
                        if (mCancelled) return;
                        mProgressView.setAlpha(1.0f);

                        if (pListener != null)
                            pListener.onAnimationEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator pAnimator) {
                        mCancelled = true;
                        mProgressView.setAlpha(1.0f);

                        if (pListener != null)
                            pListener.onAnimationEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animator pAnimator) {
                    }
                });
                mAni_Progress.start();
            }
        });
    }

    @Override
    public void hideBTProgress(final onAnimationEndListener pListener) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAni_Progress != null && mAni_Progress.isStarted() == true)
                    mAni_Progress.cancel();

                // With nothing showing, the listener is called immediately so callers always get
                // exactly one callback.
                if (isShowProgress() == true) {
                    // Holds for 350 ms at full opacity, then hides in the end or cancel callback.
                    mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1.0f, 1.0f);
                    mAni_Progress.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator pAnimator) {
                        }

                        private boolean mCancelled = false;

                        @Override
                        public void onAnimationEnd(Animator pAnimator) {
                            // Same guard as in showBTProgress: after a cancel the later end
                            // callback skips a second hide and notification.
                            if (mCancelled) return;
                            hideProgress();
                            if (pListener != null)
                                pListener.onAnimationEnd();
                        }

                        @Override
                        public void onAnimationCancel(Animator pAnimator) {
                            mCancelled = true;
                            hideProgress();
                            if (pListener != null)
                                pListener.onAnimationEnd();
                        }

                        @Override
                        public void onAnimationRepeat(Animator pAnimator) {
                        }
                    });
                    mAni_Progress.start();
                } else {
                    if (pListener != null)
                        pListener.onAnimationEnd();
                }
            }
        });
    }

    @Override
    public void showBTProgress(String pMsg, onAnimationEndListener pListener, long delayTime) {
    }
}
