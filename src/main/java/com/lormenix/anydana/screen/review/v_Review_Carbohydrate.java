/*
 * Shows the history rows of type 7 for the stored connected device address as a list of day, time
 * and amount, grouped by month. initView refreshes the theme and calls initTableData, which
 * queries TBL_DANAHISTORY through the helper from DBAdapter and hands the cursor to
 * ListCursorAdapter. Each bound row decodes its date and amount from the hex rawdata column and
 * checks the next cursor row to decide whether to show a month header. The scroll listener sets a
 * separate top header from the datetime column of the first visible row. The helper opened for the
 * query is closed when the screen animates away.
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
import java.util.Date;
import java.util.Locale;

public class v_Review_Carbohydrate extends _TitleBaseView implements View.OnClickListener {

	private _RootView mParentView = null;
	private View mRoot = null;
	private LinearLayout	mLayTopRow = null;
	private View mLaySection = null;
	private TextView mTxtSection = null;
	private ListView mListView = null;
	private ListCursorAdapter mAdapter = null;
	/**
	 * Set by initTableData and closed in startAnimationToGone; it stays null if the screen leaves
	 * before any query.
	 */
	private SQLiteOpenHelper mHelper = null;

	private String mCurrentTheme = null;
	/**
	 * Set once a removal is queued so repeated back requests queue only one; initView clears it
	 * when the screen is shown again.
	 */
	private boolean mIsRemoveView = false;

	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);

	public v_Review_Carbohydrate(BaseActivity context, _RootView parntView) {
		super(context);
		mParentView = parntView;
		View view = View.inflate(context, R.layout.layout_review_date_time_amount, null);
		addView(view, new FrameLayout.LayoutParams(-1, -1));
		mRoot = view.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		setTitle(R.string.str_061);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		mLayTopRow = (LinearLayout)mRoot.findViewById(R.id.lay_toprow);
		mLaySection = findViewById(R.id.lay_section);
		mTxtSection = (TextView)mRoot.findViewById(R.id.txt_section);

		mListView = (ListView)mRoot.findViewById(R.id.listview);
		mListView.setOnScrollListener(mListOnScrollListener);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(new ColorDrawable(0xFFFFFF));
		// Shown while the adapter has no rows, including before any adapter is set.
		mListView.setEmptyView(findViewById(R.id.lay_nodata));

		TextView txt_title_amount = (TextView)mRoot.findViewById(R.id.txt_title_amount);
		// The shared layout's amount column title is replaced for this screen.
		txt_title_amount.setText(R.string.str_297);
	}

	@Override
	public void initView() {

		onUpdateUI();
		mIsRemoveView = false;

		// Each call runs a new query and replaces the adapter, so reopening the screen reloads the
		// rows.
		initTableData();
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String themeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");

		if(mCurrentTheme == null || !mCurrentTheme.equals(themeName))
		{
			mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
			mCurrentTheme = themeName;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.img_titlebase_left:
			{
				backAction();
			} break;
		}// switch(v.getId())
	}

	private void backAction()
	{
		if(mIsRemoveView) {
			return;
		}
		mIsRemoveView = true;
		// If the parent returns false, the same Runnable re-posts itself every 100 ms until
		// removal succeeds.
		post(new Runnable() {
			@Override
			public void run() {
				boolean isRemoveview = mParentView.removeVisibleView();
				if(!isRemoveview)
				{
					postDelayed(this, 100);
				}
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		backAction();
		return true;
	}

	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE state, BaseView next_view, onViewAnimationEndListener listener ) {
		try{
			// Any exception is swallowed, for example when mHelper is still null because no query
			// ran.
			mHelper.close();
		}catch(Exception e){}

		return super.startAnimationToGone(state, next_view, listener);
	}

	public void initTableData()
	{
		String btmac = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
		DBAdapter adapter = new DBAdapter(mContext);
		mHelper = adapter.getDbHelper();
		SQLiteDatabase db = mHelper.getWritableDatabase();

		String where = "";
		where += "hidden = ''";
		where += " AND btmac = '" + btmac.replace("'", "''") + "'";
		where += " AND type = 7";

		// Null columns return every column; rows come highest order_index first.
		Cursor cursor = db.query( "TBL_DANAHISTORY", null, where, null, null, null, "order_index DESC");

		ListCursorAdapter oldAdapter = mAdapter;
		// The new adapter is installed before the old cursor is closed by changeCursor(null), so
		// the list never binds from a closed cursor.
		mAdapter = new ListCursorAdapter(mContext, cursor);
		mListView.setAdapter(mAdapter);
		if(oldAdapter != null) {
			oldAdapter.changeCursor(null);
		}
	}

	private class ListCursorAdapter extends CursorAdapter
	{

		public ListCursorAdapter(Context context, Cursor c)
		{
			// Flags 0 register no auto-requery, so new rows appear only when initTableData runs
			// again.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Passing the parent with false applies its layout params without attaching the row;
			// the list attaches it.
			return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
		}

		@Override
		public void bindView(View parentView, Context context, Cursor cursor) {

			TextView	txt_date = (TextView)parentView.findViewById(R.id.txt_date);
			TextView	txt_time = (TextView)parentView.findViewById(R.id.txt_time);
			TextView	txt_amount = (TextView)parentView.findViewById(R.id.txt_amount);
			TextView	txt_amount_unit = (TextView)parentView.findViewById(R.id.txt_amount_unit);
			txt_amount_unit.setText(R.string.str_033);

			LinearLayout lay_section_root = (LinearLayout)parentView.findViewById(R.id.lay_section_root);

			String rawdata =  cursor.getString(cursor.getColumnIndex("rawdata"));

			byte[] byte_rawdata = DanaUtil.hexToBytes(rawdata);

			// Bytes 1 to 5 of the decoded rawdata are read in turn as year, month, day, hour and
			// minute.
			int year = DanaUtil.ByteToInt(byte_rawdata[1]);
			int month = DanaUtil.ByteToInt(byte_rawdata[2]);
			int day = DanaUtil.ByteToInt(byte_rawdata[3]);

			int hour = DanaUtil.ByteToInt(byte_rawdata[4]);
			int minute = DanaUtil.ByteToInt(byte_rawdata[5]);

			// The amount is a big-endian pair from bytes 8 and 9: 0x01 and 0x2C give 256 + 44 =
			// 300.
			float amount = (float) ( ((byte_rawdata[8] & 0xFF) << 8) + (byte_rawdata[9] & 0xFF) );

			boolean show_section = false;
			// compare with the next row to decide whether a month header is shown
			if(cursor.moveToPosition(cursor.getPosition() + 1))
			{
				TextView	txt_section = (TextView)parentView.findViewById(R.id.txt_section);
				String rawdata2 =  cursor.getString(cursor.getColumnIndex("rawdata"));
				byte[] byte_rawdata2 = DanaUtil.hexToBytes(rawdata2);
				int nextYear = DanaUtil.ByteToInt(byte_rawdata2[1]);
				int nextMonth = DanaUtil.ByteToInt(byte_rawdata2[2]);

				if(year == nextYear && month == nextMonth) {
				}
				else
				{
					show_section = true;

					Calendar calendar = Calendar.getInstance();
					// The stored year byte is added to 2000, and the date is set to the first day
					// of the next row's month so the header names that month.
					calendar.set(2000 + nextYear, nextMonth - 1, 1, 0, 0, 0);
					Date sectionDate = calendar.getTime();
					String sectionTitle = DateFormat.format(sectionDate);

					txt_section.setText(sectionTitle);
				}
			}

			lay_section_root.setVisibility(show_section ? View.VISIBLE : View.GONE);

			txt_date.setText(DF.format(day));
			txt_time.setText(DF.format(hour) + ":" + DF.format(minute));

			// The whole-number format drops the fraction, so 300.0 prints as "300".
			txt_amount.setText(DF2.format(amount));


			txt_amount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			txt_amount_unit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
		}
	}

	private static final DecimalFormat DF = new DecimalFormat("00");
	private static final DecimalFormat DF2 = new DecimalFormat("0");

	private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			try {
				Cursor cursor = mAdapter.getCursor();
				if(cursor.moveToPosition(firstVisibleItem)) {
					// The top header is built from the datetime column parsed by TimeUtil, not
					// from rawdata; any failure is printed and the header stays as it was.
					long datetime = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(datetime);

					Date sectionDate = calendar.getTime();
					String sectionTitle = DateFormat.format(sectionDate);
					if(!mTxtSection.getText().toString().equals(sectionTitle)) {
						mTxtSection.setText(sectionTitle);
						mLaySection.setVisibility(View.VISIBLE);
					}
				}
			}catch(Exception e){e.printStackTrace();}
			return;
		}
	};


}
