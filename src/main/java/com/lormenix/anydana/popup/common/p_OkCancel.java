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

/**
 * 고정 좌,우측버튼 팝업
 */
public class p_OkCancel extends DanaBasePopup implements View.OnClickListener {
	
	private TextView txt_title = null;
	private Button btn_left = null;
	private Button btn_right = null;
	
	/**
	 * 생성자
	 * @param activity : 엑티비티 클래스
	 * @param rootView : 루트뷰 클래스
	 * @param popupId : 팝업 아이디
	 */
	public p_OkCancel(BaseActivity activity, _RootView rootView, String popupId) {
		super(activity, rootView, popupId);
		
		View containerView = View.inflate(activity, R.layout.popup_okcancel, null);
		addView(containerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		txt_title = (TextView) containerView.findViewById(R.id.txt_title);
		
		btn_left = (Button) containerView.findViewById(R.id.btn_left);
		
		btn_right = (Button) containerView.findViewById(R.id.btn_right);
		
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}
	
	/**
	 * 팝업 show
	 * @param activity : 엑티비티 클래스
	 * @param rootView : 루트뷰 클래스
	 * @param popupId : 팝업 아이디
	 * @param actionListener : 팝업 액션 리스너
	 * @param title : 팝업 타이틀
	 * @return p_OkCancel
	 */
	public static p_OkCancel showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title) {
		return showPopup(activity, rootView, popupId, actionListener, title, null, null);
	}
	
	/**
	 * 팝업 show
	 * @param activity : 엑티비티 클래스
	 * @param rootView : 루트뷰 클래스
	 * @param popupId : 팝업 아이디
	 * @param actionListener : 팝업 액션 리스너
	 * @param title : 팝업 타이틀
	 * @param okTxt : 왼쪽 버튼 텍스트
	 * @param cancelTxt : 오른쪽 버튼 텍스트
	 * @return p_OkCancel
	 */
	public static p_OkCancel showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, String title, String okTxt, String cancelTxt) {
		// A null or empty title returns null without creating or showing a popup, so callers must
		// handle a null result.
		if(title == null || title.equals("")) {
			return null;
		}
		
		p_OkCancel popupobj = new p_OkCancel(activity, rootView, popupId);
		
		psd_OkCancel psd = new psd_OkCancel(title, okTxt, cancelTxt);
		
		rootView.showPopup(popupobj, psd, actionListener, null);
		
		return popupobj;
	}
	
	/** 
	 * 팝업에 데이터 셋
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		// Null or any other data type shows nothing and reports action 0, the same code the right
		// button sends.
		if(data != null && data instanceof psd_OkCancel) {
			psd_OkCancel psd = (psd_OkCancel) data;
			
			txt_title.setText(psd.title);
			// A null or empty button text keeps the label from the layout.
			if(psd.okTxt != null && !psd.okTxt.equals("")) {
				btn_left.setText(psd.okTxt);
			}
			
			if(psd.cancelTxt != null && !psd.cancelTxt.equals("")) {
				btn_right.setText(psd.cancelTxt);
			}
			
			// If exactly one of okTxt and cancelTxt is non-empty, only that button is shown, with
			// a full-width bottom background. For example, okTxt "OK" with a null cancelTxt shows
			// only the left button.
			if((psd.okTxt != null && !psd.okTxt.equals("")) && (psd.cancelTxt == null || psd.cancelTxt.equals(""))) {
				btn_left.setVisibility(View.VISIBLE);
				btn_right.setVisibility(View.GONE);
				DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
				
			} else if((psd.okTxt == null || psd.okTxt.equals("")) && (psd.cancelTxt != null && !psd.cancelTxt.equals(""))) {
				btn_left.setVisibility(View.GONE);
				btn_right.setVisibility(View.VISIBLE);
				DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom, Color.parseColor("#ff252525"));
				
			} else {
				// This branch covers both texts set and both empty; both buttons show with split
				// left and right backgrounds.
				btn_left.setVisibility(View.VISIBLE);
				btn_right.setVisibility(View.VISIBLE);
				DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
				DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, Color.parseColor("#ff252525"));
				
			}
		} else {
			onPopupAction(0, new pcd_OkCancel(popupId));
		}
	}
	
	/**
	 * 버튼 클릭 리스너
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
			// Left reports action 1 and right reports action 0; the close data carries only the
			// popup id.
			onPopupAction(1, new pcd_OkCancel(popupId));
			break;
			
		case R.id.btn_right:
			onPopupAction(0, new pcd_OkCancel(popupId));
			break;
		}
	}
	
	/**
	 * 팝업 아이디 리턴
	 */
	@Override
	public String getPopupId() {
		return popupId;
	}
	
	/**
	 * 팝업 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
	 */
	public static class psd_OkCancel implements PopupShowBaseData {
		private String title = null;
		private String okTxt = null;
		private String cancelTxt = null;
		
		public psd_OkCancel(String title) {
			this(title, null, null);
		}
		
		public psd_OkCancel(String title, String okTxt, String cancelTxt) {
			this.title = title;
			this.okTxt = okTxt;
			this.cancelTxt = cancelTxt;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public void setOkTxt(String okTxt) {
			this.okTxt = okTxt;
		}
		
		public void setCancelTxt(String cancelTxt) {
			this.cancelTxt = cancelTxt;
		}
	}
	
	/**
	 * 팝업 액션에 대한 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
	 */
	public static class pcd_OkCancel implements PopupCloseBaseData {
		private String popupId = null;
		
		public pcd_OkCancel(String popupId) {
			this.popupId = popupId;
		}
		
		@Override
		public String getPopupId() {
			return this.popupId;
		}
		
	}

}
