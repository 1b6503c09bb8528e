/*
 * Shows the review menu as a grid of entries. Tapping an entry either pushes a child review view
 * onto the parent root view, or sends a request packet over the shared BTCommUtil channel and
 * pushes a view built from the reply. The entries are rebuilt on each initView, and a CGMS entry
 * appears only when the CGM preference is on and a device address is stored. Each reply listener
 * posts to the UI thread, matches the reply by packet class, unregisters itself, then adds the
 * matching view. Back navigation goes through backAction, which is guarded by mIsRemoveView and
 * retries removal until the parent accepts it.
 */
package com.lormenix.anydana.screen.review;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus_Avg;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Today_Delivery_Total;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.CustomGridAdapter;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

/**
 * Acts as the click listener for both the root layout and the title back button, but only the back
 * button's id triggers an action.
 */
public class v_Review extends _TitleBaseView implements View.OnClickListener {
	
	/**
	 * Container that owns the view stack; used to push child review views and to pop this one.
	 */
	private _RootView		mParentView			= null;
	private View			mRoot				= null;
	private ImageView		mImgBottomBg1		= null;
	private ImageView		mImgBottomBg2		= null;
	private GridView		mGridView			= null;
	private CustomGridAdapter mGridAdapter			= null;
	
	/**
	 * Name of the theme whose bottom images are shown; null until the first onUpdateUI, so that
	 * first call always loads them.
	 */
	private String			mCurrentTheme						= null;
	/**
	 * Set by backAction so repeated back presses schedule only one removal; cleared in initView
	 * when the screen is shown again.
	 */
	private boolean			mIsRemoveView											= false;
	/**
	 * Listener registered for the CGMS entry, kept so it can be removed before a new one is added
	 * or when leaving the screen; the field keeps its value after the listener unregisters itself.
	 */
	private BTCommUtil.onBTCommListener mCgmsListener	= null;
	
