/*
 * Maps the app's Udalost objects to and from the Android calendar provider. createEvent converts
 * the times, builds the repeat rule with createRRule, inserts the event row, then its reminder
 * rows, then sets the alarm that needs the new ID. The read methods go through readEvent or
 * citajInstancie, and both rebuild each Udalost in vytvorUdalost, whose nastavOpakovanie parses
 * the stored RRULE back into the app's repeat types. The only state is the context and resolver,
 * so every call asks getCalendarId afresh which calendar to use. All-day times are handled with a
 * UTC calendar, all other times with the default time zone.
 */
package sk.obdelio.app.kalendarsk.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.SettingsActivity;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationAlarmHelper;

/**
 * Udalosti v kalendari Androidu (CalendarContract): v lokalnom kalendari, ktory zdielaju vsetky
 * instalacie kalendara, alebo pri zapnutej synchronizacii v kalendari zvoleneho uctu.
 * Opakovanie je ulozene ako RRULE, upozornenia ako minuty pred zaciatkom. Celodenne udalosti
 * zacinaju o polnoci UTC a koncia o polnoci UTC po poslednom dni.
 */
public class KalendarDBHelper
{
    /** meno uctu lokalneho kalendara, rovnake pre vsetky instalacie */
    private static final String LOCAL_ACCOUNT_NAME = "obdelio.kalendar";

    /**
     * Milliseconds in one day; used to widen query windows and to turn all-day durations into
     * whole days, which is exact because those durations are measured in UTC.
     */
    private static final long DEN = 24 * 60 * 60 * 1000L;

    /** dni pre BYDAY v poradi od pondelka (index ako v KalendarDataDniMesiace) */
    private static final String[] DNI_RRULE = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    /**
     * Column order is fixed: citajInstancie reads these by index, 0 EVENT_ID, 1 instance _ID, 2
     * BEGIN, 3 END, 4 TITLE, 5 DESCRIPTION, 6 ALL_DAY, 7 RRULE.
     */
    private static final String[] INSTANCE_PROJECTION = {Instances.EVENT_ID, Instances._ID, Instances.BEGIN, Instances.END,
            Instances.TITLE, Instances.DESCRIPTION, Instances.ALL_DAY, Instances.RRULE};

    /**
     * Read by index in readEvent: 1 DTSTART, 2 DTEND, 3 DURATION, 4 TITLE, 5 DESCRIPTION, 6
     * ALL_DAY, 7 RRULE.
     */
    private static final String[] EVENT_PROJECTION = {Events._ID, Events.DTSTART, Events.DTEND, Events.DURATION,
            Events.TITLE, Events.DESCRIPTION, Events.ALL_DAY, Events.RRULE};

    /**
     * Used for preferences, the app name string and the notification alarms.
     */
    private final Context context;
    /**
     * Every provider query, insert and delete goes through this resolver.
     */
    private final ContentResolver resolver;

