/*
 * Drives the reminder pipeline end to end in Robolectric and checks the exact alarms,
 * notifications, preferences and jobs it leaves behind. Helpers create events either directly
 * through KalendarDBHelper or through the NewEventActivity screen. The shadow AlarmManager is then
 * read back as sorted trigger times, so each test compares whole lists. Fired alarms and
 * notification actions are handed to fresh receiver instances by hand, while system broadcasts
 * such as boot go through sendBroadcast followed by a main-looper idle. Taps and swipes write the
 * udalost_notification_last_clicked_or_deleted preference, and the boot restore reads it as a
 * cutoff.
 */
package sk.obdelio.app.kalendarsk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import sk.obdelio.app.kalendarsk.MainActivity;
import sk.obdelio.app.kalendarsk.NewEventActivity;
import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksReceiver;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;
import sk.obdelio.app.kalendarsk.stubs.SiblingCalendarServiceStub;

/**
 * Reminders from the saved event to the notification, its swipe, the daily run and the boot.
 * The code reads the real clock, so all times are relative to now.
 */
@RunWith(RobolectricTestRunner.class)
public class UdalostNotificationChainTest {

    /**
     * Milliseconds in one day, 86,400,000. Used to shift an event by whole days.
     */
    private static final long DEN = 24 * 60 * 60 * 1000L;

    private Application app;
    private SharedPreferences sp;
    private ShadowAlarmManager alarmy;
    /**
     * Read once when the test instance is built. Every oMinut offset in a test counts from this
     * same base.
     */
    private final Calendar teraz = Calendar.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        alarmy = shadowOf(app.getSystemService(AlarmManager.class));
        // Installs the provider stub under the real calendar authority, so queries on
        // CalendarContract URIs in the code under test and in the tests go to it.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed by default; one test turns them off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Reminders are built from hour and minute only, so their alarms fall on whole minutes.
        // Zeroing seconds and milliseconds here makes oMinut values equal those alarm times
        // exactly.
        teraz.set(Calendar.SECOND, 0);
        teraz.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns a copy of teraz shifted by the given minutes, which may be negative. Because it is a
     * copy, teraz itself never moves.
     */
    private Calendar oMinut(int minuty) {
        Calendar c = (Calendar) teraz.clone();
        c.add(Calendar.MINUTE, minuty);
        return c;
    }

