/*
 * Wraps a subclass's content in a shared title bar with a title text and left and right image
 * buttons. The first call to any of the overridden addView, removeView or removeAllViews methods
 * inflates the title layout into this view and caches its parts. After that, every child is routed
 * into the content frame under the title instead of into this view. The title and button setters
 * use the cached fields, so they work only after one of those calls has run, usually when the
 * subclass constructor adds its content. onUpdateUI recolours the title bar from the current
 * theme.
 */
package com.lormenix.anydana.screen;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.ImageResUtil;

public abstract class _TitleBaseView extends BaseView {
	/**
	 * Stays true until the title layout is inflated; each of the four overrides checks it, so the
	 * first of them to run does the inflation.
	 */
	private boolean mbRootView_Add = true;

	private View mLayTitlebase = null;					// 타이틀 전체 레이아웃 
	private ImageView mImgTitlebaseLeft = null; 		// 좌측 버튼
	private ImageView mImgTitlebaseRight = null;		// 우측 버튼 
	private TextView mTxtTitlebaseTitle = null;			// 타이틀 텍스트
	private FrameLayout mLayTitlebaseRoot = null;

	public _TitleBaseView(BaseActivity activity) {
		super(activity);
	}

	public void addView(View v) {
		if( mbRootView_Add ) {
			// The flag is cleared before inflating, so the title layout is attached exactly once
			// whichever override runs first.
			mbRootView_Add = false;
			// super.addView skips this class's override and attaches the title layout directly to
			// this view at full size; only this layout is ever added that way.
			super.addView(View.inflate(mContext, R.layout._title_base_layout, null), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mLayTitlebase = findViewById( R.id.lay_titlebase );
			mImgTitlebaseLeft = (ImageView) findViewById( R.id.img_titlebase_left );
			mImgTitlebaseRight = (ImageView) findViewById( R.id.img_titlebase_right );
			mTxtTitlebaseTitle = (TextView) findViewById( R.id.txt_titlebase_title );
			mLayTitlebaseRoot = (FrameLayout) findViewById( R.id.lay_titlebase_root );
		}

		// Caller content always goes into the content frame, never beside the title layout.
		mLayTitlebaseRoot.addView( v );
	}

	public void addView(View child, ViewGroup.LayoutParams params) {
		if( mbRootView_Add ) {
			mbRootView_Add = false;
			super.addView(View.inflate(mContext, R.layout._title_base_layout, null), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mLayTitlebase = findViewById( R.id.lay_titlebase );
			mImgTitlebaseLeft = (ImageView) findViewById( R.id.img_titlebase_left );
			mImgTitlebaseRight = (ImageView) findViewById( R.id.img_titlebase_right );
			mTxtTitlebaseTitle = (TextView) findViewById( R.id.txt_titlebase_title );
			mLayTitlebaseRoot = (FrameLayout) findViewById( R.id.lay_titlebase_root );
		}

		mLayTitlebaseRoot.addView( child, params );
	}

	/**
	 * Clears only the content frame; the title bar stays attached. If this is the first call, it
	 * builds the title layout and then clears an empty frame.
	 */
	public void removeAllViews() {
		if( mbRootView_Add ) {
			mbRootView_Add = false;
			super.addView(View.inflate(mContext, R.layout._title_base_layout, null), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mLayTitlebase = findViewById( R.id.lay_titlebase );
			mImgTitlebaseLeft = (ImageView) findViewById( R.id.img_titlebase_left );
			mImgTitlebaseRight = (ImageView) findViewById( R.id.img_titlebase_right );
			mTxtTitlebaseTitle = (TextView) findViewById( R.id.txt_titlebase_title );
			mLayTitlebaseRoot = (FrameLayout) findViewById( R.id.lay_titlebase_root );
		}

		mLayTitlebaseRoot.removeAllViews();
	}

	public void removeView(View view) {
		if( mbRootView_Add ) {
			mbRootView_Add = false;
			super.addView(View.inflate(mContext, R.layout._title_base_layout, null), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mLayTitlebase = findViewById( R.id.lay_titlebase );
			mImgTitlebaseLeft = (ImageView) findViewById( R.id.img_titlebase_left );
			mImgTitlebaseRight = (ImageView) findViewById( R.id.img_titlebase_right );
			mTxtTitlebaseTitle = (TextView) findViewById( R.id.txt_titlebase_title );
			mLayTitlebaseRoot = (FrameLayout) findViewById( R.id.lay_titlebase_root );
		}
		
		mLayTitlebaseRoot.removeView( view );
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		// Null until the first add or remove call has inflated the title layout, so an early theme
		// update is skipped instead of failing.
		if( mLayTitlebase != null ) {
			int nTitleColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Bg);
			// The title bar colour is derived from the theme background, blended with black at a
			// 0.2 factor, so it differs from the page background while following the same theme.
			mLayTitlebase.setBackgroundColor( BitmapUtil.blendColors(nTitleColor, Color.BLACK, 0.2f));
		}
	}

	/**
	 * 타이틀 설정
	 */
	public void setTitle(int resId) {
		// Needs a prior add or remove call; until then mTxtTitlebaseTitle is null.
		mTxtTitlebaseTitle.setText(resId);
	}

	/**
	 * 타이틀 설정
	 */
	public void setTitle(String strTitle) {
		mTxtTitlebaseTitle.setText( strTitle );
	}

	/**
	 * 타이틀 좌측버튼 이미지 변경
	 */
	public void setTitleLeftBtnImage( int resId ) {
		mImgTitlebaseLeft.setImageResource( resId );
		// Sets the image first, then hands the same resource id to ImageResUtil.changeImagePressed
		// for the pressed look.
		ImageResUtil.changeImagePressed( mImgTitlebaseLeft, resId );
	}

	/**
	 * 타이틀 우측버튼 이미지 변경
	 */
	public void setTitleRightBtnImage( int resId ) {
		mImgTitlebaseRight.setImageResource( resId );
		ImageResUtil.changeImagePressed( mImgTitlebaseRight, resId );
	}

	/**
	 * 타이틀 좌측버튼 visible 설정
	 */
	public void setTitleLeftBtnVisible( int nVisible ) {
		mImgTitlebaseLeft.setVisibility( nVisible );
	}

	/**
	 * 타이틀 우측버튼 visible 설정
	 */
	public void setTitleRightBtnVisible( int nVisible ) {
		mImgTitlebaseRight.setVisibility( nVisible );
	}

	/**
	 * Shows the right title button, fading it in only when it was not showing yet.
	 */
	public void showTitleRightBtnWithFade() {
		// Returns early if the button is already visible, so repeated calls do not replay the
		// fade. Both INVISIBLE and GONE lead to a fade.
		if (mImgTitlebaseRight.getVisibility() == View.VISIBLE) return;
		mImgTitlebaseRight.setVisibility(View.VISIBLE);
		// The animator from AnimationUtil.getAlpha with 300, 0, 1 starts at once, after the view
		// has been made visible.
		AnimationUtil.getAlpha(mImgTitlebaseRight, 300, 0, 1).start();
	}

	/**
	 * 타이틀 좌측버튼 알파값 설정
	 */
	public void setTitleLeftBtnAlpha( float fAlpha ) {
		mImgTitlebaseLeft.setAlpha( fAlpha );
	}

	/**
	 * 타이틀 우측버튼 알파값 설정
	 */
	public void setTitleRightBtnAlpha( float fAlpha ) {
		mImgTitlebaseRight.setAlpha( fAlpha );
	}

	/**
	 * 타이틀 좌측버튼 클릭 이벤트 설정
	 */
	public void setOnTitleLeftBtnClick( View.OnClickListener listener ) {
		// Replaces any earlier listener; subclasses may pass themselves and branch on the view id.
		mImgTitlebaseLeft.setOnClickListener( listener );
	}

	/**
	 * 타이틀 우측버튼 클릭 이벤트 설정
	 */
	public void setOnTitleRightBtnClick( View.OnClickListener listener ) {
		mImgTitlebaseRight.setOnClickListener( listener );
	}

	/**
	 * 타이틀 좌측버튼 얻기
	 */
	public ImageView getTitleLeftBtn() {
		// Returns the cached view, which is null before the title layout is inflated.
		return mImgTitlebaseLeft;
	}

	/**
	 * 타이틀 우측버튼 얻기
	 */
	public ImageView getTitleRightBtn() {
		return mImgTitlebaseRight;
	}
}
