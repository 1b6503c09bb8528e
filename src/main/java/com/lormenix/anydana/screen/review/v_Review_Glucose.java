/*
 * Lists history rows of type 6 for the device address stored in preferences, showing date, time
 * and value in descending order_index. initView takes the holder passed through mSetObject. With a
 * holder it runs initTableData; without one it leaves the screen through backAction.
 * ListCursorAdapter decodes each row from its hex rawdata, and the user-option packet in the
 * holder picks the unit and number format for the value. The scroll listener keeps the floating
 * month label matching the top visible row, and startAnimationToGone closes the database helper
 * when the screen hides.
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
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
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

public class v_Review_Glucose extends _TitleBaseView implements View.OnClickListener {

    private vsd_Review_Glucose mViewData;
    /**
     * Month label text: the English abbreviated month name, a period, then the four-digit year.
     */
    private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
    /**
     * Pads day, hour and minute to two digits, e.g. 9 becomes "09".
     */
    private static final DecimalFormat DF       = new DecimalFormat("00");
    /**
     * Whole numbers are used when the glucose unit is 0; DFFloat gives one decimal for the
     * converted unit.
     */
    private static final DecimalFormat DF2      = new DecimalFormat("0");
    private static final DecimalFormat DFFloat   = new DecimalFormat("0.0");

    private _RootView mParentView = null;
    private View mRoot              = null;
    private LinearLayout mLayTopRow = null;
    private View mLaySection        = null;
    private TextView mTxtSection    = null;
    private ListView mListView      = null;
    private ListCursorAdapter mAdapter  = null;
    private SQLiteOpenHelper mHelper    = null;
    private String mCurrentTheme = null;
    /**
     * Set once a removal is queued so repeated back presses queue only one; initView clears it
     * again.
     */
    private boolean mIsRemoveView = false;

    public v_Review_Glucose(BaseActivity context, _RootView parent) {
        super(context);
        this.mParentView = parent;
        View view = inflate(context, R.layout.layout_review_date_time_amount, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = view.findViewById(R.id.lay_rootview);
        mRoot.setSoundEffectsEnabled(false);
        // Clickable root with its click sound off; its clicks match no case in onClick.
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_063);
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
        mListView.setSelector(new ColorDrawable(0x00ffffff));
        mListView.setEmptyView(findViewById(R.id.lay_nodata));

        ((TextView) mRoot.findViewById(R.id.txt_title_amount)).setText(R.string.str_298);
    }

    @Override
    public void initView() {
        mViewData = null;
        // Anything that is not a vsd_Review_Glucose leaves mViewData null, and the screen goes
        // back instead of loading.
        if(mSetObject != null && mSetObject instanceof vsd_Review_Glucose){
            mViewData = (vsd_Review_Glucose) mSetObject;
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
        // Recolours only when the stored theme name changes; the first call always applies it
        // because mCurrentTheme starts null.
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
                // This list has no header row, so firstVisibleItem maps straight to the cursor
                // row.
                Cursor cursor = mAdapter.getCursor();
                if (cursor.moveToPosition(firstVisibleItem)) {
                    // The row's datetime text is converted to milliseconds and formatted as the
                    // month label.
                    long datelong = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(datelong);
                    now = DateFormat.format( cal.getTime() );
                    if(!mTxtSection.getText().toString().equals(now)){
                        mTxtSection.setText(now);
                        mLaySection.setVisibility(View.VISIBLE);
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
        if(!mIsRemoveView){
            mIsRemoveView = true;
            // Posted, then retried every 100 ms until the parent reports that the visible view was
            // removed.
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
        // Returns true so the back press counts as handled.
        return true;
    }

    @Override
    public Animator startAnimationToGone(ANIMATION_STATE_GONE animation_state, BaseView nextVisibleView, onViewAnimationEndListener onViewAnimationEndListener) {
        // Closes the database helper as the screen hides; an exception, such as a null helper when
        // no data was loaded, is ignored.
        try{
            mHelper.close();
        }catch (Exception e){ }
        return super.startAnimationToGone(animation_state, nextVisibleView, onViewAnimationEndListener);
    }

    public void initTableData(){
        String conn_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        mHelper = new DBAdapter(mContext).getDbHelper();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String selection = "";
        selection += "hidden = ''";
        // Keeps rows that are not hidden, have type 6 and match the stored address; quotes in the
        // address are doubled so the SQL literal stays closed.
        selection += " AND btmac = '"+ conn_address.replace("'", "''") +"'";
        selection += " AND type = 6";
        Cursor c = db.query("TBL_DANAHISTORY", null, selection, null, null, null, "order_index DESC");

        if(mAdapter != null){
            // changeCursor(null) closes the previous adapter's cursor before the new adapter
            // replaces it.
            mAdapter.changeCursor(null);
        }
        mAdapter = new ListCursorAdapter(mContext, c);
        mListView.setAdapter(mAdapter);
    }



    /**
     * Decodes each history row's hex rawdata into date, time and value, grouping rows under month
     * labels.
     */
    private class ListCursorAdapter extends CursorAdapter{

        public ListCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView txtDate = view.findViewById(R.id.txt_date);
            TextView txtTime = view.findViewById(R.id.txt_time);
            TextView txtAmount = view.findViewById(R.id.txt_amount);
            TextView txtUnit = view.findViewById(R.id.txt_amount_unit);
            LinearLayout laySection = view.findViewById(R.id.lay_section_root);

            // Byte 1 is the year, 2 the month, 3 the day, 4 the hour and 5 the minute; bytes 8-9
            // hold the value big-endian, e.g. 0x00 0x7D gives 125.
            byte[] data = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
            int year = DanaUtil.ByteToInt(data[1]);
            int month = DanaUtil.ByteToInt(data[2]);
            int day = DanaUtil.ByteToInt(data[3]);
            int hour = DanaUtil.ByteToInt(data[4]);
            int minute = DanaUtil.ByteToInt(data[5]);
            float amount = (float)((data[8] & 0xFF) << 8) + (float)(data[9] & 0xFF);
            boolean showSecion = true;
            // Peeks at the next row by moving the cursor. If its month differs, this item's
            // section label shows the next month; on the last row the label stays hidden.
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
                    // Calendar months are zero-based, and the stored two-digit year is an offset
                    // from 2000.
                    cal.set(2000 + nextyear, nextmonth - 1, 1, 0, 0, 0);
                    txtSection.setText(DateFormat.format(cal.getTime()));
                }
            }
            laySection.setVisibility(showSecion ? View.GONE : View.VISIBLE);

            txtDate.setText(DF.format(day));
            txtTime.setText(DF.format(hour) + ":" + DF.format(minute));
            // Unit 0 shows the raw value as a whole number. Any other unit divides it by 18 and
            // truncates to one decimal, e.g. 125 / 1.8 = 69.4, floored to 69, then 6.9.
            if(mViewData.packet.getGlucoseUnit() == 0){
                txtUnit.setText(R.string.str_031);
                txtAmount.setText(DF2.format(amount));
            }else{
                txtUnit.setText(R.string.str_032);
                txtAmount.setText(DFFloat.format(Math.floor( (double) amount / 1.8) * 0.1));
            }
            txtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            txtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
        }
    }

    /**
     * Holder passed through mSetObject; its user-option packet supplies the glucose unit used by
     * every bound row.
     */
    public static class vsd_Review_Glucose {
        DanaR_Packet_Option_Get_User_Option packet;

        public vsd_Review_Glucose(
                DanaR_Packet_Option_Get_User_Option packet) {
            this.packet = packet;
        }
    }
}
