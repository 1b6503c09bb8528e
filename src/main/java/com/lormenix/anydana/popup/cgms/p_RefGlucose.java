/*
 * Shows a popup for entering a reference glucose value on one up/down controller, in mg/dL or in
 * mmol/L depending on glucoseUnit. setData sets up the controller for the unit and converts the
 * incoming mg/dL value for the mmol/L display. The left button converts back and returns mg/dL
 * through onPopupAction with action 1, while the right button closes with action 0.
 */
package com.lormenix.anydana.popup.cgms;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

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
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

public class p_RefGlucose extends DanaBasePopup implements View.OnClickListener {
	private PopupUpDownController udc_glucose;
	private Button btn_left;
	private Button btn_right;

	private String mCurrentTheme = null;
	private psd_RefGlucose mViewData;
	private pcd_RefGlucose mRetData;

	/**
	 * glucose is in mg/dL; a glucoseUnit of 0 selects mg/dL, and any other value selects mmol/L.
	 */
	public static class psd_RefGlucose implements PopupShowBaseData {
		int glucose;
		int glucoseUnit;
		
		public psd_RefGlucose(int glucose, int glucoseUnit) {
			this.glucose = glucose;
			this.glucoseUnit = glucoseUnit;
		}
	}

	/**
	 * glucose holds mg/dL whichever unit was shown, and it stays 0 unless the left button sets it.
	 */
	public static class pcd_RefGlucose implements PopupCloseBaseData {
		private String popupId;
		int glucose;

		public pcd_RefGlucose(String popupId, int glucose) {
			this.popupId = popupId;
			this.glucose = glucose;
		}

		@Override
		public String getPopupId() {
			return popupId;
		}
		
		public int getGlucose() {
			return this.glucose;
		}
	}

	public p_RefGlucose(BaseActivity activity, _RootView root_view, String popupId) {
		super(activity, root_view, popupId);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll_content = inflater.inflate(R.layout.popup_refglucose, null);
		addView(ll_content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		udc_glucose = (PopupUpDownController) findViewById(R.id.udc_glucose);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);
		
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		
		DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
	}

	public static p_RefGlucose showPopup(BaseActivity activity, _RootView root_view, String popupId, BasePopup.onPopupActionListener calllbackAction, int glucose, int glucoseUnit) {
		p_RefGlucose pop = new p_RefGlucose(activity, root_view, popupId);
		psd_RefGlucose data = new psd_RefGlucose(glucose, glucoseUnit);
		root_view.showPopup(pop, data, calllbackAction, null);
		return pop;
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		// Missing or wrong data closes the popup at once, with a plain OK/cancel result and action
		// 0.
		if(null == data || !(data instanceof psd_RefGlucose)) {
			onPopupAction(0, new p_OkCancel.pcd_OkCancel(this.popupId));
			return;
		}

		mViewData = (psd_RefGlucose) data;
		mRetData = new pcd_RefGlucose(popupId, 0);
		
		String currentTheme = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
		if(mCurrentTheme == null || !mCurrentTheme.equals(currentTheme)) {
			udc_glucose.setTheme(Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
			DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
			mCurrentTheme = currentTheme;
		}
		
		if(mViewData.glucoseUnit == 0) {             // mg/dL
			udc_glucose.setValueUint(R.string.str_031);
			udc_glucose.setFormater("0");
			udc_glucose.setFormatInc(1.0);
			udc_glucose.setInc(1);
			udc_glucose.setMax(600);
			udc_glucose.setValue(mViewData.glucose);
		} else {
			// In mmol/L mode the controller counts in hundredths: a step of 10 shows as 0.1, and
			// the maximum of 3350 is 33.5 mmol/L.
			udc_glucose.setValueUint(R.string.str_032);      // mmol/L
			udc_glucose.setFormater("0.0");
			udc_glucose.setFormatInc(0.01);
			udc_glucose.setInc(10);
			udc_glucose.setMax(3350);
			// Dividing mg/dL by 18 gives mmol/L, and multiplying by 100 gives hundredths, so 100
			// mg/dL becomes about 555.56.
			double glucose = (double) mViewData.glucose * 100.0 / 18.0;
			double glucose_rem = glucose % 10.0;
			
			// round to a step of 10
			if(0.0 != glucose_rem) {
				glucose = glucose - glucose_rem;
				if(glucose_rem > 5.0) {
					glucose = glucose + 10.0;
				}
			}
			udc_glucose.setValue((int) glucose);
		}
		
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_left: {
				if(mViewData.glucoseUnit == 0) {             // mg/dL
					mRetData.glucose = udc_glucose.getValue();
				} else {
					// Converts back to mg/dL with truncation, so 560 gives 100.8 and returns 100.
					mRetData.glucose = (int) (((double) udc_glucose.getValue()) * 18.0 / 100.0);
				}

				onPopupAction(1, mRetData);
				break;
			}
			
			case R.id.btn_right: {
				// Closes with mRetData unchanged, so its glucose is still the 0 set in setData.
				onPopupAction(0, mRetData);
				break;
			}
			default:
				break;
		}
	}

}
