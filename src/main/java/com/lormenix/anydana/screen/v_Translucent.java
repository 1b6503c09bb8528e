/*
 * A full-size blank layer: its root frame gets an empty click listener, which makes it clickable
 * so it takes taps itself. initView and onClick do nothing.
 */
package com.lormenix.anydana.screen;

import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;

public class v_Translucent extends BaseView implements View.OnClickListener {

	private _RootView mParentView = null;
	private FrameLayout mRoot = null;

	public v_Translucent(BaseActivity activity, _RootView parentView) {
		super(activity);

		mParentView = parentView;

		mRoot = new FrameLayout(mContext);
        addView( mRoot, new FrameLayout.LayoutParams(-1, -1));
		mRoot.setSoundEffectsEnabled( false );
		mRoot.setOnClickListener(this);
	}

	@Override
	public void initView() {

	}

	@Override
	public void onClick(View v) {

	}
}
