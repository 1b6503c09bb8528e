/*
 * Declares the calls a progress overlay host must offer: a rate-driven or rotating indicator, with
 * an optional image or view, fed by rate and count updates. There are also BT variants that report
 * through animation-end listeners, and hides that show a success or fail text.
 */
package com.lormenix.anydana.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.lormenix.anydana.BaseActivity;

public interface i_ProgressAction {
    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * constant.
     */
    long HIDE_TIME = 750;

    void changeRateProgress(int rate);
    void changeCountProgress(int iCount);

    boolean isShowProgress();
    void showRateProgress(String text, Bitmap image);
    void showRotateProgress(String text, Bitmap image);
    void showRateProgress(String text, View view);
    void showRotateProgress(String text, View view);
    void showRateProgress(String text);
    void showRotateProgress(String text);
    void hideProgress();
    void showBTProgress(String text, BaseActivity.onAnimationEndListener listener);
    void hideBTProgress(BaseActivity.onAnimationEndListener listener);
    /**
     * Same as the two-argument showBTProgress, plus a delay value passed through to the
     * implementation.
     */
    void showBTProgress(String text, BaseActivity.onAnimationEndListener listener, long delay);
    void hideSuccessProgress(String text);
    void hideFailProgress(String text);
}
