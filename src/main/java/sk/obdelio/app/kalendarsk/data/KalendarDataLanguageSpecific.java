/*
 * Holds the settings for the Slovak build: app identifier, calendar menu order, locale, time zone,
 * date text, and the diacritic tables used to fold accented text. Czech and Polish constants are
 * defined, but every getter returns the Slovak value.
 */
package sk.obdelio.app.kalendarsk.data;

import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Locale;
import java.util.TimeZone;

public class KalendarDataLanguageSpecific {
    public static final int SK = 1;
    public static final int CZ = 2;
    public static final int PL = 3;

    public static final String URI_SK = "sk.obdelio.app.kalendarsk";
    /**
     * Language codes in menu order, with the build's own language first.
     */
    private final static int[] mainCalendarMenuOrderSK = {SK, CZ, PL};

    public static final String URI_CZ = "sk.obdelio.app.kalendarcz";
    private final static int[] mainCalendarMenuOrderCZ = {CZ, SK, PL};

    public static final String URI_PL = "sk.obdelio.app.kalendarpl";
    private final static int[] mainCalendarMenuOrderPL = {PL, CZ, SK};

    /**
     * Returns the private array itself, so a caller that changes it changes later results.
     */
    public static int[] getMainCalendarMenuOrder() {
        return mainCalendarMenuOrderSK;
    }

    public static String getAppUri() {
        return URI_SK;
    }

    /**
     * Uses the same day-of-year index as KalendarData.getMeniny.
     */
    public static String getMeninyNesklonovane(DenMesiacRok denMesiacRok) {
        int den = denMesiacRok.den;
        int mesiac = denMesiacRok.mesiac;
        int d = 0;
        for (int m = 0; m < mesiac; m++)
            d += KalendarData.daysOfMonths[m];
        return KalendarDataMena.mena[d + den - 1];

    }

    public static String normalize(String str) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // removes, e.g. "Ľubomír" becomes "Lubomir"; ł does not decompose, so it is replaced
        // explicitly, while uppercase Ł is left as is.
        String s = Normalizer.normalize(str, Normalizer.Form.NFD);
        return s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("ł", "l");
    }

    public static boolean pouzitPrezyvky(SharedPreferences sp) {
        // Defaults to true when the preference was never saved.
        return sp.getBoolean("meniny_pouzi_prezyvky", true);
    }

    public static String getDateText(int den, int mesiac, int rok) {
        return "" + den + ". " + KalendarDataDniMesiace.getMonthOfYearSmallLetter(mesiac) + " " + rok;
    }

    public static String getDateText2(int den, int mesiac) {
        return "" + den + ". " + KalendarDataDniMesiace.getMonthOfYearSmallLetter(mesiac);
    }


    /**
     * The letter at position i is the base letter of allDiacriticVariants[i], and both hold 14
     * entries.
     */
    private static final String charactersWithDiacritics = "acdeilnorstuyz";

    private static final String[] allDiacriticVariants = {
        "a\u00e1\u00e4\u0105",
        "c\u010d\u0107",
        "d\u010f",
        "e\u00e9\u011b\u0119",
        "i\u00ed",
        "l\u013a\u013e\u0142",
        "n\u0148\u0144",
        "o\u00f3\u00f4",
        "r\u0155\u0159",
        "s\u0161\u015b",
        "t\u0165",
        "u\u00fa\u016f",
        "y\u00fd",
        "z\u017e\u017c"

    };

    public static String getCharactersWithDiacritics() {
        return charactersWithDiacritics;
    }

    public static String getAllDiacriticVariants(int i) {
        // An index outside 0..13 throws ArrayIndexOutOfBoundsException.
        return allDiacriticVariants[i];
    }

    public static Locale getLocale() {
        return new Locale("sk", "SK");
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone("Europe/Bratislava");
    }


    public static String getYearsString(int poms) {
        // Ignores its argument and always returns the same abbreviation.
        return "r.";
    }
}
