/*
 * Renders a list of integer rates as a bar chart into an offscreen bitmap, which onDraw then
 * copies to the view. Callers store data and color through changeDataWithRateArray or
 * setMainColor, and both call invalidate. On the next onDraw, viewInvalidate rebuilds the bitmap
 * only when the key from getDrawCheckString differs from the key saved at the last render, or when
 * the view size changed. Bars inside the start–end index range are filled and the others are
 * outlined, and some bars get index labels; with no data, a centered message is drawn instead.
 * Sizes come from dimension resources in init and are scaled by the ratio of the view width to the
 * GET_1080 width.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.clsTheme;

import java.util.ArrayList;

/**
 * Draws one bar per rate entry into a cached bitmap and re-renders that bitmap only when the data
 * key from getDrawCheckString or the view's size changes.
 */
public class BasalBarchart extends View {

    /**
     * These defaults are overwritten in init with resource pixel sizes; GET_1080 is the reference
     * width that the other sizes are divided against when scaling.
     */
    private int GET_1080 = 1080;
    private int BARCHART_PADDING = 57;
    private int BARCHART_LINEWIDTH = 3;
    private int BARCHART_NUMBER_WIDTH = 115;
    private int BARCHART_NUMBER_FONTSIZE = 57;
    private int BARCHART_NODATA_FONTSIZE = 130;

    /**
     * Overwritten in init with the theme's graph color, so this literal only applies until init
     * runs.
     */
    private int mColor = Color.parseColor("#00A0E9");

    private Context mContext = null;
    private int mDrawWidth = 0;
    private int mDrawHeight = 0;
    /**
     * Key of the bitmap currently cached. It starts empty, and getDrawCheckString always returns
     * at least the list part plus separators, so the first check always reports a change.
     */
    private String mDrawCheckStr = "";

    //variable
    private ArrayList<Integer> mRateArray = null;
    /**
     * Bar-index bounds for the filled range; both being 0 means no range, so every bar is
     * outlined.
     */
    private int mStartTime = 0;
    private int mEndTime = 0;

    /**
     * Owned by this view and recycled when a newer render replaces it.
     */
    private Bitmap mBitmap = null;

    public BasalBarchart(Context context) {
        super(context);
        init(context, null);
    }

    public BasalBarchart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BasalBarchart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public BasalBarchart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor calls this, so the sizes and color are always resolved from resources and
     * the theme before the first draw.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        int setWidth = getResources().getDimensionPixelSize(R.dimen.xxh_1080pixels);
        GET_1080 = setWidth;
        setWidth  = getResources().getDimensionPixelSize(R.dimen.xxh_57pixels);
        BARCHART_PADDING = setWidth;
        setWidth  = getResources().getDimensionPixelSize(R.dimen.xxh_3pixels);
        BARCHART_LINEWIDTH = setWidth;
        setWidth  = getResources().getDimensionPixelSize(R.dimen.xxh_115pixels);
        BARCHART_NUMBER_WIDTH = setWidth;
        setWidth  = getResources().getDimensionPixelSize(R.dimen.xxh_57pixels);
        BARCHART_NUMBER_FONTSIZE = setWidth;
        setWidth  = getResources().getDimensionPixelSize(R.dimen.xxh_130pixels);
        BARCHART_NODATA_FONTSIZE = setWidth;

        mColor      = Color.parseColor(clsTheme.getInstance(mContext).Color_Graph);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size change process
        viewInvalidate();

        // Image draw
        if(mBitmap != null) {
            // Drawn at the origin without scaling, because the bitmap was created at the view's
            // own width and height.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    private float getBarchartPadding(float widthSize) {
        // Scales a resource size to the current width; with GET_1080 = 1080 and a width of 540, a
        // padding of 57 becomes 28.5.
        return (BARCHART_PADDING * (widthSize / GET_1080));
    }

    private float getBarchartLinewidth(float widthSize) {
        return (BARCHART_LINEWIDTH * (widthSize / GET_1080));
    }

    private float getBarchartNumberWidth(float widthSize) {
        return (BARCHART_NUMBER_WIDTH * (widthSize / GET_1080));
    }

