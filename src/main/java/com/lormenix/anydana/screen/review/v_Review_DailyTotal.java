/*
 * Shows daily basal and total figures for the device whose address is stored in preferences, in
 * descending order_index, with today's figures from a packet as an extra header row at the top.
 * initView takes the holder passed in through mSetObject. With a holder it builds the list in
 * initTableData; without one it leaves the screen through backAction. initTableData opens the
 * history database, queries the matching rows, binds them through ListCursorAdapter and rebuilds
 * the header row. The scroll listener then keeps the floating month label in step with the top
 * visible row. The cursor and database helper stay open until startAnimationToGone closes them.
 */
package com.lormenix.anydana.screen.review;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Today_Delivery_Total;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.TimeUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class v_Review_DailyTotal extends _TitleBaseView implements View.OnClickListener {

    private vsd_Review_DailyTotal mViewData;
    /**
     * Reset to the current time in initTableData; the scroll listener formats it for the month
     * label while today's header row is at the top.
     */
    private Calendar mNowCal = Calendar.getInstance();
    /**
     * Month label text: the English abbreviated month name, a period, then the four-digit year.
     */
    private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
    /**
     * Pads day numbers to two digits, e.g. 7 becomes "07".
     */
    private static final DecimalFormat DF = new DecimalFormat("00");
    /**
     * One decimal place; it only receives values already truncated by the floor(x * 0.1) * 0.1
     * step.
     */
    private static final DecimalFormat DF2 = new DecimalFormat("0.0");

    private _RootView mParentView = null;
    private View mRoot              = null;
    private LinearLayout mLayTopRow = null;
    private View mLaySection        = null;
    private TextView mTxtSection    = null;
    /**
     * Header row added by the last initTableData, kept so that a rebuild can remove it before
     * adding its replacement instead of stacking a second header.
     */
    private View mListHerderView = null;
    private ListView mListView      = null;
    private ListCursorAdapter mAdapter  = null;
    private SQLiteOpenHelper mHelper    = null;
    private String mCurrentTheme = null;
    /**
     * Set once a removal is queued so repeated back presses queue only one; initView clears it
     * when the screen is shown again.
     */
    private boolean mIsRemoveView = false;

    public v_Review_DailyTotal(BaseActivity context, _RootView parent) {
        super(context);
        this.mParentView = parent;
        View view = inflate(context, R.layout.layout_review_dailytotal, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        // The root is clickable with its click sound off; its clicks reach onClick but match no
        // case there.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_055);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        mLayTopRow          = mRoot.findViewById(R.id.lay_toprow);
        mLaySection         = findViewById(R.id.lay_section);
        mTxtSection         = mRoot.findViewById(R.id.txt_section);
        mListView           = mRoot.findViewById(R.id.listview);
        mListView.setOnScrollListener(mListOnScrollListener);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        // A fully transparent selector, so tapped rows show no highlight.
        mListView.setSelector(new ColorDrawable(0x00ffffff));
        mListView.setEmptyView(findViewById(R.id.lay_nodata));
    }

    @Override
    public void initView() {
        mViewData = null;
        // Anything that is not a vsd_Review_DailyTotal leaves mViewData null, which sends the
        // screen back instead of loading data.
        if(mSetObject != null && mSetObject instanceof vsd_Review_DailyTotal){
            mViewData = (vsd_Review_DailyTotal) mSetObject;
        }
        onUpdateUI();
        mIsRemoveView = false;
        if(mViewData != null){
            initTableData();
        }else {
            backAction();
        }
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();

        String themeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        // Recolours only when the stored theme name differs from the one last applied; the first
        // call always applies it because mCurrentTheme starts null.
        if(mCurrentTheme == null || !mCurrentTheme.equals(themeName)){
            mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
            mCurrentTheme = themeName;
        }
    }

    private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            String now;
            try{
                // Position 0 is the header row for today, so the label shows the current month
                // from mNowCal rather than a cursor row.
                if(firstVisibleItem == 0){
                    now = DateFormat.format( mNowCal.getTime() );
                    if(!mTxtSection.getText().toString().equals(now)){
                        mTxtSection.setText(now);
                        mLaySection.setVisibility(View.VISIBLE);
                    }
                }else{
                    Cursor cursor = mAdapter.getCursor();
                    // Subtracts one because the header takes list position 0, e.g.
                    // firstVisibleItem 3 reads cursor row 2; its datetime text is turned into
                    // milliseconds for the label.
                    if (cursor.moveToPosition(firstVisibleItem - 1)) {
                        long datelong = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(datelong);
                        now = DateFormat.format( cal.getTime() );
                        if(!mTxtSection.getText().toString().equals(now)){
                            mTxtSection.setText(now);
                            mLaySection.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_titlebase_left:
                backAction();
                break;
        }
    }

    private void backAction(){
        // Only the first call queues a removal until initView resets the flag.
        if(!mIsRemoveView){
            mIsRemoveView = true;
            // Removal is posted and then retried every 100 ms until the parent reports that it
            // removed the visible view.
            post(new Runnable() {
                @Override
                public void run() {
                    if(!mParentView.removeVisibleView()){
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        backAction();
        // Returns true so the back press counts as handled; backAction does the actual leaving.
        return true;
    }

    @Override
    public Animator startAnimationToGone(ANIMATION_STATE_GONE animation_state, BaseView nextVisibleView, onViewAnimationEndListener onViewAnimationEndListener) {
        // Closes the helper and the adapter's cursor as the screen hides; exceptions are ignored,
        // e.g. when initTableData never ran and both are still null.
        try{
            mHelper.close();
            mAdapter.getCursor().close();
        }catch (Exception e){ }
        return super.startAnimationToGone(animation_state, nextVisibleView, onViewAnimationEndListener);
    }

    public void initTableData(){
        String conn_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        // Closes the cursor and helper from an earlier call before opening new ones, so a repeated
        // initView does not leave them open.
        if(mAdapter != null) mAdapter.getCursor().close();
        if(mHelper != null) mHelper.close();
        mHelper = new DBAdapter(mContext).getDbHelper();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String selection = "";
        // Keeps rows that are not hidden, have type 3 and match the stored address; single quotes
        // in the address are doubled so the SQL string literal cannot end early.
        selection += "hidden = ''";
        selection += " AND btmac = '"+ conn_address.replace("'", "''") +"'";
        selection += " AND type = 3";
        Cursor c = db.query("TBL_DANAHISTORY", null, selection, null, null, null, "order_index DESC");

        mAdapter = new ListCursorAdapter(mContext, c);
        mListView.setAdapter(mAdapter);

        // Header row with today's totals from the packet
        mNowCal = Calendar.getInstance();
        // Two-digit year and one-based month, so they compare directly with the year and month
        // bytes stored in rawdata.
        int now_year = mNowCal.get(Calendar.YEAR) % 100;
        int now_month = mNowCal.get(Calendar.MONTH) + 1;
        int now_day = mNowCal.get(Calendar.DAY_OF_MONTH);
        // Today's raw figures come from the packet, not from the database.
        int daily_total = mViewData.packet.getDailyTotalRate();
        int daily_total_basal = mViewData.packet.getDailyTotalBasalRate();

        // Drops the previous header so a rebuild shows exactly one.
        if(mListHerderView != null) mListView.removeHeaderView(mListHerderView);

        View vItem = View.inflate(mContext, R.layout.layout_review_dailytotal_listitem, null);
        TextView txtDate = vItem.findViewById(R.id.txt_date);
        TextView txtBasal = vItem.findViewById(R.id.txt_basal);
        TextView txtSlash = vItem.findViewById(R.id.txt_slash);
        TextView txtTotal = vItem.findViewById(R.id.txt_total);
        TextView txtUnit = vItem.findViewById(R.id.txt_unit);
        txtBasal.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
        txtTotal.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
        txtSlash.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
        txtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

        LinearLayout laySection = vItem.findViewById(R.id.lay_section_root);

        // The header's section label appears only when the first history row is from a different
        // year or month than today. It then names that row's month, which heads the rows below the
        // header.
        boolean showSecion = true;
        Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(0)) {
            TextView txtSection = vItem.findViewById(R.id.txt_section);
            byte[] data = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
            int year = DanaUtil.ByteToInt(data[1]);
            int month = DanaUtil.ByteToInt(data[2]);
            if(!(now_year == year && now_month == month)){
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based, hence month - 1; the stored two-digit year is
                // taken as an offset from 2000.
                cal.set(2000 + year, month - 1, 1, 0, 0, 0);
                txtSection.setText(DateFormat.format(cal.getTime()));
                showSecion = false;
            }
        }
        laySection.setVisibility(showSecion ? View.GONE : View.VISIBLE);

        txtDate.setText(DF.format(now_day));
        // Divides the raw value by 100 and truncates it to one decimal, e.g. 1234 becomes
        // floor(123.4) = 123, then 12.3.
        txtBasal.setText(DF2.format(Math.floor( (double) daily_total_basal * 0.1) * 0.1 ) );
        txtTotal.setText(DF2.format(Math.floor( (double) daily_total * 0.1) * 0.1 ));
        mListView.addHeaderView(vItem);
        mListHerderView = vItem;
    }


    /**
     * Binds each history row by decoding its hex rawdata column into the same item layout that the
     * header row uses.
     */
    private class ListCursorAdapter extends CursorAdapter{

        public ListCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.layout_review_dailytotal_listitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView txtDate = view.findViewById(R.id.txt_date);
            TextView txtBasal = view.findViewById(R.id.txt_basal);
            TextView txtSlash = view.findViewById(R.id.txt_slash);
            TextView txtTotal = view.findViewById(R.id.txt_total);
            TextView txtUnit = view.findViewById(R.id.txt_unit);
            txtBasal.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txtTotal.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txtSlash.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

            LinearLayout laySection = view.findViewById(R.id.lay_section_root);
            // Hex rawdata: byte 1 is the year, 2 the month, 3 the day, 4-5 basal and 8-9 total;
            // the two-byte values are big-endian, e.g. bytes 0x04 0xD2 give 1234.
            byte[] data = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
            int year = DanaUtil.ByteToInt(data[1]);
            int month = DanaUtil.ByteToInt(data[2]);
            int day = DanaUtil.ByteToInt(data[3]);
            int daily_total_basal = DanaUtil.ByteToInt(data[4]) * 256 + DanaUtil.ByteToInt(data[5]);
            float daily_total = (float)((data[8] & 0xFF) << 8) + (float)(data[9] & 0xFF);
            boolean showSecion = true;
            // Peeks at the following row by moving the cursor forward. When that row's month
            // differs, this item's section label shows the next month, marking where that month's
            // rows begin. On the last row there is no next row, so the label stays hidden.
            if (cursor.moveToPosition(cursor.getPosition() + 1)) {
                TextView txtSection = view.findViewById(R.id.txt_section);
                byte[] data2 = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
                int nextyear = DanaUtil.ByteToInt(data2[1]);
                int nextmonth = DanaUtil.ByteToInt(data2[2]);



                if(year == nextyear && month == nextmonth){
                    showSecion = true;
                }else{
                    showSecion = false;
                    Calendar cal = Calendar.getInstance();
                    cal.set(2000 + nextyear, nextmonth - 1, 1, 0, 0, 0);
                    txtSection.setText(DateFormat.format(cal.getTime()));
                }
            }
            laySection.setVisibility(showSecion ? View.GONE : View.VISIBLE);
            txtDate.setText(DF.format(day));
            // Same truncation as the header row: divide by 100, then keep one decimal.
            txtBasal.setText(DF2.format(Math.floor( (double) daily_total_basal * 0.1) * 0.1 ) );
            txtTotal.setText(DF2.format(Math.floor( (double) daily_total * 0.1) * 0.1 ));
        }
    }

    /**
     * Holder passed to this screen through mSetObject; it carries the packet whose daily figures
     * fill the header row.
     */
    public static class vsd_Review_DailyTotal {
        DanaR_Packet_Review_Get_Today_Delivery_Total packet;

        public vsd_Review_DailyTotal(
                DanaR_Packet_Review_Get_Today_Delivery_Total packet) {
            this.packet = packet;
        }
    }
}