    /**
     * Uses a fresh clock reading rather than teraz. For example, at 14:37 today, zajtraO(9) is
     * 9:00:00.000 tomorrow.
     */
    private static Calendar zajtraO(int hodina) {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hodina);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Saves a one-off event directly through KalendarDBHelper. The event ends one hour after od.
     * Each reminder Calendar becomes an Upozornenie carrying its hour, minute and date. The
     * trailing text is what the notification body shows after the time. Returns the id that
     * createEvent gives back.
     */
    private long vytvor(String text, Calendar od, Calendar... upozornenia) {
        ArrayList<Upozornenie> zoznam = new ArrayList<>();
        for (Calendar u : upozornenia)
            zoznam.add(new Upozornenie(0, 0, u.get(Calendar.HOUR_OF_DAY), u.get(Calendar.MINUTE),
                    u.get(Calendar.DAY_OF_MONTH), u.get(Calendar.MONTH), u.get(Calendar.YEAR)));
        Calendar po = (Calendar) od.clone();
        po.add(Calendar.HOUR_OF_DAY, 1);
        Udalost udalost = new Udalost(Udalost.DUMMY_ID, Udalost.DUMMY_ID, text, false,
                od.get(Calendar.HOUR_OF_DAY), od.get(Calendar.MINUTE), od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR),
                po.get(Calendar.HOUR_OF_DAY), po.get(Calendar.MINUTE), po.get(Calendar.DAY_OF_MONTH), po.get(Calendar.MONTH), po.get(Calendar.YEAR),
                zoznam, Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR), null, "vziať kartu");
        return new KalendarDBHelper(app).createEvent(udalost);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class, or
     * null when none does.
     */
    private ScheduledAlarm alarm(Class<?> prijimac) {
        for (ScheduledAlarm a : alarmy.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(prijimac.getName()))
                return a;
        return null;
    }

    /** Times of the exact reminder alarms, ascending. */
    private List<Long> casyAlarmov() {
        List<Long> casy = new ArrayList<>();
        for (ScheduledAlarm a : alarmy.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(UdalostNotificationShowBroadcastReceiver.class.getName())) {
                // Every reminder alarm must be exact and wake the device. A different window or
                // type fails here, rather than showing up later as a wrong time.
                assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
                assertEquals(AlarmManager.RTC_WAKEUP, a.type);
                casy.add(a.triggerAtTime);
            }
        // Sorting makes the comparison independent of the order in which the alarms were set.
        Collections.sort(casy);
        return casy;
    }

    /**
     * Turns Calendars into millisecond times in the given order. Callers pass them ascending, so
     * the list can be compared with casyAlarmov.
     */
    private static List<Long> casy(Calendar... c) {
        List<Long> casy = new ArrayList<>();
        for (Calendar k : c)
            casy.add(k.getTimeInMillis());
        return casy;
    }

    /** Delivers an explicit broadcast the way the system would: to a new receiver instance. */
    private void dorucit(Intent intent) throws Exception {
        // The receiver needs a public no-argument constructor. This lets tests fire intents saved
        // in alarms and notifications without waiting for them.
        BroadcastReceiver prijimac = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        prijimac.onReceive(app, intent);
    }

    /**
     * Sends an implicit broadcast, then idles the main looper so receivers registered for the
     * action have run before the caller asserts.
     */
    private void vysielat(String akcia) {
        app.sendBroadcast(new Intent(akcia));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification zobrazUpozornenie() throws Exception {
        // The event is at 9:00 tomorrow and its reminder is 20 minutes from now. Firing that
        // reminder's alarm must post exactly one notification.
        vytvor("Zubár", zajtraO(9), oMinut(20));
        dorucit(shadowOf(alarm(UdalostNotificationShowBroadcastReceiver.class).operation).getSavedIntent());
        List<Notification> upozornenia = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, upozornenia.size());
        return upozornenia.get(0);
    }

    /**
     * Fills a time field and a date field in the format Udalost produces, so the activity reads
     * them back as the given Calendar.
     */
    private static void nastavCas(NewEventActivity a, int cas, int datum, Calendar c) {
        ((TextView) a.findViewById(cas)).setText(Udalost.getCas(c));
        ((TextView) a.findViewById(datum)).setText(Udalost.getDatum(c));
    }

    @Test
    public void newEventWithReminderGetsExactAlarmAndDeletingCancelsIt() throws Exception {
        // The start is in 40 minutes, the reminder in 20 and the end in 100. All three are in the
        // future, so saving must set one exact alarm at the reminder time.
        Calendar od = oMinut(40);
        Calendar upozornenie = oMinut(20);
        Intent intent = new Intent(app, NewEventActivity.class).putExtra("year", od.get(Calendar.YEAR))
                .putExtra("month", od.get(Calendar.MONTH)).putExtra("day", od.get(Calendar.DAY_OF_MONTH));
        NewEventActivity a = Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.txtText)).setText("Zubár");
        nastavCas(a, R.id.txtOdCas, R.id.txtOdDatum, od);
        nastavCas(a, R.id.txtDoCas, R.id.txtDoDatum, oMinut(100));
        // Adds one reminder row. Its time and date fields are then overwritten with the reminder
        // Calendar.
        a.findViewById(R.id.addNotificationButton).performClick();
        ViewGroup polozka = (ViewGroup) ((ViewGroup) a.findViewById(R.id.notificationList)).getChildAt(0);
        ((TextView) polozka.findViewById(R.id.tvNotificationTime)).setText(Udalost.getCas(upozornenie));
        ((TextView) polozka.findViewById(R.id.tvNotificationDate)).setText(Udalost.getDatum(upozornenie));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_event));
        // the event is saved on a thread of its own
        for (int i = 0; i < 100 && casyAlarmov().isEmpty(); i++)
            Thread.sleep(50);
        // The loop above waits up to 5 s (100 × 50 ms) for the alarm. This idle then runs whatever
        // the save posted back to the main thread, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(casy(upozornenie), casyAlarmov());
        assertTrue(a.isFinishing());

        KalendarDBHelper db = new KalendarDBHelper(app);
        Udalost ulozena = db.readInstancesOfDay(new DenMesiacRok(od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR))).get(0);
        // Deleting the saved instance must cancel its alarm, leaving the list empty.
        db.deleteEvent(ulozena);
        assertEquals(casy(), casyAlarmov());
    }

    @Test
    public void firedAlarmShowsNotificationWhoseTapOpensThatDay() throws Exception {
        Notification n = zobrazUpozornenie();
        assertEquals("Zubár", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body gives the start relative to today, then the event's description.
        assertEquals("Zajtra 9:00, vziať kartu", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap PendingIntent can hold a stack of intents; the last one is the activity that
        // opens.
        Intent[] klik = shadowOf(n.contentIntent).getSavedIntents();
        Intent otvor = klik[klik.length - 1];
        assertEquals(MainActivity.class.getName(), otvor.getComponent().getClassName());
        // Read before the activity starts, so any timestamp stored during the tap is at least this
        // value.
        long pred = System.currentTimeMillis();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, otvor).setup();
        // the tap counts as a click: the time is stored and passed on (job 401)
        assertTrue(sp.getLong("udalost_notification_last_clicked_or_deleted", 0) >= pred);
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(401));
        Calendar zajtra = zajtraO(9);
        assertEquals(KalendarDataLanguageSpecific.getDateText(zajtra.get(Calendar.DAY_OF_MONTH), zajtra.get(Calendar.MONTH), zajtra.get(Calendar.YEAR)),
                ((TextView) main.get().findViewById(R.id.datum)).getText().toString());
        main.destroy();
    }

    @Test
    public void swipedNotificationStoresTheTimeAndSchedulesJob401() throws Exception {
        Notification n = zobrazUpozornenie();
        long pred = System.currentTimeMillis();
        // Fires the notification's delete intent, as a swipe would.
        dorucit(shadowOf(n.deleteIntent).getSavedIntent());

        long ulozene = sp.getLong("udalost_notification_last_clicked_or_deleted", 0);
        assertTrue(ulozene >= pred);
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(401);
        assertEquals(UdalostNotificationDeleteJobService.class.getName(), job.getService().getClassName());
        // The job carries exactly the timestamp that was stored in the preferences.
        assertEquals(ulozene, job.getExtras().getLong("now"));
    }

    @Test
    public void reminderThreeDaysAheadGetsItsAlarmFromTheDailyRunTwoDaysLater() throws Exception {
        // For today D, the event is at 12:00 on D+3 and its reminder at 11:00 on D+3. That is too
        // far ahead for an alarm to be set at save time.
        Calendar od = zajtraO(12);
        od.add(Calendar.DATE, 2);
        Calendar upozornenie = (Calendar) od.clone();
        upozornenie.add(Calendar.HOUR_OF_DAY, -1);
        long eventId = vytvor("Porada", od, upozornenie);
        assertEquals(casy(), casyAlarmov());

        // MainActivity sets the first run: inexact, 0:05 tomorrow
        DailyTasksReceiver.scheduleNextRun(app);
        ScheduledAlarm beh = alarm(DailyTasksReceiver.class);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, beh.getWindowLengthMs());
        assertEquals(zajtraO(0).getTimeInMillis() + 5 * 60000, beh.triggerAtTime);
        // Running the daily task now, while the event is still three days ahead, still sets no
        // reminder alarm.
        dorucit(shadowOf(beh.operation).getSavedIntent());
        assertEquals(casy(), casyAlarmov());

        // Two days later the event is one day ahead; the clock cannot move, so the event does.
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        // Copies the stored event row so it can be inserted again with a new start and end.
        try (Cursor c = cr.query(Events.CONTENT_URI, null, Events._ID + " = ?", new String[]{String.valueOf(eventId)}, null)) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, v);
        }
        // The old id is dropped so that the insert assigns a new one.
        v.remove(Events._ID);
        v.put(Events.DTSTART, v.getAsLong(Events.DTSTART) - 2 * DEN);
        v.put(Events.DTEND, v.getAsLong(Events.DTEND) - 2 * DEN);
        // The event is recreated rather than updated. Its reminder is inserted again as a
        // 60-minute alert, matching the original one hour before the start.
        cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
        ContentValues r = new ContentValues();
        r.put(Reminders.EVENT_ID, ContentUris.parseId(cr.insert(Events.CONTENT_URI, v)));
        r.put(Reminders.MINUTES, 60);
        r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        cr.insert(Reminders.CONTENT_URI, r);

        dorucit(shadowOf(alarm(DailyTasksReceiver.class).operation).getSavedIntent());
        // The daily run now sets one exact alarm at 11:00 on D+1, which is the original reminder
        // minus two days.
        assertEquals(Arrays.asList(upozornenie.getTimeInMillis() - 2 * DEN), casyAlarmov());
    }

    @Test
    public void afterBootMissedReminderFiresButNotOneBeforeTheLastSwipe() {
        // One missed reminder is 120 minutes ago and another 240 minutes ago. The last swipe or
        // tap, 200 minutes ago, falls between them.
        vytvor("Zmeškaná", oMinut(-60), oMinut(-120));
        vytvor("Videná", oMinut(-180), oMinut(-240));
        sp.edit().putLong("udalost_notification_last_clicked_or_deleted", oMinut(-200).getTimeInMillis()).commit();

        vysielat(Intent.ACTION_BOOT_COMPLETED);
        // Only the reminder after the cutoff is restored, at its original past time. The one at
        // -240 counts as already seen.
        assertEquals(casy(oMinut(-120)), casyAlarmov());
        // Boot also schedules the next daily run.
        assertNotNull(alarm(DailyTasksReceiver.class));
    }

    @Test
    public void missedEventsWindowNoneOneDayTwoWeeks() {
        // Three past reminders, one hour, three days and twenty days ago, each at its event's
        // start.
        vytvor("Pred hodinou", oMinut(-60), oMinut(-60));
        vytvor("Pred 3 dňami", oMinut(-3 * 24 * 60), oMinut(-3 * 24 * 60));
        vytvor("Pred 20 dňami", oMinut(-20 * 24 * 60), oMinut(-20 * 24 * 60));

        sp.edit().putString("missed_events", "none").commit();
        vysielat(Intent.ACTION_BOOT_COMPLETED);
        // With none, no missed reminder is restored.
        assertEquals(casy(), casyAlarmov());

        sp.edit().putString("missed_events", "1_day").commit();
        vysielat(Intent.ACTION_BOOT_COMPLETED);
        // 1_day restores only the reminder from an hour ago.
        assertEquals(casy(oMinut(-60)), casyAlarmov());

        sp.edit().putString("missed_events", "2_weeks").commit();
        vysielat(Intent.ACTION_BOOT_COMPLETED);
        // 2_weeks adds the three-day-old reminder, while the twenty-day-old one stays out.
        assertEquals(casy(oMinut(-3 * 24 * 60), oMinut(-60)), casyAlarmov());
    }

    @Test
    public void exactAlarmsNotAllowedWarnAndOnceAllowedAreCreated() {
        // Without exact-alarm permission, saving sets no alarm and the focused MainActivity shows
        // a warning.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        vytvor("Zubár", oMinut(40), oMinut(20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(casy(), casyAlarmov());
        Dialog varovanie = ShadowDialog.getLatestDialog();
        assertTrue(varovanie.isShowing());
        assertEquals(app.getString(R.string.exact_alarm_not_enabled_after_save_alert_title),
                ((TextView) varovanie.findViewById(R.id.alertTitle)).getText().toString());
        main.destroy();

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once permission is granted, the state-change broadcast makes the app schedule the
        // reminder that was left out.
        vysielat(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        assertEquals(casy(oMinut(20)), casyAlarmov());
    }

    @Test
    public void calendarNeitherMainNorAloneHandsAlarmsToJob302() {
        // With this sibling stub registered, creating an event sets no alarm here and instead
        // queues job 302.
        new SiblingCalendarServiceStub("sk.obdelio.app.kalendarcz", true);
        long eventId = vytvor("Zubár", oMinut(40), oMinut(20));
        assertEquals(casy(), casyAlarmov());

        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(302);
        assertEquals(UdalostNotificationCreatePendingIntentsJobService.class.getName(), job.getService().getClassName());
        // The job identifies the event by the id that createEvent returned.
        assertEquals(eventId, job.getExtras().getLong("eventId"));
        // the end of the calendar: the first Sunday from 31.12.2027, at 23:59:59
        assertEquals(new GregorianCalendar(2028, Calendar.JANUARY, 2, 23, 59, 59).getTimeInMillis(), job.getExtras().getLong("casMax"));

        // nor does its daily run set alarms
        vysielat(Intent.ACTION_BOOT_COMPLETED);
        // Boot under the same setup also leaves no reminder alarm.
        assertEquals(casy(), casyAlarmov());
    }
}
