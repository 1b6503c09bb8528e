/*
 * Shows four basal profiles in a ViewPager, one v_Setting_Basal_Pageritem per profile, built once
 * in the constructor and reused by the adapter. initView takes a vsd_Setting_Basal from mSetObject
 * and leaves the screen if there is none. refreshMarks makes the tab texts, tab colours, page
 * visibility and activate row follow the pager position and mViewData.mProfileNumber. Pump
 * exchanges use one listener, mBtCommListener, added before each write and removed when the reply
 * matching mReqKey arrives. Editing first reads the maximum and increment and then opens the
 * editor, and a save re-reads that profile. Activation goes through a confirmation popup, and the
 * active mark moves only when the pump reports error 0.
 */
package com.lormenix.anydana.screen.setting;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Number;
import com.lormenix.anydana.data.packet.basal.i_Basal_Rate;
import com.lormenix.anydana.popup.changeprofile.p_ChangeProfile_ConfirmChange;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.PrefUtil;

/**
 * Basal profiles A-D, one pager page each. The active profile is marked in its tab. A page's edit
 * link opens v_Setting_BasalEdit, and the bottom row makes the shown profile the active one.
 */
public class v_Setting_Basal extends _TitleBaseView implements View.OnClickListener {

    /**
     * The active profile number (0..3) and the rate tables of profiles 0..3.
     */
    public static class vsd_Setting_Basal {
        /**
         * Changed by this view only after the pump accepts an activation.
         */
        private int mProfileNumber;
        /**
         * An entry may be null; refreshPages then hands the page a null chart.
         */
        private i_Basal_Rate[] mBasalRateData = new i_Basal_Rate[4];

        public vsd_Setting_Basal(int profileNumber, i_Basal_Rate basalRateData1, i_Basal_Rate basalRateData2, i_Basal_Rate basalRateData3, i_Basal_Rate basalRateData4) {
            mProfileNumber = profileNumber;
            mBasalRateData[0] = basalRateData1;
            mBasalRateData[1] = basalRateData2;
            mBasalRateData[2] = basalRateData3;
            mBasalRateData[3] = basalRateData4;
        }

        /**
         * Each setter replaces one table: setmBasalRateData1 sets index 0, up to
         * setmBasalRateData4 at index 3.
         */
        public void setmBasalRateData1(i_Basal_Rate basalRateData) {
            mBasalRateData[0] = basalRateData;
        }

        public void setmBasalRateData2(i_Basal_Rate basalRateData) {
            mBasalRateData[1] = basalRateData;
        }

        public void setmBasalRateData3(i_Basal_Rate basalRateData) {
            mBasalRateData[2] = basalRateData;
        }

        public void setmBasalRateData4(i_Basal_Rate basalRateData) {
            mBasalRateData[3] = basalRateData;
        }
    }

    /**
     * Tab names, indexed by profile number.
     */
    private static final int[] PROFILE_NAMES = {R.string.str_215, R.string.str_216, R.string.str_217, R.string.str_218};

    private _RootView mParentView = null;
    private View mRoot = null;

    /**
     * Tabs, pages and rate tables share one index, the profile number 0..3.
     */
    private TextView[] mTxtTabs = new TextView[4];
    private ViewPager mPager = null;
    private TextView mTxtActivate = null;
    private v_Setting_Basal_Pageritem[] mPages = new v_Setting_Basal_Pageritem[4];

    private vsd_Setting_Basal mViewData = null;

    // Routes pump replies: "BASAL_RATE" (max/increment before editing), "REFRESH" (a profile
    // re-read after editing), "CHANGE_PROFILE" (activation).
    private String mReqKey = null;
    /**
     * Profile being edited; both the "BASAL_RATE" and "REFRESH" replies use it.
     */
    private int mEditType = 0;
    /**
     * Target of a pending activation; it is copied into mProfileNumber only after a successful
     * reply.
     */
    private int mChangeType = 0;

    /**
     * Set by backAction so that only one removal is queued; initView clears it.
     */
    private boolean mIsRemoveView = false;
    private String mCurrentTheme = null;
    /**
     * Set by the page listener and read by showPages.
     */
    private boolean mIsScrolling = false;

