/*
 * Draws a horizontally draggable time graph of GlucoseData readings, hourly basal values with
 * temporary ratio segments, and bolus and carbs markers. It builds the picture from five offscreen
 * bitmaps and stacks them in onDraw. Data arrives through OnCGMGraphListener.onDataChangeReq,
 * which fills the four lists in place during onDraw. When the listener reports a change, the lists
 * are sorted and subDataUpdate recomputes the axis and basal maxima. Two bitmaps three view widths
 * wide hold everything that scrolls and are drawn shifted by the drag offset; three view-sized
 * bitmaps hold the legend, labels, the fixed now line and the shown time. Touch, goTimeMove and
 * setGraphScale move mBitmapStartTime between mBitmapEndStartTime and mBitmapBeginStartTime, and a
 * runnable reposted every ten seconds while shown refreshes the current time and invalidates.
 */
package com.lormenix.anydana.screen.cgms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.clsTheme;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The view is both the graph canvas and its own gesture handler. onTouchEvent, mViewUpdateRun and
 * the draw passes share the touch state, the time window fields and the scratch Rect, RectF and
 * Paint objects. All of them run on the UI thread through view callbacks and post.
 */
public class w_CGMRealtimeGraph extends FrameLayout {

    // 리스너
    public interface OnCGMGraphListener {

        /**
         * Called on ACTION_UP only when both the down and the up position fall inside the
         * time-change icon square at the top left; the drag offset is ignored for that gesture.
         */
        public abstract void onTimeChangeAction();

        /**
         * Called from onDrawNotMoving_05 on every onDraw, including while dragging, with the time
         * currently under the now line.
         */
        public abstract void onShowTimeChange(long pVisTime);

        // 갱신되었으면 true 안바뀌었으면 false
        public abstract boolean onDataChangeReq(long pnNowTime, ArrayList<BasalData> pBasalDataList, ArrayList<GlucoseData> pCGMDataList, ArrayList<GlucoseData> pBGDataList, ArrayList<BolusData> pBolusDataList);

        /**
         * Called from inside onDrawMoving_03 after a tap. pItemRect is in view coordinates and is
         * the same RectF instance reused for every tap; pItem is a GlucoseData or a BolusData.
         */
        public abstract void onClickGraphPointItem(RectF pItemRect, CGMRealtimeGraphItem pItem);

    }

    /**
     * Seven days in milliseconds (604,800,000); the window start may not go earlier than the
     * current time minus this.
     */
    public static final long ENDSTARTTIME = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Formats bolus amounts stored in hundredths, so 150 becomes 1.50.
     */
    private DecimalFormat mFormat0_00 = new DecimalFormat("0.00");

    private Context mContext = null;
    private Resources mResources = null;

    /**
     * The defaults below are overwritten in init with dimension resources, so every size scales
     * with screen density.
     */
    private int SIZE_ONEPX = 1;
    private int SIZE_TIME_HEIGHT = 92;
    private int SIZE_TIME_LONG_BAR_HEIGHT = 20;
    private int SIZE_TIME_BAR_HEIGHT = 12;
    private int SIZE_TIME_BAR_TIME_TEXTSIZE = 33;

    private int SIZE_GRID_TOP_MARGIN = 97;
    private int SIZE_LEGEND_CENTER_BOTTOM_MARGIN = 73;

    private int SIZE_LEGEND_TEXTSIZE = 33;

    private int SIZE_LEGEND_IMG_BOLUS_WIDTH = 22;
    private int SIZE_LEGEND_IMG_CARBS_WIDTH = 23;
    private int SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT = 32;

    private int SIZE_LEGEND_IMG_BASAL_WIDTH = 33;
    private int SIZE_LEGEND_IMG_BASAL_HEIGHT = 17;

    private int SIZE_LEGEND_IMG_CGM_WIDTH = 32;
    private int SIZE_LEGEND_IMG_CGM_HEIGHT = 10;

    private int SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT = 29;

    private int SIZE_LEGEND_BOLUS_CARBS_MARGIN = 21;
    private int SIZE_LEGEND_BASAL_CGM_MARGIN = 16;
    private int SIZE_LEGEND_BG_MARGIN = 19;
    private int SIZE_LEGEND_ITEM_MARGIN = 32;

    private int SIZE_TARGET_CIRCLE_RADIUS = 7;

    private int SIZE_XLABEL_RECT_WIDTH = 104;
    private int SIZE_XLABEL_TEXT_RIGHT_MARGIN = 14;
    private int SIZE_XLABEL_TEXTSIZE = 30;

    private int SIZE_NOWTIMELINE_TRIANGLE_WIDTH = 20;
    private int SIZE_NOWTIMELINE_TRIANGLE_HEIGHT = 14;
    private int SIZE_NOWTIMELINE_CIRCLE_RADIUS = 6;
    /**
     * Fraction of the view width where the now line sits; at 1080 px wide it lands at x 842. The
     * same fraction sets how far the window start lies before the shown time.
     */
    private float SIZE_NOWTIMELINE_START_X_CON = 0.78f;

    private int SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN = 25;
    private int SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT = 99;

    private int SIZE_NOWTIMETEXT_MARGIN_LEFT = 22;
    private int SIZE_NOWTIMETEXT_TEXTSIZE = 38;

    /**
     * Share of the grid height that the basal band reaches when a value equals mMaxBasalValue.
     */
    private float SIZE_BASAL_HEIGHT_SIZE_CON = 0.24425635f;
    private int SIZE_BASAL_DOTLINE_WIDTH = 4;
    private int SIZE_BASAL_DOTLINE_MARGIN = 2;
    private int SIZE_BASAL_TB_RATIO_TEXTSIZE = 32;
    private int SIZE_BASAL_TB_RATIO_BOTTOM_MARGIN = 8;

    private int SIZE_BOLUS_WATER_DROP_WIDTH = 62;
    private int SIZE_BOLUS_WATER_DROP_HEIGHT = 88;
    private int SIZE_BOLUS_TEXTSIZE = 35;
    private int SIZE_BOLUS_TEXT_MARGIN = 6;

    private int SIZE_CGM_CIRCLE_RADIUS = 5;

    private int SIZE_BG_CIRCLE_RADIUS = 20;

    private int SIZE_BOTTOM_MARGIN = 146;

    /**
     * Size the offscreen bitmaps were last built for; a change of view size forces them to be
     * reallocated.
     */
    private int mLastBitmapCreateWidth = 0;
    private int mLastBitmapCreateHeight = 0;

    /**
     * Integer result: at scale 3 and width 1080 this is 32,400,000 / 3240 = 10,000.
     */
    private int mOnePxToMillisecond = 0;    // 1px msec
    /**
     * Spacing of time bar ticks in milliseconds, chosen from mScaleTime in onDraw.
     */
    private int mOneCellMinute = 0;
    /**
     * Tick spacing in pixels; with the example above, 15-minute cells at scale 3 are 90 px apart.
     */
    private int mOneCellMinuteToPx = 0;

    /**
     * Moving layer with the time bar, ticks, hour labels and grid lines, three view widths wide.
     */
    private Bitmap mMovingBitmap_01 = null;
    private Canvas mMovingCanvas_01 = null;

    /**
     * Fixed layer with the legend row and target band; it is redrawn only when the bitmaps are
     * rebuilt or a drag hits a limit.
     */
    private Bitmap mNotMovingBitmap_02 = null;
    private Canvas mNotMovingCanvas_02 = null;

    /**
     * Moving layer with the basal blocks, reading dots and bolus drops, also three view widths
     * wide.
     */
    private Bitmap mMovingBitmap_03 = null;
    private Canvas mMovingCanvas_03 = null;

    /**
     * Fixed layer with the white y-label column, the now line with its markers, and the
     * time-change icon.
     */
    private Bitmap mNotMovingBitmap_04 = null;
    private Canvas mNotMovingCanvas_04 = null;

    /**
     * Fixed layer holding only the shown time text; it is cleared and redrawn on every onDraw.
     */
    private Bitmap mNotMovingBitmap_05 = null;
    private Canvas mNotMovingCanvas_05 = null;

    /**
     * Starts true so the first onDraw builds every bitmap. After that it takes the result of
     * subDataUpdate, so it is true only when a maximum changed.
     */
    private boolean mIsRedrawNotMovingBitmap = true;
    /**
     * Time shown under the now line. goTimeMove sets it, onDrawNotMoving_05 recomputes it, and a
     * scale change recenters on it.
     */
    private long mVisTime = 0L;
    /**
     * Set by setGraphScale; it makes the next onDraw recompute the pixel scale, recenter and
     * rebuild the bitmaps.
     */
    private boolean mIsScaleBitmap = false;

    private String mLegendBolusText = null;
    private String mLegendCarbsText = null;
    private String mLegendBasalText = null;
    private String mLegendCgmText = null;
    private String mLegendBgText = null;

    private Bitmap mLegendImgBolus = null;
    private Bitmap mLegendImgCarbs = null;
    private Bitmap mLegendImgBasal = null;
    private Bitmap mLegendImgCgm = null;
    private Bitmap mLegendImgBg = null;

    private Bitmap mTimeChangeImg = null;

    private Bitmap mBolusWaterDropImg = null;

    private Paint mDrawPaint = null;
    private Paint mTimebarTextPaint = null;

    private Paint mLegendTextPaint = null;
    private Paint mXLabelTextPaint = null;

    private Paint mNowTimeTextPaint = null;

    private Paint mBasalTBRatioTextPaint = null;
    private Paint mBolusTextPaint = null;
    private Paint mCarbsTextPaint = null;

    /**
     * Target range in the same units as reading values. Readings from mTargetLow to mTargetHigh
     * inclusive get the in-range color, and onDrawNotMoving_02 draws the band between them.
     */
    private int mTargetHigh = 180;
    private int mTargetLow = 80;
    /**
     * Top of the vertical axis in value units. It starts at 280, only grows in subDataUpdate, and
     * is kept a multiple of ONE_XLABEL_VALUE there.
     */
    private int mMaxXlabel = 280;
    /**
     * Largest basal value times its highest temporary ratio, set by subDataUpdate; every basal
     * height is divided by it.
     */
    private int mMaxBasalValue = 0;

    /**
     * Current time, refreshed by goTimeMove and by every run of mViewUpdateRun.
     */
    private long mNowTime = 0L;
    /**
     * Time at the left edge of the moving bitmaps. The screen shows their middle third, so the
     * left edge of the screen is one view width of time later.
     */
    private long mBitmapStartTime = 0L;
    /**
     * Latest allowed window start, where the now line shows mNowTime. At scale 3 it is mNowTime
     * minus 19,224,000 ms, that is 3 h plus 0.78 of 3 h.
     */
    private long mBitmapBeginStartTime = 0L;
    /**
     * Earliest allowed window start, mNowTime minus ENDSTARTTIME; it is numerically smaller than
     * mBitmapBeginStartTime.
     */
    private long mBitmapEndStartTime = 0L;

    /**
     * Shared by getShowTimeStr and getTimebarTimeStr and created lazily.
     */
    private Calendar mCalendar = null;

    /**
     * Suffixes appended for hours before 12 and for hours from 12 on.
     */
    private String mAMStr = null;
    private String mPMStr = null;

    /**
     * Scratch objects returned by getRect and getRectF and filled by getTextBounds. Every call
     * overwrites them, so a measured width or a hit rect must be read before the next call.
     */
    private Rect mRect = null;
    private RectF mRectF = null;
    private Paint mPaint = null;
    private Paint mPaint2 = null;
    private Paint mPaint3 = null;
    private Path mPath = null;

    private DecimalFormat mDF_00 = null;

    /**
     * Hours of time that one view width covers; onDraw sets tick spacing only for 3, 6, 12 and 24.
     */
    private int mScaleTime = 3;

    /**
     * changeTheme sets both from the same theme entry; the first colors the now-line dot, the
     * second the shown time text.
     */
    private int mThemeBgColor = 0xFF00A0E9;
    private int mThemeTextColor = 0xFF00A0E9;

    /**
     * Value step between y labels and grid lines; at a maximum of 280 the grid has 7 steps.
     */
    private static final int ONE_XLABEL_VALUE = 40;
    /**
     * Lower bound that subDataUpdate never sets the axis maximum below.
     */
    private static final int MAX_XLABEL_MINSIZE = 280;
    /**
     * Period of mViewUpdateRun, 10 seconds.
     */
    private static final long VIEW_UPDATE = 1000L * 10L;

