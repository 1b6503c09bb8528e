package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.clsTheme;

/**
 * Full-screen overlay that asks for the pump password after connecting and on return to the app.
 * It covers and blocks everything under it until the password matches Const.mPassword, which the
 * connect handshake stores without leading zeros (decimal on classic Bluetooth, hex digits on BLE;
 * a 4-digit pump password reads the same digits either way).
 */
public class PasswordView extends FrameLayout implements View.OnClickListener {
    private Context mContext = null;

    private EditText edt_password = null;
    private TextView txt_password_error = null;
    private Button btn_password_ok = null;

    public PasswordView(Context context) {
        super(context);
        mContext = context;

        View viewRoot = View.inflate(mContext, R.layout.widget_password_view, null);
        addView(viewRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        edt_password = (EditText) findViewById(R.id.edt_password);
        txt_password_error = (TextView) findViewById(R.id.txt_password_error);
        btn_password_ok = (Button) findViewById(R.id.btn_password_ok);
        btn_password_ok.setOnClickListener(this);

        // Touches stop here, so nothing under the overlay can be used.
        setClickable(true);
        setSoundEffectsEnabled(false);
    }

    /**
     * Shows the prompt with an empty field on the theme background. The callers' flag (true after
     * connecting, false on return to the app) needs no different handling here.
     */
    public void showPassword(boolean isError) {
        setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));
        edt_password.setText("");
        txt_password_error.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
        edt_password.requestFocus();
    }

    /**
     * Hides the prompt and its keyboard (also used on disconnect).
     */
    public void hidePassword(boolean isClear) {
        edt_password.setText("");
        txt_password_error.setVisibility(View.INVISIBLE);
        setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_password.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_password_ok) {
            if (isCorrect(edt_password.getText().toString())) {
                hidePassword(true);
            } else {
                edt_password.setText("");
                txt_password_error.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares the typed digits with Const.mPassword in the form it is stored: leading zeros
     * dropped ("0123" is stored as "123", "0000" as "0"). Nothing matches before a pump has sent
     * its password.
     */
    private boolean isCorrect(String typed) {
        if (typed.length() == 0 || Const.mPassword.length() == 0) return false;

        int start = 0;
        while (start < typed.length() - 1 && typed.charAt(start) == '0') start++;

        return typed.substring(start).equalsIgnoreCase(Const.mPassword);
    }
}
