/*
 * Shows a popup listing selectable rows, either text only or text with a theme image, plus a
 * cancel button. Each showPopup overload refuses null or empty input by returning null and showing
 * nothing, and otherwise wraps the items in a psd_ListSelect and hands it to the parent view.
 * setData clears the container and inflates one row per item, and each row reports action 1 with
 * its index and title. The cancel button or invalid data reports action 0 with index -1 and no
 * text.
 */
package com.lormenix.anydana.popup.common;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;

public class p_ListSelect extends DanaBasePopup implements View.OnClickListener {	
	//-------------------------------------------------------------------------------
	//Member Variable
	//-------------------------------------------------------------------------------
	private LinearLayout lay_listselct_addroot = null;	
	private Button btn_cancel = null;
	
	//-------------------------------------------------------------------------------
	//Life Cycle
	//-------------------------------------------------------------------------------
	/**
	 * Constructor
	 * @param activity BaseActivity의 객체
	 * @param parent 부모의 View
	 * @param popupId 팝업의 ID (여러개 팝업을 구분하기 위해서 사용)
	 */
	public p_ListSelect(BaseActivity activity, _RootView parent, String popupId) {
		super(activity, parent, popupId);
		
		View v = View.inflate(activity, R.layout.popup_listselect, null);
		addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//Layout Mapping
		lay_listselct_addroot = (LinearLayout)v.findViewById(R.id.lay_listselct_addroot);
		btn_cancel = (Button)v.findViewById(R.id.btn_cancel);
		
		//Event Listener
		btn_cancel.setOnClickListener(this);
		
		//Style
		DanaUtil.setBackgroundSelectDrawable(btn_cancel, R.drawable.bg_popup_base_252525_bottom, 0xFF252525);
	}
	
	
	//-------------------------------------------------------------------------------
	//Helper Function
	//-------------------------------------------------------------------------------
	
	/**
	 * Popup을 보여주는 static 함수
	 * @param mainActivity BaseActivity의 객체
	 * @param parentView 팝업의 부모 View
	 * @param popupId 팝업의 ID (여러개 팝업을 구분하기 위해서 사용)
	 * @param listener Popup의 결과값을 받는 Listener
	 * @param items Popup에 보여지는 Item의 String
	 * @return p_ListSelect의 객체
	 */
	public static p_ListSelect showPopup(BaseActivity mainActivity, _RootView parentView, String popupId, BasePopup.onPopupActionListener listener, String ... items) {		
		// With no items the popup is never created, so callers must handle a null return.
		if(items != null && items.length >= 1) {
			p_ListSelect popup = new p_ListSelect(mainActivity, parentView, popupId);
			psd_ListSelect popupData = new psd_ListSelect(items);
			parentView.showPopup(popup, popupData, listener, null);

			
			return popup;
		}
		return null;
	}
	
	/**
	 * Popup을 보여주는 static 함수
	 * @param mainActivity BaseActivity의 객체
	 * @param parentView 팝업의 부모 View
	 * @param popupId 팝업의 ID (여러개 팝업을 구분하기 위해서 사용)
	 * @param listener Popup의 결과값을 받는 Listener
	 * @param items Popup에 보여지는 Item의 Object(ListSelectItem)
	 * @return p_ListSelect의 객체
	 */
	public static p_ListSelect showPopup(BaseActivity mainActivity, _RootView parentView, String popupId, BasePopup.onPopupActionListener listener, ListSelectItem... items) {
		if(items != null && items.length >= 1) {
			p_ListSelect popup = new p_ListSelect(mainActivity, parentView, popupId);
			psd_ListSelect popupData = new psd_ListSelect(items);		
			parentView.showPopup(popup, popupData, listener, null);
			return popup;
		}
		
		return null;
	}

	
	//-------------------------------------------------------------------------------
	//Override
	//-------------------------------------------------------------------------------
	@Override
	public void setData(Object data) {
		super.setData(data);
		if(data != null && data instanceof psd_ListSelect) {
			final psd_ListSelect tData = (psd_ListSelect)data;
			// The container is emptied first so that calling setData again replaces the rows
			// instead of adding more.
			lay_listselct_addroot.removeAllViews();			
			int nSize = tData.items.size();
			for(int i=0; i<nSize; i++) {
				final ListSelectItem item = tData.items.get(i);				
				View v = null;
				
				// String input selects the plain row layout and ListSelectItem input selects the
				// row layout with an image view, for every row in the list.
				if (tData.isOnlyString) {
					v = View.inflate(mActivity, R.layout.popup_listselect_item, null);
				} else {
					v = View.inflate(mActivity, R.layout.popup_listselect_iconitem, null);
				}
				
				final TextView txtTitle = (TextView)v.findViewById(R.id.txt_item_title);				
				// Concatenating with an empty string turns a null title into the text "null"
				// instead of passing null to setText.
				txtTitle.setText(""+item.title);
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The index is looked up when clicked with indexOf, which uses the default
						// identity equality, so if the same ListSelectItem instance is passed
						// twice, both rows report the first position.
						onPopupAction(1, new pcd_ListSelect(popupId, tData.items.indexOf(item), item.title));
					}
				});
				
