/*
 * Lists the refill history of the stored pump address, grouped by month. initView repaints the
 * theme colour, clears the back-press guard and calls initTableData. initTableData queries
 * TBL_DANAHISTORY and gives the cursor to ListCursorAdapter, which decodes each row's hex rawdata
 * into day, time and a whole-number amount. A scroll listener keeps a floating month header
 * matched to the first visible row. The helper opened for the query is closed in
 * startAnimationToGone.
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

public class v_Review_Refill extends _TitleBaseView implements View.OnClickListener
{
	/**
	 * Used by both the row headers and the floating header, so their text matches and onScroll can
	 * skip identical updates.
	 */
	private final static SimpleDateFormat	DateFormat	= new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
	private final static DecimalFormat		DF			= new DecimalFormat("00");
	/**
	 * No decimals; bindView has already floored the amount.
	 */
	private final static DecimalFormat		DF2			= new DecimalFormat("0");
	
	private _RootView			mParentView		= null;
	
	private View				mRoot			= null;
	private LinearLayout		mLayTopRow		= null;
	private View				mLaySection		= null;
	private TextView			mTxtSection		= null;
	private ListView			mListView		= null;
	
	private ListCursorAdapter	mAdapter		= null;

	/**
	 * Replaced on each load and closed when the view animates away.
	 */
	private SQLiteOpenHelper	mHelper			= null;
	/**
	 * Null forces the first onUpdateUI call to paint the top row.
	 */
	private String				mCurrentTheme	= null;

	public v_Review_Refill(BaseActivity activity, _RootView rootview)
	{
		super(activity);
		
		mParentView = rootview;

		View v = View.inflate(activity, R.layout.layout_review_date_time_amount, null);
		addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mRoot = v.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		// The clickable root consumes taps silently; onClick has no case for it.
		mRoot.setOnClickListener(this);
		
		// 타이틀 바
		setTitle(R.string.str_057);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		
		// 뷰컨트롤
		mLayTopRow = (LinearLayout) mRoot.findViewById(R.id.lay_toprow);
		mLaySection = findViewById(R.id.lay_section);
		mTxtSection = (TextView) mRoot.findViewById(R.id.txt_section);
		mListView = (ListView) mRoot.findViewById(R.id.listview);
		mListView.setOnScrollListener(mListOnScrollListener);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		// The zero-alpha colour gives a transparent selector, so pressed rows are not highlighted.
		mListView.setSelector(new ColorDrawable(0xffffff));
		mListView.setEmptyView(findViewById(R.id.lay_nodata));
		
		TextView txt = (TextView) mRoot.findViewById(R.id.txt_title_amount);
		txt.setText(R.string.str_295);
		
	}

	@Override
	public void initView()
	{
		onUpdateUI();
		
		// Lets back work again after a previous removal left the flag set.
		mIsRemoveView = false;
		
		initTableData();
	}

	@Override
	public void onUpdateUI()
	{
		super.onUpdateUI();

		// 테마 바뀌면 색상변경
		String themename = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		// The top row is repainted only when the stored theme differs; "Blue" is the default.
		if(mCurrentTheme == null || !mCurrentTheme.equals(themename)) 
		{
			mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
			
			mCurrentTheme = themename;
		}
	}

	//===================================================================
	// 뷰컨트롤 이벤트
	//===================================================================
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.img_titlebase_left:				backAction();			break;
		}
	}


	//===================================================================
	// 뷰 컨트롤
	//===================================================================
	// 백버튼 액션
	private boolean	mIsRemoveView	= false;

	/**
	 * Further back presses are ignored while removal is pending; the runnable retries every 100 ms
	 * until removeVisibleView returns true.
	 */
	private void backAction()
	{
		if(!mIsRemoveView)
		{
			mIsRemoveView = true;
			
			post(new Runnable() {
				
				@Override
				public void run()
				{
					if(!mParentView.removeVisibleView())
					{
						postDelayed(this, 100);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onBackPressed()
	{
		backAction();
		return true;
	}
	

	//===================================================================
	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE type, BaseView nextview, BaseView.onViewAnimationEndListener l)
	{
		try
		{
			// The empty catch also covers a helper that is still null because no load happened.
			mHelper.close();
		}
		catch(Exception e) {}
		
		return super.startAnimationToGone(type, nextview, l);
	}
	

	//===================================================================
	// 리스트뷰 컨트롤
	//===================================================================
	public void initTableData()
	{
		// With no stored address, only rows with an empty btmac match.
		String btaddr = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

		mHelper = new DBAdapter(mContext).getDbHelper();

		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		// Rows must have an empty hidden value and a btmac equal to the address, quotes doubled,
		// so a'b becomes 'a''b'. The type and the order_index DESC sort are added in the query
		// below.
		String where = "hidden" + " = ''";
		
		where += " AND " + "btmac" + " = '" + btaddr.replace("'", "''") + "'";
		
		// 이력 타입 5 (리필)
		Cursor c = db.query("TBL_DANAHISTORY", null, where + " AND type = 5", null, null, null, "order_index DESC");

		ListCursorAdapter oldAdapter = mAdapter;
		mAdapter = new ListCursorAdapter(mContext, c);
		// The new adapter is attached before the old cursor is closed, so the list never holds a
		// closed cursor.
		mListView.setAdapter(mAdapter);
		
		// 이전 커서 닫기
		if(oldAdapter != null)
		{
			oldAdapter.changeCursor(null);
		}
	}
	
	private class ListCursorAdapter extends CursorAdapter
	{
		public ListCursorAdapter(Context context, Cursor c)
		{
			super(context, c, 0);
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView mTxtDate = (TextView) view.findViewById(R.id.txt_date);
			TextView mTxtTime = (TextView) view.findViewById(R.id.txt_time);	
			TextView mTxtAmount = (TextView) view.findViewById(R.id.txt_amount);
			TextView mTxtAmountUnit = (TextView) view.findViewById(R.id.txt_amount_unit);
			LinearLayout mLaySection = (LinearLayout) view.findViewById(R.id.lay_section_root);
			
			// Offsets read here: [1] years after 2000, [2] month from 1, [3] day, [4] hour, [5]
			// minute, [8] and [9] a big-endian amount.
			byte[] rawdata = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
			
			int year = DanaUtil.ByteToInt(rawdata[1]);
			int month = DanaUtil.ByteToInt(rawdata[2]);
			int day = DanaUtil.ByteToInt(rawdata[3]);
			int hour = DanaUtil.ByteToInt(rawdata[4]);
			int min  = DanaUtil.ByteToInt(rawdata[5]);
			// Masking keeps the bytes unsigned, so bytes 0x04 and 0xD2 give 1234.
			float amount = (float) (((rawdata[8] & 0xFF) << 8) + (rawdata[9] & 0xFF));
			
			// This row's fields are read before the cursor moves to the next row; CursorAdapter
			// moves it back before each bind. The header appears here when the next, older row is
			// in another month and carries that month. The last row has none.
			boolean issection = false;
			
			// 다음 항목과 년/월이 다르면 섹션 헤더 표시
			if(cursor.moveToPosition(cursor.getPosition()+1))
			{
				TextView mTxtSection = (TextView) view.findViewById(R.id.txt_section);
				
				rawdata = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
				int n_year = DanaUtil.ByteToInt(rawdata[1]);
				int n_month = DanaUtil.ByteToInt(rawdata[2]);
				
				if(year != n_year || month != n_month)
				{
					issection = true;

					Calendar cal = Calendar.getInstance();
					// Calendar months are zero-based, so n_month 4 becomes April, on day 1 at
					// midnight.
					cal.set(2000 + n_year, n_month-1, 1, 0, 0, 0);
					mTxtSection.setText(DateFormat.format(cal.getTime()));
				}
			}
			
			mLaySection.setVisibility(issection ? View.VISIBLE : View.GONE);
			
			mTxtDate.setText(DF.format(day));
			mTxtTime.setText(DF.format(hour) + ":" + DF.format(min));
			// A raw value of 1234 gives floor(12.34) = 12, shown as "12".
			mTxtAmount.setText(DF2.format(Math.floor(amount * 0.01)));
			
			// Set on every bind so recycled rows follow the current theme.
			mTxtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			mTxtAmountUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			
		}
	}
	

	//===================================================================
	// 리스너
	//===================================================================
	private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			try
			{
				// The month comes from the datetime column rather than rawdata. Failures such as a
				// null adapter are only printed.
				Cursor c = mAdapter.getCursor();
				
				if(c.moveToPosition(firstVisibleItem))
				{
					long datetime = TimeUtil.StringdateToDatelong(c.getString(c.getColumnIndex("datetime")));

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(datetime);
					
					String date = DateFormat.format(calendar.getTime());
					
					// The header text changes only when the month differs; it is made visible here
					// but never hidden.
					if(mTxtSection.getText().toString().equals(date) == false)
					{
						mTxtSection.setText(date);
						mLaySection.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
}
