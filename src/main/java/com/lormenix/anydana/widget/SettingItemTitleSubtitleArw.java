/*
 * Shows a settings row with a title, a subtitle and an optional arrow, where the subtitle is
 * either fixed text or one entry of a string array. In array mode a tap on the row moves to the
 * next entry, wraps at the end, and reports the new text and index to OnSubtitleChangeListener.
 * setSubtitle switches to fixed text and turns the tap off, while setSubtitleArray enters array
 * mode at entry 0. subtitleShowIndex stays -1 outside array mode.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.belvivo.util.ImageResUtil;

public class SettingItemTitleSubtitleArw extends FrameLayout {

    private Context mContext = null;
    private OnSubtitleChangeListener mOnSubtitleChangeListener = null;
    private TextView txt_title = null;
    private TextView txt_subtitle = null;
    private ImageView img_arw = null;

    /**
     * Null outside array mode; together with subtitleShowIndex it decides whether a row tap does
     * anything.
     */
    private String[] subtitleStr = null;
    private int subtitleShowIndex = -1;

    public SettingItemTitleSubtitleArw(Context context) {
        super(context);
        init(context, null);
    }

    public SettingItemTitleSubtitleArw(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItemTitleSubtitleArw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SettingItemTitleSubtitleArw(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Initial method
     *
     * @param context context
     * @param attrs   Attribute Set
     */
    public void init(Context context, AttributeSet attrs) {

        mContext = context;

        final View rootView = View.inflate(mContext, R.layout.widget_setting_item_title_subtitle_arw, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(rootView, params);

        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        txt_subtitle = (TextView) rootView.findViewById(R.id.txt_subtitle);
        img_arw = (ImageView) rootView.findViewById(R.id.img_arw);

        //XML 에서 설정한 값을 적용한다.
        if (attrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleSubtitleArw);
            if (a != null) {
                setTitle(a.getString(3));
                // Index 1 names either a string array or a single string. getStringArray throws
                // for a non-array id, so the fallback shows that id as fixed text, and an empty
                // subtitle if that also fails.
                int arrayId = a.getResourceId(1, -1);
                if (arrayId != -1) {
                    try {
                        setSubtitleArray(getResources().getStringArray(arrayId));
                    } catch (Exception e) {
                        try {
                            setSubtitle(getResources().getString(arrayId));
                        } catch (Exception e2) {
                            setSubtitle("");
                        }
                    }
                }
                // Applied after the subtitle source, so it only has an effect in array mode; the
                // default 0 keeps the first entry.
                setSubtitleIndex(a.getInteger(2, 0));
                setArrowShow(a.getBoolean(0, true));
                a.recycle();
            }
        }

        ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));

    }

    public void setTheme(int themeColor){
        txt_subtitle.setTextColor(themeColor);
    }

    /**
     * 타이틀 설정
     *
     * @param title Title
     */
    public void setTitle(String title) {
        txt_title.setText(title);
    }

    /**
     * set Listener
     *
     * @param mOnSubtitleChangeListener OnSubtitleChangeListener
     */
    public void setOnSubtitleChangeListener(OnSubtitleChangeListener mOnSubtitleChangeListener) {
        this.mOnSubtitleChangeListener = mOnSubtitleChangeListener;
    }

    /**
     * 서브 타이틀 설정
     *
     * @param subtitle Subtitle
     */
    public void setSubtitle(String subtitle) {
        txt_subtitle.setText(subtitle);

        // Leaves array mode. The clickable flag is reset because clearing the listener leaves it
        // set.
        subtitleStr = null;
        subtitleShowIndex = -1;
        findViewById(R.id.lay_bg).setOnClickListener(null);
        findViewById(R.id.lay_bg).setClickable(false);
    }

    /**
     * 서브 타이틀이 담겨있는 String Array 설정
     *
     * @param subtitleStr Subtitle 이 담겨있는 String Array
     */
    public void setSubtitleArray(String[] subtitleStr) {
        // Null is ignored and the previous mode stays. The array needs at least one entry, because
        // entry 0 is shown at once.
        if (subtitleStr != null) {
            this.subtitleStr = subtitleStr;
            subtitleShowIndex = 0;
            txt_subtitle.setText(this.subtitleStr[subtitleShowIndex]);

            // Attaching the listener also makes the row clickable again after an earlier
            // setSubtitle.
            findViewById(R.id.lay_bg).setOnClickListener(mSubtitleChange);
        }
    }

    /**
     * 서브 타이틀 String Array 의 Position 설정
     *
     * @param index Subtitle 이 담겨있는 String Array 의 Position
     */
    public void setSubtitleIndex(int index) {
        // Out-of-range indexes are clamped: with 3 entries, 5 becomes 2 and -1 becomes 0. Outside
        // array mode nothing happens, and the listener is never notified here.
        if (subtitleStr != null) {
            subtitleShowIndex = index;
            if (subtitleShowIndex < 0) {
                subtitleShowIndex = 0;
            } else if (subtitleShowIndex >= subtitleStr.length) {
                subtitleShowIndex = subtitleStr.length - 1;
            }
            txt_subtitle.setText(subtitleStr[subtitleShowIndex]);
        }
    }

    /**
     * 현재 서브 타이틀 설정된 값 표시
     *
     * @return 서브 타이틀
     */
    public String getSubtitle() {
        return txt_subtitle.getText().toString();
    }

    /**
     * 현재 서브 타이틀 String Array 의 Position
     * - 서브 타이틀 String Array 가 설정되지 않으면 -1 로 나옴
     *
     * @return 서브 타이틀 String Array Position
     */
    public int getSubtitleIndex() {
        return subtitleShowIndex;
    }

    /**
     * 화살표 보여줄지 여부 설정
     *
     * @param isShow true : 보여줌, false : 안보여줌
     */
    public void setArrowShow(boolean isShow) {
        img_arw.setVisibility((isShow ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * Subtitle 변경 리스너
     */
    public interface OnSubtitleChangeListener {
        void onSubtitleChange(String subtitle, int index);
    }

    /**
     * 서브 타이틀 표시부분 클릭시 발생하는 리스너
     */
    private OnClickListener mSubtitleChange = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard also covers a tap that arrives after setSubtitle has left array mode.
            if (subtitleStr != null && subtitleShowIndex != -1) {
                // Wraps around: with 3 entries, index 2 advances to 3, which resets to 0.
                ++subtitleShowIndex;
                if (subtitleShowIndex >= subtitleStr.length) {
                    subtitleShowIndex = 0;
                }
                txt_subtitle.setText(subtitleStr[subtitleShowIndex]);
                if (mOnSubtitleChangeListener != null) {
                    // Sent after the text is set, so getSubtitle already returns the new entry.
                    mOnSubtitleChangeListener.onSubtitleChange(getSubtitle(), getSubtitleIndex());
                }
            }
        }
    };

}
