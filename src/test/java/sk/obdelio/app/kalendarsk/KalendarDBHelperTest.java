/*
 * Robolectric tests that fill NewEventActivity forms, save them, and read the results back through
 * KalendarDBHelper from the content provider registered under CalendarContract.AUTHORITY. Other
 * tests call createEvent directly and check the stored RRULE text, the round-trip of the
 * repetition fields, and instance counts. setUp fixes the default time zone to Europe/Bratislava
 * so that local and UTC conversions are deterministic, and tearDown restores the zone. Helper
 * months are zero-based while displayed dates are one-based, so form(15, 2, …) shows as 15.3.2024.
 */
package sk.obdelio.app.kalendarsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.SpinnerIntervalItem;
import sk.obdelio.app.kalendarsk.data.SpinnerMonthlyIntervalTypeItem;
import sk.obdelio.app.kalendarsk.data.SpinnerRepeatingItem;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Udalost.Interval;
import sk.obdelio.app.kalendarsk.data.Udalost.MonthlyIntervalType;
import sk.obdelio.app.kalendarsk.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarsk.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;

/**
 * Events saved through NewEventActivity into the calendar provider stand-in and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class KalendarDBHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before setUp changes the default zone, so tearDown
     * can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private KalendarDBHelper db;

    @Before
    public void setUp() {
        // Bratislava is UTC+1 in winter and UTC+2 in summer. The local end of 31.12.2024 is
        // therefore 22:59:59Z in the expected rules.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Created after the provider is registered and permissions are granted, so each test
        // starts from the fresh setup of this method.
        db = new KalendarDBHelper(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private NewEventActivity start(Intent intent) {
        return Robolectric.buildActivity(NewEventActivity.class, intent.setClass(app, NewEventActivity.class)).setup().get();
    }

    private NewEventActivity form(int day, int month, String text) {
        // The year is always 2024, and the month is zero-based as the activity expects.
        NewEventActivity a = start(new Intent().putExtra("day", day).putExtra("month", month).putExtra("year", 2024));
        a.etText.setText(text);
        return a;
    }

    private NewEventActivity open(Udalost instance) {
        // These extras tell NewEventActivity to load an existing instance instead of an empty
        // form.
        return start(new Intent().putExtra("instanceId", instance.instanceId).putExtra("eventId", instance.eventId)
                .putExtra("casOd", instance.casOd).putExtra("day", instance.denOd).putExtra("month", instance.mesiacOd)
                .putExtra("year", instance.rokOd));
    }

    private static void times(NewEventActivity a, int fromHour, int toHour) {
        a.updateTime(a.tvCasOd, fromHour, 0);
        a.updateTime(a.tvCasDo, toHour, 0);
    }

    private static void reminder(NewEventActivity a, int hour, int minute, int day, int month) {
        a.addNotificationButton.performClick();
        // The click appends a row, so the last row is the one just added.
        android.view.View row = a.notificationItemViewList.get(a.notificationItemViewList.size() - 1);
        a.updateTime(row.findViewById(R.id.tvNotificationTime), hour, minute);
        a.updateDate(row.findViewById(R.id.tvNotificationDate), day, month, 2024);
    }

    private static void repeat(NewEventActivity a, TypOpakovania type, TrvanieOpakovania duration, String count) {
        a.spinnerOpakovanie.setSelection(SpinnerRepeatingItem.getPositionInSpinner(type), false);
        a.setTrvanieOpakovania(duration);
        a.etPocetOpakovani.setText(count);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses save (and the given button of the "all / this and future" question) and waits for the activity to close. */
    private static void save(NewEventActivity a, Integer button) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.action_save_event);
        if (button != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        }
        // Sleeps and idles the main looper up to 500 times (about 5 s) until the activity
        // finishes; the assert fails the test if it never does.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(a.isFinishing());
    }

    /** Presses save and returns the shown error message. */
    private static String error(NewEventActivity a) throws ReflectiveOperationException {
        // Clears earlier snackbars so that the snackbar_text found afterwards belongs to this
        // save.
        NewEventActivityTest.forgetEarlierSnackbars();
        shadowOf(a).clickMenuItem(R.id.action_save_event);
        idle();
        return ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private ArrayList<Udalost> day(int day, int month) {
        return db.readInstancesOfDay(new DenMesiacRok(day, month, 2024));
    }

    /** Texts of the events of the days from..to of a month, "-" for a day without events. */
    private String texts(int from, int to, int month) {
        StringBuilder sb = new StringBuilder();
        for (int d = from; d <= to; d++) {
            ArrayList<Udalost> events = day(d, month);
            // Only the first event of each day is shown; the days are joined by commas, with "-"
            // for an empty day.
            sb.append(d == from ? "" : ",").append(events.isEmpty() ? "-" : events.get(0).text);
        }
        return sb.toString();
    }

    private static String reminders(Udalost u) {
        StringBuilder sb = new StringBuilder();
        for (Upozornenie r : u.upozorneniaZoznam) {
            // Formatted in the default zone set in setUp, with one-based months.
            sb.append(sb.length() == 0 ? "" : ", ").append(new SimpleDateFormat("d.M.yyyy H:mm").format(new Date(r.casUpozornenia)));
        }
        return sb.toString();
    }

    private static String date(TextView view) {
        // Drops the first three characters of the shown date, leaving the d.M.yyyy part.
        return view.getText().toString().substring(3);
    }

    @Test
    public void newTimedEventWithTwoRemindersIsReadBack() throws Exception {
        NewEventActivity a = form(15, 2, "Porada");
        times(a, 9, 10);
        a.etPoznamka.setText("sála 2");
        reminder(a, 8, 45, 15, 2);
        reminder(a, 18, 0, 14, 2);
        save(a, null);

        // The 18:00 reminder on the previous day must not make the event appear on that day.
        assertTrue(day(14, 2).isEmpty());
        ArrayList<Udalost> events = day(15, 2);
        assertEquals(1, events.size());
        assertEquals("9:00-10:00 Porada", events.get(0).getFormatedString(app));
        assertEquals("sála 2", events.get(0).poznamka);
        // Read back in time order, although the reminders were added in the other order.
        assertEquals("14.3.2024 18:00, 15.3.2024 8:45", reminders(events.get(0)));
    }

    @Test
    public void newAllDayEventOverThreeDaysStaysOnItsDays() throws Exception {
        NewEventActivity a = form(10, 5, "Dovolenka");
        a.switchAllDayEvent.performClick();
        a.updateDate(a.tvDatumDo, 12, 5, 2024);
        reminder(a, 8, 0, 10, 5);
        save(a, null);

        assertEquals("-,Dovolenka,Dovolenka,Dovolenka,-", texts(9, 13, 5));
        Udalost u = day(11, 5).get(0);
        assertEquals("Dovolenka (10.6.-12.6.)", u.getFormatedString(app));
        // stored as UTC midnights, the end after the last day
        assertEquals(Date.UTC(124, 5, 10, 0, 0, 0), u.casOd);
        // The last day is 12.6, so the stored end is the next UTC midnight; Date.UTC counts years
        // from 1900 and months from 0.
        assertEquals(Date.UTC(124, 5, 13, 0, 0, 0), u.casDo);
        assertEquals("10.6.2024 8:00", reminders(u));

        NewEventActivity b = open(u);
        assertTrue(b.switchAllDayEvent.isChecked());
        assertEquals("10.6.2024", date(b.tvDatumOd));
        assertEquals("12.6.2024", date(b.tvDatumDo));
    }

    @Test
    public void monthlyLastFridayWithCountFiveIsReadBackAndShownAgain() throws Exception {
        // 26.1.2024 is the last Friday of January
        NewEventActivity a = form(26, 0, "Klub");
        times(a, 18, 20);
        repeat(a, TypOpakovania.REPEAT_USER_DEFINED, TrvanieOpakovania.UD_REPEAT_COUNT, "5");
        a.spinnerInterval.setSelection(SpinnerIntervalItem.getPositionInSpinner(Interval.MONTHLY), false);
        a.spinnerMonthlyIntervalType.setSelection(SpinnerMonthlyIntervalTypeItem.getPositionInSpinner(MonthlyIntervalType.LAST_WEEK), false);
        reminder(a, 18, 0, 25, 0);
        save(a, null);

        // Pairs of day and zero-based month for the five runs, January through May. The last
        // Friday of June, 28.6, stays empty because the count is 5.
        int[][] fridays = {{26, 0}, {23, 1}, {29, 2}, {26, 3}, {31, 4}};
        for (int[] f : fridays) {
            Udalost u = day(f[0], f[1]).get(0);
            assertEquals("18:00-20:00 Klub", u.getFormatedString(app));
            // Each reminder is 18:00 on the day before its run; for example, {29, 2} expects
            // "28.3.2024 18:00".
            assertEquals((f[0] - 1) + "." + (f[1] + 1) + ".2024 18:00", reminders(u));
        }
        assertTrue(day(28, 5).isEmpty());
        // 22.3 is a Friday but not the last one of March, so the rule must not match it.
        assertTrue(day(22, 2).isEmpty());

        NewEventActivity b = open(day(29, 2).get(0));
        assertEquals("Klub", b.etText.getText().toString());
        assertEquals("29.3.2024", date(b.tvDatumOd));
        assertEquals("18:00", b.tvCasOd.getText().toString());
        assertEquals("28.3.2024", date(b.notificationItemViewList.get(0).findViewById(R.id.tvNotificationDate)));
        assertEquals(TypOpakovania.REPEAT_USER_DEFINED, ((SpinnerRepeatingItem) b.spinnerOpakovanie.getSelectedItem()).typOpakovania);
        assertEquals("1", b.etIntervalCount.getText().toString());
        assertEquals(Interval.MONTHLY, ((SpinnerIntervalItem) b.spinnerInterval.getSelectedItem()).interval);
        assertEquals(MonthlyIntervalType.LAST_WEEK, ((SpinnerMonthlyIntervalTypeItem) b.spinnerMonthlyIntervalType.getSelectedItem()).intervalType);
        assertTrue(b.rbOpakovaniePocet.isChecked());
        // the third run and the ones after it
        assertEquals("3", b.etPocetOpakovani.getText().toString());
    }

    @Test
    public void existingEventIsShownAndReplacedOnSave() throws Exception {
        NewEventActivity a = form(5, 8, "Obed");
        times(a, 12, 13);
        a.etPoznamka.setText("s Petrom");
        reminder(a, 11, 30, 5, 8);
        save(a, null);
        Udalost before = day(5, 8).get(0);

        NewEventActivity b = open(before);
        assertEquals("Obed", b.etText.getText().toString());
        assertEquals("12:00", b.tvCasOd.getText().toString());
        assertEquals("13:00", b.tvCasDo.getText().toString());
        // The end date equals the start date because the event lies within a single day.
        assertEquals("5.9.2024", date(b.tvDatumDo));
        assertEquals("s Petrom", b.etPoznamka.getText().toString());
        assertEquals("11:30", ((TextView) b.notificationItemViewList.get(0).findViewById(R.id.tvNotificationTime)).getText().toString());
        assertEquals(TypOpakovania.REPEAT_NEVER, ((SpinnerRepeatingItem) b.spinnerOpakovanie.getSelectedItem()).typOpakovania);

        b.etText.setText("Obed s Janou");
        save(b, null);
        ArrayList<Udalost> after = day(5, 8);
        assertEquals(1, after.size());
        assertEquals("12:00-13:00 Obed s Janou", after.get(0).getFormatedString(app));
        assertEquals("5.9.2024 11:30", reminders(after.get(0)));
        // Saving an edit creates a new event and deletes the old one, so the old id reads as null.
        assertNull(db.readEvent(before.eventId));
    }

    /** A daily event 9-10 h from 1.7.2024, five times; returns its third instance. */
    private Udalost dailySeries() throws Exception {
        NewEventActivity a = form(1, 6, "Beh");
        times(a, 9, 10);
        repeat(a, TypOpakovania.REPEAT_DAILY, TrvanieOpakovania.UD_REPEAT_COUNT, "5");
        save(a, null);
        // Zero-based month 6 is July, so the runs fall on 1 to 5 July and this is the run on 3
        // July.
        return day(3, 6).get(0);
    }

    @Test
    public void thisAndFutureEventsSplitsTheSeries() throws Exception {
        Udalost third = dailySeries();
        NewEventActivity b = open(third);
        assertEquals("3", b.etPocetOpakovani.getText().toString());
        b.etText.setText("Plávanie");
        // The positive button chooses "this and future": the old series keeps the runs before the
        // opened one, and a new event takes the rest.
        save(b, DialogInterface.BUTTON_POSITIVE);

        // still five runs in all
        assertEquals("Beh,Beh,Plávanie,Plávanie,Plávanie,-", texts(1, 6, 6));
        Udalost first = day(1, 6).get(0);
        assertEquals(first.eventId, day(2, 6).get(0).eventId);
        assertNotEquals(first.eventId, day(3, 6).get(0).eventId);
        assertEquals(TrvanieOpakovania.UD_REPEAT_COUNT, first.trvanieOpakovania);
        // The original series is cut down to the two runs before the opened instance.
        assertEquals(2, first.pocetOpakovani);
        assertNull(db.readEvent(third.eventId));
    }

    @Test
    public void allEventsReplacesTheSeries() throws Exception {
        Udalost third = dailySeries();
        NewEventActivity b = open(third);
        b.etText.setText("Plávanie");
        b.updateTime(b.tvCasOd, 7, 0);
        // The negative button chooses "all events": the whole series is replaced by one that
        // starts on the opened instance's day.
        save(b, DialogInterface.BUTTON_NEGATIVE);

        // the form shows the opened instance, so the replacing series starts on its day
        assertEquals("-,-,Plávanie,Plávanie,Plávanie,-", texts(1, 6, 6));
        // Only the start time was changed, so the end of 10:00 is kept.
        assertEquals("7:00-10:00 Plávanie", day(5, 6).get(0).getFormatedString(app));
        assertNull(db.readEvent(third.eventId));
    }

    private String rrule(long eventId) {
        // Reads the RRULE column straight from the provider instead of going through
        // KalendarDBHelper.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.RRULE}, Events._ID + " = ?",
                new String[]{String.valueOf(eventId)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Repetition fields of an event as NewEventActivity uses them. */
    private static String repetition(Udalost u) {
        // Puts into one string every repetition field the form uses, so a created event and the
        // same event read back can be compared in a single assert.
        String s = u.opakovanie + " " + u.trvanieOpakovania + " " + u.pocetOpakovani + " " + u.denMaxOpakovania + "." + u.mesiacMaxOpakovania;
        VlastneOpakovanie v = u.vlastneOpakovanie;
        if (u.opakovanie == TypOpakovania.REPEAT_USER_DEFINED) {
            s += " " + v.intervalCount + v.interval + (v.interval == Interval.WEEKLY ? Arrays.toString(v.selectedDaysOfWeek) : "");
            if (v.interval == Interval.MONTHLY) {
                s += " " + v.monthlyIntervalType + (v.monthlyIntervalType == MonthlyIntervalType.DAY_OF_MONTH ? v.monthlyIntervalDayOfMonth
                        : (v.monthlyIntervalType == MonthlyIntervalType.WEEK_SERIAL_NUMBER ? v.monthlyIntervalSequenceNumberInMonth + "/" : "") + v.dayOfWeek);
            }
        }
        return s;
    }

    @Test
    public void eachRepetitionKindMapsToItsRRuleAndBack() {
        // Indexes 1 and 3 are true and the rule expects TU,TH, so index 0 stands for Monday.
        boolean[] tueThu = {false, true, false, true, false, false, false};
        // Each row holds the repetition type, the custom repetition or null, the duration, and the
        // expected RRULE.
        Object[][] kinds = {
                {TypOpakovania.REPEAT_DAILY, null, TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=DAILY"},
                {TypOpakovania.REPEAT_WEEKLY, null, TrvanieOpakovania.UD_REPEAT_COUNT, "FREQ=WEEKLY;COUNT=3"},
                {TypOpakovania.REPEAT_EVERY_2_WEEKS, null, TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=WEEKLY;INTERVAL=2"},
                // until the end of 31.12.2024 local time
                {TypOpakovania.REPEAT_MONTHLY, null, TrvanieOpakovania.UD_REPEAT_MAX_DATE, "FREQ=MONTHLY;UNTIL=20241231T225959Z"},
                {TypOpakovania.REPEAT_YEARLY, null, TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=YEARLY"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(3, Interval.DAILY, new boolean[7], MonthlyIntervalType.DAY_OF_MONTH, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_COUNT, "FREQ=DAILY;INTERVAL=3;COUNT=3"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(2, Interval.WEEKLY, tueThu, MonthlyIntervalType.DAY_OF_MONTH, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(1, Interval.MONTHLY, new boolean[7], MonthlyIntervalType.DAY_OF_MONTH, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=2"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(2, Interval.MONTHLY, new boolean[7], MonthlyIntervalType.WEEK_SERIAL_NUMBER, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_MAX_DATE, "FREQ=MONTHLY;INTERVAL=2;BYDAY=1TU;UNTIL=20241231T225959Z"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(1, Interval.MONTHLY, new boolean[7], MonthlyIntervalType.LAST_WEEK, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=MONTHLY;INTERVAL=1;BYDAY=-1TU"},
                {TypOpakovania.REPEAT_USER_DEFINED, new VlastneOpakovanie(2, Interval.YEARLY, new boolean[7], MonthlyIntervalType.DAY_OF_MONTH, 2, 1, 1),
                        TrvanieOpakovania.UD_REPEAT_FOREVER, "FREQ=YEARLY;INTERVAL=2"}};
        // instances from 1.7.2024 to 28.2.2025 of each kind
        int[] counts = {241, 3, 18, 6, 1, 3, 36, 8, 3, 8, 1};

        for (int i = 0; i < kinds.length; i++) {
            TrvanieOpakovania duration = (TrvanieOpakovania) kinds[i][2];
            // Rules with UNTIL end on 31.12.2024 (zero-based month 11); the other rules get the
            // start date as an end date that is not used.
            boolean until = duration == TrvanieOpakovania.UD_REPEAT_MAX_DATE;
            // Tuesday 2.7.2024, 9-10 h
            Udalost u = new Udalost(Udalost.DUMMY_ID, Udalost.DUMMY_ID, "x", false, 9, 0, 2, 6, 2024, 10, 0, 2, 6, 2024, new ArrayList<>(),
                    (TypOpakovania) kinds[i][0], duration, duration == TrvanieOpakovania.UD_REPEAT_COUNT ? 3 : 0,
                    until ? 31 : 2, until ? 11 : 6, 2024, (VlastneOpakovanie) kinds[i][1], "");
            long id = db.createEvent(u);

            assertEquals(kinds[i][3], rrule(id));
            assertEquals(repetition(u), repetition(db.readEvent(id)));
            // Window from 1.7.2024 to 28.2.2025 at 00:00 UTC. Daily from Tuesday 2.7 gives 30 + 31
            // + 30 + 31 + 30 + 31 + 31 + 27 = 241 runs, since the run at 9:00 on 28.2 falls after
            // the window.
            assertEquals((String) kinds[i][3], counts[i], db.readInstance(Date.UTC(124, 6, 1, 0, 0, 0), Date.UTC(125, 1, 28, 0, 0, 0), id).size());
        }
    }

    @Test
    public void repeatingAllDayEventKeepsItsUtcDays() {
        // Monday and Tuesday, weekly until Monday 24.6.2024
        Udalost u = new Udalost(Udalost.DUMMY_ID, Udalost.DUMMY_ID, "Tábor", true, 0, 0, 10, 5, 2024, 0, 0, 11, 5, 2024, new ArrayList<>(),
                TypOpakovania.REPEAT_WEEKLY, TrvanieOpakovania.UD_REPEAT_MAX_DATE, 0, 24, 5, 2024, null, "");
        long id = db.createEvent(u);

        // An all-day UNTIL is the end of 24.6 in UTC, unlike timed events, whose UNTIL comes from
        // local time.
        assertEquals("FREQ=WEEKLY;UNTIL=20240624T235959Z", rrule(id));
        // Runs start on 10, 17 and 24 June. The run starting 24.6 is within UNTIL, and as a
        // two-day event it also covers 25.6.
        assertEquals("Tábor,Tábor,-,-,-,-,-,Tábor,Tábor,-,-,-,-,-,Tábor,Tábor,-", texts(10, 26, 5));
        Udalost read = db.readEvent(id);
        // The first run covers 10 and 11 June, so its end is the UTC midnight that starts 12.6.
        assertEquals(Date.UTC(124, 5, 12, 0, 0, 0), read.casDo);
        assertEquals(24, read.denMaxOpakovania);
    }

    private long calendar(String account, int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, account);
        values.put(Calendars.ACCOUNT_TYPE, "com.example");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        // Inserts a calendar row for the account and returns the new row's id.
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    @Test
    public void synchronizationUsesTheAccountsWritableCalendar() throws Exception {
        // A read-only calendar of the same account comes first, so the test shows the save picks
        // the one with owner access rather than the first one.
        calendar("jan@example.com", Calendars.CAL_ACCESS_READ);
        long writable = calendar("jan@example.com", Calendars.CAL_ACCESS_OWNER);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.CALENDAR_SYNCHRONIZATION, true)
                .putString(SettingsActivity.SYNCHRONIZATION_ACCOUNT, "jan@example.com").commit();
        save(form(6, 10, "Synchronizovaná"), null);

        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.CALENDAR_ID}, null, null, null)) {
            c.moveToFirst();
            assertEquals(writable, c.getLong(0));
        }
        assertEquals("Synchronizovaná,-", texts(6, 7, 10));

        // without synchronization the local calendar is used, created as a sync adapter would
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.CALENDAR_SYNCHRONIZATION, false).commit();
        // With synchronization off, reads go to a different calendar, so the saved event
        // disappears from view.
        assertEquals("-,-", texts(6, 7, 10));
        try (Cursor c = app.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars.ACCOUNT_TYPE}, null, null, Calendars._ID)) {
            // Rows are ordered by id, so the last row is the calendar created most recently.
            c.moveToLast();
            assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, c.getString(0));
        }
    }

    @Test
    public void missingInstanceShowsErrorAndSavesAsNew() throws Exception {
        NewEventActivity a = start(new Intent().putExtra("instanceId", 77L).putExtra("eventId", 77L).putExtra("casOd", 123L)
                .putExtra("day", 4).putExtra("month", 9).putExtra("year", 2024));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message joins the id, day, month, year and start time from the intent with slashes.
        assertEquals(app.getString(R.string.event) + " 77/4/9/2024/123 " + app.getString(R.string.not_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        a.etText.setText("Nová");
        save(a, null);
        // After the error is dismissed, the form saves a new event, which gets the default 8:00
        // start.
        assertEquals("8:00 Nová", day(4, 9).get(0).getFormatedString(app));
    }

    @Test
    public void repetitionValidationMessages() throws Exception {
        NewEventActivity a = form(2, 6, "Test");
        repeat(a, TypOpakovania.REPEAT_USER_DEFINED, TrvanieOpakovania.UD_REPEAT_FOREVER, "");
        // An empty interval count is reported first, before any other field is checked.
        a.etIntervalCount.setText("");
        assertEquals(app.getString(R.string.errorNoIntervalCount), error(a));

        // weekly own repetition without the start day (Tuesday)
        a = form(2, 6, "Test");
        repeat(a, TypOpakovania.REPEAT_USER_DEFINED, TrvanieOpakovania.UD_REPEAT_FOREVER, "");
        a.spinnerInterval.setSelection(SpinnerIntervalItem.getPositionInSpinner(Interval.WEEKLY), false);
        // 2.7.2024 is a Tuesday, so unchecking the second toggle drops the start day from the
        // weekly days.
        a.tbDayOfWeek2.setChecked(false);
        a.tbDayOfWeek4.setChecked(true);
        assertEquals(app.getString(R.string.errorWrongDayOfWeekForUserSpecifiedWeeklyRepeating), error(a));

        a = form(2, 6, "Test");
        repeat(a, TypOpakovania.REPEAT_DAILY, TrvanieOpakovania.UD_REPEAT_COUNT, "");
        assertEquals(app.getString(R.string.errorNoRepeatCount), error(a));

        a = form(2, 6, "Test");
        repeat(a, TypOpakovania.REPEAT_DAILY, TrvanieOpakovania.UD_REPEAT_MAX_DATE, "");
        // The end date 1.7 falls before the start date 2.7.
        a.updateDate(a.tvOpakovanieDo, 1, 6, 2024);
        assertEquals(app.getString(R.string.errorRepeatMaxDateBeforeBeginTime), error(a));

        // without repetition neither the empty count nor the early end date matters
        a = form(2, 6, "Test");
        // When repetition is off, the save succeeds despite the empty count and the early end
        // date.
        repeat(a, TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_COUNT, "");
        a.updateDate(a.tvOpakovanieDo, 1, 6, 2024);
        save(a, null);
        assertEquals("Test,-", texts(2, 3, 6));
    }
}
