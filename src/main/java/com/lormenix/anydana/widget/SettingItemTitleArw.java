/*
 * Shows a settings row made of a title and an optional arrow. Both are filled from XML attributes
 * when the view is created and can be changed later through the two setters.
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

public class SettingItemTitleArw extends FrameLayout {

    private Context mContext = null;
    private TextView txt_title = null;
    private ImageView img_arw = null;

    public SettingItemTitleArw(Context context) {
        super(context);
        init(context, null);
    }

    public SettingItemTitleArw(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItemTitleArw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SettingItemTitleArw(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

        // Inflated without a parent, then added at full width and content height.
        final View rootView = View.inflate(mContext, R.layout.widget_setting_item_title_arw, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(rootView, params);

        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        img_arw = (ImageView) rootView.findViewById(R.id.img_arw);

        //XML 에서 설정한 값을 적용한다.
        if (attrs != null) {
            // Read by position: index 1 is the title and index 0 the arrow flag, which defaults to
            // shown.
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.SettingItemTitleArw);
            if (a != null) {
                setTitle(a.getString(1));
                setArrowShow(a.getBoolean(0, true));
                a.recycle();
            }
        }

        // Looked up through this view after the layout has been added, and given a pressed-state
        // background.
        ImageResUtil.changeBackgroundPressed(findViewById(R.id.lay_bg));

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
     * 화살표 보여줄지 여부 설정
     *
     * @param isShow true : 보여줌, false : 안보여줌
     */
    public void setArrowShow(boolean isShow) {
        // INVISIBLE rather than GONE keeps the arrow's space, so the title does not shift when the
        // arrow is hidden.
        img_arw.setVisibility((isShow ? View.VISIBLE : View.INVISIBLE));
    }

}
