/*
 * Shows a popup that lets the user place popups either centered or at the bottom, previewing the
 * choice by moving its own content. The constructor inflates the layout, wires the click listeners
 * and installs a layout transition on lay_root with every transition type disabled. setData reads
 * the starting gravity from psd_PopupLocationChange and applies it without animation. Tapping a
 * location row calls changeLocation with animation, which turns transitions on, moves lay_content,
 * swaps the radio mark and posts mLayoutTransitionDisableRun to turn them off 100 ms later. The
 * left button reports the selected gravity with action 1, and the right button reports -1 with
 * action 0.
 */
package com.lormenix.anydana.popup.setting;

import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;

public class p_PopupLocationChange extends DanaBasePopup implements View.OnClickListener {
	
	private LinearLayout lay_listselct_addroot = null;
	private Button btn_left = null;
	private Button btn_right = null;
	
	private View lay_popuplocation_center = null;
	private View lay_popuplocation_bottom = null;
	
	private ImageView img_popuplocation_center = null;
	private ImageView img_popuplocation_bottom = null;
	
	/**
	 * Currently selected gravity. Only changeLocation writes it, and the left button reports it
	 * when confirming.
	 */
	private int mGravity = Gravity.CENTER;
	
	/**
	 * 생성자
	 * @param activity : 엑티비티 클래스
	 * @param rootView : 루트뷰 클래스
	 * @param popupId : 팝업 아이디
	 */
	public p_PopupLocationChange(BaseActivity activity, _RootView rootView, String popupId) {
		super(activity, rootView, popupId);
		
		View containerView = View.inflate(activity, R.layout.popup_popuplocation_change, null);
		addView(containerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		lay_listselct_addroot = (LinearLayout) containerView.findViewById(R.id.lay_listselct_addroot);
		
		btn_left = (Button) containerView.findViewById(R.id.btn_left);
		btn_right = (Button) containerView.findViewById(R.id.btn_right);
		
		lay_popuplocation_center = containerView.findViewById(R.id.lay_popuplocation_center);
		lay_popuplocation_bottom = containerView.findViewById(R.id.lay_popuplocation_bottom);
		
		
		img_popuplocation_center = (ImageView) containerView.findViewById(R.id.img_popuplocation_center);
		img_popuplocation_bottom = (ImageView) containerView.findViewById(R.id.img_popuplocation_bottom);
		
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		
		lay_popuplocation_center.setOnClickListener(this);
		lay_popuplocation_bottom.setOnClickListener(this);
		
		// The right button's dark background is fixed here, while the left button's themed
		// background is applied in setData.
		DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, Color.parseColor("#ff252525"));
		
		// The transition is installed with every type disabled, so the first placement done from
		// setData jumps into place; changeLocation enables the types only for user taps.
		FrameLayout lay_root = (FrameLayout) findViewById(R.id.lay_root);
		
		LayoutTransition lt = new LayoutTransition();
		lt.disableTransitionType(LayoutTransition.APPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.disableTransitionType(LayoutTransition.DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGING);
		lay_root.setLayoutTransition(lt);
	}
	
	/**
	 * 팝업 show
	 * @param activity : 엑티비티 클래스
	 * @param rootView : 루트뷰 클래스
	 * @param popupId : 팝업 아이디
	 * @param actionListener : 팝업 액션 리스너
	 * @param gravity : 현재 팝업 위치
	 * @return p_PopupLocationChange
	 */
	public static p_PopupLocationChange showPopup(BaseActivity activity, _RootView rootView, String popupId, BasePopup.onPopupActionListener actionListener, int gravity) {
		p_PopupLocationChange popupobj = new p_PopupLocationChange(activity, rootView, popupId);
		
		psd_PopupLocationChange psd = new psd_PopupLocationChange(gravity);
		
		rootView.showPopup(popupobj, psd, actionListener, null);
		
		return popupobj;
	}

	/**
	 * 팝업에 데이터 셋
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		// Any other data closes the popup at once with action 0 and gravity -1, the same result as
		// the right button.
		if(data != null && data instanceof psd_PopupLocationChange) {
			psd_PopupLocationChange psd = (psd_PopupLocationChange) data;
			
			DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
			
			// Both images get the same "on" bitmap; changeLocation decides which mark shows by
			// toggling visibility.
			Bitmap on = clsTheme.getInstance(mActivity).loadImage("icon_radio_on");
			img_popuplocation_center.setImageBitmap(on);
			img_popuplocation_bottom.setImageBitmap(on);
			
			// The initial position is applied without animation, because transitions are still
			// disabled from the constructor.
			changeLocation(false, psd.gravity);
		} else {
			onPopupAction(0, new pcd_PopupLocationChange(popupId, -1));
		}
	}
	
	/**
	 * 위치 변경 애니메이션 후 레이아웃 전환 효과를 다시 끔
	 */
	private Runnable mLayoutTransitionDisableRun = new Runnable() {
		
		@Override
		public void run() {
			// Restores the state the constructor set up by disabling all five types on the same
			// LayoutTransition instance.
			FrameLayout lay_root = (FrameLayout) findViewById(R.id.lay_root);
			
			LayoutTransition lt = lay_root.getLayoutTransition();
			lt.disableTransitionType(LayoutTransition.APPEARING);
			lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
			lt.disableTransitionType(LayoutTransition.DISAPPEARING);
			lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
			lt.disableTransitionType(LayoutTransition.CHANGING);
		}
	};
	
	/**
	 * Records gravity, optionally enables transitions, re-anchors lay_content and updates the
	 * radio marks. For example, tapping the bottom row sets mGravity to Gravity.BOTTOM, anchors
	 * lay_content to the bottom and shows only the bottom mark. The left button then returns
	 * Gravity.BOTTOM.
	 */
	private void changeLocation(boolean isAnimation, int gravity) {
		mGravity = gravity;
		
		if(isAnimation) {
			FrameLayout lay_root = (FrameLayout) findViewById(R.id.lay_root);
			
			LayoutTransition lt = lay_root.getLayoutTransition();
			lt.enableTransitionType(LayoutTransition.APPEARING);
			lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
			lt.enableTransitionType(LayoutTransition.DISAPPEARING);
			lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
			lt.enableTransitionType(LayoutTransition.CHANGING);
		}
		
		// The params are written back with setLayoutParams so the view is laid out again; when
		// transitions are enabled, that relayout is animated.
		FrameLayout.LayoutParams llp = (android.widget.FrameLayout.LayoutParams) findViewById(R.id.lay_content).getLayoutParams();
		llp.gravity = mGravity;
		findViewById(R.id.lay_content).setLayoutParams(llp);
		
		// Only an exact Gravity.CENTER shows the center mark; any other value marks the bottom
		// row.
		if(mGravity == Gravity.CENTER) {
			img_popuplocation_center.setVisibility(View.VISIBLE);
			img_popuplocation_bottom.setVisibility(View.GONE);
		} else {
			img_popuplocation_center.setVisibility(View.GONE);
			img_popuplocation_bottom.setVisibility(View.VISIBLE);
		}
		
		if(isAnimation) {
			// A pending disable is removed first, so rapid taps restart the 100 ms window instead
			// of an earlier run cutting a later animation short.
			removeCallbacks(mLayoutTransitionDisableRun);
			postDelayed(mLayoutTransitionDisableRun, 100);
		}
	}
	
	/**
	 * 리스너
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
			// Confirm: action 1 carries the gravity currently selected.
			onPopupAction(1, new pcd_PopupLocationChange(popupId, mGravity));
			break;
			
		case R.id.btn_right:
			// Cancel: action 0 carries -1 in place of a gravity.
			onPopupAction(0, new pcd_PopupLocationChange(popupId, -1));
			break;
			
		case R.id.lay_popuplocation_center:
			changeLocation(true, Gravity.CENTER);
			break;
			
		case R.id.lay_popuplocation_bottom:
			changeLocation(true, Gravity.BOTTOM);
			break;
			
		
		}
	}

	
	/**
	 * 팝업 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
	 */
	public static class psd_PopupLocationChange implements PopupShowBaseData {
		/**
		 * Starting gravity passed from showPopup and applied in setData.
		 */
		private int gravity;
		
		public psd_PopupLocationChange(int gravity) {
			this.gravity = gravity;
		}
		
		public void setGravity(int gravity) {
			this.gravity = gravity;
		}
		
	}
	
	/**
	 * 팝업 액션에 대한 bundle 커스텀 데이터 (클래스에 알맞는 클래스로 커스텀 하여 사용)
	 */
	public static class pcd_PopupLocationChange implements PopupCloseBaseData {
		private String popupId = null;
		/**
		 * Gravity chosen on confirm, or -1 on cancel or when setData received unusable data.
		 */
		private int gravity;
		
		public pcd_PopupLocationChange(String popupId, int gravity) {
			this.popupId = popupId;
			this.gravity = gravity;
		}
		
		@Override
		public String getPopupId() {
			return this.popupId;
		}
		
		public int getGravity() {
			return this.gravity;
		}
		
	}


}
