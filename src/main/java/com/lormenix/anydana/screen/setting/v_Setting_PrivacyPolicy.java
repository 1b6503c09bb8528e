/*
 * Shows a privacy policy screen whose content comes only from its layout, under a title bar with a
 * back button. Both back paths run backAction, which asks the parent to remove the visible view
 * and retries every 100 ms until that succeeds. mIsRemoveView stops repeated presses from queuing
 * more removals, and initView clears it.
 */
package com.lormenix.anydana.screen.setting;

import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;

public class v_Setting_PrivacyPolicy extends _TitleBaseView implements View.OnClickListener {


	private _RootView mParentView = null;
	private View mRoot = null;
	private boolean mIsRemoveView = false;
	
	public v_Setting_PrivacyPolicy(BaseActivity context, _RootView parent) {
		super(context);
		
		mParentView = parent;

		View root = View.inflate(context, R.layout.layout_setting_privacypolicy, null);
		addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mRoot = root.findViewById(R.id.lay_root);
		mRoot.setSoundEffectsEnabled(false);
		// The click listener makes the root absorb taps; onClick ignores its id.
		mRoot.setOnClickListener(this);

		setTitle(R.string.str_302);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
	}


	@Override
	public void initView() {
		onUpdateUI();
		mIsRemoveView = false;
	}
	
	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_titlebase_left:
				backAction();
				break;
		}
	}


	private void backAction() {
		if (mIsRemoveView == false){
			mIsRemoveView = true;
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
		return true;
	}

}
