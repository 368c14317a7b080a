/*
 * Date helpers for a Finnish-locale app. They build Calendars in the fixed locale, trim them to
 * midnight and format dates through shared Format constants that accept a Date, a Calendar or a
 * millisecond Number. formatRelativeDay turns a timestamp into a relative label (time only,
 * yesterday, weekday or full date) using string resources. The day comparisons read only the year,
 * month and day-of-month fields, so they ignore the time of day and use each Calendar's own time
 * zone.
 */
package app.util;

import android.content.Context;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    /**
     * Declared above the Format constants on purpose. Static fields initialize in source order,
     * and each createFormat call reads this value, so moving it below them would hand
     * SimpleDateFormat a null locale during class initialization.
     */
    private static final Locale locale = PoTeApp.FINNISH;

    static Locale getLocale() {
        return locale;
    }

    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Calendar toCalendar(Date date) {
        Calendar cal = getCalendar();
        cal.setTime(date);
        return cal;
    }

    /**
     * Uses the default time zone with the fixed locale, so the locale affects calendar rules such
     * as the first day of the week, not the clock time.
     */
    public static Calendar getCalendar() {
        return Calendar.getInstance(getLocale());
    }

    public static Calendar getMidnightCalendar() {
        Calendar cal = getCalendar();
        clearTime(cal);
        return cal;
    }

    public static final Format dayMonthFormat = createFormat("d.M.");
    public static final Format timeFormat = createFormat("H.mm");
    public static final Format dateTimeFormat = createFormat("d.M.yy H.mm");
    public static final Format shortDateFormat = createFormat("d.M.yy");
    public static final Format longDateFormat = createFormat("d.M.yyyy");
    public static final Format isoDateFormat = createFormat("yyyy-MM-dd");
    public static final Format isoDateTimeFormat = createFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Each call builds a new CalendarFormat, so the returned instance shares no SimpleDateFormat
     * with the constants above.
     */
    public static Format createFormat(String formatString) {
        return new CalendarFormat(formatString);
    }

    /**
     * LLLL is the stand-alone full month name, and the pattern uses the given locale rather than
     * the fixed one.
     */
    public static String formatMonthYear(Calendar cal, Locale loc) {
        return new SimpleDateFormat("LLLL yyyy", loc).format(cal.getTime());
    }

    public static String formatRelativeDay(Context context, Date date) {
        Calendar today = Calendar.getInstance();
        Calendar timestamp = Calendar.getInstance();
        timestamp.setTime(date);
        int tries = 0;
        // Steps today back one day at a time, at most seven times, until it matches the
        // timestamp's day, and the step count picks the label. For a timestamp two days ago at
        // 9.05, tries ends at 2 and the result is the short weekday plus 9.05. A timestamp seven
        // or more days back, or later than today, leaves tries at 7 and falls through to the full
        // date-time.
        while (tries < 7 && !isSameDay(today, timestamp)) {
            today.add(Calendar.DAY_OF_MONTH, -1);
            tries++;
        }

        if (tries == 0) {
            return timeFormat.format(date);

        } else if (tries == 1) {
            return String.format("%s %s", context.getString(R.string.card_smartphone_image_heading_time_yesterday), timeFormat.format(date));

        } else if (tries > 1 && tries < 7) {
            return String.format("%s %s", getWeekdayShort(context, date), timeFormat.format(date));

        } else {
            return dateTimeFormat.format(date);
        }
    }

    public static String getWeekdayLong(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this resource array must start
        // with Sunday and hold seven entries.
        String[] days = context.getResources().getStringArray(R.array.weekdays_long);

        return days[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String getWeekdayShort(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Same indexing rule as getWeekdayLong: the short array must also start with Sunday and
        // have seven entries.
        String[] days = context.getResources().getStringArray(R.array.weekdays_short);

        return days[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Compares the year first, then the month within the same year, then the day within the same
     * month.
     */
    public static boolean isBeforeToday(Calendar date) {
        // today carries the current clock time, but only its year, month and day fields are read.
        // For example, a December date of last year checked against a January today returns true
        // at the year check.
        Calendar today = getCalendar();
        if (date.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return date.get(Calendar.YEAR) < today.get(Calendar.YEAR);
        }
        if (date.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
            return date.get(Calendar.MONTH) < today.get(Calendar.MONTH);
        }
        // Equal days give false, so today itself does not count as before today.
        return date.get(Calendar.DAY_OF_MONTH) < today.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDay(Calendar date1, Calendar date2) {
        // Month is checked before year, but both must match before the day is compared, so the
        // order does not change the result.
        if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
            return false;
        } else if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
            return false;
        }
        return date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDayAsDate(Calendar cal, Date date) {
        // The Date is converted with the fixed-locale Calendar in the default time zone, while cal
        // is compared in whatever zone it already carries.
        return isSameDay(cal, toCalendar(date));
    }

    /**
     * Wraps SimpleDateFormat so the shared format constants can be handed a Calendar as well as a
     * Date.
     */
    private static class CalendarFormat extends Format {
        private SimpleDateFormat formatter;

        CalendarFormat(String formatString) {
            formatter = new SimpleDateFormat(formatString, getLocale());
        }

        @Override
        public StringBuffer format(Object calendarOrDate, StringBuffer buffer, FieldPosition pos) {
            // A Number is passed straight through, and SimpleDateFormat reads it as milliseconds
            // since the epoch; any other type is rejected.
            if (calendarOrDate instanceof Date || calendarOrDate instanceof Number) {
                return formatter.format(calendarOrDate, buffer, pos);
            } else if (calendarOrDate instanceof Calendar) {
                return formatter.format(((Calendar) calendarOrDate).getTime(), buffer, pos);
            } else {
                throw new IllegalArgumentException("Bad class: " + calendarOrDate.getClass());
            }
        }

        @Override
        public Object parseObject(String text, ParsePosition pos) {
            return null;
        }
    }
}
