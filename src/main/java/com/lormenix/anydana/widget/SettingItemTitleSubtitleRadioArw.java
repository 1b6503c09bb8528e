/*
 * Shows a settings row with a title, a subtitle holding the chosen option, and an arrow. Tapping
 * the header expands or collapses a grid of option cells below it. The grid is rebuilt from
 * itemList, selectItemIndex and listItemShowCount by one posted Runnable. Every setter that
 * changes these calls reDrawItemList, so the views appear about 50 ms later. Tapping a cell stores
 * its index, tells the listener and redraws. Expanding and collapsing resize lay_item_root between
 * the title height and the title plus grid height, and isBottonShow tracks which state it is in.
 */
package com.lormenix.anydana.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.danar.util.HeightResizeAnimation;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.ImageResUtil;

public class SettingItemTitleSubtitleRadioArw extends FrameLayout implements View.OnClickListener{

	private Context mContext = null;

	/**
	 * Receives the chosen option text and index when a cell is tapped, and through the inherited
	 * OnBottomViewShow receives this view each time the grid expands.
	 */
	public interface OnListitemChangeListener extends OnSettingBottomViewShowListener{
		void onListitemChange(String Listitem, int Listitemindex);
	}
	private OnListitemChangeListener mOnListitemChangeListener = null;

	//child widget variable
	private LinearLayout lay_item_root = null;
	private TextView txt_title = null;
	private TextView txt_subtitle = null;
	private ImageView img_arw = null;
	private LinearLayout lay_subitem_root = null;


	/**
	 * Options drawn as cells; while null, no grid is built and viewSizeAni always collapses to the
	 * title height.
	 */
	private String[] itemList = null;
	/**
	 * Index of the highlighted cell, -1 when there is no list; setSelectItemIndex stores any
	 * value, and an index with no cell highlights nothing and leaves the subtitle unchanged.
	 */
	private int selectItemIndex = -1;
	private int listItemShowCount = 1;

	public SettingItemTitleSubtitleRadioArw(Context context) {
		super(context);
		init(context, null);
	}

	public SettingItemTitleSubtitleRadioArw(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SettingItemTitleSubtitleRadioArw(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(21)
	public SettingItemTitleSubtitleRadioArw(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs){
		mContext = context;

		View temp = View.inflate(mContext, R.layout.widget_setting_item_title_subtitle_radio_arw, null);
		addView(temp, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		lay_item_root = (LinearLayout)temp.findViewById(R.id.lay_item_root);
		txt_title = (TextView)temp.findViewById(R.id.txt_title);
		txt_subtitle = (TextView)temp.findViewById(R.id.txt_subtitle);
		img_arw = (ImageView)temp.findViewById(R.id.img_arw);
		lay_subitem_root = (LinearLayout)temp.findViewById(R.id.lay_subitem_root);

		//커스텀 attrs 가 있으면 처리
		if(attrs != null){
			TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleSubtitleRadioArw);
			if(ta != null){

				setTitle(ta.getString(R.styleable.SettingItemTitleSubtitleRadioArw_titleName));

				// The string-array resource is applied before the selectIndex attribute because
				// setItemList resets the selection to 0; a failed lookup is swallowed and leaves
				// the list null.
				final int attrItemArriesIndex = ta.getResourceId(R.styleable.SettingItemTitleSubtitleRadioArw_itemArries, -1);
				if(attrItemArriesIndex != -1){
					try {
						setItemList(getResources().getStringArray(attrItemArriesIndex));
					} catch (Exception ignored) {
					}
				}

				setSelectItemIndex(ta.getInteger(R.styleable.SettingItemTitleSubtitleRadioArw_selectIndex, 0));
				setListItemShowCount(ta.getInteger(R.styleable.SettingItemTitleSubtitleRadioArw_itemShowCount, 1));
				ta.recycle();
			}
		}

		// The pressed effect and the expand/collapse click are attached to the lay_bg header area,
		// not to this whole view.
		ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));
		findViewById(R.id.lay_bg).setOnClickListener(this);
	}

