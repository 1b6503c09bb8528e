/*
 * A bolus submenu screen that shows three grid entries and runs each one as a chain of pump
 * packets sent through the shared BTCommUtil singleton. Tapping an entry sets mReqKey to a flow
 * name and sends the first request. Responses arrive in mBtCommListener, which moves to the UI
 * thread and, based on mReqKey and the packet's class, sends the next request, opens a popup or
 * switches to another sub view. Popup results come back through mPopupActionListener into
 * popupAction, which uses the same mReqKey routing to continue the chain. Fields such as mBolus,
 * mSpeed, mCarbo and mGlucose and the cached option and step packets carry values between these
 * callbacks, so each must be set before the step that reads it.
 */
package com.lormenix.anydana.screen.sub;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.bolus.p_Bolus_Calculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_SubCalculation;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.CustomGridAdapter;
import com.lormenix.danar.util.clsAlert;

import java.util.ArrayList;
import java.util.Calendar;

public class v_Sub_Bolus extends BaseSubView implements View.OnClickListener{

	private FrameLayout mRoot = null;

	private GridView mGridView = null;
	private CustomGridAdapter mGridAdapter = null;

	/**
	 * Bolus type reported by the pump's step bolus information; -1 until a flow copies it from
	 * mStepBolusInfoPacket. It is passed to the step popup and to the Step3 screen.
	 */
	private int mPrebolusType = -1;
	/**
	 * Amount for the current bolus, taken from the pump's stored rate or from a popup result. It
	 * goes into the start packet and the Step2 and Step3 screen data.
	 */
	private int mBolus = 0;
	private int mSpeed = 0;
	/**
	 * -1 means no carbohydrate value was entered. Exec_Set_History sends nothing for -1, and the
	 * STEP handler checks this value to decide whether to write a carbohydrate history record
	 * before starting.
	 */
	private int mCarbo = -1;
	/**
	 * -1 means no glucose value. Only the calculation popup sets it, so the plain bolus flow
	 * leaves it at -1 and writes no glucose record.
	 */
	private int mGlucose = -1;
	/**
	 * Timestamp shared by the carbohydrate and glucose history records of one bolus. It is set
	 * when the step bolus is confirmed and reused by Exec_Set_History, so both records carry the
	 * same time.
	 */
	private Calendar mCalendar = null;
	/**
	 * Type of the last history record sent. It is read when the save response arrives, because
	 * that response does not say which record it was for.
	 */
	private int mHistoryType = 0;
	/**
	 * Set on the first back press so that repeated presses queue only one return-to-main loop;
	 * initView clears it.
	 */
	private boolean mIsRemoveView = false;

	/**
	 * Cached when the option response arrives, because popupAction later reads its extended option
	 * flag after a popup closes. It is null until the first option response.
	 */
	private DanaR_Packet_Bolus_Get_Bolus_Option mBolusOptionPacket;
	/**
	 * Cached so that later popups can use its max, increment, rate and type. Popup handlers read
	 * it directly, so they rely on the step information having arrived earlier in the same flow.
	 */
	private DanaR_Packet_Bolus_Get_Step_Bolus_Information mStepBolusInfoPacket;

