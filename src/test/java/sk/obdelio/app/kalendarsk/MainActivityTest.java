/*
 * Drives MainActivity under Robolectric against a stub calendar provider, with calendar
 * permissions granted and the default time zone pinned to Europe/Bratislava for each test and
 * restored afterwards. Days are opened through the same intent extras a reminder tap uses. Helpers
 * read a TextView's text only when it is visible and collect the rows of the event list. The tests
 * check the day's header fields, the preferences that switch them on or off, event rows and the
 * intents that taps and menu items start, the reload after NewEventActivity saves, and the
 * exact-alarm warning dialog.
 */
package sk.obdelio.app.kalendarsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured when the test instance is built, before setUp changes it, so tearDown can put back
     * the JVM-wide zone and later test classes do not run in Bratislava time.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Sunrise and sunset times and the hour-based event rows asserted below are computed in
        // this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
        // Registers the stub under CalendarContract.AUTHORITY, so every calendar query the app
        // makes goes to it rather than failing for lack of a provider.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    // as a reminder's tap opens it
    private static MainActivity open(int day, int month, int year) {
        // Month is 0-based as in java.util.Calendar, so open(24, 11, 2026) shows 24 December,
        // matching "24. decembra 2026".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("show_fragment", 0).putExtra("day", day).putExtra("month", month).putExtra("year", year);
        // setup() takes the activity through create, start, resume and making it visible, so the
        // layout is populated before any field is read.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        TextView tv = activity.findViewById(id);
        // Returns null for a hidden view, so assertNull checks that a row is hidden, not merely
        // that its text is empty.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private static ArrayList<String> events(MainActivity activity) {
        LinearLayout list = activity.findViewById(R.id.udalosti);
        ArrayList<String> rv = new ArrayList<>();
        // Every child is cast to TextView; any other child type would throw ClassCastException.
        for (int i = 0; i < list.getChildCount(); i++)
            rv.add(((TextView) list.getChildAt(i)).getText().toString());
        return rv;
    }

    private static Udalost event(String text, int hour, ArrayList<Upozornenie> reminders) {
        // Builds a one-off event on 24 December 2026 that starts at hour:00 and ends an hour
        // later, e.g. hour 8 gives the row "8:00-9:00".
        return new Udalost(Udalost.DUMMY_ID, 1, text, false, hour, 0, 24, 11, 2026, hour + 1, 0, 24, 11, 2026, reminders,
                Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0, 24, 11, 2026,
                new VlastneOpakovanie(1, Udalost.Interval.DAILY, new boolean[7], Udalost.MonthlyIntervalType.DAY_OF_MONTH, 24, 1, 1), "");
    }

    @Test
    public void dayWithStateHolidayShowsNamedaysHolidaySchoolHolidaysAndMoonPhase() {
        // defaults: nicknames and school holidays on, week numbers and sunrise off
        MainActivity activity = open(24, 11, 2026);

        assertEquals("24. decembra 2026", text(activity, R.id.datum));
        assertEquals("Meniny: Adam, Eva, Adamko, Evka, Evička", text(activity, R.id.meniny));
        assertEquals("Štedrý deň\ndeň pracovného pokoja", text(activity, R.id.sviatok));
        assertEquals("23.12.-7.1. Vianočné prázdniny", text(activity, R.id.prazdniny));
        assertEquals("Spln", text(activity, R.id.faza_mesiaca));
        // Week number and sunrise rows are off by default, so their views are hidden and text()
        // yields null.
        assertNull(text(activity, R.id.tyzden));
        assertNull(text(activity, R.id.slnko));
        assertTrue(events(activity).isEmpty());

        // the nickname table repeats this day's name: listed once
        assertEquals("Meniny: Antónia", text(open(6, 0, 2027), R.id.meniny));
    }

    @Test
    public void settingsDecideNicknamesWeekNumberSunriseAndSchoolHolidays() {
        // commit() writes synchronously, so the activity created next reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("meniny_pouzi_prezyvky", false).putBoolean("week_numbering", true)
                .putBoolean("show_sunrise_sunset", true).commit();
        // Month 6 is July, which falls in the summer holidays asserted below.
        MainActivity activity = open(29, 6, 2026);

        assertEquals("Meniny: Marta", text(activity, R.id.meniny));
        assertNull(text(activity, R.id.sviatok));
        assertEquals("1.7.-31.8. Letné prázdniny", text(activity, R.id.prazdniny));
        assertEquals("Spln", text(activity, R.id.faza_mesiaca));
        assertEquals("31. týždeň", text(activity, R.id.tyzden));
        // default location, the centre of Slovakia
        assertEquals("Východ slnka 5:11, západ slnka 20:25", text(activity, R.id.slnko));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_vacation", false).commit();
        // Settings changed while the activity runs take effect only after this notification;
        // idling the main looper runs the refresh it posts before the assertion.
        MainActivity.notifyCalendarDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(text(activity, R.id.prazdniny));
    }

    @Test
    public void returnFromSettingsShowsTheShownDayWithTheStoredSettingsAndTheme() {
        // No show_fragment extra here, unlike open().
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("day", 20).putExtra("month", 5).putExtra("year", 2026);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Moves from 20 to 21 June 2026 (month 5 is June), the date asserted after the activity is
        // recreated.
        shadowOf(main.get()).clickMenuItem(R.id.action_next_day);
        assertNull(text(main.get(), R.id.slnko));

        // what Settings stores while MainActivity is stopped
        main.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putBoolean("show_sunrise_sunset", true).commit();
        main.restart().resume();
        assertEquals("Východ slnka 4:39, západ slnka 20:48", text(main.get(), R.id.slnko));

        MainActivity before = main.get();
        main.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(before).edit().putString("calendar_style", "retro").commit();
        // A theme change makes the activity recreate itself on resume; idling lets that recreation
        // finish.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The controller now holds the recreated instance, so a different object proves the
        // activity was rebuilt, while the shown day carries over.
        assertNotSame(before, main.get());
        assertEquals(R.style.AppTheme_Retro, (int) shadowOf(main.get()).callGetThemeResId());
        assertEquals("21. júna 2026", text(main.get(), R.id.datum));
        main.pause().stop().destroy();
    }

    @Test
    public void dayWithEventsListsThemWithReminderAndOpensTappedInstance() {
        // Events are written straight through the helper into the stub provider before the
        // activity opens.
        KalendarDBHelper db = new KalendarDBHelper(RuntimeEnvironment.getApplication());
        db.createEvent(event("Porada", 10, new ArrayList<>()));
        ArrayList<Upozornenie> reminders = new ArrayList<>();
        // Two reminders, at 7:30 on the event's day and at 18:00 the day before; only the row's
        // prefix and the trailing ", ..." are asserted, not the formatted times.
        reminders.add(new Upozornenie(0, 0, 7, 30, 24, 11, 2026));
        reminders.add(new Upozornenie(0, 0, 18, 0, 23, 11, 2026));
        db.createEvent(event("Zubár", 8, reminders));

        MainActivity activity = open(24, 11, 2026);
        ArrayList<String> lines = events(activity);
        // Zubár was created after Porada but starts earlier (8 vs 10), so the rows are ordered by
        // start time.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("8:00-9:00 Zubár\nUpozornenie: "));
        assertTrue(lines.get(0), lines.get(0).endsWith(", ..."));
        assertEquals("10:00-11:00 Porada", lines.get(1));

        // Index 1 relies on readInstancesOfDay returning the instances in the same order as the
        // rows on screen.
        Udalost porada = db.readInstancesOfDay(new DenMesiacRok(24, 11, 2026)).get(1);
        ((LinearLayout) activity.findViewById(R.id.udalosti)).getChildAt(1).performClick();
        // Tapping a row starts NewEventActivity for result, carrying the instance's ids and start
        // time plus the shown day.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewEventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(porada.instanceId, intent.getLongExtra("instanceId", 0));
        assertEquals(porada.eventId, intent.getLongExtra("eventId", 0));
        assertEquals(porada.casOd, intent.getLongExtra("casOd", 0));
        assertEquals(24, intent.getIntExtra("day", 0));
        assertEquals(11, intent.getIntExtra("month", 0));
        assertEquals(2026, intent.getIntExtra("year", 0));
    }

    @Test
    public void menuOpensNewEventForShownDayAndMovesToNextDay() {
        // 31 December 2026, so the next-day action must roll over into the new year.
        MainActivity activity = open(31, 11, 2026);

        shadowOf(activity).clickMenuItem(R.id.action_next_day);
        assertEquals("1. januára 2027", text(activity, R.id.datum));
        assertEquals("Deň vzniku Slovenskej republiky\nštátny sviatok", text(activity, R.id.sviatok));
        // the table's "Nový rok" is no name
        assertNull(text(activity, R.id.meniny));

        shadowOf(activity).clickMenuItem(R.id.action_new_event);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewEventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("day", 0));
        // The default is -1 because the expected month is 0; a missing extra would then fail
        // instead of passing.
        assertEquals(0, intent.getIntExtra("month", -1));
        assertEquals(2027, intent.getIntExtra("year", 0));
    }

    @Test
    public void eventSavedInNewEventActivityReloadsTheDay() throws Exception {
        MainActivity activity = open(24, 11, 2026);
        shadowOf(activity).clickMenuItem(R.id.action_new_event);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        // The started intent is fed to a real NewEventActivity so the save path runs end to end.
        NewEventActivity newEvent = Robolectric.buildActivity(NewEventActivity.class, started.intent).setup().get();
        ((EditText) newEvent.findViewById(R.id.txtText)).setText("Večera");
        shadowOf(newEvent).clickMenuItem(R.id.action_save_event);
        // the save runs on a thread and posts back to the UI thread
        for (int i = 0; i < 100 && !newEvent.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(newEvent.isFinishing());
        // The original activity lists the new event without the test recreating it, so saving
        // alone reloads the day.
        assertEquals("[8:00 Večera]", events(activity).toString());
    }

    @Test
    public void exactAlarmWarningShowsOnlyWithWindowFocus() throws Exception {
        // Built without an intent and without window focus.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without focus the call shows no dialog.
        warnFromAnotherThread();
        assertNull(ShadowDialog.getLatestDialog());

        controller.windowFocusChanged(true);
        warnFromAnotherThread();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected message is the same string resource formatted with "Kalendár".
        assertEquals(controller.get().getString(R.string.exact_alarm_not_enabled_after_save_alert_message, "Kalendár"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static void warnFromAnotherThread() throws InterruptedException {
        // The static method is invoked from a background thread; join waits for it, then idling
        // runs whatever it posted to the main looper, where the dialog appears.
        Thread thread = new Thread(MainActivity::showWarningIfMainActivityOrEditEventsActivityHasWindowFocus);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
