/*
 * Shows a scrolling list of stored pump history rows of type 10 for the connected device, in
 * descending order_index, with a floating month header and a slide-in panel. initView applies the
 * theme, clears the back guard and calls initTableData, which queries TBL_DANAHISTORY and hands
 * the cursor to ListCursorAdapter. bindView decodes each row's hex rawdata into a date, time,
 * amount and code icon. The scroll listener reads the same adapter cursor to keep the floating
 * header on the month of the first visible row. The cursor and database helper stay open until
 * startAnimationToGone closes them, so initView must run before the list is used.
 */
package com.lormenix.anydana.screen.review;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.TimeUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.AnimationUtil;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class v_Review_AlarmCode extends _TitleBaseView implements View.OnClickListener {
   /**
    * Used by the floating header and the per-row section headers; the English locale keeps month
    * abbreviations the same whatever the device language.
    */
   private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
   /**
    * Pads day, hour and minute to two digits, e.g. 7 becomes "07".
    */
   private static final DecimalFormat   DF         = new DecimalFormat("00");
   /**
    * Prints the floored amount with no decimals.
    */
   private static final DecimalFormat   DFFloat    = new DecimalFormat("0");


   private _RootView                 mParentView = null;

   private       View                mRoot               = null;
   private       LinearLayout        mLayTopRow          = null;
   private       View                mLaySection         = null;
   private       TextView            mTxtSection         = null;
   private       LinearLayout        mLaySectionCode     = null;
   private       LinearLayout        mLayCode            = null;
   private       FrameLayout         mLayCodeClose       = null;
   private       ListView            mListView           = null;
   private       ListCursorAdapter   mAdapter            = null;
   private       SQLiteOpenHelper    mHelper             = null;
   /**
    * Name of the theme last applied by onUpdateUI; null makes the first call apply the colour.
    */
   private       String              mCurrentTheme       = null;
   /**
    * Set once backAction has scheduled removal, so repeated back presses don't queue more retry
    * loops; initView clears it when the screen is shown again.
    */
   private       boolean             mIsRemoveView       = false;


   public v_Review_AlarmCode(BaseActivity activity, _RootView parentView) {
      super(activity);

      mParentView = parentView;

      final View vInflate = View.inflate(activity, R.layout.layout_review_alram_code, null);
      addView(vInflate, new FrameLayout.LayoutParams(-1, -1));

      mRoot = vInflate.findViewById(R.id.lay_rootview);
      // The root takes clicks so taps on the background are consumed here; its id matches no case
      // in onClick, so they do nothing, and the click sound is turned off.
      mRoot.setSoundEffectsEnabled(false);
      mRoot.setOnClickListener(this);

      setTitle(R.string.str_065);
      setTitleLeftBtnImage(R.drawable.btn_back);
      setOnTitleLeftBtnClick(this);

      mLayTopRow = (LinearLayout) mRoot.findViewById(R.id.lay_toprow);
      mLaySection = findViewById(R.id.lay_section);
      mTxtSection = (TextView) mRoot.findViewById(R.id.txt_section);
      mLaySectionCode = (LinearLayout) mRoot.findViewById(R.id.lay_section_code);
      mLayCode = (LinearLayout) mRoot.findViewById(R.id.lay_code);
      mLayCodeClose = (FrameLayout) mRoot.findViewById(R.id.lay_code_close);
      mListView = (ListView) mRoot.findViewById(R.id.listview);
      mListView.setOnScrollListener(mListOnScrollListener);
      mListView.setDividerHeight(0);
      mListView.setDivider(null);
      mListView.setFadingEdgeLength(0);
      // 0xffffff as an int has a zero alpha byte, so the pressed-row selector is fully
      // transparent.
      mListView.setSelector(new ColorDrawable(0xffffff));
      // lay_nodata is shown in place of the list whenever the cursor has no rows.
      mListView.setEmptyView(findViewById(R.id.lay_nodata));

      mLaySectionCode.setOnClickListener(this);
      mLayCodeClose.setOnClickListener(this);

      ((TextView) mRoot.findViewById(R.id.txt_title_amount)).setText(R.string.str_299);
   }

   @Override
   public void initView() {
      onUpdateUI();

      // Clearing the guard lets back work again after the screen was left and shown again.
      mIsRemoveView = false;

      initTableData();
   }

   @Override
   public void onUpdateUI() {
      super.onUpdateUI();

      // Theme
      final String 	theme 	= PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
      // Colour is reapplied only when the stored theme name differs from the last one applied; the
      // name defaults to "Blue" when unset.
      if (mCurrentTheme == null || !mCurrentTheme.equals(theme)) {
         mLayTopRow.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

         mCurrentTheme = theme;
      }

   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.img_titlebase_left:
            backAction();

            break;

         case R.id.lay_code_close:
            showCodeView(false);

            break;

         case R.id.lay_section_code:
            showCodeView(true);

            break;
      }
   }

   private void backAction() {
      // Only the first call schedules removal. The runnable posts itself again every 100 ms until
      // the parent reports that removeVisibleView succeeded.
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

   @Override
   public Animator startAnimationToGone(ANIMATION_STATE_GONE animation_state_gone, BaseView nextView, final onViewAnimationEndListener onViewAnimationEndListener) {
      try {
         // Closes the cursor and helper opened by initTableData. mAdapter and mHelper are null if
         // the screen was never initialised, and the catch absorbs that.
         mAdapter.getCursor().close();
         mHelper.close();
      } catch (Exception e) {
      }

      return super.startAnimationToGone(animation_state_gone, nextView, onViewAnimationEndListener);
   }



   private final AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         try {
            // Uses the adapter's cursor directly; before initTableData has run mAdapter is null,
            // and the resulting exception is caught and printed.
            final Cursor cursor = mAdapter.getCursor();
            // The header takes the first visible row's datetime column, converted to milliseconds
            // and formatted as abbreviated month, a dot and the four-digit year.
            if (cursor.moveToPosition(firstVisibleItem)) {
               final long time = TimeUtil.StringdateToDatelong(cursor.getString(cursor.getColumnIndex("datetime")));

               final Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(time);

               final String date = DateFormat.format(calendar.getTime());

               // Text is set and the header shown only when the month changes, so scrolling within
               // one month doesn't rewrite it.
               if (!mTxtSection.getText().toString().equals(date)) {
                  mTxtSection.setText(date);
                  mLaySection.setVisibility(View.VISIBLE);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   };

   private void showCodeView(boolean isShow) {
      // Opening slides mLayCode from the screen width given by getLcdWidth to minus the 10-pixel
      // dimension, and makes it and the close overlay visible as the animation starts.
      if (isShow) {
         final AnimatorSet animatorSet = new AnimatorSet();
         animatorSet.play(AnimationUtil.getTranslationX(mLayCode, 500, mActivity.getLcdWidth(), -mContext.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels)));
         animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
               mLayCodeClose.setVisibility(View.VISIBLE);
               mLayCode.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
         });
         animatorSet.start();

      } else {
         // Closing slides mLayCode to the 420-pixel dimension and hides only the close overlay
         // once the animation ends; mLayCode itself stays VISIBLE at that offset.
         final AnimatorSet animatorSet = new AnimatorSet();
         animatorSet.play(AnimationUtil.getTranslationX(mLayCode, 500, mContext.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels)));
         animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               mLayCodeClose.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
         });
         animatorSet.start();
      }
   }

   public void initTableData() {
      // With no stored device address this is empty, so the btmac condition then matches only rows
      // whose btmac is empty.
      final String address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

      mHelper = new DBAdapter(mContext).getDbHelper();
      final SQLiteDatabase db = mHelper.getWritableDatabase();

      String whereClause = "";
      whereClause += "hidden = ''";
      // Single quotes in the address are doubled so the value stays inside the SQL string literal.
      whereClause += " AND btmac = '" + address.replace("'", "''") + "'";
      whereClause += " AND type = 10";

      // The adapter takes this cursor. It and the helper behind it are closed in startAnimationToGone.
      final Cursor cursor = db.query("TBL_DANAHISTORY", null, whereClause, null, null, null, "order_index DESC");

      // A cursor from an earlier initView is closed before the adapter is replaced.
      if (mAdapter != null && mAdapter.getCursor() != null)
         mAdapter.getCursor().close();
      mAdapter = new ListCursorAdapter(mContext, cursor);
      mListView.setAdapter(mAdapter);
   }


   //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   // List-Adapter
   //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   private class ListCursorAdapter extends CursorAdapter {

      /**
       * Flags 0 means no automatic requery and no content observer; the list changes only when
       * initTableData builds a new adapter.
       */
      public ListCursorAdapter(Context context, Cursor c) {
         super(context, c, 0);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_code_listitem, parent, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         final TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
         final TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
         final TextView txtAmount = (TextView) view.findViewById(R.id.txt_amount);
         final TextView txtUnit = (TextView) view.findViewById(R.id.txt_unit);
         final ImageView imgCode = (ImageView) view.findViewById(R.id.img_code);
         final LinearLayout laySection = (LinearLayout) view.findViewById(R.id.lay_section_root);

         // rawdata is a hex string decoded to bytes: bytes 1 to 5 hold the year offset from 2000,
         // month, day, hour and minute, byte 7 the code, and bytes 8 and 9 the amount.
         final byte[] rawData = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));

         final int year = DanaUtil.ByteToInt(rawData[1]);
         final int month = DanaUtil.ByteToInt(rawData[2]);
         final int day = DanaUtil.ByteToInt(rawData[3]);
         final int hour = DanaUtil.ByteToInt(rawData[4]);
         final int min = DanaUtil.ByteToInt(rawData[5]);

         final int code = DanaUtil.ByteToInt(rawData[7]);

         // Bytes 8 and 9 form an unsigned big-endian 16-bit value; e.g. 0x01 and 0x2C give 256 +
         // 44 = 300.
         final float amount = (float) ((rawData[8] & 0xff) << 8) + (rawData[9] & 0xff);

         // Section date
         int visibility = View.VISIBLE;
         // The section header on this row shows the month of the next cursor row, which with
         // order_index DESC is the row listed after it; it appears only when that row's year or
         // month differs from this row's and stays hidden on the last row. The cursor is left on
         // that next row.
         if (cursor.moveToPosition(cursor.getPosition() + 1)) {
            final TextView txtSection = (TextView) view.findViewById(R.id.txt_section);

            final byte[] tempRawData = DanaUtil.hexToBytes(cursor.getString(cursor.getColumnIndex("rawdata")));

            final int tempYear = DanaUtil.ByteToInt(tempRawData[1]);
            final int tempMonth = DanaUtil.ByteToInt(tempRawData[2]);

            if (year != tempYear || month != tempMonth) {
               final Calendar calendar = Calendar.getInstance();
               // Calendar months are zero-based, hence tempMonth - 1; the day is fixed to 1
               // because only month and year are printed.
               calendar.set(2000 + tempYear, tempMonth - 1, 1, 0, 0, 0);
               txtSection.setText(DateFormat.format(calendar.getTime()));

            } else
               visibility = View.GONE;

         } else
            visibility = View.GONE;

         laySection.setVisibility(visibility);

         txtDate.setText(DF.format(day));
         txtTime.setText(DF.format(hour) + ":" + DF.format(min));
         // The amount is in hundredths and floored to a whole number: 300 shows "3", and 399 also
         // shows "3".
         txtAmount.setText(DFFloat.format(Math.floor(0.01d * amount)));
         txtAmount.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
         txtUnit.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));

         // Six code values each select their own icon; any other code hides the icon.
         if (code == 0x43) {
            imgCode.setImageResource(R.drawable.code_alarm_c);
            imgCode.setVisibility(View.VISIBLE);

         } else if (code == 0x4F) {
            imgCode.setImageResource(R.drawable.code_alarm_o);
            imgCode.setVisibility(View.VISIBLE);

         } else if (code == 0x42) {
            imgCode.setImageResource(R.drawable.code_alarm_b);
            imgCode.setVisibility(View.VISIBLE);

         } else if (code == 0x53) {
            imgCode.setImageResource(R.drawable.code_alarm_s);
            imgCode.setVisibility(View.VISIBLE);

         } else if (code == 0x50) {
            imgCode.setImageResource(R.drawable.code_alarm_p);
            imgCode.setVisibility(View.VISIBLE);

         } else if (code == 0x52) {
            imgCode.setImageResource(R.drawable.code_alarm_r);
            imgCode.setVisibility(View.VISIBLE);

         } else {
            imgCode.setVisibility(View.GONE);
         }
      }
   }

}
