/*
 * Shows a list of DBData_CalData records stored for the CGM device address saved in preferences,
 * one row per record with day, time and value, grouped by month. initView takes the
 * vsd_Review_CGMS passed in through mSetObject; its packet decides the unit of every row.
 * initTableData then loads all records up to now, sorts them oldest first and refreshes
 * ListAdapter. Each row compares its month with the next row's month to decide whether it shows a
 * month header, while the scroll listener keeps a separate top header set to the month of the
 * first visible row. Leaving the screen goes through backAction, which mIsRemoveView guards
 * against repeats.
 */
package com.lormenix.anydana.screen.review;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.poctech.cgms.database.DBAdapter;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class v_Review_CGMS extends _TitleBaseView implements View.OnClickListener {

	private _RootView mParentView = null;
	private View mRoot = null;
	private LinearLayout	mLayTopRow = null;
	private View mLaySection = null;
	private TextView	mTxtSection = null;
	/**
	 * Null until initTableData runs. The adapter and the scroll listener read it directly, and
	 * their caught exceptions cover the time while it is still null.
	 */
	private List<DBData_CalData>	mListItems = null;

	/**
	 * Shared by the row headers and the top header; the fixed Locale.ENGLISH keeps month
	 * abbreviations the same whatever the device language is.
	 */
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);

	private ListView	mListView = null;
	private ListAdapter	mAdapter = null;

	/**
	 * Carries the option packet into this screen through mSetObject; setData reads its
	 * getGlucoseUnit() to pick the unit text and number format for each row.
	 */
	public static class vsd_Review_CGMS
	{
		DanaR_Packet_Option_Get_User_Option 	packet = null;
		public vsd_Review_CGMS(DanaR_Packet_Option_Get_User_Option packet)
		{
			this.packet = packet;
		}
	}

	private vsd_Review_CGMS	mViewData = null;


	private String mCurrentTheme = null;
	/**
	 * Set once a removal is queued, so repeated back clicks or presses queue only one removal;
	 * initView clears it each time the screen is shown again.
	 */
	private boolean mIsRemoveView = false;

	public v_Review_CGMS(BaseActivity context, _RootView parntView) {
		super(context);
		mParentView = parntView;
		View view = View.inflate(context, R.layout.layout_review_date_time_amount, null);
		// -1 for both sizes is MATCH_PARENT, so the inflated layout fills this view.
		addView(view, new FrameLayout.LayoutParams(-1, -1));
		mRoot = view.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		setTitle(R.string.str_310);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		mLayTopRow = (LinearLayout)mRoot.findViewById(R.id.lay_toprow);
		mLaySection = findViewById(R.id.lay_section);
		mTxtSection = (TextView)mRoot.findViewById(R.id.txt_section);

		mListView = (ListView)mRoot.findViewById(R.id.listview);
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mListOnScrollListener);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		// 0xFFFFFF as an int has alpha 0, so the selector is fully transparent and pressed rows
		// show no highlight.
		mListView.setSelector(new ColorDrawable(0xFFFFFF));
		// The list swaps to the no-data layout whenever getCount returns 0, including before any
		// data is loaded.
		mListView.setEmptyView(findViewById(R.id.lay_nodata));
	}

	@Override
	public void initView() {
		mViewData = null;
		// The instanceof test alone already rejects null; any other object type leaves mViewData
		// null.
		if(mSetObject != null && mSetObject instanceof  vsd_Review_CGMS)
		{
			mViewData = (vsd_Review_CGMS)mSetObject;
		}

		onUpdateUI();
		mIsRemoveView = false;
		// setData needs mViewData.packet for the unit, so without it the screen closes itself
		// instead of loading rows.
		if(mViewData != null)
		{
			initTableData();
		}
		else
		{
			backAction();
		}
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String themeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		// The top row colour is only re-applied when the stored theme name differs from the last
		// one applied; the first call always applies it because mCurrentTheme starts null.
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
		// Removal runs later on the UI queue; if the parent returns false, the same Runnable posts
		// itself again after 100 ms and repeats until removal succeeds.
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
		// Returning true tells the caller the back press was handled here.
		return true;
	}

	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE state, BaseView next_view, onViewAnimationEndListener listener ) {
		return super.startAnimationToGone(state, next_view, listener);
	}

	public void initTableData()
	{
		long nowTimeMillis = System.currentTimeMillis();
		String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
		DBAdapter adapter = new DBAdapter(mActivity);
		// A start time of 0 with the current time as the end asks for every record up to now for
		// the stored address.
		mListItems = adapter.GET_CALDATA_WITH_START_END(address, 0, nowTimeMillis);

		// Ascending time order makes position + 1 the next later record, which setData relies on
		// for its month-change check.
		Collections.sort(mListItems, new Comparator<DBData_CalData>() {
			@Override
			public int compare(DBData_CalData lhs, DBData_CalData rhs) {
				return Long.compare(lhs.getRawdataTime(), rhs.getRawdataTime());
			}
		});
		// The adapter was set while the list was still empty; this shows the rows just loaded.
		mAdapter.notifyDataSetChanged();
	}


	private  class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Before initTableData runs, mListItems is null and size() throws, so the count falls
			// back to 0.
			try {
				return mListItems.size();
			} catch (Exception e) {
			}
			return 0;
		}

		@Override
		public DBData_CalData getItem(int position) {
			try {
				// A null list or an out-of-range position yields null, and setData skips binding
				// for null.
				return mListItems.get(position);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list does not track rows by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view gets a ViewHolder stored in its tag; a recycled one reuses that
			// holder, so setData must reset every field it shows.
			if(convertView == null)
			{
				convertView = View.inflate(mContext, R.layout.layout_review_date_time_amount_listitem, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.setData(position, getItem(position));

			return convertView;
		}

		private class ViewHolder {
			private DBData_CalData item = null;

			private TextView txt_date = null;
			private TextView txt_time = null;
			private TextView txt_amount = null;
			private TextView txt_amount_unit = null;

			private LinearLayout lay_section_root = null;
			private TextView txt_section = null;


			public ViewHolder(View root) {

				txt_date = (TextView) root.findViewById(R.id.txt_date);
				txt_time = (TextView) root.findViewById(R.id.txt_time);
				txt_amount = (TextView) root.findViewById(R.id.txt_amount);
				txt_amount_unit = (TextView) root.findViewById(R.id.txt_amount_unit);

				lay_section_root = (LinearLayout)root.findViewById(R.id.lay_section_root);
				txt_section = (TextView)root.findViewById(R.id.txt_section);

			}

			public void setData(int position, DBData_CalData data) {
				if(data == null)
				{
					return;
				}

				try {
					long rawdataTime = data.getRawdataTime();

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(rawdataTime);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minutes = calendar.get(Calendar.MINUTE);

					float sg_noise_remove = data.getSg_noise_remove();

					boolean show_section = false;
					try{
						// On the last row get(position + 1) throws, the catch swallows it and
						// show_section stays false.
						DBData_CalData nextData = mListItems.get(position + 1);
						rawdataTime = nextData.getRawdataTime();
						calendar.setTimeInMillis(rawdataTime);
						int nextYear = calendar.get(Calendar.YEAR);
						int nextMonth = calendar.get(Calendar.MONTH) + 1;

						if(year == nextYear && month == nextMonth) {
						}
						else
						{
							show_section = true;
							// The header is set to the first day of the next row's month at
							// midnight, so it is titled with that month, not this row's.
							calendar.set(nextYear, nextMonth - 1,  1, 0, 0, 0);
							Date sectionDate = calendar.getTime();
							String sectionTitle = DateFormat.format(sectionDate);
							txt_section.setText(sectionTitle);
						}
					}catch(Exception e){}

					lay_section_root.setVisibility(show_section ? View.VISIBLE : View.GONE);

					txt_date.setText(DF.format(day));
					txt_time.setText(DF.format(hour) + ":" + DF.format(minutes));

					if(mViewData.packet.getGlucoseUnit() == 0)
					{
						txt_amount_unit.setText(R.string.str_031);

						// integer arithmetic, the result is truncated
						int tmp_sg_noise_remove = (int)(sg_noise_remove * 100);
						// Scaled by 100 first to keep two decimals through int math: 5.5 becomes
						// 550, times 18 is 9900, divided by 100 is 99.
						tmp_sg_noise_remove *= 18;
						tmp_sg_noise_remove /= 100;
						txt_amount.setText(DF2.format(tmp_sg_noise_remove));



					}
					else
					{
						txt_amount_unit.setText(R.string.str_032);
						// Shows one decimal place, e.g. 5.5 stays "5.5" and 5.0 becomes "5.0".
						txt_amount.setText(DFFloat.format(sg_noise_remove));
					}

					txt_amount_unit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
					txt_amount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

					item = data;
				}catch(Exception e){
				}
			}

		}// private class ViewHolder

	}// private class ListAdapter extends BaseAdapter

	/**
	 * "00" pads to two digits, so 7 minutes prints as "07"; "0" prints whole numbers with no
	 * padding.
	 */
	private static final DecimalFormat DF = new DecimalFormat("00");
	private static final DecimalFormat DF2 = new DecimalFormat("0");
	private static final DecimalFormat DFFloat = new DecimalFormat("0.0");

	private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			try {
				// With an empty or null list the get throws and the catch leaves the top header
				// unchanged.
				if(mListItems.get(firstVisibleItem) != null) {

					long rawdataTime = mListItems.get(firstVisibleItem).getRawdataTime();

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(rawdataTime);

					Date sectionDate = calendar.getTime();
					String sectionTitle = DateFormat.format(sectionDate);
					// The text is only set when the month changes, and the first change makes the
					// top header visible; it is never hidden again here.
					if(!mTxtSection.getText().toString().equals(sectionTitle)) {
						mTxtSection.setText(sectionTitle);
						mLaySection.setVisibility(View.VISIBLE);
					}
				}
			}catch(Exception e){}
			return;
		}
	};
}
