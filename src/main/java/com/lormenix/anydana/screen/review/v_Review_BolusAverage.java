/*
 * Shows a bolus-average summary from a review packet handed in as the view's set object, one list
 * row for each of five periods: 3, 7, 14, 21 and 28 days. initView unwraps that object into
 * mViewData and attaches a fresh adapter. If no matching object was supplied, it starts back
 * navigation right away. Each adapter row reads one average getter from the packet and formats it.
 * Back handling repeats the parent-removal retry loop through backAction.
 */
package com.lormenix.anydana.screen.review;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus_Avg;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class v_Review_BolusAverage extends _TitleBaseView implements View.OnClickListener {

	private _RootView mParentView						= null;

	private View mRoot									= null;

	// 상단 줄
	private LinearLayout mLayTopRow						= null;

	// 리스트
	private ListView mListView							= null;
	private ListAdapter mAdapter						= null;

	// 테마
	private String mCurrentTheme						= null;

	// 화면 제거 여부
	private boolean mIsRemoveView						= false;

	// DF
	private static final DecimalFormat DF				= new DecimalFormat("00");
	/**
	 * Averages are shown with one decimal after scaling.
	 */
	private static final DecimalFormat DFFloat			= new DecimalFormat("0.0");

	// Data
	private vsd_Review_BolusAverage mViewData;

	/**
	 * Constructor
	 */
	public v_Review_BolusAverage(BaseActivity activity, _RootView parentView) {
		super(activity);

		this.mParentView = parentView;

		// 레이아웃 inflate
		View roofView = View.inflate(activity, R.layout.layout_review_bolusaverage, null);
		this.addView(roofView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		this.mRoot = roofView.findViewById(R.id.lay_rootview);
		this.mRoot.setSoundEffectsEnabled(false);
		// The clickable root takes stray touches; onClick ignores its id.
		this.mRoot.setOnClickListener(this);

		// Title
		this.setTitle(R.string.str_053);

		this.setTitleLeftBtnImage(R.drawable.btn_back);
		this.setOnTitleLeftBtnClick(this);

		// 상단 줄
		this.mLayTopRow = (LinearLayout) this.mRoot.findViewById(R.id.lay_toprow);

		// 리스트
		this.mListView = (ListView) this.mRoot.findViewById(R.id.listview);
		this.mListView.setDividerHeight(0);
		this.mListView.setDivider(null);
		this.mListView.setFadingEdgeLength(0);
		this.mListView.setSelector(new ColorDrawable(0x00FFFFFF));
		this.mListView.setEmptyView(this.findViewById(R.id.lay_nodata));
	}

	@Override
	public void initView() {
		this.mViewData = null;

		// Only a vsd_Review_BolusAverage is accepted; any other set object leaves mViewData null.
		if ( this.mSetObject != null && this.mSetObject instanceof vsd_Review_BolusAverage ) {
			this.mViewData = (vsd_Review_BolusAverage) this.mSetObject;
		}

		this.mAdapter = new ListAdapter();
		this.mListView.setAdapter(this.mAdapter);

		this.onUpdateUI();

		this.mIsRemoveView = false;

		// With no data the screen has nothing to show, so it removes itself through the normal
		// back path.
		if ( this.mViewData != null )
			this.mAdapter.notifyDataSetChanged();
		else
			this.backAction();
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String themeName = PrefUtil.getInstance(this.mContext).getString("PREF_KEY_THEME_NAME", "Blue");

		// Top
		if ( this.mCurrentTheme == null || !this.mCurrentTheme.equals(themeName) ) {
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
		}
	}


	/**
	 * 뒤로가기 (종료) 버튼 클릭.
	 */
	private void backAction() {
		// The guard lets only one removal loop run; the posted runnable retries every 100 ms until
		// the parent removes the view.
		if ( !this.mIsRemoveView ) {
			this.mIsRemoveView = true;

			// 해당 화면 제거
			this.post(new Runnable() {
				@Override
				public void run() {
					if ( !mParentView.removeVisibleView() )
						postDelayed(this, 100);
				}
			});
		}
	}

	@Override
	public boolean onBackPressed() {
		this.backAction();

		return true;
	}

	/**
	 * Adapter
	 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list always has five rows, one per averaging period handled in setData.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;

			// A new row is inflated only when there is no recycled view; a recycled view reuses
			// the ViewHolder stored in its tag.
			if ( convertView == null ) {
				convertView = View.inflate(mContext, R.layout.layout_review_bolusaverage_listitem, null);

				vh = new ViewHolder(convertView);

				convertView.setTag(vh);

			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.setData(position);

			return convertView;
		}

		private class ViewHolder {

			private TextView txt_title = null;
			private TextView txt_amount = null;

			public ViewHolder(View view) {
				this.txt_title = (TextView) view.findViewById(R.id.txt_title);
				this.txt_amount = (TextView) view.findViewById(R.id.txt_amount);

				// The amount colour is applied once, when the holder is created, from the theme
				// current at that moment.
				this.txt_amount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
			}

			public void setData(int position) {
				int amount = 0;
				// The defaults only apply to a position outside 0 to 4, which getCount never
				// produces.
				int day = 3;

				switch (position) {
					case 0:
						day = 3;
						amount = mViewData.packet.getBolusAvg03();
						break;

					case 1:
						day = 7;
						amount = mViewData.packet.getBolusAvg07();
						break;

					case 2:
						day = 14;
						amount = mViewData.packet.getBolusAvg14();
						break;

					case 3:
						day = 21;
						amount = mViewData.packet.getBolusAvg21();
						break;

					case 4:
						day = 28;
						amount = mViewData.packet.getBolusAvg28();
						break;
				}

				this.txt_title.setText(mContext.getString(R.string.str_158, DF.format(day)));
				// The raw average is truncated to one decimal after dividing by 100: 1234 becomes
				// floor(123.4) = 123, then 12.3, shown as "12.3" followed by the unit string.
				this.txt_amount.setText(DFFloat.format(Math.floor(amount * 0.1d) * 0.1d) + mContext.getString(R.string.str_009));
			}
		}
	}

	/**
	 * 설정용 데이터 클래스
	 */
	public static class vsd_Review_BolusAverage {
		/**
		 * Package-private so the adapter's ViewHolder can read the getters directly.
		 */
		DanaR_Packet_Review_Bolus_Avg packet;

		public vsd_Review_BolusAverage(DanaR_Packet_Review_Bolus_Avg packet) {
			this.packet = packet;
		}
	}
}
