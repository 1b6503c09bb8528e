/*
 * Holds app-wide constants and shared static state: preference key names, feature flags, enums
 * that tie screen keys to the fully qualified class names of view classes, a theme list, helpers
 * that resolve app file directories, and a cache of typefaces loaded from assets. The view-key
 * enums work in both directions: get() yields the class name for a key, and paser() maps a class
 * name back to its key. The non-final static fields are process-wide mutable state; any caller can
 * read or reassign them, and nothing in this class guards them. Typefaces are loaded lazily on
 * first request and then reused.
 */
package com.lormenix.anydana;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.cgms.v_Cgms_Graph;
import com.lormenix.anydana.screen.review.v_Review;
import com.lormenix.anydana.screen.review.v_Review_AlarmCode;
import com.lormenix.anydana.screen.review.v_Review_Basal;
import com.lormenix.anydana.screen.review.v_Review_Bolus;
import com.lormenix.anydana.screen.review.v_Review_BolusAverage;
import com.lormenix.anydana.screen.review.v_Review_CGMS;
import com.lormenix.anydana.screen.review.v_Review_Carbohydrate;
import com.lormenix.anydana.screen.review.v_Review_DailyTotal;
import com.lormenix.anydana.screen.review.v_Review_Glucose;
import com.lormenix.anydana.screen.review.v_Review_Prime;
import com.lormenix.anydana.screen.review.v_Review_Refill;
import com.lormenix.anydana.screen.review.v_Review_Suspend;
import com.lormenix.anydana.screen.review.v_Review_TemporaryBasal;
import com.lormenix.anydana.screen.setting.v_Setting;
import com.lormenix.anydana.screen.setting.v_Setting_Basal;
import com.lormenix.anydana.screen.setting.v_Setting_BasalEdit;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.setting.v_Setting_BolusCirCf;
import com.lormenix.anydana.screen.setting.v_Setting_BolusRate;
import com.lormenix.anydana.screen.setting.v_Setting_ManufacturerAgent;
import com.lormenix.anydana.screen.setting.v_Setting_Notice;
import com.lormenix.anydana.screen.setting.v_Setting_PrivacyPolicy;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor_DeviceList;
import com.lormenix.anydana.screen.setting.v_Setting_Theme;
import com.lormenix.anydana.screen.setting.v_Setting_Time;
import com.lormenix.anydana.screen.setting.v_Setting_UserOption;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip_DeviceList;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus_Step2;
import com.lormenix.anydana.screen.sub.v_Sub_Bolus_Step3;
import com.lormenix.anydana.screen.sub.v_Sub_Main;
import com.lormenix.anydana.screen.v_Connect;
import com.lormenix.anydana.screen.v_DeviceList;
import com.lormenix.anydana.screen.v_Intro;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.anydana.screen.v_Translucent;

import java.util.HashMap;

public class Const {

    /**
     * A compile-time constant, so its value is inlined into every class that reads it; after
     * changing it, those classes must be recompiled.
     */
    public static final boolean IS_TEST = false;

    /**
     * These flags start as false because they are static booleans and are not final, so they take
     * whatever value is assigned at runtime; nothing in this class sets them.
     */
    public static boolean DEFINE_FLAG_CGMS_SHOW;
    public static boolean DEFINE_FLAG_CGMS_POCTECH;
    public static boolean DEFINE_FLAG_CGMS_XDRIP_USE;
    public static boolean DEFINE_FLAG_CGMS_EXPORT_DB;
    /**
     * Mutable and defaults to 5, unlike the final constants around it.
     */
    public static int CONNECT_RETRY_MAX_COUNT = 5;

    public static final String API_URL = "http://service.example/api/";

    /**
     * Each key's string equals its constant name, and that string is the stored key, so editing a
     * value makes previously saved preferences unreachable under the new key.
     */
    public static final String PREF_KEY_BASAL_LABEL_NAME = "PREF_KEY_BASAL_LABEL_NAME";

