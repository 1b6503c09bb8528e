/*
 * Runs the home screen's tile grid: it builds the tiles, lets the user reorder or remove added
 * tiles, and turns each tap into a Bluetooth request to the pump or a move to another view. Taps
 * send request packets through the BTCommUtil singleton. Replies arrive in mBtCommListener, which
 * picks a branch from two shared keys: mActionKey for tile flows and mReqKey for the suspend,
 * temporary-basal and basal-profile flows. Popup results come back through mPopupActionListener to
 * popupAction, which sends the next packet. A key must be set before its packet is written, or the
 * reply falls into another branch. The order of the tiles the user added is saved as a JSON array
 * in preferences and read back whenever the grid is rebuilt.
 */
package com.lormenix.anydana.screen.sub;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Cancel_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_On;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Temporary_Basal_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Initial_Screen_Information;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus_Avg;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Today_Delivery_Total;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.addmenu.p_Add_Menu;
import com.lormenix.anydana.popup.bolus.p_Bolus_Calculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.changeprofile.p_ChangeProfile_ConfirmChange;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.popup.temporary.p_Temporary_StartTemporary;
import com.lormenix.anydana.popup.temporary.p_Temporary_StopTemporary;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.cgms.v_Cgms_Graph;
import com.lormenix.anydana.screen.review.v_Review_BolusAverage;
import com.lormenix.anydana.screen.review.v_Review_DailyTotal;
import com.lormenix.anydana.screen.review.v_Review_Glucose;
import com.lormenix.anydana.screen.setting.v_Setting_Basal;
import com.lormenix.anydana.screen.setting.v_Setting_BasalEdit;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.setting.v_Setting_BolusCirCf;
import com.lormenix.anydana.screen.setting.v_Setting_BolusRate;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.anydana.screen.setting.v_Setting_Time;
import com.lormenix.anydana.screen.setting.v_Setting_UserOption;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.CustomGridAdapter;
import com.lormenix.danar.util.ReviewDataSyncUtil;
import com.lormenix.danar.util.SharedAddMenu;
import com.lormenix.danar.util.clsAlert;
import com.lormenix.danar.util.clsCommon;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler below runs on the UI thread, because the Bluetooth callbacks post their work
 * before they touch fields. The only shared flow state is the two key strings and the cached
 * packets below.
 */
public class v_Sub_Main extends BaseSubView implements View.OnClickListener{
	/**
	 * Chooses the tile-flow branch in mBtCommListener and popupAction. It holds a QUICK_MENU_
	 * action or GET_SEL_PROFILE_TYPE. Each tap first resets it to "", and a finished flow sets it
	 * back to "" or null, so a later reply does not match a finished flow.
	 */
	private String mActionKey;
	private FrameLayout mRoot					= null;
	private DynamicGridView mGridView			= null;
	private CustomGridAdapter mGridAdapter		= null;
	
	/**
	 * The pump's active profile, expected to be 0 to 3, used to pick the basal tile icon. It
	 * starts at 0, so the icon for profile 0 shows until the first profile-number reply arrives.
	 */
	private int mNowSelProfileNumber	= 0;
	
	/**
	 * Filled from four successive profile-rate replies in the fallback branch of mBtCommListener,
	 * then handed to v_Setting_Basal.
	 */
	private v_Setting_Basal.vsd_Setting_Basal mBasalViewData		= null;

	/**
	 * Ratio and duration chosen in the start popup. They are read again to build
	 * Set_Temporary_Basal and, after the pump-time reply, to write the local history row.
	 */
	private p_Temporary_StartTemporary.pcd_Temporary_StartTemporary mPcdTemporaryStart = null;
	
	/**
	 * -1 means no carbohydrate value was entered in the calculation popup, and Exec_Set_History
	 * then sends no carbohydrate record.
	 */
	private int mCarbo							= -1;
	/**
	 * -1 means no glucose value was entered. The same check applies to the glucose record.
	 */
	private int mGlucose						= -1;
	/**
	 * Shared timestamp for the carbohydrate and glucose history records of one bolus. It is set
	 * when the step popup is confirmed, so both records carry the same time.
	 */
	private Calendar mCalendar					= null;
	/**
	 * Type of the last history record sent (7 carbohydrate, 6 glucose). It tells the save-reply
	 * handler which step comes next.
	 */
	private int mHistoryType					= 0;

