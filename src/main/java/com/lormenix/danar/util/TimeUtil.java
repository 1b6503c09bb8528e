/*
 * Converts between epoch milliseconds, Date and fixed-width digit strings, compares two instants
 * field by field, and builds relative "ago" text. Every conversion goes through
 * Calendar.getInstance(), so results follow the device's default time zone and locale. The compact
 * digit strings hold the month as Calendar's zero-based index, and the matching parsers read it
 * back the same way, so a string from getTimeToString turns into the same instant again through
 * getStringToTime. The day-start, hour-start and day-end variants keep the date fields and write
 * fixed values for the lower ones. Most methods swallow exceptions and return null, 0, -1 or false
 * instead.
 */
package com.lormenix.danar.util;

import android.content.Context;

import com.lormenix.anydana.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * Millisecond counts for one second, minute, hour and day; the methods in this class use
     * literal arithmetic instead of these constants.
     */
    public final static long TIME_SECOND_TO_MILLISECOND = 1000L;
    public final static long TIME_MINUTE_TO_MILLISECOND = 60000L;
    public final static long TIME_HOUR_TO_MILLISECOND = 3600000L;
    public final static long TIME_DAY_TO_MILLISECOND = 86400000L;

    public static String getTimeToString_YMDHMS(Date date) {
        // This overload has no null check or try block, so a null date throws NullPointerException
        // here, unlike the hour and day variants below.
        return getTimeToString_YMDHMS(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSS
    public static String getTimeToString_YMDHMS(long time) {
        // Builds 14 digits: a 4-digit year, then two digits each for month, day, 24-hour hour,
        // minute and second. Returns null only if an exception is thrown before dateString is
        // first assigned.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based and is written unchanged, so March comes out as 02 and
            // December as 11; StringdateToDate_YMDHMS(s, true) reads it back unchanged.
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += format_00.format(calendar.get(Calendar.MINUTE));
            dateString += format_00.format(calendar.get(Calendar.SECOND));
        } catch (Exception e) {
        }

        return dateString;
    }

    public static String getTimeToString(Date date) {
        return getTimeToString(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToString(long time) {
        // Same layout as the 14-digit form plus three-digit milliseconds, 17 characters in all.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += format_00.format(calendar.get(Calendar.MINUTE));
            dateString += format_00.format(calendar.get(Calendar.SECOND));
            // The three-digit pad keeps the width fixed, e.g. 09:05:03.007 ends in 090503007
            // rather than 09050307.
            dateString += format_000.format(calendar.get(Calendar.MILLISECOND));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static long getStringToTime(String dateTime) {
        // Returns 0 when dateTime is null, shorter than 17 characters or has a non-digit in a
        // field, because the exception is swallowed. 0 is also the epoch instant itself.
        long time = 0;
        try {
            // Every field down to milliseconds is set explicitly, so nothing from the current time
            // survives. Calendar is lenient by default, so an out-of-range value such as month 12
            // or day 32 rolls forward into the next unit instead of failing.
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
            // The two digits go in unchanged as the zero-based month, which matches what
            // getTimeToString writes.
            calendar.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(4, 6)));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(6, 8)));

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(12, 14)));
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(dateTime.substring(14, 17)));

            time = calendar.getTimeInMillis();
        } catch (Exception e) {
        }

        return time;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringHourMinuteStart(Date date) {
        // A null date gives null rather than an exception.
        if (date == null)
            return null;

        return getTimeToStringHourMinuteStart(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringHourMinuteStart(long time) {
        // Keeps the date, hour and minute of time and writes seconds and milliseconds as zeros,
        // e.g. 14:37:52.481 ends in 143700000. The calendar itself is not changed; the zero fields
        // come from constant strings.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            String seconds = "0";
            String zeroMilliSecond = "0";

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += format_00.format(calendar.get(Calendar.MINUTE));
            dateString += format_00.format(Integer.parseInt(seconds));
            dateString += format_000.format(Integer.parseInt(zeroMilliSecond));
        } catch (Exception e) {
        }

        return dateString;
    }


    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringHourStart(Date date) {
        if (date == null)
            return null;

        return getTimeToStringHourStart(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringHourStart(long time) {
        // Like the minute-start form but also zeroes the minutes, so 14:37:52.481 ends in
        // 140000000.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            String minutes = "0";
            String seconds = "0";
            String zeroMilliSecond = "0";

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += format_00.format(Integer.parseInt(minutes));
            dateString += format_00.format(Integer.parseInt(seconds));
            dateString += format_000.format(Integer.parseInt(zeroMilliSecond));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStartMinus1day(Date date) {
        if (date == null)
            return null;

        return getTimeToStringDayStartMinus1day(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStartMinus1day(long time) {
        // Steps back one calendar day and writes midnight, so any time on a given day yields
        // 00:00:00.000 of the previous day.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            String hoursInt = "0";
            String minutes = "0";
            String seconds = "0";
            String zeroMilliSecond = "0";

            // add(DATE, -1) carries across month and year boundaries, so the first of a month
            // yields the last day of the month before.
            calendar.add(Calendar.DATE, -1);
            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(Integer.parseInt(hoursInt));
            dateString += format_00.format(Integer.parseInt(minutes));
            dateString += format_00.format(Integer.parseInt(seconds));
            dateString += format_000.format(Integer.parseInt(zeroMilliSecond));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStartMinus4hour(Date date) {
        if (date == null)
            return null;

        return getTimeToStringDayStartMinus4hour(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStartMinus4hour(long time) {
        // Truncates to local midnight first and then subtracts four hours, so any time on a given
        // day yields 20:00:00.000 of the previous day. Unlike the other variants, the hour written
        // is the calendar's hour after the shift, not a constant.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            // Zeroing must come before the add: subtracting four hours from 15:30 and then zeroing
            // would give the same day's 00:00 instead of the previous day's 20:00.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // add() rolls the date back across midnight, and across month or year ends, together
            // with the hour.
            calendar.add(Calendar.HOUR_OF_DAY, -4);
            String minutes = "0";
            String seconds = "0";
            String zeroMilliSecond = "0";

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += format_00.format(Integer.parseInt(minutes));
            dateString += format_00.format(Integer.parseInt(seconds));
            dateString += format_000.format(Integer.parseInt(zeroMilliSecond));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStart(Date date) {
        if (date == null)
            return null;

        return getTimeToStringDayStart(date.getTime());
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayStart(long time) {
        // Writes the date of time with 000000000 as the time part, which is local midnight of the
        // same day; the calendar is not shifted.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            String hoursInt = "0";
            String minutes = "0";
            String seconds = "0";
            String zeroMilliSecond = "0";

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(Integer.parseInt(hoursInt));
            dateString += format_00.format(Integer.parseInt(minutes));
            dateString += format_00.format(Integer.parseInt(seconds));
            dateString += format_000.format(Integer.parseInt(zeroMilliSecond));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static String getTimeToStringDayEnd(Date date) {
        if (date == null)
            return null;

        return getTimeToStringDayEnd(date.getTime());
    }

    public static String getTimeToStringDayEnd(long time) {
        // Writes the date of time with 235959999, the last millisecond of that local day. Together
        // with getTimeToStringDayStart, the two strings bound an inclusive whole-day range.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            String hoursInt = "23";
            String minutesInt = "59";
            String secondsInt = "59";
            String milliSecondsInt = "999";

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += format_00.format(calendar.get(Calendar.MONTH));
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += format_00.format(Integer.parseInt(hoursInt));
            dateString += format_00.format(Integer.parseInt(minutesInt));
            dateString += format_00.format(Integer.parseInt(secondsInt));
            dateString += format_000.format(Integer.parseInt(milliSecondsInt));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static long StringdateToDatelong(String dateTime) {
        // Parses the same 17-digit layout as getStringToTime, with the same zero-based month and
        // the same 0 on failure.
        long time = 0;
        try {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(4, 6)));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(6, 8)));

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(12, 14)));
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(dateTime.substring(14, 17)));

            time = calendar.getTimeInMillis();
        } catch (Exception e) {
        }

        return time;
    }


    // 날짜 포맷 : YYYYMMDDHHMMSSsss
    public static Date StringdateToDate(String dateTime) {
        // Same parse as getStringToTime, but returns a Date, and null rather than 0 when the
        // string cannot be parsed.
        Date date = null;
        try {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(4, 6)));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(6, 8)));

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(12, 14)));
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(dateTime.substring(14, 17)));

            date = new Date(calendar.getTimeInMillis());
        } catch (Exception e) {
        }

        return date;
    }

    // 날짜 포맷 : YYYYMMDDHHMMSS; bMonthStartOne 이 false 이면 월에서 1을 뺀다
    public static Date StringdateToDate_YMDHMS(String dateTime,
                                               boolean bMonthStartOne)
    {
        // Reads 14 digits, with milliseconds forced to 0; returns null on any parse failure.
        Date date = null;
        try {
            Calendar calendar = Calendar.getInstance();

            // clear() resets all calendar fields, so nothing from the moment of getInstance()
            // remains before the fields are filled in.
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
            // With bMonthStartOne true the digits are used unchanged as the zero-based month; with
            // false one is subtracted, so a one-based 03 becomes Calendar's March (index 2).
            calendar.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(4, 6)) + (bMonthStartOne ? 0 : -1));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(6, 8)));

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(12, 14)));
            calendar.set(Calendar.MILLISECOND, 0);

            date = new Date(calendar.getTimeInMillis());
        } catch (Exception e) {
        }

        return date;
    }

    /**
     * Compares only the year of both instants in the default time zone; a null argument gives
     * false.
     */
    public static boolean sameDateYYYY(Date tDate, Date oDate) {
        boolean bResult = false;
        try {
            Calendar tCal = Calendar.getInstance();
            Calendar oCal = Calendar.getInstance();

            tCal.setTimeInMillis(tDate.getTime());
            oCal.setTimeInMillis(oDate.getTime());

            if (tCal.get(Calendar.YEAR) == oCal.get(Calendar.YEAR))
                bResult = true;
        } catch (Exception e) {
        }

        return bResult;
    }

    /**
     * Year and month must both match, so the same month in different years gives false.
     */
    public static boolean sameDateYYYYMM(Date tDate, Date oDate) {
        boolean bResult = false;
        try {
            Calendar tCal = Calendar.getInstance();
            Calendar oCal = Calendar.getInstance();

            tCal.setTimeInMillis(tDate.getTime());
            oCal.setTimeInMillis(oDate.getTime());

            if (tCal.get(Calendar.MONTH) == oCal.get(Calendar.MONTH)
                    && tCal.get(Calendar.YEAR) == oCal.get(Calendar.YEAR))
                bResult = true;
        } catch (Exception e) {
        }

        return bResult;
    }

    /**
     * WEEK_OF_MONTH depends on the default locale's first day of week and minimal days in the
     * first week, so the result can differ between devices. Month and year must also match, so a
     * week that spans a month end counts as two different weeks.
     */
    public static boolean sameDateYYYYMMWEEK(Date tDate, Date oDate) {
        boolean bResult = false;
        try {
            Calendar tCal = Calendar.getInstance();
            Calendar oCal = Calendar.getInstance();

            tCal.setTimeInMillis(tDate.getTime());
            oCal.setTimeInMillis(oDate.getTime());

            if (tCal.get(Calendar.WEEK_OF_MONTH) == oCal.get(Calendar.WEEK_OF_MONTH)
                    && tCal.get(Calendar.MONTH) == oCal.get(Calendar.MONTH)
                    && tCal.get(Calendar.YEAR) == oCal.get(Calendar.YEAR))
                bResult = true;
        } catch (Exception e) {
        }

        return bResult;
    }

    public static boolean sameDateYYYYMMDD(Date tDate, Date oDate) {
        boolean bResult = false;
        try {
            // Null dates throw inside the try and fall through to false.
            return sameDateYYYYMMDD(tDate.getTime(), oDate.getTime());
        } catch (Exception ignored) {
        }

        return bResult;
    }

    /**
     * Compares the local calendar day of two epoch-millisecond values, so 23:59 and 00:01 of the
     * next day differ even though they are two minutes apart.
     */
    public static boolean sameDateYYYYMMDD(long tStartDate, long oStartDate) {
        boolean bResult = false;
        try {
            Calendar tCal = Calendar.getInstance();
            Calendar oCal = Calendar.getInstance();

            tCal.setTimeInMillis(tStartDate);
            oCal.setTimeInMillis(oStartDate);

            if (tCal.get(Calendar.DAY_OF_MONTH) == oCal.get(Calendar.DAY_OF_MONTH)
                    && tCal.get(Calendar.MONTH) == oCal.get(Calendar.MONTH)
                    && tCal.get(Calendar.YEAR) == oCal.get(Calendar.YEAR))
                bResult = true;
        } catch (Exception e) {
        }

        return bResult;
    }

    public static boolean sameDateYYYYMMDDHHMMSS(Calendar tCal, Calendar oCal) {
        // Each calendar is reduced to millis and re-read in the default zone, so the calendars'
        // own time zones do not affect the comparison.
        return sameDateYYYYMMDDHHMMSS(tCal.getTimeInMillis(), oCal.getTimeInMillis());
    }

    public static boolean sameDateYYYYMMDDHHMMSS(Date tDate, Date oDate) {
        // A null date throws NullPointerException here, unlike sameDateYYYYMMDD(Date, Date).
        return sameDateYYYYMMDDHHMMSS(tDate.getTime(), oDate.getTime());
    }

    public static boolean sameDateYYYYMMDDHHMMSS(long tStartDate, long oStartDate) {
        boolean bResult = false;
        try {
            Calendar tCal = Calendar.getInstance();
            Calendar oCal = Calendar.getInstance();

            tCal.setTimeInMillis(tStartDate);
            oCal.setTimeInMillis(oStartDate);

            // Milliseconds are ignored: 10:00:00.001 and 10:00:00.999 count as equal, but
            // 10:00:00.999 and 10:00:01.000 do not.
            if (tCal.get(Calendar.SECOND) == oCal.get(Calendar.SECOND)
                    && tCal.get(Calendar.MINUTE) == oCal.get(Calendar.MINUTE)
                    && tCal.get(Calendar.HOUR_OF_DAY) == oCal.get(Calendar.HOUR_OF_DAY)
                    && tCal.get(Calendar.DAY_OF_MONTH) == oCal.get(Calendar.DAY_OF_MONTH)
                    && tCal.get(Calendar.MONTH) == oCal.get(Calendar.MONTH)
                    && tCal.get(Calendar.YEAR) == oCal.get(Calendar.YEAR))
                bResult = true;
        } catch (Exception e) {
        }

        return bResult;
    }

    public static boolean sameTimeZone(TimeZone tTimeZone, TimeZone oTimeZone) {
        boolean bResult = false;
        try {
            // Compares zone IDs only, so two zones with identical rules but different IDs are
            // unequal; null for either argument gives false.
            bResult = tTimeZone.getID().equals(oTimeZone.getID());
        } catch (Exception e) {
        }

        return bResult;
    }

    public static int getDateToIntYYYYMM(Date date) {
        // Returns -1 for a null date. The month is shifted to one-based here, unlike the
        // digit-string formatters, so March of year Y gives Y*100+3.
        int ivalue = -1;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            int stemp = calendar.get(Calendar.MONTH) + 1;

            String sdata = "" + calendar.get(Calendar.YEAR);
            // Zero padding keeps the month two digits wide, so the integers sort in date order;
            // without it, January would produce a shorter number than October.
            sdata += "" + (stemp > 9 ? stemp : ("0" + stemp));

            ivalue = Integer.parseInt(sdata);
        } catch (Exception e) {
        }

        return ivalue;
    }

    /**
     * Same approach with the padded day appended, so March 7 of year Y gives Y*10000+307; a null
     * date gives -1.
     */
    public static int getDateToIntYYYYMMDD(Date date) {
        int ivalue = -1;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            int stemp = calendar.get(Calendar.MONTH) + 1;

            String sdata = "" + calendar.get(Calendar.YEAR);
            sdata += "" + (stemp > 9 ? stemp : ("0" + stemp));
            stemp = calendar.get(Calendar.DAY_OF_MONTH);
            sdata += "" + (stemp > 9 ? stemp : ("0" + stemp));

            ivalue = Integer.parseInt(sdata);
        } catch (Exception e) {
        }

        return ivalue;
    }

    // 날짜 포맷 : 2000-10-10 10:10:10
    public static String getTimeToString_DashColon(long time) {
        // Human-readable form with dashes and colons and a one-based month, e.g. March 7 at
        // 09:05:03 gives ...-03-07 09:05:03. Milliseconds are not written; returns null on
        // failure.
        String dateString = null;
        try {
            DecimalFormat format_00 = new DecimalFormat("00");
            DecimalFormat format_000 = new DecimalFormat("000");
            DecimalFormat format_0000 = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            dateString = "";
            dateString += format_0000.format(calendar.get(Calendar.YEAR));
            dateString += "-";
            dateString += format_00.format((calendar.get(Calendar.MONTH) + 1));
            dateString += "-";
            dateString += format_00.format(calendar.get(Calendar.DAY_OF_MONTH));

            dateString += " ";

            dateString += format_00.format(calendar.get(Calendar.HOUR_OF_DAY));
            dateString += ":";
            dateString += format_00.format(calendar.get(Calendar.MINUTE));
            dateString += ":";
            dateString += format_00.format(calendar.get(Calendar.SECOND));
        } catch (Exception e) {
        }

        return dateString;
    }

    // 날짜 포맷 : 2000-10-10 10:10:10
    public static long StringdateToDatelong_DashColon(String dateTime) {
        // Parses by fixed character positions (year 0-4, month 5-7, day 8-10, hour 11-13, minute
        // 14-16, second 17-19), so the separators are skipped but not checked; a shorter or
        // shifted string gives 0.
        long time = 0;
        try {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
            // Subtracting one turns the one-based month back into Calendar's index, the inverse of
            // the +1 in getTimeToString_DashColon.
            calendar.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(8, 10)));

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(17, 19)));
            // Milliseconds are zeroed because the text carries none; every other field was set
            // above, so no current-time values remain.
            calendar.set(Calendar.MILLISECOND, 0);

            time = calendar.getTimeInMillis();
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Picks the unit (minutes, hours, days, 30-day months or 365-day years) whose range holds the
     * time elapsed since targetTime and truncates the count, e.g. 90 minutes gives 1 hour, 45 days
     * gives 1 month and 400 days gives 1 year.
     */
    public static String getAgoDateString(Context c, long targetTime) {
        // A future targetTime makes diffTime negative, which lands in the minutes branch, e.g.
        // five minutes ahead gives -5, and a gap of under a minute truncates to 0.
        long diffTime = System.currentTimeMillis() - targetTime;

        long diffData;
        int minute_hour_day = -1;
        if (diffTime < 60 * 60 * 1000) {
            diffData = diffTime / 1000 / 60;

            // In each branch a count of 0 or 1 picks one string resource and a larger count picks
            // the other.
            if (diffData == 1 || diffData == 0)
                minute_hour_day = R.string.str_242;
            else
                minute_hour_day = R.string.str_243;
        } else if (diffTime < 24 * 60 * 60 * 1000) {
            diffData = diffTime / 1000 / 60 / 60;

            if (diffData == 1 || diffData == 0)
                minute_hour_day = R.string.str_244;
            else
                minute_hour_day = R.string.str_245;
        } else if (diffTime < 30 * 24 * 60 * 60 * 1000L) {
            diffData = diffTime / 1000 / 60 / 60 / 24;

            if (diffData == 1 || diffData == 0)
                minute_hour_day = R.string.str_246;
            else
                minute_hour_day = R.string.str_247;
        } else if (diffTime < 365 * 24 * 60 * 60 * 1000L) {
            diffData = diffTime / 1000 / 60 / 60 / 24 / 30;

            if (diffData == 1 || diffData == 0)
                minute_hour_day = R.string.str_248;
            else
                minute_hour_day = R.string.str_249;
        } else {
            diffData = diffTime / 1000 / 60 / 60 / 24 / 365;

            if (diffData == 1 || diffData == 0)
                minute_hour_day = R.string.str_250;
            else
                minute_hour_day = R.string.str_251;
        }

        // The chosen resource is formatted with the count as its only argument.
        return c.getString(minute_hour_day, diffData + "");
    }
}
