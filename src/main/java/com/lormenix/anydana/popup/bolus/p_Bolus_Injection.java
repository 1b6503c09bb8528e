/*
 * Shows a running bolus delivery as a popup that follows pump packets until delivery ends or the
 * user stops it. setData registers a Bluetooth listener and fills the fixed labels from a pscd_
 * object, which also serves as the close data. The listener posts each packet to the view's
 * thread, writes the delivered amount into that same object and redraws progress through
 * changeValue. A completion packet, or a delivery status review whose status is not 2, closes the
 * popup with action 0; the stop button closes it with action 1. Every close goes through the
 * overridden onPopupAction, which unregisters the listener first.
 */
package com.lormenix.anydana.popup.bolus;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Stop;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Delivery_Status;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Complete;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Rate_Display;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;

import java.text.DecimalFormat;

public class p_Bolus_Injection extends DanaBasePopup implements View.OnClickListener {

	/* View Data */
	private pscd_Bolus_Injection mViewData = null;

	/**
	 * Shared formatter for amounts stored scaled by 100, used for both the total and the delivered
	 * bolus.
	 */
	private DecimalFormat mFormat0_00 = new DecimalFormat("0.00");

	/* UI Objects */
	private TextView txt_title = null;
	private TextView txt_sublabel = null;
	private View view_progress = null;
	private TextView txt_progress = null;
	private TextView txt_delivered_bolus = null;
	private TextView txt_bolus = null;
	private TextView txt_speed = null;
	private Button btn_stop = null;

	/**
	 * One type serves as both show and close data, so the instance passed to setData is the one
	 * returned on close, with deliveredBolus updated by incoming packets.
	 */
	public static class pscd_Bolus_Injection implements PopupShowBaseData , PopupCloseBaseData {

		/* Constructor 매개변수 */
		private String popupId = null;
		private int prebolusType = 0;
		private int bolus = 0;
		private int speed = 0;
		private boolean isDualPattern = false;
		private int deliveredBolus = 0;

		public pscd_Bolus_Injection(String popupId, int prebolusType, int bolus, int speed, boolean isDualPattern, int deliveredBolus) {
			super();

			this.popupId = popupId;
			this.prebolusType = prebolusType;
			this.bolus = bolus;
			this.speed = speed;
			this.isDualPattern = isDualPattern;
			this.deliveredBolus = deliveredBolus;
		}

		/* getter */
		public String getPopupId(){ return this.popupId; }
		public int getPrebolusType(){ return this.prebolusType; }
		public int getBolus(){ return this.bolus; }
		public int getSpeed(){ return this.speed; }
		public boolean isDualPattern(){ return this.isDualPattern; }
		public int getDeliveredBolus(){ return this.deliveredBolus; }
	}

	/**
	 * Creates the popup and asks the root view to show it with a pscd_ object built from the
	 * arguments.
	 */
	public static p_Bolus_Injection showPopup(BaseActivity activity, _RootView rootView, String PopupId, BasePopup.onPopupActionListener onAction,
											  int prebolusType, int bolus, int speed, boolean isDualPattern, int deliveredBolus) {

		p_Bolus_Injection p = new p_Bolus_Injection(activity, rootView, PopupId);
		rootView.showPopup(p, new pscd_Bolus_Injection(PopupId, prebolusType, bolus, speed, isDualPattern, deliveredBolus), onAction, null);
		return p;
	}

