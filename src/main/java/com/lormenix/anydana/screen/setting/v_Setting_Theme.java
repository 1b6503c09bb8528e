/*
 * Lets the user pick an app colour theme from paged preview images and a matching row of colour
 * swatches, then save and apply it. mSelectedIndex is the shared selection: page swipes, swatch
 * taps and the prev/next buttons all set it. ThemePagerAdapter.startUpdate derives mSelectedTheme
 * from it and refreshes the swatch checks. When the check button is tapped, or back is pressed
 * while the selection differs from the saved preferences, a three-button popup appears. State 1
 * saves the selection and runs ThemeTask, which reloads clsTheme, recolours the activity and
 * removes the screen. State -1 closes without saving, but only when back opened the popup.
 */
package com.lormenix.anydana.screen.setting;

import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.ThemeItemColor;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

/**
 * 설정-테마 화면
 */
public class v_Setting_Theme extends _TitleBaseView implements View.OnClickListener {
	// 부모 화면
	private _RootView mParentView = null;

	// 화면 구성요소
	private View mRoot = null;							// 루트 화면
	private ViewPager mPagerPreview = null;				// 미리보기 페이저
	private FrameLayout mLayPreviewPrev = null;			// 이전 앵커 버튼
	private FrameLayout mLayPreviewNext = null;			// 다음 앵커 버튼
	private HorizontalScrollView mScollColor = null;	// 색상 영역 가로 스크롤 뷰
	private LinearLayout mLayThemeColor = null;			// 색상 선택 뷰

	/**
	 * Its length sets both the page count and the swatch count, and each index 0 to 5 is also used
	 * with Const.Themes.values().
	 */
	private String mColors[] = {"Blue", "Cyan", "Green", "Yellow", "Orange", "Pink"};
	private String mSelectedTheme = "";					// 선택한 테마 색상 명
	private int mSelectedIndex = 0;						// 선택된 테마 인덱스.
	/**
	 * Built once, by the first initView call, and kept for the life of this screen object.
	 */
	private ArrayList<ThemeItemColor> mThemeColorItems = null;

	/**
	 * True when back opened the confirm popup and false when the check button did; popup state -1
	 * closes the screen only when this is true.
	 */
	private boolean mIsBackAction = true;
	/**
	 * Makes every removal path (back, popup cancel, ThemeTask) post its retrying removal only once
	 * per showing; initView resets it.
	 */
	private boolean mIsRemoveView = false;

