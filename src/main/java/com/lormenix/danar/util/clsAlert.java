/*
 * Shows an AlertDialog with a title, a message and a positive button, optionally with a negative
 * button whose listener is separate.
 */
package com.lormenix.danar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lormenix.anydana.R;

public class clsAlert {
    public static void Exec_Alert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // The positive button text defaults to the app's str_088 resource.
        Exec_Alert(context, title, message, context.getString(R.string.str_088), listener);
    }

    public static void Exec_Alert(Context context, String title, String message, String ok_title, DialogInterface.OnClickListener listener) {
        // The dialog is built and shown at once, so context must be able to host a window, such as
        // an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ok_title, listener);
        builder.show();
    }

    public static void Exec_Alert(Context context, String title, String message, String ok_title, DialogInterface.OnClickListener listener, String cancel_title,
                                  DialogInterface.OnClickListener cancel_listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ok_title, listener);
        // A null listener still shows the button, and tapping it just dismisses the dialog.
        builder.setNegativeButton(cancel_title, cancel_listener);
        builder.show();
    }
}
