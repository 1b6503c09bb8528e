/*
 * Shows an editing screen for a device's user options, filled from an option packet handed in
 * through mSetObject, and writes them back over Bluetooth. initView copies each packet field into
 * a widget. Leaving the screen, by the title back button or the system back key, runs backAction,
 * which compares every widget with the packet in checkDataChange. If anything differs, saveAction
 * shows a progress indicator, builds a set packet from the widgets plus the fields this screen
 * does not edit, and registers mBtCommListener before writing it. The matching response hides the
 * progress and, on error code 0, removes the view, while mIsRemoveView keeps that removal from
 * being queued twice.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_User_Option;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleRadioArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.anydana.widget.SettingItemTitleTwoRadio;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

public class v_Setting_UserOption extends _TitleBaseView implements View.OnClickListener,
		SettingItemSlider.OnSettingSliderListener, SettingItemTitleSubtitleRadioArw.OnListitemChangeListener {

	/**
	 * Carries the read option packet into the screen; initView picks it up only when mSetObject is
	 * an instance of this class, and the packet stays the baseline for change detection and for
	 * the fields copied unchanged into the set packet.
	 */
	public static class vsd_Setting_UserOption {
		private DanaR_Packet_Option_Get_User_Option packet;

		public vsd_Setting_UserOption(DanaR_Packet_Option_Get_User_Option pk) {
			packet = pk;
		}
	}
	
	/**
	 * Null until initView finds a holder; while it is null, backAction skips the change check and
	 * just closes the screen.
	 */
	private vsd_Setting_UserOption mViewData = null;
	private _RootView mParentView = null;
	
	private View mRoot = null;

	private SettingItemTitleTwoRadio item_timedisplay = null;
	private SettingItemTitleSwitch item_buttonscroll = null;
	private SettingItemTitleSwitch item_beep = null;
	private SettingItemTitleSubtitleRadioArw item_alarm = null;
	private SettingItemSlider item_lcdontime = null;
	private SettingItemSlider item_backlightontime = null;
	private SettingItemTitleTwoRadio item_glucoseunit = null;
	private SettingItemSlider item_shutdown = null;
	private SettingItemSlider item_lowreservoir = null;

	
	private String mCurrentTheme = null;
	
	/**
	 * Set true by backAction and false when the title right button opens the save prompt; a popup
	 * result of -1 removes the view only while it is true.
	 */
	private boolean mIsBackAction = true;	// 백키에 의해 popup close action contral
	
	/**
	 * Set once a removal has been queued and cleared again in initView; every removal path returns
	 * early while it is set, so repeated back presses or a late save response cannot start a
	 * second removeVisibleView loop.
	 */
	private boolean mIsRemoveView = false;

	public v_Setting_UserOption(BaseActivity activity, _RootView rootView) {
		super(activity);
		
		mParentView = rootView;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View root = inflater.inflate(R.layout.layout_setting_useroption, null);
		addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The root gets a silent click listener, but its id matches no case in onClick, so taps on
		// empty space are taken without any effect.
		mRoot = root.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);
		
		setTitle(R.string.str_085);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		
		
		item_timedisplay = (SettingItemTitleTwoRadio)mRoot.findViewById(R.id.item_timedisplay);
		item_buttonscroll = (SettingItemTitleSwitch)mRoot.findViewById(R.id.item_buttonscroll);
		item_beep = (SettingItemTitleSwitch)mRoot.findViewById(R.id.item_beep);
		item_alarm = (SettingItemTitleSubtitleRadioArw)mRoot.findViewById(R.id.item_alarm);
		item_lcdontime = (SettingItemSlider)mRoot.findViewById(R.id.item_lcdontime);
		item_backlightontime = (SettingItemSlider)mRoot.findViewById(R.id.item_backlightontime);
		item_glucoseunit = (SettingItemTitleTwoRadio)mRoot.findViewById(R.id.item_glucoseunit);
		item_shutdown = (SettingItemSlider)mRoot.findViewById(R.id.item_shutdown);
		item_lowreservoir = (SettingItemSlider)mRoot.findViewById(R.id.item_lowreservoir);
		
	}
	
	@Override
	public void initView() {
		
		mViewData = null;
		
		// instanceof already rejects null, so a null or foreign payload leaves mViewData null.
		if(mSetObject != null && mSetObject instanceof vsd_Setting_UserOption) {
			mViewData = (vsd_Setting_UserOption)mSetObject;
		}
		
		// Theme colors are applied before the null check, so they are set even when the screen
		// closes right away.
		onUpdateUI();
		
		mIsRemoveView = false;
		
		
		// With no packet there is nothing to edit; backAction takes the removal path because
		// mViewData is null.
		if(mViewData == null) {

			backAction();
			return ;
		}
		
		
		Resources res = getResources();

		// Time display type 1 selects the left radio and any other value the right one; saving
		// writes back only 1 or 0.
		item_timedisplay.setLeftOn(mViewData.packet.getTimeDisplayType() == 1 ? true : false);
		item_timedisplay.setOnLeftOnChangedListener(mLeftOnChangedListener);
		item_buttonscroll.setChecked(mViewData.packet.getButtonScrollOnOff() != 0 ? true : false, false);
		item_buttonscroll.setOnValueChangedListener(mValueChangedListener);
		// bit 2 = beep, bits 0-1 = alarm type
		item_beep.setChecked((mViewData.packet.getBeepAndAlarm() & 4) == 4 ? true : false, false);
		item_beep.setOnValueChangedListener(mValueChangedListener);

		// The alarm list is zero based while the packet keeps alarm type 1 to 3 in its low two
		// bits, hence the minus one: a stored byte of 6 gives 6 & 4 = 4, so beep is on, and 6 & 3
		// = 2, so index 1 is selected.
		item_alarm.setSelectItemIndex((mViewData.packet.getBeepAndAlarm() & 3) - 1);
		item_alarm.setOnListitemChangeListener(this);
		
		item_lcdontime.bottomViewHide(false);
		item_lcdontime.setShowUnit(true);
		item_lcdontime.setUnit(res.getString(R.string.str_1001));
		item_lcdontime.setValue(mViewData.packet.getLcdOnTimeSec());
		item_lcdontime.setOnSettingSliderListener(this);
		
		item_backlightontime.bottomViewHide(false);
		item_backlightontime.setShowUnit(true);
		item_backlightontime.setUnit(res.getString(R.string.str_1001));
		item_backlightontime.setValue(mViewData.packet.getBacklightOnTimeSec());
		item_backlightontime.setOnSettingSliderListener(this);

		// Glucose unit 0 selects the left radio; saving writes 0 for left and 1 for right, and
		// Const.mGlucoseUnit is set the same way after a successful save.
		item_glucoseunit.setLeftOn(mViewData.packet.getGlucoseUnit() == 0 ? true : false);
		item_glucoseunit.setOnLeftOnChangedListener(mLeftOnChangedListener);
		
		item_shutdown.bottomViewHide(false);
		item_shutdown.setShowUnit(true);
		item_shutdown.setUnit(res.getString(R.string.str_128));
		item_shutdown.setValue(mViewData.packet.getShutdownHour());
		item_shutdown.setOnSettingSliderListener(this);
		
		item_lowreservoir.bottomViewHide(false);
		item_lowreservoir.setShowUnit(true);
		item_lowreservoir.setUnit(res.getString(R.string.str_009));
		item_lowreservoir.setValue(mViewData.packet.getLowReservoirRate());
		item_lowreservoir.setOnSettingSliderListener(this);
		
		
	}
	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
		
		// Recoloring is skipped while the stored theme name equals the last one applied, so it
		// runs on first display and after the theme preference changes; "Blue" is used when no
		// name is stored.
		String selTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		
		if(mCurrentTheme == null || !mCurrentTheme.equals(selTheme)) {

			int cl = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
			
			item_timedisplay.setTheme(cl);
			item_buttonscroll.setTheme(cl);
			item_beep.setTheme(cl);
			item_alarm.setTheme(cl);
			item_lcdontime.setTheme(cl);
			item_backlightontime.setTheme(cl);
			item_glucoseunit.setTheme(cl);
			item_shutdown.setTheme(cl);
			item_lowreservoir.setTheme(cl);
			
			mCurrentTheme = selTheme;
		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.img_titlebase_left:	// 백키
			backAction();
			break;
		// The right title button asks for confirmation through the three-button popup with id
		// "SaveConfirm"; clearing mIsBackAction first means a -1 answer leaves the screen open.
		case R.id.img_titlebase_right:
			mIsBackAction = false;
			p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_173), mIsBackAction);
			break;
		}
	}

	/**
	 * With data and at least one edited value it saves instead of closing, and the save response
	 * closes the view later; otherwise it queues the removal once.
	 */
	private void backAction() {
		
		mIsBackAction = true;

		// 변경된 값이 있는지 check
		if(mViewData != null && checkDataChange()) {
			saveAction();
			
		}
		else {
			
			if(mIsRemoveView) return ;
			
			mIsRemoveView = true;
			// removeVisibleView may return false, in which case the same runnable reposts itself
			// every 100 ms until it succeeds.
			post(new Runnable() {
				
				@Override
				public void run() {
					if(!mParentView.removeVisibleView()) {
						postDelayed(this, 100);
					}
				}
			});

		}
	}
	
	@Override
	public boolean onBackPressed() {
		backAction();
		return true;
	}
	
	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
		
		@Override
		public void onPopupAction(int action, Object popupData) {

			// Results that are not PopupCloseBaseData are dropped, since the popup id is needed to
			// route them.
			if(popupData == null) return ;

			if(popupData instanceof PopupCloseBaseData) {
				PopupCloseBaseData d = (PopupCloseBaseData)popupData;
				
				popupAction(action, d.getPopupId(), d);
				
			}
		}
	};
	
	/**
	 * Handles only the "SaveConfirm" popup: state 1 saves, state -1 closes the view when the
	 * prompt came from a back action, and any other state or a different payload does nothing.
	 */
	private void popupAction(int action, String id, PopupCloseBaseData data) {

		if(id == null || id.equals("")) return ;

		if(id.equals("SaveConfirm")) {

			if(data == null || !(data instanceof p_ThreeButton.pcd_ThreeButton)) return ;
			
			p_ThreeButton.pcd_ThreeButton d = (p_ThreeButton.pcd_ThreeButton)data;
			
			if(d.getState() == 1) {
				saveAction();
			}
			else if(d.getState() == -1 && mIsBackAction) {
				
				if(mIsRemoveView) return ;
				
				mIsRemoveView = true;
				post(new Runnable() {
					@Override
					public void run() {
						if(!mParentView.removeVisibleView()) {
							postDelayed(this, 100);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns false only when all nine widgets match the packet, using the same encodings as
	 * initView and saveAction; the first mismatch falls through to true.
	 */
	private boolean checkDataChange() {

		// 값의 변화를 체크한다.
		if(mViewData.packet.getTimeDisplayType() == (item_timedisplay.isLeftOn() ? 1 : 0)) {

			if(mViewData.packet.getButtonScrollOnOff() == (item_buttonscroll.isChecked() ? 1 : 0)) {

				if((mViewData.packet.getBeepAndAlarm() & 4) == (item_beep.isChecked() ? 4 : 0)) {
					// Mirrors initView: a stored byte of 6 gives 6 & 3 = 2, which matches selected
					// index 1.
					if((mViewData.packet.getBeepAndAlarm() & 3) == item_alarm.getSelectItemIndex() + 1) {

						if(mViewData.packet.getLcdOnTimeSec() == item_lcdontime.getValue()) {
							
							if(mViewData.packet.getBacklightOnTimeSec() == item_backlightontime.getValue()) {
									
								// The packet value is masked with 1 before comparing, so a stored
								// 0 with the left radio on compares 0 with 0 and counts as
								// unchanged.
								if((mViewData.packet.getGlucoseUnit() & 1) == (item_glucoseunit.isLeftOn() ? 0 : 1)) {

									if(mViewData.packet.getShutdownHour() == item_shutdown.getValue()) {
										if(mViewData.packet.getLowReservoirRate() == item_lowreservoir.getValue()) {
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return true;
	}

	private void saveAction() {

		// The packet is built only after the progress animation ends, so it reads the widget
		// values at that moment.
		mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener() {
			
			@Override
			public void onAnimationEnd() {

				int timedisplay = item_timedisplay.isLeftOn() ? 1 : 0;
				int buttonscroll = item_buttonscroll.isChecked() ? 1 : 0;
				int alarm = item_alarm.getSelectItemIndex() + 1;
				
				// Beep adds the value 4 and the alarm type fills the low bits: beep on with alarm
				// index 2 gives 4 | 3 = 7.
				int beepalarm = (item_beep.isChecked() ? 4 : 0) | alarm;
				int lcdOn = item_lcdontime.getValue();
				int backlight = item_backlightontime.getValue();
				// Language cannot be edited here and is copied from the read packet, as are
				// cannula volume and refill rate below, so the write keeps their read values.
				int language = mViewData.packet.getSelectedLanguage();
				int glucoseunit = (item_glucoseunit.isLeftOn() ? 0 : 1);
				int shutdown = item_shutdown.getValue();
				int lowreservoir = item_lowreservoir.getValue();
				
				// 세팅값 그대로
				int cannulavol = mViewData.packet.getCannulaVolume();
				int refillrate = mViewData.packet.getRefillRate();
				
				DanaR_Packet_Option_Set_User_Option packet = new DanaR_Packet_Option_Set_User_Option(
						timedisplay,
						buttonscroll,
						beepalarm,
						lcdOn,
						backlight,
						language,
						glucoseunit,
						shutdown,
						lowreservoir,
						cannulavol,
						refillrate);

				
				// The listener is registered before the write so the response can reach it; it
				// removes itself only when a matching response arrives.
				BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
				BTCommUtil.getInstance(mContext).writeBTComm(packet);
			}
		});
	}
	
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		
		@Override
		public void onBTResponseData(final DanaR_Packet_Base data) {

			// The response is handled through post, on the view's message queue, because the
			// handler touches widgets and the activity's progress indicator.
			post(new Runnable() {
				
				@Override
				public void run() {
					
					// Requests and any other packet type are ignored and leave the listener
					// registered.
					if(data != null && data.isResponse() && data instanceof DanaR_Packet_Option_Set_User_Option) {

						BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
						
						DanaR_Packet_Option_Set_User_Option res = (DanaR_Packet_Option_Set_User_Option)data;
						
						// On error code 0 the global glucose unit follows the saved choice and the
						// view closes once the progress hides; on any other code only the progress
						// hides, the screen stays open with the edited values, and the next save
						// registers the listener again.
						if(res.getError() == 0) {
							
							Const.mGlucoseUnit = item_glucoseunit.isLeftOn() ? 0 : 1;
							
							mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {

								@Override
								public void onAnimationEnd() {

									if(mIsRemoveView) return ;
									
									mIsRemoveView = true;
									post(new Runnable() {
										
										@Override
										public void run() {
											if(!mParentView.removeVisibleView()) {
												postDelayed(this, 100);
											}
										}
									});
								}
							});
						} else {
							mActivity.hideBTProgress(null);
						}
					}
				}
			});
		}
		
		@Override
		public void onBTConnect(boolean isConnected, boolean isConnecting, boolean isBonded, boolean isReady, BluetoothDevice device, boolean isChanged) { }
	};

	/**
	 * Radio changes need no immediate action; their state is read when the screen is left.
	 */
	private SettingItemTitleTwoRadio.OnLeftOnChangedListener mLeftOnChangedListener = new SettingItemTitleTwoRadio.OnLeftOnChangedListener() {

		@Override
		public void onLeftOnChangedListener(boolean leftOn) {

		}
	};
	
	/**
	 * Collapses the other expanded panels among the alarm list and the four sliders when one item
	 * reports its bottom view shown, so the one just opened stays the only open panel; the glucose
	 * unit row collapses all five, and rows not listed collapse nothing.
	 */
	@Override
	public void OnBottomViewShow(View v) {

		switch(v.getId()) {
		
		case R.id.item_lcdontime:
			
			if(item_alarm.getBottomShow()) {
				item_alarm.bottomViewHide(true);
			}
			
			if(item_backlightontime.getbottomShow()) {
				item_backlightontime.bottomViewHide(true);
			}
			
			if(item_shutdown.getbottomShow()) {
				item_shutdown.bottomViewHide(true);
			}
			
			if(item_lowreservoir.getbottomShow()) {
				item_lowreservoir.bottomViewHide(true);
			}
			
			break;
			
		case R.id.item_backlightontime:
			
			if(item_alarm.getBottomShow()) {
				item_alarm.bottomViewHide(true);
			}
			
			if(item_lcdontime.getbottomShow()) {
				item_lcdontime.bottomViewHide(true);
			}
			
			if(item_shutdown.getbottomShow()) {
				item_shutdown.bottomViewHide(true);
			}
			
			if(item_lowreservoir.getbottomShow()) {
				item_lowreservoir.bottomViewHide(true);
			}
			
			break;
		
		case R.id.item_lowreservoir:
			
			if(item_alarm.getBottomShow()) {
				item_alarm.bottomViewHide(true);
			}
			
			if(item_lcdontime.getbottomShow()) {
				item_lcdontime.bottomViewHide(true);
			}
			
			if(item_backlightontime.getbottomShow()) {
				item_backlightontime.bottomViewHide(true);
			}
			
			if(item_shutdown.getbottomShow()) {
				item_shutdown.bottomViewHide(true);
			}
			
			break;
			
		case R.id.item_shutdown:
			
			if(item_alarm.getBottomShow()) {
				item_alarm.bottomViewHide(true);
			}
			
			if(item_lcdontime.getbottomShow()) {
				item_lcdontime.bottomViewHide(true);
			}
			
			if(item_backlightontime.getbottomShow()) {
				item_backlightontime.bottomViewHide(true);
			}
			
			if(item_lowreservoir.getbottomShow()) {
				item_lowreservoir.bottomViewHide(true);
			}
			
			break;
			
		case R.id.item_alarm:
			
			if(item_lcdontime.getbottomShow()) {
				item_lcdontime.bottomViewHide(true);
			}
			
			if(item_backlightontime.getbottomShow()) {
				item_backlightontime.bottomViewHide(true);
			}
			
			if(item_shutdown.getbottomShow()) {
				item_shutdown.bottomViewHide(true);
			}
			
			if(item_lowreservoir.getbottomShow()) {
				item_lowreservoir.bottomViewHide(true);
			}
			
			break;		
			
		case R.id.item_glucoseunit:		
			
			if(item_alarm.getBottomShow()) {
				item_alarm.bottomViewHide(true);
			}
			
			if(item_lcdontime.getbottomShow()) {
				item_lcdontime.bottomViewHide(true);
			}
			
			if(item_backlightontime.getbottomShow()) {
				item_backlightontime.bottomViewHide(true);
			}
			
			if(item_shutdown.getbottomShow()) {
				item_shutdown.bottomViewHide(true);
			}
			
			if(item_lowreservoir.getbottomShow()) {
				item_lowreservoir.bottomViewHide(true);
			}
			
			break;		
			
		}
	
	}

	/**
	 * Slider movements are not acted on live; the values are read from the sliders when the screen
	 * is left.
	 */
	@Override
	public void OnProgressValueChanged(int value) {
	}

	/**
	 * Switch changes need no immediate action; isChecked is read in checkDataChange and
	 * saveAction.
	 */
	private CustomSwitch.OnValueChangedListener mValueChangedListener = new CustomSwitch.OnValueChangedListener() {
		
		@Override
		public void onValueChanged(boolean isChecked) {
			
		}
	};

	/**
	 * List selection is read through getSelectItemIndex when the screen is left, so no work is
	 * done here.
	 */
	@Override
	public void onListitemChange(String id, int selectIndex) {
	}
	
}
