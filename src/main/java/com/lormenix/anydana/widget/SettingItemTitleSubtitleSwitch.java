/*
 * Shows a settings row with a title, a subtitle and a CustomSwitch; a tap anywhere on the row
 * flips the switch with animation. The checked state lives only in the switch: isChecked and
 * setChecked forward to it, and value-change listeners are attached to the switch directly.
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

public class SettingItemTitleSubtitleSwitch extends FrameLayout {
	private Context mContext = null;

	public interface OnSubtitleChangeListener{
		public void onSubtitleChange(String subtitle);
	}

	//child widget variable
	private TextView txt_title = null;
	private TextView txt_subtitle = null;
	private CustomSwitch switch_onoff = null;

	public SettingItemTitleSubtitleSwitch(Context context) {
		super(context);
		init(context, null);
	}

	public SettingItemTitleSubtitleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SettingItemTitleSubtitleSwitch(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs){
		mContext = context;

		View temp = View.inflate(mContext, R.layout.widget_setting_item_title_subtitle_switch, null);
		addView(temp, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		txt_title = (TextView)temp.findViewById(R.id.txt_title);
		txt_subtitle = (TextView)temp.findViewById(R.id.txt_subtitle);
		switch_onoff = (CustomSwitch)temp.findViewById(R.id.switch_onoff);

		//커스텀 attrs 가 있으면 처리
		if(attrs != null){
			TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleSubtitleSwitch);
			if(ta != null){
				setTitle(ta.getString(R.styleable.SettingItemTitleSubtitleSwitch_titleName));
				setSubtitle(ta.getString(R.styleable.SettingItemTitleSubtitleSwitch_subTitleName));
				// When defaultValue is absent the switch starts checked, and the value is applied
				// without animation so the switch does not visibly flip during inflation.
				setChecked(ta.getBoolean(R.styleable.SettingItemTitleSubtitleSwitch_defaultValue, true), false);
				ta.recycle();
			}
		}
		// The pressed effect is drawn on lay_bg, while the toggle listener below sits on this
		// whole view.
		ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!isChecked());
			}
		});
	}


	/**
	 * Loads the on-track drawable, fills it with the theme color, installs it on the switch, and
	 * also passes the color to the switch itself.
	 */
	public void setTheme(int theme){
		GradientDrawable selector0 = (GradientDrawable)DanaUtil.getDrawable(mContext, R.drawable.switch_track_on_00a0e9);
		selector0.setColor(theme);
		switch_onoff.setTrackOnImageDrawable(selector0);
		switch_onoff.setTheme(theme);
	}

	public void setTitle(String title){
		txt_title.setText(title);
	}

	public void setSubtitle(String subtitle){
		txt_subtitle.setText(subtitle);

	}

	public boolean isChecked(){
		return switch_onoff.isChecked();
	}

	public void setOnValueChangedListener(CustomSwitch.OnValueChangedListener onValueChangedListener){
		switch_onoff.setOnValueChangedListener(onValueChangedListener);
	}

	/**
	 * This one-argument form always animates, and taps go through it.
	 */
	public void setChecked(boolean checked){
		switch_onoff.setChecked(checked, true);
	}

	public void setChecked(boolean checked, boolean isAnimation){
		switch_onoff.setChecked(checked, isAnimation);
	}
}