				if (!tData.isOnlyString) {
					ImageView imgItem = (ImageView)v.findViewById(R.id.img_item_image);
					imgItem.setImageBitmap(clsTheme.getInstance(mActivity).loadImage(item.imageName));
				}
				
				//Style
				ImageResUtil.changeBackgroundPressedColor(v, 0, 0x33000000);
				// Text is black normally and switches to the theme colour in the pressed or
				// selected state supplied by viewStateColor, while the row background darkens with
				// a translucent black when pressed.
				txtTitle.setTextColor(ImageResUtil.viewStateColor(0xFF000000, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg)));
				lay_listselct_addroot.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		} else {
			// Invalid data closes the popup with the same result as pressing cancel.
			onPopupAction(0, new pcd_ListSelect(popupId, -1, null));
		}
	}


	//-------------------------------------------------------------------------------
	//Listener
	//-------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		switch(v.getId())	{
			case R.id.btn_cancel :
				onPopupAction(0, new pcd_ListSelect(popupId, -1, null));
				break;
		}
	}
	
	//-------------------------------------------------------------------------------
	//Inner Class
	//-------------------------------------------------------------------------------	
	public static class ListSelectItem {
		/**
		 * With the one-argument constructor imageName stays null, so such items are meant for the
		 * text-only layout.
		 */
		String title = null;
		String imageName = null;
		
		public ListSelectItem(String title) {
			this.title = title;
		}
		
		public ListSelectItem(String title, String imageName) {
			this.title = title;
			this.imageName = imageName;
		}
	}
	
	public static class psd_ListSelect implements PopupShowBaseData {
		private ArrayList<ListSelectItem> items;		
		/**
		 * Set by the constructor that is used, so one list is either all text rows or all icon
		 * rows.
		 */
		boolean isOnlyString = false;
		
		public psd_ListSelect(String ... items) {
			isOnlyString = true;
			
			if(this.items != null) {
				this.items.clear();
			} else {
				this.items = new ArrayList<ListSelectItem>();
			}
			
			// A null or empty array leaves the item list empty, and setData would then add no
			// rows.
			if(items != null && items.length > 0) {
				int nSize = items.length;
				for(int i=0; i<nSize; i++) {
					String item = items[i];
					// Each string is wrapped in a new item object, so indexOf finds the correct
					// row even when two strings are equal.
					ListSelectItem tItem = new ListSelectItem(item);
					this.items.add(tItem);
				}
			}
		}
		
		public psd_ListSelect(ListSelectItem ... items) {
			isOnlyString = false;
			
			if(this.items != null) {
				this.items.clear();
			} else {
				this.items = new ArrayList<ListSelectItem>();
			}
			
			if(items != null && items.length > 0) {
				int nSize = items.length;
				for(int i=0; i<nSize; i++) {
					ListSelectItem item = items[i];
					this.items.add(item);
				}
			}
		}
	}
	
	public static class pcd_ListSelect implements PopupCloseBaseData {
		private String popupId = null;
		
		/**
		 * -1 means nothing was chosen, either because cancel was pressed or because the data was
		 * invalid, and selItemText is then null.
		 */
		private int selItemIndex = -1;
		private String selItemText = null;
		
		public pcd_ListSelect(String mPopupId, int mSelItemIndex, String mSelItemText) {
			this.popupId = mPopupId;
			this.selItemIndex = mSelItemIndex;
			this.selItemText = mSelItemText;
		}
		
		@Override
		public String getPopupId() {
			return popupId;
		}
		
		public int getSelItemIndex() { return selItemIndex; }
		public String getSelItemText() { return selItemText; }
	}
}
