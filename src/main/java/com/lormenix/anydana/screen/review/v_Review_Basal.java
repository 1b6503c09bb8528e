/*
 * Shows one day of hourly basal history for the connected device as a 24-bar chart, with the day's
 * total and the sum over a selectable hour window. getNextDataWithIsLeft asks DBAdapter for a time
 * based on mDate and the arrow direction, moves mDate there and calls Exec_Get_Data. Exec_Get_Data
 * turns the day's per-hour JSON rows into mBarChartData and then calls viewInvalidate to redraw
 * the texts and chart. The time arrows only shift mStartTime and mEndTime and redraw, reading the
 * same mBarChartData, so their sums depend on a day having been loaded.
 */
package com.lormenix.anydana.screen.review;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class v_Review_Basal extends _TitleBaseView implements View.OnClickListener {
   private _RootView mParentView = null;

   private View   mRoot		             = null;
   private TextView   txt_tatalbasal_title	  = null;
   private TextView   txt_tatalbasal_value	  = null;
   private TextView   txt_basalrate_title	  = null;
   private TextView   txt_basalrate_value	  = null;
   private TextView   txt_date_title 		  = null;
   private TextView   txt_date_value 		  = null;
   private ImageView  img_date_left 		  = null;
   private ImageView  img_date_right 		  = null;
   private BasalBarchart basal_barchart	  = null;
   private TextView   txt_time_start 		  = null;
   private TextView   txt_time_end 			  = null;
   private ImageView  img_time_left 	       = null;
   private ImageView  img_time_right 	     = null;

   /**
    * Day currently shown; moved only by getNextDataWithIsLeft, and only when the lookup returns a
    * positive time.
    */
   private Calendar	mDate 			        = null;
   /**
    * Hour window from mStartTime up to but not including mEndTime: start runs 0 to 23, end 1 to
    * 24, and an end below the start wraps past midnight.
    */
   private int mStartTime 		              = 0;
   private int mEndTime 		              = 0;
   /**
    * One value per hour 0 to 23 once loaded, stored in hundredths; null until a day has been
    * loaded.
    */
   private ArrayList<Integer> mBarChartData 	= null;
   private String mCurrentTheme = null;
   private boolean mIsRemoveView = false;

   public v_Review_Basal(BaseActivity activity, _RootView parentView) {
      super(activity);

      mParentView = parentView;

      final View vInflate = View.inflate(activity, R.layout.layout_review_basal, null);
      addView(vInflate, new FrameLayout.LayoutParams(-1, -1));

      mRoot = vInflate.findViewById(R.id.lay_rootview);
      mRoot.setSoundEffectsEnabled(false);
      mRoot.setOnClickListener(this);

      setTitle(R.string.str_071);
      setTitleLeftBtnImage(R.drawable.btn_back);
      setOnTitleLeftBtnClick(this);

      txt_tatalbasal_title = (TextView) mRoot.findViewById(R.id.txt_tatalbasal_title);
      txt_tatalbasal_value = (TextView) mRoot.findViewById(R.id.txt_tatalbasal_value);
      txt_basalrate_title = (TextView) mRoot.findViewById(R.id.txt_basalrate_title);
      txt_basalrate_value = (TextView) mRoot.findViewById(R.id.txt_basalrate_value);
      txt_date_title = (TextView) mRoot.findViewById(R.id.txt_date_title);
      txt_date_value = (TextView) mRoot.findViewById(R.id.txt_date_value);
      img_date_left = (ImageView) mRoot.findViewById(R.id.img_date_left);
      img_date_right = (ImageView) mRoot.findViewById(R.id.img_date_right);
      basal_barchart = (BasalBarchart) mRoot.findViewById(R.id.basal_barchart);
      txt_time_start = (TextView) mRoot.findViewById(R.id.txt_time_start);
      txt_time_end = (TextView) mRoot.findViewById(R.id.txt_time_end);
      img_time_left = (ImageView) mRoot.findViewById(R.id.img_time_left);
      img_time_right = (ImageView) mRoot.findViewById(R.id.img_time_right);

      img_date_left.setOnClickListener(this);
      img_date_right.setOnClickListener(this);
      img_time_left.setOnClickListener(this);
      img_time_right.setOnClickListener(this);
      ImageResUtil.changeImagePressed(img_date_left);
      ImageResUtil.changeImagePressed(img_date_right);
      ImageResUtil.changeImagePressed(img_time_left);
      ImageResUtil.changeImagePressed(img_time_right);

   }

   @Override
   public void initView() {
      onUpdateUI();

      mIsRemoveView = false;

      // Current Date
      mDate = Calendar.getInstance();

      mStartTime = 0;
      mEndTime = 1;

      // Starting one day past today, the same lookup as the left date arrow picks the first day to
      // show; if it returns no time, nothing is loaded and the texts and chart aren't updated.
      mDate.add(Calendar.DATE, 1);

      getNextDataWithIsLeft(true);
   }

   @Override
   public void onUpdateUI() {
      super.onUpdateUI();

      // Theme
      final String 	theme 	= PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
      // Compares the stored theme name, defaulting to "Blue", with mCurrentTheme before reapplying
      // the text and graph colours.
      if (mCurrentTheme == null || !mCurrentTheme.equals(theme)) {
         txt_tatalbasal_title.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
         txt_basalrate_title.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
         txt_date_title.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

         basal_barchart.setMainColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Graph));
      }
   }

   // --------------------------------------------------------------------------------------------------------
   // image button click listener
   // --------------------------------------------------------------------------------------------------------
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.img_date_left: {
            getNextDataWithIsLeft(true);
            break;
         }

         case R.id.img_date_right: {
            getNextDataWithIsLeft(false);
            break;
         }

         case R.id.img_time_left: {
            btnSelectTimeLeftAction();
            break;
         }

         case R.id.img_time_right: {
            btnSelectTimeRightAction();
            break;
         }

         case R.id.img_titlebase_left:
            backAction();

            break;
      }
   }

   private void backAction() {
      // The guard allows one removal loop, which retries every 100 ms until removeVisibleView
      // returns true; initView clears it.
      if (!mIsRemoveView) {
         mIsRemoveView = true;

         post(new Runnable() {

            @Override
            public void run() {
               if (!mParentView.removeVisibleView())
                  postDelayed(this, 100);
            }

         });
      }
   }

   @Override
   public boolean onBackPressed() {
      backAction();

      return true;
   }

   // --------------------------------------------------------------------------------------------------------
   // function
   // --------------------------------------------------------------------------------------------------------
   private void Exec_Get_Data() {
      try {
         final String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
         // Rows for the day of mDate, each with an hour and a value; they are copied into a list
         // so matched rows can be removed.
         final JSONArray jsonArray = new DBAdapter(mContext).GET_DANAHISTORY_BASAL_HOUR_DAY(address, mDate.getTimeInMillis());

         ArrayList<JSONObject> objsList = new ArrayList<JSONObject>();
         final int nLength = jsonArray.length();
         for (int i = 0; i < nLength; i++)
            objsList.add(jsonArray.getJSONObject(i));

         mBarChartData = new ArrayList<Integer>();

         // The window resets to hours 0 to 1 and then moves to the first hour with a positive
         // value; e.g. values only from hour 6 on give 06 to 07.
         mStartTime = 0;
         mEndTime = 1;

         boolean isFirst = true;
         for (int i = 0; i < 24; i++) {
            boolean isFind = false;

            // Searches the remaining rows from the end backwards for this hour. A match is used
            // and removed, so with duplicate rows for an hour only the last one counts. Hours with
            // no row get 0, so a completed pass holds exactly 24 entries.
            int nSrhIndex = objsList.size() - 1;

            for (int nSrh = 0, nMax = objsList.size(); nSrh < nMax; nSrh++) {
               final JSONObject obj = objsList.get(nSrhIndex);

               if (obj.getInt("hour") == i) {
                  isFind = true;

                  final int value = obj.getInt("value");

                  if (isFirst && value > 0) {
                     mStartTime = i;
                     mEndTime = i + 1;

                     isFirst = false;
                  }

                  mBarChartData.add(value);
                  objsList.remove(nSrhIndex);
                  break;

               } else
                  nSrhIndex--;
            }

            if (!isFind)
               mBarChartData.add(0);
         }

         viewInvalidate();

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void getNextDataWithIsLeft(boolean isLeft) {
      final String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
      final long date = new DBAdapter(mContext).GET_DANAHISTORY_BASAL_HOUR_LASTTIME(address, mDate.getTimeInMillis(), isLeft);

      boolean isChange = false;

      // A non-positive result leaves mDate where it was and reloads nothing.
      if (date > 0) {
         mDate.setTimeInMillis(date);
         isChange = true;
      }

      if (isChange)
         Exec_Get_Data();
   }

   private void btnSelectTimeLeftAction() {
      // Both ends move together, so a one-hour window stays one hour: start 0 and end 1 become 23
      // and 24. The start wraps within 0 to 23 and the end within 1 to 24.
      mStartTime--;
      if (mStartTime < 0) {
         mStartTime = 23;
      }

      mEndTime--;
      if (mEndTime < 1) {
         mEndTime = 24;
      }

      viewInvalidate();
   }

   private void btnSelectTimeRightAction() {
      // Mirror of the left shift: 23 and 24 wrap to 0 and 1.
      mEndTime++;
      if (mEndTime > 24) {
         mEndTime = 1;
      }

      mStartTime++;
      if (mStartTime > 23) {
         mStartTime = 0;
      }

      viewInvalidate();
   }

   private void viewInvalidate() {
      DecimalFormat df =new DecimalFormat("0.00");
      DecimalFormat df2 =new DecimalFormat("00");

      // Values are stored in hundredths; e.g. a total of 1250 shows "12.50".
      txt_tatalbasal_value.setText(df.format(getTotalRate() / 100d));
      txt_basalrate_value.setText(df.format(getSumWithStart(mStartTime, mEndTime) / 100d));

      // str_202 gets a two-digit year, month and day; the year is taken mod 100, and Calendar
      // months are zero-based, hence the +1.
      txt_date_value.setText(mContext.getString(R.string.str_202,
            df2.format(mDate.get(Calendar.YEAR) % 100),
            df2.format(mDate.get(Calendar.MONTH)+1),
            df2.format(mDate.get(Calendar.DATE)))
      );

      txt_time_start.setText(df2.format(mStartTime));
      txt_time_end.setText(df2.format(mEndTime));

      basal_barchart.changeDataWithRateArray(mBarChartData, mStartTime, mEndTime);
   }

   /**
    * Sums every hour; returns 0 when nothing has been loaded.
    */
   private int getTotalRate() {
      int nReturnValue = 0;

      if (mBarChartData != null) {
         for (int i = 0, nMax = mBarChartData.size(); i < nMax; i++)
            nReturnValue += mBarChartData.get(i);
      }

      return nReturnValue;
   }

   /**
    * Equal ends count every hour. A start above the end wraps past midnight, e.g. 22 and 2 count
    * hours 22, 23, 0 and 1. Otherwise hours from the start to end - 1 count, e.g. 6 and 7 count
    * only hour 6.
    */
   private int getSumWithStart(int _startTime, int _endTime) {
      int nReturnValue = 0;

      if (mBarChartData != null) {
         for (int i = 0, nMax = mBarChartData.size(); i < nMax; i++) {
            if (_startTime == _endTime) {
               nReturnValue += mBarChartData.get(i);

            } else if (_startTime > _endTime) {
               if (_startTime <= i || i < _endTime)
                  nReturnValue += mBarChartData.get(i);

            } else {
               if (_startTime <= i && i < _endTime)
                  nReturnValue += mBarChartData.get(i);
            }
         }
      }

      return nReturnValue;
   }

}
