/*
 * Shows a confirmation dialog that sets the current basal profile beside the one about to replace
 * it, each with a label, a total in units and a bar chart of its rates. The static showPopup
 * builds the view and a psd_ChangeProfile_ConfirmChange holding both profiles and hands them to
 * the parent view's showPopup. setData expects that psd object: it styles the views, fills both
 * halves and creates mRetData. onClick then writes a state into mRetData and reports it through
 * onPopupAction, so setData must run before any click, since mRetData is null until then.
 */
package com.lormenix.anydana.popup.changeprofile;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_ChangeProfile_ConfirmChange extends DanaBasePopup implements View.OnClickListener {

	//이전 값, 적용하려는 값이 들어오는 Popup
	//사용자가 기본 인슐린 량을 바꾸는 경우에 dialog 이다.
	
	//-------------------------------------------------------------------------------
	//Member Variable
	//-------------------------------------------------------------------------------
	private pcd_ChangeProfile_ConfirmChange mRetData = null;
	
	private ImageView img_cancel = null;
	private TextView txt_title = null;
	
	private TextView txt_prev_title = null;
	private TextView txt_prev_totalbasal = null;
	private BasalBarchart prev_barchart = null;
	
	private TextView txt_change_title = null;
	private TextView txt_change_totalbasal = null;
	private BasalBarchart change_barchart = null;
	
	private Button btn_left = null;
	private Button btn_right = null;

	private ImageView img_arrow = null;
	
	/**
	 * Name of the theme whose colours were last applied, so setData repaints the titles, charts,
	 * left button and arrow only on the first call or after the stored theme name changes.
	 */
	private String mCurrentTheme = null;
	
	//-------------------------------------------------------------------------------
	//Life Cycle
	//-------------------------------------------------------------------------------
	/**
	 * Constructor
	 * @param activity BaseActivity의 객체
	 * @param parent 부모의 View
	 * @param popupId 팝업의 ID (여러개 팝업을 구분하기 위해서 사용)
	 */
	public p_ChangeProfile_ConfirmChange(BaseActivity activity, _RootView parent, String popupId) {
		super(activity, parent, popupId);
		
		// The layout is inflated without a parent and added filling this popup, so every view
		// lookup below searches only this inflated tree.
		View v = View.inflate(activity, R.layout.popup_changeprofile_confirmchange, null);
		addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//Layout Mapping
		img_cancel = (ImageView)v.findViewById(R.id.img_cancel);
		txt_title = (TextView)v.findViewById(R.id.txt_title);
		
		txt_prev_title = (TextView)v.findViewById(R.id.txt_prev_title);
		txt_prev_totalbasal = (TextView)v.findViewById(R.id.txt_prev_totalbasal);
		prev_barchart = (BasalBarchart)v.findViewById(R.id.prev_barchart);
		
		txt_change_title = (TextView)v.findViewById(R.id.txt_change_title);
		txt_change_totalbasal = (TextView)v.findViewById(R.id.txt_change_totalbasal);
		change_barchart = (BasalBarchart)v.findViewById(R.id.change_barchart);
		
		btn_left = (Button)v.findViewById(R.id.btn_left);
		btn_right = (Button)v.findViewById(R.id.btn_right);

		img_arrow = (ImageView)v.findViewById(R.id.img_arrow);
		
		//Event Listener
		img_cancel.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		
		//Style
		ImageResUtil.changeBackgroundPressed(img_cancel);		
		// The right button gets a fixed dark background here, while the left button's background
		// depends on the theme and is set in setData.
		DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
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
	 * @param title 팝업 상단에 들어가는 Title
	 * @param prevData 변경 전 Profile data
	 * @param changeData 변경 될 Profile data
	 * @return p_ChangeProfile_ConfirmChange의 객체
	 */
	public static p_ChangeProfile_ConfirmChange showPopup(BaseActivity mainActivity, _RootView parentView, 
															String popupId, BasePopup.onPopupActionListener listener, String title, 
															boolean isShowTypeText,
															DanaR_Packet_Basal_Set_Profile_Basal_Rate prevData, 
															String changeLabel,
															DanaR_Packet_Basal_Set_Profile_Basal_Rate changeData) {
		// Delegates with isCancelBtn set to true, so this shorter form always shows the top cancel
		// image.
		return showPopup(mainActivity, parentView, popupId, listener, title, isShowTypeText, prevData, changeLabel, changeData, true);		
	}
	
	/**
	 * Popup을 보여주는 static 함수
	 * @param mainActivity BaseActivity의 객체
	 * @param parentView 팝업의 부모 View
	 * @param popupId 팝업의 ID (여러개 팝업을 구분하기 위해서 사용)
	 * @param listener Popup의 결과값을 받는 Listener
	 * @param title 팝업 상단에 들어가는 Title
	 * @param prevData 변경 전 Profile data
	 * @param changeData 변경 될 Profile data
	 * @param isCancelBtn 상단 Cancel 버튼 표시 여부
	 * @return p_ChangeProfile_ConfirmChange의 객체
	 */
	public static p_ChangeProfile_ConfirmChange showPopup(BaseActivity mainActivity, _RootView parentView, 
															String popupId, BasePopup.onPopupActionListener listener, String title,
															boolean isShowTypeText,
															DanaR_Packet_Basal_Set_Profile_Basal_Rate prevData, 
															String changeLabel,
															DanaR_Packet_Basal_Set_Profile_Basal_Rate changeData, boolean isCancelBtn) {
		
		p_ChangeProfile_ConfirmChange popup = new p_ChangeProfile_ConfirmChange(mainActivity, parentView,popupId);
		psd_ChangeProfile_ConfirmChange popupData = new psd_ChangeProfile_ConfirmChange(title, isShowTypeText, prevData, changeLabel, changeData, isCancelBtn);
		// The popup and its show data are passed together, and setData recognises only this psd
		// type as valid input.
		parentView.showPopup(popup, popupData, listener, null);

		return popup;
	}

	//-------------------------------------------------------------------------------
	//Override
	//-------------------------------------------------------------------------------
	@Override
	public void setData(Object data) {
		super.setData(data);
		// Null or any other data type skips all the drawing and goes to the else branch, which
		// reports action 0 with a close object carrying no change data.
		if(data != null && data instanceof psd_ChangeProfile_ConfirmChange) {
			psd_ChangeProfile_ConfirmChange tData = (psd_ChangeProfile_ConfirmChange)data;
			
			// The result starts at state 0 and keeps a reference to the proposed profile, and
			// onClick later overwrites only the state.
			mRetData = new pcd_ChangeProfile_ConfirmChange(popupId, 0, tData.mChangeData);
			
			//Theme color 적용
			String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "blue");
			// The theme name read from preferences defaults to "blue" when none is stored, and the
			// comparison keeps repeated setData calls from reloading colours and the arrow image.
			if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
				txt_prev_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
				txt_change_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
				
				prev_barchart.setMainColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Graph));
				change_barchart.setMainColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Graph));
				
				DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
				img_arrow.setImageBitmap(clsTheme.getInstance(mActivity).loadImage("basal_change_popup_arrow"));				
				
				mCurrentTheme = themeName;
			}			
			
			// A null or empty title leaves whatever title text the layout already holds.
			if(tData.title != null && !tData.title.equals("")) {
				txt_title.setText(tData.title);
			}
			
			img_cancel.setVisibility(tData.isCancelBtn ? View.VISIBLE : View.GONE);
			
			// Both totals are formatted with exactly two decimals, and this one formatter is
			// shared by the previous and the changed profile.
			DecimalFormat df = new DecimalFormat("0.00");
			
			// The stored label key joins the connected device address and the profile number, so
			// each device keeps its own label for each profile number.
			String currentDeviceAddress = PrefUtil.getInstance(mActivity).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
			
			//Prev Basal Rate Label Name
			String prevLabelName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_BASAL_LABEL_NAME_" + currentDeviceAddress + "_" + tData.mPrevData.getProfileNumber(), null);
			
			if (tData.isShowTypeText) {
				//Prev Basal type name
				String prevBasalTypeString = "";
				
				// Profile numbers 0, 1 and 2 map to their own type strings, and any other number,
				// including a negative one, falls to the default string.
				switch (tData.mPrevData.getProfileNumber()) {
					case 0:
						prevBasalTypeString = mActivity.getString(R.string.str_215);
						break;
					case 1:
						prevBasalTypeString = mActivity.getString(R.string.str_216);
						break;
					case 2:
						prevBasalTypeString = mActivity.getString(R.string.str_217);
						break;
					default:
						prevBasalTypeString = mActivity.getString(R.string.str_218);
						break;
				}
				
				// The type name is added in parentheses, for example a stored label "Work" with
				// type text "B" becomes "Work (B)", and with no stored label it becomes "(B)".
				if (prevLabelName != null) {
					prevLabelName = prevLabelName + " (" + prevBasalTypeString + ")";
				} else {
					prevLabelName = "(" + prevBasalTypeString + ")";
				}
			}
			
			// A missing label ends up as an empty title rather than null.
			if (prevLabelName == null) {
				prevLabelName = "";
			}
			
			txt_prev_title.setText(prevLabelName);
			// The total rate is treated as hundredths of a unit, so a stored total of 2450 becomes
			// 24.50 and is shown as "24.50u".
			txt_prev_totalbasal.setText(df.format((double)tData.mPrevData.getTotalRate()/100f)+"u");
			prev_barchart.changeDataWithRateArray(tData.mPrevData.getRateArray(), 0, 0);
			
			//Change Basal Rate Label Name
			String changeLabelName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_BASAL_LABEL_NAME_" + currentDeviceAddress + "_" + tData.mChangeData.getProfileNumber(), null);
			// A caller-supplied changeLabel overrides the stored label for the new profile
			// whenever it is non-null, even when it is an empty string.
			if (tData.changeLabel != null) {
				changeLabelName = tData.changeLabel;
			}
			
			if (tData.isShowTypeText) {
				//Change basal type name
				String changeTypeString = "";
				
				switch (tData.mChangeData.getProfileNumber()) {
					case 0:
						changeTypeString = mActivity.getString(R.string.str_215);
						break;
					case 1:
						changeTypeString = mActivity.getString(R.string.str_216);
						break;
					case 2:
						changeTypeString = mActivity.getString(R.string.str_217);
						break;
					default:
						changeTypeString = mActivity.getString(R.string.str_218);
						break;
				}
				
				if (changeLabelName != null) {
					changeLabelName = changeLabelName + " (" + changeTypeString + ")";
				} else {
					changeLabelName = "(" + changeTypeString + ")";
				}
			}
			
			if (changeLabelName == null) {
				changeLabelName = "";
			}
			txt_change_title.setText(changeLabelName);
			// This uses the same hundredths scaling and unit suffix as the previous total.
			txt_change_totalbasal.setText(df.format((double)tData.mChangeData.getTotalRate()/100f)+"u");
			change_barchart.changeDataWithRateArray(tData.mChangeData.getRateArray(), 0, 0);			
		} else {
			onPopupAction(0, new pcd_ChangeProfile_ConfirmChange(popupId, 0, null));
		}
	}

	//-------------------------------------------------------------------------------
	//Listener
	//-------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// The cancel image reports action 0 with state 0, while both buttons report action 1, so a
		// listener must read getState to tell the left button (1) from the right button (-1).
		switch(v.getId())	{
			case R.id.img_cancel :
				mRetData.state = 0;
				onPopupAction(0, mRetData);
				break;
			case R.id.btn_left :
				mRetData.state = 1;
				onPopupAction(1, mRetData);
				break;
			case R.id.btn_right :
				mRetData.state = -1;
				onPopupAction(1, mRetData);
				break;
		}
	}

	//-------------------------------------------------------------------------------
	//Inner Class
	//-------------------------------------------------------------------------------
	public static class psd_ChangeProfile_ConfirmChange implements PopupShowBaseData {
		/**
		 * Inputs for one showing of the dialog, read directly by setData, and the setters only
		 * change what a later setData call would display.
		 */
		private String title = null;
		private boolean isShowTypeText = true;
		
		private DanaR_Packet_Basal_Set_Profile_Basal_Rate mPrevData = null;
		private DanaR_Packet_Basal_Set_Profile_Basal_Rate mChangeData = null;
		private String changeLabel = null;
		/**
		 * When false, setData hides the top cancel image with GONE, so it takes up no space in the
		 * layout.
		 */
		private boolean isCancelBtn = false;
		
		public psd_ChangeProfile_ConfirmChange(String mTitle, boolean mIsShowTypeText, DanaR_Packet_Basal_Set_Profile_Basal_Rate mPrevData, String changeLabel, DanaR_Packet_Basal_Set_Profile_Basal_Rate mChangeData, boolean isCancelBtn) {
			this.title = mTitle;
			this.isShowTypeText = mIsShowTypeText;
			
			this.mPrevData = mPrevData;
			this.changeLabel = changeLabel;
			this.mChangeData = mChangeData;

			this.isCancelBtn = isCancelBtn;
		}
		
		public void setTitle(String mTitle) {		
			this.title = mTitle;
		}
		
		public void setShowTypeText(boolean mIsShowTypeText) {
			this.isShowTypeText = mIsShowTypeText;
		}
		
		public void setmPrevData(DanaR_Packet_Basal_Set_Profile_Basal_Rate mPrevData) {
			this.mPrevData = mPrevData;
		}

		public void setChangeLabel(String changeLabel) {
			this.changeLabel = changeLabel;
		}

		public void setmChangeData(DanaR_Packet_Basal_Set_Profile_Basal_Rate mChangeData) {
			this.mChangeData = mChangeData;
		}

		public void setCancelBtn(boolean isCancel) {
			this.isCancelBtn = isCancel;
		}
	}
	
	/**
	 * Result passed to the listener: the popup id, the state chosen in onClick, and the proposed
	 * profile, which is null only when setData received invalid data.
	 */
	public static class pcd_ChangeProfile_ConfirmChange implements PopupCloseBaseData {
		private String popupId = null;
		/**
		 * Defaults to -1, but each constructor call in this class passes 0 explicitly.
		 */
		private int state = -1;
		private DanaR_Packet_Basal_Set_Profile_Basal_Rate mChangeData = null;
		
		public pcd_ChangeProfile_ConfirmChange(String id, int state, DanaR_Packet_Basal_Set_Profile_Basal_Rate mChangeData) {
			this.popupId = id;
			this.state = state;
			this.mChangeData = mChangeData;
		}
		
		@Override
		public String getPopupId() {
			return popupId;
		}
		
		public int getState() {
			return state;
		}

		public DanaR_Packet_Basal_Set_Profile_Basal_Rate getmChangeData() {
			return mChangeData;
		}
	}
}
