/*
 * Shows the progress of an extended bolus as a popup with two buttons. showPopup builds the view
 * and passes the four delivery values to the root view in a psd_ object. When setData receives
 * that object, it copies the values into a pcd_ object kept for closing and restyles the labels if
 * the theme preference has changed. It then fills in the delivered and remaining amount, the
 * elapsed and remaining time, and a percentage bar. Each button reports its own action code with
 * that pcd_ object; a setData call with any other data reports action 0 with an all-zero pcd_ at
 * once.
 */
package com.lormenix.anydana.popup.bolus;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.BtCommendUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_Bolus_Extended_Injection extends DanaBasePopup implements
		View.OnClickListener {

	/**
	 * Built in setData and handed back unchanged by both buttons; it stays null until setData
	 * receives a psd_ object.
	 */
	private pcd_Bolus_Extended_Injection mRetData = null;

	private Button btn_left = null;
	private Button btn_right = null;

	private TextView txt_passedbolus_title = null;
	private TextView txt_passedbolus_value = null;
	private TextView txt_remainedbolus_title = null;
	private TextView txt_remainedbolus_value = null;

	private TextView txt_passedtime_title = null;
	private TextView txt_passedtime_value = null;
	private TextView txt_remainedtime_title = null;
	private TextView txt_remainedtime_value = null;

	private View view_progress = null;
	private TextView txt_progress = null;

	/**
	 * Name of the theme whose colors were last applied; it is null until the first valid setData,
	 * so colors are always applied once and afterwards only when the stored theme name differs.
	 */
	private String mCurrentTheme = null;

	/**
	 * Carries the values into setData: amounts are stored scaled by 100, times are in minutes, and
	 * duration counts 30-minute steps.
	 */
	public static class psd_Bolus_Extended_Injection implements
			PopupShowBaseData {

		/* Constructor 매개변수 */
		private int duration;
		private int rate;
		private int runningMin;
		private int deliveryRate;

		public psd_Bolus_Extended_Injection(int duration, int rate,
				int runningMin, int deliveryRate) {
			super();
			this.duration = duration;
			this.rate = rate;
			this.runningMin = runningMin;
			this.deliveryRate = deliveryRate;
		}
	}

	/**
	 * Result given to the close listener; it repeats the shown values alongside the popup id.
	 */
	public static class pcd_Bolus_Extended_Injection implements
			PopupCloseBaseData {

		private String popupId = null;

		/* Constructor 매개변수 */
		private int duration = 0;
		private int rate = 0;
		private int runningMin = 0;
		private int deliveryRate = 0;

		public pcd_Bolus_Extended_Injection(String popupId, int duration,
				int rate, int runningMin, int deliveryRate) {
			super();

			this.popupId = popupId;

			this.duration = duration;
			this.rate = rate;
			this.runningMin = runningMin;
			this.deliveryRate = deliveryRate;
		}

		public String getPopupId() {
			return this.popupId;
		}

		/* getter */
		public int getDuration() {
			return duration;
		}

		public int getRate() {
			return rate;
		}

		public int getRunningMin() {
			return runningMin;
		}

		public int getDeliveryRate() {
			return deliveryRate;
		}
	}

	public static p_Bolus_Extended_Injection showPopup(BaseActivity activity,
			_RootView rootView, String PopupId,
			BasePopup.onPopupActionListener onAction, int duration, int rate,
			int runningMin, int deliveryRate) {

		p_Bolus_Extended_Injection p = new p_Bolus_Extended_Injection(activity,
				rootView, PopupId);
		rootView.showPopup(p, new psd_Bolus_Extended_Injection(duration, rate,
				runningMin, deliveryRate), onAction, null);

		return p;
	}

	/**
	 * Inflates the layout to fill the popup and binds both buttons to onClick; the value fields
	 * stay as laid out until setData runs.
	 */
	public p_Bolus_Extended_Injection(BaseActivity activity,
			_RootView rootView, String PopupId) {
		super(activity, rootView, PopupId);

		View v = View.inflate(activity, R.layout.popup_bolus_extended_injection, null);
		this.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		btn_left = (Button) v.findViewById(R.id.btn_left);
		btn_right = (Button) v.findViewById(R.id.btn_right);

		txt_passedbolus_title = (TextView) v
				.findViewById(R.id.txt_passedbolus_title);
		txt_passedbolus_value = (TextView) v
				.findViewById(R.id.txt_passedbolus_value);
		txt_remainedbolus_title = (TextView) v
				.findViewById(R.id.txt_remainedbolus_title);
		txt_remainedbolus_value = (TextView) v
				.findViewById(R.id.txt_remainedbolus_value);
		txt_passedtime_title = (TextView) v
				.findViewById(R.id.txt_passedtime_title);
		txt_passedtime_value = (TextView) v
				.findViewById(R.id.txt_passedtime_value);
		txt_remainedtime_title = (TextView) v
				.findViewById(R.id.txt_remainedtime_title);
		txt_remainedtime_value = (TextView) v
				.findViewById(R.id.txt_remainedtime_value);

		view_progress = v.findViewById(R.id.view_progress);
		txt_progress = (TextView) v.findViewById(R.id.txt_progress);

		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}

	@Override
	public void setData(Object data) {
		super.setData(data);

		if (data != null && data instanceof psd_Bolus_Extended_Injection) {

			psd_Bolus_Extended_Injection d = (psd_Bolus_Extended_Injection) data;

			/* Create Return Data */
			mRetData = new pcd_Bolus_Extended_Injection(popupId, d.duration,
					d.rate, d.runningMin, d.deliveryRate);

			/* 테마색상 변경 */
			String theme_Name = PrefUtil.getInstance(mActivity).getString( "PREF_KEY_THEME_NAME", "Blue");

			// PREF_KEY_THEME_NAME falls back to Blue when unset; comparing it with mCurrentTheme
			// skips the theme color lookups when nothing has changed.
			if (mCurrentTheme == null || !mCurrentTheme.equals(theme_Name)) {
				int color = android.graphics.Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01);
				txt_passedbolus_title.setTextColor(color);
				txt_remainedbolus_title.setTextColor(color);
				txt_passedtime_title.setTextColor(color);
				txt_passedtime_title.setTextColor(color);
				txt_remainedtime_title.setTextColor(color);
				txt_progress.setTextColor(color);

				DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left,android.graphics.Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
				DanaUtil.setBackgroundSelectDrawable(btn_right,R.drawable.bg_popup_base_252525_bottom_right,-14342875);

				mCurrentTheme = theme_Name;
			}

			DecimalFormat format = new DecimalFormat("0.00");
			DecimalFormat format2 = new DecimalFormat("00");

			/* bolus */
			int injectedRate = d.deliveryRate;
			// The connect state is a bit set: only when the CONNECT_STATE_BT bit is set is the
			// delivered amount passed through incRoundBolusRate before display; otherwise the raw
			// deliveryRate is shown.
			if ((BTCommUtil.getInstance(mActivity).getBtConnectState() & BTCommUtil.CONNECT_STATE_BT) == BTCommUtil.CONNECT_STATE_BT) {
				injectedRate = BtCommendUtil.incRoundBolusRate(mActivity,
						injectedRate);
			}

			// Amounts are scaled by 100, so a deliveryRate of 150 shows as 1.50.
			txt_passedbolus_value.setText(format.format(injectedRate / 100.0));
			// Remaining amount is the total rate minus the possibly adjusted delivered amount:
			// rate 300 with 150 delivered shows 1.50.
			txt_remainedbolus_value.setText(format.format((d.rate - injectedRate) / 100.0));

			// Elapsed minutes are split into zero-padded hours and minutes: runningMin 95 gives
			// 01:35.
			int hour = d.runningMin / 60;
			int minutes = d.runningMin % 60;
			String hh = format2.format(hour);
			String mm = format2.format(minutes);

			txt_passedtime_value.setText(hh + ":" + mm);

			/* Remained Time 업데이트 */
			int total_min = d.duration * 30;
			// duration counts 30-minute steps, so duration 4 gives 120 total minutes and, with 95
			// elapsed, 25 remaining, shown as 00:25.
			int remained_min = total_min - d.runningMin;

			int t_hour = remained_min / 60;
			int t_minutes = remained_min % 60;
			String t_hh = format2.format(t_hour);
			String t_mm = format2.format(t_minutes);

			txt_remainedtime_value.setText(t_hh + ":" + t_mm);

			/* Progress */
			int progress = total_min;
			int passed = d.runningMin;

			// The ratio is computed in doubles and truncated by the int cast: 95 of 120 minutes
			// gives 79.16, shown as 79%.
			int percentage = (int) ((double) passed / (double) progress * 100);

			txt_progress.setText(percentage + "%");

			LinearLayout.LayoutParams mainParam = (LinearLayout.LayoutParams) view_progress
					.getLayoutParams();
			// The bar's LinearLayout weight is set to the same percentage, so its share of the row
			// tracks the elapsed time.
			mainParam.weight = percentage;
			view_progress.setLayoutParams(mainParam);
		}
		else {
			// Missing or wrong data closes the popup at once with action 0 and zeroed values,
			// leaving mRetData null.
			onPopupAction(0, new pcd_Bolus_Extended_Injection(popupId, 0, 0, 0, 0));
		}
	}

	@Override
	public void onClick(View v) {
		// Left reports action 1 and right reports action 0; both pass the same mRetData, so the
		// listener tells them apart only by the action code.
		switch (v.getId()) {
		case R.id.btn_left:
			/* Popup Close Action */
			onPopupAction(1, mRetData);
			break;

		case R.id.btn_right:
			/* Popup Close Action */
			onPopupAction(0, mRetData);
			break;

		default:
			break;
		}
	}
}