    private float getBarchartNumberFontsize(float widthSize) {
        return (BARCHART_NUMBER_FONTSIZE * (widthSize / GET_1080));
    }

    private float getBarchartNodataFontsize(float widthSize) {
        return (BARCHART_NODATA_FONTSIZE * (widthSize / GET_1080));
    }

    // view change
    private boolean viewInvalidate() {
        boolean result = false;
        // data change check
        if((changeCheck() == false && getWidth() == mDrawWidth && getHeight() == mDrawHeight) || getWidth() <= 0 || getHeight() <= 0) {
            return result;
        }

        mDrawWidth = getWidth();
        mDrawHeight = getHeight();

        float radius = getBarchartPadding((float) mDrawWidth);
        float linewidth = getBarchartLinewidth((float) mDrawWidth);
        float numBox = getBarchartNumberWidth((float) mDrawWidth);
        float nFontsize = getBarchartNumberFontsize((float) mDrawWidth);
        float nodataFont = getBarchartNodataFontsize((float) mDrawWidth);

        // Create bitmap to draw
        Bitmap bitmap = Bitmap.createBitmap(mDrawWidth, mDrawHeight, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(bitmap);

        // Paint create
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(255);
        paint.setStrokeWidth(linewidth);
        paint.setColor(mColor);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(255);
        textPaint.setColor(mColor);
        textPaint.setTypeface(Const.getTypeface(mContext, "ASDG_R.mp3"));
        textPaint.setTextSize(nFontsize);

        if(mRateArray != null && mRateArray.size() > 0) {
            // area to draw
            RectF nowRect = new RectF(radius, 2 * radius, mDrawWidth - radius, mDrawHeight - 4 * radius);
            // The width is split into 26 slots and the first bar starts one slot in; with 24
            // entries this leaves one empty slot on each side.
            float barOneWid = (nowRect.right - nowRect.left) / 26.0f;
            float x = nowRect.left + barOneWid;
            float height = (nowRect.bottom - nowRect.top) - 1;
            float startHeight = nowRect.top;
            float bottomHeight = nowRect.bottom;

            // Starts at 0, so if every rate is 0 the max stays 0 and the height division below
            // yields NaN.
            int maxRateValue = 0;
            int size = mRateArray.size();

            for (int cnt = 0; cnt < size; cnt++) {
                int now = mRateArray.get(cnt);
                if (maxRateValue < now) { maxRateValue = now; }
            }

            // draw bar chart
            size = mRateArray.size();
            for(int cnt = 0; cnt < size; cnt++) {
                int nowRateValue = mRateArray.get(cnt);

                RectF nowOne = new RectF();
                nowOne.left = (cnt * barOneWid) + x;
                nowOne.right = nowOne.left + barOneWid;

                // Heights are relative to the largest rate; with a max of 200, a rate of 50 gets a
                // quarter of the plot height.
                float rateHeight = ((float) nowRateValue / (float) maxRateValue) * height;
                //all rates 0 (0/0), draw minimum height
                if(Float.isNaN(rateHeight) == true) {
                    rateHeight = 0.5f;
                }

                // The top is pushed down by the missing height, so bars grow upward from the
                // bottom of the plot.
                nowOne.top = startHeight + (height - rateHeight);
                nowOne.bottom = nowOne.top + rateHeight;

                // draw
                //no time range (draw stroke)
                if(mStartTime == 0 && mEndTime ==0){
                    paint.setStyle(Paint.Style.STROKE);
                    newCanvas.drawRect(nowOne, paint);
                }
                // all data (full fill)
                else if(mStartTime == mEndTime) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    newCanvas.drawRect(nowOne, paint);
                }
                // time range wraps past midnight (stroke between end and start)
                else if(mStartTime > mEndTime){
                    // Wrapped range: with start 22 and end 6, indices 6 to 21 are outlined and 0–5
                    // and 22 onward are filled.
                    if(mStartTime > cnt && cnt >= mEndTime) { // stroke
                        paint.setStyle(Paint.Style.STROKE);
                        newCanvas.drawRect(nowOne, paint);
                    }
                    else { // full fill
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        newCanvas.drawRect(nowOne, paint);
                    }
                }
                // else (fill inside time range, stroke outside)
                else{
                    // With start 8 and end 12, bars 8 to 11 are filled; the end bound is
                    // exclusive.
                    if(mStartTime <= cnt && cnt < mEndTime) { // full fill
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        newCanvas.drawRect(nowOne, paint);
                    }
                    else { // stroke
                        paint.setStyle(Paint.Style.STROKE);
                        newCanvas.drawRect(nowOne, paint);
                    }
                }

                // draw number
                if(cnt == 0 || cnt == 4 || cnt == 8 || cnt == 12 || cnt == 16 || cnt == 20 || cnt == 23) {
                    int base = cnt;
                    if(cnt == 23) base = 24;
                    String str = "" + base;
                    float onePointX = (base * barOneWid) + x;
                    // Centers the text inside a numBox-wide box that is itself centered on the
                    // label point; the baseline sits one font size below the plot bottom.
                    float startPointX = onePointX - (numBox / 2.0f);
                    float nowStrLen = textPaint.measureText(str);
                    float leftSpace = (numBox - nowStrLen) / 2.0f;
                    float resultPos = startPointX + leftSpace;
                    float textPosY = bottomHeight + nFontsize;
                    newCanvas.drawText(str, resultPos, textPosY, textPaint);
                }
            }
        } else {
            //No data
            String nodataStr = mContext.getString(R.string.str_207);
            textPaint.setTextSize(nodataFont);
            float nodataLen = textPaint.measureText(nodataStr);
            float startPos = (mDrawWidth - nodataLen) / 2.0f;
            // The baseline is half a font size below the vertical center, which roughly centers
            // the glyphs.
            float drawPosY = (mDrawHeight - nodataFont)/ 2.0f + nodataFont;
            newCanvas.drawText(nodataStr, startPos, drawPosY, textPaint);
        }

        // Frees the previous bitmap's pixels before the reference is replaced, since onDraw draws
        // only the newest one.
        if(mBitmap != null) { mBitmap.recycle(); }
        mBitmap = bitmap;
        // The key is taken after mDrawWidth/mDrawHeight are updated, so an unchanged next frame
        // matches it and skips rendering.
        mDrawCheckStr = getDrawCheckString();

        return true;
    }

