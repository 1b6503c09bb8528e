/*
 * Edits bolus rate values held in a step-information packet and a rate packet, which are passed in
 * as vsd_Setting_BolusRate, and writes changes back over Bluetooth through BTCommUtil. initView
 * reads the passed data and fills either one slider or three, depending on the bolus type. Each
 * slider move calls setSaveMode, which shows the save button only while a value differs from the
 * packet. Back and save both open the same SaveConfirm popup, and mIsBackAction tells popupAction
 * which of them opened it. Saving shows a progress overlay and sends a set-rate packet; a response
 * with status 0 removes this screen from the parent.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Rate;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

public class v_Setting_BolusRate extends _TitleBaseView implements View.OnClickListener
{
	/**
	 * Data handed to the screen through mSetObject; initView reads both packets from it and leaves
	 * the screen when it is missing.
	 */
	public static class vsd_Setting_BolusRate
	{

		private DanaR_Packet_Bolus_Get_Step_Bolus_Information	stepBolusInfoPacket;
		private DanaR_Packet_Bolus_Get_Bolus_Rate				bolusRatePacket;

		public vsd_Setting_BolusRate(DanaR_Packet_Bolus_Get_Step_Bolus_Information stepBolusInfoPacket, DanaR_Packet_Bolus_Get_Bolus_Rate bolusRatePacket)
		{
			this.stepBolusInfoPacket = stepBolusInfoPacket;
			this.bolusRatePacket = bolusRatePacket;
		}

	}

	private vsd_Setting_BolusRate	mViewData					= null;
	private _RootView						mParentView					= null;

	private View							mRoot						= null;

	private SettingItemSlider				slideritem_rate1			= null;
	private SettingItemSlider				slideritem_rate2			= null;
	private SettingItemSlider				slideritem_rate3			= null;

	/* 현재 테마 */
	private String							mCurrentTheme				= null;

	/**
	 * Set by backAction and by the save button before the popup opens; a popup answer of -1
	 * removes the screen only when back opened it.
	 */
	private boolean							mIsBackAction				= true;
	/**
	 * Stops the removal Runnable from being queued more than once; initView clears it when the
	 * screen is shown again.
	 */
	private boolean							mIsRemoveView				= false;

	public v_Setting_BolusRate(BaseActivity activity, _RootView parentView)
	{
		super(activity);
		mParentView = parentView;

		// 화면기본설정
		View view = View.inflate(activity, R.layout.layout_setting_bolus_rate, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(view, params);
		// UI 정의
		mRoot = view.findViewById(R.id.lay_rootview);
		// Registering a listener makes the root clickable, so taps on empty space stop here;
		// onClick ignores this id, and the click sound is turned off.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		// titlebar
		setTitle(R.string.str_049);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setTitleRightBtnImage(R.drawable.icon_ck);
		// The save button stays hidden until a slider moves away from the read value; see
		// setSaveMode.
		setTitleRightBtnVisible(View.INVISIBLE);
		setOnTitleLeftBtnClick(this);
		setOnTitleRightBtnClick(this);

		slideritem_rate1 = (SettingItemSlider) mRoot.findViewById(R.id.slideritem_rate1);
		slideritem_rate2 = (SettingItemSlider) mRoot.findViewById(R.id.slideritem_rate2);
		slideritem_rate3 = (SettingItemSlider) mRoot.findViewById(R.id.slideritem_rate3);
	}

	@Override
	public void initView()
	{
		mViewData = null;
		// Anything other than a vsd_Setting_BolusRate, including null, leaves mViewData null.
		if (mSetObject != null && mSetObject instanceof vsd_Setting_BolusRate)
		{
			mViewData = (vsd_Setting_BolusRate) mSetObject;
		}

		onUpdateUI();

		mIsRemoveView = false;

		// With no data, checkDataChange returns false, so backAction removes the screen without
		// asking.
		if (mViewData == null)
		{
			backAction();
			return;
		}

		// Type 0 edits only rate01 on one slider. Any other type edits rate02 to rate04 on three
		// sliders and leaves rate01 as read. Max and step come from the step-information packet.
		if (mViewData.stepBolusInfoPacket.getBolusType() == 0)
		{
			slideritem_rate1.setTitle(mContext.getString(R.string.str_182));
			slideritem_rate2.setVisibility(View.GONE);
			slideritem_rate3.setVisibility(View.GONE);
			slideritem_rate1.setMax(mViewData.stepBolusInfoPacket.getBolusMax());
			slideritem_rate1.setInc(mViewData.stepBolusInfoPacket.getBolusIncrement());
			slideritem_rate1.setValue(mViewData.bolusRatePacket.getBolusRate01());
			slideritem_rate1.setOnSettingSliderListener(mSettingSliderListener);

		}
		else
		{
			slideritem_rate1.setTitle(mContext.getString(R.string.str_183));
			slideritem_rate2.setVisibility(View.VISIBLE);
			slideritem_rate3.setVisibility(View.VISIBLE);
			slideritem_rate1.setMax(mViewData.stepBolusInfoPacket.getBolusMax());
			slideritem_rate2.setMax(mViewData.stepBolusInfoPacket.getBolusMax());
			slideritem_rate3.setMax(mViewData.stepBolusInfoPacket.getBolusMax());
			slideritem_rate1.setInc(mViewData.stepBolusInfoPacket.getBolusIncrement());
			slideritem_rate2.setInc(mViewData.stepBolusInfoPacket.getBolusIncrement());
			slideritem_rate3.setInc(mViewData.stepBolusInfoPacket.getBolusIncrement());

			slideritem_rate1.setValue(mViewData.bolusRatePacket.getBolusRate02());
			slideritem_rate2.setValue(mViewData.bolusRatePacket.getBolusRate03());
			slideritem_rate3.setValue(mViewData.bolusRatePacket.getBolusRate04());

			slideritem_rate1.setOnSettingSliderListener(mSettingSliderListener);
			slideritem_rate2.setOnSettingSliderListener(mSettingSliderListener);
			slideritem_rate3.setOnSettingSliderListener(mSettingSliderListener);
		}
	}

	@Override
	public void onUpdateUI()
	{
		super.onUpdateUI();
		// The theme name comes from preferences with Blue as the default; slider colors are
		// reapplied only on the first call or when the name changes.
		String currentTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

		if (mCurrentTheme == null || mCurrentTheme.equals(currentTheme) == false)
		{
			slideritem_rate1.setTheme(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
			slideritem_rate2.setTheme(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
			slideritem_rate3.setTheme(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

			mCurrentTheme = currentTheme;
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_titlebase_left :
				backAction();
				break;
			case R.id.img_titlebase_right :
				// save
				mIsBackAction = false;
				p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_173), mIsBackAction);
				break;
			default :
				break;
		}
	}

	private void backAction()
	{
		mIsBackAction = true;

		// When no value changed, the popup is skipped and the screen leaves directly.
		if (checkDataChange() == true)
		{
			p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener, mContext.getString(R.string.str_173), mIsBackAction);
		}
		else
		{
			if (mIsRemoveView == false)
			{
				mIsRemoveView = true;
				// The posted Runnable reposts itself every 100 ms until removeVisibleView returns
				// true.
				post(new Runnable()
				{
					public void run()
					{
						if (mParentView.removeVisibleView() == false)
						{
							postDelayed(this, 100);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onBackPressed()
	{
		backAction();
		return true;
	}

	private BasePopup.onPopupActionListener	mPopupActionListener	= new BasePopup.onPopupActionListener()
	{
		@Override
		public void onPopupAction(int actionId, Object popupCloseData)
		{
			// Only close data of type PopupCloseBaseData is forwarded; null and other objects are
			// ignored.
			if (popupCloseData != null && popupCloseData instanceof PopupCloseBaseData)
			{
				PopupCloseBaseData closeData = (PopupCloseBaseData) popupCloseData;
				popupAction(actionId, closeData.getPopupId(), closeData);
			}
		}
	};

	private void popupAction(int actionId, String targetPopupId, PopupCloseBaseData popupCloseData)
	{
		if (targetPopupId == null || targetPopupId.equals("")) return;

		if (targetPopupId.equals("SaveConfirm") == true)
		{
			if (popupCloseData == null || popupCloseData instanceof p_ThreeButton.pcd_ThreeButton == false) return;
			p_ThreeButton.pcd_ThreeButton threeButton = (p_ThreeButton.pcd_ThreeButton) popupCloseData;

			// State 1 saves. State -1 discards the edits and leaves only when back opened the
			// popup. Any other state does nothing here.
			if (threeButton.getState() == 1)
			{

				// send btcommand set
				saveAction();

			}
			else if (threeButton.getState() == -1)
			{
				if (mIsBackAction == true)
				{
					if (mIsRemoveView == false)
					{
						mIsRemoveView = true;
						post(new Runnable()
						{
							public void run()
							{
								if (mParentView.removeVisibleView() == false)
								{
									postDelayed(this, 100);
								}
							}
						});
					}
				}

			}
		}
	}

	/**
	 * Compares slider values with the read packet only for the fields the current type shows; the
	 * hidden rates are never compared.
	 */
	private boolean checkDataChange()
	{
		if (mViewData == null) return false;

		if (mViewData.stepBolusInfoPacket.getBolusType() == 0)
		{
			if (mViewData.bolusRatePacket.getBolusRate01() != slideritem_rate1.getValue())
			{
				return true;
			}
		}
		else
		{
			if (mViewData.bolusRatePacket.getBolusRate02() != slideritem_rate1.getValue() || mViewData.bolusRatePacket.getBolusRate03() != slideritem_rate2.getValue() || mViewData.bolusRatePacket.getBolusRate04() != slideritem_rate3.getValue())
			{
				return true;
			}
		}

		return false;
	}

	private void saveAction()
	{
		// 블루투스 통신처리
		mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener()
		{
			public void onAnimationEnd()
			{
				DanaR_Packet_Bolus_Set_Bolus_Rate packet = null;

				// The set packet always carries all four rates; the ones not shown on screen are
				// copied from the read packet, so they are written back unchanged.
				if (mViewData.stepBolusInfoPacket.getBolusType() == 0)
				{
					packet = new DanaR_Packet_Bolus_Set_Bolus_Rate(slideritem_rate1.getValue(), mViewData.bolusRatePacket.getBolusRate02(), mViewData.bolusRatePacket.getBolusRate03(), mViewData.bolusRatePacket.getBolusRate04());
				}
				else
				{
					packet = new DanaR_Packet_Bolus_Set_Bolus_Rate(mViewData.bolusRatePacket.getBolusRate01(), slideritem_rate1.getValue(), slideritem_rate2.getValue(), slideritem_rate3.getValue());
				}

				// The listener is registered before the write so the response reaches it;
				// onBTResponseData removes it again.
				BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
				BTCommUtil.getInstance(mContext).writeBTComm(packet);
			}
		});
	}

	private BTCommUtil.onBTCommListener	mBtCommListener	= new BTCommUtil.onBTCommListener()
	{
		@Override
		public void onBTResponseData(final DanaR_Packet_Base packet)
		{
			// Handling is posted to the view, so it runs on the UI thread where the views and the
			// progress overlay are touched.
			post(new Runnable()
			{
				public void run()
				{
					// Null packets, non-responses and other packet types are ignored and leave the
					// listener registered.
					if (packet != null && packet.isResponse())
					{
						if (packet instanceof DanaR_Packet_Bolus_Set_Bolus_Rate)
						{
							DanaR_Packet_Bolus_Set_Bolus_Rate packet_setRate = (DanaR_Packet_Bolus_Set_Bolus_Rate) packet;
							// The listener is removed on any set-rate response. Any status
							// hides the progress. Only status 0 closes the screen.
							BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
							if (packet_setRate.getStatus() == 0)
							{
								// On status 0 the screen is removed only after the overlay
								// finishes hiding; any other status just hides the overlay and
								// keeps the edited values on screen.
								mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener()
								{
									@Override
									public void onAnimationEnd()
									{
										if (mIsRemoveView == false)
										{
											mIsRemoveView = true;
											post(new Runnable()
											{
												public void run()
												{
													if (mParentView.removeVisibleView() == false)
													{
														postDelayed(this, 100);
													}
												}
											});
										}
									}
								});
							}
							else
							{
								mActivity.hideBTProgress(null);
							}
						}
					}
				}
			});
		}

		@Override
		public void onBTConnect(boolean oldConnected, boolean oldConnecting, boolean oldPairBonded, boolean isConnected, BluetoothDevice connectedDevice, boolean closeOnSuspended)
		{
		}
	};

	/**
	 * Runs on every slider change, so moving a slider back to its read value hides the save button
	 * again.
	 */
	private void setSaveMode()
	{
		if (checkDataChange() == true)
		{
			showTitleRightBtnWithFade();
		}
		else
		{
			setTitleRightBtnVisible(View.INVISIBLE);
		}
	}

	private SettingItemSlider.OnSettingSliderListener	mSettingSliderListener	= new SettingItemSlider.OnSettingSliderListener()
	{
		@Override
		public void OnProgressValueChanged(int value)
		{
			setSaveMode();
		}

		@Override
		public void OnBottomViewShow(View targetView)
		{
		}
	};

}