    public v_Setting_Basal(BaseActivity activity, _RootView parent) {
        super(activity);
        mParentView = parent;

        View view = View.inflate(activity, R.layout.layout_setting_basal, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        // Taps on the root are taken silently; onClick has no case for this id, so they do
        // nothing.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_041);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        mTxtTabs[0] = (TextView) mRoot.findViewById(R.id.txt_basal_tab_0);
        mTxtTabs[1] = (TextView) mRoot.findViewById(R.id.txt_basal_tab_1);
        mTxtTabs[2] = (TextView) mRoot.findViewById(R.id.txt_basal_tab_2);
        mTxtTabs[3] = (TextView) mRoot.findViewById(R.id.txt_basal_tab_3);
        mPager = (ViewPager) mRoot.findViewById(R.id.pager_basal);
        mTxtActivate = (TextView) mRoot.findViewById(R.id.txt_basal_activate);

        for (int i = 0; i < 4; i++) {
            mTxtTabs[i].setOnClickListener(this);

            // Each page knows its profile index and passes it to editAction when its title is
            // tapped.
            mPages[i] = new v_Setting_Basal_Pageritem(mContext);
            mPages[i].setType(i);
            mPages[i].setOnTitleClickListener(new v_Setting_Basal_Pageritem.OnTitleClickListener() {
                @Override
                public void onTitleClick(int type) {
                    editAction(type);
                }
            });
        }
        mTxtActivate.setOnClickListener(this);

        // All four pages stay attached.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new BasalPagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page change, by swipe or by tab, updates the tab marks and the activate row.
                refreshMarks();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mIsScrolling = state != ViewPager.SCROLL_STATE_IDLE;
                // Visibility is updated at every scroll state change, so all pages show while
                // dragging and only the current one at rest.
                showPages();
            }
        });
    }

    @Override
    public void initView() {
        // Reset on each showing so that view data from an earlier showing is never reused.
        mViewData = null;
        if (mSetObject != null && mSetObject instanceof vsd_Setting_Basal) {
            mViewData = (vsd_Setting_Basal) mSetObject;
        }

        // Runs before the null check; onUpdateUI guards its own use of mViewData.
        onUpdateUI();
        mIsRemoveView = false;
        // With no key set, any pump reply still arriving from earlier matches no branch of the
        // listener.
        mReqKey = null;

        // Without view data there is nothing to show, so the screen leaves at once.
        if (mViewData == null) {
            backAction();
            return;
        }

        for (int i = 0; i < 4; i++) {
            mPages[i].setStartAndEndTime(0, 1);
        }
        refreshPages();

        // The pager opens on the active profile without animation. refreshMarks is also called
        // directly, so the marks are right even when the pager is already on that page.
        mPager.setCurrentItem(mViewData.mProfileNumber, false);
        refreshMarks();
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        String theme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        // Page colours are refreshed only when the stored theme name has changed. refreshMarks is
        // skipped until view data exists, because it reads mViewData.
        if (mCurrentTheme == null || !mCurrentTheme.equals(theme)) {
            int nColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01);
            for (int i = 0; i < 4; i++) {
                mPages[i].setTheme(nColor);
            }
            mCurrentTheme = theme;

            if (mViewData != null) refreshMarks();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                backAction();
                break;
            case R.id.txt_basal_tab_0:
                // Tabs jump straight to their page; the page listener then refreshes the marks.
                mPager.setCurrentItem(0, false);
                break;
            case R.id.txt_basal_tab_1:
                mPager.setCurrentItem(1, false);
                break;
            case R.id.txt_basal_tab_2:
                mPager.setCurrentItem(2, false);
                break;
            case R.id.txt_basal_tab_3:
                mPager.setCurrentItem(3, false);
                break;
            case R.id.txt_basal_activate:
                activateAction();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        backAction();
        // Returning true tells the caller that the back press was handled.
        return true;
    }

    private void backAction() {
        // Repeated presses queue one removal only; it retries every 100 ms until it succeeds.
        if (!mIsRemoveView) {
            mIsRemoveView = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // removeVisibleView returning false means the removal did not happen yet, so
                    // the same runnable is posted again.
                    if (!mParentView.removeVisibleView())
                        postDelayed(this, 100);
                }
            });
        }
    }

    /**
     * Labels (stored per pump address and profile) and rate tables of the four pages.
     */
    private void refreshPages() {
        // Labels are stored per connected pump address, so each pump keeps its own profile names.
        String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
        for (int i = 0; i < 4; i++) {
            // The key ends with the profile index; the label is null when none was saved.
            mPages[i].setTitle(PrefUtil.getInstance(mContext).getString("PREF_KEY_BASAL_LABEL_NAME_" + address + "_" + i, null));
            mPages[i].setBarchartData(mViewData.mBasalRateData[i] != null ? mViewData.mBasalRateData[i].getRateArray() : null);
        }
    }

    /**
     * Marks the active profile's tab, highlights the shown page's tab and offers activation when
     * the shown profile is not the active one.
     */
    private void refreshMarks() {
        int nColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01);
        // The shown page decides which tab is highlighted and what the activate row says.
        int current = mPager.getCurrentItem();

        for (int i = 0; i < 4; i++) {
            String name = mContext.getString(PROFILE_NAMES[i]);
            // The active profile's name is wrapped in the scr_basal_tab_active format, whichever
            // page is shown.
            mTxtTabs[i].setText(i == mViewData.mProfileNumber ? mContext.getString(R.string.scr_basal_tab_active, name) : name);
            // The shown tab uses the theme colour; the others are grey.
            mTxtTabs[i].setTextColor(i == current ? nColor : 0xFF7F7F7F);
        }

        showPages();

        // The activate row is greyed when the shown profile is already active; otherwise it offers
        // activation in the theme colour.
        if (current == mViewData.mProfileNumber) {
            mTxtActivate.setText(R.string.scr_basal_is_active);
            mTxtActivate.setTextColor(0xFF7F7F7F);
        } else {
            mTxtActivate.setText(R.string.scr_basal_activate);
            mTxtActivate.setTextColor(nColor);
        }
    }

    /**
     * Only the shown page is visible while the pager rests (its edit link is the one a tap finds);
     * while it scrolls, all are.
     */
    private void showPages() {
        for (int i = 0; i < 4; i++) {
            // Example: on page 2 at rest, only page 2 is visible; during a drag from page 2 toward
            // page 3, all four are visible.
            mPages[i].setVisibility(mIsScrolling || i == mPager.getCurrentItem() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The pump's maximum and increment are read first, since the editor needs them.
     */
    private void editAction(int type) {
        // The profile and the key are set before the request, so the reply branch knows which
        // profile the editor should open.
        mEditType = type;
        mReqKey = "BASAL_RATE";
        mActivity.showBTProgress(mContext.getString(R.string.str_331), new BaseActivity.onAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // The listener is added and the request is written only after the progress
                // animation ends.
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                BTCommUtil.getInstance(mContext).writeBTComm(new DanaR_Packet_Basal_Get_Basal_Rate());
            }
        });
    }

    private void activateAction() {
        final int target = mPager.getCurrentItem();
        final int active = mViewData.mProfileNumber;
        // Nothing happens when the shown profile is already the active one.
        if (target == active) return;

        mChangeType = target;
        // Packets built from the active and target rate tables are handed to the confirmation
        // popup; nothing is written to the pump here.
        DanaR_Packet_Basal_Set_Profile_Basal_Rate prevData = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(active, mViewData.mBasalRateData[active].getBasalRate());
        DanaR_Packet_Basal_Set_Profile_Basal_Rate changeData = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(target, mViewData.mBasalRateData[target].getBasalRate());
        p_ChangeProfile_ConfirmChange.showPopup(mActivity, mParentView, "ChangeProfile", mPopupActionListener, null, true, prevData, null, changeData, false);
    }

    /**
     * BasalEdit returns true after a save: re-read the edited profile and its label.
     */
    private BaseView.ReturnData mEditReturnData = new BaseView.ReturnData() {
        @Override
        public void returnData(Object data) {
            // Boolean.TRUE.equals is false for null or any other value, so a return without a save
            // leaves everything as it was.
            if (Boolean.TRUE.equals(data)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The labels are updated at once, since they are read from preferences;
                        // the rate chart follows when the pump replies.
                        refreshPages();

                        mReqKey = "REFRESH";
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        // Only the edited profile, mEditType, is read back.
                        BTCommUtil.getInstance(mContext).writeBTComm(new DanaR_Packet_Basal_Get_Profile_Basal_Rate(mEditType));
                    }
                });
            }
        }
    };

    private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {
        @Override
        public void onPopupAction(int action, Object data) {
            // Only the left button (state 1) activates; anything else leaves the pump as it is.
            if (action == 1 && data instanceof p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange
                    && ((p_ChangeProfile_ConfirmChange.pcd_ChangeProfile_ConfirmChange) data).getState() == 1) {
                // The key is set before the write, so the reply is sent to the "CHANGE_PROFILE"
                // branch.
                mReqKey = "CHANGE_PROFILE";
                mActivity.showBTProgress(mContext.getString(R.string.str_332), new BaseActivity.onAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);
                        BTCommUtil.getInstance(mContext).writeBTComm(new DanaR_Packet_Basal_Set_Profile_Number(mChangeType));
                    }
                });
            }
        }
    };

    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTResponseData(final DanaR_Packet_Base packet) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Replies are handled on the UI thread through post; null packets and packets
                    // that are not responses are ignored.
                    if (packet == null || !packet.isResponse()) return;

                    // A branch runs only when both the key and the packet type match. It clears
                    // the key and removes the listener first, so a later reply is ignored.
                    if (CommonUtil.stringEquals(mReqKey, "BASAL_RATE") && packet instanceof DanaR_Packet_Basal_Get_Basal_Rate) {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                        DanaR_Packet_Basal_Get_Basal_Rate tPacket = (DanaR_Packet_Basal_Get_Basal_Rate) packet;

                        // The editor gets the active profile, the edited profile, the pump's
                        // maximum and increment, and the current table of that profile.
                        final v_Setting_BasalEdit.vsd_Setting_BasalEdit tData = new v_Setting_BasalEdit.vsd_Setting_BasalEdit(mViewData.mProfileNumber, mEditType,
                                tPacket.getBasalMax(), tPacket.getBasalIncrement(), mViewData.mBasalRateData[mEditType]);
                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                mParentView.addVisibleView(Const.ChildViewKey.v_Setting_BasalEdit, tData, mEditReturnData, ANIMATION_STATE_VISIBLE.IN_LEFT, null);
                            }
                        });
                    } else if (CommonUtil.stringEquals(mReqKey, "REFRESH") && packet instanceof DanaR_Packet_Basal_Get_Profile_Basal_Rate) {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                        // The reply packet itself takes the old table's place, and the pages are
                        // redrawn from it.
                        mViewData.mBasalRateData[mEditType] = (DanaR_Packet_Basal_Get_Profile_Basal_Rate) packet;
                        refreshPages();
                    } else if (CommonUtil.stringEquals(mReqKey, "CHANGE_PROFILE") && packet instanceof DanaR_Packet_Basal_Set_Profile_Number) {
                        mReqKey = null;
                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                        // Any nonzero error keeps the old active profile, and the marks are
                        // redrawn unchanged.
                        if (((DanaR_Packet_Basal_Set_Profile_Number) packet).getError() == 0) {
                            mViewData.mProfileNumber = mChangeType;
                        }
                        // In both cases the progress indicator is hidden, and the marks are
                        // redrawn once its animation ends.
                        mActivity.hideBTProgress(new BaseActivity.onAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                refreshMarks();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onBTConnect(boolean connected, boolean errFlag, boolean showErrPassword, boolean showErrBondState, BluetoothDevice device, boolean isEnd) {
        }
    };

    private class BasalPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Always 4, one page per profile.
            return mPages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pages are built once in the constructor, so the adapter attaches an existing
            // view and never creates one.
            container.addView(mPages[position]);
            return mPages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page; the object stays in mPages and can be attached again.
            container.removeView((View) object);
        }
    }
}
