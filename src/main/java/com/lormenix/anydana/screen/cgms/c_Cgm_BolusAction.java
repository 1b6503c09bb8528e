/*
 * Runs the pump's bolus-delivery flow as a chain of Bluetooth requests and popups, held together
 * by the string key mReqKey. A menu choice sets mReqKey and sends a request packet through
 * BTCommUtil. Each response reaches the registered listener, which picks the next request or popup
 * by mReqKey and packet type. Popup results return through mPopupActionListener into popupAction,
 * which branches on popup id and mReqKey in the same way. The amounts, carbohydrate and glucose
 * entries and cached pump packets are kept in fields between steps. startAction must run first to
 * reset them and register the listener; endAction unregisters it and clears the key.
 */
package com.lormenix.anydana.screen.cgms;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Dual_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Stop;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.bolus.p_Bolus_Calculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_Calculation.pcd_Bolus_Calculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_DualPatternBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_DualPatternBolus.pcd_Bolus_DualPatternBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_ExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_ExtendedBolus.pcd_Bolus_ExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_Extended_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_Extended_Injection.pcd_Bolus_Extended_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_Injection.pscd_Bolus_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus.pcd_Bolus_StepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopStepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_SubCalculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_SubCalculation.pcd_Bolus_SubCalculation;
import com.lormenix.anydana.popup.common.p_ListSelect;
import com.lormenix.anydana.popup.common.p_ListSelect.ListSelectItem;
import com.lormenix.anydana.popup.common.p_ListSelect.pcd_ListSelect;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsAlert;
import com.belvivo.util.CommonUtil;

import java.util.Calendar;

/**
 * Keeps one shared instance whose fields carry the state of the bolus flow that is running, so a
 * single flow can be active at a time.
 */
public class c_Cgm_BolusAction {
	private static c_Cgm_BolusAction mInstance = null;
	/**
	 * Creates the instance on first use and re-binds it on every call, so popups, alerts and
	 * broadcasts go to the activity and view passed most recently.
	 */
	public static c_Cgm_BolusAction getInstance(BaseActivity parent, _RootView parentView){
		if(mInstance == null){
			mInstance = new c_Cgm_BolusAction();
		}
		mInstance.init(parent, parentView);
		return mInstance;
	}
	
	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private c_Cgm_BolusAction(){}
	
	private Handler mHandler = null;
	private Context mContext = null;
	private BaseActivity mActivity = null;
	private _RootView mParentView = null;
	/**
	 * Runs on every getInstance call and replaces the Handler. Handler() binds to the calling
	 * thread's looper, so Bluetooth responses are later posted to the thread that last called
	 * getInstance.
	 */
	private void init(BaseActivity parent, _RootView parentView){
		mHandler = new Handler();
		// The activity serves both as the Context for strings, alerts and broadcasts and as the
		// BaseActivity that popups attach to.
		mContext = mActivity = parent;
		mParentView = parentView;
	}
	
	/**
	 * Clears the key and the values a flow reads: -1 for type, carbohydrate and glucose means "not
	 * entered", and 0 for bolus and speed lets the step-information handlers fall back to the
	 * pump's own defaults. It then registers the listener and shows the first menu, whose items 0
	 * and 1 popupAction maps to btnAction_Bolus and btnAction_Bolus_Calculation.
	 */
	public void startAction(){
		this.mReqKey = null;
		this.mPrebolusType = -1;
		this.mBolus = 0;
		this.mSpeed = 0;
		this.mCarbo = -1;
		this.mGlucose = -1;
		this.mCalendar = null;
		this.m_bDual_Pattern=false;
		
		//BTCommUtil에 리스너 추가 
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
		
		// 초기 메뉴 표시
		p_ListSelect.showPopup(mActivity, mParentView, "BOLUS_ACTION", mPopupActionListener,
				new ListSelectItem(mContext.getString(R.string.str_014), "menu_01")
				, new ListSelectItem(mContext.getString(R.string.str_026), "bolus_menu_02")
				);
	}
	
	/**
	 * Clearing mReqKey makes the response handler ignore any packet that still arrives, and
	 * removing the listener stops further deliveries to this flow. Alerts that are already showing
	 * stay open.
	 */
	public void endAction(){
		//요청 키 복구 
		this.mReqKey = null;
		//BTCommUtil에 리스너 제거  
		BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
	}
	
