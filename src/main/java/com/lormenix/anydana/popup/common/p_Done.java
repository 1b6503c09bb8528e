/*
 * Shows a one-button message popup with a title, a subtitle and an optional custom button label.
 * showPopup builds the view and a psd_Done and passes them to the parent view's showPopup. setData
 * applies the theme-coloured button background and fills the text, and pressing the button reports
 * action 1 with a pcd_Done carrying the popup id.
 */
package com.lormenix.anydana.popup.common;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;

public class p_Done extends DanaBasePopup implements View.OnClickListener {
	
	//-------------------------------------------------------------------------------
	//Member Variable
	//-------------------------------------------------------------------------------
	private TextView txt_title = null;
	private TextView txt_subtitle = null;
	private Button btn_done = null;
	
	//-------------------------------------------------------------------------------
	//Life Cycle
	//-------------------------------------------------------------------------------
	public p_Done(BaseActivity mainActivity, _RootView parentView, String popupId) {
		super(mainActivity, parentView, popupId);
		
		// The layout is inflated without a parent and then added to fill this popup.
		View v = View.inflate(mainActivity, R.layout.popup_done, null);
		addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//Layout Mapping
		txt_title = (TextView)v.findViewById(R.id.txt_title);
		txt_subtitle = (TextView)v.findViewById(R.id.txt_subtitle);
		btn_done = (Button)v.findViewById(R.id.btn_done);
		
		//Event Listener
		btn_done.setOnClickListener(this);
	}
	
	//-------------------------------------------------------------------------------
	//Helper Function
	//-------------------------------------------------------------------------------	
	
	public static p_Done showPopup(BaseActivity mainActivity, _RootView parentView, String popupId, BasePopup.onPopupActionListener listener, String title, String subTitle) {
		// Passing null as the button text keeps the layout's default label, because setData only
		// replaces it for non-empty text.
		return showPopup(mainActivity, parentView, popupId, listener, title, subTitle, null);
	}
	
	public static p_Done showPopup(BaseActivity mainActivity, _RootView parentView, String popupId, BasePopup.onPopupActionListener listener, String title, String subTitle, String btnTxt) {
		p_Done popup = new p_Done(mainActivity, parentView,popupId);
		psd_Done popupData = new psd_Done(title, subTitle, btnTxt);		
		parentView.showPopup(popup, popupData, listener, null);
		
		return popup;
	}

	//-------------------------------------------------------------------------------
	//Override
	//-------------------------------------------------------------------------------
	@Override
	public void setData(Object data) {
		super.setData(data);
		if(data != null && data instanceof psd_Done) {
			psd_Done tData = (psd_Done)data;
			
			// The button background is taken from the current theme on every setData call, so a
			// theme change shows up the next time the popup is filled.
			DanaUtil.setBackgroundSelectDrawable(btn_done, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
			
			txt_title.setText(tData.title);
			txt_subtitle.setText(tData.subTitle);
			if(tData.btnTxt != null && !tData.btnTxt.equals("")) {
				btn_done.setText(tData.btnTxt);
			}
		} else {
			// With null or foreign data the popup closes at once with action 0, and the close
			// object it sends is a p_OkCancel.pcd_OkCancel, not a pcd_Done, so listeners handling
			// this popup should not assume the pcd_Done type here.
			onPopupAction(0, new p_OkCancel.pcd_OkCancel(popupId));
		}
	}

	//-------------------------------------------------------------------------------
	//Listener
	//-------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch(v.getId())	{
			// Action 1 is the only result a user can produce from this popup.
			case R.id.btn_done	:	onPopupAction(1, new pcd_Done(popupId)); break;
		}
	}

	//-------------------------------------------------------------------------------
	//Inner Class
	//-------------------------------------------------------------------------------
	public static class psd_Done implements PopupShowBaseData {		
		/**
		 * Fields are package-private and read straight from setData, and null title or subtitle
		 * values are passed on to setText as they are.
		 */
		String title = null;
		String subTitle = null;
		String btnTxt = null;
		
		public psd_Done(String title, String subTitle, String btnTxt) {
			this.title = title;
			this.subTitle = subTitle;
			this.btnTxt = btnTxt;
		}
	}
	
	public static class pcd_Done implements PopupCloseBaseData {
		String popupId = null;
		
		public pcd_Done(String popupId) {
			this.popupId = popupId;
		}
		
		@Override
		public String getPopupId() { return popupId; }
	}	
}
