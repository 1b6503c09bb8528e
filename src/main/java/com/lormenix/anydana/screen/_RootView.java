/*
 * Hosts the app's screens as a stack of child views inside one FrameLayout, mRoot, where the last
 * child is the top screen. getChildView builds each screen on first request and reuses it
 * afterwards through a cache keyed by ChildViewKey. changeVisibleView replaces the whole stack at
 * once, addVisibleView pushes a screen with an animation, removeVisibleView pops back to the
 * screen beneath it, and goConnectView unwinds to the v_Connect screen held at index 1. Lifecycle,
 * key, back, permission and activity-result callbacks go to the current top view only while it is
 * visible. Two flags keep screen transitions and popup animations from overlapping.
 */
package com.lormenix.anydana.screen;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen.cgms.v_Cgms_Graph;
import com.lormenix.anydana.screen.review.v_Review;
import com.lormenix.anydana.screen.review.v_Review_AlarmCode;
import com.lormenix.anydana.screen.review.v_Review_Basal;
import com.lormenix.anydana.screen.review.v_Review_Bolus;
import com.lormenix.anydana.screen.review.v_Review_BolusAverage;
import com.lormenix.anydana.screen.review.v_Review_CGMS;
import com.lormenix.anydana.screen.review.v_Review_Carbohydrate;
import com.lormenix.anydana.screen.review.v_Review_DailyTotal;
import com.lormenix.anydana.screen.review.v_Review_Glucose;
import com.lormenix.anydana.screen.review.v_Review_Prime;
import com.lormenix.anydana.screen.review.v_Review_Refill;
import com.lormenix.anydana.screen.review.v_Review_Suspend;
import com.lormenix.anydana.screen.review.v_Review_TemporaryBasal;
import com.lormenix.anydana.screen.setting.v_Setting;
import com.lormenix.anydana.screen.setting.v_Setting_Basal;
import com.lormenix.anydana.screen.setting.v_Setting_BasalEdit;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.setting.v_Setting_BolusCirCf;
import com.lormenix.anydana.screen.setting.v_Setting_BolusRate;
import com.lormenix.anydana.screen.setting.v_Setting_ManufacturerAgent;
import com.lormenix.anydana.screen.setting.v_Setting_Notice;
import com.lormenix.anydana.screen.setting.v_Setting_PrivacyPolicy;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor_DeviceList;
import com.lormenix.anydana.screen.setting.v_Setting_Theme;
import com.lormenix.anydana.screen.setting.v_Setting_Time;
import com.lormenix.anydana.screen.setting.v_Setting_UserOption;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip_DeviceList;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.CircularQueueHasMap;

public class _RootView extends BaseView {
    /**
     * Container that holds the screen stack. Index 0 is the bottom screen and the last child is
     * the top one; push and pop index into it on that basis.
     */
    FrameLayout mRoot = null;
    /**
     * The screen that receives forwarded callbacks. After a push it is the last child of mRoot.
     * During a pop it stays the outgoing screen until the end listener reassigns it.
     */
    BaseView mNowVisibleView = null;
    private Animator mAni_ViewAnimator = null;
    /**
     * True from the start of a push, pop or goConnectView animation until its end listener runs.
     * While it is set those three methods return false and onBackPressed swallows the key.
     * changeVisibleView does not consult it.
     */
    private boolean mIs_ViewAnimation = false;
    /**
     * Set only by the three-argument constructor. initView uses it to choose the first screen, and
     * onUpdateUI checks it for v_Translucent.
     */
    private Const.ChildViewKey mStartChildViewKey = null;
    private Object mStartChildViewData = null;
    /**
     * Static, so every instance shares it. It holds the wall-clock milliseconds of the last
     * setCGMDisconnectNoAlert call and starts at 0.
     */
    private static long mCGMDisconnectNoAlertTime = 0;
    /**
     * Maps key.get() to the one instance built for that key, so repeated requests return the same
     * view object, including one that is already in the stack.
     */
    CircularQueueHasMap<String, BaseView> mViewCache;

    /**
     * Static so callers can record the time without holding a root view instance.
     */
    public static void setCGMDisconnectNoAlert() {
        mCGMDisconnectNoAlertTime = System.currentTimeMillis();
    }

    /**
     * Called at the start of changeVisibleView, addVisibleView, removeVisibleView and
     * goConnectView, before mRoot is altered.
     */
    public interface OnVisibleViewChange {
        void onVisibleViewChange();
    }

    private OnVisibleViewChange mOnVisibleViewChange = null;

