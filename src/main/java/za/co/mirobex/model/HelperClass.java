/*
 * Static date, time and distance helpers: strings from the server in the dash-separated JSON
 * patterns are parsed with SimpleDateFormat and reformatted into the slash-separated FMT_PW
 * patterns for display, while Calendar and Joda-Time handle month and day arithmetic and same-day
 * checks. Formatters and calendars are created per call, so none are shared between calls. Parse
 * failures are absorbed: stringToDate returns null, the get*FromString methods return 0, and the
 * formatting methods return a message string in place of a date.
 */
package za.co.mirobex.model;

import android.annotation.SuppressLint;
import android.location.Location;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

@SuppressLint("SimpleDateFormat")
public class HelperClass {

    //Format strings
    public static String FMT_JSON_Date = "yyyy-MM-dd";
    /**
     * Server-side date-time pattern with a two-digit fraction, e.g. 2023-05-01 08:30:00.00; a
     * string lacking the fraction fails to parse with it.
     */
    public static String FMT_JSON_DateTime = "yyyy-MM-dd HH:mm:ss.SS";
    public static String FMT_PW_Date = "yyyy/MM/dd";
    public static String FMT_PW_DateTime = "yyyy/MM/dd HH:mm:ss";
    public static String FMT_PW_Time = "HH:mm:ss";
    /**
     * The percent sign and the digits 2 and 0 are not pattern letters, so they pass through
     * literally and the output carries a percent-encoded space, e.g. 2023/05/01%2008:30:00.
     */
    public static String FMT_URLSAFE_DateTime = "yyyy/MM/dd%20HH:mm:ss";

    public static String getSystemDateFormat() {
        return FMT_PW_Date;
    }

    public static String getSystemDateTimeFormat() {
        return FMT_PW_DateTime;
    }

    public static String getJSONDateTimeFormat() {
        return FMT_JSON_DateTime;
    }

    private static HelperClass thisClass;

    private HelperClass() {
    }

    /**
     * Creates the single instance lazily on the first call and returns the same object afterwards;
     * every other member is static, so the instance carries no state.
     */
    public static HelperClass getInstance() {
        if (thisClass == null)
            thisClass = new HelperClass();

        return thisClass;
    }

    /**
     * Counts whole months from date1 to date2 with a months-only Joda period in the default time
     * zone; e.g. 2020-01-15 to 2020-03-14 gives 1 because the second month is not complete, and
     * the result is negative when date2 is earlier.
     */
    public static int monthsBetween(Date date1, Date date2) {
        LocalDateTime ldt1 = new LocalDateTime(date1);
        LocalDateTime ldt2 = new LocalDateTime(date2);

        Period period = new Period(ldt1, ldt2, PeriodType.months());

        return period.getMonths();
    }

    public static Date getNMonthsBackFrom(Date date, int pNrOfMonths) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.add clamps the day to the target month's length, so 31 March 2021 minus one
        // month gives 28 February 2021; a negative count moves forward instead.
        calendar.add(Calendar.MONTH, -pNrOfMonths);


