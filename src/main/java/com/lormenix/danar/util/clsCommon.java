package com.lormenix.danar.util;

import android.app.ActivityManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Small shared helpers: decimal rounding, the UI language, the pump-name filter and the
 * foreground check.
 */
public class clsCommon {

    /**
     * Pump names as a BLE scan reports them. The pump serial is 3 letters, 5 digits and 2 letters
     * (the classic Bluetooth filter in v_DeviceList.checkDevicePump). A BLE pump advertises it as
     * 8 characters without the "00" after the letters, which v_Connect inserts back before storing
     * the name ("ABC12345DE" is advertised as "ABC345DE"). Both forms are accepted.
     */
    private static final Pattern PUMP_NAME = Pattern.compile("^[a-zA-Z]{3}([0-9]{3}|[0-9]{5})[a-zA-Z]{2}$");

    /**
     * Rounds half up to the given number of decimals, e.g. roundOff(1.005, 2) = 1.01 and
     * roundOff(2.44, 1) = 2.4. NaN and infinities come back unchanged.
     */
    public static double roundOff(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Two-letter language code of the current configuration, e.g. "en" or "de".
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * True when a scanned BLE device name is a pump serial (see PUMP_NAME).
     */
    public static boolean isSNCheck(String name) {
        return name != null && PUMP_NAME.matcher(name).matches();
    }

    /**
     * True while this app's process runs with foreground importance.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