    public boolean isViewAnimation() {
        return this.mIs_ViewAnimation;
    }

    /**
     * Inflates the root layout at full size and keeps its baseFrameLayout as the stack container.
     * The cache is constructed with the number of ChildViewKey values as its argument.
     */
    public _RootView(BaseActivity activity) {
        super(activity);
        View root = View.inflate(activity, R.layout._root_layout, null);
        this.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mRoot = root.findViewById(R.id.baseFrameLayout);

        mViewCache = new CircularQueueHasMap<>(Const.ChildViewKey.values().length);
    }

    /**
     * Only stored and returned by this class; nothing here acts on it.
     */
    private boolean isBolusBlock;

    public boolean isBolusBlock() {
        return isBolusBlock;
    }

    public void setBolusBlock(boolean bolusBlock) {
        isBolusBlock = bolusBlock;
    }

    /**
     * Records the first screen to show and the data for it. The values take effect only when
     * initView runs later.
     */
    public _RootView(BaseActivity activity, Const.ChildViewKey highViewKey, Object highViewData) {
        this(activity);
        mStartChildViewKey = highViewKey;
        mStartChildViewData = highViewData;
    }

    /**
     * Falls back to v_Intro when no start key was given or getChildView returned null for it. It
     * uses changeVisibleView, so the first screen appears without animation as the only child, and
     * then applies the theme colours.
     */
    @Override
    public void initView() {
        BaseView tView = null;
        Object tData = null;
        if (mStartChildViewKey != null) {
            tView = getChildView(mStartChildViewKey);
            tData = mStartChildViewData;
        }
        if (tView == null) {
            tView = getChildView(Const.ChildViewKey.v_Intro);
            tData = null;
        }
        changeVisibleView(tView, tData, null);

        onUpdateUI();
    }

    @Override
    public void onPermissionsComplete() {
        super.onPermissionsComplete();

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onPermissionsComplete();
        }
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        // For a v_Translucent start, the theme colours are not applied to the status bar or the
        // activity background.
        if (mStartChildViewKey != null && mStartChildViewKey == Const.ChildViewKey.v_Translucent) {
            // 특정 팝업 상태일 경우
        } else {
            // Color.parseColor throws IllegalArgumentException on a malformed theme string, and
            // that exception leaves this method before the top view is updated.
            String bgColor = clsTheme.getInstance(mContext).Color_Bg;
            int bgColorInt = Color.parseColor(bgColor);

            // The status bar gets the background colour blended with opaque black using 0.2 as the
            // ratio.
            mActivity.setStatusBarColor(BitmapUtil.blendColors(bgColorInt, 0xFF000000, 0.2f));
            mActivity.setBackgroundColor(bgColorInt);
        }

