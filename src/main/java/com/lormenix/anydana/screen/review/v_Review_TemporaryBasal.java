/*
 * Lists TBL_DANAHISTORY rows with type 8 for the pump address stored in preferences, newest first.
 * Each row shows a day, a time and one of two status strings decoded from its hex rawdata.
 * initView applies the theme and calls initTableData, which builds the cursor behind
 * ListCursorAdapter. The scroll listener and bindView both move that one shared cursor to work out
 * month headers. Back navigation runs through backAction into the parent _RootView, and
 * startAnimationToGone closes the database helper when the view leaves.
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

public class v_Review_TemporaryBasal extends _TitleBaseView implements View.OnClickListener {

    /**
     * Shared month-and-year format ("MMM. yyyy", English names) for the top header and the in-list
     * headers.
     */
    private final static SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
    /**
     * Two-digit padding for day, hour and minute; 3 prints as "03".
     */
    private final static DecimalFormat DF = new DecimalFormat("00");

    private _RootView mParentView = null;
    private View mRoot = null;
    private LinearLayout mLayTopRow = null;
    private View mLaySection = null;
    private TextView mTxtSection = null;
    private ListView mListView = null;
    private ListCursorAdapter mAdapter = null;
    private SQLiteOpenHelper mHelper = null;
    private String mCurrentTheme = null;

    /**
     * Guards backAction against queuing more than one removal; initView resets it.
     */
    private boolean mIsRemoveView = false;


    public v_Review_TemporaryBasal(BaseActivity context, _RootView ParentView) {
        super(context);

        mParentView = ParentView;

        // Inflates the same list layout as the other review screens and fills this view with it.
        final View child = View.inflate(context, R.layout.layout_review_date_time_amount, null);
        super.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRoot = child.findViewById(R.id.lay_rootview);
        mRoot.setSoundEffectsEnabled(false);
        // Root taps arrive at onClick with no click sound and fall through the switch unhandled.
        mRoot.setOnClickListener(this);

        setTitle(R.string.str_069);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        mLayTopRow = (LinearLayout) mRoot.findViewById(R.id.lay_toprow);

        // The pinned header over the list; onScroll sets its text and shows it once the top row is
        // read.
        mLaySection = (View) findViewById(R.id.lay_section);
        mTxtSection = (TextView) mRoot.findViewById(R.id.txt_section);

        mListView = (ListView) mRoot.findViewById(R.id.listview);
        mListView.setOnScrollListener(mListOnScrollListener);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        // A fully transparent selector, so touching a row shows no highlight.
        mListView.setSelector(new ColorDrawable(0x00FFFFFF));
        // Takes the list's place whenever the query returns no rows.
        mListView.setEmptyView(findViewById(R.id.lay_nodata));

        TextView txt = (TextView) mRoot.findViewById(R.id.txt_title_amount);
        txt.setText(R.string.str_161);
    }


    @Override
    public void initView() {
        onUpdateUI();
        // Clearing the flag lets a view that was closed before be closed again after it is shown
        // anew.
        mIsRemoveView = false;
        initTableData();
    }


    @Override
    public void onUpdateUI() {
        super.onUpdateUI();
        // Defaults to "blue" when no theme is stored. The top row is repainted from clsTheme's
        // Color_Bg when mCurrentTheme is unset or differs from this name.
        String ThemeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "blue");
        if (mCurrentTheme == null || !mCurrentTheme.equals(ThemeName)) {
            mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                backAction();
                break;
        }
    }


    private void backAction() {
        if (mIsRemoveView == false) {
            mIsRemoveView = true;
            // Posts the removal and re-posts it every 100 ms until removeVisibleView returns true;
            // the flag keeps later presses from starting a second chain.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mParentView.removeVisibleView() == false) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }


    @Override
    public boolean onBackPressed() {
        backAction();
        // Returning true consumes the back press.
        return true;
    }

    @Override
    public Animator startAnimationToGone(ANIMATION_STATE_GONE animation_state_gone, BaseView paramContainer_Base, onViewAnimationEndListener listener) {
        try {
            // Closes the helper opened by the last initTableData; any exception, such as a null
            // helper, is swallowed so the exit animation still starts.
            mHelper.close();
        } catch (Exception e) {
        }
        return super.startAnimationToGone(animation_state_gone, paramContainer_Base, listener);
    }


    private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            try {
                // Repositions the adapter's cursor at the first visible row. bindView is
                // unaffected, since CursorAdapter moves the cursor to the needed row before each
                // bind.
                Cursor cursor = mAdapter.getCursor();
                if (cursor.moveToPosition(firstVisibleItem)) {
                    // The top header is built from the datetime column, whereas bindView builds
                    // its headers from rawdata.
                    long DateTime = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(DateTime);

                    String Section = DateFormat.format(cal.getTime());
                    String Section2 = mTxtSection.getText().toString();
                    // Skips redundant setText calls, since onScroll runs on every scroll step.
                    if (!Section2.equals(Section)) {
                        mTxtSection.setText(Section);
                        mLaySection.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Errors, such as no adapter yet or a datetime that fails to parse, are only
                // logged, and the header keeps its old text.
                e.printStackTrace();
            }
        }
    };


    public void initTableData() {
        // An empty default address makes the query match only rows with an empty btmac.
        String addr = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        DBAdapter dbadapter = new DBAdapter(mContext);
        mHelper = dbadapter.getDbHelper();
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String Query = "hidden = ''";
        // Doubling single quotes keeps the address within one quoted SQL literal, so x'y becomes
        // x''y.
        Query += " AND btmac = '" + addr.replace("'", "''") + "'";
        Query += " AND type = 8";

        // Order by
        String _order_by = "order_index DESC";
        // All columns are selected. Descending order_index puts the highest index first, which
        // bindView's comparison with position + 1 depends on.
        Cursor cursor = db.query("TBL_DANAHISTORY", null, Query, null, null, null, _order_by);

        if (mAdapter != null) {
            // Closes the cursor from the previous showing before it is replaced.
            mAdapter.changeCursor(null);
        }
        // A new adapter is built around the new cursor on every call rather than swapping the
        // cursor into the old one.
        mAdapter = new ListCursorAdapter(mContext, cursor);

        mListView.setAdapter(mAdapter);
    }


    private class ListCursorAdapter extends CursorAdapter {
        public ListCursorAdapter(Context context, Cursor c) {
            // Flags 0 turn off auto-requery and content observing, so the list refreshes only
            // through initTableData.
            super(context, c, 0);
        }


        @Override
        public View newView(Context context, Cursor arg1, ViewGroup arg2) {
            return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, arg2, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
            TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
            TextView txtAmount = (TextView) view.findViewById(R.id.txt_amount);
            View viewAmoutUnit = (View) view.findViewById(R.id.txt_amount_unit);
            // The unit label is hidden because this column shows a status word rather than a
            // number.
            viewAmoutUnit.setVisibility(View.GONE);
            LinearLayout lay_section = (LinearLayout) view.findViewById(R.id.lay_section_root);

            // Decodes the hex rawdata into bytes. Byte 1 is a year offset from 2000, bytes 2 to 5
            // are month, day, hour and minute, and byte 7 is the status, so a row shorter than 8
            // bytes cannot be shown.
            byte[] bArry = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
            int value_1_year = DanaUtil.ByteToInt(bArry[1]);
            int value_2_month = DanaUtil.ByteToInt(bArry[2]);
            int value_3_day = DanaUtil.ByteToInt(bArry[3]);
            int value_4_hour = DanaUtil.ByteToInt(bArry[4]);
            int value_5_minute = DanaUtil.ByteToInt(bArry[5]);
            int value_7_sTemporary_Basal_status = DanaUtil.ByteToInt(bArry[7]);


            // Kept so the cursor can step to the next row; CursorAdapter moves it back to the
            // right row before the next bind.
            int position = cursor.getPosition();

            int visibility = View.GONE;

            // Show a month header when the next (older) row falls in a different month
            if (cursor.moveToPosition(position + 1)) {
                TextView lay_txtSection = (TextView) view.findViewById(R.id.txt_section);

                byte[] nextbArry = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
                int nextvalue_1_year = DanaUtil.ByteToInt(nextbArry[1]);
                int nextvalue_2_month = DanaUtil.ByteToInt(nextbArry[2]);

                if (value_1_year != nextvalue_1_year || value_2_month != nextvalue_2_month) {
                    visibility = View.VISIBLE;
                    Calendar nextcal = Calendar.getInstance();
                    // Calendar months start at 0 while the month byte starts at 1, so a month byte
                    // of 12 becomes index 11, and a year byte y becomes 2000 + y.
                    nextcal.set((2000 + nextvalue_1_year), nextvalue_2_month - 1, 1, 0, 0, 0);
                    lay_txtSection.setText(DateFormat.format(nextcal.getTime()));

                }
            }
            // Applied on every bind so a recycled row view does not keep a stale header.
            lay_section.setVisibility(visibility);

            txtDate.setText(DF.format(value_3_day));
            // An hour of 14 and a minute of 7 render as 14:07.
            txtTime.setText(DF.format(value_4_hour) + ":" + DF.format(value_5_minute));
            // A status byte of 0x4F shows str_162 in the theme's Color_Text_01; every other value
            // shows str_163 in a fixed grey.
            if (value_7_sTemporary_Basal_status == 0x4F) {
                txtAmount.setText(R.string.str_162);
                txtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
            } else {
                txtAmount.setText(R.string.str_163);
                txtAmount.setTextColor(0xFFD1D1D1);
            }
        }
    }

}
