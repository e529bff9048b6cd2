/*
 * Checks that DSTCalculator puts the 2022 clock changes on 27 March and 30 October, with
 * zero-based months, whatever the JVM's default time zone.
 */
package sk.obdelio.app.kalendarsk.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;

public class DSTCalculatorTest {

    @Test
    public void reportsTheDaysOfTheTimeChanges() {
        // The default zone is global JVM state, so it is saved here and restored in the finally
        // block for later tests.
        TimeZone original = TimeZone.getDefault();
        try {
            // the phone's zone in Slovakia, and abroad: the days stay Slovakia's
            for (TimeZone zone : new TimeZone[]{KalendarDataLanguageSpecific.getTimeZone(), TimeZone.getTimeZone("America/New_York")}) {
                TimeZone.setDefault(zone);
                // dstChangeTomorrow reports the change on the eve, 26 March. dstChangeToday
                // reports it only on the day itself, so the 26th gives NO_CHANGE.
                assertEquals(DSTCalculator.STANDARD_TO_SUMMER_TIME, DSTCalculator.dstChangeTomorrow(26, 2, 2022));
                assertEquals(DSTCalculator.STANDARD_TO_SUMMER_TIME, DSTCalculator.dstChangeToday(27, 2, 2022));
                assertEquals(DSTCalculator.NO_CHANGE, DSTCalculator.dstChangeToday(26, 2, 2022));
                assertEquals(DSTCalculator.SUMMER_TO_STANDARD_TIME, DSTCalculator.dstChangeTomorrow(29, 9, 2022));
                assertEquals(DSTCalculator.SUMMER_TO_STANDARD_TIME, DSTCalculator.dstChangeToday(30, 9, 2022));
                // 6 January and 5 July are ordinary days in winter and summer time.
                assertEquals(DSTCalculator.NO_CHANGE, DSTCalculator.dstChangeToday(6, 0, 2022));
                assertEquals(DSTCalculator.NO_CHANGE, DSTCalculator.dstChangeToday(5, 6, 2022));
            }
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
