/*
 * Stand-in for the outside library com.android.datetimepicker, which no registry serves: the
 * frame that its date and time picker dialogs share. Written from this project's callers only: a
 * DialogFragment holding the dialog's header and picker, and Cancel / OK buttons, coloured by the
 * setters DanaUtil calls.
 */
package com.android.datetimepicker;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PickerFrameDialog extends DialogFragment {

    // colours (0 = not set, the platform default is kept)
    protected int mDialogBgColor, mPickerBgColor, mOkBgColor, mCancelBgColor;
    private int mBottomTextColor;

    /** dialog background, picker background, OK button background, Cancel button background */
    public void setBgColor(int dialogBgColor, int pickerBgColor, int okBgColor, int cancelBgColor) {
        mDialogBgColor = dialogBgColor;
        mPickerBgColor = pickerBgColor;
        mOkBgColor = okBgColor;
        mCancelBgColor = cancelBgColor;
    }

    public void setBottomTextColor(int textColor) {
        mBottomTextColor = textColor;
    }

    /** Adds the header and the picker to the dialog's root. */
    protected abstract void addContent(Context context, LinearLayout root);

    /** OK: takes the picker's value and hands it to the listener. */
    protected abstract void commit();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Context context = getActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mDialogBgColor != 0) root.setBackgroundColor(mDialogBgColor);
        addContent(context, root);

        // bottom buttons
        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        Button btnCancel = bottomButton(context, "Cancel", mCancelBgColor);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnOk = bottomButton(context, "OK", mOkBgColor);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
                dismiss();
            }
        });
        bottom.addView(btnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(btnOk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bottom);
        return root;
    }

    private Button bottomButton(Context context, String text, int bgColor) {
        Button btn = new Button(context);
        btn.setText(text);
        if (mBottomTextColor != 0) btn.setTextColor(mBottomTextColor);
        if (bgColor != 0) btn.setBackgroundColor(bgColor);
        return btn;
    }

    protected static void setTextColors(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColors(group.getChildAt(i), color);
            }
        }
    }
}
