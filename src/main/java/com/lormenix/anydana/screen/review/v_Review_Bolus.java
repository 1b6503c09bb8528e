/*
 * Shows the bolus history of the currently connected pump as a scrolling list, reading rows from
 * the local history table and decoding each row's hex raw packet for display. initView refreshes
 * the theme colour, then calls initTableData, which opens a fresh database helper and hands its
 * cursor to the inner CursorAdapter; startAnimationToGone closes that helper and cursor again.
 * Month headers come from two places: the floating section label follows the first visible row,
 * while a row's own header appears when the next row falls in a different month. The title back
 * button and the hardware back key both go through backAction, which keeps asking the parent to
 * remove this view until it succeeds.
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

public class v_Review_Bolus extends _TitleBaseView implements View.OnClickListener {

	private _RootView mParentView						= null;

	private View mRoot									= null;

	// 상단 줄
	private LinearLayout mLayTopRow						= null;

	// 리스트 섹션
	private View mLaySection							= null;
	private TextView mTxtSection						= null;
	private LinearLayout mLaySectionCode				= null;

	// 코드 설명
	private LinearLayout mLayCode						= null;
	private FrameLayout mLayCodeClose					= null;

	// 리스트
	private ListView mListView							= null;
	/**
	 * Replaced on every initTableData call; the scroll listener reads its cursor to label the top
	 * row's month.
	 */
	private ListCursorAdapter mAdapter					= null;

	// DB
	private SQLiteOpenHelper mHelper					= null;

	// 테마
	private String mCurrentTheme						= null;

	// 화면 제거 여부
	private boolean mIsRemoveView						= false;

	// Date Format
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);

	// DF
	private static final DecimalFormat DF				= new DecimalFormat("00");
	/**
	 * Amounts are stored in hundredths of a unit, so two decimals show them exactly.
	 */
	private static final DecimalFormat DFFloat			= new DecimalFormat("0.00");

	/**
	 * ListView OnScrollListener
	 */
	private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try {
				// Before initTableData has run, mAdapter is null; the exception is caught below
				// and the label is left unchanged.
				Cursor cursor = mAdapter.getCursor();

				// The label is built from the datetime column of the top visible row and formatted
				// as an abbreviated English month, a dot and the four-digit year.
				if ( cursor.moveToPosition(firstVisibleItem) ) {
					long datelong = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(datelong);

					String text = DateFormat.format(calendar.getTime());

					// The text is only reset when the month actually changes, and the section
					// stays hidden until a first row has been seen, so an empty list shows no
					// label.
					if ( !mTxtSection.getText().toString().equals(text) ) {
						mTxtSection.setText(text);
						mLaySection.setVisibility(View.VISIBLE);
					}
				}

			} catch (Exception e) {
				// A missing adapter, a missing column or an unparsable datetime all end here and
				// leave the current label as it was.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Constructor
	 */
	public v_Review_Bolus(BaseActivity activity, _RootView parentView) {
		super(activity);

		this.mParentView = parentView;

		// 레이아웃 inflate
		View roofView = View.inflate(activity, R.layout.layout_review_bolus, null);
		this.addView(roofView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		this.mRoot = roofView.findViewById(R.id.lay_rootview);
		this.mRoot.setSoundEffectsEnabled(false);
		// A click listener makes the root clickable, so it takes touches that would otherwise fall
		// through; onClick has no case for its id, so those clicks do nothing.
		this.mRoot.setOnClickListener(this);

		// Title
		this.setTitle(R.string.str_051);

		this.setTitleLeftBtnImage(R.drawable.btn_back);
		this.setOnTitleLeftBtnClick(this);

		// 상단 줄
		this.mLayTopRow = (LinearLayout) this.mRoot.findViewById(R.id.lay_toprow);

		// 섹션
		this.mLaySection = this.findViewById(R.id.lay_section);
		this.mTxtSection = (TextView) this.mRoot.findViewById(R.id.txt_section);
		this.mLaySectionCode = (LinearLayout) this.mRoot.findViewById(R.id.lay_section_code);

		// 코드 설명
		this.mLayCode = (LinearLayout) this.mRoot.findViewById(R.id.lay_code);
		this.mLayCodeClose = (FrameLayout) this.mRoot.findViewById(R.id.lay_code_close);

		// 리스트
		this.mListView = (ListView) this.mRoot.findViewById(R.id.listview);
		this.mListView.setOnScrollListener(this.mListOnScrollListener);
		this.mListView.setDividerHeight(0);
		this.mListView.setDivider(null);
		this.mListView.setFadingEdgeLength(0);
		// A fully transparent selector means pressed rows show no highlight.
		this.mListView.setSelector(new ColorDrawable(0x00FFFFFF));
		// Shown in place of the list when the cursor returns no rows.
		this.mListView.setEmptyView(this.findViewById(R.id.lay_nodata));

		// Set
		this.mLaySectionCode.setOnClickListener(this);
		this.mLayCodeClose.setOnClickListener(this);
	}

	/**
	 * Initialize the view.
	 */
	@Override
	public void initView() {
		// The theme is applied before the data is loaded.
		this.onUpdateUI();

		// Cleared so that backAction works again when this view instance is shown another time.
		this.mIsRemoveView = false;

		this.initTableData();
	}

	/**
	 * Update UI.
	 */
	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String themeName = PrefUtil.getInstance(this.mContext).getString("PREF_KEY_THEME_NAME", "Blue");

		// Top
		if ( this.mCurrentTheme == null || !this.mCurrentTheme.equals(themeName) ) {
			// This runs on the first call, because mCurrentTheme starts as null, and afterwards
			// only when the saved theme name differs.
			this.mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(this.mContext).Color_Bg));

			this.mCurrentTheme = themeName;
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// [Title] - 왼쪽 버튼
			case R.id.img_titlebase_left:
				backAction();
				break;

			case R.id.lay_section_code:
				showCodeView(true);
				break;

			case R.id.lay_code_close:
				showCodeView(false);
				break;
		}
	}


	/**
	 * 뒤로가기 (종료) 버튼 클릭.
	 */
	private void backAction() {
		// The flag keeps repeated back presses from starting more than one removal loop while a
		// removal is still pending.
		if ( !this.mIsRemoveView ) {
			this.mIsRemoveView = true;

			// 해당 화면 제거
			this.post(new Runnable() {
				@Override
				public void run() {
					// The parent may refuse the removal, for example while it is busy, so the same
					// runnable is posted again every 100 ms until it succeeds.
					if ( !mParentView.removeVisibleView() )
						postDelayed(this, 100);
				}
			});
		}
	}

	/**
	 * Show/Hide code view
	 */
	private void showCodeView(boolean isShow) {
		// When shown, the close overlay and the panel become visible at animation start, so the
		// overlay is ready to catch the close tap while the panel slides in.
		if ( isShow ) {
			AnimatorSet animatorSet = new AnimatorSet();

			animatorSet.play(
					AnimationUtil.getTranslationX(this.mLayCode, 500, this.mActivity.getLcdWidth(), -this.mContext.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels))
			);

			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					mLayCodeClose.setVisibility(View.VISIBLE);
					mLayCode.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animator) {

				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});

			animatorSet.start();

		} else {
			// When hidden, the panel is only slid away and keeps its visibility; only the close
			// overlay becomes GONE, and only once the animation ends.
			AnimatorSet animatorSet = new AnimatorSet();

			animatorSet.play(
					AnimationUtil.getTranslationX(this.mLayCode, 500, this.mContext.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels))
			);

			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mLayCodeClose.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});

			animatorSet.start();
		}
	}

	/**
	 * DB 에서 데이터를 가져와 List 에 적용 한다.
	 */
	public void initTableData() {
		// 연결된 단말기의 주소 정보를 얻어온다.
		String deviceAddress 		= PrefUtil.getInstance(this.mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

		// The helper is kept in a field so startAnimationToGone can close it. The previous cursor
		// and helper are closed first.
		if ( this.mAdapter != null )
			this.mAdapter.changeCursor(null);
		if ( this.mHelper != null )
			this.mHelper.close();
		// A new helper is created on every call; the old cursor and helper are released just
		// above, so none is left open.
		this.mHelper 				= new DBAdapter(this.mContext).getDbHelper();

		SQLiteDatabase db			= this.mHelper.getWritableDatabase();

		// 검색 조건
		String whereClause			= "";

		// The filter keeps rows whose hidden column is empty, that belong to the saved device
		// address, and whose type is 2. Doubling single quotes keeps the address inside its SQL
		// string literal. With no saved address, only rows with an empty btmac match.
		whereClause += "hidden = ''";									// 표시 항목
		whereClause += " AND btmac = '" + deviceAddress.replace("'", "''") + "'";	// 현재 단말기 항목

		whereClause += " AND type = 2";									// 볼루스 항목

		// 쿼리 실행
		Cursor cursor = db.query("TBL_DANAHISTORY", null, whereClause, null, null, null, "order_index DESC");
		this.mAdapter = new ListCursorAdapter(this.mContext, cursor);
		this.mListView.setAdapter(this.mAdapter);
	}

	@Override
	public boolean onBackPressed() {
		this.backAction();

		return true;
	}

	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE animation, BaseView sender, onViewAnimationEndListener l) {
		try {
			// 리소스 해제
			this.mHelper.close();
			// The helper is closed before the cursor is detached; failures are swallowed, for
			// example when initTableData never ran and both fields are still null.
			this.mAdapter.changeCursor(null);
		} catch (Exception e) { }

		return super.startAnimationToGone(animation, sender, l);
	}

	/**
	 * Adapter
	 */
	private class ListCursorAdapter extends CursorAdapter {

		public ListCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.layout_review_bolus_listitem, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
			TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
			TextView txtAmount = (TextView) view.findViewById(R.id.txt_amount);
			TextView txtUnit = (TextView) view.findViewById(R.id.txt_unit);
			TextView txtDuration = (TextView) view.findViewById(R.id.txt_duration);
			ImageView imgCode = (ImageView) view.findViewById(R.id.img_code);

			LinearLayout laySectionRoot = (LinearLayout) view.findViewById(R.id.lay_section_root);

			// 데이터
			byte[] packet = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));

			int yy = DanaUtil.ByteToInt(packet[1]);
			int mm = DanaUtil.ByteToInt(packet[2]);
			int dd = DanaUtil.ByteToInt(packet[3]);

			int HH = DanaUtil.ByteToInt(packet[4]);
			int mi = DanaUtil.ByteToInt(packet[5]);

			// 지속 시간 (분), 지속 시간 (시, 하위 4비트) + 코드 (상위 4비트)
			int durationMinute = DanaUtil.ByteToInt(packet[6]);
			int durationHourCode = DanaUtil.ByteToInt(packet[7]);

			// Big-endian 16-bit amount in hundredths: bytes 0x01 and 0xF4 give 500, which is shown
			// as 5.00.
			float bAmount = (float) ((packet[8] & 0xFF) << 8) + (packet[9] & 0xFF);
			int bCode = durationHourCode & 0xF0;

			// 섹션
			int sectionVisible = View.GONE;

			// The shared cursor is left on the next row; CursorAdapter moves it back to the right
			// position before each bindView. On the last row the move fails and no header is
			// shown.
			if ( cursor.moveToPosition(cursor.getPosition() + 1) ) {
				TextView txtSection = (TextView) view.findViewById(R.id.txt_section);
				packet = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));

				int nyy = DanaUtil.ByteToInt(packet[1]);
				int nmm = DanaUtil.ByteToInt(packet[2]);

				// The header shows the next (older) row's month. For example, a row from month 5
				// followed by one from month 4 shows a header for month 4 under the month-5 row.
				if ( yy != nyy || mm != nmm ) {
					Calendar calendar = Calendar.getInstance();
					// The year is stored as an offset from 2000, and the month is 1-based while
					// Calendar's is 0-based, hence the minus one.
					calendar.set(nyy + 2000, nmm - 1, 1, 0, 0, 0);

					txtSection.setText(DateFormat.format(calendar.getTime()));

					sectionVisible = View.VISIBLE;
				}
			}

			laySectionRoot.setVisibility(sectionVisible);

			txtDate.setText(DF.format(dd));
			txtTime.setText(DF.format(HH) + ":" + DF.format(mi));

			txtAmount.setText(DFFloat.format((double) bAmount * 0.01));
			txtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			txtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

			// Byte 7 = 0xC2 with byte 6 = 30 gives "02:30" for the duration and 0xC0 as the code.
			txtDuration.setText(DF.format(durationHourCode & 0x0F) + ":" + DF.format(durationMinute));

			// code image
			int imgId;

			// Only the high nibble is compared; any value other than 0x80, 0xC0 or 0xA0 falls
			// through to the last image.
			if ( bCode == 0x80 )
				// 단일형
				imgId = R.drawable.code_s;
			else if ( bCode == 0xC0 )
				// 연장형
				imgId = R.drawable.code_e;
			else if ( bCode == 0xA0 )
				// 이중_단일형
				imgId = R.drawable.code_ds;
			else
				// 이중_연장형
				imgId = R.drawable.code_de;

			imgCode.setImageResource(imgId);
		}
	}

}