	/**
	 * Only the subtitle takes the given color; the redraw colors the selected cell from clsTheme's
	 * Color_Bg.
	 */
	public void setTheme(int theme){
		txt_subtitle.setTextColor(theme);
		reDrawItemList();
	}

	public void setTitle(String title){
		txt_title.setText(title);
	}

	public void setOnListitemChangeListener(OnListitemChangeListener onListitemChangeListener){
		mOnListitemChangeListener = onListitemChangeListener;
	}

	/**
	 * Null or empty input clears both list and selection; otherwise the first option becomes
	 * selected.
	 */
	public void setItemList(String... itemList){
		if(itemList == null || itemList.length <= 0){
			this.itemList = null;
			this.selectItemIndex = -1;
		}else{
			this.itemList = itemList;
			selectItemIndex = 0;
		}
		reDrawItemList();
	}

	/**
	 * Changes the selection without notifying the listener, as init does while reading attributes.
	 */
	public void setSelectItemIndex(int selectItemIndex){
		setSelectItemIndex(false, selectItemIndex);
	}

	/**
	 * Only cell clicks pass true, and they pass the index of a drawn cell, so the itemList lookup
	 * for the listener stays inside the array.
	 */
	private void setSelectItemIndex(boolean eventLintener, int selectItemIndex){
		this.selectItemIndex = selectItemIndex;
		if(eventLintener && mOnListitemChangeListener != null){
			mOnListitemChangeListener.onListitemChange(itemList[this.selectItemIndex],this.selectItemIndex);
		}
		reDrawItemList();
	}

	public int getSelectItemIndex(){
		return selectItemIndex;
	}

	private void setListItemShowCount(int listItemShowCount){
		// Values below 1 become 1, which keeps the row-count division in the redraw and in
		// viewSizeAni from dividing by zero.
		this.listItemShowCount = listItemShowCount < 1 ? 1 : listItemShowCount;
		reDrawItemList();
	}

	/**
	 * Rebuilds the grid from scratch: it clears the old rows, then adds rows of listItemShowCount
	 * equally weighted cells with thin dividers between cells and rows. It also copies the
	 * selected option into the subtitle, so the subtitle changes only when this runs.
	 */
	private Runnable mReDrawItemListRun = new Runnable() {
		@Override
		public void run() {
			synchronized (lay_subitem_root) {
				final int subitem_height = getResources().getDimensionPixelSize(R.dimen.xxh_144pixels);
				final int text_size = getResources().getDimensionPixelSize(R.dimen.xxh_47pixels);
				final int v_space = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);

				lay_subitem_root.removeAllViews();
				if (itemList == null) {
					return;
				}
				// Row count is the ceiling of items over cells per row: 5 items at 2 per row give
				// 5 / 2 = 2, plus 1 for the remainder, so 3 rows.
				int rowCountMax = (itemList.length / listItemShowCount)
						+ ((itemList.length % listItemShowCount) > 0 ? 1 : 0);

				for (int rowIndex = 0; rowIndex < rowCountMax; rowIndex++) {
					LinearLayout lay_row = new LinearLayout(mContext);

					for (int itemCount = 0; itemCount < listItemShowCount; itemCount++) {
						final int listIndex = (listItemShowCount * rowIndex) + itemCount;
						// The last row can be short: in the 5-item example, row 2 stops after
						// index 4, and that single cell, weighted 1, spans the full row width.
						if(listIndex >= itemList.length){
							break;
						}
						final String itemName = itemList[listIndex];

						// 세로 라인 추가
						if (itemCount != 0) {
							View v_v_intend = new View(mContext);
							v_v_intend.setBackgroundColor(0x332a2b2d);
							lay_row.addView(v_v_intend, new FrameLayout.LayoutParams(v_space, LayoutParams.MATCH_PARENT));
						}

						FontTextView item = new FontTextView(mContext);
						if (listIndex == selectItemIndex) {
							item.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
							item.setTextColor(0xffffffff);
							txt_subtitle.setText(itemName);
						} else {
							item.setBackgroundColor(0xffccd2db);
							item.setTextColor(0x7f252525);
						}
						item.setText(itemName);
						item.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
						item.setGravity(Gravity.CENTER);

						lay_row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
						ImageResUtil.changeBackgroundPressed(item);

						//아이템 리스너 처리.
						item.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								setSelectItemIndex(true, listIndex);
							}
						});
					}