        return calendar.getTime();
    }

    public static Date addDays(Date date, int pNrOfDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Rolls over month and year boundaries, e.g. 30 January plus 3 days is 2 February; a
        // negative count goes back.
        calendar.add(Calendar.DAY_OF_MONTH, pNrOfDays);
        return calendar.getTime();
    }

    public static Date getToday() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date, Date pCompDate) {

        if (date == null || pCompDate == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(pCompDate);


        return isSameDay(cal1, cal2);
    }

    /**
     * Two calendars fall on the same day when era, year and day-of-year all match, each read in
     * its own calendar's time zone, so the time of day plays no part.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isToday(Date pDate) {
        // pDate must not be null, since isSameDay throws IllegalArgumentException for null.
        return isSameDay(pDate, Calendar.getInstance().getTime());
    }

    /**
     * Up to 800 the distance is shown in meters with one decimal; above that it is shown in
     * kilometers rounded to a whole number with DecimalFormat's half-even rounding: 500.26 gives
     * "500.3 meters", 850 gives 0.85 and so "1 kilometers", and 1250 gives 1.25 and also "1
     * kilometers".
     */
    public static String getDistanceBetween(Location pLocation1, Location pLocation2) {
        float distance = pLocation1.distanceTo(pLocation2);

        String retValue = new DecimalFormat("0.0").format(distance) + " meters";

        if (distance > 800) retValue = new DecimalFormat("0").format(distance / 1000) + " kilometers";

        return retValue;
    }

    public static boolean isToday(String pJSONDateTime) {

        // A string not matching FMT_JSON_DateTime makes stringToDate return null, and isSameDay
        // then throws IllegalArgumentException.
        Date date = stringToDate(pJSONDateTime, FMT_JSON_DateTime);
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    /**
     * Parses with an English-locale formatter in the default time zone; DateFormat.parse may stop
     * before the end of the text, so trailing characters are ignored. On ParseException it prints
     * the stack trace and returns null, which callers must check.
     */
    public static Date stringToDate(String pString, String pFormat) {
        Date retValue;
        try {
            retValue = new SimpleDateFormat(pFormat, Locale.ENGLISH).parse(pString);
        } catch (ParseException e) {
            retValue = null;
            e.printStackTrace();
        }
        return retValue;
    }

    public static int getYearFromString(String pJSONDateTime) {
        int retValue;

        try {
            // Only the yyyy-MM-dd prefix is read, so full JSON date-time strings work here too; on
            // ParseException the method returns 0.
            Date date = new SimpleDateFormat(FMT_JSON_Date, Locale.ENGLISH).parse(pJSONDateTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            retValue = cal.get(Calendar.YEAR);

        } catch (ParseException e) {
            retValue = 0;
            e.printStackTrace();
        }

        return retValue;
    }

    public static int getMonthFromString(String pJSONDateTime) {
        int retValue;

        try {
            Date date = new SimpleDateFormat(FMT_JSON_Date, Locale.ENGLISH).parse(pJSONDateTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // Calendar.MONTH is zero-based, so 2023-03-15 yields 2.
            retValue = cal.get(Calendar.MONTH);

        } catch (ParseException e) {
            retValue = 0;
            e.printStackTrace();
        }

        return retValue;
    }

    public static int getDayFromString(String pJSONDateTime) {
        int retValue;
        try {
            Date date = new SimpleDateFormat(FMT_JSON_Date, Locale.ENGLISH).parse(pJSONDateTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Yields 1 to 31 for a parsed date; 0 comes only from the parse-failure branch.
            retValue = cal.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            retValue = 0;
            e.printStackTrace();
        }

        return retValue;
    }

    public static String getTimeStamp() {
        String retValue;
        try {
            Date today = new Date();

            // Formats the current moment in the device's default locale and time zone, e.g.
            // 2023/05/01 08:30:00.
            retValue = new SimpleDateFormat(FMT_PW_DateTime).format(today);
        } catch (Exception e) {
            retValue = "Unable to parse date";
        }
        return retValue;
    }

    public static String dateToString(Date pDate) {
        String retValue;
        try {
            // A null pDate makes format throw; the exception is caught and the fallback text is
            // returned.
            retValue = new SimpleDateFormat(FMT_PW_Date).format(pDate);
        } catch (Exception e) {
            retValue = "Unable to parse date";
        }
        return retValue;
    }

    public static String getURLSafeTimeStamp() {
        String retValue;
        try {
            Date today = new Date();

            retValue = new SimpleDateFormat(FMT_URLSAFE_DateTime).format(today);
        } catch (Exception e) {
            retValue = "Unable to parse date";
        }

        return retValue;
    }

    public static String getReadableDateTime(String pJSONDateTime) {
        String retValue;
        try {
            // Turns a server date-time such as 2023-05-01 08:30:00.00 into 2023/05/01 08:30:00; on
            // failure the returned text holds a label and the exception message instead of a date.
            Date dt = new SimpleDateFormat(FMT_JSON_DateTime).parse(pJSONDateTime);
            retValue = new SimpleDateFormat(FMT_PW_DateTime).format(dt);
        } catch (Exception e) {
            retValue = "getReadibleTimeStamp: Exception" + e.getMessage();
        }

        return retValue;
    }

    public static String getReadableTime(String pJSONDateTime) {
        String retValue;
        try {
            // Same parse as getReadableDateTime, keeping only the HH:mm:ss part.
            Date dt = new SimpleDateFormat(FMT_JSON_DateTime).parse(pJSONDateTime);
            retValue = new SimpleDateFormat(FMT_PW_Time).format(dt);
        } catch (Exception e) {
            retValue = "getReadableTime: Exception" + e.getMessage();
        }

        return retValue;
    }

    public static String getReadableDate(String pJSONDateTime) {
        String retValue;
        try {
            Date dt = new SimpleDateFormat(FMT_JSON_DateTime).parse(pJSONDateTime);
            retValue = new SimpleDateFormat(FMT_PW_Date).format(dt);
        } catch (Exception e) {
            retValue = "getReadableDate: Exception" + e.getMessage();
        }

        return retValue;
    }

    /**
     * Formats in UTC rather than the default zone, so 0 gives 1970-01-01 on every device; in a
     * zone west of UTC the default zone would show the previous day.
     */
    public static String getDateFromMilliseconds(long pMilliseconds) {
        DateFormat formatter = new SimpleDateFormat(HelperClass.FMT_JSON_Date);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));    // the date of an all-day calendar event

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pMilliseconds);

        return formatter.format(calendar.getTime());
    }

    public static String getDateAndTimeFromMilliseconds(long pMilliseconds) {
        // Unlike getDateFromMilliseconds this uses the default time zone, so 0 gives 1970-01-01
        // 02:00:00.00 on a device at UTC+2.
        DateFormat formatter = new SimpleDateFormat(HelperClass.FMT_JSON_DateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pMilliseconds);

        return formatter.format(calendar.getTime());
    }
}
