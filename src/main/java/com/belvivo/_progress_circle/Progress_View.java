/*
 * Full-screen loading overlay that hosts one progress view, created by setRateProcess or
 * setRotateProcess. One of those must be called before showProgress, setRate or any hideProgress,
 * since they all use mProgress. showProgress fades the root in and applies the message and rate.
 * The hideProgress overloads can crossfade the loading text into a completion message and show the
 * result icon, then post a delayed message to mHan, which starts the fade-out. When that fade-out
 * ends or is cancelled, the progress view is reset and the overlay goes GONE; isEnabled reports
 * whether the overlay is visible.
 */
package com.belvivo._progress_circle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Progress_View extends FrameLayout
{
    private Progress_Default mProgress;

    /**
     * mAnimAppr and mAnimDisAppr fade the root in and out, and mAnim crossfades the completion and
     * loading texts.
     */
    ObjectAnimator mAnimAppr,mAnimDisAppr,mAnimTxtAppr,mAnimTxtDisAppr;
    AnimatorSet mAnim = new AnimatorSet();

    private LinearLayout mRoot, mBG;
    private FrameLayout mLayProgress;
    LinearLayout mLayTxt;
    private static final int LOADING_TEXT_MARGIN = 50;

    private TextView mTxtLoading,mTxtCount,mTxtComplete;
    private Context mContext;

//    기본 Context 생성자
    public Progress_View( Context context )
    {
        super(context);
        mContext = context;
        initView();
    }

//    기본 AttributeSet 생성자
    public Progress_View(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView();
    }

//    기본 AttributeSet,defStyle 생성자
    public Progress_View( Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

//    기본 뷰 설정
    private void initView()
    {
        mRoot = new LinearLayout(mContext);
        addView(mRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setGravity(Gravity.CENTER);
        // The empty listener makes the root clickable, so touches on the overlay are consumed
        // instead of reaching views beneath it.
        mRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mBG = new LinearLayout(mContext);
        mBG.setOrientation(LinearLayout.VERTICAL);
        mBG.setGravity(Gravity.CENTER);

        mLayProgress = new FrameLayout(mContext);
        mTxtComplete = new TextView(mContext);
        mTxtLoading = new TextView(mContext);
        mTxtCount = new TextView(mContext);

        mLayTxt = new LinearLayout(mContext);
        mLayTxt.setOrientation(LinearLayout.VERTICAL);
        mLayTxt.setGravity(Gravity.CENTER);

        mLayTxt.addView(mTxtLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayTxt.addView(mTxtComplete, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTxtComplete.setPadding(0, LOADING_TEXT_MARGIN, 0, 0);
        mTxtComplete.setGravity(Gravity.CENTER);
        mTxtLoading.setPadding(0, LOADING_TEXT_MARGIN, 0, 0);
        mTxtLoading.setGravity(Gravity.CENTER);

        // The cast holds because LinearLayout converts the FrameLayout params passed to addView
        // into its own type; the same params object is then shared by both texts.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTxtLoading.getLayoutParams();
        params.gravity = Gravity.CENTER;
        mTxtLoading.setLayoutParams(params);
        mTxtComplete.setLayoutParams(params);

        mTxtLoading.setText("Loading...");
        // Starts hidden; showProgress makes it visible.
        setVisibility(View.GONE);

        mAnimTxtAppr = ObjectAnimator.ofFloat(mTxtComplete, ALPHA, 0 , 1);
        mAnimTxtDisAppr = ObjectAnimator.ofFloat(mTxtLoading, ALPHA, 1 ,0);

        mAnimAppr = ObjectAnimator.ofFloat(mRoot, ALPHA, 0, 1);
        mAnimDisAppr = ObjectAnimator.ofFloat(mRoot, ALPHA, 1, 0);

        mAnimAppr.setDuration( Progress_Default.ANIMATON_DURATION );
        mAnimDisAppr.setDuration(Progress_Default.ANIMATON_DURATION);
        // End and cancel both finish the hide, so cancelling a running fade-out, as showProgress
        // does, still resets the progress view and sets GONE before the new fade-in.
        mAnimDisAppr.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.hideProgress();
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mProgress.hideProgress();
                setVisibility(GONE);
            }
        });

        // A one-second crossfade: the completion text goes from alpha 0 to 1 while the loading
        // text goes from 1 to 0.
        mAnim.setDuration(1000);
        mAnim.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation) {
                mTxtComplete.setVisibility(View.VISIBLE);
                mTxtLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mTxtComplete.setVisibility(View.VISIBLE);
                mTxtLoading.setVisibility(View.GONE);

                // Both alphas are reset to 1 so that the next showProgress shows the loading text
                // fully opaque even though it was just faded out.
                mTxtLoading.setAlpha(1);
                mTxtComplete.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mTxtComplete.setVisibility(View.VISIBLE);
                mTxtLoading.setVisibility(View.GONE);

                mTxtLoading.setAlpha(1);
                mTxtComplete.setAlpha(1);
            }
        });
        mAnim.playTogether(mAnimTxtAppr,mAnimTxtDisAppr);
    }

