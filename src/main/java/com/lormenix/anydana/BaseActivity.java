package com.lormenix.anydana;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lormenix.anydana.widget.i_ProgressAction;
import com.belvivo.util.Logger;

/**
 * Base of the app's activities. onCreate sets the base layout as the content view, bottom to top:
 * mBaseFrameLayout (the screen the subclass puts its view in), mBasePopupLayout (the popup stack,
 * GONE while empty), mBaseProgressLayout (handed to initProgressView, GONE) and mDarkView (a dim
 * overlay, GONE). Subclasses add their own overlays above it with addContentView after
 * super.onCreate.
 */
public abstract class BaseActivity extends Activity implements i_ProgressAction {

    public interface onAnimationEndListener {
        void onAnimationEnd();
    }

    protected String TAG = null;
    protected Logger Log = null;

    protected BaseActivity mContext = null;
    protected Handler mHandler = null;

    protected FrameLayout mBaseFrameLayout = null;
    protected ViewGroup mBasePopupLayout = null;
    protected View mDarkView = null;
    protected ViewGroup mBaseProgressLayout = null;

    private FrameLayout mBaseRootLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every activity starts here, so the sensor flags are set before any screen reads them.
        Const.DEFINE_FLAG_CGMS_SHOW = getResources().getBoolean(R.bool.define_flag_cgms_show);
        Const.DEFINE_FLAG_CGMS_POCTECH = getResources().getBoolean(R.bool.define_flag_cgms_poctech);
        Const.DEFINE_FLAG_CGMS_XDRIP_USE = getResources().getBoolean(R.bool.define_flag_cgms_xdrip_use);
        Const.DEFINE_FLAG_CGMS_EXPORT_DB = getResources().getBoolean(R.bool.define_flag_cgms_export_db);

        TAG = getClass().getSimpleName();
        Log = Logger.getInstance(this);
        mContext = this;
        mHandler = new Handler();

        mBaseRootLayout = new FrameLayout(this);

        mBaseFrameLayout = new FrameLayout(this);
        mBaseRootLayout.addView(mBaseFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mBasePopupLayout = new FrameLayout(this);
        mBasePopupLayout.setVisibility(View.GONE);
        mBaseRootLayout.addView(mBasePopupLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mBaseProgressLayout = new FrameLayout(this);
        mBaseProgressLayout.setVisibility(View.GONE);
        // Touches on a shown progress layout or dim view stop there.
        mBaseProgressLayout.setClickable(true);
        mBaseRootLayout.addView(mBaseProgressLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mDarkView = new View(this);
        mDarkView.setBackgroundColor(0x99000000);
        mDarkView.setVisibility(View.GONE);
        mDarkView.setClickable(true);
        mBaseRootLayout.addView(mDarkView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(mBaseRootLayout);

        initProgressView(mBaseProgressLayout);
    }

    /**
     * Called once from onCreate with mBaseProgressLayout.
     */
    protected abstract void initProgressView(ViewGroup progressView);

    protected abstract void showProgressView(ViewGroup progressView);

    protected abstract void hideProgressView(ViewGroup progressView);

    /**
     * Asks for the pump password (MainActivity); the other activities only set the status bar.
     */
    public abstract void showPassword(boolean isError);

    /**
     * Shows the view for key in mBaseFrameLayout with the given in and out animations.
     */
    public abstract void onSelectView(Const.ViewKey key, BaseView.ANIMATION_STATE_VISIBLE inAni, BaseView.ANIMATION_STATE_GONE outAni);

    /**
     * Puts popup on top of the popup stack and shows the stack.
     */
    public void showPopupView(BasePopup popup) {
        mBasePopupLayout.addView(popup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mBasePopupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The top popup, or null when none is shown.
     */
    public View getLastPopupView() {
        int count = mBasePopupLayout.getChildCount();
        if (count == 0) return null;
        return mBasePopupLayout.getChildAt(count - 1);
    }

    /**
     * Removes the top popup at once; the stack is hidden when it becomes empty.
     */
    public void closePopupView() {
        int count = mBasePopupLayout.getChildCount();
        if (count > 0) mBasePopupLayout.removeViewAt(count - 1);
        if (mBasePopupLayout.getChildCount() == 0) mBasePopupLayout.setVisibility(View.GONE);
    }

    public boolean isShowPopup() {
        return mBasePopupLayout.getVisibility() == View.VISIBLE && mBasePopupLayout.getChildCount() > 0;
    }

    /**
     * The status bar colour exists from Lollipop on; earlier versions keep theirs.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Colours the base layout, behind every screen.
     */
    public void setBackgroundColor(int color) {
        mBaseRootLayout.setBackgroundColor(color);
    }

    /**
     * Screen width in pixels.
     */
    public int getLcdWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public int getLcdHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void showCenterToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
