package sk.obdelio.app.kalendarsk.data;

/**
 * Nazvy dni v tyzdni (index 0 = pondelok ... 6 = nedela) a mesiacov (index 0 = januar).
 */
public class KalendarDataDniMesiace {

    private static final String[] dniTyzdnaDlhe = {
        "Pondelok", "Utorok", "Streda", "Štvrtok", "Piatok", "Sobota", "Nedeľa"
    };

    // Vzdy dve pismena: NewEventActivity odstrihava skratku aj s medzerou (3 znaky).
    private static final String[] dniTyzdnaKratke = {
        "po", "ut", "st", "št", "pi", "so", "ne"
    };

    // Tvar za cislom dna, napr. "5. januára".
    private static final String[] mesiaceMalePismena = {
        "januára", "februára", "marca", "apríla", "mája", "júna",
        "júla", "augusta", "septembra", "októbra", "novembra", "decembra"
    };

    /**
     * Calendar.DAY_OF_WEEK (nedela = 1) na index od pondelka, v poradi dayOfWeek1 az dayOfWeek7.
     */
    public static int convertCalendar_DAY_OF_WEEK_ToIndex(int dayOfWeek) {
        return (dayOfWeek + 5) % 7;
    }

    public static String getDayOfWeekShortSmallLetter(int index) {
        return dniTyzdnaKratke[index];
    }

    public static String getDayOfWeekLong(int index) {
        return dniTyzdnaDlhe[index];
    }

    public static String getMonthOfYearSmallLetter(int mesiac) {
        return mesiaceMalePismena[mesiac];
    }
}
