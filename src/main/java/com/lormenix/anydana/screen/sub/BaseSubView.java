/*
 * Base class for screens shown inside the main view. Each one keeps its root view and main view.
 * It passes the top-info refresh and the return to the main sub-screen on to the main view.
 */
package com.lormenix.anydana.screen.sub;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.v_Main;

public abstract class BaseSubView extends BaseView {

	protected String mReqKey = null;

	abstract public String getTopTitle();

	public void hideView(){
	}
	
	protected _RootView		mParentView			= null;
	protected v_Main 		mMainView			= null;
	
	public BaseSubView(BaseActivity activity, _RootView parentView, v_Main mainView) {
		super(activity);
		mParentView = parentView;
		this.mMainView = mainView;
	}
	
	public void topInfoChange(){
		mMainView.topInfoChange();
	}
	
	/**
	 * Switches the main view to the v_Sub_Main screen with no data and returns that call's result.
	 */
	public boolean goMainView(){
		return mMainView.changeVisibleSubView(Const.SubContentViewKey.v_Sub_Main, ANIMATION_STATE_VISIBLE.IN_RIGHT_SYNC,null);
	}
}
