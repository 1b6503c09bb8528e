/*
 * Hosts one screen at a time inside the base activity's frame layout and forwards lifecycle, key,
 * back and activity-result events to whichever screen is current. onCreate creates the screen
 * cache and posts the first onSelectView call, so the root screen is built only after onCreate has
 * finished and the progress overlay is in place. onSelectView builds or reuses a screen, swaps it
 * into mBaseFrameLayout with enter and exit animations, and records it in mSelectView and
 * mNowView. A full-screen Progress_View added over the content serves the rotate, rate, count and
 * BT progress methods. mAni_Progress is a single alpha animator shared by the fade and BT methods,
 * and each of them cancels the running one before starting its own.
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
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.danar.util.clsTheme;
import com.belvivo._progress_circle.Progress_View;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.CircularQueueHasMap;

public class POCTachSettingActivity extends BaseActivity {

	BaseView mMainViewCache = null;
	/**
	 * The screen now on display; the lifecycle, key, back and result forwarders all call into it.
	 */
	BaseView mSelectView = null;

	private long mBackKeyTime = 0;

	/**
	 * Key of the current screen. It starts as v_RootView, which the posted call in onCreate shows
	 * first, and onBackPressed switches on it.
	 */
	private Const.ViewKey mNowView = Const.ViewKey.v_RootView;

	/**
	 * The child key and data object are handed to each new _RootView; the data object is created
	 * once, when the activity is constructed.
	 */
	private Const.ChildViewKey mStartChildViewKey = Const.ChildViewKey.v_Setting_Sensor;
	private Object mStartChildViewData = new v_Setting_Sensor.vsd_Setting_Sensor(true);

	/**
	 * Screens kept for reuse by onSelectView, created in onCreate with 10 as its capacity
	 * argument.
	 */
	CircularQueueHasMap<String, BaseView> mViewCache;
	private Progress_View mProgressView = null;
	/**
	 * The one animator shared by showProgressView, hideProgressView and the BT methods, so
	 * starting any of them cancels whichever is running.
	 */
	private Animator mAni_Progress = null;

	@Override
	protected void initProgressView(ViewGroup parent) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mViewCache = new CircularQueueHasMap<String, BaseView>(10);

		// Deferred to a later message on mHandler, so the first screen is attached after the rest
		// of onCreate, including the progress overlay, has run.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onSelectView(mNowView, BaseView.ANIMATION_STATE_VISIBLE.NONE, BaseView.ANIMATION_STATE_GONE.NONE);
			}
		});

		// The overlay is created hidden, and showRotateProgress(String) reapplies these same three
		// colours each time it shows the plain variant.
		mProgressView = new Progress_View(mContext);
		mProgressView.setRotateProcess(0xffcccccc, 0xff808080, 0xaf000000);
		mProgressView.setTextColorLoading(0xffcccccc);
		mProgressView.setTextColorComplete(0xffcccccc);
		mProgressView.setTextColorCount(0xffcccccc);
		mProgressView.hideProgress();

		// Added with MATCH_PARENT, so it covers the whole content area when shown.
		addContentView(mProgressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mProgressView.setSoundEffectsEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Until the posted selection runs, mSelectView is null, and the catch absorbs that case as
		// well as any exception from the screen.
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
	public void showPassword(boolean isShow) {
		// The isShow flag is ignored; only the status bar colour is set, parsed from the theme's
		// background colour string.
		setStatusBarColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
	}


	public BaseView getSelectView() {
		return mSelectView;
	}

	@Override
	public void onSelectView(Const.ViewKey viewKey, BaseView.ANIMATION_STATE_VISIBLE visible_type, BaseView.ANIMATION_STATE_GONE gone_type) {
		if (viewKey == null) return;

		BaseView view = null;

		// Cached screens are reused and are not rebuilt.
		if (mViewCache.containKey(viewKey.get())) {
			view = mViewCache.get(viewKey.get());
		} else {
			// Only v_RootView can be built; any other uncached key returns before any state
			// changes.
			switch (viewKey) {
				case v_RootView:
					view = new _RootView(mContext, mStartChildViewKey, mStartChildViewData);
					break;
				default:
					return;
			}
		}

		if (view == null) return;

		// Updated only once a view exists, so an unknown key leaves mNowView and the layout
		// untouched.
		mNowView = viewKey;

		mViewCache.put(view.getClass().getName(), view);

		// The old screen is cleared and then added back first, so it stays attached just long
		// enough to play its exit animation under the new one.
		mBaseFrameLayout.removeAllViews();

		if (mSelectView != null) {
			mBaseFrameLayout.addView(mSelectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mSelectView.startAnimationToGone(gone_type, null, null);
		}

		// initView runs on every selection, cached screens included, before the view is attached.
		view.initView();
		// Added after the outgoing screen, so it draws on top of it.
		mBaseFrameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.startAnimationToVisible(visible_type, null, null);

		mSelectView = view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current screen gets the key first, and returning true consumes it.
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
		// Back does nothing while the dark overlay, the base progress layout or this activity's
		// progress view is showing.
		if (mDarkView.getVisibility() == View.VISIBLE) return;
		if (mBaseProgressLayout.getVisibility() == View.VISIBLE) return;

		if (isShowProgress()) {
			return;
		}

		// With a popup open, back goes only to the popup. A BasePopup handles it or is closed when
		// it returns false, while any other child, or an exception, goes through closePopupView.
		if (mBasePopupLayout.getVisibility() == View.VISIBLE) {
			try {
				View popup = mBasePopupLayout.getChildAt(0);

				if (popup instanceof BasePopup) {
					if (!((BasePopup) popup).onBackPressed()) {
						((BasePopup) popup).closePopup();
					}
				}
				else {
					closePopupView();
				}
			} catch (Exception e) {
				closePopupView();
			}
			return;
		}

		// The screen may consume back, for example to step within its own children.
		if (mSelectView.onBackPressed()) {
			return;
		}

		// v_RootView finishes the activity, and any other key falls back to the default behaviour.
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
		// Forwarded after super, so the base class sees the result first.
		mSelectView.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void showProgressView(final ViewGroup progressView) {
		try {
			if(mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();

			// In showProgressView, cancel runs before this line, and a cancelled hide sets the
			// view GONE in its cancel callback, so it is made visible again here before fading
			// from 0.2 to 1 over 350.
			progressView.setVisibility(View.VISIBLE);

			mAni_Progress = AnimationUtil.getAlpha(progressView, 350, 0.2f, 1f);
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

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void hideProgressView(final ViewGroup progressView) {
		try {
			if(mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();

			// Fades from 1 to 0.2, and the view goes GONE whether the fade ends or is cancelled,
			// so it never stays half-faded.
			mAni_Progress = AnimationUtil.getAlpha(progressView, 350, 1f, 0.2f);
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

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showRotateProgress(String title) {
		if(mProgressView != null) {
			mProgressView.setRotateProcess(0xffcccccc, 0xff808080, 0xaf000000);
			mProgressView.showProgress(title, 0.85f);
		}
	}

	@Override
	public void showRotateProgress(String title, View view) {
		if(mProgressView != null) {
			// The view's drawing cache is turned on only long enough to copy it into a bitmap,
			// which is blurred four times and then passed as a drawable where the plain overload
			// passes a colour.
			view.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);

			mProgressView.setRotateProcess(0xffcccccc, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, bitmap));
			mProgressView.showProgress(title, 0.85f);
		}
	}

	@Override
	public void showRotateProgress(String title, Bitmap blur_bitmap) {
		if(mProgressView != null) {
			// Same as the View variant, but it starts from the caller's bitmap instead of a
			// snapshot.
			Bitmap bitmap = blur_bitmap;

			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);

			mProgressView.setRotateProcess(0xffcccccc, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, bitmap));
			mProgressView.showProgress(title, 0.85f);
		}
	}

	@Override
	public void showRateProgress(String title){
		if(mProgressView != null) {
			mProgressView.setRateProcess(0xffcccccc, 0xff808080, 0xaf000000);
			mProgressView.showProgress(title, 0f);
		}
	}

	@Override
	public void showRateProgress(String title, View view){
		if(mProgressView != null) {
			view.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);

			mProgressView.setRateProcess(0xffcccccc, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, bitmap));
			mProgressView.showProgress(title, 0f);
		}
	}

	@Override
	public void showRateProgress(String title, Bitmap blur_bitmap){
		if(mProgressView != null) {
			Bitmap bitmap = blur_bitmap;

			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);
			bitmap = BitmapUtil.getBitmapToBlur(mContext, bitmap, 25);

			mProgressView.setRateProcess(0xffcccccc, 0xff808080, BitmapUtil.getBitmapToStateDrawble(null, bitmap));
			mProgressView.showProgress(title, 0f);
		}
	}

	@Override
	public void changeRateProgress(int progress) {
		if(mProgressView != null) {
			// Clamps to 0..100 and then scales to a fraction: 150 becomes 100 and gives 1.0, 42
			// gives 0.42, and -5 gives 0.
			if(progress > 100) progress = 100;
			else if(progress < 0) progress = 0;

			float rate = (float)progress;

			rate = rate / 100;

			mProgressView.setRate(rate);
		}
	}

	@Override
	public void changeCountProgress(int count) {
		if(mProgressView != null) {
			mProgressView.setCount(count);
		}
	}

	@Override
	public void hideProgress(){
		// The enabled flag serves as the "showing" state, as in isShowProgress, so hiding an
		// overlay that is not shown does nothing.
		if(mProgressView != null && mProgressView.isEnabled()) {
			mProgressView.hideProgress();
		}
	}

	@Override
	public void hideSuccessProgress(String title) {
		if(mProgressView != null && mProgressView.isEnabled()) {
			// The rate is forced to full before finishing. True here and false in hideFailProgress
			// select the outcome shown with the title.
			mProgressView.setRate(1F);
			mProgressView.hideProgress(true, title, 450);
		}
	}

	@Override
	public void hideFailProgress(String title) {
		if(mProgressView != null && mProgressView.isEnabled()) {
			mProgressView.setRate(1F);
			mProgressView.hideProgress(false, title, 450);
		}
	}

	@Override
	public boolean isShowProgress(){
		if(mProgressView != null) {
			// onBackPressed and hideBTProgress both rely on this to tell whether the overlay is
			// up.
			return mProgressView.isEnabled();
		}else{
			return false;
		}
	}

	/**
	 * This overload does nothing, and its listener is never called.
	 */
	@Override
	public void showBTProgress(final String title, final onAnimationEndListener listener, long duration) {

	}

	@Override
	public void showBTProgress(final String title, final onAnimationEndListener listener) {
		// Runs on the UI thread, so it may be called from any thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();

				showRotateProgress(title);

				// An alpha from 1 to 1 changes nothing visible and acts as a 350 hold before the
				// listener fires.
				mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1f, 1f);
				mAni_Progress.addListener(new Animator.AnimatorListener() {
					// Cancel triggers onAnimationCancel and then onAnimationEnd, and this flag
					// stops the end callback from notifying the listener a second time.
					boolean mCancelled = false;

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (mCancelled) return;
						mProgressView.setAlpha(1f);

						if (listener != null) {
							listener.onAnimationEnd();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						mCancelled = true;
						mProgressView.setAlpha(1f);

						if (listener != null) {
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
	public void hideBTProgress(final onAnimationEndListener listener) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAni_Progress != null && mAni_Progress.isStarted()) mAni_Progress.cancel();

				// If nothing is showing, the listener is called at once and no hold is run.
				if (isShowProgress()) {
					// Holds the overlay for 350 and then hides it; a cancel hides it right away
					// and still notifies the listener once.
					mAni_Progress = AnimationUtil.getAlpha(mProgressView, 350, 1f, 1f);
					mAni_Progress.addListener(new Animator.AnimatorListener() {
						boolean mCancelled = false;

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (mCancelled) return;
							hideProgress();
							if (listener != null) {
								listener.onAnimationEnd();
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							mCancelled = true;
							hideProgress();

							if (listener != null) {
								listener.onAnimationEnd();
							}
						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					mAni_Progress.start();
				} else {
					if (listener != null) {
						listener.onAnimationEnd();
					}
				}
			}
		});
	}
}
