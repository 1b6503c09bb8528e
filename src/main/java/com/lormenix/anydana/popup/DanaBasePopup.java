/*
 * Base for popups that lay a dim backdrop behind their content. The first addView or removeView
 * call inflates a root layout and swaps every child into its inner frame. showPopup swallows
 * clicks on the content and centres it when the preference is on. The show and hide animations
 * fade the dim and slide the frame together. Tapping the dim closes the popup while mIsDimClose is
 * true.
 */
package com.lormenix.anydana.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen._RootView;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

public abstract class DanaBasePopup extends BasePopup {

    protected String popupId = null;
    /**
     * True until the root layout has been inflated; cleared before inflation so initRootView runs
     * its body only once.
     */
    private boolean mIsRootViewAdd = true;

    /**
     * view_dim and mLayPopupRoot stay null until the first add or remove call inflates the root
     * layout.
     */
    private View view_dim = null;
    private FrameLayout mLayPopupRoot = null;

    /**
     * Subclasses clear this to keep dim taps from closing the popup.
     */
    protected boolean mIsDimClose = true;

    public DanaBasePopup(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView);
        this.popupId = id;
    }

    @Override
    protected String getPopupId(){
        return popupId;
    }

    @Override
    public void showPopup(){
        super.showPopup();

        // Sound is disabled so the swallowing listener below makes no click noise.
        findViewById(R.id.lay_content).setSoundEffectsEnabled(false);
        findViewById(R.id.lay_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes clicks so they don't reach the dim view
            }
        });

        // The preference defaults to true, so content is centred unless it has been turned off.
        if(PrefUtil.getInstance(mActivity).getBoolean("PREF_KEY_POPUP_LOCATION", true) == true){
            try{
                // The cast fails if lay_content is not inside a FrameLayout; the catch then leaves
                // its position unchanged.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.lay_content).getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                findViewById(R.id.lay_content).setLayoutParams(params);
            }catch (Exception error){}


        }
    }

    @Override
    public void showPopupAnimation(View viewObject, BaseView.onViewAnimationEndListener Call_Back) {

        ArrayList<Animator> ArrayList_Alphas = new ArrayList<Animator>();
        ArrayList_Alphas.add(AnimationUtil.getAlpha(view_dim, 250, 0f, 1f));
        // Both animators run 250 ms: the dim fades in from 0 to 1 while the frame slides up from
        // the screen height to 0.
        ArrayList_Alphas.add(AnimationUtil.getTranslationY(mLayPopupRoot, 250, mActivity.getLcdHeight(), 0f));

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(ArrayList_Alphas);

        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // An Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a
            // cancelled run from also reporting code 0.
            private boolean mCancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {

                if(Call_Back != null && !mCancelled){
                    Call_Back.onViewAnimationEnd(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                // The callback hears code 0 on a normal finish and 1 on cancel, once per run.
                mCancelled = true;

                initAnimationInfo();

                if(Call_Back != null){
                    Call_Back.onViewAnimationEnd(1);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSetXY.start();

    }

    @Override
    public void hidePopupAnimation(View viewObject, BaseView.onViewAnimationEndListener Call_Back) {
        ArrayList<Animator> ArrayList_Alphas = new ArrayList<Animator>();
        ArrayList_Alphas.add(AnimationUtil.getAlpha(view_dim, 250, 1f, 0f));
        // Mirrors the show animation: the dim fades out from 1 to 0 while the frame slides down to
        // the screen height over 250 ms.
        ArrayList_Alphas.add(AnimationUtil.getTranslationY(mLayPopupRoot, 250, 0f, mActivity.getLcdHeight()));

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(ArrayList_Alphas);

        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Set by onAnimationCancel so the later onAnimationEnd does not also report success.
            private boolean mCancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {

                if (Call_Back != null && !mCancelled) {
                    Call_Back.onViewAnimationEnd(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                mCancelled = true;
                initAnimationInfo();

                if (Call_Back != null) {
                    Call_Back.onViewAnimationEnd(1);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSetXY.start();
    }




    private View.OnClickListener mDimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mIsDimClose){
                closePopup();
            }
        }
    };

    private void initRootView(){

        if(mIsRootViewAdd){
            mIsRootViewAdd = false;

            // super.addView is needed because the overridden addView would write into
            // mLayPopupRoot, which is still null at this point; -1 is MATCH_PARENT for both width
            // and height.
            super.addView(View.inflate(mActivity, R.layout._popup_root_layout, null), new FrameLayout.LayoutParams(-1, -1));

            view_dim = findViewById(R.id.view_dim);
            mLayPopupRoot = (FrameLayout) findViewById(R.id.lay_popup_root);

            view_dim.setSoundEffectsEnabled(false);
            // Taps on the dim backdrop go to mDimClickListener.
            view_dim.setOnClickListener(mDimClickListener);
        }
    }

    @Override
    public void addView(View child) {
        // Ensures the root layout exists, then redirects the child into the inner frame instead of
        // this view.
        initRootView();
        mLayPopupRoot.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        initRootView();
        mLayPopupRoot.addView(child, params);
    }

    @Override
    public void removeAllViews() {
        initRootView();
        // Clears only the inner frame, so the dim view and the root layout survive.
        mLayPopupRoot.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        initRootView();
        mLayPopupRoot.removeView(view);
    }
}