	public v_Review(BaseActivity context, _RootView parentsview) {
		super(context);
		mParentView = parentsview;
		
		View root = View.inflate(context, R.layout.layout_review, null);
		this.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mRoot = root.findViewById(R.id.lay_rootview);
		// A click listener on the root layout makes it take taps on empty areas; onClick ignores
		// them since their id is not the back button.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);
		
		// Title
		setTitle(R.string.str_039);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		
		mImgBottomBg1 = (ImageView)findViewById(R.id.img_bottom_bg1);
		mImgBottomBg2 = (ImageView)findViewById(R.id.img_bottom_bg2);
		
		mGridView = (GridView)findViewById(R.id.gridview);
		// The adapter starts empty; initView fills it through Exec_Set_Colletion_View_Data.
		mGridAdapter = new CustomGridAdapter(mContext);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes the list from Exec_Get_Menu_Items, e.g. position 2 is DAILY
				// TOTAL; the item's action string decides what happens.
				clsAdd_Menu_Item item = mGridAdapter.getItem(position);
				Exec_Collection_View_Item_Action(item);
			}
		});
		mGridView.setAdapter(mGridAdapter);
	}
	
	@Override
	public void initView() {
		// Clearing mIsRemoveView lets back work again when this view is reused, and rebuilding the
		// menu picks up a changed CGM setting.
		onUpdateUI();
		mIsRemoveView = false;
		Exec_Set_Colletion_View_Data();
	}
	
	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
		
		clsTheme theme = null;
		
		// Load theme background
		String themeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		
		// Bitmaps are reloaded only when the stored theme name differs from the one last applied,
		// so routine UI refreshes skip the image loads.
		if(mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
			theme = clsTheme.getInstance(mContext);
			
			mImgBottomBg1.setImageBitmap(theme.loadImage("bg_pettern_1"));
			
			mImgBottomBg2.setImageBitmap(theme.loadImage("bg_pettern_2"));
			
			mCurrentTheme = themeName;
		}
	}
	
	@Override
	public void onClick(View view) {
		// Taps on the root layout also arrive here and fall through without effect.
		if(view.getId() == R.id.img_titlebase_left) {
			backAction();
		}
	}
	
	private void backAction() {
		if(!mIsRemoveView) {
			// Set before posting so a second back press while removal is pending does nothing.
			mIsRemoveView = true;
			// Dropping a still-registered CGMS listener keeps a late reply from pushing the CGMS
			// view after this screen is left.
			if(mCgmsListener != null) {
				BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsListener);
			}
			post(new Runnable() {
				@Override
				public void run() {
					// While removeVisibleView returns false, the runnable reposts itself every 100
					// ms until the parent removes the view.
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
		// Returning true reports the back press as handled here.
		return true;
	}
	
	private void Exec_Set_Colletion_View_Data() {
		ArrayList<clsAdd_Menu_Item>		list = null;
		
		list = Exec_Get_Menu_Items();
		mGridAdapter.setItems(list);
	}
	
	/**
	 * Insertion order fixes grid positions: the eleven fixed entries take indices 0 to 10, and
	 * CGMS, when added, takes 11.
	 */
	private ArrayList<clsAdd_Menu_Item> Exec_Get_Menu_Items() {
		ArrayList<clsAdd_Menu_Item>		list = new ArrayList<clsAdd_Menu_Item>();
		
		// 0
		list.add(new clsAdd_Menu_Item("BOLUS", "review_menu_01", R.string.str_351, R.string.str_351, false, "BOLUS"));
		// 1
		list.add(new clsAdd_Menu_Item("BOLUS AVERAGE", "review_menu_02", R.string.str_352, R.string.str_352, false, "BOLUS AVERAGE"));
		// 2
		list.add(new clsAdd_Menu_Item("DAILY TOTAL", "review_menu_03", R.string.str_353, R.string.str_353, false, "DAILY TOTAL"));
		// 3
		list.add(new clsAdd_Menu_Item("REFILL", "review_menu_04", R.string.str_354, R.string.str_354, false, "REFILL"));
		// 4
		list.add(new clsAdd_Menu_Item("PRIME", "review_menu_05", R.string.str_355, R.string.str_355, false, "PRIME"));
		// 5
		list.add(new clsAdd_Menu_Item("CARBOHYDRATE", "review_menu_06", R.string.str_356, R.string.str_356, false, "CARBOHYDRATE"));
		// 6
		list.add(new clsAdd_Menu_Item("GLUCOSE", "review_menu_07", R.string.str_357, R.string.str_357, false, "GLUCOSE"));
		// 7
		list.add(new clsAdd_Menu_Item("ALARM CODE", "review_menu_08", R.string.str_358, R.string.str_358, false, "ALARM CODE"));
		// 8
		list.add(new clsAdd_Menu_Item("SUSPEND", "review_menu_09", R.string.str_359, R.string.str_359, false, "SUSPEND"));
		// 9
		list.add(new clsAdd_Menu_Item("TEMPORARY BASAL", "review_menu_10", R.string.str_360, R.string.str_360, false, "TEMPORARY BASAL"));
		// 10
		list.add(new clsAdd_Menu_Item("BASAL", "review_menu_11", R.string.str_361, R.string.str_361, false, "BASAL"));
		
		boolean use = PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CGM_POCTECH_USE");
		String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
		
		// The CGMS entry needs both the enable flag and a non-null, non-empty stored address.
		if(use && address != null && !address.equals("")) {
			// 11
			list.add(new clsAdd_Menu_Item("CGMS", "icon_cgms_review", R.string.str_310, R.string.str_310, false, "CGMS"));
		}
		
		return list;
	}
	
	/**
	 * BOLUS AVERAGE, DAILY TOTAL and GLUCOSE send a request and open their view from the reply in
	 * mBtCommListener; CGMS does the same with its own listener; the other entries push a child
	 * view at once, and an unknown action does nothing.
	 */
	private void Exec_Collection_View_Item_Action(clsAdd_Menu_Item item) {
		if(item.getM_sAction().equals("BOLUS")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Bolus, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("BOLUS AVERAGE")) {
			// The listener is registered before the write so it is in place when the reply comes
			// back.
			BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
			DanaR_Packet_Review_Bolus_Avg pkt = new DanaR_Packet_Review_Bolus_Avg();
			BTCommUtil.getInstance(mContext).writeBTComm(pkt);
		} else if(item.getM_sAction().equals("DAILY TOTAL")) {
			BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
			DanaR_Packet_Review_Get_Today_Delivery_Total pkt = new DanaR_Packet_Review_Get_Today_Delivery_Total();
			BTCommUtil.getInstance(mContext).writeBTComm(pkt);
		} else if(item.getM_sAction().equals("REFILL")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Refill, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("PRIME")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Prime, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("CARBOHYDRATE")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Carbohydrate, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("GLUCOSE")) {
			// GLUCOSE and CGMS both send DanaR_Packet_Option_Get_User_Option, so the CGMS listener
			// is removed first; otherwise its reply would also open the CGMS view.
			if(mCgmsListener != null) {
				BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsListener);
			}
			BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
			DanaR_Packet_Option_Get_User_Option pkt = new DanaR_Packet_Option_Get_User_Option();
			BTCommUtil.getInstance(mContext).writeBTComm(pkt);
		} else if(item.getM_sAction().equals("ALARM CODE")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_AlarmCode, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("SUSPEND")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Suspend, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("TEMPORARY BASAL")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_TemporaryBasal, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("BASAL")) {
			mParentView.addVisibleView(Const.ChildViewKey.v_Review_Basal, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
		} else if(item.getM_sAction().equals("CGMS")) {
			// Any earlier CGMS listener is removed so only one is registered and a single reply
			// opens a single CGMS view.
			if(mCgmsListener != null) {
				BTCommUtil.getInstance(mContext).removeBTCommListener(mCgmsListener);
			}
			BTCommUtil.getInstance(mContext).addBTCommListener(mCgmsListener = new BTCommUtil.onBTCommListener() {
				@Override
				public void onBTResponseData(final DanaR_Packet_Base data) {
					// one-shot listener: unregisters itself once the answer arrives
					final BTCommUtil.onBTCommListener listener = this;
					// Posting moves the handling onto the UI thread before the view stack is
					// changed.
					post(new Runnable() {
						@Override
						public void run() {
							// Non-response packets and other packet types are ignored, and the
							// listener stays registered until a user-option reply arrives.
							if(data!=null && data.isResponse()) {
								if(data instanceof DanaR_Packet_Option_Get_User_Option) {
									BTCommUtil.getInstance(mContext).removeBTCommListener(listener);
									DanaR_Packet_Option_Get_User_Option info = (DanaR_Packet_Option_Get_User_Option) data;
									v_Review_CGMS.vsd_Review_CGMS vsd = new v_Review_CGMS.vsd_Review_CGMS(info);
									mParentView.addVisibleView(Const.ChildViewKey.v_Review_CGMS, vsd, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
								}
							}
						}
					});
				}
				
				@Override
				public void onBTConnect(boolean isConnected, boolean isFlag1, boolean isFlag2, boolean isFlag3, BluetoothDevice device, boolean isFlag4) {
				
				}
			});
			
			DanaR_Packet_Option_Get_User_Option pkt = new DanaR_Packet_Option_Get_User_Option();
			BTCommUtil.getInstance(mContext).writeBTComm(pkt);
		}
	}
	
	/**
	 * Shared listener for the BOLUS AVERAGE, DAILY TOTAL and GLUCOSE requests; the reply's packet
	 * class picks the view, and the listener is removed only when a matching response arrives.
	 */
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		@Override
		public void onBTResponseData(final DanaR_Packet_Base data) {
			post(new Runnable() {
				@Override
				public void run() {
					if(data!=null && data.isResponse()) {
						if(data instanceof DanaR_Packet_Review_Bolus_Avg) {
							// Unregistering before the view is added means later replies of this
							// kind do not push the view again.
							BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
							DanaR_Packet_Review_Bolus_Avg info = (DanaR_Packet_Review_Bolus_Avg) data;
							v_Review_BolusAverage.vsd_Review_BolusAverage vsd = new v_Review_BolusAverage.vsd_Review_BolusAverage(info);
							mParentView.addVisibleView(Const.ChildViewKey.v_Review_BolusAverage, vsd, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
						} else if(data instanceof DanaR_Packet_Review_Get_Today_Delivery_Total) {
							BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
							DanaR_Packet_Review_Get_Today_Delivery_Total info = (DanaR_Packet_Review_Get_Today_Delivery_Total) data;
							v_Review_DailyTotal.vsd_Review_DailyTotal vsd = new v_Review_DailyTotal.vsd_Review_DailyTotal(info);
							mParentView.addVisibleView(Const.ChildViewKey.v_Review_DailyTotal, vsd, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
						} else if(data instanceof DanaR_Packet_Option_Get_User_Option) {
							// This same packet class is what the CGMS entry waits for; here it
							// opens the glucose view instead.
							BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
							DanaR_Packet_Option_Get_User_Option info = (DanaR_Packet_Option_Get_User_Option) data;
							v_Review_Glucose.vsd_Review_Glucose vsd = new v_Review_Glucose.vsd_Review_Glucose(info);
							mParentView.addVisibleView(Const.ChildViewKey.v_Review_Glucose, vsd, null, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
						}
					}
				}
			});
		}
		@Override
		public void onBTConnect(boolean isConnected, boolean isFlag1, boolean isFlag2, boolean isFlag3, BluetoothDevice device, boolean isFlag4) {
		}
	};
}
