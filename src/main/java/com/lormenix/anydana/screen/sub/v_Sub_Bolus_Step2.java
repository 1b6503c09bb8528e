/*
 * Shows a three-item grid for starting a Step, Extended or Dual Pattern bolus and runs each choice
 * as a request/response exchange with the pump over BTCommUtil. Tapping an item sets mReqKey and
 * asks for the extended bolus state. If no extended bolus is running, the screen fetches step
 * bolus information and opens an entry popup; otherwise it opens a popup about the running
 * extended bolus. Confirming an entry may first save carbo and glucose history records, then sends
 * the start packet, and its response leads to the next sub view or back to main. Responses arrive
 * through mBtCommListener, registered in initView and removed in hideView, and are routed by
 * mReqKey and packet type, while the popup results come back through popupAction; the amounts
 * travel between these steps in shared fields.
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
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Dual_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.bolus.p_Bolus_DualPatternBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_ExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_Extended_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopExtendedBolus;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.CustomGridAdapter;
import com.lormenix.danar.util.clsAlert;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sub view whose state lives in the fields below, and every step of the exchange reads or writes
 * them; mReqKey, mSetObject, mMainView and mActivity come from BaseSubView.
 */
public class v_Sub_Bolus_Step2 extends BaseSubView implements View.OnClickListener {

    /**
     * Argument holder that the caller passes as mSetObject; initView copies its four fields into
     * the view. A carbo or glucose of -1 means no value, so no history record is written for it,
     * and isBackMain picks where the back button leads.
     */
    public static class vsd_Sub_Bolus_Step2 {
        private int bolus = 0;
        private int carbo = -1;
        private int glucose = -1;
        private boolean isBackMain = false;

        /**
         * Only the amount is given: carbo and glucose stay -1 and isBackMain is false, through the
         * chained constructors.
         */
        public vsd_Sub_Bolus_Step2(int bolus) {
            this(bolus, -1);
        }

        /**
         * Skips both carbo and glucose (-1) but lets the caller choose the back target.
         */
        public vsd_Sub_Bolus_Step2(int bolus, boolean isBackMain) {
            this(bolus, -1, -1, isBackMain);
        }

        public vsd_Sub_Bolus_Step2(int bolus, int carbo) {
            this(bolus, carbo, -1);
        }

        public vsd_Sub_Bolus_Step2(int bolus, int carbo, int glucose) {
            this(bolus, carbo, glucose, false);
        }

        /**
         * Every shorter constructor ends here; the values are stored as given, with no range
         * checks.
         */
        public vsd_Sub_Bolus_Step2(int bolus, int carbo, int glucose, boolean isBackMain) {
            this.bolus = bolus;
            this.carbo = carbo;
            this.glucose = glucose;
            this.isBackMain = isBackMain;
        }
    }


    private FrameLayout mRoot = null;
    private GridView mGridView = null;
    private CustomGridAdapter mGridAdapter = null;

    private boolean isBackMain = false;
    /**
     * Stays -1 unless the pump's step bolus information supplies the amount; it is passed on to
     * step 3.
     */
    private int mPrebolusType = -1;
    /**
     * Amount to deliver. A value below 1 when step bolus information arrives is replaced by the
     * pump's own rate; popup entries of 1 or less are rejected.
     */
    private int mBolus = 0;
    /**
     * Speed chosen in the step popup; the extended and dual flows set it to 0.
     */
    private int mSpeed = 0;
    /**
     * -1 means no carbo record is saved before the bolus starts.
     */
    private int mCarbo = -1;
    private int mGlucose = -1;
    /**
     * Period from the extended or dual popup, sent with the extended and dual start packets.
     */
    private int mPeriod = 0;
    /**
     * Extended part of a dual pattern bolus; the immediate part is kept in mBolus.
     */
    private int mBolusExtended = 0;
    /**
     * Passed to step 3 so it can tell a dual pattern start from a step start.
     */
    private boolean m_bDual_Pattern = false;