    /**
     * Orders basal entries by time. As a side effect it sorts, by on time, the temporary list of
     * whichever entry is passed as the left argument.
     */
    private static final Comparator<BasalData> mSortBasalData = new Comparator<BasalData>() {
        @Override
        public int compare(BasalData leftValue, BasalData rightValue) {
            if (leftValue.getTemporaryBasalList() != null)
                Collections.sort(leftValue.getTemporaryBasalList(), mSortTemporaryBasalData);
            return (int) (leftValue.getTime() - rightValue.getTime());
        }
    };
    /**
     * Orders temporary segments by on time; the segment pass in onDrawMoving_03 draws them left to
     * right in list order.
     */
    private static final Comparator<BasalData.TemporaryBasalData> mSortTemporaryBasalData = new Comparator<BasalData.TemporaryBasalData>() {
        @Override
        public int compare(BasalData.TemporaryBasalData leftValue, BasalData.TemporaryBasalData rightValue) {
            return (int) (leftValue.getOnTime() - rightValue.getOnTime());
        }
    };

    /**
     * Orders readings by time, ascending.
     */
    private static final Comparator<GlucoseData> mSortGlucoseData = new Comparator<GlucoseData>() {
        @Override
        public int compare(GlucoseData leftValue, GlucoseData rightValue) {
            return (int) (leftValue.getTime() - rightValue.getTime());
        }
    };
    /**
     * Orders by bolus time when both entries have one, otherwise by carbs time; a zero time marks
     * the field as unset.
     */
    private static final Comparator<BolusData> mSortBolusData = new Comparator<BolusData>() {
        @Override
        public int compare(BolusData leftValue, BolusData rightValue) {
            if (leftValue.getBolusTime() != 0L && rightValue.getBolusTime() != 0L)
                return (int) (leftValue.getBolusTime() - rightValue.getBolusTime());
            else
                return (int) (leftValue.getCarbsTime() - rightValue.getCarbsTime());
        }
    };

    /**
     * Refreshes mNowTime and both scroll limits but leaves mBitmapStartTime alone, so the window
     * stays put while the limits advance. It reposts itself only while the view is shown. Once the
     * view is hidden, the cycle stops until goTimeMove, setGraphScale or a touch-up posts it
     * again.
     */
    private Runnable mViewUpdateRun = new Runnable() {
        @Override
        public void run() {
            if (isShown()) {
                mNowTime = System.currentTimeMillis();
                // Time from the window start to the now line: one view width of time plus 0.78 of
                // it, because the moving bitmap is drawn one width to the left. At scale 3 this is
                // 10,800,000 + 8,424,000 = 19,224,000 ms.
                long vnWidthTime = (long) ((long) (mScaleTime * 3600 * 1000) + (long) (mScaleTime * 3600 * 1000) * SIZE_NOWTIMELINE_START_X_CON);
                mBitmapBeginStartTime = mNowTime - vnWidthTime;
                mBitmapEndStartTime = mNowTime - ENDSTARTTIME;

                invalidate();

                postDelayed(mViewUpdateRun, VIEW_UPDATE);
            }
        }
    };

    /**
     * Square of the time-change icon, rebuilt on every ACTION_DOWN with the same bounds that
     * onDrawNotMoving_04 draws it in.
     */
    private Rect mTimeChangeCheckRect = null;
    /**
     * True while the gesture started on the icon; onDraw then ignores the drag offset.
     */
    private boolean mIsTimeChangeClick = false;
    /**
     * True from the first ACTION_MOVE until ACTION_UP; while it is set, onDraw skips the data
     * refresh and the moving redraws.
     */
    private boolean mIsTouchMove = false;
    private float mTouchStartX = 0f;
    private float mTouchMoveX = 0f;
    /**
     * Tap candidate; cleared after 10 px of movement or once onDrawMoving_03 has run the hit test.
     */
    private boolean mIsItemClick = false;
    private float mItemClickTouchX = 0f;
    private float mItemClickTouchY = 0f;
    /**
     * Reused rect passed to onClickGraphPointItem, in view coordinates.
     */
    private RectF mClickItemRect = null;
    private CGMRealtimeGraphItem mClickItem = null;

    /**
     * The listener fills these in place in onDataChangeReq and onDraw sorts them; every draw pass
     * reads them.
     */
    private ArrayList<BasalData> mBasalDataList = new ArrayList<>();
    private ArrayList<GlucoseData> mCGMDataList = new ArrayList<>();
    private ArrayList<GlucoseData> mBGDataList = new ArrayList<>();
    private ArrayList<BolusData> mBolusDataList = new ArrayList<>();

    private OnCGMGraphListener mOnCGMGraphListener = null;

    /**
     * Each constructor ends in init, which reads sizes, strings and images from this view's
     * resources.
     */
    public w_CGMRealtimeGraph(@NonNull Context context) {
        super(context);
        init(context);
    }

