/*
 * Shows a screen of text taken from a string resource and parsed as HTML, whose links open through
 * an Android view intent when tapped. The constructor builds the layout and the linked text once.
 * initView only reapplies the base theme and clears the removal flag. Back, either as a key or as
 * the title button, removes the screen from the parent view.
 */
package com.lormenix.anydana.screen.setting;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;

public class v_Setting_ManufacturerAgent extends _TitleBaseView implements View.OnClickListener
{
	private _RootView		mParentView		= null;
	private View					mRoot			= null;

	/**
	 * Set once removal is queued, so repeated back presses post only one removal Runnable.
	 */
	private boolean					mIsRemoveView	= false;

	private TextView				txt_manufacturer	= null;

	public v_Setting_ManufacturerAgent(BaseActivity activity, _RootView parentView)
	{
		super(activity);
		mParentView = parentView;

		// 화면기본설정
		View view = View.inflate(activity, R.layout.layout_setting_manufacturer, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(view, params);
		// UI 정의
		mRoot = view.findViewById(R.id.lay_root);
		mRoot.setSoundEffectsEnabled(false);
		// Registering a listener makes the root clickable, so taps on empty space stop here;
		// onClick ignores this id.
		mRoot.setOnClickListener(this);

		// titlebar
		setTitle(R.string.str_303);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		txt_manufacturer = (TextView) view.findViewById(R.id.txt_manufacturer);
		setTextViewHTML(txt_manufacturer, mContext.getString(R.string.str_323));
	}

	@Override
	public void initView()
	{
		onUpdateUI();

		mIsRemoveView = false;
	}

	@Override
	public void onUpdateUI()
	{
		super.onUpdateUI();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_titlebase_left :
				backAction();
				break;
			default :
				break;
		}
	}

	private void backAction()
	{
		if (mIsRemoveView == false)
		{
			mIsRemoveView = true;
			// The Runnable reposts itself every 100 ms until removeVisibleView returns true.
			post(new Runnable()
			{
				public void run()
				{
					if (mParentView.removeVisibleView() == false)
					{
						postDelayed(this, 100);
					}
				}
			});
		}
	}

	@Override
	public boolean onBackPressed()
	{
		backAction();
		return true;
	}

	/**
	 * Replaces a URLSpan with a ClickableSpan at the same start, end and flags, and removes the
	 * original so that only the new span handles the tap. A tap starts ACTION_VIEW with the span's
	 * URL.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				String url = span.getURL();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void setTextViewHTML(TextView text, String html)
	{
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// The array is taken before the loop, so replacing spans inside makeLinkClickable does not
		// change what the loop visits.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

		for (URLSpan span : urls)
		{
			makeLinkClickable(strBuilder, span);
		}

		text.setText(strBuilder);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