    /**
     * compare draw data check string (check redraw)
     * @return true if redraw is needed
     */
    private boolean changeCheck() {
        boolean result = false;
        // data make
        String nowCheckStr = getDrawCheckString();

        if(mDrawCheckStr.equals(nowCheckStr) == false) {
            result = true;
        }

        return result;
    }

    /**
     * draw data check string
     * @return String
     */
    private String getDrawCheckString() {
        String result = "";

        // rate array
        String arrayStr = "[]";
        if(mRateArray != null) {
            // Built from the list's contents, so a different list object with equal values
            // produces the same key and triggers no re-render.
            arrayStr = mRateArray.toString();
        }
        result += arrayStr;

        // draw width
        result += "|" + mDrawWidth;

        // draw height
        result += "|" + mDrawHeight;

        // start time
        result += "|" + mStartTime;

        // end time
        result += "|" + mEndTime;

        // color
        result += "|" + mColor;

        return result;
    }

    /**
     * The color is part of the key, so the invalidate here leads to a re-render whenever the color
     * actually changed.
     */
    public void setMainColor(int color) {
        mColor  = color;
        invalidate();
    }

    /**
     * Stores the list reference rather than a copy; the change is picked up on the next onDraw
     * through the key comparison.
     */
    public void changeDataWithRateArray(ArrayList<Integer> rateArray, int start, int end) {
        //variable
        mRateArray = rateArray;
        mStartTime = start;
        mEndTime = end;
        invalidate();
    }

    /**
     * Same as the other overload, but it also replaces the color in the same update.
     */
    public void changeDataWithRateArray(ArrayList<Integer> rateArray, int start, int end, int color) {
        mColor      = color;
        //variable
        mRateArray = rateArray;
        mStartTime = start;
        mEndTime = end;
        invalidate();
    }
}
