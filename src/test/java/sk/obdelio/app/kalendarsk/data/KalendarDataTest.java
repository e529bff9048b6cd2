/*
 * Checks the static lookups in KalendarData for name days, state holidays, school holidays and
 * moon phases against known dates. DenMesiacRok takes the day, a zero-based month and the year.
 */
package sk.obdelio.app.kalendarsk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KalendarDataTest {

    @Before
    public void setUp() {
        // Runs before each test, so every lookup below happens after init.
        KalendarData.init();
    }

    @Test
    public void namedaysWithNicknames() {
        assertEquals("Ľubica", KalendarData.getMeniny(new DenMesiacRok(17, 2, 2024)));
        // Month 0 is January, so this asks for 3 January 2025, a day whose expected list has three
        // entries.
        assertEquals(Arrays.asList("Daniela", "Radmila", "Danielka"), KalendarData.getMeninyPrezyvky(new DenMesiacRok(3, 0, 2025)));
    }

    @Test
    public void stateHoliday() {
        assertEquals("Deň vzniku Slovenskej republiky", KalendarData.findStatnySviatok(new DenMesiacRok(1, 0, 2024)).nazov);
        // A day without a state holiday gives null rather than a record.
        assertNull(KalendarData.findStatnySviatok(new DenMesiacRok(2, 0, 2024)));
    }

    @Test
    public void schoolHolidaysIncludeBothEnds() {
        ArrayList<Prazdniny> first = KalendarData.findPrazdniny(new DenMesiacRok(1, 6, 2024));
        assertEquals(1, first.size());
        // Month 6 is July. toString shows the period as a one-based day.month range followed by
        // its name.
        assertEquals("1.7.-1.9. Letné prázdniny", first.get(0).toString());
        // Month 8 is September. The 1st is the last day of the period and still matches, while the
        // 2nd does not, so both ends are inclusive.
        assertEquals(1, KalendarData.findPrazdniny(new DenMesiacRok(1, 8, 2024)).size());
        assertTrue(KalendarData.findPrazdniny(new DenMesiacRok(2, 8, 2024)).isEmpty());
        // a period over the year end
        assertEquals("Vianočné prázdniny", KalendarData.findPrazdniny(new DenMesiacRok(3, 0, 2025)).get(0).nazov);
    }

    @Test
    public void moonPhases() {
        assertEquals(MoonPhase.FULL_MOON, KalendarData.findMoonPhase(new DenMesiacRok(15, 11, 2024)));
        assertEquals(MoonPhase.NEW_MOON, KalendarData.findMoonPhase(new DenMesiacRok(30, 11, 2024)));
        assertEquals(MoonPhase.LAST_QUARTER_MOON, KalendarData.findMoonPhase(new DenMesiacRok(22, 11, 2024)));
        assertEquals(MoonPhase.FIRST_QUARTER_MOON, KalendarData.findMoonPhase(new DenMesiacRok(8, 11, 2024)));
        assertEquals(MoonPhase.FULL_MOON, KalendarData.findMoonPhase(new DenMesiacRok(24, 11, 2026)));
        // 31 December 2024 has no listed phase and gives DO_NOT_SHOW.
        assertEquals(MoonPhase.DO_NOT_SHOW, KalendarData.findMoonPhase(new DenMesiacRok(31, 11, 2024)));
    }
}
