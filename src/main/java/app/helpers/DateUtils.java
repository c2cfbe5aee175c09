/*
 * Formats times, dates and durations for display, and classifies one date against another as the
 * same day, the day before, the same week or the same year. formatRelativeTime chains those checks
 * to pick a label. Each call builds its own SimpleDateFormat or Calendar in the default time zone,
 * except the two mm:ss formatters, which use GMT so the offset cannot shift the minutes.
 */
package app.helpers;

import android.content.Context;

import com.milatro.stringeex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Hours in 24-hour form, then minutes; a null date yields an empty string.
     */
    public static String formatTime(Date date) {
        if (date != null) {
            return (new SimpleDateFormat("HH:mm")).format(date);
        }

        return "";
    }


    /**
     * Both dates are rendered as yyyyMMddHHmmss in the default time zone, and only the first eight
     * characters, year, month and day, are compared.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String str1 = sdf.format(date1);
        String str2 = sdf.format(date2);

        String d1 = str1.substring(0, 8);
        String d2 = str2.substring(0, 8);
        return d1.equals(d2);
    }

    /**
     * True only when both dates fall in one calendar year and date1's day of year is exactly one
     * greater than date2's.
     */
    public static boolean isYesterday(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) == 1);
    }

    /**
     * True when both dates share a week number with Monday as the first day, lie less than eight
     * days apart, and date1 falls later in that Monday-first week.
     */
    public static boolean isSameWeek(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar c2 = Calendar.getInstance();
        c2.setFirstDayOfWeek(Calendar.MONDAY);
        c1.setTime(date1);
        c2.setTime(date2);
        // Adding 5 modulo 7 renumbers Calendar's days so Monday (2) becomes 0 and Sunday (1)
        // becomes 6. A Sunday date1 against a Monday date2 gives 6 > 0, while two equal weekdays
        // give false.
        return (c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR)
                && Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis()) < 8L * 24 * 60 * 60 * 1000
                && (c1.get(Calendar.DAY_OF_WEEK) + 5) % 7 > (c2.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    public static boolean isSameYear(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    public static String formatDate(long date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(new Date(date));
    }

    /**
     * Only minutes and seconds are printed, so 125,000 ms gives 02:05, and 3,725,000 ms, one hour
     * more, also gives 02:05.
     */
    public static String formatDuration(long duration) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String result = dateFormat.format(new Date(duration));
        if (result == null) {
            result = "00:00";
        }
        return result;
    }

    /**
     * Formats current minus start the same way, so two times 90,000 ms apart give 01:30.
     */
    public static String formatElapsed(long current, long start) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(current - start));
    }

    /**
     * dateStr must be in yyyyMMddHHmmss form. Checks run from narrowest to widest and return
     * today, yesterday, a weekday name, dd/MM or dd/MM/yyyy. Any parse failure, including a null
     * string, is printed and yields an empty string.
     */
    public static String formatRelativeTime(String dateStr, Context context) {
        try {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = sdf.parse(dateStr);
            if (DateUtils.isSameDay(now, d)) {
                return context.getString(R.string.today);
            } else if (DateUtils.isYesterday(now, d)) {
                return context.getString(R.string.yesterday);
            } else if (DateUtils.isSameWeek(now, d)) {
                return getWeekdayName(d, context);
            } else if (DateUtils.isSameYear(now, d)) {
                return DateUtils.formatDate(d.getTime(), "dd/MM");
            } else {
                return DateUtils.formatDate(d.getTime(), "dd/MM/yyyy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getWeekdayName(Date date, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Sunday is only the starting value, since every Calendar weekday is matched explicitly;
        // any other value returns an empty string.
        int day = R.string.sunday;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                day = R.string.sunday;
                break;
            case Calendar.MONDAY:
                day = R.string.monday;
                break;

            case Calendar.TUESDAY:
                day = R.string.tuesday;
                break;

            case Calendar.WEDNESDAY:
                day = R.string.wednesday;
                break;

            case Calendar.THURSDAY:
                day = R.string.thursday;
                break;

            case Calendar.FRIDAY:
                day = R.string.friday;
                break;

            case Calendar.SATURDAY:
                day = R.string.saturday;
                break;

            default:
                return "";
        }

        return context.getString(day);
    }


}