	/**
	 * Created on the profile-number reply of QUICK_MENU_20 and completed from the basal-rate reply
	 * before the edit view opens.
	 */
	private v_Setting_BasalEdit.vsd_Setting_BasalEdit mQUICK_MENU_20_BasalEditViewData = null;
	/**
	 * The first reply in the QUICK_MENU_01 chain. It supplies the values for the bolus calculation
	 * popup.
	 */
	private DanaR_Packet_Bolus_Get_Calculation_Information mQUICK_MENU_01_CalInfoPacket = null;
	/**
	 * The second reply in that chain. It supplies the maximum and the increment for the
	 * calculation and step popups.
	 */
	private DanaR_Packet_Bolus_Get_Step_Bolus_Information mQUICK_MENU_01_StepInfoPacket = null;
	/**
	 * Holds the currently active profile number with its rates. The change-confirmation popup
	 * shows it as the previous data.
	 */
	private DanaR_Packet_Basal_Set_Profile_Basal_Rate mQUICK_MENU_16_PrevData = null;
	/**
	 * Both QUICK_MENU_04 packets must be present before the bolus rate setting view opens. They
	 * are cleared on each tap so that only fresh replies count.
	 */
	private DanaR_Packet_Bolus_Get_Step_Bolus_Information mQUICK_MENU_04_StepBolusInfoPacket = null;
	private DanaR_Packet_Bolus_Get_Bolus_Rate mQUICK_MENU_04_BolusRatePacket = null;
	/**
	 * Bolus amount taken from the calculation popup and then replaced by the amount confirmed in
	 * the step popup.
	 */
	private int mQUICK_MENU_01_Bolus = 0;
	/**
	 * Delivery speed confirmed in the step popup. It is sent with the amount in
	 * Set_Step_Bolus_Start.
	 */
	private int mQUICK_MENU_01_Speed;
	/**
	 * The one-shot listener of the sensor-setting flow. It is kept in a field so a second tap or
	 * hideView can unregister it.
	 */
	private BTCommUtil.onBTCommListener mCgmsSettingListener = null;
	/**
	 * Inflates the layout and fills the whole view with it. It then sets up the grid adapter and
	 * its listeners; the item data itself is loaded later by onUpdateUI.
	 */
	public v_Sub_Main(BaseActivity mActivity, _RootView mParentView, v_Main mMainView) {
		super(mActivity, mParentView, mMainView);
		
		View view = View.inflate(mActivity, R.layout.layout_sub_main, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		mRoot		= (FrameLayout) view.findViewById(R.id.lay_rootview);
		// A click listener makes the root clickable, so taps on empty space are absorbed here,
		// where onClick does nothing. The click sound is turned off for these taps.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);
		
		mGridView = (DynamicGridView)findViewById(R.id.gridview);
		mGridAdapter = new CustomGridAdapter(mContext);
		mGridAdapter.setDelNotShowIndex(6);
		mGridView.clearNotMoveItemIndex();
		// Positions marked here are protected: the long-click handler returns early for them, so
		// they never start a drag.
		mGridView.setNotMoveItemIndex(0,5);
		mGridView.setAdapter(mGridAdapter);
		
		// The listeners need the grid and adapter that were just created, so they are wired last.
		setGridListner();
	}
	
	/**
	 * Wires long-press, edit-mode change, delete and tap handling. Together these keep the Add
	 * Menu tile at the end outside edit mode only, and save the order when editing ends.
	 */
	private void setGridListner(){
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on a protected tile or on Add Menu is consumed without entering
				// edit mode.
				if(mGridView.isNotMoveItemIndex(position) || CommonUtil.stringEquals(mGridAdapter.getItem(position).getM_sAction(), "ADD MENU") ){
					return true;
				}
				
				//add menu Check
				clsAdd_Menu_Item data = mGridAdapter.getItem(mGridAdapter.getCount()-1);
				if(data!= null && CommonUtil.stringEquals(data.getM_sAction(), "ADD MENU")){
					mGridAdapter.remove(data);
				}
				
				mGridView.startEditMode(position);
				return true;
			}	
		});
		
		// Leaving edit mode saves the new order and rebuilds the grid. Entering it removes the Add
		// Menu tile, in case the mode was entered some other way than a long press.
		mGridView.setOnEditModeChangeListener(new DynamicGridView.OnEditModeChangeListener(){
			@Override
			public void onEditModeChanged(boolean editMode) {
				if(!editMode){
					// The main view's top-left element is transparent outside edit mode and opaque
					// inside it.
					mMainView.setTopLeftAlpha(0.0f);
		        	try{
		        		// Only user-added tiles are saved: actions containing QUICK_MENU_, or
		        		// exactly CGMS_MONITOR. Default tiles and Add Menu are rebuilt by
		        		// Exec_Get_Menu_Items. For example, with the defaults followed by
		        		// QUICK_MENU_03 and CGMS_MONITOR, a two-element array is stored, in that
		        		// order.
		        		JSONArray arr = new JSONArray();
		        		List<Object> itemList = mGridAdapter.getItems();
		        		if(itemList != null && itemList.size() > 0) {
		        			Iterator it = itemList.iterator();
		        			while(it.hasNext()){
		        				Object item = it.next();
		        				if(item == null) continue;
		        				if(item instanceof clsAdd_Menu_Item){
		        					if( ((clsAdd_Menu_Item)item).getM_sAction().indexOf("QUICK_MENU_") !=  -1){
			        					arr.put(((clsAdd_Menu_Item)item).Exec_Get_Dictionary());
		        					}else if( ((clsAdd_Menu_Item)item).getM_sAction().equals("CGMS_MONITOR")){
	        							arr.put(((clsAdd_Menu_Item)item).Exec_Get_Dictionary());
		        					}
		        				}
		        			}
		        		}
		        		// Exec_Get_Menu_Items reads this key. The rebuild that follows appends Add
		        		// Menu again when needed and reapplies the basal icon. Any exception skips
		        		// both steps silently, and the stored value stays as it was.
		        		PrefUtil.getInstance(mActivity).put("PREF_KEY_SEL_QUICK_MENU", arr.toString());
		        		Exec_Set_Colletion_View_Data();
	        		}catch(Exception e){}
				}else{
					mMainView.setTopLeftAlpha(1.0f);
					clsAdd_Menu_Item data = mGridAdapter.getItem(mGridAdapter.getCount()-1);
					if(data!= null && CommonUtil.stringEquals(data.getM_sAction(), "ADD MENU")){
						mGridAdapter.remove(data);
					}
				}
				
				// The adapter is told the mode on both paths, so delete buttons appear and
				// disappear together with the drag mode.
				mGridAdapter.setEditMode(editMode);
				mGridAdapter.notifyDataSetChanged();
			}
		});
		
		// Removes a tile when its delete button is pressed, then keeps the Add Menu invariant and
		// ends editing once no added tiles remain.
		mGridAdapter.setOnDelItemClickListener(new CustomGridAdapter.OnDelItemClickListener(){
			@Override
			public void onDelItemClick(clsAdd_Menu_Item data) {
				if(data != null){
					mGridAdapter.remove(data);
					
					// Outside edit mode the grid must end with Add Menu, so it is appended unless
					// the last item already is one.
					if(!mGridView.isEditMode()){
						clsAdd_Menu_Item addData = mGridAdapter.getItem(mGridAdapter.getCount()-1);
						if(addData != null && !CommonUtil.stringEquals(addData.getM_sAction(), "ADD MENU")){
							mGridAdapter.add(new clsAdd_Menu_Item("Add Menu", "menu_add",  R.string.str_086, R.string.str_086, false, "ADD MENU"));
						}
					}
					
					mGridAdapter.notifyDataSetChanged();
					
					// In edit mode Add Menu is absent, so a count equal to the default count means
					// every added tile is gone. For example, 6 defaults plus 1 added tile is 7;
					// after one delete 6 <= 6, and edit mode stops.
					if(mGridAdapter.getCount() <= SharedAddMenu.Exec_Get_Main_Menu_Default_Items(mContext).size()){
						mGridView.stopEditMode();
					}
				}
			}
		});
		
		// A tap hands the tapped item to the action dispatcher. This listener does not check edit
		// mode itself.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Exec_Collection_View_Item_Action(mGridAdapter.getItem(position));
			}
		});
	}
	
	@Override
	public void initView() {
		onUpdateUI();
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
	}
	
	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
		Exec_Set_Colletion_View_Data();
		topInfoChange();
	}
	
	@Override
	public void onAnimationStart() {
		super.onAnimationStart();
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mActionKey = "GET_SEL_PROFILE_TYPE";
				DanaR_Packet_Basal_Get_Profile_Number tPacket = new DanaR_Packet_Basal_Get_Profile_Number();
				BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
			}
		}, 250);
	}
	
	@Override
	public void hideView() {
		mReqKey =null;
		BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
		if(mCgmsSettingListener != null){
			BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsSettingListener);
			mCgmsSettingListener = null;
		}
		super.hideView();
	}
	
	@Override
	public boolean onBackPressed() {
		if(mGridView.isEditMode()){
			mGridView.stopEditMode();
			return true;
		}
		return false;
	}

	@Override
	public String getTopTitle() {
		return null;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/*###############################################################
	 * DYNAMIC GRID
	 ###############################################################*/
	private void Exec_Set_Colletion_View_Data() {
		mGridAdapter.setItems(Exec_Get_Menu_Items());
		Exec_Set_Basal_Icon(mNowSelProfileNumber);	
	}
	
	/**
	 * Builds the list as the defaults, then the saved added tiles in saved order, then Add Menu if
	 * more tiles can still be added. An empty or malformed preference throws, which is swallowed;
	 * entries parsed before the failure are kept.
	 */
	private ArrayList<clsAdd_Menu_Item> Exec_Get_Menu_Items(){
		ArrayList<clsAdd_Menu_Item> items = new ArrayList<clsAdd_Menu_Item>();
    	items.addAll(SharedAddMenu.Exec_Get_Main_Menu_Default_Items(mContext));
    	String tJsonString = PrefUtil.getInstance(mActivity).getString("PREF_KEY_SEL_QUICK_MENU","");
    	int count = 0;
    	try {
			JSONArray jsonArry = new JSONArray(tJsonString);
			int size = jsonArry.length();
			for(int i =0; i < size; i++){
				JSONObject json =  jsonArry.getJSONObject(i);
				items.add(new clsAdd_Menu_Item(json));
				count++;
			}
		} catch (Exception e) {}
    	
    	// Add Menu is shown only while the saved count differs from the number of possible items.
    	// For example, with 5 possible items and 2 saved, the tile is appended; with 5 saved it is
    	// not.
    	if(SharedAddMenu.Exec_Get_Main_Menu_Check_Possible_Items(mContext).size() != count)
    		items.add(new clsAdd_Menu_Item("Add Menu", "menu_add",  R.string.str_086, R.string.str_086, false, "ADD MENU"));
    	
    	return items;
	}
	
	/**
	 * Maps profile 0 to 3 to icons menu_05_a to menu_05_d. Any other value leaves imgName empty,
	 * and the tile is left unchanged. Only the first item whose key is "Basal" is updated.
	 */
	private void Exec_Set_Basal_Icon(int type){
		String imgName = "";
		if(type == 0) imgName = "menu_05_a";
		else if(type == 1) imgName = "menu_05_b";
		else if(type == 2) imgName = "menu_05_c";
		else if(type == 3) imgName = "menu_05_d";
		
		for(int i=0; i < mGridAdapter.getCount(); i++){
			clsAdd_Menu_Item data = mGridAdapter.getItem(i);
			if(data.getM_sItem_Key().equals("Basal")){
				if(!imgName.equals("")){
					data.setM_sImageName(imgName);
					mGridAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Dispatches a tapped tile. Most pump requests are written only after the progress animation
	 * ends; the matching key is set first so mBtCommListener can route the reply.
	 */
	private void Exec_Collection_View_Item_Action(clsAdd_Menu_Item data){
		// Clearing the tile key first stops a reply from an older flow from matching a QUICK_MENU_
		// branch while this tap's flow runs.
		mActionKey = "";
		
		if(data.getM_sAction().equals("BOLUS")){  //BOLUS Action------------------------------------------------------------------
			// The bolus tile changes the sub view directly and sends no request.
			mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);		
		}else if(data.getM_sAction().equals("TEMPORARY BASAL")){ //Temporary Basal Action-----------------------------------------
			// The key is set before the request, so the Temporary_Basal_State reply reaches the
			// temporary-basal branch.
			mReqKey = "TEMPORARY BASAL";
			mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					DanaR_Packet_Basal_Temporary_Basal_State tPacket = new DanaR_Packet_Basal_Temporary_Basal_State();
					BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
				}
			});
		}else if(data.getM_sAction().equals("SUSPEND")){  //Suspend Action-----------------------------------------
			// The Initial_Screen_Information reply is used here for its status bit 0, which
			// selects the suspend-on or suspend-off popup.
			mReqKey = "SUSPEND";
			mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					DanaR_Packet_Review_Initial_Screen_Information tPacket = new DanaR_Packet_Review_Initial_Screen_Information();
					BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
				}
			});
		}else if(data.getM_sAction().equals("REVIEW")){  //Review Action---------------------------------------------------------------
			// Review data is synced first. The review view opens 750 ms after the sync completes,
			// whether or not the sync succeeded.
			ReviewDataSyncUtil.getInstance(mContext).setmParentsView(mParentView);
			ReviewDataSyncUtil.getInstance(mContext).
			startSync(new ReviewDataSyncUtil.OnReviewDataSyncComplete() {
				@Override
				public void onReviewDataSyncComplete(boolean success) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							mParentView.addVisibleView(Const.ChildViewKey.v_Review, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
						}
					}, 750);
				}
			});
		} else if(data.getM_sAction().equals("BASAL")){ //Profile Action----------------------------------------------------------------
			// No key is set here. mActionKey is "", so the profile-number reply falls to the final
			// branch of mBtCommListener, which reads all four profiles, provided mReqKey matches
			// neither the SUSPEND nor the TEMPORARY BASAL branch at that moment.
			mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					DanaR_Packet_Basal_Get_Profile_Number tPacket = new DanaR_Packet_Basal_Get_Profile_Number();
					BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
				}
			});
		} else if(data.getM_sAction().equals("DISCONNECT")){ //DISCONNECT Action-----------------------------------------------------------
			// The actual disconnect happens in popupAction, and only after the user confirms.
			p_OkCancel.showPopup(mActivity, mParentView, "DISCONNECT", mPopupActionListener, mContext.getString(R.string.str_138));
		}else if(data.getM_sAction().equals("ADD MENU")){  //ADD MENU Action-----------------------------------------------------------------
			p_Add_Menu.showPopup(mActivity, mParentView, "ADD_MENU", mPopupActionListener);
		}else if(data.getM_sAction().equals("CGMS_MONITOR")){  //CGMS Action-----------------------------------------------------------------
			// When the CGM preference is on, the data is synced, the CGMS listener is added and
			// user options are requested for the glucose unit. Otherwise the user is offered the
			// sensor settings.
			if(PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_POCTECH_USE")){
				//Graph View
				ReviewDataSyncUtil.getInstance(mContext).setmParentsView(mParentView);
				ReviewDataSyncUtil.getInstance(mContext).
				startSync(new ReviewDataSyncUtil.OnReviewDataSyncComplete() {
					@Override
					public void onReviewDataSyncComplete(boolean success) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								mReqKey = "CGMS";
								BTCommUtil.getInstance(mContext).addBTCommListener(mCgmsBtCommListener);
								DanaR_Packet_Option_Get_User_Option tPacket = new DanaR_Packet_Option_Get_User_Option();
								BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
							}
						}, 750);
					}
				});
				
			}else{
				p_OkCancel.showPopup(mActivity, mParentView, "REQ_CGMS_SETTING", new BasePopup.onPopupActionListener() {
					@Override
					public void onPopupAction(int result, Object arg) {
						if(result == 1){
							//CGMS - Setting----------------------------------------------------------------------------------
							mReqKey = "CGMS_SETTING";
							DanaR_Packet_Option_Get_User_Option tPacket = new DanaR_Packet_Option_Get_User_Option();
							// Removes any listener left from an earlier tap, so at most one
							// sensor-setting listener is registered at a time.
							if(mCgmsSettingListener != null) BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsSettingListener);
							BTCommUtil.getInstance(mContext).addBTCommListener(new BTCommUtil.onBTCommListener() {
								// The Runnable below cannot use this to reach the listener, so the
								// listener stores itself here. The initializer block also
								// publishes it to the field so hideView can remove it.
								private BTCommUtil.onBTCommListener mSelf = this;
								{ mCgmsSettingListener = this; }
								@Override
								public void onBTResponseData(final DanaR_Packet_Base packet) {
									post(new Runnable() {
										@Override
										public void run() {
											// Acts only while mReqKey is CGMS_SETTING. It clears
											// the key and unregisters itself, so later user-option
											// replies, such as those for QUICK_MENU_11 or 22, do
											// not open the sensor view again.
											if(packet != null && packet.isResponse() && packet instanceof DanaR_Packet_Option_Get_User_Option && CommonUtil.stringEquals(mReqKey, "CGMS_SETTING")){
												mReqKey = null;
												BTCommUtil.getInstance(mContext).removeBTCommListener(mSelf);
												DanaR_Packet_Option_Get_User_Option tPacket = (DanaR_Packet_Option_Get_User_Option)packet;
							
												v_Setting_Sensor.vsd_Setting_Sensor tViewData = new v_Setting_Sensor.vsd_Setting_Sensor(tPacket);
												mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Sensor, tViewData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
											}
										}
									});
								}
								
								@Override
								public void onBTConnect(boolean isConnecting, boolean isConnectingLoading,
										boolean isSuspend, boolean isConnectFail,
										BluetoothDevice device, boolean isSCO) {

								}
							});
							
							
							// Written after the listener is registered, so the reply cannot arrive
							// before something is listening for it.
							BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
						}
					}
				}, mContext.getString(R.string.str_256));
			}
			
		}else if(data.getM_sAction().indexOf("QUICK_MENU_") != -1){
			// QUICK_MENU_ tiles route by mActionKey, which both the reply listener and popupAction
			// read.
			mActionKey = data.getM_sAction();
			if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_01")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						// Clears the values of the previous bolus, so a new bolus does not record
						// stale carbohydrate or glucose entries.
						mCarbo				= -1;
						mGlucose			= -1;
						mCalendar			= null;
						DanaR_Packet_Bolus_Get_Calculation_Information tPacket = new DanaR_Packet_Bolus_Get_Calculation_Information();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_02")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Bolus_Get_Bolus_Option tPacket = new DanaR_Packet_Bolus_Get_Bolus_Option();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_03")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Bolus_Get_CIR_CF_Array tPacket = new DanaR_Packet_Bolus_Get_CIR_CF_Array();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_04")){
				// Both packets are cleared, so the readiness check waits for this tap's two
				// replies.
				mQUICK_MENU_04_StepBolusInfoPacket = null;
				mQUICK_MENU_04_BolusRatePacket = null;
				
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Bolus_Get_Step_Bolus_Information tPacket = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_05")
					|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_07") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_08")
					|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_09") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_10")
					|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_11") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_12")
					|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_13") ||
					CommonUtil.stringEquals(mActionKey, "QUICK_MENU_14")  ||
					CommonUtil.stringEquals(mActionKey, "QUICK_MENU_15") 
			){
						// Review tiles sync first. mActionKey is read when the delayed Runnable
						// runs, not at tap time. QUICK_MENU_07 and 11 send a request whose reply
						// opens the view; the others open a view directly.
						ReviewDataSyncUtil.getInstance(mContext).setmParentsView(mParentView);
						ReviewDataSyncUtil.getInstance(mContext).
						startSync(new ReviewDataSyncUtil.OnReviewDataSyncComplete() {
							@Override
							public void onReviewDataSyncComplete(boolean success) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_05")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Bolus, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_07")){
											DanaR_Packet_Review_Get_Today_Delivery_Total tPacket = new DanaR_Packet_Review_Get_Today_Delivery_Total();
											BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_08")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Refill, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_09")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Prime, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_10")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Carbohydrate, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_11")){
											DanaR_Packet_Option_Get_User_Option tPacket = new DanaR_Packet_Option_Get_User_Option();
											BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_12")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_AlarmCode, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_13")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Suspend, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_14")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_TemporaryBasal, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_15")){
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_Basal, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}
									}
								}, 750);
							}
						});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_06")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Review_Bolus_Avg tPacket = new DanaR_Packet_Review_Bolus_Avg();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_16") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_17")
				|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_18") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_19")){
				// Profile switch tiles 16 to 19 target profiles 0 to 3. The flow starts by reading
				// which profile is active.
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Basal_Get_Profile_Number tPacket = new DanaR_Packet_Basal_Get_Profile_Number();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_20")){
				// Basal edit starts with the profile number. The basal-rate reply then completes
				// the view data.
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						DanaR_Packet_Basal_Get_Profile_Number tPacket = new DanaR_Packet_Basal_Get_Profile_Number();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_21")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						// The pump-time reply opens the time setting view.
						DanaR_Packet_Option_Get_Pump_Time tPacket = new DanaR_Packet_Option_Get_Pump_Time();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_22")){
				mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						// The user-option reply opens the user option setting view. The same
						// packet type is also used by QUICK_MENU_11 and both CGMS flows, told
						// apart by the keys.
						DanaR_Packet_Option_Get_User_Option tPacket = new DanaR_Packet_Option_Get_User_Option();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}
				});
			}
		}
	}
	
	
	/*###############################################################
	 * CGMS Bluetooth Communication Listener
	 ###############################################################*/
	private BTCommUtil.onBTCommListener mCgmsBtCommListener = new BTCommUtil.onBTCommListener() {
		
		@Override
		public void onBTResponseData(final DanaR_Packet_Base packet) {
			post(new Runnable() {
				@Override
				public void run() {
					try{
						// Replies are ignored unless mReqKey is still CGMS, so a cleared or
						// changed flow opens no graph.
						if(packet != null && packet.isResponse() && CommonUtil.stringEquals(mReqKey, "CGMS")){
							if(packet instanceof DanaR_Packet_Option_Get_User_Option){
								mReqKey = null;
								BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsBtCommListener);
								DanaR_Packet_Option_Get_User_Option tPacket = (DanaR_Packet_Option_Get_User_Option)packet;
								//Show Graph
								v_Cgms_Graph.vsd_Cgms_Graph data = new v_Cgms_Graph.vsd_Cgms_Graph(tPacket.getGlucoseUnit());
								// Only the glucose unit from the reply is passed to the graph,
								// which slides in from below.
								mParentView.addVisibleView(Const.ChildViewKey.v_Cgms_Graph, data, null, BaseView.ANIMATION_STATE_VISIBLE.IN_UP, null);
							}
						}
					}catch(Exception e){
						 // Exceptions are printed and swallowed, so one bad reply does not break
						 // the UI thread's message handling.
						 e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onBTConnect(boolean isConnecting, boolean isConnectingLoading,
				boolean isSuspend, boolean isConnectFail, BluetoothDevice device,
				boolean isSCO) {

		}
	};
	
	/*###############################################################
	 * DanaR Bluetooth Communication Listener
	 ###############################################################*/
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener(){
		@Override
		public void onBTResponseData(final DanaR_Packet_Base packet) {
			post(new Runnable() {
				@Override
				public void run() {
					// Covered by another screen (v_Main gone): its replies, e.g. a settings screen's
					// profile number, start no flow here. onAnimationStart listens again when shown.
					if(!isShown()) return;
					if(packet != null && packet.isResponse()){
						// Status bit 0 selects the suspend tile's "on" icon. Bit 1 is read below
						// for the bolus block.
						if(packet instanceof DanaR_Packet_Review_Initial_Screen_Information){
							DanaR_Packet_Review_Initial_Screen_Information tPacket = (DanaR_Packet_Review_Initial_Screen_Information) packet;
							String tSuspendImgName = "menu_03";
							// "Suspend" unless the app language is "de". In that case the Suspend
							// tile gets a title resource that differs between the two states.
							int tSuspendTitleRes = R.string.str_017;
							
							//보류중인 인슐린 검사
							boolean bMedKey = (tPacket.getStatus() & (1 << 0)) == (1 << 0);
	
							//med key on
							if(bMedKey){
								tSuspendImgName ="menu_03_on";
								
								String str = clsCommon.getLanguage(mContext);
								Log.e(TAG,"language = "+str);
								if(!str.equals("")){
									if(str.equals("de")){
										tSuspendTitleRes =R.string.str_726;
									}
								}
							}else{
								tSuspendImgName ="menu_03";	
								
								String str = clsCommon.getLanguage(mContext);
								Log.e(TAG,"language = "+str);
								if(!str.equals("")){
									if(str.equals("de")){
										tSuspendTitleRes =R.string.str_017;
									}
								}
							}
								
							//block Check
							boolean b = (tPacket.getStatus()& (1<<1))==(1<<1) || tPacket.getDailyDeliveryRate() >= tPacket.getDailyMaxRate();
							String tBolusImgName = b?"menu_01_block" : "menu_01";
							String tBolusCalculationImgName = b ? "bolus_menu_02_block" : "bolus_menu_02";
							
							mParentView.setBolusBlock(b);
							
							// Unlike Exec_Set_Basal_Icon, the loop does not stop early, so every
							// tile with a matching key is updated.
							for(int i=0; i < mGridAdapter.getCount(); i++){
								clsAdd_Menu_Item data = mGridAdapter.getItem(i);
								if(data.getM_sItem_Key().equals("Suspend")){
									data.setM_sImageName(tSuspendImgName);
									data.setM_sTitle_Id(tSuspendTitleRes);
									mGridAdapter.notifyDataSetChanged();
								}else if(data.getM_sItem_Key().equals("Bolus")){
									data.setM_sImageName(tBolusImgName);
									mGridAdapter.notifyDataSetChanged();
								}else if(data.getM_sItem_Key().equals("Bolus Calculation")){
									data.setM_sImageName(tBolusCalculationImgName);
									mGridAdapter.notifyDataSetChanged();
								}
							}
						}
						
						// Uses the profile number to mark the selected profile in the adapter and
						// to set the basal icon. Clearing the key keeps later profile-number
						// replies from landing here.
						if(CommonUtil.stringEquals(mActionKey, "GET_SEL_PROFILE_TYPE")){
							if(packet instanceof  DanaR_Packet_Basal_Get_Profile_Number){
								mGridAdapter.setSelProfileType(((DanaR_Packet_Basal_Get_Profile_Number)packet).getProfileNumber());
								mActionKey = "";
								mNowSelProfileNumber = ((DanaR_Packet_Basal_Get_Profile_Number)packet).getProfileNumber();
								Exec_Set_Basal_Icon(mNowSelProfileNumber);
							}
						}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_01")){ // bolus Action $$$$$$$$$$$$$$$$$$$
							if(packet instanceof DanaR_Packet_Bolus_Get_Calculation_Information){
									DanaR_Packet_Bolus_Get_Calculation_Information tPacket = (DanaR_Packet_Bolus_Get_Calculation_Information)packet;
									mQUICK_MENU_01_CalInfoPacket = tPacket;
									// The step info is requested next. The return skips every
									// later branch for this reply.
									DanaR_Packet_Bolus_Get_Step_Bolus_Information tStepInfo = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
									BTCommUtil.getInstance(mContext).writeBTComm(tStepInfo);
									return;
								}else if(packet instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
									final DanaR_Packet_Bolus_Get_Step_Bolus_Information tPacket = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)packet;
									mQUICK_MENU_01_StepInfoPacket = tPacket;
									
									//Show Bolus Calculation Popup
									if(mQUICK_MENU_01_CalInfoPacket != null){
										mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
											@Override
											public void onAnimationEnd() {
												DanaR_Packet_Bolus_Get_Calculation_Information tCalInfo = mQUICK_MENU_01_CalInfoPacket;
												p_Bolus_Calculation.showPopup(mActivity, mParentView, "BOLUS_CALCULATION", mPopupActionListener,
														tCalInfo.getCurrentBG(), tCalInfo.getCarbohydrate(), tCalInfo.getTargetBG(), tCalInfo.getCir(), tCalInfo.getCf(), tCalInfo.getActiveInsulin(), tCalInfo.getGlucoseUnit(),
														tPacket.getBolusMax(), tPacket.getBolusIncrement());
											}
										});
									}
									return;
								}else if(packet instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
									final DanaR_Packet_Bolus_Get_Bolus_Option tPacket = (DanaR_Packet_Bolus_Get_Bolus_Option)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											// With extended bolus option 1, the flow moves to the
											// step 2 view with the amount, carbohydrate and
											// glucose. Otherwise the step popup asks for amount
											// and speed.
											if( tPacket.getExtendedBolusOptionOnOff() == 1){
												//Show Step 2
												v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2 tData = new v_Sub_Bolus_Step2.vsd_Sub_Bolus_Step2(mQUICK_MENU_01_Bolus , mCarbo, mGlucose, true);
												mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step2, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);
											}else{
												//Show Bolus Step Popup
												p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mQUICK_MENU_01_Bolus, mQUICK_MENU_01_StepInfoPacket.getBolusMax(),mQUICK_MENU_01_StepInfoPacket.getBolusIncrement(), -1);
											}
										}
									});
								}else if(packet instanceof DanaR_Packet_Etc_Set_History_Save){
									DanaR_Packet_Etc_Set_History_Save tPacket = (DanaR_Packet_Etc_Set_History_Save)packet;
									// Error 0 continues the chain. After the carbohydrate record
									// (7), a glucose record follows if one was entered, otherwise
									// the bolus starts. After the glucose record (6), the bolus
									// starts. For example, carbohydrate 50 and glucose 120 give
									// record 7, then record 6, then the start. Any non-zero error
									// ends the flow without starting a bolus.
									if(tPacket.getError() == 0){
										if(mHistoryType == 7){
											if(mGlucose != -1){
												Log.d(TAG, "Glucose = "+mGlucose);
												//Set Glucose Insert
												Exec_Set_History(6, mGlucose);
												return;
											}else{
												DanaR_Packet_Bolus_Set_Step_Bolus_Start tSetBolusPacket = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mQUICK_MENU_01_Bolus,mQUICK_MENU_01_Speed);
									   			BTCommUtil.getInstance(mContext).writeBTComm(tSetBolusPacket); 
											}
										}else if(mHistoryType == 6){
											DanaR_Packet_Bolus_Set_Step_Bolus_Start tSetBolusPacket = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mQUICK_MENU_01_Bolus,mQUICK_MENU_01_Speed);
								   			BTCommUtil.getInstance(mContext).writeBTComm(tSetBolusPacket); 
										}
									}else{
										mReqKey = null;
									}
								}else if(packet instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start){
									DanaR_Packet_Bolus_Set_Step_Bolus_Start tPacket = (DanaR_Packet_Bolus_Set_Step_Bolus_Start)packet;
									// Status 0 opens step 3. The statuses 0x10, 0x20 and 0x40 each
									// show their own message, and any other value shows a general
									// one. All non-zero statuses return to the main view.
									if(tPacket.getStatus() == 0){
										//Success Show Bolus Step 3
										v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3 tData = new v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3(-1, mQUICK_MENU_01_Bolus,mQUICK_MENU_01_Speed, false);
										mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step3, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);
									}else if(tPacket.getStatus() == 0x10){
										clsAlert.Exec_Alert(mContext, null,mContext.getString(R.string.str_101), null);
										goMainView();
									}else if(tPacket.getStatus() == 0x20){
										clsAlert.Exec_Alert(mContext, null,mContext.getString(R.string.str_104), null);
										goMainView();
									}else if(tPacket.getStatus() == 0x40){
										clsAlert.Exec_Alert(mContext, null,mContext.getString(R.string.str_105), null);
										goMainView();
									}else {
										clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
										goMainView();
									}
								}
							}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_02")){ // bolus Action $$$$$$$$$$$$$$$$$$$
								// A single reply is enough. The view opens only after the progress
								// overlay has finished hiding.
								if(packet instanceof DanaR_Packet_Bolus_Get_Bolus_Option){
									final DanaR_Packet_Bolus_Get_Bolus_Option tPacket = (DanaR_Packet_Bolus_Get_Bolus_Option)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											v_Setting_Bolus.vsd_Setting_Bolus tData = new v_Setting_Bolus.vsd_Setting_Bolus(tPacket);
											mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Bolus, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}
									});
								}
							}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_03")){ // bolus Action $$$$$$$$$$$$$$$$$$$
								if(packet instanceof DanaR_Packet_Bolus_Get_CIR_CF_Array){
									final DanaR_Packet_Bolus_Get_CIR_CF_Array tPacket = (DanaR_Packet_Bolus_Get_CIR_CF_Array)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											v_Setting_BolusCirCf.vsd_Setting_BolusCirCf tData  = new v_Setting_BolusCirCf.vsd_Setting_BolusCirCf(tPacket);
											mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BolusCirCf, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}
									});
								}
							}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_04")){ // bolus Action $$$$$$$$$$$$$$$$$$$
								// Step-bolus information comes first and triggers the bolus-rate
								// request. The view opens once both packets are stored.
								if(packet instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information){
									mQUICK_MENU_04_StepBolusInfoPacket = (DanaR_Packet_Bolus_Get_Step_Bolus_Information)packet;
									DanaR_Packet_Bolus_Get_Bolus_Rate tPacket = new  DanaR_Packet_Bolus_Get_Bolus_Rate();
									BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
								}else if(packet instanceof DanaR_Packet_Bolus_Get_Bolus_Rate){
									mQUICK_MENU_04_BolusRatePacket = (DanaR_Packet_Bolus_Get_Bolus_Rate) packet;
									if(mQUICK_MENU_04_StepBolusInfoPacket != null && mQUICK_MENU_04_BolusRatePacket != null){
										mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
											@Override
											public void onAnimationEnd() {
												v_Setting_BolusRate.vsd_Setting_BolusRate tData  = new v_Setting_BolusRate.vsd_Setting_BolusRate(mQUICK_MENU_04_StepBolusInfoPacket, mQUICK_MENU_04_BolusRatePacket);
												mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BolusRate, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
											}
										});
									}
								}
								
							}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_06")){ // bolus Action $$$$$$$$$$$$$$$$$$$
								if(packet instanceof DanaR_Packet_Review_Bolus_Avg){
									final DanaR_Packet_Review_Bolus_Avg tPacket = (DanaR_Packet_Review_Bolus_Avg)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											v_Review_BolusAverage.vsd_Review_BolusAverage tData  = new v_Review_BolusAverage.vsd_Review_BolusAverage(tPacket);
											mParentView.addVisibleView(Const.ChildViewKey.v_Review_BolusAverage, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}
									});
								}
							}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_07")){
								// These views open without hideBTProgress, because this request
								// was sent after the review sync rather than under a progress
								// overlay shown here.
								if(packet instanceof DanaR_Packet_Review_Get_Today_Delivery_Total){
									DanaR_Packet_Review_Get_Today_Delivery_Total tPacket = (DanaR_Packet_Review_Get_Today_Delivery_Total)packet;
									v_Review_DailyTotal.vsd_Review_DailyTotal tData  = new v_Review_DailyTotal.vsd_Review_DailyTotal(tPacket);
									mParentView.addVisibleView(Const.ChildViewKey.v_Review_DailyTotal, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
								}
							}else if (CommonUtil.stringEquals(mActionKey, "QUICK_MENU_11")) {
								if (packet instanceof DanaR_Packet_Option_Get_User_Option) {
									DanaR_Packet_Option_Get_User_Option tPacket = (DanaR_Packet_Option_Get_User_Option) packet;
									v_Review_Glucose.vsd_Review_Glucose tData = new v_Review_Glucose.vsd_Review_Glucose(tPacket);
									mParentView.addVisibleView(Const.ChildViewKey.v_Review_Glucose, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
								}
							} else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_16") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_17")
									|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_18") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_19")){
								// Maps the tile to its target profile: 16 gives 0, 17 gives 1, 18
								// gives 2, and any other (19) gives 3.
								int profile = CommonUtil.stringEquals(mActionKey, "QUICK_MENU_16")?0 : CommonUtil.stringEquals(mActionKey, "QUICK_MENU_17") ? 1: CommonUtil.stringEquals(mActionKey, "QUICK_MENU_18")?2:3;
									if(packet instanceof DanaR_Packet_Basal_Get_Profile_Number){
										final int selProfileType = ((DanaR_Packet_Basal_Get_Profile_Number) packet).getProfileNumber();
										// If the target is already active, a toast is shown and
										// the flow ends. Otherwise the active profile number is
										// stored as the previous data, and its rates are requested
										// to complete it.
										if(selProfileType != profile){
											//프로파일 번호가 다를때만 ...
											mQUICK_MENU_16_PrevData = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(selProfileType, null);
											DanaR_Packet_Basal_Get_Basal_Rate tPacket = new DanaR_Packet_Basal_Get_Basal_Rate();
											BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
										}else{
											mActionKey = null;
											mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
												@Override
												public void onAnimationEnd() {
													mActivity.showCenterToast(mContext.getString(R.string.str_349));
												}
											});
										}
									}else if(packet instanceof DanaR_Packet_Basal_Get_Basal_Rate){
											DanaR_Packet_Basal_Get_Basal_Rate tPacket = (DanaR_Packet_Basal_Get_Basal_Rate)packet;
											mQUICK_MENU_16_PrevData.setProfileBasalRate(tPacket.getBasalRate());
											// With the previous rates stored, the target profile's
											// rates are requested so the popup can compare old and
											// new.
											DanaR_Packet_Basal_Get_Profile_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(profile);
											BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
									}else if(packet instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate){
										final DanaR_Packet_Basal_Get_Profile_Basal_Rate tPacket = (DanaR_Packet_Basal_Get_Profile_Basal_Rate)packet;
										final DanaR_Packet_Basal_Set_Profile_Basal_Rate tChangeData = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(profile, tPacket.getProfileBasalRate());
										mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
											@Override
											public void onAnimationEnd() {
												p_ChangeProfile_ConfirmChange.showPopup(mActivity, mParentView, "ChangeProfile", mPopupActionListener, null, true, mQUICK_MENU_16_PrevData, null, tChangeData, false);
											}
										});
									}else if(packet instanceof DanaR_Packet_Basal_Set_Profile_Number){
										// Sent by popupAction after the user confirms the change.
										// The key is cleared whatever the result, and the
										// selection changes only on error 0.
										DanaR_Packet_Basal_Set_Profile_Number tPacket = (DanaR_Packet_Basal_Set_Profile_Number)packet;
										mActionKey = null;
										if(tPacket.getError() == 0 ){
											final int selType = profile;
											//profile Change Success!
											mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
												@Override
												public void onAnimationEnd() {
													mGridAdapter.setSelProfileType(selType);
												}
												
												{
													mNowSelProfileNumber = selType;
													Exec_Set_Basal_Icon(mNowSelProfileNumber);
												}
											});
										}
									}
							}
							else if (CommonUtil.stringEquals(mActionKey, "QUICK_MENU_20")) {
								if (packet instanceof DanaR_Packet_Basal_Get_Profile_Number) {
									final DanaR_Packet_Basal_Get_Profile_Number tPacket = (DanaR_Packet_Basal_Get_Profile_Number) packet;
									
									// The active profile number is passed for both profile
									// arguments. Max, increment and rates are filled from the next
									// reply.
									mQUICK_MENU_20_BasalEditViewData = new v_Setting_BasalEdit.vsd_Setting_BasalEdit(tPacket.getProfileNumber(), tPacket.getProfileNumber(), 0, 0, null);
									
									DanaR_Packet_Basal_Get_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Basal_Rate();
									BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
								}else if (packet instanceof DanaR_Packet_Basal_Get_Basal_Rate) 
								{
									final DanaR_Packet_Basal_Get_Basal_Rate tPacket = (DanaR_Packet_Basal_Get_Basal_Rate) packet;
									
									mQUICK_MENU_20_BasalEditViewData.setmMaxBasal(tPacket.getBasalMax());
									mQUICK_MENU_20_BasalEditViewData.setmIncBasal(tPacket.getBasalIncrement());
									mQUICK_MENU_20_BasalEditViewData.setmBasalRateData(tPacket);
	
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() 
									{
										@Override
										public void onAnimationEnd() 
										{
											mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BasalEdit, mQUICK_MENU_20_BasalEditViewData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
										}
									});
								}
							}else if (CommonUtil.stringEquals(mActionKey, "QUICK_MENU_21")) {
								if (packet instanceof DanaR_Packet_Option_Get_Pump_Time) {
									final DanaR_Packet_Option_Get_Pump_Time tPacket = (DanaR_Packet_Option_Get_Pump_Time) packet;
									
									final v_Setting_Time.vsd_Setting_Time tData = new v_Setting_Time.vsd_Setting_Time(tPacket);
									
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
			    				   		@Override
			    				   		public void onAnimationEnd() {
			    				   			mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Time, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
			    				   		}
			    				   	});
								}
							}else if (CommonUtil.stringEquals(mActionKey, "QUICK_MENU_22")) {
								if (packet instanceof DanaR_Packet_Option_Get_User_Option) {
									final DanaR_Packet_Option_Get_User_Option tPacket = (DanaR_Packet_Option_Get_User_Option) packet;
									
									final v_Setting_UserOption.vsd_Setting_UserOption tData = new v_Setting_UserOption.vsd_Setting_UserOption(tPacket);

									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
			    				   		@Override
			    				   		public void onAnimationEnd() {
			    				   			mParentView.addVisibleView(Const.ChildViewKey.v_Setting_UserOption, tData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
			    				   		}
			    				   	});
								}
							}else if(CommonUtil.stringEquals(mReqKey, "SUSPEND")){ // Suspend ------------------------------------
								if(packet instanceof DanaR_Packet_Review_Initial_Screen_Information){
									//서스팬드 정보 얻어옴
									final DanaR_Packet_Review_Initial_Screen_Information tPacket = (DanaR_Packet_Review_Initial_Screen_Information)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											//서스펜드 동작
											boolean bMedKey = (tPacket.getStatus() & (1 << 0)) == (1 << 0);
											// Bit 0 set offers turning suspend off; clear offers
											// turning it on.
											if(bMedKey){
												p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener, mContext.getString(R.string.str_089), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
											}else{
												p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_ON", mPopupActionListener, mContext.getString(R.string.str_134), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
											}
										}
									});
								}else if(packet instanceof DanaR_Packet_Basal_Set_Suspend_On){
									//Suspend on
									mReqKey = null;
									topInfoChange();
								}else if(packet instanceof DanaR_Packet_Basal_Set_Suspend_Off){
									//Suspend off
									mReqKey = null;
									topInfoChange();
								}
							}else if(CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL") || CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL GET TIME")){ // Temporary Basal $$$$$$$$$$$$$$$$$$$
								if(packet instanceof DanaR_Packet_Basal_Temporary_Basal_State){
									//임시기초 상태 check-----------------------------------------------------
									final DanaR_Packet_Basal_Temporary_Basal_State tPacket = (DanaR_Packet_Basal_Temporary_Basal_State)packet;
									mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
										@Override
										public void onAnimationEnd() {
											if(tPacket.getError() == 0){
												if(tPacket.getTemporaryBasalState() == 0){
													//임시기초 Off상태
													p_Temporary_StartTemporary.showPopup(mActivity, mParentView, "TEMPORARY_BASAL_START", mPopupActionListener);
												}else{
													//임시기초 On 상태
													p_Temporary_StopTemporary.showPopup(mActivity, mParentView, "TEMPORARY_BASAL_STOP", mPopupActionListener, tPacket.getRatio(), tPacket.getDurationHour(), tPacket.getRunningMin());
												}
											}else if(tPacket.getError() == 1){
												mReqKey = "SUSPEND";
												p_OkCancel.showPopup(mActivity, mParentView, "SUSPEND_OFF", mPopupActionListener, mContext.getString(R.string.str_089), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
											}else{
												mReqKey = null;
											}
										}
									});
								}else if(packet instanceof DanaR_Packet_Basal_Set_Temporary_Basal){
									//임시기초 start
									DanaR_Packet_Basal_Set_Temporary_Basal tPacket = (DanaR_Packet_Basal_Set_Temporary_Basal) packet;
									if(tPacket.getError() == 0){
										// After a successful start the pump time is fetched to
										// timestamp the local record. The key moves to the GET
										// TIME stage so the time reply is recognised.
										mReqKey = CommonUtil.stringEquals(mReqKey,"TEMPORARY BASAL")?"TEMPORARY BASAL GET TIME" : mReqKey;
										DanaR_Packet_Option_Get_Pump_Time tSendPacket = new DanaR_Packet_Option_Get_Pump_Time();
										BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
									}else{
										mReqKey = null;
									}
								}else if (CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL GET TIME") && packet instanceof DanaR_Packet_Option_Get_Pump_Time){
									//Pump Time Get
									DanaR_Packet_Option_Get_Pump_Time tPacket = (DanaR_Packet_Option_Get_Pump_Time)packet;
									
									String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
									Calendar calendar = Calendar.getInstance();
									calendar.clear();
									// The pump sends a two-digit year and a 1-based month. A year
									// value y becomes 2000 + y, and a month m becomes Calendar
									// month m - 1. clear() beforehand zeroes the milliseconds.
									calendar.set(2000 + tPacket.getYear(),  // Year
											tPacket.getMonth()-1,  // Month
											tPacket.getDay(),    // Day
											tPacket.getHour(),     // Hour Of Day
											tPacket.getMin(),      // Min
											tPacket.getSec()       // Sec
									);
									
									DBAdapter dbAdapter = new DBAdapter(mContext);
									// The local history row is keyed by the saved device address,
									// with the ratio and duration the user picked in the start
									// popup.
									dbAdapter.INSERT_DANATBSETHISTORY(address, calendar.getTimeInMillis(), mPcdTemporaryStart.getRatio(),mPcdTemporaryStart.getDuration());
									mReqKey = null;
									topInfoChange();
								}else if(packet instanceof DanaR_Packet_Basal_Cancel_Temporary_Basal){
									//임시기초 Cancel
									DanaR_Packet_Basal_Cancel_Temporary_Basal tPacket = (DanaR_Packet_Basal_Cancel_Temporary_Basal) packet;
									// A cancel reply always ends the flow. The top info is
									// refreshed only on error 0.
									mReqKey = null;
									if(tPacket.getError() == 0){
										topInfoChange();
									}
								}   
							}else{ // Profile Basal $$$$$$$$$$$$$$$$$$$
								
								// Fallback: a profile-number reply claimed by no other flow starts
								// reading profiles 0, 1, 2 and 3 in turn. mReqKey steps from
								// basal_rate1 to basal_rate4 to track which reply comes next.
								if(packet instanceof DanaR_Packet_Basal_Get_Profile_Number){
									DanaR_Packet_Basal_Get_Profile_Number tPacket = (DanaR_Packet_Basal_Get_Profile_Number) packet;
									
									mBasalViewData = new v_Setting_Basal.vsd_Setting_Basal(tPacket.getProfileNumber(), null, null, null, null );
									mReqKey = "basal_rate1";
									DanaR_Packet_Basal_Get_Profile_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(0);
									BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
								}else if(packet instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate && mReqKey != null){
									DanaR_Packet_Basal_Get_Profile_Basal_Rate tPacket = (DanaR_Packet_Basal_Get_Profile_Basal_Rate)packet;
									
									if(CommonUtil.stringEquals(mReqKey, "basal_rate1")){
										mBasalViewData.setmBasalRateData1(tPacket);
										
										mReqKey = "basal_rate2";
										DanaR_Packet_Basal_Get_Profile_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(1);
										BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
									}else if(CommonUtil.stringEquals(mReqKey, "basal_rate2")){
										mBasalViewData.setmBasalRateData2(tPacket);
										
										mReqKey = "basal_rate3";
										DanaR_Packet_Basal_Get_Profile_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(2);
										BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
									}else if(CommonUtil.stringEquals(mReqKey, "basal_rate3")){
										mBasalViewData.setmBasalRateData3(tPacket);
										
										mReqKey = "basal_rate4";
										DanaR_Packet_Basal_Get_Profile_Basal_Rate tSendPacket = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(3);
										BTCommUtil.getInstance(mContext).writeBTComm(tSendPacket);
									}else if(CommonUtil.stringEquals(mReqKey, "basal_rate4")){
										mBasalViewData.setmBasalRateData4(tPacket);
										
										// The last profile clears the key and opens the basal
										// setting view with all four rate sets.
										mReqKey = null;
										mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
											@Override
											public void onAnimationEnd() {
												mParentView.addVisibleView(Const.ChildViewKey.v_Setting_Basal, mBasalViewData, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
											}
										});
									}
								}
							}
					}
				}
			});
		}

		@Override
		public void onBTConnect(boolean isConnecting, boolean isConnectingLoading, boolean isSuspend, boolean isConnectFail, BluetoothDevice device,
				boolean isSCO) {
		}
	};
	
	/*###############################################################
	 * Popup Action Listener
	 ###############################################################*/
	private BasePopup.onPopupActionListener mPopupActionListener  = new BasePopup.onPopupActionListener() {
		@Override
		public void onPopupAction(int result, Object arg) {
			if(arg != null && arg instanceof PopupCloseBaseData){
				PopupCloseBaseData data = (PopupCloseBaseData)arg;
				popupAction(result, data.getPopupId(), data);
			}else{
				mReqKey = null;
			}
		}
	};
	
	
	/**
	 * Sends one history record stamped with mCalendar, creating it from the current time if it is
	 * null. mHistoryType is stored before the -1 check, so it is updated even when nothing is
	 * sent. Returns false only for -1; types other than 6 and 7 send nothing but return true.
	 */
	private boolean Exec_Set_History(int type, int val){
		if(mCalendar == null) mCalendar = Calendar.getInstance();
		mHistoryType = type;
		if(val == -1) return false;
		
		switch(type){
		case 6: {
			// blood glucose record
			int year, month, day, hour, min, sec;
			// The record takes a two-digit year and a 1-based month, the reverse of the pump-time
			// conversion used for temporary basal.
			year = mCalendar.get(Calendar.YEAR) % 100;
			month = mCalendar.get(Calendar.MONTH) + 1;
			day = mCalendar.get(Calendar.DAY_OF_MONTH);
			hour  = mCalendar.get(Calendar.HOUR_OF_DAY);
			min = mCalendar.get(Calendar.MINUTE);
			sec = mCalendar.get(Calendar.SECOND);
			DanaR_Packet_Etc_Set_History_Save tSetHistoryPacket = new DanaR_Packet_Etc_Set_History_Save(type, year, month, day, hour, min, sec,'G',val);
			BTCommUtil.getInstance(mContext).writeBTComm(tSetHistoryPacket);
			break;
		}
		case 7: {
			// carbohydrate record
			int year, month, day, hour, min, sec;
			year = mCalendar.get(Calendar.YEAR) % 100;
			month = mCalendar.get(Calendar.MONTH) + 1;
			day = mCalendar.get(Calendar.DAY_OF_MONTH);
			hour  = mCalendar.get(Calendar.HOUR_OF_DAY);
			min = mCalendar.get(Calendar.MINUTE);
			sec = mCalendar.get(Calendar.SECOND);
			DanaR_Packet_Etc_Set_History_Save tSetHistoryPacket = new DanaR_Packet_Etc_Set_History_Save(type, year, month, day, hour, min, sec,'C',val);
			BTCommUtil.getInstance(mContext).writeBTComm(tSetHistoryPacket);
			break;
		}
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Handles popup results in order: the QUICK_MENU_01 bolus popups, the profile-change popup,
	 * DISCONNECT, then the mReqKey flows. A null or empty id is ignored.
	 */
	private void popupAction(int result, String popupId, PopupCloseBaseData arg){
		if(popupId == null || popupId.equals("")) return;
		
		if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_01")){
			if(CommonUtil.stringEquals(popupId, "BOLUS_CALCULATION")){
				// A result of 1 means confirm here, as it does throughout popupAction. The
				// confirmed values are stored, and the bolus-option request continues the chain in
				// mBtCommListener.
				if(result == 1 && arg instanceof p_Bolus_Calculation.pcd_Bolus_Calculation){
					p_Bolus_Calculation.pcd_Bolus_Calculation data = (p_Bolus_Calculation.pcd_Bolus_Calculation)arg;
					mQUICK_MENU_01_Bolus = data.getBolus();
					mCarbo = data.getCarbohydrate();
					mGlucose = data.getGlucose();
					
					//MAIN Bolus 말고 옵션을 가져온다.
					DanaR_Packet_Bolus_Get_Bolus_Option tBolusOptionPacket = new DanaR_Packet_Bolus_Get_Bolus_Option();
					BTCommUtil.getInstance(mContext).writeBTComm(tBolusOptionPacket);
				}
			}else if(CommonUtil.stringEquals(popupId, "STEP")){
				if(result == 1 && arg instanceof p_Bolus_StepBolus.pcd_Bolus_StepBolus){
					p_Bolus_StepBolus.pcd_Bolus_StepBolus tPopupData = (p_Bolus_StepBolus.pcd_Bolus_StepBolus)arg;
					// An amount of zero or less does nothing, which leaves the chain stopped here.
					if(tPopupData.getBolus() > 0){
						mQUICK_MENU_01_Bolus = tPopupData.getBolus();
						mQUICK_MENU_01_Speed = tPopupData.getSpeed();
						
						//Bolus Start
						mCalendar = Calendar.getInstance();
						
						// The carbohydrate record goes first; the glucose record follows when the
						// carbohydrate save reply arrives. With neither value entered, the bolus
						// starts at once.
						if(mCarbo != -1){
							//Set Carbo Insert
							Exec_Set_History(7, mCarbo);
						}else if(mGlucose != -1){
							Log.d(TAG, "Glucose = "+mGlucose);
							//Set Glucose Insert
							Exec_Set_History(6, mGlucose);
						}else{
							DanaR_Packet_Bolus_Set_Step_Bolus_Start tSetBolusPacket = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mQUICK_MENU_01_Bolus,mQUICK_MENU_01_Speed);
				   			BTCommUtil.getInstance(mContext).writeBTComm(tSetBolusPacket); 
						}
					}
				}
			}
		}else if(CommonUtil.stringEquals(mActionKey, "QUICK_MENU_16") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_17")
				|| CommonUtil.stringEquals(mActionKey, "QUICK_MENU_18") || CommonUtil.stringEquals(mActionKey, "QUICK_MENU_19")){
			// Same tile-to-profile mapping as in the reply handler: 16 gives 0 through 19 gives 3.
			int profile = CommonUtil.stringEquals(mActionKey, "QUICK_MENU_16")?0 : CommonUtil.stringEquals(mActionKey, "QUICK_MENU_17") ? 1: CommonUtil.stringEquals(mActionKey, "QUICK_MENU_18")?2:3;
			//Profile Change Start....
			if(CommonUtil.stringEquals(popupId, "ChangeProfile")){
			   if(result == 1){
				   if(arg instanceof p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange){
					   int changeType = ((p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange)arg).getState();
					   // Only state 1 sends the profile switch. Every other outcome clears
					   // mActionKey and ends the flow.
					   if(changeType == 1){
						   DanaR_Packet_Basal_Set_Profile_Number  tPacket = new DanaR_Packet_Basal_Set_Profile_Number(profile);
						   BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					   }else{
						   mActionKey = null;
					   }
				   }else{
					   mActionKey = null;
				   }
			   }else{
				   mActionKey = null;
			   }
			}
		}
		
		if(popupId.equals("DISCONNECT")){
			if(result == 1){
				// The flag is set before disconnecting so the disconnect does not trigger an
				// alert.
				MainActivity.setDisconnectNoAlert();
				BTCommUtil.getInstance(mContext).disconnect();
			}
		}else{
			// With no mReqKey flow running, only a confirmed ADD_MENU result matters. It rebuilds
			// the grid from the updated preference.
			if(mReqKey == null || mReqKey.equals("")) {
				if(CommonUtil.stringEquals(popupId, "ADD_MENU")){
					if(result == 1){
						Exec_Set_Colletion_View_Data();
					}
				}
				return;
			}
	
			// Confirming sends the matching set command, whose reply refreshes the top info. Any
			// other result ends the flow.
			if(CommonUtil.stringEquals(mReqKey, "SUSPEND")){ //Suspend Popup >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
				if(popupId.equals("SUSPEND_ON")){
					//Suspend on
					if(result == 1){
						DanaR_Packet_Basal_Set_Suspend_On tPacket = new DanaR_Packet_Basal_Set_Suspend_On();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}else{
						mReqKey = null;
					}
				}else if(popupId.equals("SUSPEND_OFF")){
					//Suspend off
					if(result == 1){
						DanaR_Packet_Basal_Set_Suspend_Off tPacket = new DanaR_Packet_Basal_Set_Suspend_Off();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}else{
						mReqKey = null;
					}
				}
			}else if(CommonUtil.stringEquals(mReqKey, "TEMPORARY BASAL")){ //Temporary Basal Popup >>>>>>>>>>>>>>>>>>>>>>>>>>>>
				if(popupId.equals("TEMPORARY_BASAL_START")){
					
					if(result == 1){
						if(arg instanceof p_Temporary_StartTemporary.pcd_Temporary_StartTemporary){
							mPcdTemporaryStart = (p_Temporary_StartTemporary.pcd_Temporary_StartTemporary)arg;
							// A ratio of 100 or a duration of zero or less changes nothing, so an
							// information popup is shown instead, and its close ends the flow.
							// Otherwise the confirmation text uses str_130 for ratios above 100
							// and str_131 otherwise; for example, 150 uses str_130 and 50 uses
							// str_131.
							if(mPcdTemporaryStart.getRatio() == 100 || mPcdTemporaryStart.getDuration() <= 0){
								p_OkCancel.showPopup(mActivity, mParentView, "START_TEMP_INCREASE_CANCEL", mPopupActionListener, mContext.getString(R.string.str_132), null, mContext.getString(R.string.str_133));
							}else{
								p_OkCancel.showPopup(mActivity, mParentView, "START_TEMP_INCREASE", mPopupActionListener, mContext.getString(R.string.str_129, mPcdTemporaryStart.getRatio() > 100? mContext.getString(R.string.str_130): mContext.getString(R.string.str_131)), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
							}
						}else{
							mReqKey = null;
						}
					}else{
						mReqKey = null;
					}
				}else if(popupId.equals("START_TEMP_INCREASE_CANCEL")){
					mReqKey = null;
				}else if(popupId.equals("START_TEMP_INCREASE")){
					if(result == 1){
						//임시기초 시작
						DanaR_Packet_Basal_Set_Temporary_Basal tPacket = new DanaR_Packet_Basal_Set_Temporary_Basal(mPcdTemporaryStart.getRatio(), mPcdTemporaryStart.getDuration());
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}else{
						mReqKey = null;
					}
				}else if(popupId.equals("TEMPORARY_BASAL_STOP")){
					if(result == 1){
						// Stopping needs a second confirmation before the cancel command is sent.
						p_OkCancel.showPopup(mActivity, mParentView, "TEMPORARY_CANCEL", mPopupActionListener, mContext.getString(R.string.str_135), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
					}else{
						mReqKey = null;
					}
				}else if(popupId.equals("TEMPORARY_CANCEL")){
					if(result == 1){
						//임시 기초를 중지한다....
						DanaR_Packet_Basal_Cancel_Temporary_Basal tPacket = new  DanaR_Packet_Basal_Cancel_Temporary_Basal();
						BTCommUtil.getInstance(mContext).writeBTComm(tPacket);
					}else{
						mReqKey = null;
					}
				}
			}
		}
	}

}
