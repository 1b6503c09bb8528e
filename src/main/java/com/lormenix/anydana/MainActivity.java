/*
 * Hosts one screen at a time inside a base frame layout, with a full-screen progress overlay and a
 * password overlay on top, and reacts to Bluetooth link and adapter state. onCreate posts the
 * first screen selection, registers a Bluetooth listener and adds both overlays. onResume and
 * onPause forward lifecycle calls to the selected screen, pair the adapter-state receiver, and use
 * the pause time to decide whether to ask for the password again. The progress methods all drive
 * one shared Progress_View, and the animated show/hide methods share the animator mAni_Progress
 * and a timeout runnable, so each new animation cancels the running one. On disconnect, a root
 * screen is sent back to its connect view and an alert is shown, unless setDisconnectNoAlert was
 * called within the last second.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lormenix.anydana.Const.ChildViewKey;
import com.lormenix.anydana.Const.ViewKey;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.anydana.widget.PasswordView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsAlert;
import com.lormenix.danar.util.clsTheme;
import com.belvivo._progress_circle.Progress_View;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.CircularQueueHasMap;

public class MainActivity extends BaseActivity {
    /**
     * Request code for both system prompts that ask the user to turn Bluetooth on.
     */
    private static final int REQUEST_BT_ENABLE = 1001;
    /**
     * Public so other code can request permissions with it; only results carrying this code are
     * handled in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 2001;

    BaseView mMainViewCache = null;
    /**
     * Screen now shown; null until the posted onSelectView runs, which is why the lifecycle
     * forwards wrap their calls in try/catch.
     */
    BaseView mSelectView = null;

    /**
     * Screen cache with capacity 10. Lookups use ViewKey.get() while insertions use the view's
     * class name, so a cached screen is found again only when those two strings match.
     */
    CircularQueueHasMap<String, BaseView> mViewCache;

    /**
     * Time of the last back press on the root screen; a second press within 2.5 s exits.
     */
    private long mBackKeyTime = 0L;
    /**
     * Starts at the root key, so the first onSelectView call posted from onCreate builds a
     * _RootView.
     */
    private ViewKey mNowView = ViewKey.v_RootView;
    /**
     * Passed with mStartChildViewData to the _RootView constructor when the root screen is first
     * built.
     */
    private ChildViewKey mStartChildViewKey = null;
    private Object mStartChildViewData = null;

    public boolean mIsBeComDeliveryStatusPacketReq = false;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive mode with the navigation bar hidden.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mViewCache = new CircularQueueHasMap<>(10);

        // Posted rather than called directly, so the first screen is built on a later pass of the
        // message loop, after onCreate has added the overlays; NONE means it appears without a
        // transition.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onSelectView(mNowView, _RootView.ANIMATION_STATE_VISIBLE.NONE, _RootView.ANIMATION_STATE_GONE.NONE);
            }
        });

        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
        // Default overlay background is translucent black (0xAF000000) behind a grey spinner.
        mProgressView = new Progress_View(mContext);
        mProgressView.setRotateProcess(Color.LTGRAY, Color.GRAY, 0xAF000000);
        mProgressView.setTextColorLoading(0xFFCCCCCC);
        mProgressView.setTextColorComplete(0xFFCCCCCC);
        mProgressView.setTextColorCount(0xFFCCCCCC);
        mProgressView.hideProgress();

        // Added to the content after the base layout, so it draws over the screens; the password
        // view is added next and therefore draws above the progress overlay.
        addContentView(mProgressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mProgressView.setSoundEffectsEnabled(false);

        mPasswordView = new PasswordView(mContext);
        mPasswordView.setVisibility(View.GONE);
        addContentView(mPasswordView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Compile-time flag decides whether the CGMS service is started.
        if(Const.DEFINE_FLAG_CGMS_POCTECH) POCTechService.startService(mContext);
    }

    public void initCompleteIntroView() {
        isInitCompleteIntroView = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            mSelectView.onResume();
        }catch (Exception e) {}

        // Asks for the password again when the link is up and the last pause was over 2.5 s ago.
        // Example: paused at 10000 ms, resumed at 13000 ms gives 10000 < 10500, so the password is
        // shown; resumed at 12000 ms gives 10000 < 9500, false, so it is not.
        if (BTCommUtil.getInstance(mContext).isConnect() && mPasswordCheckTime < System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS * 2 - DateUtils.SECOND_IN_MILLIS / 2) {
            showPassword(false);
        }

        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
        // If the adapter is off, the user is prompted to enable it on each resume.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BT_ENABLE);
        }
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground and each register has one matching unregister.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            mSelectView.onConfigurationChanged(newConfig);
        }catch (Exception e){}
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            mSelectView.onPause();
        }catch (Exception e) {}

        // Pause time read by onResume's 2.5 s password check.
        mPasswordCheckTime = System.currentTimeMillis();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
        BTCommUtil.getInstance(mContext).disconnect();
        super.onDestroy();
    }

    @Override
    public void showPassword(boolean isError) {
        // Status bar is matched to the theme background before the password overlay appears.
        setStatusBarColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
        mPasswordView.showPassword(isError);
    }

    /**
     * Static so it can be called without an instance; suppresses the disconnect alert for the next
     * second.
     */
    public static void setDisconnectNoAlert() {
        mDisconnectNoAlertTime = System.currentTimeMillis();
    }

    public BaseView getSelectView() {
        return mSelectView;
    }

    @Override
    public void onSelectView(ViewKey _view, _RootView.ANIMATION_STATE_VISIBLE _vaniState, _RootView.ANIMATION_STATE_GONE _ganiState) {
        if(_view == null) return;
        BaseView newV = null;
        if(mViewCache.containKey(_view.get())) {
            newV = mViewCache.get(_view.get());
        }else {
            switch (_view) {
                case v_RootView:       newV = new _RootView(mContext, mStartChildViewKey, mStartChildViewData); break;
                default: return;
            }
        }

        if(newV == null) return;
        mNowView = _view;
        // Stores or refreshes the entry under the class name, whether the screen was new or
        // cached.
        mViewCache.put(newV.getClass().getName(), newV);

        // The frame is cleared and the outgoing screen re-added first, so it animates out
        // underneath while the incoming screen, added later, draws on top.
        mBaseFrameLayout.removeAllViews();

        if(mSelectView != null) {
            mBaseFrameLayout.addView(mSelectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mSelectView.startAnimationToGone(_ganiState, null, null);
        }
        // initView runs before the screen is attached and its entry animation starts.
        newV.initView();
        mBaseFrameLayout.addView(newV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        newV.startAnimationToVisible(_vaniState, null, null);
        mSelectView = newV;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current screen may consume the key event; otherwise the platform handles it.
        if(mSelectView.onKeyDownEvent(keyCode, event)) return true;
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mSelectView.onKeyUpEvent(keyCode, event)) return true;
        else return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // While the password overlay is visible, screen and popup handling is skipped and control
        // falls straight to the switch, so on the root screen back presses still count toward the
        // double-press exit.
        if(mPasswordView != null && mPasswordView.getVisibility() == View.VISIBLE) {

        }else {
            // Back is ignored while the dark view, the base progress layout or the progress
            // overlay is visible.
            if(mDarkView.getVisibility() == View.VISIBLE) return;
            if(mBaseProgressLayout.getVisibility() == View.VISIBLE) return;
            if(isShowProgress()) return;

            // An open popup consumes the press: a BasePopup may handle it, and if it returns false
            // it closes itself; any other child, or any exception, closes the popup layout
            // instead.
            if(mBasePopupLayout.getVisibility() == View.VISIBLE) {
                try {
                    View v = mBasePopupLayout.getChildAt(0);
                    if (v instanceof BasePopup) {
                        if (!((BasePopup) (v)).onBackPressed()) ((BasePopup) (v)).closePopup();
                    } else {
                        closePopupView();
                    }
                } catch (Exception e) {
                    closePopupView();
                }
                return;
            }

            // The screen gets the press before the exit logic.
            if(mSelectView.onBackPressed()) return;
        }

        switch (mNowView) {
            case v_RootView: {
                // Exit needs two presses within 2.5 s. Example: first press at 0 ms stores 0; a
                // press at 2000 ms tests 0 > -500 and finishes; a press at 3000 ms tests 0 > 500,
                // fails, stores 3000 and shows the toast again.
                if(mBackKeyTime > System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS * 2 - DateUtils.SECOND_IN_MILLIS / 2) {
                    finish();
                }else{
                    mBackKeyTime = System.currentTimeMillis();
                    Toast toast = Toast.makeText(mContext, R.string.appexittoast, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } break;
            // Any other screen key falls back to the platform behaviour.
            default: super.onBackPressed(); break;
        }
    }

    @Override
    protected void initProgressView(ViewGroup _v) {

    }

    @Override
    public void showRotateProgress(String _pop) {
        // Every progress method does nothing while mProgressView is null, that is, before onCreate
        // builds it.
        if(mProgressView != null) {
            mProgressView.setRotateProcess(Color.LTGRAY, Color.GRAY, 0xAF000000);
            mProgressView.showProgress(_pop,  0.85f);
        }
    }

    @Override
    public void showRotateProgress(String _pop, View _bgView) {
        if(mProgressView != null) {
            // The drawing cache is enabled only long enough to take a snapshot of the background
            // view.
            _bgView.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(_bgView.getDrawingCache());
            _bgView.setDrawingCacheEnabled(false);
            // Four stacked blur passes give a stronger blur than one pass at this radius.
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);

            // The blurred snapshot replaces the translucent black background used by the
            // single-argument version.
            mProgressView.setRotateProcess(Color.LTGRAY, Color.GRAY, BitmapUtil.getBitmapToStateDrawble(null, b));
            mProgressView.showProgress(_pop,  0.85f);
        }
    }

    @Override
    public void showRotateProgress(String _pop, Bitmap _bgBit) {
        if(mProgressView != null) {
            Bitmap b = _bgBit;
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);

            mProgressView.setRotateProcess(Color.LTGRAY, Color.GRAY, BitmapUtil.getBitmapToStateDrawble(null, b));
            mProgressView.showProgress(_pop,  0.85f);
        }
    }

    @Override
    public void showRateProgress(String _pop) {
        if(mProgressView != null) {
            mProgressView.setRateProcess(Color.LTGRAY, Color.GRAY, 0xAF000000);
            // Rate mode starts at 0; changeRateProgress moves it.
            mProgressView.showProgress(_pop, 0);
        }
    }

    @Override
    public void showRateProgress(String _pop, View _bgView) {
        if(mProgressView != null) {
            _bgView.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(_bgView.getDrawingCache());
            _bgView.setDrawingCacheEnabled(false);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            mProgressView.setRateProcess(Color.LTGRAY, Color.GRAY, BitmapUtil.getBitmapToStateDrawble(null, b));
            mProgressView.showProgress(_pop, 0);
        }
    }

    @Override
    public void showRateProgress(String _pop, Bitmap _bgBit) {
        if(mProgressView != null) {
            Bitmap b = _bgBit;
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            b = BitmapUtil.getBitmapToBlur(mContext, b, 25);
            mProgressView.setRateProcess(Color.LTGRAY, Color.GRAY, BitmapUtil.getBitmapToStateDrawble(null, b));
            mProgressView.showProgress(_pop, 0);
        }
    }

    @Override
    public void changeRateProgress(int _proc) {
        if(mProgressView != null) {
            // Input is clamped to 0..100 and scaled to 0..1. Example: 150 becomes 1.0, -5 becomes
            // 0, 42 becomes 0.42.
            if(_proc > 100) _proc = 100;
            else if(_proc < 0) _proc = 0;
            mProgressView.setRate((float)(_proc) / 100.f);
        }
    }

    @Override
    public void changeCountProgress(int _proc) {
        if(mProgressView != null) {
            mProgressView.setCount(_proc);
        }
    }

    @Override
    public void hideProgress() {
        // isEnabled on the overlay is used as its shown flag here and in isShowProgress, so hiding
        // twice is a no-op.
        if(mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.hideProgress();
        }
    }

    @Override
    public void hideSuccessProgress(String _pop) {
        if(mProgressView != null && mProgressView.isEnabled()) {
            // The rate is filled to full before hiding with a success or failure state and the
            // message, 450 ms.
            mProgressView.setRate(1.f);
            mProgressView.hideProgress(true, _pop, 450);
        }
    }

    @Override
    public void hideFailProgress(String _pop) {
        if(mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.setRate(1.f);
            mProgressView.hideProgress(false, _pop, 450);
        }
    }

    @Override
    public boolean isShowProgress() {
        if(mProgressView != null) { return mProgressView.isEnabled(); }
        return false;
    }

    @Override
    public void showBTProgress(final String _pop, final onAnimationEndListener _end, final long _timeout) {
        // Only when the Bluetooth bit is set in the connection state mask is the overlay shown;
        // otherwise the end callback runs at once on the caller's thread.
        if((BTCommUtil.getInstance(mContext).getBtConnectState() & BTCommUtil.CONNECT_STATE_BT) == BTCommUtil.CONNECT_STATE_BT) {
            // The work is moved to the UI thread because callers may run on another thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling a running animation fires that animation's own onAnimationEnd,
                    // so a pending caller's end callback still runs before this one replaces it.
                    if (mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();
                    progressTimeOutHandler.removeCallbacks(progressTimeOut);
                    MainActivity.this.showRotateProgress(_pop);
                    // An alpha animation from 1 to 1 changes nothing visible; it acts as a 350 ms
                    // delay before the end callback.
                    mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350L, 1.f, 1.f);
                    mAni_Progress.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Log.e(TAG, "showBTProgress ::: onAnimationEnd");
                            if (_end != null) _end.onAnimationEnd();
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            Log.e(TAG, "showBTProgress ::: onAnimationCancel");
                            // A cancelled show also drops its pending timeout.
                            progressTimeOutHandler.removeCallbacks(progressTimeOut);
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    mAni_Progress.start();

                    // _timeout is in seconds: 5 posts hideProgress after 5000 ms, and the
                    // overload's -1 posts nothing.
                    if (_timeout > 0) {
                        progressTimeOutHandler.postDelayed(progressTimeOut, _timeout * DateUtils.SECOND_IN_MILLIS);
                    }
                }
            });
        }else {
            if (_end != null) _end.onAnimationEnd();
        }
    }

    @Override
    public void showBTProgress(String _pop, onAnimationEndListener _end) {
        // No timeout: the overlay stays until hidden.
        showBTProgress(_pop, _end, -1);
    }

    @Override
    public void hideBTProgress(final onAnimationEndListener _end) {
        // Cancels any running show or hide and its timeout, then, if the overlay is shown, waits
        // 350 ms before hiding it and calling _end; if it is not shown, _end runs at once on the
        // UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();
                progressTimeOutHandler.removeCallbacks(progressTimeOut);

                    if (isShowProgress()) {
                        mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350L, 1.f, 1.f);
                        mAni_Progress.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Cancelling an animator also fires onAnimationEnd, so when a
                                // later show or hide cancels this one the overlay is still hidden,
                                // before that later call proceeds.
                                hideProgress();
                                if (_end != null) _end.onAnimationEnd();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        mAni_Progress.start();
                    } else {
                        if (_end != null) _end.onAnimationEnd();
                    }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own permission request is handled.
        if(requestCode == REQUEST_PERMISSION) {
            boolean mPass = grantResults.length > 0;
            // Any single denial finishes the activity. An empty result array counts as a denial.
            for(int result : grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {
                    mPass = false;
                    break;
                }
            }

            if(mPass == false) {
                Toast.makeText(this, getString(R.string.str_725), Toast.LENGTH_SHORT).show();
                finish();
            }else {
                // All permissions granted: the current screen continues its work.
                mSelectView.onPermissionsComplete();
            }
        }
    }

    private boolean isInitCompleteIntroView = false;

    private Progress_View mProgressView = null;

    private PasswordView mPasswordView = null;

    /**
     * Pause time used by onResume to decide whether to ask for the password.
     */
    private long mPasswordCheckTime = 0L;

    /**
     * Static, so it is shared across activity instances.
     */
    private static long mDisconnectNoAlertTime = 0L;

    /**
     * Re-prompts the user whenever the adapter turns off while the activity is in the foreground.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int BT_STATE = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.e(TAG, "STATE = " + BT_STATE);
                // -1 is the default when the extra is absent, so the prompt appears only for an
                // explicit STATE_OFF.
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BT_ENABLE);
                }
            }
        }
    };

    /**
     * Only disconnects are acted on; data packets are ignored here.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTConnect(boolean isConnected, boolean isActiveDisconnect, boolean isReConnect, boolean isGattDisconnect, BluetoothDevice _device, boolean _isSupportAnyDevice) {
            if(isConnected == false) {
                // View and alert work is posted through mHandler rather than run on the callback's
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // goConnectView returning true means the root screen switched to its
                        // connect view; only then are popups closed and the alert considered.
                        if(mSelectView != null && mSelectView instanceof _RootView && ((_RootView)mSelectView).goConnectView(_RootView.ANIMATION_STATE_GONE.OUT_DOWN, null)) {
                            if (isShowPopup()) {
                                closePopupView();
                            }

                            // No alert right after setDisconnectNoAlert() was called
                            if(mDisconnectNoAlertTime < System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS) {
                                // Example: setDisconnectNoAlert at 10000 ms, disconnect at 10600
                                // ms tests 10000 < 9600, false, so no alert; at 11200 ms it tests
                                // 10000 < 10200 and the alert is shown after the password and
                                // progress overlays are cleared.
                                if(mPasswordView != null) mPasswordView.hidePassword(true);
                                if(isShowProgress()) hideProgress();
                                clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_286), mContext.getString(R.string.str_139), null);
                            }
                        }
                    }
                });
            }
        }
        @Override
        public void onBTResponseData(DanaR_Packet_Base packet) {
        }
    };

    /**
     * Shared by the two BT progress methods and the two progress-view methods; each cancels
     * whatever is running before starting its own.
     */
    private Animator mAni_Progress = null;

    @Override
    protected void showProgressView(final ViewGroup _v) {
        try {
            // Made visible first, then faded in from 0.2 to full over 350 ms.
            if(mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();
                _v.setVisibility(View.VISIBLE);
                mAni_Progress = AnimationUtil.getAlpha(_v, 350L, 0.2f, 1.f);
                mAni_Progress.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                mAni_Progress.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void hideProgressView(final ViewGroup _v) {
        try {
            if (mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();

            // Fades from full to 0.2, then sets GONE whether the fade ends or is cancelled, so the
            // view never stays half-faded and visible.
            mAni_Progress = AnimationUtil.getAlpha(_v, 350L, 1.f, 0.2f);
            mAni_Progress.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    _v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    _v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAni_Progress.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, so the timeout posts run there; every show and
     * hide removes the pending timeout before scheduling a new one.
     */
    private Handler progressTimeOutHandler = new Handler();
    /**
     * Timeout action: hides the progress overlay if it is still shown.
     */
    private Runnable progressTimeOut = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };
}
