/*
 * Fill-style progress: each draw first lets the base paint any pending result icon, then paints
 * the full background ring and the rate arc over it.
 */
package com.belvivo._progress_circle;

import android.content.Context;
import android.graphics.Canvas;

public class Progress_Increase extends Progress_Default {

    public Progress_Increase(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawArc(mRec, -90, 360, false, mPaint2);
        drawCircle( canvas, mRec, false, mPaint1 );
    }

    @Override
    public void showComplete(boolean isSuccess){

        if(isSuccess)
            mBit = mBitmapSucces;
        else
            mBit = mBitmapFail;
        invalidate();

    }

    @Override
    protected void hideProgress() {
        // Drops a pending icon so that a later invalidate does not draw it.
        mBit = null;
    }
}
