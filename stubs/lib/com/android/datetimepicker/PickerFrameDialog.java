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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Commits what was typed into the picker's spinner fields. A spinner takes its field's text when
     * the field loses focus to another field (losing it to none fails in the platform picker's
     * 12-hour form), so focus goes once round the fields.
     */
    protected static void commitFields(ViewGroup picker) {
        List<View> fields = new ArrayList<>();
        addFields(picker, fields);
        for (View field : fields) field.requestFocus();
        if (!fields.isEmpty()) fields.get(0).requestFocus();
    }

    private static void addFields(View view, List<View> fields) {
        if (view instanceof EditText) {
            fields.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addFields(group.getChildAt(i), fields);
            }
        }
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
