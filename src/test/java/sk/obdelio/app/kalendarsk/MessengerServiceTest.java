/*
 * Tests how this calendar and sibling calendar packages cooperate through bound Messengers. setUp
 * registers this calendar's real MessengerService binder for the connect action, uses
 * SiblingCalendarServiceStub for the CZ package, makes the PL package unbindable, grants calendar
 * and notification permissions and allows exact alarms. Helpers build an event with a reminder,
 * read the single scheduled alarm, poll the main looper until a condition holds, start job
 * services with the extras of their pending jobs, and filter the messages the stub received. The
 * tests cover which calendar becomes main, the settings list and switching between calendars,
 * swipe times exchanged as code 5, events forwarded to the main calendar as code 6, and the
 * connector's timeout.
 */
package sk.obdelio.app.kalendarsk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationCreatePendingIntentsJobService;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationDeleteBroadcastReceiver;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationDeleteJobService;
import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;
import sk.obdelio.app.kalendarsk.stubs.SiblingCalendarServiceStub;

/**
 * This calendar (its real MessengerService) and an installed sibling calendar (the CZ stand-in),
 * the PL one missing.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {

    private static final String SK = "sk.obdelio.app.kalendarsk";
    private static final String CZ = "sk.obdelio.app.kalendarcz";

    private Application app;
    private SharedPreferences sp;
    private ShadowAlarmManager alarmy;
    private IBinder skBinder;
    /**
     * Fixed once per test; zeroing seconds and milliseconds in setUp makes oMinut(20) equal the
     * reminder time rebuilt from its hour and minute fields.
     */
    private final Calendar teraz = Calendar.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        alarmy = shadowOf(app.getSystemService(AlarmManager.class));
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS);
        // Lets the shadow AlarmManager accept exact alarms, so alarm assertions do not depend on
        // that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Binding to the PL package fails, so the connector only ever reaches this calendar and
        // CZ.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("sk.obdelio.app.kalendarpl", "sk.obdelio.app.kalendarpl.MessengerService"));
        // The real service's binder is registered for binding and also kept, so tests can message
        // this calendar's service directly.
        skBinder = viaz(SK, Robolectric.buildService(MessengerService.class).create().get().onBind(null));
        teraz.set(Calendar.SECOND, 0);
        teraz.set(Calendar.MILLISECOND, 0);
    }

    private IBinder viaz(String balik, IBinder binder) {
        ComponentName c = new ComponentName(balik, balik + ".MessengerService");
        // Any bindService for the connect action aimed at this component resolves to the given
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR").setComponent(c), c, binder);
        return binder;
    }

    private Calendar oMinut(int minuty) {
        // Cloned so teraz stays unchanged for later calls.
        Calendar c = (Calendar) teraz.clone();
        c.add(Calendar.MINUTE, minuty);
        return c;
    }

    /** An event in 40 minutes with a reminder in 20, saved as the app saves it. */
    private long vytvorUdalost() {
        Calendar od = oMinut(40), po = oMinut(100), u = oMinut(20);
        ArrayList<Upozornenie> zoznam = new ArrayList<>();
        zoznam.add(new Upozornenie(0, 0, u.get(Calendar.HOUR_OF_DAY), u.get(Calendar.MINUTE),
                u.get(Calendar.DAY_OF_MONTH), u.get(Calendar.MONTH), u.get(Calendar.YEAR)));
        // Returns the id createEvent yields, which tests compare with the eventId forwarded in
        // code-6 messages; the event ends 100 minutes from now.
        return new KalendarDBHelper(app).createEvent(new Udalost(Udalost.DUMMY_ID, Udalost.DUMMY_ID, "Porada", false,
                od.get(Calendar.HOUR_OF_DAY), od.get(Calendar.MINUTE), od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR),
                po.get(Calendar.HOUR_OF_DAY), po.get(Calendar.MINUTE), po.get(Calendar.DAY_OF_MONTH), po.get(Calendar.MONTH), po.get(Calendar.YEAR),
                zoznam, Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                od.get(Calendar.DAY_OF_MONTH), od.get(Calendar.MONTH), od.get(Calendar.YEAR), null, ""));
    }

    private long casAlarmu() {
        // Asserting exactly one alarm makes a missing or duplicate alarm fail before its time is
        // read.
        assertEquals(1, alarmy.getScheduledAlarms().size());
        return alarmy.getScheduledAlarms().get(0).triggerAtTime;
    }

    /** The connector waits on a thread of its own; its callbacks and answers come on the main looper. */
    private void cakaj(BooleanSupplier hotovo) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, then one last idle so answers posted at
        // the end are processed before the final check.
        for (int i = 0; i < 1000 && !hotovo.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hotovo.getAsBoolean());
    }

    private JobService spustiJob(Class<? extends JobService> trieda, int id) {
        JobService job = Robolectric.buildService(trieda).create().get();
        spustiJob(job, id);
        return job;
    }

    private void spustiJob(JobService job, int id) {
        // Requires a pending job with this id in the shadow JobScheduler; its extras are passed on
        // as a real start would pass them.
        job.onStartJob(new JobParameters(null, null, id,
                shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(id).getExtras(),
                null, null, 0, false, false, false, null, null, null));
    }

    private static List<Message> vsetky(SiblingCalendarServiceStub s, int what) {
        List<Message> n = new ArrayList<>();
        // Keeps the stub's received messages of one code in arrival order; posledna takes the last
        // one or null when none came.
        for (Message m : s.prijate)
            if (m.what == what)
                n.add(m);
        return n;
    }

    private static Message posledna(SiblingCalendarServiceStub s, int what) {
        List<Message> n = vsetky(s, what);
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    @Test
    public void newEventScreenMakesThisCalendarMainWhenNoneIs() throws Exception {
        new SiblingCalendarServiceStub(CZ, false);
        vytvorUdalost();
        // No calendar is main yet, so creating the event schedules no alarm.
        assertTrue(alarmy.getScheduledAlarms().isEmpty());

        Robolectric.buildActivity(NewEventActivity.class, new Intent().putExtra("year", teraz.get(Calendar.YEAR))
                .putExtra("month", teraz.get(Calendar.MONTH)).putExtra("day", teraz.get(Calendar.DAY_OF_MONTH))).setup();
        // Waits until this calendar has stored itself as main and three service connections have
        // been unbound.
        cakaj(() -> sp.getBoolean("is_main_calendar", false) && shadowOf(app).getUnboundServiceConnections().size() == 3);
        assertEquals(oMinut(20).getTimeInMillis(), casAlarmu());
    }

    @Test
    public void settingsListBothCalendarsAndChoosingTheSiblingTellsBoth() throws Exception {
        SiblingCalendarServiceStub cz = new SiblingCalendarServiceStub(CZ, false);
        // Marked main before the event is created, so its alarm is scheduled and its time kept for
        // comparison after switching back.
        sp.edit().putBoolean("is_main_calendar", true).commit();
        vytvorUdalost();
        long upozornenie = casAlarmu();

        // a screen left before its calendars answer drops its wait and does not crash
        List<Throwable> pady = new ArrayList<>();
        Thread.UncaughtExceptionHandler povodny = Thread.getDefaultUncaughtExceptionHandler();
        // The connector's answers arrive on other threads; this handler collects anything they
        // throw, and finally restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> pady.add(e));
        try {
            Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
            cakaj(() -> shadowOf(app).getUnboundServiceConnections().size() == 3);
            // Gives late answers time to arrive after the screen is destroyed, so a crash they
            // cause would be caught.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(povodny);
        }
        assertEquals(Collections.emptyList(), pady);

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference p = a.settingsFragment.findPreference(SettingsActivity.CALENDAR_FOR_NOTIFICATION);
        // The list preference is filled only after the calendars answer.
        cakaj(() -> p.getEntryValues() != null && p.getEntryValues().length > 0);
        assertArrayEquals(new CharSequence[]{SK, CZ}, p.getEntryValues());
        assertArrayEquals(new CharSequence[]{a.getString(R.string.kalendar_sk), a.getString(R.string.kalendar_cz)}, p.getEntries());
        assertTrue(p.isEnabled());
        assertEquals(SK, p.getValue());

        // Choosing CZ tells the stub to become main, clears this calendar's flag and cancels its
        // alarms.
        p.setValue(CZ);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cz.jeHlavny);
        assertFalse(sp.getBoolean("is_main_calendar", true));
        assertTrue(alarmy.getScheduledAlarms().isEmpty());

        // and back: this one becomes main again and renews the alarms
        p.setValue(SK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cz.jeHlavny);
        assertTrue(sp.getBoolean("is_main_calendar", false));
        assertEquals(upozornenie, casAlarmu());
    }

    @Test
    public void swipedReminderReachesTheSiblingAsCode5() throws Exception {
        SiblingCalendarServiceStub cz = new SiblingCalendarServiceStub(CZ, true);
        // The receiver stores the swipe time in preferences; the job run next sends that time to
        // the sibling.
        new UdalostNotificationDeleteBroadcastReceiver().onReceive(app, new Intent());
        long cas = sp.getLong("udalost_notification_last_clicked_or_deleted", 0);

        JobService job = spustiJob(UdalostNotificationDeleteJobService.class, 401);
        cakaj(() -> shadowOf(job).getIsJobFinished());
        // The last code-5 message's Bundle carries the same time under "time".
        assertEquals(cas, ((Bundle) posledna(cz, 5).obj).getLong("time"));

        // a sibling's swipe as this calendar's service gets it
        Bundle data = new Bundle();
        data.putLong("time", cas + 60000);
        // A code-5 message with a later time overwrites the stored value, here one minute later.
        new Messenger(skBinder).send(Message.obtain(null, 5, data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cas + 60000, sp.getLong("udalost_notification_last_clicked_or_deleted", 0));
    }

    @Test
    public void eventOfNonMainCalendarReachesTheMainOneAsCode6() throws Exception {
        SiblingCalendarServiceStub cz = new SiblingCalendarServiceStub(CZ, true);
        long eventId = vytvorUdalost();

        JobService job = spustiJob(UdalostNotificationCreatePendingIntentsJobService.class, 302);
        // the job of another event starts while the first one still waits: each unbinds its own
        long druhaId = vytvorUdalost();
        spustiJob(job, 302);
        // Waits until the stub has received two code-2 messages, one per job run.
        cakaj(() -> vsetky(cz, 2).size() == 2);
        List<Long> eventIds = new ArrayList<>();
        for (Message m : vsetky(cz, 6))
            eventIds.add(((Bundle) m.obj).getLong("eventId"));
        // Sorted because the two runs may deliver their messages in either order.
        Collections.sort(eventIds);
        assertEquals(Arrays.asList(eventId, druhaId), eventIds);
        Message m = posledna(cz, 6);
        // this calendar's own service got it too, but is not main
        assertTrue(alarmy.getScheduledAlarms().isEmpty());

        // the main calendar's service sets the alarm
        sp.edit().putBoolean("is_main_calendar", true).commit();
        // The same payload sent to this calendar's service once it is main schedules the reminder
        // alarm 20 minutes from now.
        new Messenger(skBinder).send(Message.obtain(null, 6, m.obj));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(oMinut(20).getTimeInMillis(), casAlarmu());
    }

    /** The connector waits in real time (5 s) for a code-3 answer: one silent service only. */
    @Test
    public void connectorWaitEndsWhenAServiceNeverAnswers() {
        // A plain Binder has no Messenger handler behind it, so CZ never answers; this calendar
        // stays bound to its real service.
        viaz(CZ, new Binder());
        MessengerServiceConnector c = new MessengerServiceConnector(app, true);
        c.doBindServices();
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.currentTimeMillis();
        // Returns true even after the wait times out.
        assertTrue(c.waitForBoundServicesAndMainCalendarInfo());
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(c.isMainCalendarSK);
        // CZ never answered, so its flag stays null and no main calendar is known.
        assertNull(c.isMainCalendarCZ);
        assertNull(c.getMainCalendar());
    }
}
