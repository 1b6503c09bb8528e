/*
 * Shows a popup that computes a meal bolus from a carbohydrate amount and a carbohydrate ratio,
 * each edited on an up/down controller. showPopup builds the popup and hands a
 * psd_Bolus_SubCalculation to the root view, and setData takes that data to load the limits, theme
 * colours and starting values. Each controller change reruns changeViewDraw, which stores the
 * bolus in mRetData in hundredths of a unit, displays it, and enables the left button only for a
 * positive dose. A click closes the popup through onPopupAction with mRetData, whose state tells
 * which control was used.
 */
package com.lormenix.anydana.popup.bolus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.widget.PopupUpDownController;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsCommon;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_Bolus_SubCalculation extends DanaBasePopup implements View.OnClickListener, PopupUpDownController.OnValueChangeListener {
	private PopupUpDownController udc_carbohydrate;
	private PopupUpDownController udc_cir;
	private TextView txt_bolus_title;
	private TextView txt_bolus;
	private Button btn_left;
	private Button btn_right;
	private ImageView img_cancel;
	
	private String mCurrentTheme = null;
	private psd_Bolus_SubCalculation mViewData;
	private pcd_Bolus_SubCalculation mRetData;
	
	/**
	 * Starting values and limits; bolusMax and bolusIncrement are in hundredths of a unit, so an
	 * increment of 5 means 0.05 units.
	 */
	public static class psd_Bolus_SubCalculation implements PopupShowBaseData {
		private int carbohydrate = 0;
		private int cir = 0;
		private int bolusMax = 0;
		private int	bolusIncrement = 0;
		
		public psd_Bolus_SubCalculation(int carbohydrate, int cir, int bolusMax, int bolusIncrement) {
			this.carbohydrate = carbohydrate;
			this.cir = cir;
			this.bolusMax = bolusMax;
			this.bolusIncrement = bolusIncrement;
		}
	}
	
	/**
	 * Close result; bolus is in hundredths of a unit, and state is 1 for the left button, -1 for
	 * the right button and 0 for the cancel icon.
	 */
	public static class pcd_Bolus_SubCalculation implements PopupCloseBaseData {
		private String popupId;
		private int state;
		private int bolus;
		private int carbohydrate;
		
		public pcd_Bolus_SubCalculation(String popupId, int state, int bolus, int carbohydrate) {
			this.popupId = popupId;
			this.state = state;
			this.bolus = bolus;
			this.carbohydrate = carbohydrate;
		}
		
		@Override
		public String getPopupId() {
			return popupId;
		}
		
		public int getState() {
			return this.state;
		}
		
		public int getBolus() {
			return this.bolus;
		}
		
		public int getCarbohydrate() {
			return this.carbohydrate;
		}
	}
	
	public p_Bolus_SubCalculation(BaseActivity activity, _RootView root_view, String popupId) {
		super(activity, root_view, popupId);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll_content = inflater.inflate(R.layout.popup_bolus_subcalculation, null);
		addView(ll_content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		udc_carbohydrate = (PopupUpDownController) findViewById(R.id.udc_carbohydrate);
		udc_cir = (PopupUpDownController) findViewById(R.id.udc_cir);
		txt_bolus_title = (TextView) findViewById(R.id.txt_bolus_title);
		txt_bolus = (TextView) findViewById(R.id.txt_bolus);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);
		img_cancel = (ImageView) findViewById(R.id.img_cancel);
		
		// These listeners are set before setData supplies mViewData, so changeViewDraw has to cope
		// with being called without it.
		udc_carbohydrate.setOnValueChangeListener(this);
		udc_cir.setOnValueChangeListener(this);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		img_cancel.setOnClickListener(this);
		ImageResUtil.changeImagePressed(img_cancel);
		
		DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
	}
	
	public static p_Bolus_SubCalculation showPopup(
			BaseActivity activity, _RootView root_view, String popupId, BasePopup.onPopupActionListener calllbackAction,
			int carbohydrate, int cir, int bolusMax, int bolusIncrement
	) {
		p_Bolus_SubCalculation pop = new p_Bolus_SubCalculation(activity, root_view, popupId);
		psd_Bolus_SubCalculation data = new psd_Bolus_SubCalculation(carbohydrate, cir, bolusMax, bolusIncrement);
		root_view.showPopup(pop, data, calllbackAction, null);
		return pop;
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		// Missing or wrong data closes the popup at once, with action 0 and a plain OK/cancel
		// result instead of this popup's result type.
		if(null == data || !(data instanceof psd_Bolus_SubCalculation)) {
			onPopupAction(0, new p_OkCancel.pcd_OkCancel(this.popupId));
			return;
		}
		
		mViewData = (psd_Bolus_SubCalculation) data;
		// A fresh result is made on each setData call, so the state and bolus from an earlier
		// showing do not carry over.
		mRetData = new pcd_Bolus_SubCalculation(popupId, 0, 0,0);
		
		String currentTheme = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "blue");
		// Theme colours are reapplied only on the first call, or when the stored theme name has
		// changed since the last call.
		if(mCurrentTheme == null || !mCurrentTheme.equals(currentTheme)) {
			udc_carbohydrate.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
			udc_cir.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
			txt_bolus_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
			DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
			mCurrentTheme = currentTheme;
		}
		
		// Carbohydrate goes up to 999 and the ratio up to 150; the changeViewDraw call below
		// computes the starting bolus from these values.
		udc_carbohydrate.setMax(999);
		udc_carbohydrate.setValue(mViewData.carbohydrate);
		udc_carbohydrate.setIsUpCount(true);
		udc_cir.setMax(150);
		udc_cir.setValue(mViewData.cir);
		
		changeViewDraw();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_left: {
				mRetData.state = 1;
				mRetData.carbohydrate = udc_carbohydrate.getValue();
				onPopupAction(1, mRetData);
				break;
			}
			
			case R.id.btn_right: {
				mRetData.state = -1;
				onPopupAction(1, mRetData);
				break;
			}
			default:
				break;
		}
		// A second switch handles the cancel icon; a given view matches at most one of the two
		// switches.
		switch(view.getId()) {

			case R.id.img_cancel: {
				mRetData.state = 0;
				onPopupAction(0, mRetData);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onValueChangeListener(PopupUpDownController controller, int value) {
		changeViewDraw();
	}
	
	/**
	 * Divides carbohydrate by ratio, then aligns the dose to the increment, caps it at bolusMax
	 * and floors it at zero, leaving it in hundredths of a unit. Runs after setData and on every
	 * controller change.
	 */
	private void changeViewDraw() {
		if(null == mViewData) {
			return;
		}
		
		double carbohydrate = udc_carbohydrate.getValue();
		double cir = udc_cir.getValue();
		// The increment is converted to units, so 5 becomes 0.05.
		double bolusIncrement = clsCommon.roundOff((double) (mViewData.bolusIncrement) * 0.01, 2);
		
		// bolus in units, rounded to two decimals
		double bolus = clsCommon.roundOff((carbohydrate / cir),2);
		bolus = bolus * 100;
		bolus = Math.round(bolus);
		bolus = bolus * 0.01;

		// drop the part that does not fit the bolus increment
		int bolus_mod = (int)Math.round(bolus*100)%(int)(bolusIncrement*100);
		double bolus_rem = (int)(clsCommon.roundOff(bolus_mod * 0.01, 2) * 100.0);
		bolus = clsCommon.roundOff(bolus - bolus_rem * 0.01, 2);

		// The cap is bolusMax in units, so a bolusMax of 2500 caps the dose at 25.00.
		if (bolus > ((double)(mViewData.bolusMax) / 100.0)) {
			bolus = (double) (mViewData.bolusMax) / 100.0;
		} else if (bolus < 0.0) {
			bolus = 0.0;
		}
		
		// increments of 0.10, 0.50 and 1.00 round to one decimal
		switch(mViewData.bolusIncrement) {
			case 5: break;
			case 10:
			case 50:
			case 100: {
				bolus = clsCommon.roundOff(bolus,1);
				break;
			}
		}
		
		// From here on, bolus is in hundredths of a unit, and its remainder against the increment
		// picks the rounding direction.
		int bolus_v = (int)(bolus * 100);
		int bolus_res = bolus_v % mViewData.bolusIncrement;
		bolus = bolus_v;
		
		// round to the nearest multiple of the increment
		if(((int) (mViewData.bolusIncrement / 2)) >= bolus_res) {
			bolus = bolus - bolus_res;
		} else {
			bolus = bolus - bolus_res + mViewData.bolusIncrement;
		}
        mRetData.bolus = (int) bolus;
		
		// Rounding up can go past bolusMax, so the cap is applied again.
		if(mRetData.bolus > mViewData.bolusMax) {
			mRetData.bolus = mViewData.bolusMax;
		}
		// A zero dose leaves nothing to confirm, so the left button is disabled.
		if(mRetData.bolus <= 0) {
			mRetData.bolus = 0;
			btn_left.setEnabled(false);
		} else {
			btn_left.setEnabled(true);
		}

		DecimalFormat df = new DecimalFormat("0.00");
		// Shown in units, so 330 is displayed as 3.30.
		txt_bolus.setText(df.format((double)mRetData.bolus * 0.01));
	}

}
