/*
 * Shows a settings row with a title and a two-option selector, with the selected side stored in
 * mIsLeftOn. Changing sides moves the highlight view txt_bg by switching its gravity, and the
 * container's LayoutTransition animates that move over 250 ms. At the same time the left and right
 * overlay labels cross-fade in alpha. A tap on either label picks that side, a tap elsewhere on
 * the row switches sides, and every setLeftOn call reports the resulting side to the listener.
 */
package com.lormenix.anydana.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;

public class SettingItemTitleTwoRadio extends FrameLayout {
	private Context mContext = null;

	/**
	 * Receives true when the left option is selected and false for the right one.
	 */
	public interface OnLeftOnChangedListener {
		void onLeftOnChangedListener(boolean isLeftOn);
	}

	//child widget variable
	private TextView txt_title = null;
	private TextView txt_bg = null;
	private TextView txt_left = null;
	private TextView txt_right = null;
	private TextView txt_left_on = null;
	private TextView txt_right_on = null;

	/**
	 * Starts true; when attributes are given, init first sets it to the opposite of the default so
	 * that the first setLeftOn sees a change.
	 */
	private boolean mIsLeftOn = true;
	private OnLeftOnChangedListener mOnLeftOnChangedListener = null;

	public SettingItemTitleTwoRadio(Context context) {
		super(context);
		init(context, null);
	}

	public SettingItemTitleTwoRadio(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SettingItemTitleTwoRadio(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(21)
	public SettingItemTitleTwoRadio(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		mContext = context;

		View temp = View.inflate(mContext, R.layout.widget_setting_item_title_two_radio, null);
		addView(temp, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		FrameLayout switch_onoff = (FrameLayout) temp.findViewById(R.id.switch_onoff);
		// The container's LayoutTransition gets all change types enabled and a 250 ms duration, so
		// the gravity change made in setLeftOn slides txt_bg instead of jumping.
		LayoutTransition layoutTransition = switch_onoff.getLayoutTransition();
		layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		layoutTransition.setDuration(250);
		switch_onoff.setLayoutTransition(layoutTransition);
		txt_title = (TextView) temp.findViewById(R.id.txt_title);
		txt_bg = (TextView)temp.findViewById(R.id.txt_bg);
		txt_left = (TextView)temp.findViewById(R.id.txt_left);
		txt_right = (TextView)temp.findViewById(R.id.txt_right);
		txt_left_on = (TextView)temp.findViewById(R.id.txt_left_on);
		txt_right_on = (TextView)temp.findViewById(R.id.txt_right_on);

		//커스텀 attrs 가 있으면 처리
		if (attrs != null) {
			TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleTwoRadio);
			if (ta != null) {
				setTitle(ta.getString(R.styleable.SettingItemTitleTwoRadio_titleName));
				setLeftTxt(ta.getString(R.styleable.SettingItemTitleTwoRadio_leftName));
				setRightTxt(ta.getString(R.styleable.SettingItemTitleTwoRadio_rightName));
				// Storing the opposite value first forces setLeftOn into its visual branch;
				// otherwise, with the default true and mIsLeftOn already true, txt_bg would never
				// be placed or given text. The labels are set above first because setLeftOn copies
				// the chosen label into txt_bg. The listener is still null at this point, so
				// nothing is notified.
				mIsLeftOn = !ta.getBoolean(R.styleable.SettingItemTitleTwoRadio_defaultValue, true);
				setLeftOn(ta.getBoolean(R.styleable.SettingItemTitleTwoRadio_defaultValue, true));
				ta.recycle();
			}
		}

		ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));

		// Clicks on the two labels are consumed by their own listeners, so this toggle runs only
		// for taps on the rest of the row.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLeftOn(!isLeftOn());
			}
		});
		txt_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLeftOn(true);
			}
		});

		txt_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLeftOn(false);
			}
		});
	}

	/**
	 * The highlight background is tinted with clsTheme's Color_Bg through DanaUtil.
	 */
	public void setTheme(int theme) {
		DanaUtil.setBackgroundSelectDrawable(txt_bg, R.drawable.bg_two_radio_00a0e9, Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
	}

	public void setTitle(String title) {
		txt_title.setText(title);
	}

	public boolean isLeftOn() {
		return mIsLeftOn;
	}

	public void setOnLeftOnChangedListener(OnLeftOnChangedListener onLeftOnChangedListener) {
		mOnLeftOnChangedListener = onLeftOnChangedListener;
	}

	/**
	 * The visual work runs only when the side changes: txt_bg takes the chosen label's text and
	 * moves to that edge, and the chosen overlay fades from 0 to 1 while the other fades from 1 to
	 * 0. The state is stored and the listener called on every call, so tapping the label that is
	 * already selected still reports its side.
	 */
	public void setLeftOn(boolean leftOn) {
		if (leftOn != this.mIsLeftOn) {
			if (leftOn) {
				txt_bg.setText(txt_left.getText());
				FrameLayout.LayoutParams temp_params = (FrameLayout.LayoutParams) txt_bg.getLayoutParams();
				temp_params.gravity = Gravity.LEFT;
				txt_bg.setLayoutParams(temp_params);

				ArrayList<Animator> animationList = new ArrayList<>();
				animationList.add(AnimationUtil.getAlpha(txt_left_on, 250, 0, 1));
				animationList.add(AnimationUtil.getAlpha(txt_right_on, 250, 1, 0));
				AnimatorSet set = new AnimatorSet();
				set.playTogether(animationList);
				set.start();
			} else {
				txt_bg.setText(txt_right.getText());
				FrameLayout.LayoutParams temp_params = (FrameLayout.LayoutParams) txt_bg.getLayoutParams();
				temp_params.gravity = Gravity.RIGHT;
				txt_bg.setLayoutParams(temp_params);

				ArrayList<Animator> animationList = new ArrayList<>();
				animationList.add(AnimationUtil.getAlpha(txt_left_on, 250, 1, 0));
				animationList.add(AnimationUtil.getAlpha(txt_right_on, 250, 0, 1));
				AnimatorSet set = new AnimatorSet();
				set.playTogether(animationList);
				set.start();
			}
		}
		this.mIsLeftOn = leftOn;

		if (mOnLeftOnChangedListener != null) {
			mOnLeftOnChangedListener.onLeftOnChangedListener(mIsLeftOn);
		}
	}

	/**
	 * The plain label and its overlay both get the text; txt_bg keeps its old copy until the next
	 * side change.
	 */
	public void setLeftTxt(String left) {
		txt_left.setText(left);
		txt_left_on.setText(left);
	}

	public void setRightTxt(String right) {
		txt_right.setText(right);
		txt_right_on.setText(right);
	}
}