        // Like the other forwarding callbacks, this reaches only the top screen, and only if it is
        // visible; screens lower in the stack get nothing.
        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onUpdateUI();
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onCallStateChanged(state, incomingNumber);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onPause();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // The top screen gets the event first. If it returns true the event counts as handled and
        // the default BaseView handling is skipped.
        boolean isPrevent = false;

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            isPrevent = mNowVisibleView.onKeyDownEvent(keyCode, event);
        }

        if (isPrevent == true) {
            return true;
        } else {
            return super.onKeyDownEvent(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        // Same rule as key down: a true result from the visible top screen stops the event here.
        boolean isPrevent = false;

        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            isPrevent = mNowVisibleView.onKeyUpEvent(keyCode, event);
        }

        if (isPrevent == true) {
            return true;
        } else {
            return super.onKeyUpEvent(keyCode, event);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true during a transition consumes the key, so a second pop cannot start on top
        // of a running animation. Without a visible screen, false lets the activity handle the
        // key.
        if (mIs_ViewAnimation == true) return true;
        else if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            return mNowVisibleView.onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Unlike the other callbacks, this forwards to the child before calling super.
        if (mNowVisibleView != null && mNowVisibleView.getVisibility() == VISIBLE) {
            mNowVisibleView.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setOnVisibleViewChange(OnVisibleViewChange listener) {
        mOnVisibleViewChange = listener;
    }

    public boolean changeVisibleView(BaseView topView) {
        return changeVisibleView(topView, null, null);
    }

    /**
     * Replaces the whole stack with topView synchronously. It runs onAnimationStart, makes the
     * view visible, then setData, initView and onAnimationComplete in that order. Afterwards mRoot
     * has one child, so removeVisibleView returns false until something is pushed. It returns
     * false for a null view or when an Exception is thrown.
     */
    public boolean changeVisibleView(BaseView topView, Object tData, ReturnData returnData) {
        try {
            if (topView != null) {
                if (mOnVisibleViewChange != null)
                    mOnVisibleViewChange.onVisibleViewChange();

                ViewGroup pView;
                try {
                    // Cached screens may still have a parent, and Android throws
                    // IllegalStateException when a view with a parent is added again, so the view
                    // is detached first. When getParent is null the call throws, the catch
                    // swallows it, and the view is added as it is.
                    pView = (ViewGroup) topView.getParent();
                    pView.removeView(topView);
                } catch (Throwable ignored) {
                }
                Log.i(TAG, "changeVisibleView = " + topView.getClass().getSimpleName());
                FLog.i(TAG, "changeVisibleView = " + topView.getClass().getSimpleName());

                // Clears every earlier screen, so no back stack survives this call.
                mRoot.removeAllViews();
                mRoot.addView(topView);
                mNowVisibleView = topView;
                mNowVisibleView.onAnimationStart();
                mNowVisibleView.setVisibility(VISIBLE);
                mNowVisibleView.setData(tData, returnData);
                mNowVisibleView.initView();
                mNowVisibleView.onAnimationComplete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean addVisibleView(BaseView topView, ANIMATION_STATE_VISIBLE aniType, onViewAnimationEndListener listener) {
        return addVisibleView(topView, null, null, aniType, listener);
    }

    /**
     * Pushes topView above the current screen, which stays in mRoot beneath it. It returns true
     * once the animation has started, not when it ends. It returns false when a transition is
     * running, when topView is null, or when topView is already the top screen. In that last case
     * the data is re-set and initView runs again with no animation.
     */
    public boolean addVisibleView(final BaseView topView, Object tData, ReturnData returnData, ANIMATION_STATE_VISIBLE aniType, onViewAnimationEndListener listener) {

        if (mIs_ViewAnimation == true) return false;
        if (topView == null) return false;
        boolean isRtn = false;
        try {
            if (mOnVisibleViewChange != null)
                mOnVisibleViewChange.onVisibleViewChange();

            if (topView.equals(mNowVisibleView)) {
                mNowVisibleView.setData(tData, returnData);
                mNowVisibleView.initView();
            } else {
                mIs_ViewAnimation = true;
                ViewGroup pView;
                try {
                    pView = (ViewGroup) topView.getParent();
                    // Detaching first lets a cached screen move to the top even if it sits lower
                    // in the stack. For example, [Intro, Connect, Main] plus Connect becomes
                    // [Intro, Main, Connect].
                    pView.removeView(topView);
                } catch (Throwable ignored) {
                }

                Log.i(TAG, "addVisibleView = " + topView.getClass().getSimpleName());
                FLog.i(TAG, "addVisibleView = " + topView.getClass().getSimpleName());

                // Keeps the outgoing screen so the end listener can hand it to gonePreView after
                // the new screen has animated in.
                final BaseView tBView = mNowVisibleView;
                mRoot.addView(topView);
                mNowVisibleView = topView;
                mNowVisibleView.onAnimationStart();
                mNowVisibleView.setVisibility(VISIBLE);
                mNowVisibleView.setData(tData, returnData);
                mNowVisibleView.initView();
                mAni_ViewAnimator = mNowVisibleView.startAnimationToVisible(aniType, tBView, new onViewAnimationEndListener() {
                    @Override
                    public void onViewAnimationEnd(int aniType) {
                        mIs_ViewAnimation = false;
                        // Only an end type of 0 calls gonePreView on the previous screen. Any
                        // other value leaves it untouched, but the flag is still cleared and
                        // onAnimationComplete still runs.
                        if (aniType == 0) {
                            mNowVisibleView.gonePreView(tBView);
                        }
                        mNowVisibleView.onAnimationComplete();
                        if (listener != null) listener.onViewAnimationEnd(aniType);
                    }
                });

                isRtn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag so a failed push does not block every later transition.
            mIs_ViewAnimation = false;
        }

        return isRtn;
    }

    /**
     * Resolves the key through getChildView. A key with no screen yields null, and the overload it
     * calls then returns false.
     */
    public boolean addVisibleView(Const.ChildViewKey topKey, ANIMATION_STATE_VISIBLE aniType, onViewAnimationEndListener listener) {
        BaseView tView = getChildView(topKey);
        return addVisibleView(tView, aniType, listener);
    }

    public boolean addVisibleView(Const.ChildViewKey topKey, Object tData, ReturnData returnData, ANIMATION_STATE_VISIBLE aniType, onViewAnimationEndListener listener) {
        BaseView tView = getChildView(topKey);
        return addVisibleView(tView, tData, returnData, aniType, listener);
    }

    public boolean goConnectView() {
        return goConnectView(null, null);
    }

    public boolean goConnectView(onViewAnimationEndListener listener) {
        return goConnectView(null, listener);
    }

    /**
     * Unwinds to the v_Connect screen at index 1. This needs more than two children with v_Connect
     * at index 1; otherwise it returns false without animating. Because onVisibleViewChange fires
     * as soon as there is more than one child, that listener can run even when false is returned.
     */
    public boolean goConnectView(ANIMATION_STATE_GONE aniType, onViewAnimationEndListener listener) {
        if (mIs_ViewAnimation == true) return false;

        boolean isRtn = false;
        try {
            if (mRoot.getChildCount() > 1) {
                if (mOnVisibleViewChange != null)
                    mOnVisibleViewChange.onVisibleViewChange();

                // Index 1 is the fixed position for v_Connect. With [Intro, Connect, Main,
                // Setting], ret is Connect and Setting is the screen that animates out.
                final BaseView ret = (BaseView) mRoot.getChildAt(1);
                if (ret instanceof v_Connect) {
                    if (mRoot.getChildCount() > 2) {
                        mIs_ViewAnimation = true;
                        if (ret != null) {
                            ret.onAnimationStart();
                            // The target is made visible before the outgoing screen animates, so
                            // it is already showing underneath.
                            ret.setVisibility(VISIBLE);
                        }
                        if (mNowVisibleView != null) {
                            Log.i(TAG, "goConnectView = " + mNowVisibleView.getClass().getSimpleName());
                            FLog.i(TAG, "goConnectView = " + mNowVisibleView.getClass().getSimpleName());
                        } else {
                            Log.i(TAG, "goConnectView");
                            FLog.i(TAG, "goConnectView");
                        }

                        onViewAnimationEndListener tListener = new onViewAnimationEndListener() {
                            @Override
                            public void onViewAnimationEnd(int aniType) {
                                mIs_ViewAnimation = false;

                                // With end type 0 the top screen is removed and the loop trims
                                // everything above index 1. In the example, Main is removed and
                                // [Intro, Connect] remains. Other end types leave the children in
                                // place but still make ret the current screen.
                                if (aniType == 0) {
                                    mRoot.removeView(mNowVisibleView);
                                    // 기본 뷰 두 개만 남기고 나머지 삭제
                                    while (mRoot.getChildCount() > 2) {
                                        mRoot.removeViewAt(mRoot.getChildCount() - 1);
                                    }
                                }

                                mNowVisibleView = ret;
                                mNowVisibleView.onAnimationComplete();
                                if (listener != null) listener.onViewAnimationEnd(aniType);
                            }
                        };

                        // A null type selects the startAnimationToGone overload that takes no
                        // animation type.
                        if (aniType != null) {
                            mAni_ViewAnimator = mNowVisibleView.startAnimationToGone(aniType, ret, tListener);
                        } else {
                            mAni_ViewAnimator = mNowVisibleView.startAnimationToGone(tListener, ret);
                        }
                        isRtn = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mIs_ViewAnimation = false;
        }

        return isRtn;
    }

    public boolean removeVisibleView() {
        return removeVisibleView(null, null);
    }

    public boolean removeVisibleView(onViewAnimationEndListener listener) {
        return removeVisibleView(null, listener);
    }

    /**
     * Pops the top screen and reveals the child just below it, at getChildCount() minus 2. For
     * [Intro, Connect, Main], ret is Connect. It needs at least two children, and it assumes
     * mNowVisibleView is the last child, because that view is the one animated out and removed.
     */
    public boolean removeVisibleView(ANIMATION_STATE_GONE aniType, onViewAnimationEndListener listener) {
        if (mIs_ViewAnimation == true) return false;

        boolean isRtn = false;
        try {
            if (mRoot.getChildCount() > 1) {
                if (mOnVisibleViewChange != null)
                    mOnVisibleViewChange.onVisibleViewChange();

                mIs_ViewAnimation = true;
                final BaseView ret = (BaseView) mRoot.getChildAt(mRoot.getChildCount() - 2);
                if (ret != null) {
                    ret.onAnimationStart();
                    ret.setVisibility(VISIBLE);
                }
                if (mNowVisibleView != null) {
                    Log.i(TAG, "removeVisibleView = " + mNowVisibleView.getClass().getSimpleName());
                    FLog.i(TAG, "removeVisibleView = " + mNowVisibleView.getClass().getSimpleName());
                }

                onViewAnimationEndListener tListener = new onViewAnimationEndListener() {
                    @Override
                    public void onViewAnimationEnd(int aniType) {
                        mIs_ViewAnimation = false;

                        // The outgoing view is removed only for end type 0. For other values it
                        // stays in mRoot although ret becomes the current screen.
                        if (aniType == 0) {
                            mRoot.removeView(mNowVisibleView);
                        }

                        mNowVisibleView = ret;
                        mNowVisibleView.onAnimationComplete();
                        if (listener != null) listener.onViewAnimationEnd(aniType);
                    }
                };

                if (aniType != null) {
                    mAni_ViewAnimator = mNowVisibleView.startAnimationToGone(aniType, ret, tListener);
                } else {
                    mAni_ViewAnimator = mNowVisibleView.startAnimationToGone(tListener, ret);
                }
                isRtn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            mIs_ViewAnimation = false;
        }

        return isRtn;
    }

    public BaseView getVisibleView() {
        return this.mNowVisibleView;
    }

    /**
     * Returns the cached instance for the key. Otherwise it builds the screen with the activity
     * and this root as its host. A key missing from the switch returns null and nothing is cached.
     * Every non-null result, cache hits included, is put back into the cache under key.get().
     */
    public BaseView getChildView(Const.ChildViewKey key) {
        BaseView rtn = null;
        BaseView cacheView = null;

        if (mViewCache.containKey(key.get()))
            cacheView = mViewCache.get(key.get());
        if (cacheView == null) {
            switch (key) {
                case v_Translucent:
                    rtn = new v_Translucent(mActivity, this);
                    break;
                case v_Intro:
                    rtn = new v_Intro(mActivity, this);
                    break;
                case v_Connect:
                    rtn = new v_Connect(mActivity, this);
                    break;
                case v_DeviceList:
                    rtn = new v_DeviceList(mActivity, this);
                    break;
                case v_Main:
                    rtn = new v_Main(mActivity, this);
                    break;
                case v_Review:
                    rtn = new v_Review(mActivity, this);
                    break;
                case v_Review_Bolus:
                    rtn = new v_Review_Bolus(mActivity, this);
                    break;
                case v_Review_BolusAverage:
                    rtn = new v_Review_BolusAverage(mActivity, this);
                    break;
                case v_Review_DailyTotal:
                    rtn = new v_Review_DailyTotal(mActivity, this);
                    break;
                case v_Review_Refill:
                    rtn = new v_Review_Refill(mActivity, this);
                    break;
                case v_Review_Prime:
                    rtn = new v_Review_Prime(mActivity, this);
                    break;
                case v_Review_Carbohydrate:
                    rtn = new v_Review_Carbohydrate(mActivity, this);
                    break;
                case v_Review_Glucose:
                    rtn = new v_Review_Glucose(mActivity, this);
                    break;
                case v_Review_AlarmCode:
                    rtn = new v_Review_AlarmCode(mActivity, this);
                    break;
                case v_Review_Suspend:
                    rtn = new v_Review_Suspend(mActivity, this);
                    break;
                case v_Review_TemporaryBasal:
                    rtn = new v_Review_TemporaryBasal(mActivity, this);
                    break;
                case v_Review_Basal:
                    rtn = new v_Review_Basal(mActivity, this);
                    break;
                case v_Setting:
                    rtn = new v_Setting(mActivity, this);
                    break;
                case v_Setting_Theme:
                    rtn = new v_Setting_Theme(mActivity, this);
                    break;
                case v_Setting_PrivacyPolicy:
                    rtn = new v_Setting_PrivacyPolicy(mActivity, this);
                    break;
                case v_Setting_Notice:
                    rtn = new v_Setting_Notice(mActivity, this);
                    break;
                case v_Setting_ManufacturerAgent:
                    rtn = new v_Setting_ManufacturerAgent(mActivity, this);
                    break;
                case v_Setting_Bolus:
                    rtn = new v_Setting_Bolus(mActivity, this);
                    break;
                case v_Setting_BolusRate:
                    rtn = new v_Setting_BolusRate(mActivity, this);
                    break;
                case v_Setting_BolusCirCf:
                    rtn = new v_Setting_BolusCirCf(mActivity, this);
                    break;
                case v_Setting_Basal:
                    rtn = new v_Setting_Basal(mActivity, this);
                    break;
                case v_Setting_BasalEdit:
                    rtn = new v_Setting_BasalEdit(mActivity, this);
                    break;
                case v_Setting_Time:
                    rtn = new v_Setting_Time(mActivity, this);
                    break;
                case v_Setting_UserOption:
                    rtn = new v_Setting_UserOption(mActivity, this);
                    break;
                case v_Cgms_Graph:
                    rtn = new v_Cgms_Graph(mActivity, this);
                    break;
                case v_Setting_Sensor:
                    rtn = new v_Setting_Sensor(mActivity, this);
                    break;
                case v_Setting_Sensor_DeviceList:
                    rtn = new v_Setting_Sensor_DeviceList(mActivity, this);
                    break;
                case v_Review_CGMS:
                    rtn = new v_Review_CGMS(mActivity, this);
                    break;
                case v_Setting_xDrip:
                    rtn = new v_Setting_xDrip(mActivity, this);
                    break;
                case v_Setting_xDrip_DeviceList:
                    rtn = new v_Setting_xDrip_DeviceList(mActivity, this);
                    break;
            }
        } else {
            rtn = cacheView;
        }

        if (rtn != null) mViewCache.put(key.get(), rtn);

        return rtn;
    }

    /**
     * Serialises popup show and close animations. It is set when one starts and cleared when its
     * end listener runs or an exception is caught.
     */
    private boolean mIsPopupAni = false;

    /**
     * Posted so that it runs on the UI thread after the current work. While another popup
     * animation is running, the same Runnable reposts itself every 100 ms until the flag clears. A
     * null popup fails at setData, falls into the catch, and nothing is shown.
     */
    public void showPopup(final BasePopup popup, final Object tData, final BasePopup.onPopupActionListener onPopupAction, onViewAnimationEndListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mIsPopupAni == true) {
                    postDelayed(this, 100);
                } else {
                    try {
                        if (popup != null) {
                            Log.i(TAG, "showPopup = " + popup.getClass().getSimpleName());
                            FLog.i(TAG, "showPopup = " + popup.getClass().getSimpleName());
                        }

                        mIsPopupAni = true;
                        // Data and listener are set before the activity attaches the popup, so
                        // both are in place when showPopup and its animation run.
                        popup.setData(tData);
                        popup.setOnPopupActionListener(onPopupAction);
                        mActivity.showPopupView(popup);
                        popup.showPopup();
                        popup.showPopupAnimation(getVisibleView(), new onViewAnimationEndListener() {
                            @Override
                            public void onViewAnimationEnd(int aniType) {
                                mIsPopupAni = false;
                                if (listener != null) listener.onViewAnimationEnd(aniType);
                            }
                        });

                    } catch (Exception e) {
                        mIsPopupAni = false;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Takes the activity's most recent popup view. If it is a BasePopup, this waits out any
     * running popup animation in the same 100 ms way, then animates it hidden. When the animation
     * ends it notifies the listener first and then asks the activity to close the popup. For
     * anything else the listener gets 0 immediately and the activity closes the popup at once.
     */
    public void closePopupView(onViewAnimationEndListener listener) {
        final View tPopup = mActivity.getLastPopupView();
        if (tPopup != null && tPopup instanceof BasePopup) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mIsPopupAni == true) {
                        postDelayed(this, 100);
                    } else {
                        try {
                            mIsPopupAni = true;
                            ((BasePopup) tPopup).hidePopupAnimation(getVisibleView(), new onViewAnimationEndListener() {
                                @Override
                                public void onViewAnimationEnd(int aniType) {
                                    mIsPopupAni = false;
                                    if (listener != null) listener.onViewAnimationEnd(aniType);
                                    mActivity.closePopupView();
                                }
                            });

                        } catch (Exception e) {
                            // Only the flag is reset here; neither the listener nor
                            // mActivity.closePopupView is called on this path.
                            mIsPopupAni = false;
                        }
                    }
                }
            });
        } else {
            if (listener != null) listener.onViewAnimationEnd(0);
            mActivity.closePopupView();
        }
    }

    @Override
    public void gonePreView(BaseView preView) {

    }

    /**
     * Returns the same object as getVisibleView, typed as View.
     */
    public View getNowVisibleView() {
        return this.mNowVisibleView;
    }

    public BaseActivity getBaseActivity() {
        return this.mActivity;
    }

}