//    로딩동안 그려질 상자형태 설정할 때 사용
    public void setRateProcess( int color, int bgcolor, int backgroundColor )
    {
        // Both containers are emptied first, so mLayProgress and mLayTxt, which may still sit in
        // them from an earlier call, can be added again without a parent conflict.
        mBG.removeAllViews();
        mRoot.removeAllViews();
        mProgress = new Progress_Increase( mContext );
        mProgress.setProcessColor( color, bgcolor );
        // mTxtCount is still a child of this frame from an earlier call, so the frame is cleared
        // before the count is re-added.
        mLayProgress.removeAllViews();
        mLayProgress.addView( mProgress );
        // The count text fills the same square as the ring, so it is centered over it.
        mLayProgress.addView( mTxtCount, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        mTxtCount.setGravity( Gravity.CENTER );
        mTxtCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33.3f );
        mRoot.setBackgroundColor(backgroundColor);
        // The square is as wide as the check icon, the size the ring and rectangle were built for.
        mRoot.addView(mLayProgress, new FrameLayout.LayoutParams( mProgress.getCanvasWidth(), mProgress.getCanvasWidth() ) );
        mRoot.addView(mLayTxt, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }
    /**
     * Same as above, except the drawable goes on the root and a semi-transparent black mBG layer
     * holds the content.
     */
    public void setRateProcess( int color, int bgcolor, Drawable backgroundColor )
    {
        mBG.removeAllViews();
        mRoot.removeAllViews();
        mProgress = new Progress_Increase( mContext );
        mProgress.setProcessColor( color, bgcolor );
        mLayProgress.removeAllViews();
        mLayProgress.addView( mProgress );
        mLayProgress.addView( mTxtCount, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        mTxtCount.setGravity( Gravity.CENTER );
        mTxtCount.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 33.3f );
        mRoot.setBackground(backgroundColor);
        mRoot.addView(mBG, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBG.setBackgroundColor(0xAF000000);
        mBG.addView(mLayProgress, new FrameLayout.LayoutParams( mProgress.getCanvasWidth(), mProgress.getCanvasWidth() ) );
        mBG.addView(mLayTxt, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }
    public void setRotateProcess( int color, int bgcolor, int backgroundColor )
    {
        mBG.removeAllViews();
        mRoot.removeAllViews();
        mProgress = new Progress_Rotate( mContext );
        mProgress.setProcessColor( color, bgcolor );

        // A fresh frame without mTxtCount, so setCount has no visible effect for the spinner.
        FrameLayout mLayprogress = new FrameLayout(mContext);
        mLayprogress.removeAllViews();
        mLayprogress.addView(mProgress);

        mRoot.setBackgroundColor(backgroundColor);
        mRoot.addView(mLayprogress, new FrameLayout.LayoutParams(mProgress.getCanvasWidth(), mProgress.getCanvasWidth()));
        mRoot.addView(mLayTxt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Drawable variant of the spinner, with the same semi-transparent black mBG layer.
     */
    public void setRotateProcess( int color, int bgcolor, Drawable backgroundColor )
    {
        mBG.removeAllViews();
        mRoot.removeAllViews();
        mProgress = new Progress_Rotate( mContext );
        mProgress.setProcessColor( color, bgcolor );

        FrameLayout mLayprogress = new FrameLayout(mContext);
        mLayprogress.removeAllViews();
        mLayprogress.addView( mProgress );

        mRoot.setBackground( backgroundColor );
        mRoot.addView( mBG, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        mBG.setBackgroundColor( 0xAF000000 );
        mBG.addView( mLayprogress, new FrameLayout.LayoutParams( mProgress.getCanvasWidth(), mProgress.getCanvasWidth() ) );
        mBG.addView( mLayTxt, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }

//    로딩 애니메이션 보여주기

    public void showProgress( String msg, float rate )
    {
        // If the overlay is already showing, hideProgress starts a fade-out and clears pending
        // hide messages. The cancel below then ends that fade-out at once through its listener,
        // which sets GONE before the fade-in and the VISIBLE that follow.
        if( this.isEnabled() ) hideProgress();

        if( mAnimAppr.isRunning() ) mAnimAppr.cancel();
        if( mAnimDisAppr.isRunning() ) mAnimDisAppr.cancel();

        mAnimAppr.start();
        setVisibility(View.VISIBLE);

        // A null or empty message hides the loading text instead of leaving an empty line.
        if(msg != null && msg.isEmpty() == false)
        {
            mTxtLoading.setText(msg);
            mTxtLoading.setVisibility( View.VISIBLE );
        }
        else
        {
            mTxtLoading.setVisibility( View.GONE );
        }
        mTxtComplete.setVisibility( View.GONE );
        setRate(rate);
    }

//    퍼센트 보여주기
    public void setCount( int count )
    {
        // Zero or negative counts hide the text but keep its space (INVISIBLE).
        if(count > 0)
        {
            mTxtCount.setVisibility(View.VISIBLE);
            mTxtCount.setText(String.valueOf(count));
        }
        else
        {
            mTxtCount.setVisibility(View.INVISIBLE);
        }
    }
    public void setRate( float rate )
    {
        mProgress.setRate( rate );
    }

    public void setTextColorLoading( int color )
    {
        mTxtLoading.setTextColor(color);
    }

    public void setTextColorComplete( int color )
    {
        mTxtComplete.setTextColor(color);
    }

    public void setTextColorCount( int color )
    {
        mTxtCount.setTextColor( color );
    }

    public void setTextSizeLoading( int round )
    {
        mTxtLoading.setTextSize(round);
    }

    public void setTextSizeComplete(int round)
    {
        mTxtComplete.setTextSize(round);
    }

    public void setTextLoading( String text )
    {
        mTxtLoading.setText(text);
    }
    
    public void setTextComplete( String text )
    {
        mTxtComplete.setText(text);
    }

    /**
     * With delay > 0, the completion text crossfades in when msg is non-empty, the count is hidden
     * and the icon for flag is shown. The overlay then fades out delay + 50 ms later; for example,
     * delay 1500 starts the fade at 1550 ms, after the 1000 ms crossfade has ended. With delay 0
     * or less, only the fade is scheduled.
     */
    public void hideProgress( boolean flag, String msg, int delay )
    {
        if(delay > 0)
        {
            if(msg != null && msg.length() > 0)
            {
                setTextComplete( msg );

                if(mAnim.isRunning())
                {
                    mAnim.cancel();
                }
                mAnim.start();
            }
            mTxtCount.setVisibility(View.GONE);
            mProgress.showComplete(flag);
        }

        // Dropping earlier pending messages means only the latest scheduled hide fires.
        this.mHan.removeCallbacksAndMessages(null);
        this.mHan.sendEmptyMessageDelayed( 0, delay + 50 );
    }

    /**
     * Like the overload above, but leaves the count text and the progress icon untouched.
     */
    public void hideProgress( String msg, int delay )
    {
        if(delay > 0)
        {
            if(msg != null && msg.length() > 0)
            {
                setTextComplete(msg);

                if(mAnim.isRunning())
                {
                    mAnim.cancel();
                }
                mAnim.start();
            }
        }

        this.mHan.removeCallbacksAndMessages(null);
        this.mHan.sendEmptyMessageDelayed( 0, delay + 50 );
    }

    /**
     * Fade-out entry point, also reached from mHan. Running animators are cancelled first so the
     * fade-out starts cleanly, and its listener finishes the hide.
     */
    public void hideProgress()
    {
        mHan.removeCallbacksAndMessages(null);
        if(mAnim != null && mAnim.isRunning())
        {
            mAnim.cancel();
        }
        if(mAnimAppr.isRunning())
        {
            mAnimAppr.cancel();
        }
        if(mAnimDisAppr.isRunning())
        {
            mAnimDisAppr.cancel();
        }
        mAnimDisAppr.start();
    }

    /**
     * Overridden to mean visible; showProgress uses it to decide whether an earlier overlay must
     * be hidden first.
     */
    @Override
    public boolean isEnabled()
    {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Bound to the constructing thread's looper; any message, whatever its what value, triggers
     * the fade-out.
     */
    private Handler mHan = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            hideProgress();
        }
    };

}
