package com.lormenix.danar.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height linearly from one value to another.
 */
public class HeightResizeAnimation extends Animation{
	 
    private View mView;
    private float mToHeight;
    private float mFromHeight;
 
    public HeightResizeAnimation(View v, long duration, float fromHeight, float toHeight) {
    	/*
    	The constructor takes the view, the duration of the animation, fromHeight
    	and toHeight (the wanted height of the view).
    	*/
        mToHeight = toHeight;
        mFromHeight = fromHeight;
        mView = v;
        setDuration(duration);
    }
 
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	
        // From 100 to 300 at interpolatedTime 0.25 this gives 150. The int cast drops any
        // fraction.
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        
        // The view must already have layout params. requestLayout applies the new height on each
        // frame.
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.height = (int) height;
        mView.requestLayout();
    }
    
}
