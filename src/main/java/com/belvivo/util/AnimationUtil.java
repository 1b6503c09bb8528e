package com.belvivo.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Builds property animators for a view. They are returned unstarted, so the caller can add
 * listeners, combine them in an AnimatorSet, then start them.
 */
public class AnimationUtil {

    public static Animator getAlpha(View v, long duration, float from, float to) {
        return ObjectAnimator.ofFloat(v, View.ALPHA, from, to).setDuration(duration);
    }

    /**
     * Moves from the view's current translationX to the given one.
     */
    public static Animator getTranslationX(View v, long duration, float to) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_X, to).setDuration(duration);
    }

    public static Animator getTranslationX(View v, long duration, float from, float to) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_X, from, to).setDuration(duration);
    }

    public static Animator getTranslationY(View v, long duration, float from, float to) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, from, to).setDuration(duration);
    }
}
