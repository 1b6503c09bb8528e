/*
 * A FrameLayout tile that shows one theme colour swatch with an optional check mark over it. The
 * constructor inflates the tile layout and caches its colour and check image views. setColor
 * stores the theme's name string and picks a circle drawable for it. The checked state is not kept
 * in a field: setCheck shows or hides the check image, and isCheck reads that image's visibility
 * back.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;

public class ThemeItemColor extends FrameLayout {

    private ImageView mImgColor = null;
    private ImageView mImgCheck = null;
    /**
     * Caller-assigned position of this tile; it stays -1 until setIndex is called.
     */
    private int mIndex = -1;
    private String mColorName = "";

    public ThemeItemColor(Context context) {
        super(context);

        View rootView = View.inflate(context, R.layout.widget_setting_item_theme_color, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(rootView, params);

        mImgColor = (ImageView) rootView.findViewById(R.id.img_color);
        mImgCheck = (ImageView) rootView.findViewById(R.id.img_check);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getColor() { return mColorName; }

    /**
     * mColorName is updated for any theme, but a value outside the six cases leaves the previous
     * circle image in place.
     */
    public void setColor(Const.Themes color) {

        // set color text and image
        mColorName = color.get();
        switch (color) {
            case BLUE:
                mImgColor.setImageResource(R.drawable.theme_circle_01);
                break;
            case CYAN:
                mImgColor.setImageResource(R.drawable.theme_circle_02);
                break;
            case GREEN:
                mImgColor.setImageResource(R.drawable.theme_circle_03);
                break;
            case YELLOW:
                mImgColor.setImageResource(R.drawable.theme_circle_04);
                break;
            case ORANGE:
                mImgColor.setImageResource(R.drawable.theme_circle_05);
                break;
            case PINK:
                mImgColor.setImageResource(R.drawable.theme_circle_06);
                break;
        }
    }

    public boolean isCheck() {
        // Visibility is the only record of selection, so a check image set INVISIBLE from
        // elsewhere would read as unchecked.
        return mImgCheck.getVisibility() == View.VISIBLE ? true : false;
    }

    public void setCheck(boolean check) {
        // set item color check
        if (check) {
            mImgCheck.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden check mark takes no layout space.
            mImgCheck.setVisibility(View.GONE);
        }
    }

}
