/*
 * Base for circular progress views. setProcessColor must run first: it loads the check and close
 * icons, and derives the arc rectangle, both stroke paints and getCanvasWidth from the check
 * icon's width. setRate stores a static fraction shared by all instances, turns it into the sweep
 * angle mAngle and invalidates. Subclasses draw a full ring with mPaint2 and the swept arc with
 * mPaint1. A bitmap put in mBit is painted on the next onDraw only.
 */
package com.belvivo._progress_circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public abstract class Progress_Default extends View {

	protected Bitmap mBit,mBitmapSucces,mBitmapFail;
	protected Paint mPaint1, mPaint2;
	protected float mAngle;
	protected RectF mRec;
    public final static int ANIMATON_DURATION = 300;
	protected static float RATE = 1f;
	
	
	public Progress_Default(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		if(mBit != null)
		{
			canvas.drawBitmap( mBit, 0, 0, null );
            // Cleared after one draw, so later redraws leave the icon off unless mBit is set
            // again.
            mBit = null;
		}
    }
	
	protected void setBit(Bitmap bitmap)
	{
		mBit = bitmap;
	}

	

	protected void setProcessColor(int color, int bgColor)
	{
		mBitmapSucces = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_check", "drawable", getContext().getPackageName()));
		mBitmapFail = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_close", "drawable", getContext().getPackageName()));
		
        // Stroke width scales with the icon: width 320 gives r = 10, and width 96 gives 3 after
        // integer division.
        int r = (mBitmapSucces.getWidth()*10)/320;

		float bit = mBitmapSucces.getWidth();
		
		// Inset by half the stroke so the centered stroke stays inside the bitmap square; width
		// 320 with r = 10 gives a rectangle from 5 to 315.
		mRec = new RectF(r / 2, r / 2, bit - r / 2, bit - r / 2);
        mPaint1 = new Paint();
        mPaint1.setStyle( Paint.Style.STROKE );
        mPaint1.setStrokeWidth( r );
        mPaint1.setColor(color);
        mPaint1.setAntiAlias( true );
        mPaint1.setStrokeCap( Paint.Cap.BUTT );
        mPaint2 = new Paint();
        mPaint2.setStyle( Paint.Style.STROKE );
        mPaint2.setStrokeWidth( r );
        mPaint2.setColor(bgColor);
        mPaint2.setAntiAlias( true );
        mPaint2.setStrokeCap( Paint.Cap.BUTT );

        if(color != Color.rgb(80, 80,80)) {
			mBitmapSucces = colorChange(mBitmapSucces, color);
			mBitmapFail = colorChange(mBitmapFail, color);
		}
		
	}
	
	protected void drawCircle(Canvas canvas, RectF rect, boolean use, Paint paint)
    {
        canvas.drawArc( rect, -90, mAngle, use, paint );
    }
	
	public static int getRate()
	{
		return Float.floatToIntBits(RATE);
	}

	protected abstract void hideProgress();

    protected abstract void showComplete(boolean isSuccess);

    public void setRate(float rate)
    {
    	RATE = rate;
    	drawRate();
    }
    
    private void drawRate()
	{
		// A rate of 0.25 gives 90 degrees, and 1.25 gives 450, which is reduced once to 90; 2.5
		// gives 900 and stays above 360 at 540.
		mAngle = RATE * 360.0f;
		
		if(mAngle > 360.0f)
		{
			mAngle -= 360.0f;
		}
		invalidate();
	}
    
    public int getCanvasWidth()
    {
    	return mBitmapSucces.getWidth();
    }

    //파라미터로 넣어준 bit의 색상을 변경해주는 함수
    private Bitmap colorChange(Bitmap bit, int newRGB) 
    {
    	int width = bit.getWidth();
    	int height = bit.getHeight();
    	int[] pixels = new int[width * height];
    	bit.getPixels(pixels, 0, width, 0, 0, width, height);
    	int red = Color.red(newRGB);
    	int green = Color.green(newRGB);
    	int blue = Color.blue(newRGB);
    	 
    	for(int i=0; i<pixels.length; i+=1)
		{
			if(pixels[i] != 0 )
			{
		    	// Keeps each pixel's alpha and swaps its RGB, so 0x80FFFFFF tinted with 0xFF3366CC
		    	// becomes 0x803366CC; pixels equal to 0 stay fully transparent.
		    	pixels[i] = Color.argb(Color.alpha(pixels[i]), red, green, blue);
			}
		}
    	return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }
	
}