    public static final String PREF_KEY_CONNECT_DEVICE_IS_BLE = "PREF_KEY_CONNECT_DEVICE_IS_BLE";
    public static final String PREF_KEY_CONNECT_DEVICE_ADDRESS = "PREF_KEY_CONNECT_DEVICE_ADDRESS";
    public static final String PREF_KEY_CONNECT_DEVICE_NAME = "PREF_KEY_CONNECT_DEVICE_NAME";
    public static final String PREF_KEY_PASSKEY = "PREF_KEY_PASSKEY";
    public static final String PREF_KEY_SEL_QUICK_MENU = "PREF_KEY_SEL_QUICK_MENU";
    public static final String PREF_KEY_POPUP_LOCATION = "PREF_KEY_POPUP_LOCATION";
    public static final String PREF_KEY_AUTH_EXPIRED = "PREF_KEY_AUTH_EXPIRED";
    public static final String PREF_KEY_AUTH_FIRST = "PREF_KEY_AUTH_FIRST";
    public static final String PREF_KEY_CGM_POCTECH_DEVICE_NAME = "PREF_KEY_CGM_POCTECH_DEVICE_NAME";
    public static final String PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS = "PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS";
    public static final String PREF_KEY_CGM_POCTECH_USE = "PREF_KEY_CGM_POCTECH_USE";
    public static final String PREF_KEY_LAST_NOTICE_ID = "PREF_KEY_LAST_NOTICE_ID";

    public static final String PREF_KEY_CGM_REF_GLUCOSE_TIME = "PREF_KEY_CGM_REF_GLUCOSE_TIME";
    public static final String PREF_KEY_CGM_REF_GLUCOSE_VALUE = "PREF_KEY_CGM_REF_GLUCOSE_VALUE";
    public static final String PREF_KEY_CGM_XDRIP_DEVICE_NAME = "PREF_KEY_CGM_XDRIP_DEVICE_NAME";
    public static final String PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS = "PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS";
    public static final String PREF_KEY_CGM_XDRIP_METHOD = "PREF_KEY_CGM_XDRIP_METHOD";

    public static final String PREF_KEY_CGM_XDRIP_USE = "PREF_KEY_CGM_XDRIP_USE";
    public static final String PREF_KEY_BT_CALCULATION_OPTION = "PREF_KEY_BT_CALCULATION_OPTION";
    public static final String PREF_KEY_HISTORY_LAST_DATE = "PREF_KEY_HISTORY_LAST_DATE";

    public static final String PREF_KEY_THEME_NAME = "PREF_KEY_THEME_NAME";
    public static final String PREF_KEY_THEME_INDEX = "PREF_KEY_THEME_INDEX";

    /**
     * The value comes from Class.getName(), so it stays correct if the view class is renamed or
     * moved through refactoring.
     */
    public enum ViewKey {
        v_RootView(_RootView.class.getName());

        private String value;

        ViewKey(String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }

    }

    /**
     * Each constant's value is the fully qualified name of the view class it is named after; two
     * entries must never share a class, or paser would only ever return the earlier one.
     */
    public enum ChildViewKey {
        v_Translucent(v_Translucent.class.getName()),

        v_Intro(v_Intro.class.getName()),
        v_Connect(v_Connect.class.getName()),
        v_DeviceList(v_DeviceList.class.getName()),
        v_Main(v_Main.class.getName()),

        v_Review(v_Review.class.getName()),
        v_Review_Bolus(v_Review_Bolus.class.getName()),
        v_Review_BolusAverage(v_Review_BolusAverage.class.getName()),
        v_Review_DailyTotal(v_Review_DailyTotal.class.getName()),
        v_Review_Refill(v_Review_Refill.class.getName()),
        v_Review_Prime(v_Review_Prime.class.getName()),
        v_Review_Carbohydrate(v_Review_Carbohydrate.class.getName()),
        v_Review_Glucose(v_Review_Glucose.class.getName()),
        v_Review_AlarmCode(v_Review_AlarmCode.class.getName()),
        v_Review_Suspend(v_Review_Suspend.class.getName()),
        v_Review_TemporaryBasal(v_Review_TemporaryBasal.class.getName()),
        v_Review_Basal(v_Review_Basal.class.getName()),
        v_Setting(v_Setting.class.getName()),
        v_Setting_Theme(v_Setting_Theme.class.getName()),
        v_Setting_PrivacyPolicy(v_Setting_PrivacyPolicy.class.getName()),
        v_Setting_ManufacturerAgent(v_Setting_ManufacturerAgent.class.getName()),
        v_Setting_Bolus(v_Setting_Bolus.class.getName()),
        v_Setting_BolusRate(v_Setting_BolusRate.class.getName()),
        v_Setting_BolusCirCf(v_Setting_BolusCirCf.class.getName()),
        v_Setting_Basal(v_Setting_Basal.class.getName()),
        v_Setting_BasalEdit(v_Setting_BasalEdit.class.getName()),
        v_Setting_Time(v_Setting_Time.class.getName()),
        v_Setting_UserOption(v_Setting_UserOption.class.getName()),
        v_Cgms_Graph(v_Cgms_Graph.class.getName()),
        v_Setting_Sensor(v_Setting_Sensor.class.getName()),
        v_Setting_Sensor_DeviceList(v_Setting_Sensor_DeviceList.class.getName()),
        v_Review_CGMS(v_Review_CGMS.class.getName()),

