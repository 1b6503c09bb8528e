/*
 * Shows the pump's clock and lets the user change it. initView loads the time the pump reported
 * (passed in as vsd_Setting_Time) into mCalendar, and the pickers, the AM/PM toggle and the
 * device-time button edit mCalendar, each followed by changeDate to redraw. Leaving the screen or
 * tapping the save text compares mCalendar with the reported packet; if they differ, a
 * three-button popup asks first, and confirming runs saveAction, which sends a set-time packet
 * through BTCommUtil. The response listener handles the reply: on success it clears the device's
 * stored history date and removes this view. The flags mIsBackAction and mIsRemoveView coordinate
 * these exit paths.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_Pump_Time;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.Calendar;

public class v_Setting_Time extends _TitleBaseView implements View.OnClickListener {

	/**
	 * Carries the packet read from the pump into the view through mSetObject; initView seeds
	 * mCalendar from it and checkDataChange compares edits against it.
	 */
	public static class vsd_Setting_Time {
		private DanaR_Packet_Option_Get_Pump_Time packet;

		public vsd_Setting_Time(DanaR_Packet_Option_Get_Pump_Time packet) {
			this.packet = packet;
		}

	}

	/**
	 * Zero-pads to four digits, so 2024 shows as "2024" and 7 as "0007".
	 */
	private static final DecimalFormat Format0000 = new DecimalFormat("0000");

	/**
	 * Zero-pads to two digits, so 7 shows as "07".
	 */
	private static final DecimalFormat Format00 = new DecimalFormat("00");

	private vsd_Setting_Time mViewData = null;

	private _RootView mParentView = null;

	private View mRoot = null;

	private Button btn_device_time = null;

	private TextView txt_date_year = null;

	private TextView txt_date_month = null;

	private TextView txt_date_day = null;

	private TextView txt_time = null;

	private TextView txt_ampm = null;

	private TextView txt_setdevicetime = null;

	/**
	 * The phone's current time, refreshed by changeNowDate and the device-time button; the
	 * SetDeviceTime popup branch copies it into mCalendar.
	 */
	private Calendar mNowCla = Calendar.getInstance();

	/**
	 * The time being edited, which saveAction writes to the pump.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * Phone time as text, e.g. "2024.03.05  03:07  " followed by the AM/PM string, rebuilt by
	 * changeNowDate.
	 */
	private String mNowDate = null;

	/**
	 * Name of the last applied theme; onUpdateUI repaints only when the stored name differs.
	 */
	private String mCurrentTheme = null;

	/**
	 * True when the save prompt comes from leaving the screen, so declining also closes the view;
	 * the save text sets it false, so declining keeps the user here.
	 */
	private boolean mIsBackAction = true;

	/**
	 * Ensures the removal retry loop is started at most once until initView resets it.
	 */
	private boolean mIsRemoveView = false;

	private DatePickerDialog mDatePicker;

	private TimePickerDialog mTimePicker;

	private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(final DatePickerDialog dialog, final int year, final int month, final int day) {
			// The picker's month uses Calendar's 0-based numbering, because it was initialised
			// from Calendar.MONTH.
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, month);
			mCalendar.set(Calendar.DAY_OF_MONTH, day);
			changeDate();
		}
	};

	private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(final RadialPickerLayout view, final int hourOfDay, final int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			changeDate();
		}
	};

	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {

		@Override
		public void onPopupAction(final int id, final Object data) {
			// Payloads that are not PopupCloseBaseData are ignored.
			if (data != null && data instanceof PopupCloseBaseData) {
				final PopupCloseBaseData pcd = (PopupCloseBaseData) data;
				popupAction(id, pcd.getPopupId(), pcd);
			}
		}
	};

	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {

		@Override
		public void onBTResponseData(final DanaR_Packet_Base data) {
			// Handles the reply on the view's UI thread, so widgets and flags are touched there.
			post(new Runnable() {

				@Override
				public void run() {
					if (data != null) {
						if (data.isResponse()) {
							if (data instanceof DanaR_Packet_Option_Set_Pump_Time) {
								// Unregisters on any set-time reply, success or error, so later
								// packets are not handled; saveAction registers the listener again
								// on the next save.
								BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
								// An error code of zero is the success path.
								if (((DanaR_Packet_Option_Set_Pump_Time) data).getError() == 0) {
									final String address = PrefUtil.getInstance(mContext).getString(
											"PREF_KEY_CONNECT_DEVICE_ADDRESS");
									PrefUtil.getInstance(mContext).remove(
											"PREF_KEY_HISTORY_LAST_DATE_" + address);
									// Removal waits until the progress hide animation has
									// finished.
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {

										@Override
										public void onAnimationEnd() {
											if (!mIsRemoveView) {
												mIsRemoveView = true;
												post(new Runnable() {

													@Override
													public void run() {
														// If the parent refuses the removal, it is retried
														// every 100 ms until it succeeds.
														if (!mParentView.removeVisibleView()) {
															postDelayed(this, 100);
														}
													}
												});
											}
										}
									});
								} else {
									// On a non-zero error only the progress is hidden; the view
									// stays and keeps the edited values.
									mActivity.hideBTProgress(null);
								}
							}
						}
					}
				}
			});
		}

		@Override
		public void onBTConnect(final boolean isConnectedStart, final boolean isConnectedFinish,
				final boolean isDisconnectedStart, final boolean isDisconnectedFinish, final BluetoothDevice device,
				final boolean isConnected) {
		}
	};

	public v_Setting_Time(final BaseActivity a, final _RootView parent) {
		super(a);
		mParentView = parent;

		final View view = View.inflate(a, R.layout.layout_setting_time, null);
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mRoot = view.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		// A click listener makes the background consume taps, which fall through to the default
		// case of onClick.
		mRoot.setOnClickListener(this);

		setTitle(R.string.str_083);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		btn_device_time = (Button) mRoot.findViewById(R.id.btn_device_time);

		txt_date_year = (TextView) mRoot.findViewById(R.id.txt_date_year);
		txt_date_month = (TextView) mRoot.findViewById(R.id.txt_date_month);
		txt_date_day = (TextView) mRoot.findViewById(R.id.txt_date_day);

		txt_time = (TextView) mRoot.findViewById(R.id.txt_time);
		txt_ampm = (TextView) mRoot.findViewById(R.id.txt_ampm_oval);

		txt_setdevicetime = (TextView) mRoot.findViewById(R.id.txt_setdevicetime);

		btn_device_time.setOnClickListener(this);
		txt_date_year.setOnClickListener(this);
		txt_date_month.setOnClickListener(this);
		txt_date_day.setOnClickListener(this);
		txt_time.setOnClickListener(this);
		txt_ampm.setOnClickListener(this);
		txt_setdevicetime.setOnClickListener(this);
		ImageResUtil.changeBackgroundPressed(txt_setdevicetime);
	}

	@Override
	public void initView() {
		mViewData = null;
		// A null or foreign mSetObject leaves mViewData null.
		if (mSetObject != null && mSetObject instanceof v_Setting_Time.vsd_Setting_Time) {
			mViewData = (v_Setting_Time.vsd_Setting_Time) mSetObject;
		}

		// The theme is applied before the early exit, so the screen is painted even when it closes
		// at once.
		onUpdateUI();
		mIsRemoveView = false;

		// With no packet there is nothing to edit; checkDataChange then returns false, so
		// backAction removes the view without a prompt.
		if (mViewData == null) {
			backAction();
			return;
		}

		changeNowDate();

		// The pump reports a two-digit year and a 1-based month
		mCalendar.set(mViewData.packet.getYear() + 2000, mViewData.packet.getMonth() - 1, mViewData.packet.getDay(),
				mViewData.packet.getHour(), mViewData.packet.getMin(), mViewData.packet.getSec());

		// For a reported year 24, month 3, mCalendar holds 2024 with Calendar month 2.
		changeDate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the phone time, which may have moved on while paused.
		changeNowDate();
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String currentTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		// Repaints on the first call, when mCurrentTheme is null, and after any theme change, e.g.
		// "Blue" to another name.
		if (mCurrentTheme == null || !mCurrentTheme.equals(currentTheme)) {
			mRoot.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
			txt_setdevicetime.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			txt_ampm.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			mCurrentTheme = currentTheme;
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.img_titlebase_left:
			backAction();
			break;
		case R.id.btn_device_time:
			// Copies the phone time into the edit only; nothing is sent until saved.
			mNowCla = Calendar.getInstance();
			mCalendar.setTimeInMillis(mNowCla.getTimeInMillis());
			changeDate();
			break;
		case R.id.txt_date_year:
		case R.id.txt_date_month:
		case R.id.txt_date_day:
			if (mDatePicker == null) {
				mDatePicker = new DatePickerDialog();
			}
			// Re-initialised on each tap, so the picker always opens at the current edit.
			mDatePicker.initialize(mOnDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));
			DanaUtil.setDatePickerColor(mContext, mDatePicker);
			mDatePicker.show(mActivity.getFragmentManager(), "DATE_PICKER");
			break;
		case R.id.txt_time:
			if (mTimePicker == null) {
				mTimePicker = new TimePickerDialog();
			}
			// The last argument false asks the picker for 12-hour mode.
			mTimePicker.initialize(mOnTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE),
					false);
			DanaUtil.setTimePickerColor(mContext, mTimePicker);
			mTimePicker.show(mActivity.getFragmentManager(), "TIME_PICKER");
			break;
		case R.id.txt_ampm_oval:
			// Toggles AM/PM by twelve hours without changing the date: 11:00 becomes 23:00 and
			// 13:00 becomes 01:00, since HOUR_OF_DAY stays within 0–23.
			if (mCalendar.get(Calendar.HOUR_OF_DAY) >= 12) {
				mCalendar.add(Calendar.HOUR_OF_DAY, -12);
			} else {
				mCalendar.add(Calendar.HOUR_OF_DAY, 12);
			}
			changeDate();
			break;
		case R.id.txt_setdevicetime:
			// When nothing changed, tapping save simply leaves the screen.
			if (checkDataChange()) {
				mIsBackAction = false;
				p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener,
						mContext.getString(R.string.str_173), mIsBackAction);
			} else {
				mIsBackAction = true;
				backAction();
			}
			break;
		}
	}

	private void backAction() {
		mIsBackAction = true;
		// The prompt is passed true so that declining closes the view.
		if (checkDataChange()) {
			p_ThreeButton.showPopup(mActivity, mParentView, "SaveConfirm", mPopupActionListener,
					mContext.getString(R.string.str_173), mIsBackAction);
		} else {
			if (!mIsRemoveView) {
				mIsRemoveView = true;
				// Retry until the parent allows this view to be removed
				post(new Runnable() {

					@Override
					public void run() {
						// Retried every 100 ms until the parent allows the removal.
						if (!mParentView.removeVisibleView()) {
							postDelayed(this, 100);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		backAction();
		return true;
	}

	private void changeNowDate() {
		mNowCla = Calendar.getInstance();
		mNowDate = Format0000.format(mNowCla.get(Calendar.YEAR));
		mNowDate += ".";
		mNowDate += Format00.format(mNowCla.get(Calendar.MONTH) + 1);
		mNowDate += ".";
		mNowDate += Format00.format(mNowCla.get(Calendar.DAY_OF_MONTH));
		mNowDate += "  ";
		// Shows 12-hour time, so 15:07 becomes "03:07" with str_201; noon shows as "00".
		mNowDate += Format00.format(mNowCla.get(Calendar.HOUR_OF_DAY) < 12 ? mNowCla.get(Calendar.HOUR_OF_DAY) : mNowCla
				.get(Calendar.HOUR_OF_DAY) - 12);
		mNowDate += ":";
		mNowDate += Format00.format(mNowCla.get(Calendar.MINUTE));
		mNowDate += "  ";
		mNowDate += mContext.getString(mNowCla.get(Calendar.HOUR_OF_DAY) < 12 ? R.string.str_200 : R.string.str_201);
	}

	private void changeDate() {
		txt_date_year.setText(Format0000.format(mCalendar.get(Calendar.YEAR)));
		txt_date_month.setText(Format00.format(mCalendar.get(Calendar.MONTH) + 1));
		txt_date_day.setText(Format00.format(mCalendar.get(Calendar.DAY_OF_MONTH)));

		// The same 12-hour conversion as changeNowDate, with hour and minute filled into the
		// str_203 format.
		String txt = mContext.getString(R.string.str_203,
				Format00.format(mCalendar.get(Calendar.HOUR_OF_DAY) < 12 ? mCalendar.get(Calendar.HOUR_OF_DAY)
						: mCalendar.get(Calendar.HOUR_OF_DAY) - 12), Format00.format(mCalendar.get(Calendar.MINUTE)));
		txt_time.setText(txt);

		if (mCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
			txt_ampm.setText(R.string.str_200);
		} else {
			txt_ampm.setText(R.string.str_201);
		}
		// The phone time is refreshed on every redraw.
		changeNowDate();
	}

	private void popupAction(final int id, final String vId, final PopupCloseBaseData data) {
		// Closes with no popup id are ignored.
		if (vId == null || vId.equals("")) {
			return;
		}

		if (vId.equals("SaveConfirm")) {
			if (data != null && data instanceof p_ThreeButton.pcd_ThreeButton) {
				final p_ThreeButton.pcd_ThreeButton pcd = (p_ThreeButton.pcd_ThreeButton) data;
				// State 1 saves and state -1 discards; any other state leaves the edit in place.
				if (pcd.getState() == 1) {
					saveAction();
				} else if (pcd.getState() == -1) {
					// Discarding closes the view only when the prompt came from leaving the
					// screen.
					if (mIsBackAction && !mIsRemoveView) {
						mIsRemoveView = true;
						post(new Runnable() {

							@Override
							public void run() {
								if (!mParentView.removeVisibleView()) {
									postDelayed(this, 100);
								}
							}
						});
					}
				}
			}
		} else if (vId.equals("SetDeviceTime")) {
			// Button 1 sets the pump to the phone time as last captured in mNowCla, redraws, then
			// saves.
			if (id == 1) {
				mCalendar.setTimeInMillis(mNowCla.getTimeInMillis());
				changeDate();
				saveAction();
			}
		}
	}

	private boolean checkDataChange() {
		if (mViewData == null) {
			return false;
		}
		// Compares in the pump's encoding: year modulo 100 (2024 → 24) and a 1-based month;
		// seconds are ignored.
		if (mViewData.packet.getYear() != (mCalendar.get(Calendar.YEAR) % 100)
				|| mViewData.packet.getMonth() != (mCalendar.get(Calendar.MONTH) + 1)
				|| mViewData.packet.getDay() != mCalendar.get(Calendar.DAY_OF_MONTH)
				|| mViewData.packet.getHour() != mCalendar.get(Calendar.HOUR_OF_DAY)
				|| mViewData.packet.getMin() != mCalendar.get(Calendar.MINUTE)) {
			return true;
		}
		return false;
	}

	private void saveAction() {
		// The packet is built after the progress animation ends, so it carries mCalendar's values
		// at that moment.
		mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener() {

			@Override
			public void onAnimationEnd() {
				// For 2024-03-05 14:30:15 this sends 24, 3, 5, 14, 30, 15.
				final DanaR_Packet_Option_Set_Pump_Time packet = new DanaR_Packet_Option_Set_Pump_Time(
						mCalendar.get(Calendar.YEAR) % 100, mCalendar.get(Calendar.MONTH) + 1,
						mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
				// The listener is registered before the write, so the reply cannot arrive unheard.
				BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
				BTCommUtil.getInstance(mContext).writeBTComm(packet);
			}
		});
	}
}