    public w_CGMRealtimeGraph(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public w_CGMRealtimeGraph(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Loads sizes, strings, icons and paints, places the window at the current time, then
     * schedules the first periodic refresh. The paints created here are reused by every draw pass.
     */
    private void init(Context context) {
        mContext = context;
        mResources = getResources();
        // FrameLayout skips onDraw by default; without this call the graph would never paint.
        setWillNotDraw(false);

        mAMStr = mResources.getString(R.string.str_200);
        mPMStr = mResources.getString(R.string.str_201);

        // getDimensionPixelSize rounds each dimension to whole pixels.
        SIZE_ONEPX = mResources.getDimensionPixelSize(R.dimen.xxh_1pixels);
        SIZE_TIME_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_92pixels);
        SIZE_TIME_LONG_BAR_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_20pixels);
        SIZE_TIME_BAR_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_12pixels);
        SIZE_TIME_BAR_TIME_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_33pixels);

        SIZE_GRID_TOP_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_97pixels);
        SIZE_LEGEND_CENTER_BOTTOM_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_73pixels);

        SIZE_LEGEND_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_33pixels);

        SIZE_LEGEND_IMG_BOLUS_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_22pixels);
        SIZE_LEGEND_IMG_CARBS_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_23pixels);
        SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_32pixels);

        SIZE_LEGEND_IMG_BASAL_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_33pixels);
        SIZE_LEGEND_IMG_BASAL_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_17pixels);

        SIZE_LEGEND_IMG_CGM_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        SIZE_LEGEND_IMG_CGM_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_10pixels);

        SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_29pixels);

        SIZE_LEGEND_BOLUS_CARBS_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_21pixels);
        SIZE_LEGEND_BASAL_CGM_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_16pixels);
        SIZE_LEGEND_BG_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_19pixels);
        SIZE_LEGEND_ITEM_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_32pixels);

        SIZE_TARGET_CIRCLE_RADIUS = mResources.getDimensionPixelSize(R.dimen.xxh_7pixels);

        SIZE_XLABEL_RECT_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_104pixels);
        SIZE_XLABEL_TEXT_RIGHT_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_14pixels);
        SIZE_XLABEL_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_30pixels);

        SIZE_NOWTIMELINE_TRIANGLE_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_20pixels);
        SIZE_NOWTIMELINE_TRIANGLE_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_14pixels);
        SIZE_NOWTIMELINE_CIRCLE_RADIUS = mResources.getDimensionPixelSize(R.dimen.xxh_6pixels);

        SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_25pixels);
        SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_99pixels);

        SIZE_NOWTIMETEXT_MARGIN_LEFT = mResources.getDimensionPixelSize(R.dimen.xxh_22pixels);
        SIZE_NOWTIMETEXT_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_38pixels);

        SIZE_BASAL_DOTLINE_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_4pixels);
        SIZE_BASAL_DOTLINE_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_2pixels);

        SIZE_BASAL_TB_RATIO_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        SIZE_BASAL_TB_RATIO_BOTTOM_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_8pixels);

        SIZE_BOLUS_WATER_DROP_WIDTH = mResources.getDimensionPixelSize(R.dimen.xxh_62pixels);
        SIZE_BOLUS_WATER_DROP_HEIGHT = mResources.getDimensionPixelSize(R.dimen.xxh_88pixels);
        SIZE_BOLUS_TEXTSIZE = mResources.getDimensionPixelSize(R.dimen.xxh_35pixels);
        SIZE_BOLUS_TEXT_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_8pixels);

        SIZE_CGM_CIRCLE_RADIUS = mResources.getDimensionPixelSize(R.dimen.xxh_5pixels);

        SIZE_BG_CIRCLE_RADIUS = mResources.getDimensionPixelSize(R.dimen.xxh_20pixels);

        SIZE_BOTTOM_MARGIN = mResources.getDimensionPixelSize(R.dimen.xxh_146pixels);

        // Dither flag only; this paint blits all five bitmaps and the icons.
        mDrawPaint = new Paint(Paint.DITHER_FLAG);
        mTimebarTextPaint = new Paint();
        mTimebarTextPaint.setColor(0xFF000000);
        mTimebarTextPaint.setTextSize(SIZE_TIME_BAR_TIME_TEXTSIZE);
        mTimebarTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mTimebarTextPaint.setAntiAlias(true);

        mLegendBolusText = mResources.getString(R.string.str_014);
        mLegendCarbsText = mResources.getString(R.string.str_231);
        mLegendBasalText = mResources.getString(R.string.str_015);
        mLegendCgmText = mResources.getString(R.string.str_232);
        mLegendBgText = mResources.getString(R.string.str_011);

        // Icons are decoded once and scaled into their rects on each draw.
        mLegendImgBolus = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_legend_bolus);
        mLegendImgCarbs = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_legend_carbs);
        mLegendImgBasal = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_legend_basal);
        mLegendImgCgm = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_legend_cgm);
        mLegendImgBg = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_legend_bg);

        mLegendTextPaint = new Paint();
        mLegendTextPaint.setColor(0xFF000000);
        mLegendTextPaint.setTextSize(SIZE_LEGEND_TEXTSIZE);
        mLegendTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mLegendTextPaint.setAntiAlias(true);

        mXLabelTextPaint = new Paint();
        mXLabelTextPaint.setColor(0xFF7F838E);
        mXLabelTextPaint.setTextSize(SIZE_XLABEL_TEXTSIZE);
        mXLabelTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mXLabelTextPaint.setAntiAlias(true);

        mTimeChangeImg = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_timechange);

        mNowTimeTextPaint = new Paint();
        mNowTimeTextPaint.setColor(mThemeTextColor);
        mNowTimeTextPaint.setAlpha(255);
        mNowTimeTextPaint.setTextSize(SIZE_NOWTIMETEXT_TEXTSIZE);
        mNowTimeTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mNowTimeTextPaint.setAntiAlias(true);

        mBasalTBRatioTextPaint = new Paint();
        mBasalTBRatioTextPaint.setColor(0xFF044471);
        mBasalTBRatioTextPaint.setTextSize(SIZE_BASAL_TB_RATIO_TEXTSIZE);
        mBasalTBRatioTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mBasalTBRatioTextPaint.setAntiAlias(true);

        mBolusWaterDropImg = BitmapFactory.decodeResource(mResources, R.drawable.icon_cgms_water_drop);
        mBolusTextPaint = new Paint();
        mBolusTextPaint.setColor(0xFF0030E1);
        mBolusTextPaint.setTextSize(SIZE_BOLUS_TEXTSIZE);
        mBolusTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mBolusTextPaint.setAntiAlias(true);
        mCarbsTextPaint = new Paint();
        mCarbsTextPaint.setColor(0xFF000000);
        mCarbsTextPaint.setTextSize(SIZE_BOLUS_TEXTSIZE);
        mCarbsTextPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        mCarbsTextPaint.setAntiAlias(true);

        mPaint = new Paint();
        mPaint2 = new Paint();
        mPaint3 = new Paint();
        mPath = new Path();

        mDF_00 = new DecimalFormat("00");

        // goNowDayMove posts mViewUpdateRun immediately. The removeCallbacks below cancels that
        // post, so the first refresh runs VIEW_UPDATE after construction.
        goNowDayMove();

        removeCallbacks(mViewUpdateRun);
        postDelayed(mViewUpdateRun, VIEW_UPDATE);
    }

    /**
     * Reads the theme once per call. The text paint changes at once, while the now-line dot picks
     * up mThemeBgColor only when bitmap 04 is next redrawn.
     */
    public void changeTheme() {
        mThemeBgColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01);
        mThemeTextColor = Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01);
        mNowTimeTextPaint.setColor(mThemeTextColor);
        mNowTimeTextPaint.setAlpha(255);
    }

    /**
     * Always returns true so the view receives the whole gesture. Only DOWN, MOVE and UP are
     * handled, using the pointer at index 0.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Drag start and tap origin are both recorded; every gesture starts as a tap
            // candidate.
            mTouchStartX = event.getX(0);
            mItemClickTouchX = event.getX(0);
            mItemClickTouchY = event.getY(0);
            mIsItemClick = true;

            mTimeChangeCheckRect = new Rect(SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN,
                    SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN,
                    (SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN + SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT),
                    (SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN + SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT));
            mIsTimeChangeClick = mTimeChangeCheckRect.contains((int) event.getX(0), (int) event.getY(0));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mIsTouchMove = true;
            mTouchMoveX = event.getX(0) - mTouchStartX;

            // Movement beyond 10 px on either axis turns the tap into a drag for the rest of the
            // gesture.
            if (mIsItemClick && (Math.abs(event.getX(0) - mItemClickTouchX) > 10f || Math.abs(event.getY(0) - mItemClickTouchY) > 10f))
                mIsItemClick = false;

            // Neither an icon press nor a tap candidate scrolls.
            if (!mIsTimeChangeClick && !mIsItemClick) {
                // Dragging left (negative offset) moves the start later. If the moved start passes
                // the latest limit, the window is pinned: the start is set to the limit, the drag
                // origin is rebased to the finger, and the offset is zeroed. At 10,000 ms per px,
                // a 100 px drag shifts the start by 1,000,000 ms.
                if ((mBitmapStartTime - (long) (mTouchMoveX * mOnePxToMillisecond)) > mBitmapBeginStartTime) {
                    if (mBitmapStartTime != mBitmapBeginStartTime) {
                        mTouchStartX = event.getX(0);
                        mBitmapStartTime = mBitmapBeginStartTime;

                        // onDraw does not repaint the moving bitmaps while dragging, so the pinned
                        // window must be painted here; the fixed layers are repainted too.
                        mMovingBitmap_01.eraseColor(0);
                        onDrawMoving_01(mMovingCanvas_01);

                        mNotMovingBitmap_02.eraseColor(0);
                        onDrawNotMoving_02(mNotMovingCanvas_02);

                        mMovingBitmap_03.eraseColor(0);
                        onDrawMoving_03(mMovingCanvas_03);

                        mNotMovingBitmap_04.eraseColor(0);
                        onDrawNotMoving_04(mNotMovingCanvas_04);
                    }
                    // Zeroing the offset stops the image from sliding past the limit.
                    mTouchMoveX = 0f;
                } else if ((mBitmapStartTime - (long) (mTouchMoveX * mOnePxToMillisecond)) < mBitmapEndStartTime) {
                    if (mBitmapStartTime != mBitmapEndStartTime) {
                        mTouchStartX = event.getX(0);
                        mBitmapStartTime = mBitmapEndStartTime;

                        mMovingBitmap_01.eraseColor(0);
                        onDrawMoving_01(mMovingCanvas_01);

                        mNotMovingBitmap_02.eraseColor(0);
                        onDrawNotMoving_02(mNotMovingCanvas_02);

                        mMovingBitmap_03.eraseColor(0);
                        onDrawMoving_03(mMovingCanvas_03);

                        mNotMovingBitmap_04.eraseColor(0);
                        onDrawNotMoving_04(mNotMovingCanvas_04);
                    }
                    mTouchMoveX = 0f;
                }
            }

            // A tap candidate does not redraw, so small finger jitter costs nothing.
            if (!mIsItemClick)
                invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mIsTouchMove = false;
            // The press counts as an icon tap only if the finger is also lifted inside the icon.
            if (mIsTimeChangeClick)
                mIsTimeChangeClick = mTimeChangeCheckRect.contains((int) event.getX(0), (int) event.getY());

            if (mIsTimeChangeClick) {
                if (mOnCGMGraphListener != null) mOnCGMGraphListener.onTimeChangeAction();
            } else if (mTouchMoveX != 0f) {
                mBitmapStartTime = mBitmapStartTime - (long) (mTouchMoveX * mOnePxToMillisecond);
                if (mBitmapStartTime > mBitmapBeginStartTime)
                    mBitmapStartTime = mBitmapBeginStartTime;
                else if (mBitmapStartTime < mBitmapEndStartTime)
                    mBitmapStartTime = mBitmapEndStartTime;
            }
            mTouchStartX = 0f;
            mTouchMoveX = 0f;

            // Posting the runnable now triggers an invalidate. The resulting onDraw, with
            // mIsTouchMove false, repaints the moving bitmaps and runs any pending tap hit test.
            removeCallbacks(mViewUpdateRun);
            post(mViewUpdateRun);
        }
        return true;
    }

    /**
     * Places pVisTime under the now line by setting the start that far back. The start is clamped
     * so the view neither runs past the current time nor reaches back more than seven days. At
     * scale 3, a pVisTime one hour ago gives a start of pVisTime minus 19,224,000 ms, which is
     * inside both limits.
     */
    public void goTimeMove(long pVisTime) {
        mVisTime = pVisTime;

        mNowTime = System.currentTimeMillis();

        long vnWidthTime = (long) (((long) (mScaleTime * 3600 * 1000) + (long) (mScaleTime * 3600 * 1000) * SIZE_NOWTIMELINE_START_X_CON));
        mBitmapStartTime = pVisTime - vnWidthTime;
        mBitmapBeginStartTime = mNowTime - vnWidthTime;
        mBitmapEndStartTime = mNowTime - ENDSTARTTIME;

        if (mBitmapStartTime > mBitmapBeginStartTime)
            mBitmapStartTime = mBitmapBeginStartTime;
        else if (mBitmapStartTime < mBitmapEndStartTime)
            mBitmapStartTime = mBitmapEndStartTime;

        // The immediate refresh repaints with the new window.
        removeCallbacks(mViewUpdateRun);
        post(mViewUpdateRun);
    }

    /**
     * With pVisTime equal to now, the start lands exactly on the latest limit.
     */
    public void goNowDayMove() {
        goTimeMove(System.currentTimeMillis());
    }

    /**
     * Pulls data, rebuilds the bitmaps if size, maxima or scale changed, repaints the moving
     * layers, then always repaints the time text and composites all five bitmaps. During a drag
     * only the composite and the time text change.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsTouchMove) {
            // The listener fills the lists in place and reports whether they changed; only then
            // are they sorted and the maxima recomputed.
            if (mOnCGMGraphListener != null && mOnCGMGraphListener.onDataChangeReq(mNowTime, mBasalDataList, mCGMDataList, mBGDataList, mBolusDataList)) {
                Collections.sort(mBasalDataList, mSortBasalData);
                Collections.sort(mCGMDataList, mSortGlucoseData);
                Collections.sort(mBGDataList, mSortGlucoseData);
                Collections.sort(mBolusDataList, mSortBolusData);

                mIsRedrawNotMovingBitmap = subDataUpdate();
            }

            // A rebuild happens on the first draw (the stored sizes are still 0), on resize, after
            // a maximum changes and after a scale change.
            if (getWidth() != mLastBitmapCreateWidth || getHeight() != mLastBitmapCreateHeight || mIsRedrawNotMovingBitmap || mIsScaleBitmap) {
                mLastBitmapCreateWidth = getWidth();
                mLastBitmapCreateHeight = getHeight();

                // the moving bitmaps are three screens wide
                mOnePxToMillisecond = (mScaleTime * 3 * 3600000) / (mLastBitmapCreateWidth * 3);
                // Ticks keep about the same pixel spacing at every scale. At width 1080: scale 3
                // gives 10,000 ms/px and 15-minute cells of 90 px. Scale 6 gives 30-minute cells
                // of 90 px, scale 12 hourly cells of 90 px, and scale 24 two-hour cells of 45*2 =
                // 90 px. Any other scale keeps the previous values.
                switch (mScaleTime) {
                    case 3:
                        mOneCellMinute = 15 * 60 * 1000;
                        mOneCellMinuteToPx = (60 * 60 * 1000) / mOnePxToMillisecond / 4;
                        break;
                    case 6:
                        mOneCellMinute = 30 * 60 * 1000;
                        mOneCellMinuteToPx = (60 * 60 * 1000) / mOnePxToMillisecond / 2;
                        break;
                    case 12:
                        mOneCellMinute = 60 * 60 * 1000;
                        mOneCellMinuteToPx = (60 * 60 * 1000) / mOnePxToMillisecond;
                        break;
                    case 24:
                        mOneCellMinute = 120 * 60 * 1000;
                        mOneCellMinuteToPx = (60 * 60 * 1000) / mOnePxToMillisecond * 2;
                        break;
                }

                // Recenters on the previously shown time under the new scale. goTimeMove also
                // posts a refresh, so another onDraw follows.
                if (mIsScaleBitmap) goTimeMove(mVisTime);

                // Each bitmap is recycled before its replacement is made, which releases its pixel
                // memory right away. ARGB_4444 uses half the bytes per pixel of ARGB_8888.
                mMovingCanvas_01 = null;
                if (mMovingBitmap_01 != null) {
                    mMovingBitmap_01.recycle();
                    mMovingBitmap_01 = null;
                }
                // Three widths wide: the middle third is on screen, so a drag of up to one width
                // either way still shows painted content.
                mMovingBitmap_01 = Bitmap.createBitmap(mLastBitmapCreateWidth * 3, mLastBitmapCreateHeight, Bitmap.Config.ARGB_4444);
                mMovingCanvas_01 = new Canvas(mMovingBitmap_01);

                mNotMovingCanvas_02 = null;
                if (mNotMovingBitmap_02 != null) {
                    mNotMovingBitmap_02.recycle();
                    mNotMovingBitmap_02 = null;
                }
                mNotMovingBitmap_02 = Bitmap.createBitmap(mLastBitmapCreateWidth, mLastBitmapCreateHeight, Bitmap.Config.ARGB_4444);
                mNotMovingCanvas_02 = new Canvas(mNotMovingBitmap_02);

                mMovingCanvas_03 = null;
                if (mMovingBitmap_03 != null) {
                    mMovingBitmap_03.recycle();
                    mMovingBitmap_03 = null;
                }
                mMovingBitmap_03 = Bitmap.createBitmap(mLastBitmapCreateWidth * 3, mLastBitmapCreateHeight, Bitmap.Config.ARGB_4444);
                mMovingCanvas_03 = new Canvas(mMovingBitmap_03);

                mNotMovingCanvas_04 = null;
                if (mNotMovingBitmap_04 != null) {
                    mNotMovingBitmap_04.recycle();
                    mNotMovingBitmap_04 = null;
                }
                mNotMovingBitmap_04 = Bitmap.createBitmap(mLastBitmapCreateWidth, mLastBitmapCreateHeight, Bitmap.Config.ARGB_4444);
                mNotMovingCanvas_04 = new Canvas(mNotMovingBitmap_04);

                mNotMovingCanvas_05 = null;
                if (mNotMovingBitmap_05 != null) {
                    mNotMovingBitmap_05.recycle();
                    mNotMovingBitmap_05 = null;
                }
                mNotMovingBitmap_05 = Bitmap.createBitmap(mLastBitmapCreateWidth, mLastBitmapCreateHeight, Bitmap.Config.ARGB_4444);
                mNotMovingCanvas_05 = new Canvas(mNotMovingBitmap_05);

                // The fixed layers depend only on size, maxima and targets, so they are painted
                // here rather than every frame.
                mNotMovingBitmap_02.eraseColor(0);
                onDrawNotMoving_02(mNotMovingCanvas_02);

                mNotMovingBitmap_04.eraseColor(0);
                onDrawNotMoving_04(mNotMovingCanvas_04);

                mIsRedrawNotMovingBitmap = false;
                mIsScaleBitmap = false;
            }

            // Repainted on every frame outside a drag, so new data and the moved window appear.
            mMovingBitmap_01.eraseColor(0);
            onDrawMoving_01(mMovingCanvas_01);

            mMovingBitmap_03.eraseColor(0);
            onDrawMoving_03(mMovingCanvas_03);
        }

        // Painted even during a drag, because the shown time follows the finger.
        mNotMovingBitmap_05.eraseColor(0);
        onDrawNotMoving_05(mNotMovingCanvas_05);

        // Offset by minus one width so the middle third is visible; the drag offset slides the
        // image live until the finger lifts. Layers are composited in number order, so the fixed
        // layers cover the moving ones.
        canvas.drawBitmap(mMovingBitmap_01, -mLastBitmapCreateWidth + (mIsTimeChangeClick ? 0f : mTouchMoveX), 0f, mDrawPaint);

        canvas.drawBitmap(mNotMovingBitmap_02, 0f, 0f, mDrawPaint);

        canvas.drawBitmap(mMovingBitmap_03, -mLastBitmapCreateWidth + (mIsTimeChangeClick ? 0f : mTouchMoveX), 0f, mDrawPaint);

        canvas.drawBitmap(mNotMovingBitmap_04, 0f, 0f, mDrawPaint);

        canvas.drawBitmap(mNotMovingBitmap_05, 0f, 0f, mDrawPaint);
    }

    /**
     * Paints the time bar background, one tick per cell with hour labels, a vertical grid line
     * below each tick, and horizontal grid lines per label step.
     */
    private void onDrawMoving_01(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFC6CCD6);
        canvas.drawRect(getRect(0, 0, mLastBitmapCreateWidth * 3, SIZE_TIME_HEIGHT), mPaint);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0x7F000000);
        mPaint.setAlpha(127);
        mPaint2.reset();
        mPaint2.setAntiAlias(true);
        mPaint2.setColor(0x4C000000);
        mPaint2.setAlpha(76);

        // first cell boundary at or after the bitmap start
        long vnCellTime = mBitmapStartTime;
        // Rounds up to the next multiple of the cell length in epoch milliseconds; with 900,000 ms
        // cells, a start of 1,000,000 becomes 1,800,000.
        if (vnCellTime % mOneCellMinute != 0L)
            vnCellTime += mOneCellMinute - (vnCellTime % mOneCellMinute);

        int vnTimebarCenterY = SIZE_TIME_HEIGHT / 2;
        int vnTimeTextWidth = 0;
        int vnTimeTextHeight = 0;

        String vTimebarStr = getTimebarTimeStr(vnCellTime);
        mTimebarTextPaint.getTextBounds(vTimebarStr,
                0,
                vTimebarStr.length(),
                getRect(0, 0, 0, 0));
        vnTimeTextWidth = mRect.right - mRect.left;
        vnTimeTextHeight = mRect.bottom - mRect.top;

        // i is the boundary's x in bitmap pixels. It steps by mOneCellMinuteToPx while the time
        // steps by mOneCellMinute, both integers.
        for (int i = (int) ((vnCellTime - mBitmapStartTime) / mOnePxToMillisecond), j = mLastBitmapCreateWidth * 3, k = mOneCellMinuteToPx;
             i < j;
             i += k, vnCellTime += mOneCellMinute) {
            // Ticks on a half-hour boundary are long and the others short; at scales 12 and 24
            // every tick is long.
            if (vnCellTime % (30 * 60 * 1000) == 0L)
                canvas.drawRect(getRect(i - SIZE_ONEPX,
                        SIZE_TIME_HEIGHT - SIZE_TIME_LONG_BAR_HEIGHT,
                        i + SIZE_ONEPX,
                        SIZE_TIME_HEIGHT),
                        mPaint);
            else
                canvas.drawRect(getRect(i - SIZE_ONEPX,
                        SIZE_TIME_HEIGHT - SIZE_TIME_BAR_HEIGHT,
                        i + SIZE_ONEPX,
                        SIZE_TIME_HEIGHT),
                        mPaint);

            vTimebarStr = getTimebarTimeStr(vnCellTime);

            // Only whole hours get a label, since getTimebarTimeStr returns an empty string
            // otherwise. The label is centered on the tick and vertically within the bar.
            if (vTimebarStr != null && !vTimebarStr.equals("")) {
                mTimebarTextPaint.getTextBounds(vTimebarStr,
                        0,
                        vTimebarStr.length(),
                        getRect(0, 0, 0, 0));

                vnTimeTextWidth = mRect.right - mRect.left;
                vnTimeTextHeight = mRect.bottom - mRect.top;

                canvas.drawText(vTimebarStr,
                        (i - (vnTimeTextWidth / 2)),
                        vnTimebarCenterY + (vnTimeTextHeight / 2),
                        mTimebarTextPaint);
            }

            // Vertical grid line from the grid top down to the bottom margin.
            canvas.drawRect(getRect(i - SIZE_ONEPX,
                    SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN,
                    i + SIZE_ONEPX,
                    mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN),
                    mPaint2);
        }

        int vnGridStartY = SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN;
        int vnGridEndY = mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN;
        // Pixels per ONE_XLABEL_VALUE step. With height 1500 and the default sizes, the grid is
        // 1500 - 335 = 1165 px, and at a maximum of 280 each of the 7 steps is about 166.4 px.
        float vnXlabelPxValue = (float) (mLastBitmapCreateHeight - (SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN + SIZE_BOTTOM_MARGIN)) / (float) (mMaxXlabel / ONE_XLABEL_VALUE);
        float vnGridLineY = vnGridStartY;
        for (; vnGridLineY <= vnGridEndY; vnGridLineY += vnXlabelPxValue)
            canvas.drawRect(getRectF(0, vnGridLineY - SIZE_ONEPX, mLastBitmapCreateHeight * 3, vnGridLineY + SIZE_ONEPX), mPaint2);
        canvas.drawRect(getRectF(0, vnGridLineY - SIZE_ONEPX, mLastBitmapCreateHeight * 3, vnGridLineY + SIZE_ONEPX), mPaint2);
    }

    /**
     * Lays out the legend row in two passes: it first sums icon, gap and text widths to center the
     * row, then draws each icon with its text. It finishes with the target band.
     */
    private void onDrawNotMoving_02(Canvas canvas) {
        int vnLegendBolusTextWidth = 0;
        int vnLegendBolusTextHeight = 0;
        int vnLegendCarbsTextWidth = 0;
        int vnLegendCarbsTextHeight = 0;
        int vnLegendBasalTextWidth = 0;
        int vnLegendBasalTextHeight = 0;
        int vnLegendCgmTextWidth = 0;
        int vnLegendCgmTextHeight = 0;
        int vnLegendBgTextWidth = 0;
        int vnLegendBgTextHeight = 0;

        int vnLegendTextAllSizeWidth = 0;

        mLegendTextPaint.getTextBounds(mLegendBolusText,
                0,
                mLegendBolusText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBolusTextWidth = mRect.right - mRect.left;
        vnLegendBolusTextHeight = mRect.bottom - mRect.top;

        // The first pass adds each icon width, its gap, the text width and the item gap in turn.
        vnLegendTextAllSizeWidth += SIZE_LEGEND_IMG_BOLUS_WIDTH + 0 + SIZE_LEGEND_BOLUS_CARBS_MARGIN; // bolus img w

        vnLegendTextAllSizeWidth += vnLegendBolusTextWidth + SIZE_LEGEND_ITEM_MARGIN; // carbs img
        vnLegendTextAllSizeWidth += SIZE_LEGEND_IMG_CARBS_WIDTH + SIZE_LEGEND_BOLUS_CARBS_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendCarbsText,
                0,
                mLegendCarbsText.length(),
                getRect(0, 0, 0, 0));

        vnLegendCarbsTextWidth = mRect.right - mRect.left;
        vnLegendCarbsTextHeight = mRect.bottom - mRect.top;

        vnLegendTextAllSizeWidth += vnLegendCarbsTextWidth + SIZE_LEGEND_ITEM_MARGIN; // basal img
        vnLegendTextAllSizeWidth += SIZE_LEGEND_IMG_BASAL_WIDTH + SIZE_LEGEND_BASAL_CGM_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendBasalText,
                0,
                mLegendBasalText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBasalTextWidth = mRect.right - mRect.left;
        vnLegendBasalTextHeight = mRect.bottom - mRect.top;

        vnLegendTextAllSizeWidth += vnLegendBasalTextWidth + SIZE_LEGEND_ITEM_MARGIN; // cgm img
        vnLegendTextAllSizeWidth += SIZE_LEGEND_IMG_CGM_WIDTH + SIZE_LEGEND_BG_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendCgmText,
                0,
                mLegendCgmText.length(),
                getRect(0, 0, 0, 0));

        vnLegendCgmTextWidth = mRect.right - mRect.left;
        vnLegendCgmTextHeight = mRect.bottom - mRect.top;

        vnLegendTextAllSizeWidth += vnLegendCgmTextWidth + SIZE_LEGEND_ITEM_MARGIN; // bg img
        vnLegendTextAllSizeWidth += SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT + SIZE_LEGEND_BG_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendBgText,
                0,
                mLegendBgText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBgTextWidth = mRect.right - mRect.left;
        vnLegendBgTextHeight = mRect.bottom - mRect.top;

        vnLegendTextAllSizeWidth += vnLegendBgTextWidth;

        // Centers the row; if the row is wider than the view, the start goes negative and both
        // ends are clipped.
        int vnLegendStartX = (mLastBitmapCreateWidth - vnLegendTextAllSizeWidth) / 2;
        int vnLegendY = mLastBitmapCreateHeight - SIZE_LEGEND_CENTER_BOTTOM_MARGIN;

        // Icons are vertically centered on vnLegendY; drawBitmap with a null source rect scales
        // the whole icon into the destination.
        mRect = getRect(vnLegendStartX,
                vnLegendY - (SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT / 2),
                vnLegendStartX + SIZE_LEGEND_IMG_BOLUS_WIDTH,
                vnLegendY + (SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT / 2));
        canvas.drawBitmap(mLegendImgBolus, null, mRect, mDrawPaint);

        vnLegendStartX += SIZE_LEGEND_IMG_BOLUS_WIDTH + SIZE_LEGEND_BOLUS_CARBS_MARGIN;

        // Measuring again overwrites mRect, which is harmless here because the icon has already
        // been drawn with it.
        mLegendTextPaint.getTextBounds(mLegendBolusText,
                0,
                mLegendBolusText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBolusTextWidth = mRect.right - mRect.left;
        vnLegendBolusTextHeight = mRect.bottom - mRect.top;

        // Baseline at the center plus half the text height, so the text sits centered on the row.
        canvas.drawText(mLegendBolusText,
                vnLegendStartX,
                vnLegendY + (vnLegendBolusTextHeight / 2),
                mLegendTextPaint);

        vnLegendStartX += vnLegendBolusTextWidth + SIZE_LEGEND_ITEM_MARGIN;

        mRect = getRect(vnLegendStartX,
                vnLegendY - (SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT / 2),
                vnLegendStartX + SIZE_LEGEND_IMG_CARBS_WIDTH,
                vnLegendY + (SIZE_LEGEND_IMG_BOLUS_CARBS_HEIGHT / 2));
        canvas.drawBitmap(mLegendImgCarbs, null, mRect, mDrawPaint);

        vnLegendStartX += SIZE_LEGEND_IMG_CARBS_WIDTH + SIZE_LEGEND_BOLUS_CARBS_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendCarbsText,
                0,
                mLegendCarbsText.length(),
                getRect(0, 0, 0, 0));

        vnLegendCarbsTextWidth = mRect.right - mRect.left;
        vnLegendCarbsTextHeight = mRect.bottom - mRect.top;

        canvas.drawText(mLegendCarbsText,
                vnLegendStartX,
                vnLegendY + (vnLegendCarbsTextHeight / 2),
                mLegendTextPaint);

        vnLegendStartX += vnLegendCarbsTextWidth + SIZE_LEGEND_ITEM_MARGIN;

        mRect = getRect(vnLegendStartX,
                vnLegendY - (SIZE_LEGEND_IMG_BASAL_HEIGHT / 2),
                vnLegendStartX + SIZE_LEGEND_IMG_BASAL_WIDTH,
                vnLegendY + (SIZE_LEGEND_IMG_BASAL_HEIGHT / 2));
        canvas.drawBitmap(mLegendImgBasal, null, mRect, mDrawPaint);

        vnLegendStartX += SIZE_LEGEND_IMG_BASAL_WIDTH + SIZE_LEGEND_BASAL_CGM_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendBasalText,
                0,
                mLegendBasalText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBasalTextWidth = mRect.right - mRect.left;
        vnLegendBasalTextHeight = mRect.bottom - mRect.top;

        canvas.drawText(mLegendBasalText,
                vnLegendStartX,
                vnLegendY + (vnLegendBasalTextHeight / 2),
                mLegendTextPaint);

        vnLegendStartX += vnLegendBasalTextWidth + SIZE_LEGEND_ITEM_MARGIN;

        mRect = getRect(vnLegendStartX,
                vnLegendY - (SIZE_LEGEND_IMG_CGM_HEIGHT / 2),
                vnLegendStartX + SIZE_LEGEND_IMG_CGM_WIDTH,
                vnLegendY + (SIZE_LEGEND_IMG_CGM_HEIGHT / 2));
        canvas.drawBitmap(mLegendImgCgm, null, mRect, mDrawPaint);

        vnLegendStartX += SIZE_LEGEND_IMG_CGM_WIDTH + SIZE_LEGEND_BASAL_CGM_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendCgmText,
                0,
                mLegendCgmText.length(),
                getRect(0, 0, 0, 0));

        vnLegendCgmTextWidth = mRect.right - mRect.left;
        vnLegendCgmTextHeight = mRect.bottom - mRect.top;

        canvas.drawText(mLegendCgmText,
                vnLegendStartX,
                vnLegendY + (vnLegendCgmTextHeight / 2),
                mLegendTextPaint);

        vnLegendStartX += vnLegendCgmTextWidth + SIZE_LEGEND_ITEM_MARGIN;

        mRect = getRect(vnLegendStartX,
                vnLegendY - (SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT / 2),
                vnLegendStartX + SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT,
                vnLegendY + (SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT / 2));
        canvas.drawBitmap(mLegendImgBg, null, mRect, mDrawPaint);

        vnLegendStartX += SIZE_LEGEND_IMG_BG_WIDTH_HEIGHT + SIZE_LEGEND_BG_MARGIN;

        mLegendTextPaint.getTextBounds(mLegendBgText,
                0,
                mLegendBgText.length(),
                getRect(0, 0, 0, 0));

        vnLegendBgTextWidth = mRect.right - mRect.left;
        vnLegendBgTextHeight = mRect.bottom - mRect.top;

        canvas.drawText(mLegendBgText,
                vnLegendStartX,
                vnLegendY + (vnLegendBgTextHeight / 2),
                mLegendTextPaint);

        int vnGridStartY = SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN;
        int vnGridEndY = mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN;
        // Same step height as the grid lines in onDrawMoving_01, so the band lines up with them.
        float vnXlabelValue = (float) (vnGridEndY - vnGridStartY) / (float) (mMaxXlabel / ONE_XLABEL_VALUE);

        // target range band, drawn once both target values have been located
        float vnTargetStartValue = 0f;
        float vnTargetEndValue = 0f;
        // Walks label steps upward, with kk as the step index; a target in step kk sits kk steps
        // plus its remainder fraction above the bottom. For example, low 80 is exactly 2 steps up,
        // and high 180 is 4 steps plus 20/40, so 4.5 steps. Once both are found (k reaches 2,
        // possibly in one step), the band is drawn once and the loop stops. A target at or above
        // mMaxXlabel means no band is drawn.
        for (int i = 0, j = mMaxXlabel, k = 0, kk = 0; i < j; i += ONE_XLABEL_VALUE, ++kk) {
            if (i <= mTargetLow && mTargetLow < i + ONE_XLABEL_VALUE) {
                vnTargetEndValue = vnGridEndY - (vnXlabelValue * kk + ((mTargetLow % ONE_XLABEL_VALUE) / (float) ONE_XLABEL_VALUE) * vnXlabelValue);
                ++k;
            }

            if (i <= mTargetHigh && mTargetHigh < i + ONE_XLABEL_VALUE) {
                vnTargetStartValue = vnGridEndY - (vnXlabelValue * kk + ((mTargetHigh % ONE_XLABEL_VALUE) / (float) ONE_XLABEL_VALUE) * vnXlabelValue);
                ++k;
            }

            if (k < 2) continue;

            mPaint.reset();
            mPaint.setAntiAlias(true);

            // Very faint fill (alpha 8) between the two targets, starting right of the label
            // column.
            mPaint.setColor(0x08007800);
            mPaint.setAlpha(8);
            canvas.drawRect(getRectF(SIZE_XLABEL_RECT_WIDTH + SIZE_TARGET_CIRCLE_RADIUS, vnTargetStartValue, mLastBitmapCreateHeight, vnTargetEndValue), mPaint);

            mPaint.reset();
            mPaint.setAntiAlias(true);

            // Opaque lines at both targets, each with a dot at its left end.
            mPaint.setColor(0xFFF51D00);
            mPaint.setAlpha(255);

            canvas.drawRect(getRectF(SIZE_XLABEL_RECT_WIDTH + SIZE_TARGET_CIRCLE_RADIUS, (vnTargetEndValue - SIZE_ONEPX), mLastBitmapCreateHeight, (vnTargetEndValue + SIZE_ONEPX)), mPaint);
            canvas.drawCircle(SIZE_XLABEL_RECT_WIDTH + SIZE_TARGET_CIRCLE_RADIUS, (vnTargetEndValue - SIZE_ONEPX), SIZE_TARGET_CIRCLE_RADIUS, mPaint);

            canvas.drawRect(getRectF(SIZE_XLABEL_RECT_WIDTH + SIZE_TARGET_CIRCLE_RADIUS, (vnTargetStartValue - SIZE_ONEPX), mLastBitmapCreateHeight, (vnTargetStartValue + SIZE_ONEPX)), mPaint);
            canvas.drawCircle(SIZE_XLABEL_RECT_WIDTH + SIZE_TARGET_CIRCLE_RADIUS, (vnTargetStartValue - SIZE_ONEPX), SIZE_TARGET_CIRCLE_RADIUS, mPaint);

            break;
        }
    }

    /**
     * Maps each local hour start to the basal entry that falls in that hour, for entries from one
     * hour before the window start to the window end. The list is sorted ascending, so the last
     * entry in an hour wins.
     */
    private HashMap<Long, BasalData> getBasalHourDisData() {
        HashMap<Long, BasalData> vList = new HashMap<Long, BasalData>();

        long vnStartTime = mBitmapStartTime - (60 * 60 * 1000);
        long vnEndTime = mBitmapStartTime + (mScaleTime * 3 * 3600000);
        Calendar vCal = Calendar.getInstance();

        // key each basal entry by the start of its hour
        for (int i = 0, j = mBasalDataList.size(); i < j; ++i) {
            BasalData vBasalData = mBasalDataList.get(i);
            long vnTime = vBasalData.getTime();
            // The extra hour before the start lets the partly visible first hour find its entry.
            if (vnStartTime > vnTime || vnEndTime <= vnTime) continue;
            vCal.setTimeInMillis(vnTime);
            vCal.set(Calendar.MINUTE, 0);
            vCal.set(Calendar.SECOND, 0);
            vCal.set(Calendar.MILLISECOND, 0);
            vList.put(vCal.getTimeInMillis(), vBasalData);
        }

        return vList;
    }

    /**
     * Estimates the reading value at pnTime from the nearest reading within 10 minutes before it
     * and the nearest at or after it. Both lists are searched with one shared pair of windows, so
     * a closer entry from the second list replaces one from the first. The result places bolus
     * drops.
     */
    private int getTimeToGlucoseData(long pnTime) {
        int vnValue = 0;
        long vnValueBeforeTime = pnTime - (10 * 60 * 1000);
        long vnValueNextTime = pnTime + (10 * 60 * 1000);
        int vnValueBeforeValue = 0;
        int vnValueNextValue = 0;
        long vnTargetTime = 0L;

        for (int i = 0, j = mCGMDataList.size(); i < j; ++i) {
            GlucoseData vGlucoseData = mCGMDataList.get(i);
            vnTargetTime = vGlucoseData.getTime();
            // Before side: strictly earlier than pnTime and later than the best so far; the
            // starting bound excludes anything older than 10 minutes.
            if (vnTargetTime < pnTime) {
                if (vnValueBeforeTime < vnTargetTime) {
                    vnValueBeforeValue = vGlucoseData.getValue();
                    vnValueBeforeTime = vnTargetTime;
                }
            } else if (vnValueNextTime > vnTargetTime) {
                vnValueNextValue = vGlucoseData.getValue();
                vnValueNextTime = vnTargetTime;
            }
        }

        for (int i = 0, j = mBGDataList.size(); i < j; ++i) {
            GlucoseData vGlucoseData = mBGDataList.get(i);
            vnTargetTime = vGlucoseData.getTime();
            if (vnTargetTime < pnTime) {
                if (vnValueBeforeTime < vnTargetTime) {
                    vnValueBeforeValue = vGlucoseData.getValue();
                    vnValueBeforeTime = vnTargetTime;
                }
            } else if (vnValueNextTime > vnTargetTime) {
                vnValueNextValue = vGlucoseData.getValue();
                vnValueNextTime = vnTargetTime;
            }
        }

        // linear interpolation between the nearest values within 10 minutes
        if (vnValueBeforeValue != 0 && vnValueNextValue != 0) {
            // 100 at 5 minutes before and 130 at 5 minutes after give 100 + 30 * 5/10 = 115. A
            // value of zero counts as no reading.
            float vnBeforeValue = vnValueBeforeValue;
            long vnBeforeTime = vnValueBeforeTime;
            vnValue = (int) (vnBeforeValue + (vnValueNextValue - vnBeforeValue) * (pnTime - vnBeforeTime) / (vnValueNextTime - vnBeforeTime));
        } else if (vnValueBeforeValue != 0)
            vnValue = vnValueBeforeValue;
        else if (vnValueNextValue != 0)
            vnValue = vnValueNextValue;

        // With no reading nearby, the drop is placed at level 120.
        if (vnValue == 0) vnValue = 120;

        return vnValue;
    }

    /**
     * Paints the basal band hour by hour, then CGM dots, BG dots and bolus drops with their
     * labels. For a pending tap it also finds the hit item and reports it. Everything is
     * positioned in triple-width bitmap pixels measured from mBitmapStartTime.
     */
    private void onDrawMoving_03(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);

        mPaint.setColor(0xFF00A0E9);
        mPaint.setAlpha(255);

        mPaint2.reset();
        mPaint2.setAntiAlias(true);

        mPaint2.setColor(0x4D00A0E9);
        mPaint2.setAlpha(77);

        mPaint3.reset();
        mPaint3.setAntiAlias(true);

        mPaint3.setColor(0x99C6CCD6);
        mPaint3.setAlpha(153);

        HashMap<Long, BasalData> vNewBasalDataList = getBasalHourDisData();

        // Runs one hour past the window end so the last partial hour is covered.
        long vnEndTime = mBitmapStartTime + (mScaleTime * 3 * 3600000L) + 3600000L;

        // Height of the basal band at mMaxBasalValue, about 24% of the grid height.
        float vnXlabelPxValue = (float) (mLastBitmapCreateHeight - (SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN + SIZE_BOTTOM_MARGIN)) * SIZE_BASAL_HEIGHT_SIZE_CON;

        int vnBasalBottomY = mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN;

        // Iteration starts at the local hour containing the window start, matching the keys built
        // by getBasalHourDisData.
        Calendar vCal = Calendar.getInstance();
        vCal.setTimeInMillis(mBitmapStartTime);
        vCal.set(Calendar.MINUTE, 0);
        vCal.set(Calendar.SECOND, 0);
        vCal.set(Calendar.MILLISECOND, 0);

        // Previous hour's level, used to draw the vertical step between adjacent hours; it is zero
        // after an hour with no entry.
        int vnBeforeBasalValue = 0;

        // basal is drawn hour by hour; temporary basal segments are scaled by their ratio
        for (; vCal.getTimeInMillis() < vnEndTime; vCal.add(Calendar.HOUR_OF_DAY, 1)) {
            long vnBasalHourTime = vCal.getTimeInMillis();
            // The first hour is clipped to the window start for x placement.
            if (vnBasalHourTime < mBitmapStartTime) vnBasalHourTime = mBitmapStartTime;
            long vnHourEndTime = vCal.getTimeInMillis() + (60 * 60 * 1000);

            // Hour start and end in bitmap px: elapsed time over the triple-width span, times the
            // triple width, then clamped to the bitmap's bounds.
            float vnBasalDrawStartX = ((float) (vnBasalHourTime - mBitmapStartTime) / (float) (mScaleTime * 3 * 3600000)) * (float) (mLastBitmapCreateWidth * 3);
            float vnBasalDrawEndX = ((float) (mLastBitmapCreateWidth * 3) * ((float) (vnHourEndTime - mBitmapStartTime) / (float) (mScaleTime * 3 * 3600000)));

            if (vnBasalDrawStartX < 0f) vnBasalDrawStartX = 0f;
            if (vnBasalDrawEndX > mLastBitmapCreateWidth * 3) vnBasalDrawEndX = mLastBitmapCreateWidth * 3;

            if (vNewBasalDataList.containsKey(vCal.getTimeInMillis())) {
                BasalData vBasalData = vNewBasalDataList.get(vCal.getTimeInMillis());

                int vnBasalValue = vBasalData.getValue();

                ArrayList<BasalData.TemporaryBasalData> vBasalTemporaryBasalList = vBasalData.getTemporaryBasalList();

                float vnBasalBottomPy = vnBasalBottomY;
                // Where the previous hour ended, so the step connector starts there.
                float vnLastDrawPy = vnBasalBottomPy - (float) vnBeforeBasalValue / mMaxBasalValue * vnXlabelPxValue;

                // With temporary segments, the hour's value is treated as the time-weighted
                // result. The first pass averages the ratios, the base level is the value divided
                // by that average, and each segment is drawn at its ratio of the base.
                if (vBasalTemporaryBasalList != null && vBasalTemporaryBasalList.size() > 0) {
                    float vnTBSumHour = 0f;
                    float vnTBPxValueRatio = 0f;
                    for (int i = 0, j = vBasalTemporaryBasalList.size(); i < j; ++i) {
                        BasalData.TemporaryBasalData vTmpTemporaryBasalData = vBasalTemporaryBasalList.get(i);
                        long vnTemporaryBasalOnTime = vTmpTemporaryBasalData.getOnTime();
                        long vnTemporaryBasalOffTime = vTmpTemporaryBasalData.getOffTime();
                        int vnTemporaryBasalRatio = vTmpTemporaryBasalData.getRatio();

                        // The weighting uses the full local hour, not the hour clipped to the
                        // window start.
                        if (vnTemporaryBasalOnTime < vCal.getTimeInMillis())
                            vnTemporaryBasalOnTime = vCal.getTimeInMillis();
                        if (vnTemporaryBasalOffTime > vnHourEndTime)
                            vnTemporaryBasalOffTime = vnHourEndTime;

                        // A reversed pair after clipping is swapped, so the duration is never
                        // negative.
                        if (vnTemporaryBasalOnTime > vnTemporaryBasalOffTime) {
                            long tmpTime = vnTemporaryBasalOffTime;
                            vnTemporaryBasalOffTime = vnTemporaryBasalOnTime;
                            vnTemporaryBasalOnTime = tmpTime;
                        }

                        float vnTBHour = ((float) (vnTemporaryBasalOffTime - vnTemporaryBasalOnTime)) / 3.6E06f;
                        vnTBSumHour += vnTBHour;
                        // hours / 0.01 * ratio / 100 equals hours times ratio. After the rest of
                        // the hour is added, this is the time-weighted average ratio in percent.
                        vnTBPxValueRatio += vnTBHour / 0.01f * vnTemporaryBasalRatio / 100.0f;
                    }

                    // remaining part of the hour runs at 100%
                    float vnTBRestHour = 1.0f - vnTBSumHour;
                    // The part of the hour without a segment counts at 100%.
                    if (vnTBRestHour != 0f)
                        vnTBPxValueRatio += vnTBRestHour / 0.01f * 100.0f / 100.0f;

                    // A value of 100 with 150% for 30 minutes averages 0.5*150 + 0.5*100 = 125.
                    // The base is then (int)(100 / 1.25) = 80, and the segment is drawn at 120.
                    float vnTBBasalValue = (int) (vnBasalValue / (vnTBPxValueRatio / 100.0f));
                    float vnBasalStartY = vnBasalBottomPy - vnTBBasalValue / mMaxBasalValue * vnXlabelPxValue;

                    // Tracks the latest segment end; if it stops short of the hour end, the rest
                    // is drawn at the base level afterwards.
                    long vnTBSumTime = vnBasalHourTime;
                    // Right edge of what is already drawn in this hour.
                    float vnTemporaryBasalLastX = vnBasalDrawStartX;

                    for (int i = 0, j = vBasalTemporaryBasalList.size(); i < j; ++i) {
                        BasalData.TemporaryBasalData vTmpTemporaryBasalData = vBasalTemporaryBasalList.get(i);
                        long vnTemporaryBasalOnTime = vTmpTemporaryBasalData.getOnTime();
                        long vnTemporaryBasalOffTime = vTmpTemporaryBasalData.getOffTime();
                        int vnTemporaryBasalRatio = vTmpTemporaryBasalData.getRatio();

                        // A segment's height is its ratio of the base value, truncated to an int
                        // before scaling.
                        float vnTemporaryBasalStartY = vnBasalBottomPy - (float) (int) (vnTemporaryBasalRatio / 100.0f * vnTBBasalValue) / mMaxBasalValue * vnXlabelPxValue;

                        // This pass clips to vnBasalHourTime, the hour start already clipped to
                        // the window start.
                        if (vnTemporaryBasalOnTime < vnBasalHourTime) vnTemporaryBasalOnTime = vnBasalHourTime;
                        if (vnTemporaryBasalOffTime > vnHourEndTime) vnTemporaryBasalOffTime = vnHourEndTime;

                        if (vnTemporaryBasalOnTime > vnTemporaryBasalOffTime) {
                            long tmpTime = vnTemporaryBasalOnTime;
                            vnTemporaryBasalOnTime = vnTemporaryBasalOffTime;
                            vnTemporaryBasalOffTime = tmpTime;
                        }

                        if (vnTBSumTime < vnTemporaryBasalOffTime) vnTBSumTime = vnTemporaryBasalOffTime;

                        float vnBasalDrawWidth = vnBasalDrawEndX - vnBasalDrawStartX;
                        float vnBasalHourStart = vnBasalHourTime;
                        float vnBasalHourLength = vnHourEndTime - vnBasalHourStart;
                        // Times map linearly into the hour's drawn span.
                        float vnTemporaryBasalDrawStartX = vnBasalDrawStartX + (vnTemporaryBasalOnTime - vnBasalHourStart) / vnBasalHourLength * vnBasalDrawWidth;
                        float vnTemporaryBasalDrawEndX = vnBasalDrawStartX + vnBasalDrawWidth * ((vnTemporaryBasalOffTime - vnBasalHourStart) / vnBasalHourLength);

                        // Clamping to the last drawn x and to the hour end keeps segments from
                        // overlapping or running past the hour.
                        if (vnTemporaryBasalDrawStartX < vnTemporaryBasalLastX)
                            vnTemporaryBasalDrawStartX = vnTemporaryBasalLastX;
                        if (vnTemporaryBasalDrawEndX < vnTemporaryBasalLastX)
                            vnTemporaryBasalDrawEndX = vnTemporaryBasalLastX;
                        if (vnTemporaryBasalDrawStartX > vnBasalDrawEndX)
                            vnTemporaryBasalDrawStartX = vnBasalDrawEndX;
                        if (vnTemporaryBasalDrawEndX > vnBasalDrawEndX)
                            vnTemporaryBasalDrawEndX = vnBasalDrawEndX;

                        // Segments that end up zero-width after clamping are not drawn.
                        if (vnTemporaryBasalDrawStartX != vnTemporaryBasalDrawEndX) {
                            if (vnTemporaryBasalDrawStartX > vnTemporaryBasalDrawEndX) {
                                float tmpPx = vnTemporaryBasalDrawEndX;
                                vnTemporaryBasalDrawEndX = vnTemporaryBasalDrawStartX;
                                vnTemporaryBasalDrawStartX = tmpPx;
                            }

                            // A gap before this segment is filled at the base level with a step
                            // connector, a translucent fill and a one-pixel line at that level.
                            if (vnTemporaryBasalLastX != vnTemporaryBasalDrawStartX) {
                                if (vnLastDrawPy != vnBasalStartY) {
                                    canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnLastDrawPy, vnTemporaryBasalLastX + 1f, vnBasalStartY),
                                            mPaint);
                                }

                                canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnBasalStartY + 1f, vnTemporaryBasalDrawStartX, vnBasalBottomPy),
                                        mPaint2);

                                canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnBasalStartY + 1f, vnTemporaryBasalDrawStartX, vnBasalStartY),
                                        mPaint);

                                vnLastDrawPy = vnBasalStartY;
                            }

                            // Step from the current level to the segment's level.
                            if (vnLastDrawPy != vnTemporaryBasalStartY) {
                                canvas.drawRect(getRectF(vnTemporaryBasalDrawStartX, vnLastDrawPy, vnTemporaryBasalDrawStartX + 1f, vnTemporaryBasalStartY),
                                        mPaint);
                            }

                            canvas.drawRect(getRectF(vnTemporaryBasalDrawStartX, vnTemporaryBasalStartY + 1f, vnTemporaryBasalDrawEndX, vnBasalBottomPy),
                                    mPaint2);

                            // Gray wash over the segment: above 100% it covers the whole raised
                            // block, otherwise the area from the base level down.
                            if (vnTemporaryBasalRatio > 100) {
                                canvas.drawRect(getRectF(vnTemporaryBasalDrawStartX, vnTemporaryBasalStartY + 1f, vnTemporaryBasalDrawEndX, vnBasalBottomPy),
                                        mPaint3);
                            } else {
                                canvas.drawRect(getRectF(vnTemporaryBasalDrawStartX, vnBasalStartY + 1f, vnTemporaryBasalDrawEndX, vnBasalBottomPy),
                                        mPaint3);
                            }

                            canvas.drawRect(getRectF(vnTemporaryBasalDrawStartX, vnTemporaryBasalStartY + 1f, vnTemporaryBasalDrawEndX, vnTemporaryBasalStartY),
                                    mPaint);

                            // Ratio labels appear only at the 3-hour scale. The label shows the
                            // change from 100, so 150 reads 50% and 80 reads -20%, centered in the
                            // segment at half the band height.
                            if (mScaleTime <= 3) {
                                String vTempBasalTBBasalRatioText = (vnTemporaryBasalRatio - 100) + "%";
                                mBasalTBRatioTextPaint.getTextBounds(vTempBasalTBBasalRatioText,
                                        0,
                                        vTempBasalTBBasalRatioText.length(),
                                        getRect(0, 0, 0, 0));
                                canvas.drawText(vTempBasalTBBasalRatioText,
                                        vnTemporaryBasalDrawStartX + (((vnTemporaryBasalDrawEndX - vnTemporaryBasalDrawStartX) - (mRect.right - mRect.left)) / 2f),
                                        vnBasalBottomPy - ((vnXlabelPxValue / 2f) + SIZE_BASAL_TB_RATIO_BOTTOM_MARGIN),
                                        mBasalTBRatioTextPaint);
                            }

                            // The next segment starts from this level and x.
                            vnLastDrawPy = vnTemporaryBasalStartY;
                            vnTemporaryBasalLastX = vnTemporaryBasalDrawEndX;
                        }
                    }

                    // The tail of the hour after the last segment runs at the base level.
                    if (vnTBSumTime != vnHourEndTime) {
                        if (vnLastDrawPy != vnBasalStartY) {
                            canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnLastDrawPy, vnTemporaryBasalLastX + 1f, vnBasalStartY),
                                    mPaint);
                        }

                        canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnBasalStartY + 1f, vnBasalDrawEndX, vnBasalBottomPy),
                                mPaint2);

                        canvas.drawRect(getRectF(vnTemporaryBasalLastX, vnBasalStartY + 1f, vnBasalDrawEndX, vnBasalStartY),
                                mPaint);
                    }

                    // dotted line at the base basal level
                    float vnBasalLineDrawStartX = vnBasalDrawStartX;
                    // Dashes of SIZE_BASAL_DOTLINE_WIDTH separated by SIZE_BASAL_DOTLINE_MARGIN
                    // run across the whole hour; the last dash is cut at the hour end.
                    float vnBasalLineDrawEndX;

                    while (vnBasalLineDrawStartX < vnBasalDrawEndX) {
                        vnBasalLineDrawEndX = vnBasalLineDrawStartX + SIZE_BASAL_DOTLINE_WIDTH;
                        if (vnBasalLineDrawEndX > vnBasalDrawEndX)
                            vnBasalLineDrawEndX = vnBasalDrawEndX;

                        canvas.drawRect(getRectF(vnBasalLineDrawStartX, vnBasalStartY + 1f, vnBasalLineDrawEndX, vnBasalStartY),
                                mPaint);

                        vnBasalLineDrawStartX += SIZE_BASAL_DOTLINE_WIDTH + SIZE_BASAL_DOTLINE_MARGIN;
                    }
                } else {
                    // With no temporary segments, one block is drawn at the hour's value.
                    float vnBasalStartY = vnBasalBottomPy - (float) vnBasalValue / mMaxBasalValue * vnXlabelPxValue;

                    if (vnLastDrawPy != vnBasalStartY) {
                        canvas.drawRect(getRectF(vnBasalDrawStartX, vnLastDrawPy, vnBasalDrawStartX + 1f, vnBasalStartY),
                                mPaint);
                    }

                    canvas.drawRect(getRectF(vnBasalDrawStartX, vnBasalStartY + 1f, vnBasalDrawEndX, vnBasalBottomPy),
                            mPaint2);

                    canvas.drawRect(getRectF(vnBasalDrawStartX, vnBasalStartY + 1f, vnBasalDrawEndX, vnBasalStartY),
                            mPaint);
                }

                // The raw value, not the base, becomes the next hour's starting level.
                vnBeforeBasalValue = vBasalData.getValue();
            } else {
                float vnBasalBottomPy = vnBasalBottomY;
                float vnLastDrawPy = vnBasalBottomPy - vnXlabelPxValue * ((float) vnBeforeBasalValue / mMaxBasalValue);

                // The connector is drawn only when the previous level sat above the bottom.
                if ((int) vnLastDrawPy != vnBasalBottomY)
                    canvas.drawRect(getRectF(vnBasalDrawStartX, vnLastDrawPy, vnBasalDrawStartX + 1f, vnBasalBottomPy),
                            mPaint);

                canvas.drawRect(getRectF(vnBasalDrawStartX, vnBasalBottomY + 1, vnBasalDrawEndX, vnBasalBottomPy),
                        mPaint);

                vnBeforeBasalValue = 0;
            }
        }

        int vnGridStartY = SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN;
        int vnGridEndY = mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN;

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF60C860);
        mPaint.setAlpha(255);
        mPaint2.reset();
        mPaint2.setAntiAlias(true);
        mPaint2.setColor(0xFFF78272);
        mPaint2.setAlpha(255);

        // The CGM hit area is a square centered on the dot, with a half-side of the BG radius plus
        // 10. Any dot whose square holds the tap qualifies.
        float vnTouchLimitSize = SIZE_BG_CIRCLE_RADIUS + 10;
        float vnMinimumSize = (float) (vnTouchLimitSize * 2f);
        for (int i = 0, j = mCGMDataList.size(); i < j; ++i) {
            GlucoseData vGlucoseData = mCGMDataList.get(i);

            long vnMakeTime = vGlucoseData.getTime();
            int vnMakeValue = vGlucoseData.getValue();

            if (vnMakeTime < mBitmapStartTime || mBitmapStartTime + (mScaleTime * 3 * 3600000L) < vnMakeTime)
                continue;

            // At width 1080 and scale 3, a reading 90 minutes after the start sits at 3240 *
            // 5,400,000 / 32,400,000 = 540 px. A value of 140 with a maximum of 280 sits halfway
            // up the grid.
            float vnPx = mLastBitmapCreateWidth * 3 * ((float) (vnMakeTime - mBitmapStartTime) / (float) (mScaleTime * 3 * 3600000));
            float vnPy = (float) (vnGridEndY - ((vnGridEndY - vnGridStartY) * ((float) vnMakeValue / (float) mMaxXlabel)));

            // pick the point closest to the tap
            if (mIsItemClick) {
                getRectF(vnPx - vnTouchLimitSize, vnPy - vnTouchLimitSize, vnPx + vnTouchLimitSize, vnPy + vnTouchLimitSize);
                // The touch is in view coordinates, so one width is added to reach bitmap
                // coordinates; the stored rect subtracts it again.
                if (mRectF.contains(mItemClickTouchX + mLastBitmapCreateWidth, mItemClickTouchY)) {
                    // Distance is the sum of the x and y differences, and a closer dot replaces
                    // the previous one.
                    float dx = Math.abs((mItemClickTouchX + mLastBitmapCreateWidth) - vnPx) + Math.abs(mItemClickTouchY - vnPy);
                    if (vnMinimumSize > dx) {
                        if (mClickItemRect == null)
                            mClickItemRect = new RectF(0f, 0f, 0f, 0f);
                        mClickItemRect.set(vnPx - mLastBitmapCreateWidth - SIZE_CGM_CIRCLE_RADIUS, vnPy - SIZE_CGM_CIRCLE_RADIUS, vnPx - mLastBitmapCreateWidth + SIZE_CGM_CIRCLE_RADIUS, vnPy + SIZE_CGM_CIRCLE_RADIUS);

                        mClickItem = vGlucoseData;
                        vnMinimumSize = dx;
                    }
                }
            }

            // Inside the target range, bounds included, the first color is used; outside it, the
            // second.
            if (mTargetHigh >= vnMakeValue && vnMakeValue >= mTargetLow)
                canvas.drawCircle(vnPx, vnPy, SIZE_CGM_CIRCLE_RADIUS, mPaint);
            else
                canvas.drawCircle(vnPx, vnPy, SIZE_CGM_CIRCLE_RADIUS, mPaint2);
        }

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF00A600);
        mPaint.setAlpha(255);
        mPaint2.reset();
        mPaint2.setAntiAlias(true);
        mPaint2.setColor(0xFFF85640);
        mPaint2.setAlpha(255);

        // The minimum is reset here, so a BG dot hit replaces a CGM hit without comparing
        // distances.
        vnTouchLimitSize = SIZE_BG_CIRCLE_RADIUS + 5;
        vnMinimumSize = (float) (vnTouchLimitSize * 2f);
        for (int i = 0, j = mBGDataList.size(); i < j; ++i) {
            GlucoseData vGlucoseData = mBGDataList.get(i);

            long vnMakeTime = vGlucoseData.getTime();
            int vnMakeValue = vGlucoseData.getValue();

            if (vnMakeTime < mBitmapStartTime || mBitmapStartTime + (mScaleTime * 3 * 3600000L) < vnMakeTime)
                continue;

            float vnPx = mLastBitmapCreateWidth * 3 * ((float) (vnMakeTime - mBitmapStartTime) / (float) (mScaleTime * 3 * 3600000));
            float vnPy = (float) (vnGridEndY - ((vnGridEndY - vnGridStartY) * ((float) vnMakeValue / (float) mMaxXlabel)));

            if (mIsItemClick) {
                getRectF(vnPx - vnTouchLimitSize, vnPy - vnTouchLimitSize, vnPx + vnTouchLimitSize, vnPy + vnTouchLimitSize);
                if (mRectF.contains(mItemClickTouchX + mLastBitmapCreateWidth, mItemClickTouchY)) {
                    float dx = Math.abs((mItemClickTouchX + mLastBitmapCreateWidth) - vnPx) + Math.abs(mItemClickTouchY - vnPy);
                    if (vnMinimumSize > dx) {
                        if (mClickItemRect == null)
                            mClickItemRect = new RectF(0f, 0f, 0f, 0f);
                        mClickItemRect.set(vnPx - mLastBitmapCreateWidth - SIZE_BG_CIRCLE_RADIUS, vnPy - SIZE_BG_CIRCLE_RADIUS, vnPx - mLastBitmapCreateWidth + SIZE_BG_CIRCLE_RADIUS, vnPy + SIZE_BG_CIRCLE_RADIUS);

                        mClickItem = vGlucoseData;
                        vnMinimumSize = dx;
                    }
                }
            }

            if (mTargetHigh >= vnMakeValue && vnMakeValue >= mTargetLow)
                canvas.drawCircle(vnPx, vnPy, SIZE_BG_CIRCLE_RADIUS, mPaint);
            else
                canvas.drawCircle(vnPx, vnPy, SIZE_BG_CIRCLE_RADIUS, mPaint2);
        }

        // Bolus drops have no distance test: any drop containing the tap replaces the current hit.
        // A drop therefore beats dots, and the last matching drop in list order wins.
        BolusData vBolusData = null;
        for (int i = 0, j = mBolusDataList.size(); i < j; ++i) {
            vBolusData = mBolusDataList.get(i);

            long vnBolusTime = vBolusData.getBolusTime();
            int vnBolusValue = vBolusData.getBolusValue();

            long vnCarbsTime = vBolusData.getCarbsTime();
            int vnCarbsValus = vBolusData.getCarbsValus();

            // Like the readings, only boluses inside the bitmap's time span are drawn or hit tested.
            if (vnBolusTime < mBitmapStartTime || mBitmapStartTime + (mScaleTime * 3 * 3600000L) < vnBolusTime)
                continue;

            // the drop is placed at the glucose level at bolus time
            int vnGlucoseData = getTimeToGlucoseData(vnBolusTime);
            // The drop hangs from the estimated reading level at bolus time, with its top at that
            // level and its height below it.
            float vnGlucoseDataY = (float) (vnGridEndY - ((vnGridEndY - vnGridStartY) * ((float) vnGlucoseData / (float) mMaxXlabel)));
            float vnDrawStartY = vnGlucoseDataY;
            float vnDrawEndY = vnGlucoseDataY + SIZE_BOLUS_WATER_DROP_HEIGHT;
            // Centered on the bolus time, then kept inside the bitmap at both ends.
            float vnDrawStartX = (float) (mLastBitmapCreateWidth * 3 * ((float) (vnBolusTime - mBitmapStartTime) / (float) (mScaleTime * 3 * 3600000)) - (SIZE_BOLUS_WATER_DROP_WIDTH / 2f));
            if (vnDrawStartX < 0f) vnDrawStartX = 0f;
            float vnDrawEndX = vnDrawStartX + SIZE_BOLUS_WATER_DROP_WIDTH;
            if (vnDrawEndX > mLastBitmapCreateWidth * 3) {
                vnDrawEndX = mLastBitmapCreateWidth * 3;
                vnDrawStartX = vnDrawEndX - SIZE_BOLUS_WATER_DROP_WIDTH;
            }

            canvas.drawBitmap(mBolusWaterDropImg, null, getRectF(vnDrawStartX, vnDrawStartY, vnDrawEndX, vnDrawEndY), mDrawPaint);

            // mRectF still holds the drop rect from the drawBitmap call just above, and the tap is
            // tested against it.
            if (mIsItemClick && mRectF.contains(mItemClickTouchX + mLastBitmapCreateWidth, mItemClickTouchY)) {
                if (mClickItemRect == null)
                    mClickItemRect = new RectF(0f, 0f, 0f, 0f);
                mClickItemRect.set(vnDrawStartX - mLastBitmapCreateWidth, vnDrawStartY, vnDrawEndX - mLastBitmapCreateWidth, vnDrawEndY);
                mClickItem = vBolusData;
            }

            // Text is skipped for a drop pressed against the right edge and at scales above 3.
            if (vnDrawEndX >= mLastBitmapCreateWidth * 3 || mScaleTime > 3) continue;

            float vnBcY = 0f;
            // Carbs text appears only when a carbs time is set, to the right of the drop and above
            // its middle.
            if (vnCarbsTime != 0L) {
                vnBcY = (vnDrawEndY - vnDrawStartY) / 2f - SIZE_BOLUS_TEXT_MARGIN;
                canvas.drawText((vnCarbsValus + mContext.getString(R.string.str_033)),
                        vnDrawEndX + SIZE_BOLUS_TEXT_MARGIN,
                        vnDrawStartY + vnBcY,
                        mCarbsTextPaint);
            }

            // The value is stored in hundredths, so 250 shows as 2.50 followed by a unit string.
            String vBolusText = mFormat0_00.format(vnBolusValue / (float) (100)) + mContext.getString(R.string.str_009);
            mBolusTextPaint.getTextBounds(vBolusText,
                    0,
                    vBolusText.length(),
                    getRect(0, 0, 0, 0));
            // Placed below the drop's middle by the margin plus one text height, so it sits under
            // the carbs line.
            canvas.drawText(vBolusText,
                    vnDrawEndX + SIZE_BOLUS_TEXT_MARGIN,
                    vnGlucoseDataY + (vnDrawEndY - vnDrawStartY) / 2f + SIZE_BOLUS_TEXT_MARGIN + (mRect.bottom - mRect.top),
                    mBolusTextPaint);
        }

        // Runs once per tap: the listener is called only if something was hit, and the flag is
        // cleared either way.
        if (mIsItemClick) {
            if (mClickItem != null && mOnCGMGraphListener != null)
                mOnCGMGraphListener.onClickGraphPointItem(mClickItemRect, mClickItem);

            mIsItemClick = false;
            mClickItem = null;
        }
    }

    /**
     * Paints the white label column and the y labels from 40 up to mMaxXlabel. It adds the now
     * line with a triangle at each end, a dot under the time bar, and the time-change icon.
     */
    private void onDrawNotMoving_04(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setAlpha(255);
        canvas.drawRect(getRect(0, SIZE_TIME_HEIGHT, SIZE_XLABEL_RECT_WIDTH, mLastBitmapCreateHeight), mPaint);

        int vnGridStartY = SIZE_TIME_HEIGHT + SIZE_GRID_TOP_MARGIN;
        int vnGridEndY = mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN;
        float vnXlabelValue = (float) (vnGridEndY - vnGridStartY) / (float) (mMaxXlabel / ONE_XLABEL_VALUE);
        float vnXlabelDrawX = SIZE_XLABEL_RECT_WIDTH - SIZE_XLABEL_TEXT_RIGHT_MARGIN;

        String vTextValue = null;
        int vnTextValueWidth = 0;
        int vnTextValueHeight = 0;

        for (int i = 0, j = mMaxXlabel, k = 0; i <= j; i += ONE_XLABEL_VALUE, ++k) {
            // Zero is not labeled.
            if (i == 0) continue;

            vTextValue = (i + "");
            mXLabelTextPaint.getTextBounds(vTextValue,
                    0,
                    vTextValue.length(),
                    getRect(0, 0, 0, 0));
            vnTextValueWidth = mRect.right - mRect.left;
            vnTextValueHeight = mRect.bottom - mRect.top;

            // Right-aligned to the column edge and vertically centered on the grid line for step
            // k.
            canvas.drawText(vTextValue,
                    vnXlabelDrawX - vnTextValueWidth,
                    vnGridEndY - (vnXlabelValue * k) + (vnTextValueHeight / 2),
                    mTimebarTextPaint);
        }

        // Truncated to whole pixels, giving the same x as the time text in onDrawNotMoving_05.
        float vnNowTimeLineX = (int) (mLastBitmapCreateWidth * (SIZE_NOWTIMELINE_START_X_CON));

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF000000);
        mPaint.setAlpha(255);

        canvas.drawRect(getRectF(vnNowTimeLineX - SIZE_ONEPX, SIZE_TIME_HEIGHT, vnNowTimeLineX + SIZE_ONEPX, (float) (mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN)),
                mPaint);

        mPath.reset();
        // Downward-pointing triangle whose tip meets the top of the line at the bottom of the time
        // bar.
        mPath.moveTo(vnNowTimeLineX - (SIZE_NOWTIMELINE_TRIANGLE_WIDTH / 2), SIZE_TIME_HEIGHT - SIZE_NOWTIMELINE_TRIANGLE_HEIGHT);
        mPath.lineTo(vnNowTimeLineX + (SIZE_NOWTIMELINE_TRIANGLE_WIDTH / 2), SIZE_TIME_HEIGHT - SIZE_NOWTIMELINE_TRIANGLE_HEIGHT);
        mPath.lineTo(vnNowTimeLineX, SIZE_TIME_HEIGHT);
        mPath.lineTo(vnNowTimeLineX - (SIZE_NOWTIMELINE_TRIANGLE_WIDTH / 2), SIZE_TIME_HEIGHT - SIZE_NOWTIMELINE_TRIANGLE_HEIGHT);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        mPath.reset();
        // Upward-pointing triangle whose tip meets the bottom of the line.
        mPath.moveTo(vnNowTimeLineX, mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN);
        mPath.lineTo(vnNowTimeLineX + (SIZE_NOWTIMELINE_TRIANGLE_WIDTH / 2), mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN + SIZE_NOWTIMELINE_TRIANGLE_HEIGHT);
        mPath.lineTo(vnNowTimeLineX - (SIZE_NOWTIMELINE_TRIANGLE_WIDTH / 2), mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN + SIZE_NOWTIMELINE_TRIANGLE_HEIGHT);
        mPath.lineTo(vnNowTimeLineX, mLastBitmapCreateHeight - SIZE_BOTTOM_MARGIN);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mThemeBgColor);
        mPaint.setAlpha(255);
        // Dot placed midway into the gap below the time bar, with the time text drawn beside it.
        canvas.drawCircle(vnNowTimeLineX, SIZE_TIME_HEIGHT + (SIZE_GRID_TOP_MARGIN / 2), SIZE_NOWTIMELINE_CIRCLE_RADIUS, mPaint);

        // Same bounds as mTimeChangeCheckRect in onTouchEvent, so taps match the drawn icon.
        mRect = getRect(SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN,
                SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN,
                SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN + SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT,
                SIZE_TIMECHANGE_IMG_LEFT_TOP_MARGIN + SIZE_TIMECHANGE_IMG_WIDTH_HEIGHT);
        canvas.drawBitmap(mTimeChangeImg, null, mRect, mDrawPaint);
    }

    /**
     * Computes the time under the now line and draws it to the right of the dot. At width 1080 and
     * 10,000 ms/px, 1922.4 px times 10,000 gives 19,224,000 ms after the start, matching
     * goTimeMove, so at the latest limit the shown time equals mNowTime. A drag of +100 px
     * subtracts 1,000,000 ms.
     */
    private void onDrawNotMoving_05(Canvas canvas) {
        // time under the now line, including the current drag offset
        mVisTime = mBitmapStartTime - (long) (mTouchMoveX * mOnePxToMillisecond) + (long) ((mLastBitmapCreateWidth + (mLastBitmapCreateWidth * SIZE_NOWTIMELINE_START_X_CON)) * (mOnePxToMillisecond));

        // Reported on every frame, also mid-drag.
        if (mOnCGMGraphListener != null)
            mOnCGMGraphListener.onShowTimeChange(mVisTime);

        String vShowTimeStr = getShowTimeStr(mVisTime);

        float vnNowTextX = (int) (mLastBitmapCreateWidth * (SIZE_NOWTIMELINE_START_X_CON));
        float vnNowTextY = (float) ((SIZE_TIME_HEIGHT + (SIZE_GRID_TOP_MARGIN / 2)));

        mNowTimeTextPaint.getTextBounds(vShowTimeStr,
                0,
                vShowTimeStr.length(),
                getRect(0, 0, 0, 0));
        // Baseline at the dot's y plus half the text height, so the text is centered on the dot.
        canvas.drawText(vShowTimeStr,
                vnNowTextX + SIZE_NOWTIMETEXT_MARGIN_LEFT,
                vnNowTextY + ((mRect.bottom - mRect.top) / 2),
                mNowTimeTextPaint);
    }

    /**
     * 24-hour HH:mm followed by the suffix for before or after 12, in the default time zone; 14:05
     * gives 14:05 plus the after-12 suffix.
     */
    private String getShowTimeStr(long pnTime) {
        String vReturnValue = "";
        if (mCalendar == null) mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(pnTime);
        int vnHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int vnMinute = mCalendar.get(Calendar.MINUTE);
        vReturnValue = mDF_00.format(vnHour) + ":" + mDF_00.format(vnMinute)
                + " " + (vnHour < 12 ? mAMStr : mPMStr);
        return vReturnValue;
    }

    /**
     * Non-empty only at minute zero. Hours above 12 are reduced by 12: 13 gives 1, while 12 stays
     * 12 and 0 stays 0.
     */
    private String getTimebarTimeStr(long pnTime) {
        String vReturnValue = "";
        if (mCalendar == null) mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(pnTime);
        int vnHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int vnMinute = mCalendar.get(Calendar.MINUTE);
        if (vnMinute == 0)
            vReturnValue = (vnHour > 12 ? (vnHour - 12) : vnHour) + " " + (vnHour < 12 ? mAMStr : mPMStr);
        return vReturnValue;
    }

    /**
     * Returns the shared mRect rather than a new object, avoiding allocation inside draw loops.
     */
    private Rect getRect(int pnLeft, int pnTop, int pnRight, int pnBottom) {
        if (mRect == null) mRect = new Rect();
        mRect.set(pnLeft, pnTop, pnRight, pnBottom);
        return mRect;
    }

    /**
     * Same reuse for mRectF; the hit tests in onDrawMoving_03 read it right after drawing.
     */
    private RectF getRectF(float pnLeft, float pnTop, float pnRight, float pnBottom) {
        if (mRectF == null) mRectF = new RectF();
        mRectF.set(pnLeft, pnTop, pnRight, pnBottom);
        return mRectF;
    }

    /**
     * Changes the hours per view width. The next onDraw recomputes the pixel scale, recenters on
     * mVisTime and rebuilds the bitmaps; the immediate post triggers that onDraw while the view is
     * shown.
     */
    public void setGraphScale(int pnScaleTime) {
        mScaleTime = pnScaleTime;
        mIsScaleBitmap = true;

        removeCallbacks(mViewUpdateRun);
        post(mViewUpdateRun);
    }

    /**
     * Last value set by goTimeMove or by the latest onDrawNotMoving_05.
     */
    public long getVisTime() {
        return mVisTime;
    }

    /**
     * Recomputes the basal maximum and grows the axis maximum. It returns true when either
     * changed, so onDraw rebuilds the fixed layers; empty lists leave the previous maxima.
     */
    private boolean subDataUpdate() {
        boolean vIsReSub = false;

        if (mBasalDataList.size() > 0) {
            int vMaxBasalValue = 0;
            for (BasalData dataItem : mBasalDataList) {
                // Each entry counts at its highest temporary ratio, so 100 with a 150% segment
                // counts as 150.
                int vnMakeValue = (int) (dataItem.getValue() * (dataItem.getMaxTemporaryBasalRatio() / (float) (100)));
                if (vnMakeValue <= vMaxBasalValue) continue;
                vMaxBasalValue = vnMakeValue;
            }

            if (this.mMaxBasalValue != vMaxBasalValue) {
                this.mMaxBasalValue = vMaxBasalValue;
                vIsReSub = true;
            }
        }

        // y-axis maximum grows to fit the data, rounded up to a label step
        if (mCGMDataList.size() > 0) {
            for (GlucoseData dataItem : mCGMDataList) {
                // The axis needs 20 units of headroom above a reading, rounded up to the next
                // step: 305 becomes 325 and then 360. It never shrinks.
                int vnMakeValue = dataItem.getValue() + 20;
                if (vnMakeValue <= mMaxXlabel) continue;
                mMaxXlabel = vnMakeValue;

                if (this.mMaxXlabel % ONE_XLABEL_VALUE != 0)
                    this.mMaxXlabel += ONE_XLABEL_VALUE - (this.mMaxXlabel % ONE_XLABEL_VALUE);

                if (this.mMaxXlabel < MAX_XLABEL_MINSIZE)
                    this.mMaxXlabel = MAX_XLABEL_MINSIZE;

                vIsReSub = true;
            }
        }

        if (mBGDataList.size() > 0) {
            for (GlucoseData dataItem : mBGDataList) {
                int vnMakeValue = dataItem.getValue() + 20;
                if (vnMakeValue <= mMaxXlabel) continue;
                mMaxXlabel = vnMakeValue;

                if (this.mMaxXlabel % ONE_XLABEL_VALUE != 0)
                    this.mMaxXlabel += ONE_XLABEL_VALUE - (this.mMaxXlabel % ONE_XLABEL_VALUE);

                if (this.mMaxXlabel < MAX_XLABEL_MINSIZE)
                    this.mMaxXlabel = MAX_XLABEL_MINSIZE;

                vIsReSub = true;
            }
        }

        return vIsReSub;
    }

    /**
     * One basal value at a time, with optional temporary ratio segments. Equality compares
     * toString output, which concatenates the fields.
     */
    public static class BasalData implements CGMRealtimeGraphItem {
        private long time;
        private int value;
        private ArrayList<TemporaryBasalData> temporaryBasalList;

        public BasalData(long pnTime, int pnValue, ArrayList<TemporaryBasalData> pTemporaryBasalList) {
            this.time = pnTime;
            this.value = pnValue;
            this.temporaryBasalList = pTemporaryBasalList;
        }

        public long getTime() {
            return time;
        }

        public int getValue() {
            return value;
        }

        public ArrayList<TemporaryBasalData> getTemporaryBasalList() {
            return temporaryBasalList;
        }

        /**
         * At least 100, so an hour without segments, or with only lowering ratios, counts at its
         * plain value.
         */
        public int getMaxTemporaryBasalRatio() {
            int vnReturnValue = 100;
            if (temporaryBasalList != null) {
                for (TemporaryBasalData dataItem : temporaryBasalList) {
                    if (vnReturnValue >= dataItem.getRatio()) continue;
                    vnReturnValue = dataItem.getRatio();
                }
            }
            return vnReturnValue;
        }

        @Override
        public String toString() {
            // Sorting the list in place first makes two entries whose segments differ only in
            // order compare equal.
            if (temporaryBasalList != null)
                Collections.sort(temporaryBasalList, mSortTemporaryBasalData);
            return "" + time + "" + value + "" + (temporaryBasalList != null ? temporaryBasalList.toString() : "null");
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return toString().equals(obj.toString());
        }

        /**
         * A ratio segment, in percent of the base, between on and off times; the defaults are zero
         * times and 100%.
         */
        public static class TemporaryBasalData {
            private long onTime = 0L;
            private long offTime = 0L;
            private int ratio = 100;

            public TemporaryBasalData() {
            }

            public TemporaryBasalData(long pnOnTime, long pnOffTime, int pnRatio) {
                this.onTime = pnOnTime;
                this.offTime = pnOffTime;
                this.ratio = pnRatio;
            }

            public void setOnTime(long pnOnTime) {
                this.onTime = pnOnTime;
            }

            public void setOffTime(long pnOffTime) {
                this.offTime = pnOffTime;
            }

            public void setRatio(int pnRatio) {
                this.ratio = pnRatio;
            }

            public long getOnTime() {
                return onTime;
            }

            public long getOffTime() {
                return offTime;
            }

            public int getRatio() {
                return ratio;
            }

            @Override
            public String toString() {
                return "" + onTime + offTime + ratio;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null) return false;
                return toString().equals(obj.toString());
            }
        }
    }

    /**
     * A timestamped reading. The list that holds it decides how it is drawn; getType is not read
     * in this class.
     */
    public static class GlucoseData implements CGMRealtimeGraphItem {
        public static final int DATA_TYPE_CGM = 1;
        public static final int DATA_TYPE_CHECK = 2;

        private long time;
        private int type;
        private int value;

        public GlucoseData(long pnTime, int pnType, int pnValue) {
            this.time = pnTime;
            this.type = pnType;
            this.value = pnValue;
        }

        public long getTime() {
            return time;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "" + time + type + value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return toString().equals(obj.toString());
        }
    }

    /**
     * A bolus stored in hundredths at bolusTime, with optional carbs; a carbs time of zero means
     * none is set.
     */
    public static class BolusData implements CGMRealtimeGraphItem {
        private long bolusTime;
        private int bolusValue;

        private long carbsTime;
        private int carbsValus;

        public BolusData(long pnTime, int pnValue) {
            this.bolusTime = pnTime;
            this.bolusValue = pnValue;

            carbsTime = 0L;
            carbsValus = 0;
        }

        public void setCarbsTime(long pnCarbsTime) {
            this.carbsTime = pnCarbsTime;
        }

        public void setCarbsValus(int pnCarbsValus) {
            this.carbsValus = pnCarbsValus;
        }

        public long getBolusTime() {
            return bolusTime;
        }

        public int getBolusValue() {
            return bolusValue;
        }

        public long getCarbsTime() {
            return carbsTime;
        }

        public int getCarbsValus() {
            return carbsValus;
        }

        @Override
        public String toString() {
            return "" + bolusTime + bolusValue + carbsTime + carbsValus;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return toString().equals(obj.toString());
        }
    }

    /**
     * Marker type, so onClickGraphPointItem can hand back any item kind.
     */
    public interface CGMRealtimeGraphItem {
    }

    /**
     * Without a listener, the data lists stay empty and no tap, time or data callbacks are made.
     */
    public void setOnCGMGraphListener(OnCGMGraphListener pListener) {
        mOnCGMGraphListener = pListener;
    }

}
