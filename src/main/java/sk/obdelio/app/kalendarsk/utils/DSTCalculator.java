package sk.obdelio.app.kalendarsk.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;

/**
 * Reports whether the app's time zone switches to or from daylight time within a given day. Months
 * are zero-based.
 */
public class DSTCalculator {

    public static final int STANDARD_TO_SUMMER_TIME = 1;
    public static final int SUMMER_TO_STANDARD_TIME = -1;
    public static final int NO_CHANGE = 0;

    /**
     * Test the DST algorithm on sample dates
     */
    public static void main(String[] args)
    {
        // Months are zero-based: 2 and 9 are March and October, while 0 and 6 are January and
        // July.
        System.out.println(dstChangeTomorrow(26, 2, 2022));
        System.out.println(dstChangeToday(27, 2, 2022));
        System.out.println(dstChangeTomorrow(29, 9, 2022));
        System.out.println(dstChangeToday(30, 9, 2022));
        System.out.println(dstChangeTomorrow(5, 0, 2022));
        System.out.println(dstChangeToday(6, 0, 2022));
        System.out.println(dstChangeTomorrow(4, 6, 2022));
        System.out.println(dstChangeToday(5, 6, 2022));
    }

    /**
     * Compute if DST will change tomorrow
     *
     * @return STANDARD_TO_SUMMER_TIME, SUMMER_TO_STANDARD_TIME or NO_CHANGE is constants values
     */
    public static int dstChangeTomorrow(int day, int month, int year) {
        return dstChange(day, month, year, 1);
    }

    /**
     * Compute if DST is changed today
     *
     * @return STANDARD_TO_SUMMER_TIME, SUMMER_TO_STANDARD_TIME or NO_CHANGE is constants values
     */
    public static int dstChangeToday(int day, int month, int year) {
        return dstChange(day, month, year, 0);
    }

    /**
     * Compares the DST state at 00:00:00.000 and at 23:59:59.999 of the target day in the app's
     * time zone. The two differ only when a transition falls inside that day. daysToAdd rolls over
     * month and year ends.
     */
    private static int dstChange(int day, int month, int year, int daysToAdd)
    {
        Locale locale = KalendarDataLanguageSpecific.getLocale();
        TimeZone timeZone = KalendarDataLanguageSpecific.getTimeZone();
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);

        // Check if actual date is DST
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        boolean dstStart = timeZone.inDaylightTime(calendar.getTime());

        // Check if the end of the day is DST
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        boolean dstEnd = timeZone.inDaylightTime(calendar.getTime());

        if (dstStart == dstEnd)
            return NO_CHANGE;

        // In daylight time at midnight but not at the end of the day means the clocks went back.
        if (dstStart && !dstEnd)
            return SUMMER_TO_STANDARD_TIME;
        else
            return STANDARD_TO_SUMMER_TIME;
    }

}
