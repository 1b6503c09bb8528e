/*
 * Spinner-style progress that draws the same ring and arc as the fill style but rotates the whole
 * view with an ObjectAnimator. The animator is started on the first draw and cancelled by
 * hideProgress or by detaching. It shows no result icon.
 */
package com.belvivo._progress_circle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class Progress_Rotate extends Progress_Default {

    private ObjectAnimator anim;

    public Progress_Rotate(Context context) {
    super(context);
    // Writes the static RATE shared with every other progress view; mAngle is only recomputed when
    // setRate runs.
    RATE = 0.98f;
}

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if( anim == null )
        {
            // Created on the first draw. It rotates the whole view once every 1.5 s until
            // hideProgress or detaching cancels it; the next draw then creates it again.
            anim = ObjectAnimator.ofFloat( this, "rotation", 0, 360 );
            Interpolator animInterpolator = AnimationUtils.loadInterpolator( getContext(),android.R.anim.linear_interpolator );
            anim.setInterpolator(animInterpolator);
            anim.setDuration( 1500 );
            anim.setRepeatCount( ValueAnimator.INFINITE );
            anim.start();
        }
        canvas.drawArc( mRec, -90, 360, false, mPaint2 );
        drawCircle( canvas, mRec, false, mPaint1 );
    }

    @Override
    protected void hideProgress() {
        mBit = null;
        if( anim != null ) anim.cancel();
        anim = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before super so the infinite repeat stops once the view leaves the window.
        if( anim != null ) anim.cancel();
        anim = null;
        super.onDetachedFromWindow();
    }

    /**
     * Left empty because the spinner has no success or failure icon.
     */
    @Override
    public void showComplete(boolean isSuccess) {

    }
}