        v_Setting_xDrip(v_Setting_xDrip.class.getName()),
        v_Setting_xDrip_DeviceList(v_Setting_xDrip_DeviceList.class.getName()),

        v_Setting_Notice(v_Setting_Notice.class.getName()),
        /**
         * The trailing comma before this semicolon is legal Java, so new entries can be appended
         * above it without touching other lines.
         */
        ;

        private String value;

        ChildViewKey(String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first key whose class name equals
         * the argument exactly; for example, passing v_Main.class.getName() returns v_Main. It
         * returns null when nothing matches, including when className is null, because
         * equals(null) is false for every key, so callers must null-check the result.
         */
        public static ChildViewKey paser(String className) {
            ChildViewKey[] list = ChildViewKey.values();
            for (ChildViewKey key : list) {
                if (key.get().equals(className)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Follows the same key-to-class-name pattern as ChildViewKey, but covers the sub-content views
     * and is kept as a separate set.
     */
    public enum SubContentViewKey {
        v_Sub_Main(v_Sub_Main.class.getName()),
        v_Sub_Bolus(v_Sub_Bolus.class.getName()),
        v_Sub_Bolus_Step2(v_Sub_Bolus_Step2.class.getName()),
        v_Sub_Bolus_Step3(v_Sub_Bolus_Step3.class.getName()),
        ;

        private String value;

        SubContentViewKey(String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }

        /**
         * Linear lookup with the same contract as ChildViewKey.paser: exact, case-sensitive match
         * on the full class name, and null when there is no match.
         */
        public static SubContentViewKey paser(String className) {
            SubContentViewKey[] list = SubContentViewKey.values();
            for (SubContentViewKey key : list) {
                if (key.get().equals(className)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Defaults to 0 as a static int; this class gives no meaning to its values.
     */
    public static int mGlucoseUnit;
    public static String mPassword = "";

    /**
     * Evaluated once during class initialization, the first time Const is touched, so the path is
     * fixed for the life of the process.
     */
    public static final String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Returns the absolute path of the app's internal files directory; any exception, such as a
     * NullPointerException from a null context, is swallowed and yields null, so callers must
     * handle null.
     */
    public static final String getLocalFileDir(Context context) {

        String path = null;

        try {
            path = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
            path = null;
        }

        return path;
    }

    /**
     * Context.getExternalFilesDir(null) returns null when shared storage is unavailable; the
     * resulting NullPointerException is caught here, so the method returns null in that case
     * instead of throwing.
     */
    public static final String getExternalFileDir(Context context) {
        String path = null;

        try {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            path = null;
        }

        return path;
    }

    /**
     * Each theme carries a capitalised colour name, which get() returns unchanged.
     */
    public enum Themes {
        BLUE("Blue"), CYAN("Cyan"),
        GREEN("Green"), YELLOW("Yellow"),
        ORANGE("Orange"), PINK("Pink"),
        ;

        private String color;

        Themes(String color) {

            this.color = color;
        }

        public String get() {
            return color;
        }
    }

    /**
     * Keyed by the asset path exactly as passed in, so two different spellings of the same file
     * are cached as separate entries.
     */
    private static HashMap<String, Typeface> mTypefaceMap = new HashMap<String, Typeface>();

    /**
     * Returns the cached typeface for path if one exists, otherwise creates it from the app's
     * assets and caches it. A failed load prints the stack trace, returns null and stores nothing,
     * so the next call with the same path tries the load again.
     */
    public static Typeface getTypeface(Context context, String path) {

        if (mTypefaceMap == null)
            mTypefaceMap = new HashMap<String, Typeface>();

        Typeface typeface = null;

        // Only non-null typefaces are ever put into the map, so a hit here always skips the asset
        // load below.
        if (mTypefaceMap.containsKey(path))
            typeface = mTypefaceMap.get(path);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                e.printStackTrace();
                typeface = null;
            }
        }

        // On a cache hit this puts the same object back under the same key, which leaves the map
        // unchanged.
        if (typeface != null)
            mTypefaceMap.put(path, typeface);

        return typeface;
    }

}
