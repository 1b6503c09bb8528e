package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Segmented selector: one button per label in a row, exactly one selected. The value is the
 * selected index. The buttons are built in code and carry no ids, so a popup that looks up its own
 * ids with findViewById never meets them.
 */
public class PopupButtonController extends FrameLayout implements View.OnClickListener {
    private Context mContext = null;

    private LinearLayout mLayButtons = null;
    private ArrayList<TextView> mButtons = new ArrayList<>();

    private int mColor = 0xFF00A0E9;
    private int mValue = 0;

    public PopupButtonController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mLayButtons = new LinearLayout(mContext);
        mLayButtons.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLayButtons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        onValueUpdate();
    }

    /**
     * color (a colour value) paints the frame and the selected button; the others show their
     * label in it.
     */
    public void setTheme(int color) {
        mColor = color;
        onValueUpdate();
    }

    /**
     * Replaces the buttons, one per label in order. The selection is kept if it still exists,
     * otherwise the first button is selected.
     */
    public void setStringViewArray(ArrayList<String> stringViewArray) {
        mLayButtons.removeAllViews();
        mButtons.clear();

        if (stringViewArray != null) {
            for (String label : stringViewArray) {
                TextView button = new TextView(mContext);
                button.setText(label);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                button.setClickable(true);
                button.setOnClickListener(this);
                mLayButtons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                mButtons.add(button);
            }
        }

        if (mValue >= mButtons.size()) mValue = 0;
        onValueUpdate();
    }

    private void setValue(int value) {
        if (value >= 0 && value < mButtons.size()) mValue = value;
        onValueUpdate();
    }

    /**
     * Index of the selected button.
     */
    public int getValue() {
        return mValue;
    }

    @Override
    public void onClick(View v) {
        setValue(mButtons.indexOf(v));
    }

    private void onValueUpdate() {
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(dp(1), mColor);
        mLayButtons.setBackground(frame);

        for (int i = 0; i < mButtons.size(); i++) {
            TextView button = mButtons.get(i);
            boolean isSelected = i == mValue;
            button.setSelected(isSelected);
            button.setBackgroundColor(isSelected ? mColor : Color.TRANSPARENT);
            button.setTextColor(isSelected ? Color.WHITE : mColor);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }
}