	public v_Setting_Theme(BaseActivity activitiy, _RootView parent) {
		super(activitiy);
		mParentView = parent;

		// 화면 배치
		final View view = inflate(activitiy, R.layout.layout_setting_theme, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// 구성요소
		mRoot = view.findViewById(R.id.lay_root);
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		mPagerPreview = (ViewPager) mRoot.findViewById(R.id.pager_preview);
		mLayPreviewPrev = (FrameLayout) mRoot.findViewById(R.id.lay_preview_prev);
		mLayPreviewNext = (FrameLayout) mRoot.findViewById(R.id.lay_preview_next);
		mScollColor = (HorizontalScrollView) mRoot.findViewById(R.id.scroll_color);
		mLayThemeColor = (LinearLayout) mRoot.findViewById(R.id.lay_theme_color);

		// 페이저 오프셋 설정
		mPagerPreview.setClipToPadding(false);
		// With six pages and a limit of 5 on each side, every page stays attached, so the empty
		// destroyItem never leaves a page missing.
		mPagerPreview.setOffscreenPageLimit(5);
		mScollColor.setScrollContainer(true);

		// 버튼 클릭 이벤트
		mLayPreviewPrev.setOnClickListener(this);
		mLayPreviewNext.setOnClickListener(this);

		// 타이틀 바
		setTitle(R.string.str_301);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		// 타이틀 바 체크 버튼
		setTitleRightBtnImage(R.drawable.icon_ck);
		// Stays hidden until onPageSelected finds an index different from the saved one.
		setTitleRightBtnVisible(View.INVISIBLE);
		setOnTitleRightBtnClick(this);
	}

	@Override
	public void initView() {
		onUpdateUI();
		mIsRemoveView = false;

		// 설정된 테마 체크
		mSelectedTheme = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		// The selection restarts from the saved values on every showing, so a choice left unsaved
		// earlier is forgotten.
		mSelectedIndex = PrefUtil.getInstance(mContext).getInt("PREF_KEY_THEME_INDEX");

		// 체크 버튼 비활성
		setTitleRightBtnVisible(View.INVISIBLE);

		// Must come before setAdapter, because the adapter's startUpdate loops over
		// mThemeColorItems.
		initThemeColor();

		mPagerPreview.setAdapter(new ThemePagerAdapter(mInflater));
		// Removing before adding keeps repeated initView calls from registering the listener
		// twice.
		mPagerPreview.removeOnPageChangeListener(mOnPageChangeListener);
		mPagerPreview.addOnPageChangeListener(mOnPageChangeListener);
		mPagerPreview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves swiping to the pager's own touch handling.
				return false;
			}
		});

		// Jumps without animation to the saved page.
		mPagerPreview.setCurrentItem(mSelectedIndex, false);
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 뒤로
			case R.id.img_titlebase_left:
				backAction();
				break;
			case R.id.img_titlebase_right:
				// 체크 버튼 클릭
				mIsBackAction = false;
				String message = mContext.getString(R.string.str_307);
				p_ThreeButton.showPopup(mActivity, mParentView, "Setting_Theme_Close", mPopupActionListener, message, mIsBackAction);
				break;
			// 미리보기 이전
			case R.id.lay_preview_prev:
				previewPrevNext(true);
				break;
			// 미리보기 다음
			case R.id.lay_preview_next:
				previewPrevNext(false);
				break;
		}
	}

	/**
	 * Compares the current selection with the saved index and name. If either differs it asks
	 * through the popup; otherwise it removes the screen with the same once-only, 100 ms retry
	 * used elsewhere.
	 */
	private void backAction() {
		// 백버튼 처리
		mIsBackAction = true;

		String t = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		int index = PrefUtil.getInstance(mContext).getInt("PREF_KEY_THEME_INDEX");

		//  기존에 설정된 color 와 변경된 color 체크
		if (mSelectedIndex != index || !mSelectedTheme.equals(t)) {
			String message = mContext.getString(R.string.str_307);
			p_ThreeButton.showPopup(mActivity, mParentView, "Setting_Theme_Close", mPopupActionListener, message, mIsBackAction);
		} else {
			if (!mIsRemoveView) {
				mIsRemoveView = true;

				// 뷰 삭제
				post(new Runnable() {
					@Override
					public void run() {
						if (!mParentView.removeVisibleView()) {
							postDelayed(this, 100);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		backAction();
		return true;
	}

	/**
	 * 미리보기 이전, 다음
	 */
	private void previewPrevNext(boolean prev) {
		// This is the last valid index: six colours give 5. "Next" at 5 stays at 5, and "prev" at
		// 0 stays at 0.
		final int itemCount = mPagerPreview.getAdapter().getCount() - 1;

		if (prev) {
			mSelectedIndex = mSelectedIndex > 0 ? mSelectedIndex - 1 : mSelectedIndex;
		} else {
			mSelectedIndex = itemCount > mSelectedIndex ? mSelectedIndex + 1 : mSelectedIndex;
		}

		// When the page actually changes, the pager calls onPageSelected, which stores the same
		// index and updates the check button.
		mPagerPreview.setCurrentItem(mSelectedIndex, true);
	}

	/**
	 * 테마 변경 확인 팝업 리스너
	 */
	private BasePopup.onPopupActionListener mPopupActionListener = new BasePopup.onPopupActionListener() {

		@Override
		public void onPopupAction(int action, Object data) {
			// State 1 saves and applies, state -1 closes after a back action, and any other state
			// does nothing.
			if (data != null && data instanceof p_ThreeButton.pcd_ThreeButton) {
				final p_ThreeButton.pcd_ThreeButton cdata = (p_ThreeButton.pcd_ThreeButton) data;

				if (cdata.getState() == 1) {
					// PrefUtil 에 설정
					PrefUtil.getInstance(mContext).put("PREF_KEY_THEME_INDEX", mSelectedIndex);
					PrefUtil.getInstance(mContext).put("PREF_KEY_THEME_NAME", mSelectedTheme);

					new ThemeTask().execute();
				} else if (cdata.getState() == -1) {
					if (mIsBackAction) {
						if (!mIsRemoveView) {
							mIsRemoveView = true;

							// 뷰 삭제
							post(new Runnable() {
								@Override
								public void run() {
									if (!mParentView.removeVisibleView()) {
										postDelayed(this, 100);
									}
								}
							});
						}
					}
				}
			}
		}
	};

	/**
	 * 미리보기 페이지 변경 리스너
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) { }

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }

		@Override
		public void onPageSelected(int index) {
			mSelectedIndex = index;

			// 선택된 색상과 기존 설정 값이 동일한 경우 체크 버튼 비활성화
			int selectedIndex = PrefUtil.getInstance(mContext).getInt("PREF_KEY_THEME_INDEX");
			if (selectedIndex != index) {
				showTitleRightBtnWithFade();
			} else {
				setTitleRightBtnVisible(View.INVISIBLE);
			}
		}
	};


	/**
	 * 테마 미리보기 어댑터
	 */
	private class ThemePagerAdapter extends PagerAdapter {

		/**
		 * The inflater is stored in the screen's inherited mInflater field; the adapter keeps no
		 * copy of its own.
		 */
		public ThemePagerAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mColors.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public float getPageWidth(int position) {
			return 1f;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			// Runs before each pager update, so the theme name and the swatch check marks follow
			// mSelectedIndex whatever changed it.
			mSelectedTheme = Const.Themes.values()[mSelectedIndex].get();

			// 색상 체크 이미지 처리
			for (ThemeItemColor item : mThemeColorItems) {
				item.setCheck((item.getIndex() == mSelectedIndex));
			}
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) { }

		@Override
		public void finishUpdate(View arg0) { }

		@Override
		public Object instantiateItem(View view, int position) {
			ImageView preview;
			View container = null;
			// A page is built only when the container is the preview pager; for any other
			// container, null is returned and nothing is added.
			if (view.getId() == R.id.pager_preview) {
				// 컨테이너 생성
				container = inflate(mContext, R.layout.widget_setting_item_theme_preview, null);

				// 이미지 표시
				preview = (ImageView) container.findViewById(R.id.img_preview);
				// Positions 0 to 5 map in order to theme_01 through theme_06; any other position
				// leaves the image empty.
				switch (position) {
					case 0:
						preview.setImageResource(R.drawable.theme_01);
						break;

					case 1:
						preview.setImageResource(R.drawable.theme_02);
						break;

					case 2:
						preview.setImageResource(R.drawable.theme_03);
						break;

					case 3:
						preview.setImageResource(R.drawable.theme_04);
						break;

					case 4:
						preview.setImageResource(R.drawable.theme_05);
						break;

					case 5:
						preview.setImageResource(R.drawable.theme_06);
						break;

					default:
						break;
				}

				((ViewPager) view).addView(container, 0);
			}

			return container;
		}
	}

	/**
	 * 테마 색상 선택 뷰 생성
	 */
	private void initThemeColor() {
		// Later initView calls reuse the existing swatches, and startUpdate refreshes their check
		// marks to the new index.
		if(mThemeColorItems != null) {
			return;
		}
		mThemeColorItems = new ArrayList<ThemeItemColor>();

		for (int i = 0; i < mColors.length; i++) {
			ThemeItemColor item = new ThemeItemColor(mContext);
			item.setIndex(i);
			item.setColor(Const.Themes.values()[i]);

			// 색상 선택 된 인덱스.
			item.setCheck((i == mSelectedIndex));

			// 색상 선택 이벤트
			item.setOnClickListener(null);
			// A tap sets the index and moves the pager, then updates the check marks at once,
			// without waiting for startUpdate.
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = ((ThemeItemColor) v).getIndex();

					// 해당 인덱스로 이동 시킨다.
					mSelectedIndex = index;
					mPagerPreview.setCurrentItem(index, true);

					// 색상 체크 이미지 처리
					for (ThemeItemColor obj : mThemeColorItems) {
						obj.setCheck((obj.getIndex() == index));
					}
				}
			});

			mThemeColorItems.add(item);
			mLayThemeColor.addView(item);
		}
	}

	/**
	 * 테마 변경 AsyncTask
	 */
	class ThemeTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Progress is shown through runOnUiThread, because doInBackground runs off the UI
			// thread while clsTheme.load runs.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.showRotateProgress(mContext.getString(R.string.str_328), mParentView);
				}
			});

			// 테마 설정 로드
			clsTheme.getInstance(mContext).load();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 설정 적용
					int bgColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
					// The status bar gets the background colour blended with black at 0.2, and the
					// activity background gets the plain colour.
					mActivity.setStatusBarColor(BitmapUtil.blendColors(bgColor, Color.BLACK, 0.2f));
					mActivity.setBackgroundColor(bgColor);

					// 프로그래스 비활성화
					mActivity.hideProgress();

					// 현재 화면 제거
					if (!mIsRemoveView) {
						mIsRemoveView = true;
						post(new Runnable() {
							@Override
							public void run() {
								if (!mParentView.removeVisibleView()) {
									postDelayed(this, 100);
								}
							}
						});
					}
				}
			});

			// The task has no onPostExecute; all UI work is done through the runOnUiThread posts
			// above.
			return null;
		}
	}
}
