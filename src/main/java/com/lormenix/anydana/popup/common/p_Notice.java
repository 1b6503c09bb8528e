/*
 * Shows a notice popup with a title, scrollable content and two buttons. showPopup refuses to show
 * anything without a title, and otherwise builds the view and a psd_Notice and passes them to the
 * parent view. setData fills the texts and replaces the button labels only when custom labels are
 * given. The left button reports action 1 and the right button reports action 0, each with a
 * pcd_Notice carrying the popup id.
 */
package com.lormenix.anydana.popup.common;

import android.text.method.ScrollingMovementMethod;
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

public class p_Notice extends DanaBasePopup implements View.OnClickListener {
	
	//-------------------------------------------------------------------------------
	//Member Variable
	//-------------------------------------------------------------------------------
	private TextView txt_title = null;
	private TextView txt_content = null;
	private Button btn_left = null;
	private Button btn_right = null;
	
	//-------------------------------------------------------------------------------
	//Life Cycle
	//-------------------------------------------------------------------------------
	public p_Notice(BaseActivity mainActivity, _RootView parentView, String popupId) {
		super(mainActivity, parentView, popupId);
		
		View v = View.inflate(mainActivity, R.layout.popup_notice, null);
		addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//Layout Mapping
		txt_title = (TextView)v.findViewById(R.id.txt_title);
		txt_content = (TextView)v.findViewById(R.id.txt_content);
		btn_left = (Button)v.findViewById(R.id.btn_left);
		btn_right = (Button)v.findViewById(R.id.btn_right);
		
		//Event Listener
		txt_content.setMovementMethod(new ScrollingMovementMethod());
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}
	
	
	//-------------------------------------------------------------------------------
	//Helper Function
	//-------------------------------------------------------------------------------	
	
	public static p_Notice showPopup(BaseActivity mainActivity, _RootView parentView, String popupId, BasePopup.onPopupActionListener listener, String title, String content) {
		// A null or empty title returns null without creating or showing the popup, so callers
		// must check the result.
		if(title == null || title.equals("")) {
			return null;
		}
		
		p_Notice popup = new p_Notice(mainActivity, parentView,popupId);
		// The two-argument psd leaves both button labels null, so popups shown through this method
		// keep the layout's default button texts.
		psd_Notice popupData = new psd_Notice(title, content);		
		parentView.showPopup(popup, popupData, listener, null);
		
		return popup;
	}

	//-------------------------------------------------------------------------------
	//Override
	//-------------------------------------------------------------------------------
	@Override
	public void setData(Object data) {
		super.setData(data);
		if(data != null && data instanceof psd_Notice) {
			psd_Notice tData = (psd_Notice)data;
			
			txt_title.setText(tData.title);
			// Null labels keep the layout defaults, but an empty string does replace them.
			if(tData.leftText != null) {
				btn_left.setText(tData.leftText);
			}
			if(tData.rightText != null) {
				btn_right.setText(tData.rightText);
			}
			txt_content.setText(tData.content);			
		} else {
			// Null or foreign data closes the popup with action 0, the same result as the right
			// button.
			onPopupAction(0, new pcd_Notice(popupId));
		}
	}

	//-------------------------------------------------------------------------------
	//Listener
	//-------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch(v.getId())	{
			// Listeners tell the two buttons apart only by the action code, since both send the
			// same close object holding just the id.
			case R.id.btn_left	:	onPopupAction(1, new pcd_Notice(popupId)); break;
			case R.id.btn_right	:	onPopupAction(0, new pcd_Notice(popupId)); break;
		}
	}

	@Override
	public String getPopupId() {
		return popupId;
	}
	
	//-------------------------------------------------------------------------------
	//Inner Class
	//-------------------------------------------------------------------------------
	public static class psd_Notice implements PopupShowBaseData {
		
		private String title = null;
		private String content = null;
		/**
		 * Custom button labels can only be supplied through the four-argument constructor, because
		 * no setters exist for them.
		 */
		private String leftText = null;
		private String rightText = null;
		
		public psd_Notice(String title, String content) {
			this(title, content, null, null);
		}
		
		public psd_Notice(String title, String content, String leftText, String rightText) {	
			this.title = title;
			this.content = content;
			this.leftText = leftText;
			this.rightText = rightText;
		}
		
		public void setTitle(String title) {		
			this.title = title;
		}
		
		public void setContent(String content) {		
			this.content = content;
		}

	}
	
	public static class pcd_Notice implements PopupCloseBaseData {

		private String popupId = null;
		
		
		public pcd_Notice(String popupId) {
			this.popupId = popupId;
		}
		
		@Override
		public String getPopupId() {
			return popupId;
		}
	}
}
