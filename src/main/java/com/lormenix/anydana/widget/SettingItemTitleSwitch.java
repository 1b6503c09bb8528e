/*
 * Shows a settings row with a title and a CustomSwitch; a tap anywhere on the row flips the switch
 * with animation. The switch holds the state, and every getter and setter here forwards to it.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.danar.util.DanaUtil;
import com.belvivo.util.ImageResUtil;

public class SettingItemTitleSwitch extends FrameLayout {
	private Context mContext = null;

	//child widget variable
	private TextView txt_title = null;
	private CustomSwitch switch_onoff = null;

	public SettingItemTitleSwitch(Context context) {
		super(context);
		init(context, null);
	}

	public SettingItemTitleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SettingItemTitleSwitch(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public SettingItemTitleSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs){
		mContext = context;

		View temp = View.inflate(mContext, R.layout.widget_setting_item_title_switch, null);
		addView(temp, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		txt_title = (TextView)temp.findViewById(R.id.txt_title);
		switch_onoff = (CustomSwitch)temp.findViewById(R.id.switch_onoff);

		//커스텀 attrs 가 있으면 처리
		if(attrs != null){
			TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleSwitch);
			if(ta != null){
				setTitle(ta.getString(R.styleable.SettingItemTitleSwitch_titleName));
				// When defaultValue is absent the switch starts checked, and the value is applied
				// without animation during inflation.
				setChecked(ta.getBoolean(R.styleable.SettingItemTitleSwitch_defaultValue, true), false);
				ta.recycle();
			}
		}

		// The pressed effect is drawn on lay_bg, while the toggle listener is set on this whole
		// view.
		ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!isChecked());
			}
		});
	}

	/**
	 * Loads the on-track drawable, fills it with the theme color and installs it on the switch.
	 */
	public void setTheme(int theme){
		GradientDrawable selector0 = (GradientDrawable)DanaUtil.getDrawable(mContext, R.drawable.switch_track_on_00a0e9);
		selector0.setColor(theme);
		switch_onoff.setTrackOnImageDrawable(selector0);
	}

	public void setTitle(String title){
		txt_title.setText(title);
	}

	public boolean isChecked(){
		return switch_onoff.isChecked();
	}

	public void setOnValueChangedListener(CustomSwitch.OnValueChangedListener onValueChangedListener){
		switch_onoff.setOnValueChangedListener(onValueChangedListener);
	}

	/**
	 * Animates the change; taps on the row go through this form.
	 */
	public void setChecked(boolean checked){
		switch_onoff.setChecked(checked, true);
	}

	public void setChecked(boolean checked, boolean isAnimation){
		switch_onoff.setChecked(checked, isAnimation);
	}
}
