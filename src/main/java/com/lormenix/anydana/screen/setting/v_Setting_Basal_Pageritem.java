/*
 * Shows one page of basal settings: a title, the total of a list of integer rates, the sum of
 * those rates over a selected hour window, the window's start and end hours, and a bar chart of
 * the rates. Callers supply the list through setBarchartData and the window through
 * setStartAndEndTime. Each of those calls, and each press of the left or right arrow, goes through
 * viewInvalidate, which recomputes both sums from the shared fields and redraws the texts and the
 * chart. The edit text reports the stored type to the registered OnTitleClickListener. The page
 * only reads the list and never changes it.
 */
package com.lormenix.anydana.screen.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.anydana.widget.BasalBarchart;
import com.belvivo.util.ImageResUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class v_Setting_Basal_Pageritem extends LinearLayout implements View.OnClickListener
{
	private Context			mContext					= null;
	private OnTitleClickListener	mOnTitleClickListener	= null;

	private TextView				txt_item_title				= null;

	private TextView				txt_totalbasal_title		= null;
	private TextView				txt_totalbasal_value		= null;

	private TextView				txt_basalrate_title			= null;
	private TextView				txt_basalrate_value			= null;

	private BasalBarchart			basal_barchart				= null;

	private TextView				txt_time_start				= null;
	private TextView				txt_time_end				= null;

	private View					img_time_left				= null;
	private View					img_time_right				= null;
	private TextView				txt_edit					= null;

	/**
	 * Set by setType and passed back unchanged in onTitleClick; the page never reads it for
	 * anything else.
	 */
	private int						mType						= 0;

	/**
	 * The arrows keep mStartTime in 0..23 and mEndTime in 1..24, but setStartAndEndTime stores any
	 * values unchecked.
	 */
	private int						mStartTime					= 0;
	private int						mEndTime					= 0;

	/**
	 * Entries are read by index, and getSumWithStart compares each index with the window hours; a
	 * null list gives zero for both sums.
	 */
	private ArrayList<Integer>		mBarChartData				= null;

	public v_Setting_Basal_Pageritem(Context context)
	{
		super(context);
		init(context);
	}

	public v_Setting_Basal_Pageritem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public v_Setting_Basal_Pageritem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(21)
	public v_Setting_Basal_Pageritem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		// inflate view
		View view = View.inflate(mContext, R.layout.layout_setting_basal_pageritem, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);

		txt_item_title = (TextView) view.findViewById(R.id.txt_item_title);

		txt_totalbasal_title = (TextView) view.findViewById(R.id.txt_tatalbasal_title);
		txt_totalbasal_value = (TextView) view.findViewById(R.id.txt_tatalbasal_value);

		txt_basalrate_title = (TextView) view.findViewById(R.id.txt_basalrate_title);
		txt_basalrate_value = (TextView) view.findViewById(R.id.txt_basalrate_value);

		basal_barchart = (BasalBarchart) view.findViewById(R.id.basal_barchart);

		txt_time_start = (TextView) view.findViewById(R.id.txt_time_start);
		txt_time_end = (TextView) view.findViewById(R.id.txt_time_end);

		img_time_left = view.findViewById(R.id.img_time_left);
		img_time_right = view.findViewById(R.id.img_time_right);

		txt_edit = (TextView) view.findViewById(R.id.txt_edit);

		// listener
		img_time_left.setOnClickListener(this);
		img_time_right.setOnClickListener(this);

		txt_edit.setOnClickListener(this);

		ImageResUtil.changeImagePressed(img_time_left);
		ImageResUtil.changeImagePressed(img_time_right);

		// A null or empty title makes setTitle fall back to the default string resource, so the
		// page does not show a blank title before a caller sets one.
		setTitle(null);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_time_left :
				btnSelectTimeLeftAction();
				break;
			case R.id.img_time_right :
				btnSelectTimeRightAction();
				break;
			case R.id.txt_edit :
				// Passes the value from setType, not the id of the clicked view.
				if (mOnTitleClickListener != null) mOnTitleClickListener.onTitleClick(mType);
				break;
			default :
				break;
		}
	}

	// 리스너 등록
	public void setOnTitleClickListener(OnTitleClickListener listener)
	{
		mOnTitleClickListener = listener;
	}

	public interface OnTitleClickListener
	{
		public void onTitleClick(int type);
	}

	public void setTheme(int theme)
	{
		// The theme argument is used directly as a color int for both titles, the chart and the
		// edit text.
		txt_totalbasal_title.setTextColor(theme);
		txt_basalrate_title.setTextColor(theme);
		basal_barchart.setMainColor(theme);

		txt_edit.setTextColor(theme);
	}

	public void setType(int type)
	{
		mType = type;
	}

	public void setTitle(String title)
	{
		if (title == null || title.equals(""))
			txt_item_title.setText(R.string.str_212);
		else
			txt_item_title.setText(title);
	}

	public void setBarchartData(ArrayList<Integer> barchartData)
	{
		// The caller's list is kept by reference, so later changes to it show only at the next
		// recompute.
		mBarChartData = barchartData;

		viewInvalidate();
	}

	public void setStartAndEndTime(int start, int end)
	{
		mStartTime = start;
		mEndTime = end;

		viewInvalidate();
	}

	/**
	 * Moves the whole window one hour earlier and keeps its width by wrapping start from 0 to 23
	 * and end from 1 to 24, e.g. 0..2 becomes 23..1.
	 */
	private void btnSelectTimeLeftAction()
	{
		mStartTime--;
		if (mStartTime < 0) mStartTime = 23;

		mEndTime--;
		if (mEndTime < 1) mEndTime = 24;

		viewInvalidate();
	}

	/**
	 * Moves the window one hour later with the mirror wraps, e.g. 23..24 becomes 0..1.
	 */
	private void btnSelectTimeRightAction()
	{
		mEndTime++;
		if (mEndTime > 24) mEndTime = 1;

		mStartTime++;
		if (mStartTime > 23) mStartTime = 0;

		viewInvalidate();
	}

	private void viewInvalidate()
	{

		// df shows two decimals; df2 pads hours to two digits, e.g. 7 becomes 07.
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df2 = new DecimalFormat("00");

		// Both sums are shown divided by 100, e.g. a total of 125 prints as 1.25.
		txt_totalbasal_value.setText(df.format(getTotalRate() / 100.0));

		txt_basalrate_value.setText(df.format(getSumWithStart(mStartTime, mEndTime) / 100.0));

		txt_time_start.setText(df2.format(mStartTime));

		txt_time_end.setText(df2.format(mEndTime));

		basal_barchart.changeDataWithRateArray(mBarChartData, mStartTime, mEndTime);

	}

	/**
	 * Adds every entry of the list and returns 0 when no list has been set.
	 */
	private int getTotalRate()
	{
		int rate = 0;
		if (mBarChartData != null)
		{
			for (int i = 0, count = mBarChartData.size(); i < count; i++)
			{
				rate = rate + mBarChartData.get(i);
			}
		}

		return rate;

	}

	/**
	 * Sums the entries whose index lies in the window. When start equals end it adds all entries.
	 * When start is smaller it adds indices from start up to but not including end, so 3..5 adds
	 * indices 3 and 4. When start is larger the window wraps, so 22..2 adds 22, 23, 0 and 1.
	 */
	private int getSumWithStart(int start, int end)
	{
		int rate = 0;

		if (mBarChartData != null)
		{
			int temp = 0;
			for (int i = 0, count = mBarChartData.size(); i < count; i++)
			{
				temp = i;
				if (start == end)
				{
					rate = rate + mBarChartData.get(temp);
				}
				else if (start > end)
				{// 시작시간이 종료시간보다 클때 ex) 22시 00분 +- 1시간 으로 설정시
					if (start <= temp || temp < end) rate = rate + mBarChartData.get(temp);
				}
				else
				{
					if (start <= temp && temp < end)
					{
						rate = rate + mBarChartData.get(temp);
					}
				}
			}

		}
		return rate;

	}

}
