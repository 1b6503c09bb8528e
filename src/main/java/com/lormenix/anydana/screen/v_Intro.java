/*
 * Intro screen. Unless it was given Boolean true, it tells MainActivity the intro is ready, waits
 * 1.5 s, then checks five runtime permissions. If all are granted, or the platform is older than
 * M, onPermissionsComplete runs and one second later asks the parent to show the connect screen
 * with a fade-in. Otherwise it requests all five permissions from the activity.
 */
package com.lormenix.anydana.screen;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;

public class v_Intro extends BaseView implements View.OnClickListener {
	private _RootView mParentView = null;
	private FrameLayout mRoot = null;

	public v_Intro(BaseActivity activity, _RootView parentView) {
		super(activity);
		mParentView = parentView;
		View view = View.inflate( activity, R.layout.layout_intro, null );
		addView( view, new FrameLayout.LayoutParams(-1, -1));
		mRoot = view.findViewById(R.id.lay_rootview);
		// The click listener makes the root clickable, so taps on the intro are taken by this
		// view.
		mRoot.setSoundEffectsEnabled( false );
		mRoot.setOnClickListener(this);
	}

	@Override
	public void initView() {
		// 전달된 값이 true이면 아무것도 하지 않음
		if( mSetObject != null && mSetObject instanceof Boolean ) {
			// A Boolean true passed in skips the MainActivity call and the permission check
			// entirely.
			if( (Boolean) mSetObject ) return;
		}

		// 메인 화면 초기화
      	if( mActivity instanceof MainActivity )
      		((MainActivity)mActivity).initCompleteIntroView();

		// The permission check runs 1500 ms later, so the intro stays on screen first.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				checkPermission();
			}
		}, 1500);
	}

	@Override
	public void onPermissionsComplete() {
		super.onPermissionsComplete();

		try {
			// The parent adds the connect view 1000 ms after permissions complete.
			postDelayed( new Runnable() {
				@Override
				public void run() { mParentView.addVisibleView( Const.ChildViewKey.v_Connect, ANIMATION_STATE_VISIBLE.IN_FIDE, null ); }
			}, 1000 );
		} catch( Exception e ) {}
	}

	private void checkPermission() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// All five must already be granted; if any one is missing, all five are requested
			// again.
			if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

				onPermissionsComplete();
			} else {
				String[] permissions = new String[]{
						android.Manifest.permission.ACCESS_COARSE_LOCATION,
						android.Manifest.permission.ACCESS_FINE_LOCATION,
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.Manifest.permission.READ_PHONE_STATE};

				// The request uses MainActivity.REQUEST_PERMISSION. Completion is not signalled here
				// when a request is made.
				ActivityCompat.requestPermissions(mActivity, permissions, MainActivity.REQUEST_PERMISSION);
			}
		} else {
			// Below M, permissions are granted at install time, so completion runs at once.
			onPermissionsComplete();
		}
	}

	@Override
	public void onClick(View v) {

	}
}