	/**
	 * Inflates the layout, binds the stop button and sets the progress bar color from the current
	 * theme plus the stop button background; these colors are set once here, not on each setData.
	 */
	public p_Bolus_Injection(BaseActivity activity, _RootView rootView, String PopupId) {
		super(activity, rootView, PopupId);

		/* UI Inflate */
		View v = View.inflate(activity, R.layout.popup_bolus_injection, null);
		this.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		/* UI Object Initialize */
		txt_title = (TextView) v.findViewById(R.id.txt_title);
		txt_sublabel = (TextView) v.findViewById(R.id.txt_sublabel);
		view_progress = v.findViewById(R.id.view_progress);
		txt_progress = (TextView) v.findViewById(R.id.txt_progress);
		txt_delivered_bolus = (TextView) v.findViewById(R.id.txt_delivered_bolus);
		txt_bolus = (TextView) v.findViewById(R.id.txt_bolus);
		txt_speed = (TextView) v.findViewById(R.id.txt_speed);
		btn_stop = (Button) v.findViewById(R.id.btn_stop);

		/* UI Event Binding */
		btn_stop.setOnClickListener(this);

		/* UI Color */
		view_progress.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Progress_01_Bar));
		DanaUtil.setBackgroundSelectDrawable(
				btn_stop,
				R.drawable.bg_popup_base_252525_bottom,
				-14342875);
	}

	@Override
	public void setData(Object data) {
		super.setData(data);

		if (data != null && data instanceof pscd_Bolus_Injection) {

			mViewData = (pscd_Bolus_Injection) data;

			// The listener stays registered from here until onPopupAction removes it, so packets
			// arriving while the popup is open keep updating mViewData.
			BTCommUtil.getInstance(mActivity).addBTCommListener(mBtCommListener);

			/* 팝업 제목 표시 */
			if (mViewData.isDualPattern) {
				txt_title.setText(mActivity.getString(R.string.str_115));
			}
			else {
				txt_title.setText(mActivity.getString(R.string.str_093));
			}

			// Types 1 to 3 show their own sublabel at its natural height; any other value blanks
			// the text and sets the height to 0 so the line takes no space.
			switch (mViewData.prebolusType) {
			case 1:
				txt_sublabel.setText(R.string.str_098);
				txt_sublabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				txt_sublabel.setLayoutParams(txt_sublabel.getLayoutParams());
				break;
			case 2:
				txt_sublabel.setText(R.string.str_099);
				txt_sublabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				txt_sublabel.setLayoutParams(txt_sublabel.getLayoutParams());
				break;
			case 3:
				txt_sublabel.setText(R.string.str_100);
				txt_sublabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				txt_sublabel.setLayoutParams(txt_sublabel.getLayoutParams());
				break;
			default:
				txt_sublabel.setText("");
				txt_sublabel.getLayoutParams().height = 0;
				txt_sublabel.setLayoutParams(txt_sublabel.getLayoutParams());
				break;
			}

			// bolus is scaled by 100, so 250 shows as 2.50.
			txt_bolus.setText(mFormat0_00.format((double) mViewData.bolus / 100.0));

			// The speed code picks a fixed label: 1 shows 30, 2 shows 60 and any other value shows
			// 12.
			switch (mViewData.speed) {
			case 1:
				txt_speed.setText("30");
				break;

			case 2:
				txt_speed.setText("60");
				break;

			default:
				txt_speed.setText("12");
				break;
			}

			// Draws the starting delivered amount and percentage from the deliveredBolus passed
			// in, before any packet arrives.
			changeValue();
		}
		else {
			// Missing or wrong data closes the popup at once with action 0 and zeroed values,
			// without registering the listener.
			onPopupAction(0, new pscd_Bolus_Injection(popupId, 0, 0, 0, false, 0));
		}
	}

	@Override
	public void onPopupAction(int actionType, Object data) {
		// Removing the listener before delegating means every close, whether from a packet, the
		// stop button or bad data, ends packet handling by this popup.
		BTCommUtil.getInstance(mActivity).removeBTCommListener(mBtCommListener);
		super.onPopupAction(actionType, data);
	}

	/**
	 * Ignores connection events and reacts only to response packets of four types.
	 */
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {

		@Override
		public void onBTConnect(final boolean isConnecting, final boolean isDisconnecting,
				final boolean isConnected, boolean isConnectFail,
				BluetoothDevice connectedDevice, boolean isConnectedByOtherApp) {
			/* Connect Event 무시 */
		}

		@Override
		public void onBTResponseData(final DanaR_Packet_Base packetBase) {

			// post queues the handling on this view's message queue, so UI updates and writes to
			// mViewData run on the UI thread rather than the thread that delivered the packet.
			post(new Runnable() {

				@Override
				public void run() {

					if (packetBase != null && packetBase.isResponse()) {

						// On completion the final delivered amount is drawn, then the MainActivity
						// flag mIsBeComDeliveryStatusPacketReq is cleared (the cast's exception is
						// swallowed if the activity is another type), the MAIN_TOP_INFO_CHANGE
						// broadcast is sent and the popup closes with action 0 carrying mViewData.
						if (packetBase instanceof DanaR_Packet_Notify_Delivery_Complete) {

							DanaR_Packet_Notify_Delivery_Complete p = (DanaR_Packet_Notify_Delivery_Complete) packetBase;

							mViewData.deliveredBolus = p.getDeliveredInsulinRate();
							changeValue();

							/********************* [공용] 주입 단계 화면에 대한 이벤트 처리 *********************/
							try {
								((MainActivity) mActivity).mIsBeComDeliveryStatusPacketReq = false;
							} catch (Exception e) {
							}

							/* 메인의 Content 영역 전환 */
							mActivity.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));

							/* Popup Close Action */
							onPopupAction(0, mViewData);

						}
						else if (packetBase instanceof DanaR_Packet_Notify_Delivery_Rate_Display) {
							/* 주입 Step별로 현재까지 전달된 량 */
							DanaR_Packet_Notify_Delivery_Rate_Display p = (DanaR_Packet_Notify_Delivery_Rate_Display) packetBase;

							// Rate-display packets arrive during delivery and only update the
							// amount and progress; the popup stays open.
							mViewData.deliveredBolus = p.getDeliveredInsulinRate();
							changeValue();
						}
						else if (packetBase instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Stop) {
							/* 주입 멈춤 명령 결과 */
							DanaR_Packet_Bolus_Set_Step_Bolus_Stop p = (DanaR_Packet_Bolus_Set_Step_Bolus_Stop) packetBase;

							p.getStatus();
						}
						else if (packetBase instanceof DanaR_Packet_Review_Delivery_Status) {
							/* 주입 상태 Review */
							DanaR_Packet_Review_Delivery_Status p = (DanaR_Packet_Review_Delivery_Status) packetBase;

							// A review status of 2 keeps the popup open; any other status runs the
							// same closing steps as the completion packet, without updating the
							// delivered amount.
							if (p.getStatus() != 2) {
								/********************* [공용] 주입 단계 화면에 대한 이벤트 처리 *********************/
								try {
									((MainActivity) mActivity).mIsBeComDeliveryStatusPacketReq = false;
								} catch (Exception e) {
								}

								/* 메인의 Content 영역 전환 */
								mActivity.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));

								/* Popup Close Action */
								onPopupAction(0, mViewData);
							}
						}
					}
				}
			});
		}
	};

	private void changeValue() {
		txt_delivered_bolus.setText(mFormat0_00.format((double) mViewData.deliveredBolus / 100.0));

		// The two /100.0 factors cancel, so this is deliveredBolus / bolus * 100 truncated: 125 of
		// 500 gives 25%.
		int progress = (int) (((double) mViewData.deliveredBolus / 100.0) / ((double) mViewData.bolus / 100.0) * 100.0);
		txt_progress.setText(progress + "%");

		LinearLayout.LayoutParams mainParam = (LinearLayout.LayoutParams) view_progress.getLayoutParams();
		// The bar's layout weight follows the percentage, so the bar widens as delivery
		// progresses.
		mainParam.weight = progress;
		view_progress.setLayoutParams(mainParam);
	}

	@Override
	public void onClick(View v) {
		// Stop reports action 1 with the current mViewData, so the listener receives the amount
		// delivered so far.
		switch (v.getId()) {
		case R.id.btn_stop:
			/* Popup Close Action */
			onPopupAction(1, mViewData);
			break;

		default:
			break;
		}
	}
}
