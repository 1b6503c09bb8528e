/*
 * Shows the priming history of the stored pump address as a list grouped by month. initView
 * repaints the theme colour, clears the back-press guard and calls initTableData. initTableData
 * queries TBL_DANAHISTORY and hands the cursor to ListCursorAdapter, which decodes each row's hex
 * rawdata into day, time, amount and an optional code icon. A scroll listener keeps a floating
 * month header in step with the first visible row, and a side code panel slides in and out on
 * click. The helper opened by initTableData is closed in startAnimationToGone.
 */
package com.lormenix.anydana.screen.review;

import android.animation.Animator;
import android.animation.AnimatorSet;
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
import android.widget.ImageView;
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
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class v_Review_Prime extends _TitleBaseView implements View.OnClickListener
{
	/**
	 * Shared by the per-row section headers and the floating header in onScroll, so both produce
	 * the same text and onScroll's equality check can skip repeated updates.
	 */
	private final static SimpleDateFormat	DateFormat	= new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
	/**
	 * Pads day, hour and minute to two digits, so 7 becomes "07".
	 */
	private final static DecimalFormat		DF			= new DecimalFormat("00");
	private final static DecimalFormat		DFFloat		= new DecimalFormat("0.0");
	
	private _RootView			mParentView		= null;
	
	private View				mRoot			= null;
	private LinearLayout		mLayTopRow		= null;
	private View				mLaySection		= null;
	private TextView			mTxtSection		= null;
	private LinearLayout		mLaySectionCode	= null;
	private LinearLayout		mLayCode		= null;
	private FrameLayout			mLayCodeClose	= null;
	private ListView			mListView		= null;
	
	/**
	 * Null until initTableData first runs; onScroll reaches it only inside its try block.
	 */
	private ListCursorAdapter	mAdapter		= null;

	/**
	 * Replaced on every load; only the latest helper is closed when the view leaves.
	 */
	private SQLiteOpenHelper	mHelper			= null;
	/**
	 * Null forces the first onUpdateUI call to paint the top row.
	 */
	private String				mCurrentTheme	= null;

	public v_Review_Prime(BaseActivity activity, _RootView rootview)
	{
		super(activity);
		
		mParentView = rootview;
		
		View v = View.inflate(activity, R.layout.layout_review_date_time_amount_code, null);
		addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mRoot = v.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		// The root is clickable, so taps on it are consumed without a click sound; onClick has no
		// case for its id, so nothing else happens.
		mRoot.setOnClickListener(this);
		
		// 타이틀 바
		setTitle(R.string.str_059);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		
		// 뷰컨트롤
		mLayTopRow = (LinearLayout) mRoot.findViewById(R.id.lay_toprow);
		mLaySection = findViewById(R.id.lay_section);
		mTxtSection = (TextView) mRoot.findViewById(R.id.txt_section);
		mLaySectionCode = (LinearLayout) mRoot.findViewById(R.id.lay_section_code);
		mLayCode = (LinearLayout) mRoot.findViewById(R.id.lay_code);
		mLayCodeClose = (FrameLayout) mRoot.findViewById(R.id.lay_code_close);
		mListView = (ListView) mRoot.findViewById(R.id.listview);
		mListView.setOnScrollListener(mListOnScrollListener);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		// The colour int has zero alpha, so pressed rows get a transparent selector and show no
		// highlight.
		mListView.setSelector(new ColorDrawable(0xffffff));
		mListView.setEmptyView(findViewById(R.id.lay_nodata));

		mLaySectionCode.setOnClickListener(this);
		mLayCodeClose.setOnClickListener(this);

		TextView txt = (TextView) mRoot.findViewById(R.id.txt_title_amount);
		txt.setText(R.string.str_296);
		
	}

	@Override
	public void initView()
	{
		onUpdateUI();
		
		// Cleared so back works again after an earlier removal set the flag.
		mIsRemoveView = false;
		
		initTableData();
	}

	@Override
	public void onUpdateUI()
	{
		super.onUpdateUI();

		// 테마 바뀌면 색상변경
		String themename = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		// The top row is repainted only when the stored theme name differs from the last one
		// applied; "Blue" is used when no name is stored.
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
			case R.id.img_titlebase_left:					backAction();				break;

			case R.id.lay_section_code:						showCodeView(true);			break;
			case R.id.lay_code_close:						showCodeView(false);		break;
		}
	}


	//===================================================================
	// 뷰 컨트롤
	//===================================================================
	// 백버튼 액션
	private boolean	mIsRemoveView	= false;

	/**
	 * The flag turns repeated back presses into no-ops while removal is pending; the runnable
	 * re-posts itself every 100 ms until removeVisibleView returns true.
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
			// The catch also absorbs the case where mHelper is still null because initTableData
			// never ran.
			mHelper.close();
		}
		catch(Exception e) {}
		
		return super.startAnimationToGone(type, nextview, l);
	}
	
	
	//===================================================================
	// 화면 컨트롤
	//===================================================================
	private void showCodeView(boolean isShow)
	{
		// Showing makes the close layer and the panel visible as soon as the slide starts. Hiding
		// slides mLayCode by the xxh_420pixels dimension and hides only the close layer when the
		// animation ends, so the panel itself stays VISIBLE.
		if(isShow)
		{
			AnimatorSet set = new AnimatorSet();
			set.play(AnimationUtil.getTranslationX(mLayCode, 500, mActivity.getLcdWidth(), -mContext.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels)));

			set.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation)
				{
					mLayCodeClose.setVisibility(View.VISIBLE);
					mLayCode.setVisibility(View.VISIBLE);					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			
			set.start();
		}
		else
		{
			AnimatorSet set = new AnimatorSet();
			set.play(AnimationUtil.getTranslationX(mLayCode, 500, mContext.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels)));

			set.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLayCodeClose.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			
			set.start();
		}
	}


	//===================================================================
	// 리스트뷰 컨트롤
	//===================================================================
	public void initTableData()
	{
		// With no stored address the empty default makes the filter match only rows whose btmac is
		// empty.
		String btaddr = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

		mHelper = new DBAdapter(mContext).getDbHelper();

		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		// The filter is a literal SQL string: hidden must be the empty string and btmac the stored
		// address, with each quote doubled, so a'b becomes 'a''b'. The query below adds the type
		// and sorts by order_index DESC, so rows come newest first.
		String where = "hidden" + " = ''";
		
		where += " AND " + "btmac" + " = '" + btaddr.replace("'", "''") + "'";
		
		// 이력 타입 4 (프라이밍)
		Cursor c = db.query("TBL_DANAHISTORY", null, where + " AND type = 4", null, null, null, "order_index DESC");

		// Closes the cursor of the previous load before its adapter is replaced.
		if(mAdapter != null) mAdapter.changeCursor(null);

		// The adapter owns this cursor until the next load's changeCursor(null) closes it.
		mAdapter = new ListCursorAdapter(mContext, c);
		mListView.setAdapter(mAdapter);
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
			return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_code_listitem, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView mTxtDate = (TextView) view.findViewById(R.id.txt_date);
			TextView mTxtTime = (TextView) view.findViewById(R.id.txt_time);		
			TextView mTxtAmount = (TextView) view.findViewById(R.id.txt_amount);
			TextView mTxtUnit = (TextView) view.findViewById(R.id.txt_unit);
			ImageView mImgCode = (ImageView) view.findViewById(R.id.img_code);
			LinearLayout mLaySection = (LinearLayout) view.findViewById(R.id.lay_section_root);
			
			// Byte layout read here: [1] years after 2000, [2] month counted from 1, [3] day, [4]
			// hour, [5] minute, [7] code, [8] and [9] a big-endian amount.
			byte[] rawdata = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));
			
			int year = DanaUtil.ByteToInt(rawdata[1]);
			int month = DanaUtil.ByteToInt(rawdata[2]);
			int day = DanaUtil.ByteToInt(rawdata[3]);
			int hour = DanaUtil.ByteToInt(rawdata[4]);
			int min  = DanaUtil.ByteToInt(rawdata[5]);
			int code = DanaUtil.ByteToInt(rawdata[7]);
			// The masks keep bytes unsigned, so bytes 0x04 and 0xD2 give 4*256+210 = 1234.
			float amount = (float) (((rawdata[8] & 0xFF) << 8) + (rawdata[9] & 0xFF));
			
			// Moving the cursor to the next row is done only after every field of this row is
			// read; CursorAdapter moves the cursor to the right row before each bind. The header
			// on this row is shown when the next, older row falls in another month, and it carries
			// that row's month. The last row never gets one.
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
					// Calendar months start at zero, so n_month 4 becomes index 3, April, on day 1
					// at midnight.
					cal.set(2000 + n_year, n_month-1, 1, 0, 0, 0);
					mTxtSection.setText(DateFormat.format(cal.getTime()));
				}
			}
			
			mLaySection.setVisibility(issection ? View.VISIBLE : View.GONE);
			
			mTxtDate.setText(DF.format(day));
			mTxtTime.setText(DF.format(hour) + ":" + DF.format(min));
			// A raw value of 1234 gives floor(123.4) = 123, then 12.3, shown as "12.3".
			mTxtAmount.setText(DFFloat.format(Math.floor(amount * 0.1) * 0.1));
			
			// Applied on every bind, so recycled rows take the current theme colour.
			mTxtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			mTxtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			
			// 알람 코드 ('C')
			if(code == 67)
			{
				mImgCode.setImageResource(R.drawable.code_alarm_c);
				mImgCode.setVisibility(View.VISIBLE);
			}
			else
			{
				mImgCode.setVisibility(View.GONE);
			}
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
				// The header here comes from the datetime column, not rawdata. An exception, such
				// as a null adapter or a closed cursor, is only printed.
				Cursor c = mAdapter.getCursor();
				
				if(c.moveToPosition(firstVisibleItem))
				{
					long datetime = TimeUtil.StringdateToDatelong(c.getString(c.getColumnIndex("datetime")));

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(datetime);
					
					String date = DateFormat.format(calendar.getTime());
					
					// The text is set only when the month changes, and the header is never hidden
					// here.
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