    /**
     * Timestamp shared by the carbo and glucose history records of one bolus; it is created lazily
     * and cleared when a start response arrives.
     */
    private Calendar mCalendar = null;
    /**
     * Type of the last history record requested, read when the save response arrives to pick the
     * next packet.
     */
    private int mHistoryType = 0;
    private boolean mIsRemoveView = false; // View 삭제 중인지... 중복 클릭 방지


    public v_Sub_Bolus_Step2(BaseActivity activity, _RootView parent, v_Main mainView) {
        super(activity, parent, mainView);

        // The layout is inflated without a parent and then added with MATCH_PARENT in both
        // directions, so it fills this view.
        View content_view = View.inflate(activity, R.layout.layout_sub_main, null);
        addView(content_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = (FrameLayout) content_view.findViewById(R.id.lay_rootview);
        mRoot.setSoundEffectsEnabled(false);
        // With a click listener the root becomes clickable, so taps on empty space are consumed
        // here; onClick itself does nothing.
        mRoot.setOnClickListener(this);

        // Looked up through this view, which works because the inflated content was added just
        // above.
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridAdapter = new CustomGridAdapter(mContext);
        // A tapped grid cell hands its menu item to Exec_Collection_View_Item_Action, which starts
        // one of the three flows.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Exec_Collection_View_Item_Action(mGridAdapter.getItem(position));
            }
        });
        mGridView.setAdapter(mGridAdapter);

    }


    @Override
    public void initView() {

        mPrebolusType = -1;
        mBolus = 0;
        mSpeed = 0;
        mCarbo = -1;
        mGlucose = -1;
        mPeriod = 0;
        mBolusExtended = 0;
        isBackMain = false;

        // With no argument, mBolus stays 0, so the pump's recommended amount is used when step
        // bolus information arrives.
        if (mSetObject != null) {
            if (mSetObject instanceof vsd_Sub_Bolus_Step2) {
                mBolus = ((vsd_Sub_Bolus_Step2) mSetObject).bolus;
                mCarbo = ((vsd_Sub_Bolus_Step2) mSetObject).carbo;
                mGlucose = ((vsd_Sub_Bolus_Step2) mSetObject).glucose;
                isBackMain = ((vsd_Sub_Bolus_Step2) mSetObject).isBackMain;
            }
        }

        // Re-arms backAction, which sets this flag and never clears it itself.
        mIsRemoveView = false;

        onUpdateUI();

        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

        Exec_Set_Colletion_View_Data();
    }

    @Override
    public void hideView() {
        // Unregistered before the parent hides the view, so pump responses stop reaching this
        // screen once it is gone.
        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
        super.hideView();
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        // Redraws the grid cells from the adapter's current items.
        mGridAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTopTitle() {
        return mContext.getString(R.string.str_014);
    }


    @Override
    public boolean onBackPressed() {
        backAction();
        return true;
    }

    private void backAction() {

        // The flag lets repeated back presses schedule only one navigation runnable.
        if (!mIsRemoveView) {
            mIsRemoveView = true;

            // The runnable reposts itself every 100 ms until the navigation call reports success.
            // For example, if the change is refused twice, it runs three times, about 200 ms
            // apart.
            post(new Runnable() {
                @Override
                public void run() {
                    // isBackMain comes from the argument object; otherwise the bolus sub view
                    // slides in from the right.
                    if (isBackMain) {
                        if (!goMainView()) {
                            postDelayed(this, 100);
                        }
                    } else {
                        if (!mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus, BaseView.ANIMATION_STATE_VISIBLE.IN_RIGHT_SYNC, null)) {
                            postDelayed(this, 100);
                        }
                    }
                }
            });

        }


    }


    @Override
    public void onClick(View v) {
    }

    private void Exec_Set_Colletion_View_Data() {

        mGridAdapter.setItems(Exec_Get_Menu_Items());
    }

    /**
     * Builds the three menu entries. The first and last constructor arguments carry the action
     * string that Exec_Collection_View_Item_Action compares, so a changed string here must change
     * there too.
     */
    private ArrayList<clsAdd_Menu_Item> Exec_Get_Menu_Items() {

        ArrayList<clsAdd_Menu_Item> OutPut = new ArrayList<clsAdd_Menu_Item>();

        int strID = R.string.str_091;
        String strAction = "Step";
        OutPut.add(new clsAdd_Menu_Item(strAction, "bolus_injection_menu_01", strID, strID, false, strAction));

        strID = R.string.str_018;
        strAction = "Extended";
        OutPut.add(new clsAdd_Menu_Item(strAction, "bolus_injection_menu_02", strID, strID, false, strAction));

        strID = R.string.str_092;
        strAction = "Dual Pattern";
        OutPut.add(new clsAdd_Menu_Item(strAction, "bolus_injection_menu_03", strID, strID, false, strAction));

        return OutPut;
    }

    /**
     * Shared by all three flows: each response is matched against mReqKey and its packet class, so
     * a packet arriving while mReqKey is null is ignored.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {

        @Override
        public void onBTConnect(boolean is, boolean isCurrentDeviceMgr, boolean isMultiDevice, boolean isConnected, BluetoothDevice device, boolean isPairing) {

        }

        @Override
        public void onBTResponseData(final DanaR_Packet_Base data) {
            post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (data == null) {
                            return;
                        }

                        if (!data.isResponse()) {
                            return;
                        }

                        // Step flow: extended state, then step bolus information, then the
                        // optional history records, then the step start response.
                        if (mReqKey != null && mReqKey.equals("btnAction_Step")) {
                            if (data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State) {
                                DanaR_Packet_Bolus_Get_Extended_Bolus_State packet = (DanaR_Packet_Bolus_Get_Extended_Bolus_State) data;
                                // Error 0 with state 0 means no extended bolus is running, so step
                                // information is requested while the progress indicator is still
                                // up. A nonzero state hides the progress and asks the user first
                                // through the "Extend Bolus Delivering" popup.
                                if (packet.getError() == 0) {
                                    if (packet.getExtendedBolusState() == 0) {
                                        getBolusInfo();
                                    } else {
                                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                            public void onAnimationEnd() {
                                                p_OkCancel.showPopup(mActivity, mParentView, "Extend Bolus Delivering", mPopupActionListener, mContext.getString(R.string.str_106), mContext.getString(R.string.str_024), mContext.getString(R.string.str_090));
                                            }
                                        });
                                    }
                                } else if (packet.getError() == 2) { // (위험)1일 최대인슐린 초과
                                    // 1일 최대인슐린 초과 팝업
                                    showDailyMaximumPopup();
                                    mReqKey = null;
                                } else if (packet.getError() == 4) { // 재주입 팝업
                                    // 재주입 팝업
                                    showReBolusPopup();
                                    mReqKey = null;
                                } else {
                                    mActivity.hideBTProgress(null);
                                    mReqKey = null;
                                }

                            } else if (data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information) {
                                final DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = (DanaR_Packet_Bolus_Get_Step_Bolus_Information) data;
                                // The progress is hidden first, and the result is handled only
                                // after its animation ends, so popups never appear under the
                                // indicator.
                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    public void onAnimationEnd() {
                                        if (packet.getError() == 0) {
                                            mPrebolusType = -1; // 권장치 정보 조회
                                            // Example: mBolus 0 takes the pump's rate and type,
                                            // while mBolus 250 is kept and the type stays -1.
                                            if (mBolus < 1) {
                                                mPrebolusType = packet.getBolusType();
                                                mBolus = packet.getBolusRate();
                                            }

                                            // The popup is given the pump's maximum and increment,
                                            // presumably to limit its entry; its result comes back
                                            // to popupAction under the id "STEP".
                                            p_Bolus_StepBolus.showPopup(mActivity, mParentView, "STEP", mPopupActionListener, mBolus, packet.getBolusMax(), packet.getBolusIncrement(), mPrebolusType);
                                        } else if (packet.getError() == 2) { // (위험)1일 최대인슐린 초과
                                            // 1일 최대인슐린 초과 팝업
                                            showDailyMaximumPopup();
                                            mReqKey = null;
                                        } else if (packet.getError() == 4) { // 재주입 팝업
                                            // 재주입 팝업
                                            showReBolusPopup();
                                            mReqKey = null;
                                        } else {
                                            mReqKey = null;
                                        }
                                    }
                                });
                            } else if (data instanceof DanaR_Packet_Etc_Set_History_Save) {
                                DanaR_Packet_Etc_Set_History_Save packet = (DanaR_Packet_Etc_Set_History_Save) data;
                                if (packet.getError() == 0) {
                                    if (mHistoryType == 7) {
                                        if (mGlucose != -1) {
                                            Log.d(TAG, "Glucose = " + mGlucose);
                                            Exec_Set_History(6, mGlucose);
                                        } else {
                                            DanaR_Packet_Bolus_Set_Step_Bolus_Start boluStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
                                            BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                        }
                                    } else if (mHistoryType == 6) {
                                        DanaR_Packet_Bolus_Set_Step_Bolus_Start boluStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
                                        BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                    }
                                }
                            } else if (data instanceof DanaR_Packet_Bolus_Set_Step_Bolus_Start) {
                                final DanaR_Packet_Bolus_Set_Step_Bolus_Start packet = (DanaR_Packet_Bolus_Set_Step_Bolus_Start) data;

                                mReqKey = null;
                                mCalendar = null;
                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    public void onAnimationEnd() {

                                        if (packet.getStatus() == 0) {
                                            v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3 vsdSubBolusStep3 = new v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3(mPrebolusType, mBolus, mSpeed, m_bDual_Pattern);
                                            mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step3, vsdSubBolusStep3, null, ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);
                                        } else if (packet.getStatus() == 16) {
                                            clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_101), null);
                                            goMainViewAndTopInfoChange();
                                        } else if (packet.getStatus() == 32) {
                                            clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_104), null);
                                            goMainViewAndTopInfoChange();
                                        } else if (packet.getStatus() == 64) {
                                            clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_105), null);
                                            goMainViewAndTopInfoChange();
                                        } else {
                                            clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
                                            goMainViewAndTopInfoChange();
                                        }
                                    }
                                });


                            }
                        } else if (mReqKey != null && (mReqKey.equals("btnAction_Extended") || mReqKey.equals("btnAction_Dual_Pettern"))) {
                            if (data instanceof DanaR_Packet_Bolus_Get_Extended_Bolus_State) {
                                final DanaR_Packet_Bolus_Get_Extended_Bolus_State packet = (DanaR_Packet_Bolus_Get_Extended_Bolus_State) data;
                                if (packet.getError() == 0) {
                                    // Unlike the step flow, a running extended bolus shows its
                                    // duration, rate, elapsed minutes and delivery rate, and no
                                    // new bolus is offered.
                                    if (packet.getExtendedBolusState() == 0) {
                                        getBolusInfo();
                                    } else {
                                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                            public void onAnimationEnd() {
                                                p_Bolus_Extended_Injection.showPopup(mActivity, mParentView, "Extended_Injection", mPopupActionListener, packet.getDuration(), packet.getRate(), packet.getRunningMin(), packet.getDeliveryRate());
                                            }
                                        });
                                    }
                                } else if (packet.getError() == 2) { // (위험)1일 최대인슐린 초과
                                    // 1일 최대인슐린 초과 팝업
                                    showDailyMaximumPopup();
                                    mReqKey = null;
                                } else if (packet.getError() == 4) { // 재주입 팝업
                                    // 재주입 팝업
                                    showReBolusPopup();
                                    mReqKey = null;
                                } else {
                                    mActivity.hideBTProgress(null);
                                    mReqKey = null;
                                }
                            } else if (data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel) {
                                DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel packet = (DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel) data;
                                mReqKey = null;
                                if (packet.getStatus() == 0) {
                                    goMainViewAndTopInfoChange();
                                }

                            } else if (data instanceof DanaR_Packet_Bolus_Get_Step_Bolus_Information) {
                                final DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = (DanaR_Packet_Bolus_Get_Step_Bolus_Information) data;
                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    public void onAnimationEnd() {
                                        if (packet.getError() == 0) {
                                            mPrebolusType = -1; // 권장치 정보 조회
                                            if (mBolus < 1) {
                                                mPrebolusType = packet.getBolusType();
                                                mBolus = packet.getBolusRate();
                                            }

                                            // The same step bolus information feeds either popup,
                                            // selected by the key set when the grid item was
                                            // tapped.
                                            if (mReqKey.equals("btnAction_Extended")) {
                                                p_Bolus_ExtendedBolus.showPopup(mActivity, mParentView, "EXTENDED", mPopupActionListener, mBolus, packet.getBolusMax(), packet.getBolusIncrement());
                                            } else if (mReqKey.equals("btnAction_Dual_Pettern")) {
                                                p_Bolus_DualPatternBolus.showPopup(mActivity, mParentView, "DUAL_PATTERN", mPopupActionListener, mBolus, packet.getBolusMax(), packet.getBolusIncrement());
                                            }

                                        } else if (packet.getError() == 2) { // (위험)1일 최대인슐린 초과
                                            // 1일 최대인슐린 초과 팝업
                                            showDailyMaximumPopup();
                                            mReqKey = null;
                                        } else if (packet.getError() == 4) { // 재주입 팝업
                                            // 재주입 팝업
                                            showReBolusPopup();
                                            mReqKey = null;
                                        } else {
                                            mReqKey = null;
                                        }
                                    }
                                });

                            } else if (data instanceof DanaR_Packet_Etc_Set_History_Save) {
                                DanaR_Packet_Etc_Set_History_Save packet = (DanaR_Packet_Etc_Set_History_Save) data;
                                if (packet.getError() == 0) {
                                    if (mHistoryType == 7) {
                                        if (mGlucose != -1) {
                                            Log.d(TAG, "Glucose = " + mGlucose);
                                            Exec_Set_History(6, mGlucose);
                                        } else {
                                            if (mReqKey.equals("btnAction_Extended")) {
                                                DanaR_Packet_Bolus_Set_Extended_Bolus boluStart = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
                                                BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                            } else if (mReqKey.equals("btnAction_Dual_Pettern")) {
                                                DanaR_Packet_Bolus_Set_Dual_Bolus boluStart = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
                                                BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                            }
                                        }
                                    } else if (mHistoryType == 6) {
                                        if (mReqKey.equals("btnAction_Extended")) {
                                            DanaR_Packet_Bolus_Set_Extended_Bolus boluStart = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
                                            BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                        } else if (mReqKey.equals("btnAction_Dual_Pettern")) {
                                            DanaR_Packet_Bolus_Set_Dual_Bolus boluStart = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
                                            BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                        }
                                    }
                                }
                            } else if (data instanceof DanaR_Packet_Bolus_Set_Extended_Bolus) {
                                final DanaR_Packet_Bolus_Set_Extended_Bolus packet = (DanaR_Packet_Bolus_Set_Extended_Bolus) data;

                                mReqKey = null;
                                mCalendar = null;
                                if (packet.getStatus() == 0) {
                                    mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                        public void onAnimationEnd() {
                                            goMainViewAndTopInfoChange();
                                        }
                                    });
                                }

                            } else if (data instanceof DanaR_Packet_Bolus_Set_Dual_Bolus) {
                                final DanaR_Packet_Bolus_Set_Dual_Bolus packet = (DanaR_Packet_Bolus_Set_Dual_Bolus) data;

                                mReqKey = null;
                                mCalendar = null;
                                mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                                    public void onAnimationEnd() {
                                        if (packet.getStatus() == 0) {
                                            v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3 vsdSubBolusStep3 = new v_Sub_Bolus_Step3.vsd_Sub_Bolus_Step3(mPrebolusType, mBolus, mSpeed, m_bDual_Pattern);
                                            mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Bolus_Step3, vsdSubBolusStep3, null, ANIMATION_STATE_VISIBLE.IN_LEFT_SYNC, null);
                                        } else {
                                            clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_102), null);
                                            goMainViewAndTopInfoChange();
                                        }
                                    }
                                });

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * A close event without PopupCloseBaseData ends the current flow; otherwise the popup id and
     * the button index go to popupAction.
     */
    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {

        @Override
        public void onPopupAction(int which, Object data) {
            if (data == null || !(data instanceof PopupCloseBaseData)) {
                mReqKey = null;
                return;
            }


            PopupCloseBaseData closeData = (PopupCloseBaseData) data;
            String popupId = closeData.getPopupId();
            popupAction(which, popupId, closeData);
        }
    };

    /**
     * Clears the request before leaving, so late pump responses no longer match any branch.
     */
    private void goMainViewAndTopInfoChange() {
        mReqKey = null;
        topInfoChange();
        goMainView();
    }

    private void showDailyMaximumPopup() {
        // The alert is deferred until the progress indicator has finished hiding; it uses both a
        // title and a message string.
        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
            public void onAnimationEnd() {
                clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_362), mContext.getString(R.string.str_287), null);
            }
        });
    }

    /**
     * 재주입 경고 알림 팝업
     */
    private void showReBolusPopup() {
        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
            public void onAnimationEnd() {
                clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_087), null);
            }
        });
    }

    /**
     * All three handlers differ only in the key they set; the key is what later routes every
     * response and popup result.
     */
    private void btnAction_Step() {
        mReqKey = "btnAction_Step";
        getExtendedState();
    }


    private void btnAction_Extended() {
        mReqKey = "btnAction_Extended";
        getExtendedState();
    }

    private void btnAction_Dual_Pettern() {
        mReqKey = "btnAction_Dual_Pettern";
        getExtendedState();
    }


    /**
     * Extened 상태 확인
     */
    private void getExtendedState() {
        // The state request is written only after the progress animation ends, so the indicator is
        // up before any response can arrive.
        mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
            public void onAnimationEnd() {
                DanaR_Packet_Bolus_Get_Extended_Bolus_State packet = new DanaR_Packet_Bolus_Get_Extended_Bolus_State();
                BTCommUtil.getInstance(mContext).writeBTComm(packet);
            }
        });
    }


    /**
     * 주사 정보 - 조회
     */
    private void getBolusInfo() {
        // Shows no progress itself. The handlers for the step bolus information response call
        // hideBTProgress whether or not it is shown.
        DanaR_Packet_Bolus_Get_Step_Bolus_Information packet = new DanaR_Packet_Bolus_Get_Step_Bolus_Information();
        BTCommUtil.getInstance(mContext).writeBTComm(packet);
    }


    private void Exec_Collection_View_Item_Action(clsAdd_Menu_Item mClsAdd_Menu_Item) {

        if (mClsAdd_Menu_Item.getM_sAction().equals("Step")) {
            btnAction_Step();
        } else if (mClsAdd_Menu_Item.getM_sAction().equals("Extended")) {
            btnAction_Extended();
        } else if (mClsAdd_Menu_Item.getM_sAction().equals("Dual Pattern")) {
            btnAction_Dual_Pettern();
        }

    }


    /**
     * 히스 토리 등록 실행
     *
     * @return true면 처리중
     */
    private boolean Exec_Set_History(int histroyType, int value) {
        // The calendar is reused if already set, so a carbo record and the glucose record that
        // follows get the same time; it is reset when a start response arrives.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        // Recorded before the -1 check, so the save response handler sees the type that was last
        // requested.
        mHistoryType = histroyType;
        if (value == -1) {
            return false;
        }

        // Only types 6 and 7 build a packet. The date is sent as a two-digit year, a month shifted
        // from Calendar's zero-based form (January 0 becomes 1), and then day, hour, minute and
        // second.
        switch (histroyType) {
            case 7: {
                DanaR_Packet_Etc_Set_History_Save packet = new DanaR_Packet_Etc_Set_History_Save(histroyType, (mCalendar.get(Calendar.YEAR) % 100), (mCalendar.get(Calendar.MONTH) + 1), mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND), 67, value);
                BTCommUtil.getInstance(mContext).writeBTComm(packet);
                break;
            }
            case 6: {
                DanaR_Packet_Etc_Set_History_Save packet = new DanaR_Packet_Etc_Set_History_Save(histroyType, (mCalendar.get(Calendar.YEAR) % 100), (mCalendar.get(Calendar.MONTH) + 1), mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND), 71, value);
                BTCommUtil.getInstance(mContext).writeBTComm(packet);
                break;
            }

        }

        return true;
    }

    private void popupAction(int which, String popupId, PopupCloseBaseData data) {
        // Results are ignored when no flow is active or the popup id is missing or empty.
        if (mReqKey == null || mReqKey.equals("") || popupId == null || popupId.equals("")) {
            return;
        }


        if (mReqKey.equals("btnAction_Step")) {
            if (popupId.equals("Extend Bolus Delivering")) {
                // Here which 1 means the user confirmed. In this popup that means going on with a
                // step bolus even though an extended bolus is running; any other button ends the
                // flow.
                if (which == 1) {
                    getBolusInfo();
                } else {
                    mReqKey = null;
                }
            } else if (popupId.equals("STEP")) {
                if (which == 1) {
                    if (data instanceof p_Bolus_StepBolus.pcd_Bolus_StepBolus) {
                        p_Bolus_StepBolus.pcd_Bolus_StepBolus popupData2 = (p_Bolus_StepBolus.pcd_Bolus_StepBolus) data;
                        // Entries of 1 or less end the flow: 1 stops here, while 2 goes on.
                        if (popupData2.getBolus() <= 1) {
                            mReqKey = null;
                            return;
                        }

                        mBolus = popupData2.getBolus();
                        mSpeed = popupData2.getSpeed();
                        m_bDual_Pattern = false;
                        // Carbo comes before glucose; if a carbo record is saved, the glucose
                        // record and the start are sent later by the response handler. With
                        // neither value, the start packet goes out directly.
                        mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
                            public void onAnimationEnd() {
                                if (mCarbo != -1) {
                                    Exec_Set_History(7, mCarbo);
                                } else if (mGlucose != -1) {
                                    Log.d(TAG, "Glucose = " + mGlucose);
                                    Exec_Set_History(6, mGlucose);
                                } else {
                                    DanaR_Packet_Bolus_Set_Step_Bolus_Start boluStart = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(mBolus, mSpeed);
                                    BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                }
                            }
                        });

                    } else {
                        mReqKey = null;
                    }
                } else {
                    mReqKey = null;
                }
            }
        } else if (mReqKey.equals("btnAction_Extended") || mReqKey.equals("btnAction_Dual_Pettern")) {
            // Confirming the running-bolus popup opens a second popup with the same figures;
            // confirming that one sends the cancel packet.
            if (popupId.equals("Extended_Injection")) {
                if (which == 1) {
                    if (data instanceof p_Bolus_Extended_Injection.pcd_Bolus_Extended_Injection) {
                        p_Bolus_Extended_Injection.pcd_Bolus_Extended_Injection popupData2 = (p_Bolus_Extended_Injection.pcd_Bolus_Extended_Injection) data;
                        p_Bolus_StopExtendedBolus.showPopup(mActivity, mParentView, "StopExtendedBolus", mPopupActionListener, popupData2.getDuration(), popupData2.getRate(), popupData2.getRunningMin(), popupData2.getDeliveryRate());
                    } else {
                        mReqKey = null;
                    }
                } else {
                    mReqKey = null;
                }

            } else if (popupId.equals("StopExtendedBolus")) {
                if (which == 1) {
                    DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel packet = new DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel();
                    BTCommUtil.getInstance(mContext).writeBTComm(packet);
                } else {
                    mReqKey = null;
                }

            } else if (popupId.equals("EXTENDED")) {
                if (which == 1) {
                    if (data instanceof p_Bolus_ExtendedBolus.pcd_Bolus_ExtendedBolus) {
                        p_Bolus_ExtendedBolus.pcd_Bolus_ExtendedBolus popupData2 = (p_Bolus_ExtendedBolus.pcd_Bolus_ExtendedBolus) data;
                        if (popupData2.getBolus() <= 1) {
                            mReqKey = null;
                            return;
                        }

                        // mSpeed is zeroed because the extended start and step 3 receive it, but
                        // only the step popup sets it; m_bDual_Pattern keeps its previous value
                        // here.
                        mBolus = popupData2.getBolus();
                        mSpeed = 0;
                        mPeriod = popupData2.getPeriod();

                        mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
                            public void onAnimationEnd() {
                                if (mCarbo != -1) {
                                    Exec_Set_History(7, mCarbo);
                                } else if (mGlucose != -1) {
                                    Log.d(TAG, "Glucose = " + mGlucose);
                                    Exec_Set_History(6, mGlucose);
                                } else {
                                    DanaR_Packet_Bolus_Set_Extended_Bolus boluStart = new DanaR_Packet_Bolus_Set_Extended_Bolus(mBolus, mPeriod);
                                    BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                }
                            }
                        });

                    } else {
                        mReqKey = null;
                    }
                } else {
                    mReqKey = null;
                }

            } else if (popupId.equals("DUAL_PATTERN")) {
                if (which == 1) {
                    if (data instanceof p_Bolus_DualPatternBolus.pcd_Bolus_DualPatternBolus) {
                        p_Bolus_DualPatternBolus.pcd_Bolus_DualPatternBolus popupData2 = (p_Bolus_DualPatternBolus.pcd_Bolus_DualPatternBolus) data;
                        // The immediate (step) part is the one checked against the limit of 1; the
                        // extended part and period are stored as entered.
                        if (popupData2.getBolusStep() <= 1) {
                            mReqKey = null;
                            return;
                        }

                        mBolus = popupData2.getBolusStep();
                        mSpeed = 0;
                        mBolusExtended = popupData2.getBolusExtended();
                        mPeriod = popupData2.getPeriod();
                        m_bDual_Pattern = true;

                        // Same history ordering as the other flows; the dual start packet is sent
                        // here only if neither carbo nor glucose is set.
                        mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
                            public void onAnimationEnd() {
                                if (mCarbo != -1) {
                                    Exec_Set_History(7, mCarbo);
                                } else if (mGlucose != -1) {
                                    Log.d(TAG, "Glucose = " + mGlucose);
                                    Exec_Set_History(6, mGlucose);
                                } else {
                                    DanaR_Packet_Bolus_Set_Dual_Bolus boluStart = new DanaR_Packet_Bolus_Set_Dual_Bolus(mBolus, mBolusExtended, mPeriod);
                                    BTCommUtil.getInstance(mContext).writeBTComm(boluStart);
                                }
                            }
                        });

                    } else {
                        mReqKey = null;
                    }
                } else {
                    mReqKey = null;
                }
            }
        }

    }
}