	/**
	 * Receives every packet BTCommUtil reports while registered and handles it according to the
	 * step the flow is at, as stored in mReqKey.
	 */
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		
		@Override
		public void onBTResponseData(final DanaR_Packet_Base data) {
			// Posts the handling to mHandler so popups and field updates run on the handler's
			// thread, not on the Bluetooth callback thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					try{
						// Null packets and packets that are not marked as responses are dropped
						// without ending the flow.
						if(data == null || data.isResponse() == false) return;
						
						// Chain for the add-insulin menu item: extended-bolus state, then
						// step-bolus information, then bolus option, then a step popup, the type
						// selection or a calculation. Its history-save and start responses follow
						// after the user confirms an amount.
						if(mReqKey != null && mReqKey.equals("btnAction_Bolus")){
							if(data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State){
								// 연장보류 상태값 조회
								DanaR_Packet_Bolus_Get_Extended_Bolus_State resData = (DanaR_Packet_Bolus_Get_Extended_Bolus_State)data;
								// Error handling shared by every query response here: 0 continues
								// the chain, 1 switches to the suspend-off prompt, 2 shows the
								// daily-maximum alert, 4 shows the retry alert, and any other
								// value ends the flow with no message.
								if(resData.getError() == 0){
									// 연장보류중이 아니라면 Step Bolus 용 정보를 요청한다.
									if(resData.getExtendedBolusState() == 0){
										// No extended bolus is running, so the chain continues by
										// fetching the step-bolus defaults and limits.
										DanaR_Packet_Bolus_Get_Step_Bolus_Information req = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
										BTCommUtil.getInstance(mContext).writeBTComm(req);
									}
									else{
										// 연장보류 중이라면 볼러스 종류 선택 팝업 표시
										mReqKey = null;
										
										// Amount and speed go back to 0 so that the later
										// step-information response, which uses pump defaults only
										// when mBolus < 1, fills them from the pump.
										mBolus = 0;
										mSpeed = 0;
										showBolusTypeSelectPopup();
									}
								}
								else if(resData.getError() == 1){
									mReqKey = null;
									// showOffSuspendPopup then sets mReqKey to SUSPEND, which
									// overrides the null just assigned and routes the confirm
									// result to the suspend-off branch.
									showOffSuspendPopup();
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									// The alert is shown first; endAction then unregisters the
									// listener while the alert stays on screen.
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
								// Step Bolus 초기값 설정 정보 조회
								DanaR_Packet_Bolus_Get_Step_Bolus_Information resData = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;
								if(resData.getError() == 0){
									// Cached for later steps, because the calculation,
									// sub-calculation and step popups take their maximum and
									// increment from this packet.
									mStepBolusInfoPacket = resData;
									// 볼러스 옵션 조회
									DanaR_Packet_Bolus_Get_Bolus_Option req = new DanaR_Packet_Bolus_Get_Bolus_Option();
									BTCommUtil.getInstance(mContext).writeBTComm(req);
								}
								else if(resData.getError() == 1){
									mReqKey = null;
									showOffSuspendPopup();
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
								// 볼러스 계산 옵션
								DanaR_Packet_Bolus_Get_Bolus_Option resData = (DanaR_Packet_Bolus_Get_Bolus_Option)data;
								// Cached because popupAction reads its extended-bolus on/off flag
								// again after the Bolus Calculation? and sub-calculation popups
								// close.
								mBolusOptionPacket = resData;
								// Option 0 skips any calculation, option 1 goes straight to the
								// carbohydrate sub-calculation, and any other value asks the user
								// whether to calculate.
								switch(mBolusOptionPacket.getBolusCalculationOption()){
								// With the extended option on, the user picks step, extended or
								// dual. Otherwise the step popup opens with the pump's default
								// type and rate.
								case 0 :
									// 연장 보류 주입 사용 여부
									if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
										mReqKey = null;
										mBolus = 0;
										mSpeed = 0;
										
										showBolusTypeSelectPopup();
									}
									else{
										// 연장 보류 주입 사용 안함.
										mPrebolusType = mStepBolusInfoPacket.getBolusType();
										// For example, if the pump reports rate 20, the step popup
										// opens preset at 20 with the pump's maximum and
										// increment.
										mBolus = mStepBolusInfoPacket.getBolusRate();
										
										p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
												, mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
									}
									break;
								// Only sends the carbohydrate calculation request; the
								// sub-calculation popup opens when that response arrives further
								// down in this branch.
								case 1 :
									// 서브그래프1 사용
									showSubCalculationPopup();
									break;
								default :
									// popupAction handles this popup id under btnAction_Bolus: OK
									// starts the sub-calculation, and action 0 repeats what option
									// 0 does here.
									p_OkCancel.showPopup(mActivity, mParentView, "Bolus Calculation?", mPopupActionListener
										, mContext.getString(R.string.str_103)
										, mContext.getString(R.string.str_024)
										, mContext.getString(R.string.str_090)
										);
								}
							}
							else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
								// History saves are chained before the start command. After a meal
								// record (type 7) the glucose record (type 6) follows if a glucose
								// value was entered, and then the step bolus starts. For
								// carbohydrate 40 and glucose 120: meal save, its response,
								// glucose save, its response, then Step_Bolus_Start.
								DanaR_Packet_Etc_Set_History_Save resData = (DanaR_Packet_Etc_Set_History_Save)data;
								if(resData.getError() == 0){
									// mHistoryType tells which record this response acknowledges,
									// because Exec_Set_History sets it just before sending.
									if(mHistoryType == 7){
										if(mGlucose != -1){
											// 혈당 히스토리 저장
											Exec_Set_History(6, mGlucose);
										}
										else{
											// 보류 주입 시작
											DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
											BTCommUtil.getInstance(mContext).writeBTComm(req);
										}
									}
									else if(mHistoryType == 6){
										// 보류 주입 시작
										DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
										BTCommUtil.getInstance(mContext).writeBTComm(req);
									}
								}
								else{
									// A failed save ends the flow, so the bolus is not started.
									mReqKey = null;
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
								// mReqKey is cleared before the status is examined. On success
								// showStepPopup sets it to p_Bolus_Injection, and on the other
								// statuses the flow ends.
								DanaR_Packet_Bolus_Set_Step_Bolus_Start resData = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)data;
								mReqKey = null;
								
								// Status 0 opens the injection progress popup. Here the
								// dual-pattern flag is passed as false, because this chain only
								// starts step boluses.
								if(resData.getStatus() == 0x00){
									// 보류 주입 시작
									showStepPopup(mPrebolusType, mBolus, mSpeed, false);
								}
								else if(resData.getStatus() == 0x10){
									// 볼러스 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);
									endAction();
								}
								else if(resData.getStatus() == 0x20){
									// 연장 보류 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);
									endAction();
								}
								else if(resData.getStatus() == 0x40){
									// Dana-r Kit 동작
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);
									endAction();
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information){
								// Carbohydrate 정보 조회 
								DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information resData = (DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information)data;
								// The sub-calculation popup shows the pump's carbohydrate and CIR
								// values. mStepBolusInfoPacket was set earlier in this chain, so
								// this response must come after the step-information response.
								if(resData.getError() == 0){
									p_Bolus_SubCalculation.showPopup(mActivity, mParentView, "BOLUS_SUB_CALCULATION", mPopupActionListener,
											resData.getCarbohydrateValue(), resData.getCirValue(), mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement()
										);
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else{
								// Any packet type this chain does not expect ends the whole flow.
								endAction();
								return;
							}
						}
						
						else if(mReqKey != null && mReqKey.equals("btnAction_Bolus_Calculation")){
							// Chain for the calculation menu item: step information, then
							// calculation information, then the calculation popup. After the user
							// confirms, the bolus option arrives and leads to a step popup or the
							// type selection.
							if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
								DanaR_Packet_Bolus_Get_Step_Bolus_Information resData = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;
								if(resData.getError() == 0){
									// Kept so the calculation popup and the later step popup can
									// use the pump's maximum and increment.
									mStepBolusInfoPacket = resData;
									
									// 계산 정보 요청
									DanaR_Packet_Bolus_Get_Calculation_Information req = new DanaR_Packet_Bolus_Get_Calculation_Information();
									BTCommUtil.getInstance(mContext).writeBTComm(req);
								}
								else if(resData.getError() == 1){
									mReqKey = null;
									showOffSuspendPopup();
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Get_Calculation_Information){
								DanaR_Packet_Bolus_Get_Calculation_Information resData = (DanaR_Packet_Bolus_Get_Calculation_Information)data;
								if(resData.getError() == 0){
									// Fills the calculation popup with the pump's current and
									// target glucose, carbohydrate, CIR, CF, active insulin and
									// glucose unit, plus the cached maximum and increment.
									p_Bolus_Calculation.showPopup(mActivity, mParentView, "BOLUS_CALCULATION", mPopupActionListener,
											resData.getCurrentBG(), resData.getCarbohydrate(), resData.getTargetBG(), resData.getCir(), resData.getCf(), resData.getActiveInsulin()
											, resData.getGlucoseUnit(), mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement()
										);
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
								// 연장 보류 주입 사용 여부
								DanaR_Packet_Bolus_Get_Bolus_Option resData = (DanaR_Packet_Bolus_Get_Bolus_Option)data;
								// This option request is sent only after the calculation popup
								// closes, so mBolus already holds the calculated amount. With the
								// extended option on, mReqKey is cleared because the
								// type-selection popup is matched by popup id in popupAction, not
								// by key.
								if(resData.getExtendedBolusOptionOnOff() == 1){
									mReqKey = null;
									showBolusTypeSelectPopup();
								}
								else{
									// Opens the step popup preset with the calculated mBolus.
									// mPrebolusType is still the -1 set when the menu item was
									// chosen.
									p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
											, mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
								}
							}

							else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
								// Same meal-then-glucose-then-start sequence as in the add-insulin
								// chain. Here mGlucose may also be set, because the calculation
								// popup returns a glucose value.
								DanaR_Packet_Etc_Set_History_Save resData = (DanaR_Packet_Etc_Set_History_Save)data;
								if(resData.getError() == 0){
									if(mHistoryType == 7){
										if(mGlucose != -1){
											// 혈당 히스토리 저장
											Exec_Set_History(6, mGlucose);
										}
										else{
											// 보류 주입 시작
											DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
											BTCommUtil.getInstance(mContext).writeBTComm(req);
										}
									}
									else if(mHistoryType == 6){
										// 보류 주입 시작
										DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
										BTCommUtil.getInstance(mContext).writeBTComm(req);
									}
								}
								else{
									mReqKey = null;
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
								// Same status handling as the add-insulin chain; success opens the
								// injection popup with the dual-pattern flag false.
								DanaR_Packet_Bolus_Set_Step_Bolus_Start resData = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)data;
								mReqKey = null;
								
								if(resData.getStatus() == 0x00){
									// 보류 주입 시작
									showStepPopup(mPrebolusType, mBolus, mSpeed, false);
								}
								else if(resData.getStatus() == 0x10){
									// 볼러스 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);
									endAction();
								}
								else if(resData.getStatus() == 0x20){
									// 연장 보류 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);
									endAction();
								}
								else if(resData.getStatus() == 0x40){
									// Dana-r Kit 동작
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);
									endAction();
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
								}
							}
							else{
								endAction();
								return;
							}
						}
						
						else if(mReqKey != null && mReqKey.equals("SUSPEND")){
							// Only the suspend-off response is handled under this key; other
							// packets are ignored and the flow stays open.
							if(data instanceof DanaR_Packet_Basal_Set_Suspend_Off){
								endAction();
								// Notifies receivers of this action after the flow has ended, so
								// other screens can reload the pump state.
								mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
							}
						}
						
						else if(mReqKey != null && mReqKey.equals("btnAction_Step")){
							// Chain after the user picks a step bolus from the type selection:
							// extended-bolus state, then step information, then the step popup.
							if(data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State){
								DanaR_Packet_Bolus_Get_Extended_Bolus_State resData = (DanaR_Packet_Bolus_Get_Extended_Bolus_State)data;
								// If an extended bolus is running, the user must confirm;
								// popupAction then continues to getBolusInfo under this key.
								if(resData.getError() == 0){
									// 연장 보류 중이 아니라면 보류 주입을 팝업 표시한다.
									if(resData.getExtendedBolusState() == 0){
										// 볼러스 정보 요청
										getBolusInfo();
									}
									else{
										// 연장보류 중이라면 확인 팝업 표시
										p_OkCancel.showPopup(mActivity, mParentView, "Extend Bolus Delivering", mPopupActionListener
												, mContext.getString(R.string.str_106)
												, mContext.getString(R.string.str_024)
												, mContext.getString(R.string.str_090)
												);
									}
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							
							else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
								DanaR_Packet_Bolus_Get_Step_Bolus_Information resData = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;
								if(resData.getError() == 0){
									// A value from a calculation is kept, with no preset type.
									// Only an empty amount takes the pump's defaults: mBolus 0
									// becomes the pump's rate and type, while a calculated 35
									// stays 35 with type -1.
									mPrebolusType = -1;
									
									// 설정된 볼러스 값이 없을 때는 펌프의 설정값을 사용
									if(mBolus < 1){
										mPrebolusType = resData.getBolusType();
										mBolus = resData.getBolusRate();
									}
									
									p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
											, mPopupActionListener, mBolus, resData.getBolusMax(), resData.getBolusIncrement(), mPrebolusType);
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							
							else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
								// History and start handling match the other chains, because
								// mCarbo or mGlucose may carry values entered earlier in the flow.
								DanaR_Packet_Etc_Set_History_Save resData = (DanaR_Packet_Etc_Set_History_Save)data;
								if(resData.getError() == 0){
									if(mHistoryType == 7){
										if(mGlucose != -1){
											// 혈당 히스토리 저장
											Exec_Set_History(6, mGlucose);
										}
										else{
											// 보류 주입 시작
											DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
											BTCommUtil.getInstance(mContext).writeBTComm(req);
										}
									}
									else if(mHistoryType == 6){
										// 보류 주입 시작
										DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
										BTCommUtil.getInstance(mContext).writeBTComm(req);
									}
								}
								else{
									mReqKey = null;
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
								DanaR_Packet_Bolus_Set_Step_Bolus_Start resData = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)data;
								mReqKey = null;
								
								// m_bDual_Pattern is false here, because the STEP handler in
								// popupAction clears it before starting.
								if(resData.getStatus() == 0x00){
									// 보류 주입 시작
									showStepPopup(mPrebolusType, mBolus, mSpeed, m_bDual_Pattern);
								}
								else if(resData.getStatus() == 0x10){
									// 볼러스 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);
									// Unlike the two menu chains, each failure status here also
									// sends the top-info broadcast after ending the flow.
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
								else if(resData.getStatus() == 0x20){
									// 연장 보류 중
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
								else if(resData.getStatus() == 0x40){
									// Dana-r Kit 동작
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
							}
						}
						
						else if(mReqKey != null && (mReqKey.equals("btnAction_Extended") || mReqKey.equals("btnAction_Dual_Pettern"))){
							if(data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State){
								DanaR_Packet_Bolus_Get_Extended_Bolus_State resData = (DanaR_Packet_Bolus_Get_Extended_Bolus_State)data;
								// With no extended bolus running, the chain continues to step
								// information. If one is running, its duration, rate, running
								// minutes and delivery rate are shown instead, and that popup can
								// lead to cancelling it.
								if(resData.getError() == 0){
									// 연장 보류 중이 아니라면 볼러스 정보 요청
									if(resData.getExtendedBolusState() == 0){
										getBolusInfo();
									}
									else{
										// 연장보류 중이라면 연장보류 설정 정보를 표시함.
										p_Bolus_Extended_Injection.showPopup(mActivity, mParentView, "Extended_Injection",
											mPopupActionListener,resData.getDuration(),resData.getRate(),resData.getRunningMin(),resData.getDeliveryRate());
									}
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							
							else if(data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
								DanaR_Packet_Bolus_Get_Step_Bolus_Information resData = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)data;
								if(resData.getError() == 0){
									// Same default-filling rule as the step chain: an amount below
									// 1 takes the pump's rate and type.
									mPrebolusType = -1;
									
									// 설정된 볼러스 값이 없을 때는 펌프의 설정값을 사용
									if(mBolus < 1){
										mPrebolusType = resData.getBolusType();
										mBolus = resData.getBolusRate();
									}
									
									// mReqKey is still set here, because this chain clears it only
									// when a set or cancel response arrives.
									if(mReqKey.equals("btnAction_Extended")){
									p_Bolus_ExtendedBolus.showPopup(mActivity, mParentView, "EXTENDED"
											, mPopupActionListener, mBolus, resData.getBolusMax(), resData.getBolusIncrement());
									}
									else if(mReqKey.equals("btnAction_Dual_Pettern")){
										p_Bolus_DualPatternBolus.showPopup(mActivity, mParentView, "DUAL_PATTERN"
											, mPopupActionListener, mBolus, resData.getBolusMax(), resData.getBolusIncrement());
									}
								}
								else if(resData.getError() == 2){
									showDailyMaximumPopup();
									endAction();
								}
								else if(resData.getError() == 4){
									showReBolusPopup();
									endAction();
								}
								else{
									endAction();
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel){
								// Response to the cancel sent from the StopExtendedBolus popup.
								// Success and failure both end the flow and broadcast; only
								// failure shows an alert.
								DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel resData = (DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel)data;
								mReqKey = null;
								
								if(resData.getStatus() == 0x00){
									//연장 보류 주입 해제 완료
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
							}
							
							else if(data instanceof DanaR_Packet_Etc_Set_History_Save){
								// As in the other chains, the meal record is followed by the
								// glucose record when one was entered, and only then by the set
								// packet.
								DanaR_Packet_Etc_Set_History_Save resData = (DanaR_Packet_Etc_Set_History_Save)data;
								if(resData.getError() == 0){
									if(mHistoryType == 7){
										if(mGlucose != -1){
											// 혈당 히스토리 저장
											Exec_Set_History(6, mGlucose);
										}
										else{
											// 연장 보류 주입 시작
											if(mReqKey.equals("btnAction_Extended")){
												// The key decides the packet: an extended bolus
												// needs amount and period, and a dual-pattern bolus
												// also needs the extended portion from the dual
												// popup.
												DanaR_Packet_Bolus_Set_Extended_Bolus req = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
												BTCommUtil.getInstance(mContext).writeBTComm(req);
											}
											else if(mReqKey.equals("btnAction_Dual_Pettern")){
												DanaR_Packet_Bolus_Set_Dual_Bolus req = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
												BTCommUtil.getInstance(mContext).writeBTComm(req);
											}
											
										}
									}
									else if(mHistoryType == 6){
										if(mReqKey.equals("btnAction_Extended")){
											DanaR_Packet_Bolus_Set_Extended_Bolus req = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
											BTCommUtil.getInstance(mContext).writeBTComm(req);
										}
										else if(mReqKey.equals("btnAction_Dual_Pettern")){
											DanaR_Packet_Bolus_Set_Dual_Bolus req = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
											BTCommUtil.getInstance(mContext).writeBTComm(req);
										}
									}
								}
								else{
									mReqKey = null;
									endAction();
								}
							}
							
							else if(data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus){
								// An extended bolus ends the flow on success and opens no progress
								// popup.
								DanaR_Packet_Bolus_Set_Extended_Bolus resData = (DanaR_Packet_Bolus_Set_Extended_Bolus)data;
								mReqKey = null;
								
								if(resData.getStatus() == 0x00){
									//연장 보류 주입 완료
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
							}
							else if(data instanceof DanaR_Packet_Bolus_Set_Dual_Bolus){
								// A dual-pattern bolus opens the injection progress popup with the
								// flag true and mSpeed 0, both set by the DUAL_PATTERN handler.
								DanaR_Packet_Bolus_Set_Dual_Bolus resData = (DanaR_Packet_Bolus_Set_Dual_Bolus)data;
								mReqKey = null;
								
								if(resData.getStatus() == 0x00){
									//이중 패턴 주입 시작
									showStepPopup(mPrebolusType, mBolus, mSpeed, m_bDual_Pattern);
								}
								else{
									// 일시적인 오류입니다.
									clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
									endAction();
									mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
								}
							}
						}
						
					}catch(Exception e){e.printStackTrace();}
				}
			});
		}
		
		// Connection changes are ignored; the flow reacts only to packets.
		@Override
		public void onBTConnect(boolean conn, boolean encConn, boolean errorConn, boolean isReqEncrypt, BluetoothDevice device, boolean pairing) {}
	};
	
	/**
	 * Routes every popup close into popupAction. A close without PopupCloseBaseData ends the whole
	 * flow.
	 */
	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
		@Override
		public void onPopupAction(int nActionType, Object data) {
			if(data != null && data instanceof PopupCloseBaseData == true){
				PopupCloseBaseData mPcd = (PopupCloseBaseData)data;
				popupAction(nActionType, mPcd.getPopupId(), mPcd);
			}
			else{
				endAction();
			}
		}
	};
	/**
	 * The response is handled by whichever chain mReqKey selects, so the key must be set before
	 * this is called.
	 */
	private void getExtendedState(){
		// 연장 보류 상태 값 조회
		DanaR_Packet_Bolus_Get_Extended_Bolus_State req = new DanaR_Packet_Bolus_Get_Extended_Bolus_State();
		BTCommUtil.getInstance(mContext).writeBTComm(req);
	}
	
	/**
	 * Used by the step, extended and dual chains. The response's handling depends on mReqKey.
	 */
	private void getBolusInfo(){
		// Step Bolus 초기값 정보를 요청한다.
		DanaR_Packet_Bolus_Get_Step_Bolus_Information req = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
		BTCommUtil.getInstance(mContext).writeBTComm(req);
	}
	/**
	 * Item indexes 0, 1 and 2 map in popupAction to btnAction_Step, btnAction_Extended and
	 * btnAction_Dual_Pettern. This popup id is matched before any key check, so it works even when
	 * mReqKey is null.
	 */
	private void showBolusTypeSelectPopup(){
		p_ListSelect.showPopup(mActivity, mParentView, "v_Sub_Bolus_Step2", mPopupActionListener,
				new ListSelectItem(mContext.getString(R.string.str_091), "bolus_injection_menu_01")
				, new ListSelectItem(mContext.getString(R.string.str_018), "bolus_injection_menu_02")
				, new ListSelectItem(mContext.getString(R.string.str_241), "bolus_injection_menu_03")
				);
	}
	/**
	 * Sets the key that makes popupAction send the suspend-off command on confirm, and makes the
	 * listener handle its response.
	 */
	private void showOffSuspendPopup(){
		mReqKey = "SUSPEND";
		// OFF 보류해제 해야 처리가 가능합니다.
		p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener
				, mContext.getString(R.string.str_089)
				, mContext.getString(R.string.str_024)
				, mContext.getString(R.string.str_090)
				);
	}
	private void showDailyMaximumPopup(){		
		// The alert waits until the Bluetooth progress indicator has finished hiding, so it is not
		// covered by it.
		mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener(){
			@Override
			public void onAnimationEnd() {
				// 일일 최대치 초과입니다.
				clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_362), mContext.getString(R.string.str_287), null);
			}
		});
	}
	private void showReBolusPopup(){	
		// 다시 시도하세요.
		clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_087), null);
	}
	/**
	 * Only sends the request. The popup is opened by the btnAction_Bolus branch of the response
	 * handler, so the key must still be btnAction_Bolus.
	 */
	private void showSubCalculationPopup(){
		// 서브그래프 정보 조회 
		DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information req = new DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information();
		BTCommUtil.getInstance(mContext).writeBTComm(req);
	}
	
	// 현재 요청 키
	private String mReqKey = null;
	// Step Bolus용 초기값 정보
	private DanaR_Packet_Bolus_Get_Step_Bolus_Information mStepBolusInfoPacket = null;
	// 볼러스 계산 옵션 조회용
	private DanaR_Packet_Bolus_Get_Bolus_Option mBolusOptionPacket = null;
	// 보류 주입 팝업에서 전달된 데이터
	private pscd_Bolus_Injection mStepPopupViewData = null;
	
	// 선택된 인슐린 타입
	private int mPrebolusType = -1;
	// Step Bolus 용  현재 설정된 값
	private int mBolus = 0;
	/**
	 * Period chosen in the extended or dual popup, passed to both set packets.
	 */
	private int mPeriod = 0;
	/**
	 * Second amount from the dual popup, sent alongside mBolus in the dual packet.
	 */
	private int mBolusExtended = 0;
	/**
	 * Set from the step popup and passed to the start packet and the injection popup; set to 0 for
	 * dual-pattern boluses.
	 */
	private int mSpeed = 0;
	// 입력된 탄수화물량
	private int mCarbo = -1;
	/**
	 * -1 means no glucose entered. The calculation popup sets it, and it triggers a glucose
	 * history record before delivery.
	 */
	private int mGlucose = -1;
	// 결과값 처리 후 데이터 적용 시각
	private Calendar mCalendar = null;
	/**
	 * Type of the last history record sent, read when the save response returns to decide the next
	 * step.
	 */
	private int mHistoryType = 0;
	// 이중패턴 주입할때
	private boolean m_bDual_Pattern=false;
	   
	
	// 볼러스 설정 관련
	private void showStepPopup(int nPrebolusType, int nBolus, int nSpeed, boolean bDual_Pattern){
		// Setting this key makes popupAction route the injection popup and its BACK stop prompt.
		// The final 0 is the delivered amount the popup starts from.
		mReqKey = "p_Bolus_Injection";
		p_Bolus_Injection.showPopup(mActivity, mParentView, "p_Bolus_Injection", mPopupActionListener,
				nPrebolusType, nBolus, nSpeed, bDual_Pattern,0);

	}
	
	// 히스토리 처리 
	private boolean Exec_Set_History(int historyType, int value){
		// The calendar is created once and reused, so the meal and glucose records of one bolus
		// share a timestamp. The STEP, EXTENDED and DUAL_PATTERN handlers reset it just before
		// saving.
		if(mCalendar == null){
			mCalendar = Calendar.getInstance();
		}
		// Set before the -1 check, so the value records the requested type even when nothing is
		// sent. Callers here check their values against -1 before calling.
		mHistoryType = historyType;
		
		if(value == -1) return false;
		
		// Calendar.MONTH counts from 0, so 1 is added. The year is reduced to its last two digits
		// with % 100.
		switch(historyType){
		case 6 :
			// 혈당 - Glucose
			DanaR_Packet_Etc_Set_History_Save req_BG = new DanaR_Packet_Etc_Set_History_Save(
					historyType,
					mCalendar.get(Calendar.YEAR) % 100,
					mCalendar.get(Calendar.MONTH) + 1,
					mCalendar.get(Calendar.DATE),
					mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE),
					mCalendar.get(Calendar.SECOND),
					71,
					value);
			BTCommUtil.getInstance(mContext).writeBTComm(req_BG);
			break;
		case 7 :
			// 식사 - Carbo 
			DanaR_Packet_Etc_Set_History_Save req_Meal = new DanaR_Packet_Etc_Set_History_Save(
					historyType,
					mCalendar.get(Calendar.YEAR) % 100,
					mCalendar.get(Calendar.MONTH) + 1,
					mCalendar.get(Calendar.DATE),
					mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE),
					mCalendar.get(Calendar.SECOND),
					67,
					value);
			BTCommUtil.getInstance(mContext).writeBTComm(req_Meal);
			break;
		// Other types send nothing and still return true.
		default :
			break;
		}
		return true;
	}	
	
	/**
	 * popupAction first matches BOLUS_ACTION and v_Sub_Bolus_Step2 by popup id alone. All later
	 * branches are chosen by mReqKey first and then by popup id, so a popup's result is ignored if
	 * the key has moved on.
	 */
	private void popupAction(int nActionType, String popupId, PopupCloseBaseData data){
		// An empty or null id is ignored without ending the flow.
		if(popupId == null || popupId.equals("")){return;}
		
		if(CommonUtil.stringEquals(popupId, "BOLUS_ACTION")){
			if(nActionType == 1 && data instanceof pcd_ListSelect){
				pcd_ListSelect pcd = (pcd_ListSelect)data;
				// Index 0 starts the add-insulin chain with an extended-state query. Index 1
				// starts the calculation chain directly with step information.
				switch(pcd.getSelItemIndex()){
				case 0:
					// 인슐린 추가
					mReqKey = "btnAction_Bolus";
					mPrebolusType = -1;
					
					// 연장 보류 상태값 요청
					DanaR_Packet_Bolus_Get_Extended_Bolus_State req = new DanaR_Packet_Bolus_Get_Extended_Bolus_State();
					BTCommUtil.getInstance(mContext).writeBTComm(req);
					break;
				case 1:
					// Bolus Calculation 조회
					mReqKey = "btnAction_Bolus_Calculation";
					mPrebolusType = -1;
					DanaR_Packet_Bolus_Get_Step_Bolus_Information reqCalculation = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
					BTCommUtil.getInstance(mContext).writeBTComm(reqCalculation);
					break;
				default :
					endAction();
				}
			}
			else{
				endAction();
			}
		}
		
		//볼러스
		else if(CommonUtil.stringEquals(popupId, "v_Sub_Bolus_Step2")){
			if(nActionType == 1 && data instanceof pcd_ListSelect){
				pcd_ListSelect pcd = (pcd_ListSelect)data;
				// All three choices first query the extended-bolus state. The key set here decides
				// how that response is handled.
				switch(pcd.getSelItemIndex()){
				case 0:
					//보류 주입
					this.mReqKey = "btnAction_Step";
					getExtendedState();
					break;
				case 1:
					//연장 주입
					this.mReqKey = "btnAction_Extended";
					getExtendedState();
					break;
				case 2:
					//이중패턴
					this.mReqKey = "btnAction_Dual_Pettern";
					getExtendedState();
					break;
				default :
					endAction();
				}
			}
			else{
				endAction();
			}
		}
		else if(CommonUtil.stringEquals(mReqKey, "p_Bolus_Injection")){
			//보류주입
			if(CommonUtil.stringEquals(popupId, "p_Bolus_Injection")){
				if(data instanceof pscd_Bolus_Injection){
					// Action 1 on the progress popup saves its figures and opens the stop prompt.
					// Any other action ends the flow and notifies listeners.
					if(nActionType == 1){
						mStepPopupViewData = (pscd_Bolus_Injection)data;
						
						// 보류 주입 정지
						p_Bolus_StopStepBolus.showPopup(mActivity, mParentView, "BACK"
							, mPopupActionListener, mContext.getString(R.string.str_125)
							, mStepPopupViewData.getBolus()
							, mStepPopupViewData.getSpeed()
							, mStepPopupViewData.getDeliveredBolus()
							);
					}
					else{
						mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
						endAction();
					}
				}
			}
			else if(CommonUtil.stringEquals(popupId, "BACK")){
				// Confirming sends the stop packet and ends the flow at once, so the stop response
				// is not handled here. Declining reopens the progress popup with the saved
				// figures, including the amount already delivered.
				if(nActionType == 1){
					// 보류 주입 중지 패킷
					DanaR_Packet_Bolus_Set_Step_Bolus_Stop req = new DanaR_Packet_Bolus_Set_Step_Bolus_Stop();
					BTCommUtil.getInstance(mContext).writeBTComm(req);
					
					mContext.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
					endAction();
				}
				else{
					// 보류 주입 진행
					p_Bolus_Injection.showPopup(mActivity, mParentView, "p_Bolus_Injection", mPopupActionListener,
						mStepPopupViewData.getPrebolusType(), mStepPopupViewData.getBolus(), mStepPopupViewData.getSpeed(), mStepPopupViewData.isDualPattern(),mStepPopupViewData.getDeliveredBolus());
				}
			}
		}
		// btnAction_Bolus 실행할 때 처리
		else if(CommonUtil.stringEquals(mReqKey, "btnAction_Bolus")){
			// The Bolus Calculation? prompt appears when the option is neither 0 nor 1. OK
			// requests the sub-calculation, and action 0 follows the no-calculation path.
			if(popupId.equals("Bolus Calculation?")){
				if(nActionType == 1){
					// 계산 버튼을 눌렀을 때
					showSubCalculationPopup();
				}
				else if(nActionType == 0){
					if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
						mReqKey = null;
						mBolus = 0;
						mSpeed = 0;
						showBolusTypeSelectPopup();
					}
					else{
						// 연장 보류 주입 사용 안함.
						mPrebolusType = mStepBolusInfoPacket.getBolusType();
						mBolus = mStepBolusInfoPacket.getBolusRate();
						
						p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
								, mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
					}
				}
			}
			else if(popupId.equals("STEP")){
				if(nActionType == 1){
					if(data instanceof pcd_Bolus_StepBolus){
						pcd_Bolus_StepBolus mStepBolus = (pcd_Bolus_StepBolus)data;
						// An amount of 0 or less is ignored and the popup result leaves the flow
						// open. A positive amount stores bolus and speed and starts the
						// history-then-start sequence.
						if(mStepBolus.getBolus() > 0){
							mBolus = mStepBolus.getBolus();
							mSpeed = mStepBolus.getSpeed();
							mCalendar = Calendar.getInstance();
							
							// A carbohydrate value is saved first and a glucose value second. The
							// save responses then start the bolus, so the start packet is sent
							// directly only when neither value was entered.
							if(mCarbo != -1){
								Exec_Set_History(7, mCarbo);
							}
							else if(mGlucose != -1){
								Exec_Set_History(6, mGlucose);
							}
							else{							
								// 보류 주입 시작
								DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
								BTCommUtil.getInstance(mContext).writeBTComm(req);
							}
						}
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("BOLUS_SUB_CALCULATION")){
				if(data instanceof pcd_Bolus_SubCalculation){
					pcd_Bolus_SubCalculation mSubCalculation = (pcd_Bolus_SubCalculation)data;
					// State 1 means the user accepted a calculated amount, -1 means calculation
					// was skipped, and anything else ends the flow.
					switch(mSubCalculation.getState()){
					case 1 :
						// 계산 완료
						mBolus = mSubCalculation.getBolus();
						mCarbo = mSubCalculation.getCarbohydrate();
						
						// 연장 보류 주입 사용 여부
						if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
							mReqKey = null;
							showBolusTypeSelectPopup();
						}
						else{
							// 연장 보류 주입 사용 안함.
							p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
									, mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
						}
						break;
					case -1 :
						// 계산 하지 않음.
						if(mBolusOptionPacket.getExtendedBolusOptionOnOff() == 1){
							mReqKey = null;
							mBolus = 0;
							mSpeed = 0;
							
							showBolusTypeSelectPopup();
						}
						else{
							mPrebolusType = mStepBolusInfoPacket.getBolusType();
							mBolus = mStepBolusInfoPacket.getBolusRate();
							
							p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP"
									, mPopupActionListener, mBolus, mStepBolusInfoPacket.getBolusMax(), mStepBolusInfoPacket.getBolusIncrement(), mPrebolusType);
						}
						break;
					default :
						endAction();
					}
				}
				else{
					endAction();
				}
			}
			else{
				endAction();
			}
		}
		
		// btnAction_Bolus_Calculation 실행할 때 처리
		else if(CommonUtil.stringEquals(mReqKey, "btnAction_Bolus_Calculation")){
			if(popupId.equals("BOLUS_CALCULATION")){
				if(nActionType == 1){
					// Calculated bolus, carbohydrate and glucose are stored. The option request
					// that follows is handled by the calculation chain's Bolus_Option branch.
					if(data != null && data instanceof pcd_Bolus_Calculation){
						pcd_Bolus_Calculation mCalculation = (pcd_Bolus_Calculation)data;
						mBolus = mCalculation.getBolus();
						mCarbo = mCalculation.getCarbohydrate();
						mGlucose = mCalculation.getGlucose();
						
						// 볼러스 옵션 조회 
						DanaR_Packet_Bolus_Get_Bolus_Option req_bolusOption = new DanaR_Packet_Bolus_Get_Bolus_Option();
						BTCommUtil.getInstance(mContext).writeBTComm(req_bolusOption);
					}
					else{
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("STEP")){
				// p_Bolus_StepBolus
				if(nActionType == 1){
					if(data != null && data instanceof pcd_Bolus_StepBolus){
						pcd_Bolus_StepBolus mStepBolus = (pcd_Bolus_StepBolus)data;
						// Here an amount of 0 or less ends the flow, where the add-insulin branch
						// above leaves it open.
						if(mStepBolus.getBolus() > 0){
							mBolus = mStepBolus.getBolus();
							mSpeed = mStepBolus.getSpeed();
							mCalendar = Calendar.getInstance();
							
							if(mCarbo != -1){
								Exec_Set_History(7, mCarbo);
							}
							else if(mGlucose != -1){
								Exec_Set_History(6, mGlucose);
							}
							else{							
								// 보류 주입 시작
								DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
								BTCommUtil.getInstance(mContext).writeBTComm(req);
							}
						}
						else{
							endAction();
						}
					}
					else{
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else{
				endAction();
			}
		}
		
		// SUSPEND 처리
		else if(CommonUtil.stringEquals(mReqKey, "SUSPEND")){
			// Confirming sends the suspend-off command, and the response handler ends the flow
			// when it returns. Declining ends the flow at once.
			if(popupId.equals("SUSPEND_OFF")){
				if(nActionType == 1){
					DanaR_Packet_Basal_Set_Suspend_Off req = new DanaR_Packet_Basal_Set_Suspend_Off();
					BTCommUtil.getInstance(mContext).writeBTComm(req);
				}
				else{
					endAction();
				}
			}
		}
		// 보류 주입에서 처리하는 부분
		else if(CommonUtil.stringEquals(mReqKey, "btnAction_Step")){
			// Confirming continues to step information even though an extended bolus is running.
			if(popupId.equals("Extend Bolus Delivering")){
				if(nActionType == 1){
					// 볼러스 정보 요청
					getBolusInfo();
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("STEP")){
				if(nActionType == 1){
					if(data instanceof pcd_Bolus_StepBolus){
						pcd_Bolus_StepBolus mStepBolus = (pcd_Bolus_StepBolus)data;
						// Only amounts above 1 proceed; for example 1 ends the flow. The dual flag
						// is cleared so the progress popup opens in step mode.
						if(mStepBolus.getBolus() > 1){
							mBolus = mStepBolus.getBolus();
							mSpeed = mStepBolus.getSpeed();
							this.m_bDual_Pattern=false;
							mCalendar = Calendar.getInstance();
							
							if(mCarbo != -1){
								Exec_Set_History(7, mCarbo);
							}
							else if(mGlucose != -1){
								Exec_Set_History(6, mGlucose);
							}
							else{							
								// 보류 주입 시작
								DanaR_Packet_Bolus_Set_Step_Bolus_Start req = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
								BTCommUtil.getInstance(mContext).writeBTComm(req);
							}
						}
						else{
							endAction();
						}
					}
					else{
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
		}
		// 연장 보류 주입용 팝업
		else if(CommonUtil.stringEquals(mReqKey, "btnAction_Extended") || CommonUtil.stringEquals(mReqKey, "btnAction_Dual_Pettern")){
			// For a running extended bolus, OK on the information popup opens the stop prompt with
			// the same figures. Confirming that prompt sends the cancel packet, whose response
			// ends the flow.
			if(popupId.equals("Extended_Injection")){
				if(nActionType == 1){
					if(data instanceof pcd_Bolus_Extended_Injection){
						pcd_Bolus_Extended_Injection mStepBolus = (pcd_Bolus_Extended_Injection)data;
						p_Bolus_StopExtendedBolus.showPopup(mActivity, mParentView, "StopExtendedBolus",
								mPopupActionListener,mStepBolus.getDuration(),mStepBolus.getRate(),mStepBolus.getRunningMin(),mStepBolus.getDeliveryRate());
					}
					else{
						// 화면 닫기
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("StopExtendedBolus")){
				if(nActionType == 1){
					DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel req = new DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel();
					BTCommUtil.getInstance(mContext).writeBTComm(req);
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("EXTENDED")){
				if(nActionType == 1){
					if(data instanceof pcd_Bolus_ExtendedBolus){
						pcd_Bolus_ExtendedBolus mExtendedBolus = (pcd_Bolus_ExtendedBolus)data;
						// Only amounts above 1 proceed. Bolus and period are stored before any
						// history save, because the save responses build the set packet from these
						// fields.
						if(mExtendedBolus.getBolus() > 1){
							mBolus = mExtendedBolus.getBolus();
							mPeriod = mExtendedBolus.getPeriod();
							
							mCalendar = Calendar.getInstance();
							
							if(mCarbo != -1){
								Exec_Set_History(7, mCarbo);
							}
							else if(mGlucose != -1){
								Exec_Set_History(6, mGlucose);
							}
							else{							
								// 연장-보류 주입 시작
								DanaR_Packet_Bolus_Set_Extended_Bolus req = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
								BTCommUtil.getInstance(mContext).writeBTComm(req);
							}
						}
						else{
							endAction();
						}
					}
					else{
						// 화면 닫기
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
			else if(popupId.equals("DUAL_PATTERN")){
				if(nActionType == 1){
					if(data instanceof pcd_Bolus_DualPatternBolus){
						pcd_Bolus_DualPatternBolus mDualPatternBolus = (pcd_Bolus_DualPatternBolus)data;
						// The step portion must be above 1. Speed is set to 0 and the dual flag to
						// true because the success handler passes both to the injection progress
						// popup.
						if(mDualPatternBolus.getBolusStep() > 1){
							mBolus = mDualPatternBolus.getBolusStep();
							mPeriod = mDualPatternBolus.getPeriod();
							mBolusExtended = mDualPatternBolus.getBolusExtended();
							mSpeed = 0;
							this.m_bDual_Pattern=true;
							mCalendar = Calendar.getInstance();
							
							if(mCarbo != -1){
								Exec_Set_History(7, mCarbo);
							}
							else if(mGlucose != -1){
								Exec_Set_History(6, mGlucose);
							}
							else{							
								// 이중 패턴 주입 시작
								DanaR_Packet_Bolus_Set_Dual_Bolus req = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
								BTCommUtil.getInstance(mContext).writeBTComm(req);
							}
						}
						else{
							endAction();
						}
					}
					else{
						// 화면 닫기
						endAction();
					}
				}
				else{
					// 화면 닫기
					endAction();
				}
			}
		}
	}
	
	
}
