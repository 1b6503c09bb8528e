/*
 * Static helpers, with no state beyond a hex digit table. They cover hex text to and from byte
 * arrays, colouring the date and time picker dialogs from clsTheme colours, and glucose slope
 * work. The slope helpers compute a slope from two readings and map it to trend-arrow drawables.
 * Other helpers load drawables across API levels and build pressed or selected state backgrounds
 * from a shape resource tinted at runtime.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.R;
import com.belvivo.util.BitmapUtil;
import com.belvivo.util.ImageResUtil;

public class DanaUtil {

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; the & 0xFF stops sign
     * extension, so {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The inverse of bytesToHex, accepting either letter case: "0aff" gives {0x0A, (byte) 0xFF}.
     * An odd-length string throws on charAt(i + 1) for the last character.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /*****************************************************************************
     * Set Date theme picker
     *****************************************************************************/
    public static void setDatePickerColor(Context context, DatePickerDialog datePickerDialog) {
        // A null dialog is ignored; Color.parseColor throws IllegalArgumentException if a theme
        // colour string cannot be parsed.
        if (datePickerDialog != null) {

            clsTheme theme = clsTheme.getInstance(context);

            int iColorBg = Color.parseColor(theme.Color_Bg);
            // The header's selected colour is derived from the theme background and black with a
            // 0.2 blend factor.
            int iColorSelected = BitmapUtil.blendColors(iColorBg, Color.BLACK, 0.2f);
            int iColorSelectedText = Color.parseColor(theme.Color_Button_01_Content);
            int iColorText = Color.parseColor(theme.Color_Text_03);

            //Header
            datePickerDialog.setTopWeekColor(iColorSelectedText, iColorSelected);
            datePickerDialog.setTopDateColor(iColorSelected, iColorSelectedText);
            //Calender
            datePickerDialog.setBgColor(iColorBg, iColorSelectedText, iColorBg, iColorBg);
            datePickerDialog.setBottomTextColor(iColorSelectedText);
            datePickerDialog.setDateColors(iColorText, iColorBg, iColorBg);
            datePickerDialog.setYearColors(iColorText, iColorBg);
        }
    }

    public static void setTimePickerColor(Context context, com.android.datetimepicker.time.TimePickerDialog timePickerDialog) {
        if (timePickerDialog != null) {

            clsTheme theme = clsTheme.getInstance(context);

            int iColorBg = Color.parseColor(theme.Color_Bg);
            int iColorSelected = BitmapUtil.blendColors(iColorBg, Color.BLACK, 0.2f);
            int iColorSelectedText = Color.parseColor(theme.Color_Button_01_Content);
            int iColorText = Color.parseColor(theme.Color_Text_03);

            timePickerDialog.setTopTimeColor(iColorSelected, iColorSelectedText);
            // The second background argument is a fixed ARGB constant here, whereas the date
            // picker passes the theme's selected text colour.
            timePickerDialog.setBgColor(iColorBg, 0xFFE3E9F3, iColorBg, iColorBg);
            timePickerDialog.setBottomTextColor(iColorSelectedText);
            timePickerDialog.setAmPmCirCleColor(iColorSelectedText, iColorBg, iColorText);
            timePickerDialog.setClockBgColor(iColorSelectedText, iColorText);
            timePickerDialog.setClockNumColor(iColorText, iColorText);
            timePickerDialog.setClockSelectorColors(iColorText, iColorBg);
        }
    }

    public static double glucoseCalculateSlope(double glucoseMeasurement1, long timestamp1, double glucoseMeasurement2, long timestamp2) {
        // Equal timestamps would divide by zero, so they return 0; equal readings return 0 as
        // well.
        if (timestamp2 == timestamp1 || glucoseMeasurement2 == glucoseMeasurement1) {
            return 0;
        }
        // Change in reading per unit of timestamp difference: 100 at 0 and 130 at 10 gives 3.0.
        return (glucoseMeasurement2 - glucoseMeasurement1) / ((double) (timestamp2 - timestamp1));
    }

    public static Drawable getDrawable(Context context, int id) {
        try {
            // Context.getDrawable exists from API 21; older releases fall back to the Resources
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.getDrawable(id);
            } else {
                return context.getResources().getDrawable(id);
            }
        } catch (Throwable e) {
            // drawable not found
            return null;
        }
    }

    public static void setBackgroundSelectDrawable(final View pView, int iResId, int iColor) {
        if (pView == null) {
            return;
        }
        // The resource is loaded twice to get separate normal and pressed instances, and mutate
        // lets each be recoloured without changing other drawables from the same resource.
        Drawable drNormal = getDrawable(pView.getContext(), iResId);
        // The cast requires the resource to be a shape drawable.
        GradientDrawable drawable = (GradientDrawable) drNormal;
        drawable.mutate();
        drawable.setColor(iColor);

        Drawable drPress = getDrawable(pView.getContext(), iResId);
        GradientDrawable drawPress = (GradientDrawable) drPress;
        drawPress.mutate();
        drawPress.setColor(ImageResUtil.addColor(iColor, -51));

        StateListDrawable imgStateListDrawableOn = new StateListDrawable();
        imgStateListDrawableOn.addState(new int[]{-android.R.attr.state_pressed}, drNormal);
        // Not-pressed and pressed are mutually exclusive, so exactly one of the two entries
        // matches at any time.
        imgStateListDrawableOn.addState(new int[]{android.R.attr.state_pressed}, drPress);

        // View.setBackground exists from API 16, which is what > 15 tests.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            pView.setBackground(imgStateListDrawableOn);
        } else {
            pView.setBackgroundDrawable(imgStateListDrawableOn);
        }
    }

    /**
     * Same construction as setBackgroundSelectDrawable, but it switches on the selected state,
     * takes an explicit selected colour and does no null check on pView.
     */
    public static void setBackgroundSelectedDrawable(final View pView, int iResId, int iColor, int iColorSelected) {
        Drawable drNormal = getDrawable(pView.getContext(), iResId);
        GradientDrawable drawable = (GradientDrawable) drNormal;
        drawable.mutate();
        drawable.setColor(iColor);

        Drawable drPress = getDrawable(pView.getContext(), iResId);
        GradientDrawable drawPress = (GradientDrawable) drPress;
        drawPress.mutate();
        drawPress.setColor(iColorSelected);

        StateListDrawable imgStateListDrawableOn = new StateListDrawable();
        imgStateListDrawableOn.addState(new int[]{-android.R.attr.state_selected}, drNormal);
        imgStateListDrawableOn.addState(new int[]{android.R.attr.state_selected}, drPress);

        if (android.os.Build.VERSION.SDK_INT > 15) {
            pView.setBackground(imgStateListDrawableOn);
        } else {
            pView.setBackgroundDrawable(imgStateListDrawableOn);
        }
    }

    public static int ByteToInt(byte bt) {
        // Reads the byte as unsigned 0 to 255, so (byte) 0xF0 gives 240 rather than -16.
        return ((int) bt & 0xFF);
    }

    /**
     * Bands have inclusive upper bounds checked in ascending order: -2.5 maps to the low icon, 1.0
     * to normal and 5 to very high. A slope above 40, or NaN, returns 0.
     */
    public static int glucoseSlopeToArrowSymbol(double slope) {
        int id = 0;

        if (slope <= -3.5) {
            id = R.drawable.icon_cgms_val_level_verylow;
        } else if (slope <= -2) {
            id = R.drawable.icon_cgms_val_level_low;
        } else if (slope <= -1) {
            id = R.drawable.icon_cgms_val_level_thanlow;
        } else if (slope <= 1.0) {
            id = R.drawable.icon_cgms_val_level_normal;
        } else if (slope <= 2.0) {
            id = R.drawable.icon_cgms_val_level_thanhigh;
        } else if (slope <= 3.5) {
            id = R.drawable.icon_cgms_val_level_high;
        } else if (slope <= 40) {
            id = R.drawable.icon_cgms_val_level_veryhigh;
        }
        return id;
    }

    public static int glucoseSlopeToSimpleArrowSymbol(double slope) {
        int id = 0;
        // At -1 or below the down arrow is used; above -1 up to 1.0 the result stays 0; anything
        // above 1.0 gives the up arrow.
        if (slope <= -1) {
            id = R.drawable.icon_cgm_noti_down;
        } else if (slope <= 1.0) {
        } else {
            id = R.drawable.icon_cgm_noti_up;
        }
        return id;
    }
}
