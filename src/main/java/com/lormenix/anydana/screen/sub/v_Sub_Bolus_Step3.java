/*
 * Progress screen for a running bolus. initView reads the bolus settings passed in and fills the
 * labels. It also registers a Bluetooth listener that hideView removes again. The listener updates
 * the delivered amount and the progress bar, and leaves for the main sub-screen once delivery
 * completes or the status packet reports a state other than 0x02. Both Stop and back open a
 * confirmation popup, and confirming it sends a stop packet. The screen still waits for those
 * packets to close.
 */
package com.lormenix.anydana.screen.sub;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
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
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopStepBolus;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class v_Sub_Bolus_Step3 extends BaseSubView implements View.OnClickListener {
	/**
	 * Amounts are stored as integer hundredths and shown with two decimals through this format.
	 */
	private DecimalFormat mFormat0_00 = new DecimalFormat("0.00");
	
	private vsd_Sub_Bolus_Step3						mViewData				= null;

	/**
	 * Settings passed in through mSetObject. The bolus is in hundredths, so 250 displays as 2.50.
	 */
	public static class vsd_Sub_Bolus_Step3 {
		private int prebolusType = 0;
		private int bolus = 0;
		private int speed = 0;
		private boolean isDualPattern = false;
		
		public vsd_Sub_Bolus_Step3(int preBolusType, int bolus, int speed, boolean isdualpattern) {
			prebolusType = preBolusType;
			this.bolus = bolus;
			this.speed = speed;
			isDualPattern = isdualpattern;
		}
	}
	
	/**
	 * Delivered amount in the same hundredths as the bolus. initView resets it, and each rate or
	 * completion packet replaces it.
	 */
	int mDeliveredBolus = 0;
	
	private FrameLayout	mRoot 				= null;
	private TextView 	txt_sublabel		= null;
	private View 		view_progress 		= null;
	private TextView 	txt_progress 		= null;
	private TextView 	txt_delivered_bolus = null;
	private TextView 	txt_bolus 			= null;
	private TextView 	txt_speed 			= null;
	private TextView 	btn_stop 			= null;
	
	/**
	 * Theme last applied to the progress bar, so onUpdateUI recolours it only when the stored
	 * theme changes.
	 */
	private String		mCurrentTheme		= "";
	
	public v_Sub_Bolus_Step3(BaseActivity activity, _RootView parentView, v_Main mainView) {
		super(activity, parentView, mainView);

		View inflateView = View.inflate(activity, R.layout.layout_sub_bolus_step3, null);
		this.addView(inflateView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mRoot = (FrameLayout) inflateView.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		// Root clicks reach onClick but are ignored there; only btn_stop acts.
		mRoot.setOnClickListener(this);
		
		txt_sublabel = ((TextView) inflateView.findViewById(R.id.txt_sublabel));
		
		view_progress = inflateView.findViewById(R.id.view_progress);
		txt_progress = ((TextView) inflateView.findViewById(R.id.txt_progress));
		txt_delivered_bolus = ((TextView) inflateView.findViewById(R.id.txt_delivered_bolus));
		txt_bolus = ((TextView) inflateView.findViewById(R.id.txt_bolus));
		txt_speed = ((TextView) inflateView.findViewById(R.id.txt_speed));
		btn_stop = (TextView) inflateView.findViewById(R.id.btn_stop);
		btn_stop.setOnClickListener(this);
		
	}

	@Override
	public void initView() {
		if(mSetObject != null && mSetObject instanceof vsd_Sub_Bolus_Step3) {
			mViewData = (vsd_Sub_Bolus_Step3)mSetObject;
		}
		
		this.onUpdateUI();
		
		// Must stay paired with the removal in hideView, or the listener keeps getting packets
		// after the screen is hidden.
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
		
		// Types 1 to 3 each show their own label at wrap height. Any other value blanks the label
		// and collapses it to zero height.
		switch(mViewData.prebolusType) {
			case 1:	txt_sublabel.setText(R.string.str_098); ViewGroup.LayoutParams layoutParams1 = txt_sublabel.getLayoutParams(); layoutParams1.height = LayoutParams.WRAP_CONTENT; txt_sublabel.setLayoutParams(layoutParams1); break;
			case 2:	txt_sublabel.setText(R.string.str_099); ViewGroup.LayoutParams layoutParams2 = txt_sublabel.getLayoutParams(); layoutParams2.height = LayoutParams.WRAP_CONTENT; txt_sublabel.setLayoutParams(layoutParams2); break;
			case 3:	txt_sublabel.setText(R.string.str_100); ViewGroup.LayoutParams layoutParams3 = txt_sublabel.getLayoutParams(); layoutParams3.height = LayoutParams.WRAP_CONTENT; txt_sublabel.setLayoutParams(layoutParams3); break;
			default: txt_sublabel.setText(""); ViewGroup.LayoutParams layoutParams4 = txt_sublabel.getLayoutParams(); layoutParams4.height = 0; txt_sublabel.setLayoutParams(layoutParams4); break;
		}
		
		
		// A bolus of 375 hundredths shows as "3.75".
		txt_bolus.setText(mFormat0_00.format(mViewData.bolus / 100.0d));
		
		// Speed code 1 shows "30", 2 shows "60", and any other value shows "12".
		switch(mViewData.speed) {
		case 1: txt_speed.setText("30"); break;
		case 2: txt_speed.setText("60"); break;
		default: txt_speed.setText("12"); break;
		}
		
		// Each display starts from zero delivered; packets then supply the running total.
		mDeliveredBolus = 0;
		this.changeValue();
	}
	
	@Override
	public void onUpdateUI(){
		String theme_name = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		
		// Reads the theme name, with "Blue" as the default, and recolours the bar only if it
		// differs from mCurrentTheme.
		if(mCurrentTheme == null || !mCurrentTheme.equals(theme_name)) {
			view_progress.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Progress_01_Bar));

			mCurrentTheme = theme_name;
		}
	}
	
	private void changeValue() {
		txt_delivered_bolus.setText(mFormat0_00.format(mDeliveredBolus / 100.0d));
		double delivered_double = mDeliveredBolus;
		double tot_double = mViewData.bolus;
		// With a bolus of 250 and 125 delivered, the sum is (1.25 / 2.50) * 100 = 50, so it shows
		// "50%" and gets weight 50. If the bolus is 0 and nothing is delivered, 0/0 gives NaN,
		// which the int cast turns into 0%.
		int percent = (int)(  ( (delivered_double / 100d) / (tot_double / 100d) ) * 100d) ;
		
		txt_progress.setText(percent + "%");
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view_progress.getLayoutParams();
		// The percentage is used directly as the bar's layout weight in its LinearLayout.
		layoutParams.weight = percent;
		view_progress.setLayoutParams(layoutParams);
	}
	
	@Override
	public void hideView() {
		// Undoes the registration made in initView.
		BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
		super.hideView();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_stop) {
			btnAction_Stop();
		}
	}


	@Override
	public String getTopTitle() {
		if(mViewData.isDualPattern)
			return mContext.getString(R.string.str_115);
		else
			return mContext.getString(R.string.str_093);
	}
	
	@Override
	public boolean onBackPressed() {
		// Back does not leave the screen directly; it opens the same stop confirmation as the Stop
		// button.
		btnAction_Stop();
		return true;
	}
	
	private void btnAction_Stop() {
		// The popup id "BACK" is what popupAction checks. The total, speed and delivered amount
		// are passed so the popup can show them.
		p_Bolus_StopStepBolus.showPopup(mActivity, mParentView, "BACK",
				mPopupActionListener, mContext.getString(R.string.str_125), mViewData.bolus, mViewData.speed, mDeliveredBolus);

	}
	
	private void popupAction(int resultAction, String popupId, PopupCloseBaseData data){
		if(popupId != null && !popupId.equals("")) {
			if(popupId.equals("BACK")) {
				// Only result 1 sends the stop packet. The screen stays open until a delivery
				// status or completion packet arrives through the listener.
				if(resultAction == 1) {
					DanaR_Packet_Bolus_Set_Step_Bolus_Stop stop = new DanaR_Packet_Bolus_Set_Step_Bolus_Stop();
					BTCommUtil.getInstance(mContext).writeBTComm(stop);
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////
	// 블루투스  통신 
	//////////////////////////////////////////////////////
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		public void onBTConnect(final boolean isServer, final boolean isConnect, final boolean isConnecting, final boolean isDisconnecting, final BluetoothDevice device, final boolean canUpdate) {
		}

		public void onBTResponseData(final DanaR_Packet_Base data) {
			// Packets are handled inside post(), so every view update runs on this view's message
			// queue instead of the caller's thread.
			post(new Runnable() {
				@Override
				public void run() {
					// Null packets and packets that are not responses are dropped.
					if (data == null || !data.isResponse()) {
						return;
					}
					if(data instanceof DanaR_Packet_Review_Delivery_Status) {
						DanaR_Packet_Review_Delivery_Status p = (DanaR_Packet_Review_Delivery_Status) data;
						
						// Any status other than 0x02 ends this screen, the same way a completion
						// packet does.
						if(p.getStatus() != 0x02) {
							// If mActivity is not a MainActivity, the cast throws and the
							// exception is swallowed, so the screen still refreshes and navigates.
							try {
								((MainActivity)mActivity).mIsBeComDeliveryStatusPacketReq = false;
							} catch(Exception e) {} 
							topInfoChange();
							goMainView();
						}
					}
					else
					if(data instanceof DanaR_Packet_Notify_Delivery_Rate_Display) {
						DanaR_Packet_Notify_Delivery_Rate_Display packet = (DanaR_Packet_Notify_Delivery_Rate_Display) data;
						
						// Bolus 진행 상태 ..
						mDeliveredBolus = packet.getDeliveredInsulinRate();
						changeValue();
					}
					else
					if (data instanceof DanaR_Packet_Notify_Delivery_Complete) {
						DanaR_Packet_Notify_Delivery_Complete packet = (DanaR_Packet_Notify_Delivery_Complete) data;
						
						// The final delivered amount is shown before the screen leaves.
						mDeliveredBolus = packet.getDeliveredInsulinRate();
						changeValue();
						
						try {
							((MainActivity)mActivity).mIsBeComDeliveryStatusPacketReq = false;
						} catch(Exception e) {} 
						topInfoChange();
						goMainView();
					}
					else
					if (data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Stop) {
						// The stop packet's reply only reads its status; leaving this screen is
						// left to the status or completion packet.
						DanaR_Packet_Bolus_Set_Step_Bolus_Stop packet = (DanaR_Packet_Bolus_Set_Step_Bolus_Stop) data;
						
						packet.getStatus();
					}
				}
			});
		}
	};
	
	//////////////////////////////////////////////////////
	// 팝업창 callback
	//////////////////////////////////////////////////////
	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
		public void onPopupAction(int result_action, Object obj) {
			// Anything other than PopupCloseBaseData clears mReqKey and skips popupAction.
			if (obj == null || !(obj instanceof PopupCloseBaseData)) {
				mReqKey = null;
				return;
			}

			PopupCloseBaseData popdata = (PopupCloseBaseData) obj;
			popupAction(result_action, popdata.getPopupId(), popdata);
		}
	};
}