	public v_Sub_Bolus(BaseActivity activity, _RootView parentView, v_Main mainView) {
		super(activity, parentView, mainView);

		View v = View.inflate(activity, R.layout.layout_sub_main, null);
		this.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

		mRoot = (FrameLayout)v.findViewById(R.id.lay_rootview);
		// The root is made clickable with sound off and an empty onClick, so taps on empty areas
		// are consumed silently instead of reaching views behind this screen.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		mGridView = (GridView)findViewById(R.id.gridview);
		mGridAdapter = new CustomGridAdapter(mContext);
		// Each tap hands the tapped item to Exec_Collection_View_Item_Action, which dispatches on
		// the item's action string.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
				Exec_Collection_View_Item_Action(mGridAdapter.getItem(position));
			}
		});
		mGridView.setAdapter(mGridAdapter);
	}

	@Override
	public void initView() {
		// Clears the back-press guard so backAction works again after the view is shown a second
		// time.
		mIsRemoveView = false;
		this.onUpdateUI();

		// Registers for pump responses while this screen is visible. hideView removes the
		// listener, so the two calls must stay paired.
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

		// Resets all flow state so that values from a previous visit cannot leak into a new bolus.
		mReqKey = null;
		mPrebolusType = -1;
		mBolus = 0;
		mSpeed = 0;
		mCarbo = -1;
		mGlucose = -1;
		mCalendar = null;

		Exec_Set_Colletion_View_Data();
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		mGridAdapter.notifyDataSetChanged();
	}

	@Override
	public void hideView() {
		// Unregisters before the base hide runs, so pump responses that arrive later are no longer
		// handled by this screen.
		BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

		super.hideView();
	}

	@Override
	public String getTopTitle() {
		return mContext.getString(R.string.str_014);
	}

	@Override
	public boolean onBackPressed(){
		// Returning true consumes the back press; navigation is done by backAction instead.
		backAction();
		return true;
	}

	//통신객체 - Listener
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		@Override
		public void onBTResponseData(final DanaR_Packet_Base data) {
			// post runs the handling on this view's UI thread, so the view switches, popups and
			// field changes below all happen on the main thread.
			post(new Runnable() {
				@Override
				public void run() {
					try{
						// Only packets flagged as responses are handled; null or non-response data
						// is ignored, and mReqKey stays as it was.
						if(data != null && data.isResponse()){
							if(mReqKey != null && mReqKey.equals("btnAction_Bolus")){
								// First reply of the Bolus flow. A state of 0 continues by asking
								// for step bolus information; any other state skips straight to
								// the Step2 screen with a bolus of 0.
								if (data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State){
									final DanaR_Packet_Bolus_Get_Extended_Bolus_State packet = (DanaR_Packet_Bolus_Get_Extended_Bolus_State)data;

									if(packet.getError() == 0){
										if (packet.getExtendedBolusState() == 0) {
											DanaR_Packet_Bolus_Get_Step_Bolus_Information packetBolusStep = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
											BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStep);

										} else {
											mReqKey = null;
											mBolus = 0;
											mSpeed = 0;

											mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
												@Override
												public void onAnimationEnd() {
													mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus), null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);
												}
											});

										}
									}else if(packet.getError() == 1){
										mReqKey = null;

										showOffSuspendPopup();
										return;
									} else if(packet.getError() == 2){
										showDailyMaximumPopup();
										mReqKey = null;
									} else if(packet.getError() == 4){
										showReBolusPopup();
										mReqKey = null;
									} else{
										mActivity.hideBTProgress(null);
										mReqKey = null;
									}

								}
								else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
									DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;

									if(packet.getError() == 0){
										// Kept for the popups that follow, which take their max
										// and increment from this packet. The next request asks
										// for the bolus option.
										mStepBolusInfoPacket = packet;

										DanaR_Packet_Bolus_Get_Bolus_Option packetBolusOption = new DanaR_Packet_Bolus_Get_Bolus_Option();
										BTCommUtil.getInstance(mContext).writeBTComm(packetBolusOption);

									} else if(packet.getError() == 1){
										mReqKey = null;

										showOffSuspendPopup();
										return;
									} else if(packet.getError() == 2){
										showDailyMaximumPopup();
										mReqKey = null;
									} else if(packet.getError() == 4){
										showReBolusPopup();
										mReqKey = null;
									} else{
										mActivity.hideBTProgress(null);
										mReqKey = null;
									}

								}
								else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
									mBolusOptionPacket = (DanaR_Packet_Bolus_Get_Bolus_Option)data;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											// Calculation option 0 skips calculation. If the
											// extended option is 1, Step2 opens with bolus 0;
											// otherwise the STEP popup opens prefilled with the
											// pump's stored rate and type. Option 1 requests
											// carbohydrate information, and any other value asks
											// the user through an OkCancel popup whose result
											// popupAction handles.
											switch (mBolusOptionPacket.getBolusCalculationOption()){
												case 0:
													if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
														mReqKey = null;
														mBolus = 0;
														mSpeed = 0;

														v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus);
														mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);

													}else{
														mPrebolusType = mStepBolusInfoPacket.getBolusType();
														mBolus = mStepBolusInfoPacket.getBolusRate();

														p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
													}

													break;
												case 1:
													showSubCalculationPopup();

													break;
												default:
													p_OkCancel.showPopup(mActivity, mParentView, "Bolus Calculation?", mPopupActionListener, mContext.getString(R.string.str_103), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
													break;
											}
										}
									});

								}
								else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
									final DanaR_Packet_Etc_Set_History_Save packet = (DanaR_Packet_Etc_Set_History_Save)data;

									if(packet.getError() == 0){
										// History chain. After a carbohydrate record (type 7) is
										// saved, a glucose record follows if mGlucose is set;
										// otherwise the bolus starts. Example: mCarbo 30 and
										// mGlucose 120 send the carbohydrate save, then the
										// glucose save, then the start packet. In this branch, any
										// type other than 6 or 7 sends nothing.
										if(mHistoryType == 7){
											if(mGlucose != -1){
												Log.d(TAG, "Glucose = " + mGlucose);
												Exec_Set_History(6, mGlucose);
											}else{
												DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
												BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
											}
										}else if(mHistoryType == 6){
											DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
											BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
										}
									}else{
										mReqKey = null;
									}

								}
								else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
									final DanaR_Packet_Bolus_Set_Step_Bolus_Start packet = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)data;
									// The flow ends on any start reply, so mReqKey is cleared
									// before the status is checked.
									mReqKey = null;

									// Status 0 opens the Step3 screen with the type, amount and
									// speed used. Statuses 16, 32, 64 and any other value each
									// show their own alert and return to the main view.
									if(packet.getStatus() == 0){
										v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3 tData = new v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3(mPrebolusType, mBolus, mSpeed, false);
										mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step3, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC,null);

									}else if(packet.getStatus() == 16){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);

										goMainView();
										return;
									}else if(packet.getStatus() == 32){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);

										goMainView();
										return;
									}else if(packet.getStatus() == 64){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);

										goMainView();
										return;
									}else{
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);

										goMainView();
										return;
									}

								}
								else if (data instanceof DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information) {
									final DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information packet = (DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data;

									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											// On error 0 the carbohydrate popup opens with the
											// pump's carbohydrate and CIR values and the limits
											// cached from the step information. Its result returns
											// as "BOLUS_SUB_CALCULATION".
											if(packet.getError() == 0){
												p_Bolus_SubCalculation.showPopup(mActivity, mParentView, "BOLUS_SUB_CALCULATION", mPopupActionListener, packet.getCarbohydrateValue(), packet.getCirValue(), mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement());

											} else if(packet.getError() == 2){
												showDailyMaximumPopup();
												mReqKey = null;
											} else if(packet.getError() == 4){
												showReBolusPopup();
												mReqKey = null;
											} else{
												mReqKey = null;
											}

										}
									});

								}else{
									// A response of any other class ends the flow without a UI
									// change. The progress indicator is not hidden on this path.
									mReqKey = null;
								}

							}else if(mReqKey != null && mReqKey.equals("btnAction_Bolus_Calculation")){
								// Bolus Calculation flow: step information, then calculation
								// information, then the BOLUS_CALCULATION popup. After the popup,
								// popupAction requests the bolus option, whose reply is handled
								// below.
								if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
									DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;

									if(packet.getError() == 0){
										mStepBolusInfoPacket = packet;

										DanaR_Packet_Bolus_Get_Calculation_Information packetBolusCalc = new DanaR_Packet_Bolus_Get_Calculation_Information();
										BTCommUtil.getInstance(mContext).writeBTComm(packetBolusCalc);

									} else if(packet.getError() == 1){
										mReqKey = null;

										showOffSuspendPopup();
										return;
									} else if(packet.getError() == 2){
										showDailyMaximumPopup();
										mReqKey = null;
									} else if(packet.getError() == 4){
										showReBolusPopup();
										mReqKey = null;
									} else{
										mReqKey = null;
									}

								}
								else if(data instanceof DanaR_Packet_Bolus_Get_Calculation_Information){
									final DanaR_Packet_Bolus_Get_Calculation_Information packet = (DanaR_Packet_Bolus_Get_Calculation_Information)data;

									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											if(packet.getError() == 0){
												// The popup receives the pump's current and target
												// BG, carbohydrate, CIR, CF, active insulin and
												// glucose unit, with max and increment from the
												// cached step information.
												p_Bolus_Calculation.showPopup(mActivity, mParentView, "BOLUS_CALCULATION", mPopupActionListener, packet.getCurrentBG(), packet.getCarbohydrate(), packet.getTargetBG(), packet.getCir(), packet.getCf(), packet.getActiveInsulin(), packet.getGlucoseUnit(), mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement());

											} else if(packet.getError() == 2){
												showDailyMaximumPopup();
												mReqKey = null;
											} else if(packet.getError() == 4){
												showReBolusPopup();
												mReqKey = null;
											} else{
												mReqKey = null;
											}

										}
									});

								}
								else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
									final DanaR_Packet_Bolus_Get_Bolus_Option packet = (DanaR_Packet_Bolus_Get_Bolus_Option)data;

									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											// This reply comes after the calculation popup, so
											// mBolus, mCarbo and mGlucose already hold its result.
											// Extended option 1 hands all three to Step2;
											// otherwise the STEP popup opens with the calculated
											// amount, and mPrebolusType is still -1 from
											// btnAction_Bolus_Calculation.
											if(packet.getExtendedBolusOptionOnOff() == 1){
												mReqKey = null;

												v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus, mCarbo, mGlucose);
												mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC,null);

											}else{
												p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);

											}

										}
									});

								}
								else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
									final DanaR_Packet_Etc_Set_History_Save packet = (DanaR_Packet_Etc_Set_History_Save)data;

									// Same chain as in the Bolus flow. Here, any type other than 7
									// goes straight to the start packet.
									if(packet.getError() == 0){
										if(mHistoryType == 7){
											if(mGlucose != -1){
												Log.d(TAG, "Glucose = " + mGlucose);
												Exec_Set_History(6, mGlucose);

											}else{
												DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
												BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
											}

										}else{
											DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
											BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
										}
									}else{
										mReqKey = null;
									}

								}
								else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
									// Same status handling as in the Bolus flow: 0 opens Step3,
									// and every other status alerts and returns to the main view.
									final DanaR_Packet_Bolus_Set_Step_Bolus_Start packet = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)data;
									mReqKey = null;

									if(packet.getStatus() == 0){
										v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3 tData = new v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3(mPrebolusType, mBolus, mSpeed, false);
										mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step3, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);

									}else if(packet.getStatus() == 16){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);

										goMainView();
										return;
									}else if(packet.getStatus() == 32){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);

										goMainView();
										return;
									}else if(packet.getStatus() == 64){
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);

										goMainView();
										return;
									}else{
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);

										goMainView();
										return;
									}

								}else{
									mReqKey = null;
								}

							}
							else if(mReqKey != null && mReqKey.equals("btnAction_Bolus_Settings")){
								// The settings flow sends only the bolus option request, so its
								// reply is cast directly and handed to the settings view data.
								// mReqKey is cleared before the view opens.
								final DanaR_Packet_Bolus_Get_Bolus_Option packet = (DanaR_Packet_Bolus_Get_Bolus_Option)data;

								mReqKey = null;
								final v_Setting_Bolus.vsd_Setting_Bolus tData = new v_Setting_Bolus.vsd_Setting_Bolus(packet);
								mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
									@Override
									public void onAnimationEnd() {
										mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Bolus, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
									}
								});
							}
							else if(mReqKey != null && mReqKey.equals("SUSPEND")){
								// Only the Suspend_Off reply ends this state. topInfoChange
								// refreshes the top info after the pump leaves suspend; replies of
								// other classes leave mReqKey at "SUSPEND".
								if(data instanceof DanaR_Packet_Basal_Set_Suspend_Off){
									mReqKey = null;

									topInfoChange();

								}

							}

						}
					}catch (Exception e){
						e.printStackTrace();
					}

				}
			});
		}

		@Override
		public void onBTConnect(boolean connect, boolean isNew, boolean responseCheck, boolean isSecure, BluetoothDevice device, boolean isFirst) {
		}

	};

	@Override
	public void onClick(View v) {
	}

	/**
	 * The guard lets only the first back press schedule the loop. The runnable reposts itself
	 * every 100 ms until goMainView returns true.
	 */
	private void backAction(){
		if(mIsRemoveView == false){
			mIsRemoveView = true;
			post(new Runnable() {
				@Override
				public void run() {
					if(goMainView() == false){
						postDelayed(this, 100);
					}
				}
			});
		}
	}

	//[SECTION][Collection_View]
	private void Exec_Set_Colletion_View_Data(){
		mGridAdapter.setItems(Exec_Get_Menu_Items());
	}

	/**
	 * The Bolus and Bolus Calculation entries switch to their "_block" icon when the parent
	 * reports a block. Setting always uses one icon. The last constructor argument is the action
	 * string matched in Exec_Collection_View_Item_Action.
	 */
	private ArrayList<clsAdd_Menu_Item> Exec_Get_Menu_Items(){
		ArrayList<clsAdd_Menu_Item> m_arrBaseItem = new ArrayList<>();

		if(mParentView.isBolusBlock() == true){
			m_arrBaseItem.add(new clsAdd_Menu_Item("Bolus", "menu_01_block", R.string.str_014, R.string.str_014, false, "Bolus"));
		}else{
			m_arrBaseItem.add(new clsAdd_Menu_Item("Bolus", "menu_01", R.string.str_014, R.string.str_014, false, "Bolus"));
		}

		if(mParentView.isBolusBlock() == true){
			m_arrBaseItem.add(new clsAdd_Menu_Item("Bolus Calculation", "bolus_menu_02_block", R.string.str_043, R.string.str_026, false, "Bolus Calculation"));
		}else{
			m_arrBaseItem.add(new clsAdd_Menu_Item("Bolus Calculation", "bolus_menu_02", R.string.str_043, R.string.str_026, false, "Bolus Calculation"));
		}

		m_arrBaseItem.add(new clsAdd_Menu_Item("Bolus Setting", "bolus_menu_03", R.string.str_044, R.string.str_045, false, "Bolus Setting"));

		return m_arrBaseItem;
	}

	private void Exec_Collection_View_Item_Action(clsAdd_Menu_Item add_data){
		// Clears carbohydrate and glucose values from any earlier run, so a new bolus writes
		// history only for values entered during this run.
		mCarbo = -1;
		mGlucose = -1;

		if(add_data.getM_sAction().equals("Bolus")){
			btnAction_Bolus();
		}else if(add_data.getM_sAction().equals("Bolus Calculation")){
			btnAction_Bolus_Calculation();
		}else if(add_data.getM_sAction().equals("Bolus Setting")){
			btnAction_Bolus_Settings();
		}
	}

	private void btnAction_Bolus(){
		// mReqKey is set before the progress appears, because the reply can arrive as soon as the
		// packet is written inside the animation callback.
		mReqKey = "btnAction_Bolus";
		mPrebolusType = -1;

		// The request is sent only when the progress animation ends, so the indicator is already
		// visible when replies start to come in.
		mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				DanaR_Packet_Bolus_Get_Extended_Bolus_State packet = new DanaR_Packet_Bolus_Get_Extended_Bolus_State();
				BTCommUtil.getInstance(mContext).writeBTComm(packet);

			}
		}, 20);
	}

	private void btnAction_Bolus_Calculation(){
		mReqKey = "btnAction_Bolus_Calculation";
		mPrebolusType = -1;

		mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
				BTCommUtil.getInstance(mContext).writeBTComm(packet);

			}
		});
	}

	private void btnAction_Bolus_Settings(){
		mReqKey = "btnAction_Bolus_Settings";
		mPrebolusType = -1;

		mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				DanaR_Packet_Bolus_Get_Bolus_Option packet = new DanaR_Packet_Bolus_Get_Bolus_Option();
				BTCommUtil.getInstance(mContext).writeBTComm(packet);

			}
		});
	}

	/**
	 * Builds and sends a history save for type 7 (carbohydrate) or 6 (glucose) and returns whether
	 * a record was attempted.
	 */
	private boolean Exec_Set_History(int iType, int iValue){
		// Keeps an existing timestamp so that the glucose record chained after a carbohydrate
		// record reuses the same time.
		if(mCalendar == null){
			mCalendar = Calendar.getInstance();
		}

		// mHistoryType is set even when iValue is -1 and nothing is sent, so a later save reply is
		// read against this type.
		mHistoryType = iType;

		// -1 is the "no value" marker used by mCarbo and mGlucose. Example: Exec_Set_History(6,
		// -1) returns false and writes no packet.
		if(iValue == -1){
			return false;
		}

		switch (iType){
			case 7: //섭취한 탄수화물 정보
				// The year is reduced to its last two digits, and the month gets 1 added because
				// Calendar.MONTH starts at 0.
				DanaR_Packet_Etc_Set_History_Save packetCarbo = new DanaR_Packet_Etc_Set_History_Save(iType, mCalendar.get(Calendar.YEAR) % 100, mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND), 0x43, iValue);
				BTCommUtil.getInstance(mContext).writeBTComm(packetCarbo);
				break;
			case 6: //포도당 혈당
				DanaR_Packet_Etc_Set_History_Save packetGlucose = new DanaR_Packet_Etc_Set_History_Save(iType, mCalendar.get(Calendar.YEAR) % 100, mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND), 0x47, iValue);
				BTCommUtil.getInstance(mContext).writeBTComm(packetGlucose);
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Sets mReqKey to "SUSPEND" so that the OkCancel result and the Suspend_Off reply are routed
	 * to the SUSPEND branches. The popup opens only after the progress hides.
	 */
	private void showOffSuspendPopup(){
		mReqKey = "SUSPEND";
		mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener, mContext.getString(R.string.str_089), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
			}
		});
	}

	/**
	 * Hides the progress first and shows the alert when the hide animation ends, so the alert does
	 * not appear under the indicator.
	 */
	private void showDailyMaximumPopup(){
		mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_362), mContext.getString(R.string.str_287), null);
			}
		});
	}

	private void showReBolusPopup(){
		mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_087), null);
			}
		});
	}

	/**
	 * Sends only the carbohydrate information request. The popup opens when its reply reaches the
	 * Bolus branch of mBtCommListener.
	 */
	private void showSubCalculationPopup(){
		DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information packet = new DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information();
		BTCommUtil.getInstance(mContext).writeBTComm(packet);
	}

	//Popup Action Listener
	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
		@Override
		public void onPopupAction(int action, Object data) {
			// Results without PopupCloseBaseData, including null, end the current flow by clearing
			// mReqKey.
			if(data != null && data instanceof PopupCloseBaseData){
				PopupCloseBaseData pData = (PopupCloseBaseData)data;

				String popupId = pData.getPopupId();
				popupAction(action, popupId, pData);

			}else{
				mReqKey = null;
			}
		}
	};

	/**
	 * Continues the flow named by mReqKey after a popup closes, using the popup id and the action
	 * code. An empty or null mReqKey ignores the result.
	 */
	private void popupAction(int iAction, String sPopupId, PopupCloseBaseData data){
		if(mReqKey != null && mReqKey.equals("") == false){
			if(mReqKey.equals("btnAction_Bolus")){
				// Result of the OkCancel prompt shown for other calculation options. Action 1
				// requests carbohydrate information; action 0 takes the same path as calculation
				// option 0 in the option reply handler.
				if(sPopupId.equals("Bolus Calculation?")){
					if(iAction == 1){
						showSubCalculationPopup();

					}else if(iAction == 0){
						if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
							mReqKey = null;
							mBolus = 0;
							mSpeed = 0;

							v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus);
							mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);

						}else{
							mPrebolusType = mStepBolusInfoPacket.getBolusType();
							mBolus = mStepBolusInfoPacket.getBolusRate();

							p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
						}
					}
				}
				else if(sPopupId.equals("STEP")){
					// Only action 1 with a positive bolus continues. A fresh mCalendar here gives
					// every history record of this bolus the same time.
					if(iAction == 1){
						if(data instanceof p_Bolus_StepBolus.pcd_Bolus_StepBolus){
							p_Bolus_StepBolus.pcd_Bolus_StepBolus retdata = (p_Bolus_StepBolus.pcd_Bolus_StepBolus)data;

							if(retdata.getBolus() > 0){
								mBolus = retdata.getBolus();
								mSpeed = retdata.getSpeed();
								mCalendar = Calendar.getInstance();

								// Carbohydrate comes first; the glucose record is sent from the
								// save reply handler, not here, so only one save is in flight at a
								// time.
								if(mCarbo != -1){
									Exec_Set_History(7, mCarbo);
								}else if(mGlucose != -1){
									Log.d(TAG, "Glucose = " + mGlucose);
									Exec_Set_History(6, mGlucose);
								}else{
									DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
									BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
								}
							}
						}
					}else{
						mReqKey = null;
					}
				}
				else if(sPopupId.equals("BOLUS_SUB_CALCULATION")){
					if(data instanceof p_Bolus_SubCalculation.pcd_Bolus_SubCalculation){
						p_Bolus_SubCalculation.pcd_Bolus_SubCalculation retdata = (p_Bolus_SubCalculation.pcd_Bolus_SubCalculation)data;

						// State 1 takes the calculated amount and carbohydrate. State -1 falls
						// back to the pump's stored rate and type with no carbohydrate. Any other
						// state ends the flow.
						if(retdata.getState() == 1){
							mBolus = retdata.getBolus();
							mCarbo = retdata.getCarbohydrate();

							if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
								mReqKey = null;

								v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus, mCarbo);
								mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC,null);

							}else{
								p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
							}

						}else if(retdata.getState() == -1){
							if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
								mReqKey = null;
								mBolus = 0;
								mSpeed = 0;

								v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mBolus);
								mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);

							}else{
								mPrebolusType = mStepBolusInfoPacket.getBolusType();
								mBolus = mStepBolusInfoPacket.getBolusRate();

								p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
							}

						}else{
							mReqKey = null;
						}
					}else{
						mReqKey = null;
					}
				}else{
					mReqKey = null;
				}

			}
			else if(mReqKey.equals("btnAction_Bolus_Calculation")){
				if(sPopupId.equals("BOLUS_CALCULATION")){
					// Action 1 stores the calculated bolus, carbohydrate and glucose, then
					// requests the bolus option. Its reply chooses between Step2 and the STEP
					// popup.
					if(iAction == 1){
						if(data != null && data instanceof p_Bolus_Calculation.pcd_Bolus_Calculation){
							p_Bolus_Calculation.pcd_Bolus_Calculation retdata = (p_Bolus_Calculation.pcd_Bolus_Calculation)data;

							mBolus = retdata.getBolus();
							mCarbo = retdata.getCarbohydrate();
							mGlucose = retdata.getGlucose();

							mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
								@Override
								public void onAnimationEnd() {
									DanaR_Packet_Bolus_Get_Bolus_Option packet = new DanaR_Packet_Bolus_Get_Bolus_Option();
									BTCommUtil.getInstance(mContext).writeBTComm(packet);

								}
							});

						}else{
							mReqKey = null;
						}

					}else{
						mReqKey = null;
					}
				}
				else if(sPopupId.equals("STEP")){
					// Same STEP handling as in the Bolus flow. Here a non-1 action does not clear
					// mReqKey.
					if(iAction == 1){
						if(data != null && data instanceof p_Bolus_StepBolus.pcd_Bolus_StepBolus){
							p_Bolus_StepBolus.pcd_Bolus_StepBolus retdata = (p_Bolus_StepBolus.pcd_Bolus_StepBolus)data;

							if(retdata.getBolus() > 0){
								mBolus = retdata.getBolus();
								mSpeed = retdata.getSpeed();
								mCalendar = Calendar.getInstance();

								if(mCarbo != -1){
									Exec_Set_History(7, mCarbo);
								}else if(mGlucose != -1){
									Log.d(TAG, "Glucose = " + mGlucose);
									Exec_Set_History(6, mGlucose);
								}else{
									DanaR_Packet_Bolus_Set_Step_Bolus_Start packetBolusStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
									BTCommUtil.getInstance(mContext).writeBTComm(packetBolusStart);
								}
							}
						}
					}
				}
				else{
					mReqKey = null;
				}

			}
			else if(mReqKey.equals("SUSPEND")){
				// Action 1 sends the Suspend_Off request, whose reply clears mReqKey and refreshes
				// the top info; any other action ends the flow.
				if(sPopupId.equals("SUSPEND_OFF")){
					if(iAction == 1){
						DanaR_Packet_Basal_Set_Suspend_Off packet = new DanaR_Packet_Basal_Set_Suspend_Off();
						BTCommUtil.getInstance(mContext).writeBTComm(packet);

					}else{
						mReqKey = null;
					}
				}
			}

		}
	}
}
