/*
 * EditText subclass whose every constructor tries to swap the platform typeface for one returned
 * by Const.getTypeface under a fixed asset name. When that lookup yields null or throws an
 * exception, the default font stays.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lormenix.anydana.Const;

public class FontEditText extends EditText{


	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context);
	}

	public FontEditText(Context context) {
		super(context);
		setCustomFont(context);
	}

   	
	/**
	 * Returns true only when a typeface was obtained and applied; a null result or an Exception
	 * both yield false.
	 */
	private boolean setCustomFont(Context context) {
		
		boolean ret = true;
		Typeface tf = null;
		
		try {
			
			tf = Const.getTypeface(context, "ASDG_R.mp3");
			
			if(tf == null) {
				
				ret = false;
				
			} else {
				
				setTypeface(tf);
			}
		}
		catch(Exception e) {
		
			ret = false;
		}
		
		return ret;
	}

}//end class
