package sk.obdelio.app.kalendarsk.data;

/**
 * Nastavenia vlastneho opakovania udalosti (REPEAT_USER_DEFINED).
 */
public class VlastneOpakovanie {
    // kazdych intervalCount dni/tyzdnov/mesiacov/rokov
    public int intervalCount;
    public Udalost.Interval interval;
    // 7 hodnot od pondelka po nedelu, v poradi dayOfWeek1 az dayOfWeek7
    public boolean[] selectedDaysOfWeek;
    public Udalost.MonthlyIntervalType monthlyIntervalType;
    // den v mesiaci pre DAY_OF_MONTH
    public int monthlyIntervalDayOfMonth;
    // poradie dna v tyzdni v mesiaci (Calendar.DAY_OF_WEEK_IN_MONTH) pre WEEK_SERIAL_NUMBER
    public int monthlyIntervalSequenceNumberInMonth;
    // index dna v tyzdni (0 = pondelok) pre WEEK_SERIAL_NUMBER a LAST_WEEK
    public int dayOfWeek;

    //Constructor
    public VlastneOpakovanie(int intervalCount, Udalost.Interval interval, boolean[] selectedDaysOfWeek,
                             Udalost.MonthlyIntervalType monthlyIntervalType, int monthlyIntervalDayOfMonth,
                             int monthlyIntervalSequenceNumberInMonth, int dayOfWeek) {
        this.intervalCount = intervalCount;
        this.interval = interval;
        this.selectedDaysOfWeek = selectedDaysOfWeek;
        this.monthlyIntervalType = monthlyIntervalType;
        this.monthlyIntervalDayOfMonth = monthlyIntervalDayOfMonth;
        this.monthlyIntervalSequenceNumberInMonth = monthlyIntervalSequenceNumberInMonth;
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Dni v tyzdni, kde je vybrany len den zadany ako Calendar.DAY_OF_WEEK.
     */
    public static boolean[] createDaysOfWeekWithOneDaySelected(int calendarDayOfWeek) {
        boolean[] daysOfWeek = new boolean[7];
        daysOfWeek[KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendarDayOfWeek)] = true;
        return daysOfWeek;
    }
}
