/*
 * An Android activity that shows one screen at a time in mBaseFrameLayout and drives a full-screen
 * Progress_View overlay. onCreate builds the screen cache and the overlay, then posts onSelectView
 * for the root key. onSelectView builds or reuses a BaseView, animates the previous screen out and
 * the new one in, and records the new one in mSelectView. Lifecycle, configuration, key, back and
 * activity-result events are forwarded to mSelectView, which gets the first chance at key and back
 * events. The progress-view and BT progress methods share one Animator field, mAni_Progress, so
 * starting any of those animations first cancels whichever one is still running.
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

import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.cgms.v_Cgms_Graph;
import com.lormenix.danar.util.clsTheme;
import com.belvivo._progress_circle.Progress_View;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.CircularQueueHasMap;

public class POCTachChartActivity extends BaseActivity{
    /**
     * Holds screens built by onSelectView so that a later switch can reuse them instead of
     * constructing a new one.
     */
    CircularQueueHasMap<String, BaseView> mViewCache;

    BaseView mMainViewCache = null;
    BaseView mSelectView = null;

    private long mBackKeyTime = 0;

    /**
     * Key of the screen now shown. It starts as v_RootView, so the call posted in onCreate builds
     * the root screen, and onBackPressed switches on it.
     */
    private Const.ViewKey mNowView = Const.ViewKey.v_RootView;

    /**
     * The starting child key and data are handed to the _RootView constructor when the root screen
     * is first built. The data object is created once, with true.
     */
    private Const.ChildViewKey mStartChildViewKey = Const.ChildViewKey.v_Cgms_Graph;
    private Object mStartChildViewData = new v_Cgms_Graph.vsd_Cgms_Graph(true);

    private Progress_View mProgressView = null;

    /**
     * A single animator shared by showProgressView, hideProgressView, showBTProgress and
     * hideBTProgress. Whichever of them starts next cancels it first, which fires the old
     * animation's cancel listener.
     */
    private Animator mAni_Progress = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면을 표시하기 위한 캐시
        mViewCache = new CircularQueueHasMap<String, BaseView>(10);

        // Posted rather than called directly, so the first screen is built after onCreate returns.
        // Until then mSelectView stays null.
        mHandler.post(new Runnable(){
            public void run(){
                // 화면 초기화
                onSelectView(mNowView, BaseView.ANIMATION_STATE_VISIBLE.NONE, BaseView.ANIMATION_STATE_GONE.NONE);
            }
        });

        // The overlay is added with addContentView at full size, so it sits over the existing
        // content. It starts hidden until a show call.
        mProgressView = new Progress_View(mContext);
        mProgressView.setRotateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), Color.argb(175, 0, 0, 0));
        mProgressView.setTextColorLoading(Color.LTGRAY);
        mProgressView.setTextColorComplete(Color.LTGRAY);
        mProgressView.setTextColorCount(Color.LTGRAY);
        mProgressView.hideProgress();
        addContentView(mProgressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // 진행화면 소리 제거
        mProgressView.setSoundEffectsEnabled(false);
    }

    protected void onResume() {
        super.onResume();
        try{
            // The try block swallows any exception here, including the one raised while
            // mSelectView is still null because the posted onSelectView has not run yet.
            mSelectView.onResume();
        }catch(Exception e){}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try{
            mSelectView.onConfigurationChanged(newConfig);
        }catch(Exception e){}
    }

    protected void onPause() {
        super.onPause();
        try{
            mSelectView.onPause();
        }catch(Exception e){}
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 비밀번호 입력 변경시 호출한다.
     */
    @Override
    public void showPassword(boolean show) {
        // The show argument is not read. Every call parses the theme's Color_Bg string with
        // Color.parseColor, which throws IllegalArgumentException if the string is not a color.
        setStatusBarColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
    }

    /**
     * 현재보여지는 뷰를 얻어 온다.
     */
    public BaseView getSelectView(){
        return mSelectView;
    }

    /**
     * 뷰를 변경한다.
     * @param viewKey 변경하는 뷰
     * @param inAni 들어오는 애니매이션
     * @param outAni 나가는 애니매이션
     */
    @Override
    public void onSelectView(Const.ViewKey viewKey, BaseView.ANIMATION_STATE_VISIBLE inAni, BaseView.ANIMATION_STATE_GONE outAni){
        // A null key leaves the current screen and mNowView untouched.
        if(viewKey == null){
            return;
        }

        BaseView selectView = null;

        // A cached screen is reused. Otherwise only v_RootView can be built, and any other
        // uncached key returns without changing anything.
        if(mViewCache.containKey(viewKey.get())){
            selectView = mViewCache.get(viewKey.get());
        }else{
            switch(viewKey){
                case v_RootView:
                    selectView = new _RootView(mContext, mStartChildViewKey, mStartChildViewData);
                    break;
                default:
                    return;
            }
        }

        if(selectView == null){
            return;
        }

        mNowView = viewKey;

        mViewCache.put(selectView.getClass().getName(), selectView);

        // 다른 뷰가 있을경우 삭제한다
        mBaseFrameLayout.removeAllViews();

        // The old screen is re-added first and the new one after it. FrameLayout draws later
        // children on top, so the outgoing animation plays underneath the incoming screen.
        if(mSelectView != null) {
            mBaseFrameLayout.addView(mSelectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // 현재 화면의 Animation을 gone한다.
            mSelectView.startAnimationToGone(outAni, null, null);
        }

        // 새로운 뷰를 초기화 한다.
        selectView.initView();

        // 뷰를 추가한다.
        mBaseFrameLayout.addView(selectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 새 화면의 Animation을 visible 한다.
        selectView.startAnimationToVisible(inAni, null, null);

        // 선택된 뷰
        mSelectView = selectView;
    }

    /**
     * 안드로이드 물리 키버튼 클릭시 호출
     * 가상키보드 클릭도 포함
     *
     * @param keyCode Key입력시 코드
     * @param event Key입력시 이벤트
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current screen gets the key first. The default Activity handling runs only when the
        // screen returns false.
        if(mSelectView.onKeyDownEvent(keyCode, event)){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases follow the same order as onKeyDown.
        if(mSelectView.onKeyUpEvent(keyCode, event)){
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 안드로이드 버튼 백버튼 액션
     */
    @Override
    public void onBackPressed(){
        // Back is ignored while the dark view, the base progress layout or the progress overlay is
        // showing, so the back key cannot leave an operation that is still running.
        if(mDarkView.getVisibility() == View.VISIBLE){
            return;
        }else if(mBaseProgressLayout.getVisibility() == View.VISIBLE){
            return;
        }else if(isShowProgress()){
            return;
        }else if(mBasePopupLayout.getVisibility() == View.VISIBLE){
            // Only the first child of the popup layout is asked. A BasePopup that returns true has
            // handled back itself, and one that returns false is closed. A child that is not a
            // BasePopup, or any exception, closes the popup through closePopupView.
            try{
                View viewPopup = mBasePopupLayout.getChildAt(0);
                if(viewPopup instanceof BasePopup){
                    if(((BasePopup)viewPopup).onBackPressed() == true){
                        return;
                    }else{
                        ((BasePopup)viewPopup).closePopup();
                        return;
                    }
                }else{
                    closePopupView();
                    return;
                }
            }catch(Exception e){
                closePopupView();
                return;
            }
        }else{
            // 서브화면의 분기처리가 된경우
            if(mSelectView.onBackPressed() == true){
                return;
            }

            // 부모의 분기처리를 한다
            switch(mNowView){
                case v_RootView:
                    finish();
                    return;
            }
        }

        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to whichever screen is current when they arrive, which is not necessarily the
        // one that started the request.
        mSelectView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 프로그래스 변경시 호출
     * @param progressView 변경될 프로그래스뷰
     */
    @Override
    protected void initProgressView(ViewGroup progressView){}

    /**
     * 프로그래스 보여주기시 호출
     * @param progressView 보여줄 프로그래스뷰
     */
    @Override
    protected void showProgressView(ViewGroup progressView){
        try{
            // Cancelling first matters: a running hide animation sets the view GONE from its
            // cancel listener. Setting VISIBLE after the cancel keeps that listener from undoing
            // this show.
            if (mAni_Progress != null && mAni_Progress.isStarted()) {
                mAni_Progress.cancel();
            }
            progressView.setVisibility(View.VISIBLE);

            // Fades from 0.2 to full opacity over 350. The attached listener is empty and adds no
            // behaviour.
            mAni_Progress = AnimationUtil.getAlpha(progressView, 350, 0.2f, 1.0f);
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
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 프로그래스 안보여주기시 호출
     * @param progressView 안보여줄 프로그래스뷰
     */
    @Override
    protected void hideProgressView(ViewGroup progressView){
        try{
            if (mAni_Progress != null && mAni_Progress.isStarted()) {
                mAni_Progress.cancel();
            }

            // Fades from full opacity to 0.2 over 350, then sets GONE on end or on cancel. A hide
            // cut short by a later show therefore leaves the view GONE only until that show sets
            // it VISIBLE.
            mAni_Progress = AnimationUtil.getAlpha(progressView, 350, 1.0f, 0.2f);
            mAni_Progress.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAni_Progress.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showRotateProgress(String msg){
        if(mProgressView != null){
            // Colors are set again on every show because the blur variants replace the third
            // argument with a drawable. This call restores the translucent black background,
            // Color.argb(175, 0, 0, 0).
            mProgressView.setRotateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), Color.argb(175, 0, 0, 0));
            mProgressView.showProgress(msg, 0.85f);
        }
    }

    @Override
    public void showRotateProgress(String msg, View blurView){
        if(mProgressView != null){
            // The drawing cache is enabled just long enough to read it. Bitmap.createBitmap copies
            // it first, because turning the cache off releases the cached bitmap.
            blurView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(blurView.getDrawingCache());
            blurView.setDrawingCacheEnabled(false);

            // The snapshot goes through getBitmapToBlur four times in a row with 25, each pass
            // taking the previous output. The result becomes the overlay's background drawable.
            Bitmap bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            mProgressView.setRotateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), BitmapUtil.getBitmapToStateDrawble(null, bitmapBlur));
            mProgressView.showProgress(msg, 0.85f);
        }
    }

    @Override
    public void showRotateProgress(String msg, Bitmap blurBitmap){
        if(mProgressView != null){
            // Uses the same four chained blur passes as the View variant, applied directly to the
            // given bitmap without taking a snapshot.
            Bitmap bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            mProgressView.setRotateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), BitmapUtil.getBitmapToStateDrawble(null, bitmapBlur));
            mProgressView.showProgress(msg, 0.85f);
        }
    }

    @Override
    public void showRateProgress(String msg){
        if(mProgressView != null){
            mProgressView.setRateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), Color.argb(175, 0, 0, 0));
            // The rate variant starts its bar at 0.0f, where the rotate variants pass 0.85f.
            // changeRateProgress moves the bar afterwards.
            mProgressView.showProgress(msg, 0.0f);
        }
    }

    @Override
    public void showRateProgress(String msg, View blurView){
        if(mProgressView != null){
            blurView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(blurView.getDrawingCache());
            blurView.setDrawingCacheEnabled(false);

            Bitmap bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            mProgressView.setRateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), BitmapUtil.getBitmapToStateDrawble(null, bitmapBlur));
            mProgressView.showProgress(msg, 0.0f);
        }
    }

    @Override
    public void showRateProgress(String msg, Bitmap blurBitmap){
        if(mProgressView != null){
            Bitmap bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, blurBitmap, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            bitmapBlur = BitmapUtil.getBitmapToBlur(mContext, bitmapBlur, 25);
            mProgressView.setRateProcess(Color.LTGRAY, Color.rgb(128, 128, 128), BitmapUtil.getBitmapToStateDrawble(null, bitmapBlur));
            mProgressView.showProgress(msg, 0.0f);
        }
    }

    @Override
    public void changeRateProgress(int rate){
        if(mProgressView != null){
            // Clamps to 0..100 and divides by 100.0f: 150 becomes 1.0f, -5 becomes 0.0f and 42
            // becomes 0.42f. Dividing by the int 100 would give 0 for 42.
            if(rate > 100){
                rate = 100;
            }else if(rate < 0){
                rate = 0;
            }
            mProgressView.setRate(rate / 100.0f);
        }
    }

    @Override
    public void changeCountProgress(int count){
        if(mProgressView != null){
            mProgressView.setCount(count);
        }
    }

    @Override
    public void hideProgress(){
        // The enabled state of mProgressView serves as the is-showing flag, so hiding when nothing
        // is showing does nothing.
        if(mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.hideProgress();
        }
    }

    @Override
    public void hideSuccessProgress(String msg){
        if(mProgressView != null && mProgressView.isEnabled()) {
            // Fills the rate to 1.0f before the timed hide, so the final message shows a full bar.
            // true marks success, and hideFailProgress passes false with the same 450.
            mProgressView.setRate(1.0f);
            mProgressView.hideProgress(true, msg, 450);
        }
    }

    @Override
    public void hideFailProgress(String msg){
        if(mProgressView != null && mProgressView.isEnabled()) {
            mProgressView.setRate(1.0f);
            mProgressView.hideProgress(false, msg, 450);
        }
    }

    @Override
    public boolean isShowProgress(){
        if(mProgressView != null){
            // Reads the same enabled flag that the hide methods check. onBackPressed uses it to
            // ignore back while progress is up.
            return mProgressView.isEnabled();
        }else{
            return false;
        }
    }

    @Override
    public void showBTProgress(final String text, final onAnimationEndListener listener){
        // Runs on the UI thread so it can be called from any thread. The view and the animator
        // field are touched only inside the Runnable.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAni_Progress != null && mAni_Progress.isStarted()) {
                    mAni_Progress.cancel();
                }

                showRotateProgress(text);

                // An alpha animation from 1.0 to 1.0 changes nothing visible. It serves as a 350
                // delay before the listener is told the progress is up.
                mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1.0f, 1.0f);
                mAni_Progress.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    // The flag belongs to this listener object, and each call creates a new
                    // listener, so one call's cancel never affects another call.
                    private boolean mCancelled = false;
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end that follows a cancel is skipped, so the listener runs once.
                        if (mCancelled) return;
                        mProgressView.setAlpha(1.0f);

                        if(listener != null){
                            listener.onAnimationEnd();
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A later BT call or progress-view animation cancels this one, so the
                        // listener is reported early rather than never.
                        mCancelled = true;
                        mProgressView.setAlpha(1.0f);

                        if(listener != null){
                            listener.onAnimationEnd();
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                mAni_Progress.start();
            }
        });
    }

    @Override
    public void showBTProgress(final String text, final onAnimationEndListener listener, final long timeout){
    }

    @Override
    public void hideBTProgress(final onAnimationEndListener listener){
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling a pending showBTProgress delay here runs that call's listener before
                // this hide begins.
                if (mAni_Progress != null && mAni_Progress.isStarted()) {
                    mAni_Progress.cancel();
                }

                // When nothing is showing, the listener is called at once from the Runnable, with
                // no delay.
                if(isShowProgress()) {
                    // Same 1.0-to-1.0 animation: the progress stays up at least 350 ms more, and
                    // the listener runs only after hideProgress, once, on end or cancel.
                    mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1.0f, 1.0f);
                    mAni_Progress.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        private boolean mCancelled = false;

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mCancelled) return;
                            // 프로그래스를 끈다
                            hideProgress();

                            if(listener != null){
                                listener.onAnimationEnd();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mCancelled = true;
                            // 프로그래스를 끈다
                            hideProgress();

                            if(listener != null){
                                listener.onAnimationEnd();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    mAni_Progress.start();
                }else{
                    if(listener != null){
                        listener.onAnimationEnd();
                    }
                }
            }
        });
    }
}