    public KalendarDBHelper(Context context)
    {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Zapise udalost a jej upozornenia; udalost s upozorneniami dostane alarmy.
     * @return ID novej udalosti
     */
    public long createEvent(Udalost udalost)
    {
        // An all-day start is the UTC midnight of the first day; a timed start is casOd as it
        // stands.
        long zaciatok = udalost.celyDen ? polnocUTC(udalost.rokOd, udalost.mesiacOd, udalost.denOd) : udalost.casOd;
        // koniec celodennej udalosti je polnoc po jej poslednom dni
        long koniec = udalost.celyDen ? polnocUTC(udalost.rokDo, udalost.mesiacDo, udalost.denDo + 1) : udalost.casDo;
        // Null for events that do not repeat, which selects DTEND below instead of RRULE and
        // DURATION.
        String rrule = createRRule(udalost);

        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, getCalendarId());
        values.put(Events.TITLE, udalost.text);
        values.put(Events.DESCRIPTION, udalost.poznamka);
        values.put(Events.ALL_DAY, udalost.celyDen ? 1 : 0);
        // UTC for all-day events, matching the UTC midnights computed above.
        values.put(Events.EVENT_TIMEZONE, udalost.celyDen ? "UTC" : TimeZone.getDefault().getID());
        values.put(Events.DTSTART, zaciatok);
        values.put(Events.HAS_ALARM, udalost.hasUpozornenie() ? 1 : 0);

        // A single event stores its end, while a repeating one stores a length per instance;
        // readEvent reverses this by taking DURATION when DTEND is null.
        if (rrule == null)
        {
            values.put(Events.DTEND, koniec);
        }
        else
        {
            values.put(Events.RRULE, rrule);
            // All-day lengths are whole days, timed lengths seconds. Example: an all-day event
            // from the 5th to the 7th spans three UTC midnights and gives "P3D"; a timed event of
            // 1.5 hours gives 5400000 / 1000 = "PT5400S".
            values.put(Events.DURATION, udalost.celyDen ? "P" + (koniec - zaciatok) / DEN + "D" : "PT" + (koniec - zaciatok) / 1000 + "S");
        }

        // The insert returns the new row's URI, and parseId takes the ID from its last segment.
        long eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));

        for (Upozornenie upozornenie : udalost.upozorneniaZoznam)
        {
            ContentValues reminder = new ContentValues();
            reminder.put(Reminders.EVENT_ID, eventId);
            // Stored as whole minutes before the start, with integer division dropping any
            // remainder. Example: start 10:00 and reminder 9:30 give 1800000 / 60000 = 30.
            reminder.put(Reminders.MINUTES, (zaciatok - upozornenie.casUpozornenia) / 60000);
            reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver.insert(Reminders.CONTENT_URI, reminder);
        }

        // The alarm is set only after the insert, because it is keyed by the new event ID.
        if (udalost.hasUpozornenie())
        {
            UdalostNotificationAlarmHelper.setAlarm(context, udalost, eventId);
        }

        return eventId;
    }

    /**
     * Zmaze celu udalost (vsetky jej instancie) aj s upozorneniami, najprv zrusi jej alarmy.
     */
    public void deleteEvent(Udalost udalost)
    {
        // Only events with reminders got an alarm in createEvent, so only they need one cancelled.
        if (udalost.hasUpozornenie())
        {
            UdalostNotificationAlarmHelper.cancelAlarm(context, udalost);
        }

        // Reminder rows are removed by EVENT_ID first, then the event row by its own URI, which
        // takes every instance of the series with it.
        resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(udalost.eventId)});
        resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, udalost.eventId), null, null);
    }

    /**
     * Udalost podla ID, s casmi jej prvej instancie, alebo null.
     */
    public Udalost readEvent(long eventId)
    {
        // Try-with-resources closes the cursor on each return path, including the early null
        // return.
        try (Cursor c = resolver.query(Events.CONTENT_URI, EVENT_PROJECTION, Events._ID + " = ?",
                new String[]{String.valueOf(eventId)}, null))
        {
            if (c == null || !c.moveToFirst())
            {
                return null;
            }

            // DTSTART of the series, so the returned times are those of its first instance.
            long zaciatok = c.getLong(1);
            // opakovana udalost ma namiesto konca dlzku trvania
            long koniec = c.isNull(2) ? zaciatok + trvanieMillis(c.getString(3)) : c.getLong(2);

            // The series carries DUMMY_ID instead of an instance ID, and its reminders are read
            // separately by event ID.
            return vytvorUdalost(eventId, Udalost.DUMMY_ID, c.getString(4), c.getString(5), c.getInt(6) != 0,
                    zaciatok, koniec, c.getString(7), citajMinuty(eventId));
        }
    }

    /**
     * Instancie udalosti, ktore zasahuju do casu od start po end.
     */
    public ArrayList<Udalost> readInstance(long start, long end, long eventId)
    {
        // Returns every instance of that event overlapping the window, ordered by start.
        return citajInstancie(start, end, Instances.EVENT_ID + " = ?", String.valueOf(eventId));
    }

    /**
     * Instancia udalosti, ktora zacina v casOd a zasahuje do dna den, alebo null. Stoji za seba a
     * nasledujuce instancie: pri pocte opakovani ma pocet zvysnych od nej.
     */
    public Udalost readInstanceByEventId(long eventId, DenMesiacRok den, long casOd)
    {
        // o den sirsie okno zachyti aj celodenne udalosti, ktore zacinaju o polnoci UTC
        Calendar od = new GregorianCalendar(den.rok, den.mesiac, den.den - 1);
        // Local midnights one day before and two days after den; GregorianCalendar rolls
        // out-of-range days over, so den 31 gives a limit on the 2nd of the next month.
        Calendar po = new GregorianCalendar(den.rok, den.mesiac, den.den + 2);

        // Matching BEGIN exactly picks the one instance that starts at casOd.
        ArrayList<Udalost> instancie = citajInstancie(od.getTimeInMillis(), po.getTimeInMillis(),
                Instances.EVENT_ID + " = ? AND " + Instances.BEGIN + " = ?", String.valueOf(eventId), String.valueOf(casOd));

        if (instancie.isEmpty())
        {
            return null;
        }

        Udalost instancia = instancie.get(0);
        // pocetOpakovani comes from the series COUNT, so the instances before this one are
        // subtracted. Example: COUNT=10 and this is the 4th instance, three instances lie between
        // the series start and casOd - 1, leaving 7.
        if (instancia.trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_COUNT)
        {
            instancia.pocetOpakovani -= readInstance(readEvent(eventId).casOd, casOd - 1, eventId).size();
        }

        return instancia;
    }

    /**
     * Instancie udalosti s upozorneniami od minTime do konca kalendara (31.12.2027), upozornenia
     * kazdej instancie su zoradene vzostupne.
     */
    public ArrayList<Udalost> readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(long minTime)
    {
        // Built in the default time zone, so the limit is the last second of that day in local
        // time.
        long koniecKalendara = new GregorianCalendar(2027, Calendar.DECEMBER, 31, 23, 59, 59).getTimeInMillis();

        // HAS_ALARM = 1 narrows the provider query; the removeIf then drops instances whose
        // Udalost still reports no reminder.
        ArrayList<Udalost> instancie = citajInstancie(minTime, koniecKalendara,
                Instances.CALENDAR_ID + " = ? AND " + Instances.HAS_ALARM + " = ?", String.valueOf(getCalendarId()), "1");
        instancie.removeIf(udalost -> !udalost.hasUpozornenie());

        return instancie;
    }

    /**
     * Vsetky instancie udalosti v dni den, zoradene podla zaciatku.
     */
    public ArrayList<Udalost> readInstancesOfDay(DenMesiacRok den)
    {
        // Local day bounds for timed events and the UTC midnight of the same date for all-day
        // events.
        long zaciatokDna = new GregorianCalendar(den.rok, den.mesiac, den.den).getTimeInMillis();
        long koniecDna = new GregorianCalendar(den.rok, den.mesiac, den.den + 1).getTimeInMillis();
        long polnocUTC = polnocUTC(den.rok, den.mesiac, den.den);

        // The window is one day wider on each side so that all-day events, whose UTC days can be
        // shifted against local days, are fetched before the filter. In that filter an all-day
        // event stays when it starts at or before the UTC midnight and ends after it, so one
        // stored as the 5th to the 7th at 00:00 UTC shows on the 5th and the 6th. A timed event
        // stays when it starts before the local day ends and either ends after the day begins or
        // starts at or after its beginning.
        ArrayList<Udalost> instancie = citajInstancie(zaciatokDna - DEN, koniecDna + DEN,
                Instances.CALENDAR_ID + " = ?", String.valueOf(getCalendarId()));

        // celodenne udalosti patria k dnom v UTC, ostatne k dnom v miestnom case
        instancie.removeIf(u -> u.celyDen ? (u.casOd > polnocUTC || u.casDo <= polnocUTC)
                : (u.casOd >= koniecDna || (u.casDo <= zaciatokDna && u.casOd < zaciatokDna)));

        return instancie;
    }

    /**
     * Cast opakovanej udalosti pred danou instanciou: konci den pred nou, pri pocte opakovani ma
     * pocet skorsich instancii. Ak je instancia prva, vrati null.
     */
    public Udalost createNewFirstEvent(Udalost instancia)
    {
        // A fresh copy of the series; it is changed and returned, and nothing is written to the
        // provider here.
        Udalost prvaCast = readEvent(instancia.eventId);

        // Counts the instances from the series start up to just before this instance.
        int pocetSkorsich = readInstance(prvaCast.casOd, instancia.casOd - 1, instancia.eventId).size();

        // No earlier instance means this instance is the first, so there is no part before it.
        if (pocetSkorsich == 0)
        {
            return null;
        }

        if (prvaCast.trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_COUNT)
        {
            // The earlier part keeps exactly the instances before this one as its count.
            prvaCast.pocetOpakovani = pocetSkorsich;
        }
        else
        {
            // Open-ended and date-limited series both end on the day before the instance, counted
            // in UTC for all-day events and locally otherwise. Example: an instance on the 10th
            // gives a max date of the 9th, which createRRule writes as UNTIL at 23:59:59 of the
            // 9th.
            Calendar denPred = kalendar(instancia.celyDen);
            denPred.setTimeInMillis(instancia.casOd);
            denPred.add(Calendar.DATE, -1);

            prvaCast.trvanieOpakovania = Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE;
            prvaCast.denMaxOpakovania = denPred.get(Calendar.DAY_OF_MONTH);
            prvaCast.mesiacMaxOpakovania = denPred.get(Calendar.MONTH);
            prvaCast.rokMaxOpakovania = denPred.get(Calendar.YEAR);
        }

        return prvaCast;
    }

    /**
     * Kalendar pre udalosti: pri synchronizacii zapisovatelny kalendar zvoleneho uctu, inak
     * lokalny kalendar, ktory sa vytvori, ak chyba.
     */
    private long getCalendarId()
    {
        // Preferences are read on each call, so a change in settings applies to the next read or
        // write.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String ucet = pref.getString(SettingsActivity.SYNCHRONIZATION_ACCOUNT, null);

        if (pref.getBoolean(SettingsActivity.CALENDAR_SYNCHRONIZATION, false) && ucet != null)
        {
            // Takes the lowest _ID among calendars of the chosen account where this app may at
            // least add events.
            long id = najdiKalendar(Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    ucet, String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR));
            // When no such calendar exists, the local calendar below is used instead of failing.
            if (id != -1)
            {
                return id;
            }
        }

        // The local calendar is found by its account name together with ACCOUNT_TYPE_LOCAL.
        long id = najdiKalendar(Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.ACCOUNT_TYPE + " = ?",
                LOCAL_ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL);
        if (id != -1)
        {
            return id;
        }

        // lokalny kalendar moze vytvorit len sync adapter
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();

        // Created only when the search above found nothing, so at most one such calendar is added
        // per call.
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.NAME, LOCAL_ACCOUNT_NAME);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.app_name));
        // An opaque ARGB color.
        values.put(Calendars.CALENDAR_COLOR, 0xff2e7d32);
        // Owner access lets this app write its own events into the calendar.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT_NAME);
        values.put(Calendars.VISIBLE, 1);
        // Visible and synced, so the provider keeps and shows its events.
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

        // The new calendar's _ID from the returned URI.
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * Returns the first _ID in ascending order for the selection, or -1 when the cursor is null or
     * empty.
     */
    private long najdiKalendar(String selection, String... args)
    {
        try (Cursor c = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID}, selection, args, Calendars._ID))
        {
            return (c != null && c.moveToFirst()) ? c.getLong(0) : -1;
        }
    }

    /**
     * The begin and end times go into the Instances URI as path segments, and the provider expands
     * repeating events into the instances that overlap that window.
     */
    private ArrayList<Udalost> citajInstancie(long od, long po, String selection, String... args)
    {
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, od);
        ContentUris.appendId(builder, po);

        ArrayList<Udalost> instancie = new ArrayList<>();
        // Reminder minutes cached per event, so a repeating event with many instances in the
        // window queries Reminders once and all its instances share one list.
        Map<Long, ArrayList<Long>> minutyUdalosti = new HashMap<>();

        try (Cursor c = resolver.query(builder.build(), INSTANCE_PROJECTION, selection, args, Instances.BEGIN))
        {
            while (c != null && c.moveToNext())
            {
                // Column indexes follow INSTANCE_PROJECTION.
                long eventId = c.getLong(0);

                if (!minutyUdalosti.containsKey(eventId))
                {
                    minutyUdalosti.put(eventId, citajMinuty(eventId));
                }

                // BEGIN and END are the times of this instance, not of the series.
                instancie.add(vytvorUdalost(eventId, c.getLong(1), c.getString(4), c.getString(5), c.getInt(6) != 0,
                        c.getLong(2), c.getLong(3), c.getString(7), minutyUdalosti.get(eventId)));
            }
        }

        return instancie;
    }

    /**
     * Minuty upozorneni pred zaciatkom, od najvacsieho (teda casy upozorneni vzostupne).
     */
    private ArrayList<Long> citajMinuty(long eventId)
    {
        // Stays empty when the event has no reminders.
        ArrayList<Long> minuty = new ArrayList<>();

        // Descending minutes put the earliest reminder first. Example: minutes 60 and 15 before a
        // 10:00 start give reminders at 9:00 and then 9:45.
        try (Cursor c = resolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES}, Reminders.EVENT_ID + " = ?",
                new String[]{String.valueOf(eventId)}, Reminders.MINUTES + " DESC"))
        {
            while (c != null && c.moveToNext())
            {
                minuty.add(c.getLong(0));
            }
        }

        return minuty;
    }

    /**
     * Splits the stored milliseconds into date and time fields, with a UTC calendar for all-day
     * events and the local one otherwise, then builds reminders and the repeat settings.
     */
    private Udalost vytvorUdalost(long eventId, long instanceId, String text, String poznamka, boolean celyDen,
                                  long zaciatok, long koniec, String rrule, ArrayList<Long> minuty)
    {
        Calendar od = kalendar(celyDen);
        od.setTimeInMillis(zaciatok);

        Calendar po = kalendar(celyDen);
        po.setTimeInMillis(koniec);

        // celodenna udalost sa zadava s poslednym dnom, nie s polnocou po nom
        if (celyDen)
        {
            // Example: a stored end at 00:00 UTC on the 7th is shown as the 6th.
            po.add(Calendar.DATE, -1);
        }

        ArrayList<Upozornenie> upozornenia = new ArrayList<>();

        for (long minutyPred : minuty)
        {
            // Reminder times are split in the default time zone, even for all-day events.
            Calendar cas = new GregorianCalendar();
            cas.setTimeInMillis(zaciatok - minutyPred * 60000);
            upozornenia.add(new Upozornenie(0, 0, cas.get(Calendar.HOUR_OF_DAY), cas.get(Calendar.MINUTE),
                    cas.get(Calendar.DAY_OF_MONTH), cas.get(Calendar.MONTH), cas.get(Calendar.YEAR)));
        }

        // The repeat arguments are defaults, with no repetition and the max date set to the start
        // date; nastavOpakovanie below overwrites them from the RRULE.
        Udalost udalost = new Udalost(eventId, instanceId, text, celyDen,
                od.get(Calendar.HOUR_OF_DAY), od.get(Calendar.MINUTE), od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR),
                po.get(Calendar.HOUR_OF_DAY), po.get(Calendar.MINUTE), po.get(Calendar.DAY_OF_MONTH), po.get(Calendar.MONTH), po.get(Calendar.YEAR),
                upozornenia, Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR), null, poznamka);

        // konstruktor pocita casy v miestnom case, celodenne udalosti su v UTC
        udalost.casOd = zaciatok;
        // Raw provider milliseconds, which later callers pass back as instance times and window
        // limits.
        udalost.casDo = koniec;

        // The od calendar gives the weekday, day of month and week-in-month used as default repeat
        // settings.
        nastavOpakovanie(udalost, od, rrule);

        return udalost;
    }

    /**
     * RRULE podla opakovania udalosti, alebo null pre udalost bez opakovania.
     */
    private String createRRule(Udalost udalost)
    {
        // Presets write FREQ alone, except every two weeks, which nastavOpakovanie recognises as
        // WEEKLY with INTERVAL=2 and no BYDAY.
        String rrule;

        switch (udalost.opakovanie)
        {
            case REPEAT_DAILY:
                rrule = "FREQ=DAILY";
                break;

            case REPEAT_WEEKLY:
                rrule = "FREQ=WEEKLY";
                break;

            case REPEAT_EVERY_2_WEEKS:
                rrule = "FREQ=WEEKLY;INTERVAL=2";
                break;

            case REPEAT_MONTHLY:
                rrule = "FREQ=MONTHLY";
                break;

            case REPEAT_YEARLY:
                rrule = "FREQ=YEARLY";
                break;

            case REPEAT_USER_DEFINED:
                // User-defined rules always write INTERVAL, which is how nastavOpakovanie tells
                // them from presets. Example: every 2 weeks on Monday and Wednesday gives
                // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
                VlastneOpakovanie vlastne = udalost.vlastneOpakovanie;
                // nazvy intervalov su zhodne s FREQ
                rrule = "FREQ=" + vlastne.interval.name() + ";INTERVAL=" + vlastne.intervalCount;

                if (vlastne.interval == Udalost.Interval.WEEKLY)
                {
                    String dni = "";
                    for (int i = 0; i < 7; i++)
                    {
                        if (vlastne.selectedDaysOfWeek[i])
                        {
                            // A comma is put before every day except the first.
                            dni += (dni.isEmpty() ? "" : ",") + DNI_RRULE[i];
                        }
                    }
                    rrule += ";BYDAY=" + dni;
                }
                else if (vlastne.interval == Udalost.Interval.MONTHLY)
                {
                    if (vlastne.monthlyIntervalType == Udalost.MonthlyIntervalType.DAY_OF_MONTH)
                    {
                        rrule += ";BYMONTHDAY=" + vlastne.monthlyIntervalDayOfMonth;
                    }
                    else
                    {
                        // LAST_WEEK is written as -1, otherwise the week number in the month.
                        // Example: the third Tuesday gives "BYDAY=3TU" and the last Friday
                        // "BYDAY=-1FR".
                        int poradie = (vlastne.monthlyIntervalType == Udalost.MonthlyIntervalType.LAST_WEEK) ? -1 : vlastne.monthlyIntervalSequenceNumberInMonth;
                        rrule += ";BYDAY=" + poradie + DNI_RRULE[vlastne.dayOfWeek];
                    }
                }
                break;

            default:
                // Every other repeat type returns here, so the COUNT and UNTIL parts are never
                // added to a null rule.
                return null;
        }

        if (udalost.trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_COUNT)
        {
            // COUNT can follow any FREQ, preset or user-defined.
            rrule += ";COUNT=" + udalost.pocetOpakovani;
        }
        else if (udalost.trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE)
        {
            // opakuje sa do konca zadaneho dna
            Calendar koniecDna = kalendar(udalost.celyDen);
            // The last second of the max date, in UTC for all-day events and local time otherwise,
            // then formatted in UTC. Example: in a UTC+1 zone, a timed event limited to the 9th
            // gets UNTIL ending in T225959Z.
            koniecDna.set(udalost.rokMaxOpakovania, udalost.mesiacMaxOpakovania, udalost.denMaxOpakovania, 23, 59, 59);
            rrule += ";UNTIL=" + formatUTC().format(koniecDna.getTime());
        }

        return rrule;
    }

    /**
     * Nastavi opakovanie udalosti podla RRULE; vlastneOpakovanie nikdy nie je null.
     */
    private void nastavOpakovanie(Udalost udalost, Calendar zaciatok, String rrule)
    {
        // Defaults from the start date fill every field, so the editor has values even for preset
        // or non-repeating events.
        int denVTyzdni = KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(zaciatok.get(Calendar.DAY_OF_WEEK));

        VlastneOpakovanie vlastne = new VlastneOpakovanie(1, Udalost.Interval.DAILY,
                VlastneOpakovanie.createDaysOfWeekWithOneDaySelected(zaciatok.get(Calendar.DAY_OF_WEEK)), Udalost.MonthlyIntervalType.DAY_OF_MONTH,
                zaciatok.get(Calendar.DAY_OF_MONTH), zaciatok.get(Calendar.DAY_OF_WEEK_IN_MONTH), denVTyzdni);
        udalost.vlastneOpakovanie = vlastne;

        // Without a rule the repeat type stays as the constructor set it.
        if (rrule == null || rrule.isEmpty())
        {
            return;
        }

        // Example: "FREQ=WEEKLY;INTERVAL=2" becomes FREQ to WEEKLY and INTERVAL to 2; a part
        // without '=' maps to an empty string, and a repeated key keeps its last value.
        Map<String, String> casti = new HashMap<>();
        for (String cast : rrule.split(";"))
        {
            String[] kluchHodnota = cast.split("=", 2);
            casti.put(kluchHodnota[0], kluchHodnota.length > 1 ? kluchHodnota[1] : "");
        }

        String freq = casti.get("FREQ");
        String interval = casti.get("INTERVAL");
        String byDay = casti.get("BYDAY");
        String byMonthDay = casti.get("BYMONTHDAY");

        // The exact form written for REPEAT_EVERY_2_WEEKS, kept apart so it maps back to the
        // preset.
        boolean kazde2Tyzdne = "WEEKLY".equals(freq) && "2".equals(interval) && byDay == null;

        // Presets write only FREQ, so any of these other parts marks a user-defined rule.
        if (!kazde2Tyzdne && (interval != null || byDay != null || byMonthDay != null))
        {
            udalost.opakovanie = Udalost.TypOpakovania.REPEAT_USER_DEFINED;
            // valueOf throws when FREQ has no Interval constant of the same name.
            vlastne.interval = Udalost.Interval.valueOf(freq);
            vlastne.intervalCount = (interval == null) ? 1 : Integer.parseInt(interval);

            if (byDay != null && vlastne.interval == Udalost.Interval.WEEKLY)
            {
                // A fresh array replaces the default, which had only the start weekday selected.
                vlastne.selectedDaysOfWeek = new boolean[7];
                for (String den : byDay.split(","))
                {
                    vlastne.selectedDaysOfWeek[indexDna(den)] = true;
                }
            }
            else if (byDay != null)
            {
                // napr. 2TU = druhy utorok, -1FR = posledny piatok
                int poradie = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
                // The number is what comes before the last two letters. Example: "-1FR" gives -1
                // and LAST_WEEK, "2TU" gives 2 and WEEK_SERIAL_NUMBER.
                vlastne.dayOfWeek = indexDna(byDay);
                vlastne.monthlyIntervalType = (poradie == -1) ? Udalost.MonthlyIntervalType.LAST_WEEK : Udalost.MonthlyIntervalType.WEEK_SERIAL_NUMBER;
                // For LAST_WEEK the week number keeps its default taken from the start date.
                if (poradie != -1)
                {
                    vlastne.monthlyIntervalSequenceNumberInMonth = poradie;
                }
            }
            else if (byMonthDay != null)
            {
                // The type stays DAY_OF_MONTH from the defaults.
                vlastne.monthlyIntervalDayOfMonth = Integer.parseInt(byMonthDay);
            }
        }
        else if ("DAILY".equals(freq))
        {
            udalost.opakovanie = Udalost.TypOpakovania.REPEAT_DAILY;
        }
        else if ("WEEKLY".equals(freq))
        {
            udalost.opakovanie = kazde2Tyzdne ? Udalost.TypOpakovania.REPEAT_EVERY_2_WEEKS : Udalost.TypOpakovania.REPEAT_WEEKLY;
        }
        else if ("MONTHLY".equals(freq))
        {
            udalost.opakovanie = Udalost.TypOpakovania.REPEAT_MONTHLY;
        }
        else
        {
            // Any other FREQ, including none at all, is read as yearly.
            udalost.opakovanie = Udalost.TypOpakovania.REPEAT_YEARLY;
        }

        // COUNT wins when a rule carries both COUNT and UNTIL.
        if (casti.containsKey("COUNT"))
        {
            udalost.trvanieOpakovania = Udalost.TrvanieOpakovania.UD_REPEAT_COUNT;
            udalost.pocetOpakovani = Integer.parseInt(casti.get("COUNT"));
        }
        else if (casti.containsKey("UNTIL"))
        {
            // Read in the calendar's own zone, so an UNTIL written by createRRule gives back the
            // same max date.
            String until = casti.get("UNTIL");
            Calendar koniec = kalendar(udalost.celyDen);

            try
            {
                // UNTIL je cas v UTC alebo len datum
                SimpleDateFormat format = until.length() > 8 ? formatUTC() : new SimpleDateFormat("yyyyMMdd");
                // A date-only value of 8 characters is taken as midnight in the calendar's zone
                // rather than in UTC.
                if (until.length() <= 8)
                {
                    format.setTimeZone(koniec.getTimeZone());
                }
                koniec.setTime(format.parse(until));
            }
            catch (ParseException ex)
            {
                // An unparsable UTC value leaves the repeat duration as the constructor set it.
                return;
            }

            udalost.trvanieOpakovania = Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE;
            udalost.denMaxOpakovania = koniec.get(Calendar.DAY_OF_MONTH);
            udalost.mesiacMaxOpakovania = koniec.get(Calendar.MONTH);
            udalost.rokMaxOpakovania = koniec.get(Calendar.YEAR);
        }
    }

    /**
     * Looks at the last two letters only, so "MO" and "-1FR" both work; "-1FR" gives 4, and an
     * unknown day gives -1.
     */
    private static int indexDna(String den)
    {
        return Arrays.asList(DNI_RRULE).indexOf(den.substring(den.length() - 2));
    }

    /**
     * Dlzka trvania podla RFC 5545 (napr. P3600S, PT1H30M, P1D, P2W) v milisekundach.
     */
    private static long trvanieMillis(String trvanie)
    {
        // A missing DURATION counts as zero, so readEvent then makes the end equal to the start.
        if (trvanie == null)
        {
            return 0;
        }

        // Digits build up a number until a unit letter adds it; any other character, such as P, T
        // or a sign, only resets the number.
        long sekundy = 0;
        long cislo = 0;

        for (char znak : trvanie.toCharArray())
        {
            if (Character.isDigit(znak))
            {
                cislo = cislo * 10 + (znak - '0');
                continue;
            }

            switch (znak)
            {
                case 'W': sekundy += cislo * 7 * 24 * 3600; break;
                case 'D': sekundy += cislo * 24 * 3600; break;
                case 'H': sekundy += cislo * 3600; break;
                // 'M' is always counted as minutes.
                case 'M': sekundy += cislo * 60; break;
                case 'S': sekundy += cislo; break;
            }
            cislo = 0;
        }

        // Example: "PT1H30M" gives 3600 + 1800 = 5400 seconds, so 5400000 ms; a leading '-' makes
        // the result negative.
        return (trvanie.startsWith("-") ? -sekundy : sekundy) * 1000;
    }

    private static long polnocUTC(int rok, int mesiac, int den)
    {
        // clear() zeroes the hour, minute, second and millisecond fields, so the result is exactly
        // midnight.
        Calendar utc = kalendar(true);
        utc.clear();
        // The month is 0-based, and days out of range roll over, so day 32 of January gives the
        // 1st of February, which createEvent relies on for denDo + 1.
        utc.set(rok, mesiac, den);
        return utc.getTimeInMillis();
    }

    /**
     * Celodenne udalosti sa pocitaju v UTC, ostatne v miestnom case.
     */
    private static Calendar kalendar(boolean celyDen)
    {
        // The calendar holds the current time until the caller sets one.
        return celyDen ? new GregorianCalendar(TimeZone.getTimeZone("UTC")) : new GregorianCalendar();
    }

    private static SimpleDateFormat formatUTC()
    {
        // A new instance on each call, so no formatter is shared between calls. Output ends like
        // T225959Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