					// 가로 라인 추가
					if (rowIndex != 0) {
						View v_h_intend = new View(mContext);
						v_h_intend.setBackgroundColor(0x332a2b2d);
						lay_subitem_root.addView(v_h_intend, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, v_space));
					}

					// row 추가
					lay_subitem_root.addView(lay_row, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, subitem_height));
				}
			}
		}
	};

	/**
	 * Cancels any pending rebuild before posting a new one 50 ms out, so several setter calls in a
	 * row, as in init, produce a single rebuild.
	 */
	private void reDrawItemList(){
		removeCallbacks(mReDrawItemListRun);
		postDelayed(mReDrawItemListRun, 50);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.lay_bg:
				// The grid's visibility picks the direction: anything but VISIBLE expands, and
				// VISIBLE collapses.
				viewSizeAni(lay_subitem_root.getVisibility() != View.VISIBLE);
				break;
		}
	}
	private boolean isBottonShow = false;
	public Boolean getBottomShow(){
		return isBottonShow;
	}
	public void bottomViewHide(boolean isAni){
		viewSizeAni(false,isAni);
	}
	private void viewSizeAni(boolean isShow) {
		viewSizeAni(isShow,true);
	}
	/**
	 * Computes the grid height the same way the redraw lays it out, then picks a branch. With
	 * animation and a non-zero height, it animates over 250 ms. Without animation, it writes the
	 * height directly. A zero height, meaning no items, always ends collapsed, even when asked to
	 * show.
	 */
	private void viewSizeAni(boolean isShow,boolean isAni){
		final int title_height = getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
		final int subitem_height = getResources().getDimensionPixelSize(R.dimen.xxh_144pixels);
		final int v_space = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);

		int rowCount = 0;
		if(itemList != null && itemList.length >= 1) {
			rowCount = (itemList.length / listItemShowCount)
					+ ((itemList.length % listItemShowCount) > 0 ? 1 : 0);
		}
		// The height is rows times cell height plus one divider between each pair of rows: 3 rows
		// give 3 * subitem_height + 2 * v_space, one row has no divider, and zero rows give 0.
		int v_height = subitem_height * rowCount + ((rowCount - 1) > 0 ? v_space * (rowCount-1) : 0);

		if(v_height != 0 && isAni) {
			if (isShow) {
				isBottonShow = true;
				img_arw.setImageResource(R.drawable.arw_top);
				lay_subitem_root.setVisibility(View.VISIBLE);
				Animation ani = new HeightResizeAnimation(lay_item_root, 250,
						(title_height), (v_height + title_height));
				lay_item_root.startAnimation(ani);
				if(mOnListitemChangeListener != null){
					mOnListitemChangeListener.OnBottomViewShow(this);
				}
			} else {
				isBottonShow = false;
				img_arw.setImageResource(R.drawable.arw_bottom);

				// The grid stays visible while the height shrinks so it is clipped away gradually,
				// and it is set GONE only when the animation ends.
				lay_subitem_root.setVisibility(View.VISIBLE);
				Animation ani = new HeightResizeAnimation(lay_item_root, 250,
						(v_height + title_height), (title_height));
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						lay_subitem_root.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				lay_item_root.startAnimation(ani);
			}
		}else if(v_height != 0 && isShow){
			isBottonShow = true;
			img_arw.setImageResource(R.drawable.arw_top);

			lay_subitem_root.setVisibility(View.VISIBLE);
			lay_item_root.getLayoutParams().height = (v_height + title_height);
			lay_item_root.requestLayout();

			if(mOnListitemChangeListener != null){
				mOnListitemChangeListener.OnBottomViewShow(this);
			}
		}else {
			isBottonShow = false;
			img_arw.setImageResource(R.drawable.arw_bottom);
			lay_subitem_root.setVisibility(View.GONE);
			lay_item_root.getLayoutParams().height = (title_height);
			lay_item_root.requestLayout();
		}
	}
}
