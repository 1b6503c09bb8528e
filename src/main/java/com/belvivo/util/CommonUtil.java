/*
 * Static helpers that an Android app calls directly with a Context. They cover soft keyboard
 * control, launching other apps, maps or the store, network and GPS checks, phone-number and time
 * formatting, and hex/byte conversion. Others build a device-derived UUID, post notifications, and
 * scrape the store page for an app's published version. The methods share no state; each asks the
 * system for the service it needs on every call. Many catch every exception and return null,
 * false, the input unchanged or nothing, so callers get no error signal. The two store-version
 * lookups do blocking network I/O, so they belong on a background thread.
 */
package com.belvivo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class CommonUtil {
    /*
     * extra method
     */

    public static void hideKeyboard(Context context, View editText) {
        // Any failure, such as a null view, is swallowed and the keyboard is left as it was.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        } catch (Exception e) {
        }
    }

    public static void showKeyPad(Context aContext, View aView) {
        // Fails silently in the same way as hideKeyboard; the keyboard is requested for aView with
        // no flags.
        try {
            InputMethodManager imm = (InputMethodManager) aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(aView, 0);

        } catch (Exception e) {
        }
    }

    public static void appStartOrMarket(Context aContext, String aPackage) {
        try {
            // A launch intent exists only when aPackage is installed and has a launcher activity;
            // otherwise the store page for that package is opened instead.
            Intent aIntent = aContext.getPackageManager().getLaunchIntentForPackage(aPackage);
            if (aIntent != null) {
                // NEW_TASK lets the launch succeed when aContext is not an Activity.
                aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                aContext.startActivity(aIntent);

            } else {
                // Any exception from either start, e.g. no app handling the market: scheme, is
                // swallowed.
                aContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aPackage)));
            }

        } catch (Exception e) {
        }
    }

    public static void showGoogleMapAddress(Context context, String address) {
        if (context == null) {
            return;
        }

        if (address == null || address.equals("")) {
            return;
        }

        // The geo URI with 0,0 and a q parameter asks the maps app to search for the encoded
        // address, so a space becomes %20.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        // resolveActivity checks that the maps package is installed before launching; unlike the
        // helpers above, an exception from startActivity here is not caught.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);

        } else {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
            context.startActivity(marketIntent);
        }
    }


    /*
     * phone method
     */

    public static boolean checkNetworkState(Context aContext) {
        // Mobile, Wi-Fi and WiMAX are checked in turn and the first connected one returns true;
        // any other network type, or all three null, gives false.
        ConnectivityManager connectivity = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mWimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if (mobile != null && mobile.isConnected()) {
            return true;
        }

        if (wifi != null && wifi.isConnected()) {
            return true;
        }

        if (mWimax != null && mWimax.isConnected()) {
            return true;
        }

        return false;
    }

    public static String getIpaddress(Context aContext) {
        WifiManager wm = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
        String ip = String.format("%d.%d.%d.%d", (wm.getConnectionInfo().getIpAddress() & 0xff), (wm.getConnectionInfo().getIpAddress() >> 8 & 0xff), (wm.getConnectionInfo().getIpAddress() >> 16 & 0xff), (wm.getConnectionInfo().getIpAddress() >> 24 & 0xff));

        return ip;
    }

    public static void sendGMail(Context aContext, String mFilePath, String mTitle, String mDesc, String mStartTitle) {
        final File aFile = new File(mFilePath);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");

        PackageManager pm = aContext.getPackageManager();
        // message/rfc822 limits the query to email-capable activities; if none exist, nothing is
        // started.
        List<ResolveInfo> ria = pm.queryIntentActivities(i, 0);

        if (!ria.isEmpty()) {
            for (ResolveInfo ri : ria) {
                // Only a package or activity name containing gmail gets the subject,
                // HTML-converted body and attachment, and has the package pinned. With no match
                // the chooser still opens, but for a bare intent without these extras.
                if (ri.activityInfo.packageName.toLowerCase().contains("gmail")
                        || ri.activityInfo.name.toLowerCase().contains("gmail")) {

                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                    i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mDesc));
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aFile));
                    i.setPackage(ri.activityInfo.packageName);

                    break;
                }
            }

            aContext.startActivity(Intent.createChooser(i, mStartTitle));
        }
    }

    @SuppressWarnings("deprecation")
    public static void wakeUpLcd(Context aContext) {
        PowerManager powerLock = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and releasing straight away lets
        // it time out normally, so this only wakes the display; the tag is the caller's class
        // name.
        WakeLock aLock = powerLock.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, aContext.getClass().getName());
        if (aLock != null) {
            aLock.acquire();
            aLock.release();
        }
    }

    public static String getPhoneNumber(Context aContext) {
        String phoneNumber = null;
        try {
            TelephonyManager aTelephoneManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null, which changePhoneNumber passes back; a permission
            // failure lands in the catch and also yields null.
            phoneNumber = changePhoneNumber(aTelephoneManager.getLine1Number());

        } catch (Exception e) {
        }

        return phoneNumber;
    }

    public static String changePhoneNumber(String aPhone) {
        try {
            // The +82 prefix becomes a leading 0 before stripping, so "+82 10-1234-5678" becomes
            // "01012345678"; a null input throws inside and comes back as null.
            return changeOnlyNumber(aPhone.replace("+82", "0"));

        } catch (Exception e) {
            return aPhone;
        }
    }

    public static String changeOnlyNumber(String aPhone) {
        try {
            // Keeps digits only; null makes replace throw and is returned as null.
            return aPhone.replace(" ", "").replaceAll("[^0-9]", "");

        } catch (Exception e) {
            return aPhone;
        }
    }

    public static String addPhoneHyphen(String aPhone) {
        try {
            // Lengths are counted after stripping, and the result is built from the digits; input
            // that matches no branch, or is too short for a substring, returns the original aPhone
            // unchanged.
            String aNumber = changeOnlyNumber(aPhone);

            // Numbers starting 02 split after two digits: "021234567" gives "02-123-4567" and
            // "0212345678" gives "02-1234-5678"; 11 or more digits fall through.
            if (aNumber.startsWith("02")) {
                if (aNumber.length() < 10) {
                    return aNumber.substring(0, 2) + "-" + aNumber.substring(2, 5) + "-" + aNumber.substring(5);

                } else if (aNumber.length() < 11) {
                    return aNumber.substring(0, 2) + "-" + aNumber.substring(2, 6) + "-" + aNumber.substring(6);

                }

            } else {
                // Other numbers: "1234567" gives "123-4567", "15881234" gives "1588-1234",
                // "0311234567" gives "031-123-4567" and "01012345678" gives "010-1234-5678"; 12 or
                // more digits fall through.
                if (aNumber.length() < 8) {
                    return aNumber.substring(0, 3) + "-" + aNumber.substring(3);

                } else if (aNumber.length() < 9) {
                    return aNumber.substring(0, 4) + "-" + aNumber.substring(4);

                } else if (aNumber.length() < 11) {
                    return aNumber.substring(0, 3) + "-" + aNumber.substring(3, 6) + "-" + aNumber.substring(6);

                } else if (aNumber.length() < 12) {
                    return aNumber.substring(0, 3) + "-" + aNumber.substring(3, 7) + "-" + aNumber.substring(7);
                }

            }

        } catch (Exception e) {
        }

        return aPhone;
    }

    public static String changeSecondToString(long aSecond) {
        String aResult = "";
        try {
            // Whole minutes are followed by leftover seconds, so 125 gives "2분 5초" and 120 drops
            // the zero seconds to "2분". Under a minute, including 0 and negatives, the seconds
            // branch gives e.g. "45 초", with a space before the unit.
            if ((aSecond / 60) > 0) {
                aResult = (aSecond / 60) + "분";

                if ((aSecond % 60) > 0) {
                    aResult = aResult + " " + (aSecond % 60) + "초";
                }

            } else {
                aResult = (aSecond) + " 초";
            }

        } catch (Exception e) {
        }

        return aResult;
    }

    public static String toNumFormat(int num) {
        // Grouping uses the default locale's separator, so 1234567 formats as 1,234,567 where that
        // separator is a comma.
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(num);
    }

    public static String timeFormatToHourMinute(long l) {
        // The time is read in the device's default time zone; hours are 24-hour and unpadded and
        // minutes are padded to two digits, so 9:05 gives "9시 05분".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(l);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return hour + "시" + " " + (minute > 9 ? "" : "0") + minute + "분";
    }

    public static String toMinute(int myJamTime) {
        return myJamTime + "분";
    }

    // 사업자 번호 체크
    public static boolean checkCompNumber(String aNumber) {
        // Non-digits are stripped first, so "123-45-67891" is checked as ten digits; null stays
        // null and fails the length test.
        aNumber = changeOnlyNumber(aNumber);
        if (aNumber == null || aNumber.length() != 10) {
            return false;
        }

        int aMultiplyVal[] = {
                1, 3, 7, 1, 3, 7, 1, 3, 5
        };

        if (aNumber.length() != 10) {
            return false;
        }

        // The first nine digits get weights 1,3,7,1,3,7,1,3,5, then the ninth digit times 5,
        // integer-divided by 10, is added again. For 1234567891 the weighted sum is 165, plus
        // 45/10 = 4 gives 169, and (10 - 9) % 10 = 1 matches the last digit, so it passes;
        // 1234567890 fails.
        int aSum = 0;
        for (int i = 0; i < 9; i++) {
            //체크
            if (aNumber.charAt(i) < ('0') || aNumber.charAt(i) > ('9')) {
                return false;
            }

            aSum += (Character.getNumericValue(aNumber.charAt(i))
                    * aMultiplyVal[i]);
        }

        aSum += ((Character.getNumericValue(aNumber.charAt(8)) * 5) / 10);

        int aTempCode = 10 - (aSum % 10);
        // This modulo maps a sum ending in 0 to check digit 0 instead of 10.
        aTempCode %= 10;

        return (aTempCode == Character.getNumericValue(aNumber.charAt(9)));
    }


    /*
     * byte method
     */

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte is masked to 0..255 so negative values don't sign-extend, then split into high and
     * low nibbles: {0x0A, (byte) 0xFF} gives "0AFF".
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
     * Reads the byte as unsigned, so (byte) 0xFF gives 255 rather than -1.
     */
    public static int ByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Expects an even number of hex digits in either case, e.g. "0a1F" gives {0x0A, 0x1F}; an odd
     * length makes charAt(i + 1) throw.
     */
    public static byte[] hexToBytes(String aData) {
        int len = aData.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(aData.charAt(i), 16) << 4) + Character.digit(aData.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Keeps only the low 16 bits, big-endian: 0x1234 gives {0x12, 0x34} and 70000 (0x11170) gives
     * {0x11, 0x70}.
     */
    public static byte[] IntToByteArray2(int value) {
        byte[] result = new byte[2];

        result[1] = (byte) (value & 0xFF);
        result[0] = (byte) ((value & 0xFF00) >> 8);

        return result;
    }


    /*
     * device imei + sim serial number
     */

    public static String getDeviceUuid(Context aContext) {
        try {
            TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null ID into the text "null", so a missing value still
            // hashes instead of throwing.
            String tmDevice = "" + tm.getDeviceId();
            String tmSerial = "" + tm.getSimSerialNumber();
            String androidId = "" + Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The Android ID hash forms the most significant 64 bits. The device ID hash, shifted
            // left 32 and ORed with the SIM serial hash, forms the least significant. The same
            // three inputs always give the same UUID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            return deviceUuid.toString();

        } catch (Exception e) {

        }

        return null;
    }


    /*
     * notification
     */

    public static void showNoti(Context aContext, PendingIntent aIntent, int aIcon, String aTitle, String aDesc, long aIndex) {
        try {
            // Jsoup reduces HTML in the title and text to plain text; null or empty values reach
            // the builder unchanged.
            if (aTitle != null && !aTitle.equals("")) {
                aTitle = Jsoup.parse(aTitle).text();
            }

            if (aDesc != null && !aDesc.equals("")) {
                aDesc = Jsoup.parse(aDesc).text();
            }

            // An index of 0 uses the current time, truncated to int by the cast below, as a fresh
            // notification ID. A nonzero index reuses its ID, so a later call with the same index
            // replaces the earlier notification.
            long aNum = (aIndex == 0 ? System.currentTimeMillis() : aIndex);
            Notification mNoti = new Notification.Builder(aContext)
                    .setContentTitle(aTitle).setTicker(aDesc).setContentText(aDesc)
                    .setSmallIcon(aIcon).setContentIntent(aIntent).setAutoCancel(true).build();

            // Sound and vibration are added to the built notification's defaults; any failure in
            // this method is swallowed and nothing is shown.
            mNoti.defaults |= Notification.DEFAULT_SOUND;
            mNoti.defaults |= Notification.DEFAULT_VIBRATE;

            NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify((int) aNum, mNoti);

        } catch (Exception e) {
        }
    }


    /*
     * market version
     */

    public static String getMarketVersion(String aPackage) {
        try {
            // Fetches and parses the store page, blocking the caller, and returns the text of the
            // first .content element whose itemprop is softwareVersion; null means a network
            // failure or no such element.
            for (Element element : Jsoup.connect("https://play.google.com/store/apps/details?id=" + aPackage).get()
                    .select(".content")) {
                if (element.attr("itemprop").equals("softwareVersion")) {
                    return element.text().trim();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMarketVersionFast(String aPackage) {
        String aHtml = "";
        String aVersion = null;

        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + aPackage);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return null;
            }

            // Only the connect is limited to 5 seconds; a non-200 response leaves aHtml empty, so
            // the method returns null.
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.setDoOutput(false);

            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        String line;

                        while ((line = br.readLine()) != null) {
                            // Lines are joined without their newlines, so text split across lines
                            // of the page is contiguous for the marker search below.
                            aHtml = aHtml + line;
                        }
                    } finally {
                        br.close();
                    }
                }
            } finally {
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // the version text follows the softwareVersion attribute in the store page
        String aKey = "softwareVersion\">";
        int aIndex = aHtml.indexOf(aKey);
        if (aIndex != -1) {
            // The text after the marker is cut at the next tag and trimmed, so softwareVersion">
            // 1.2.3 </div> yields "1.2.3".
            String aTemp = aHtml.substring(aIndex + aKey.length(), aIndex + aKey.length() + 100);
            aVersion = aTemp.substring(0, aTemp.indexOf("<")).trim();
        }

        return aVersion;
    }


    /*
     * etc
     */

    public static boolean isEmail(String aEmail) {
        if (aEmail == null) {
            return false;
        }

        return Pattern.matches("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+", aEmail.trim());
    }

    public static boolean checkGPS(Context aContext) {
        LocationManager gps = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the GPS provider is switched on in settings, not whether a location fix
        // exists.
        return gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean stringEquals(String origin, String compare) {
        try {
            // A null origin throws and yields false, so two nulls compare as unequal.
            if (origin.equals(compare)) {
                return true;
            }

        } catch (Exception e) {
        }

        return false;
    }
}
