/*
 * Tests the daily notifications that DailyTasksUtils builds for a given day: nameday, birthday,
 * summer-time change, and solstice or equinox, each under its own notification id. setUp registers
 * a contacts provider stub, grants contact access and adds two contacts, each with a given name
 * and a birthday, so nameday matching and birthdays can be checked. Switches are stored straight
 * into default shared preferences before a call. Results are read back from the shadow
 * notification manager as title and text.
 */
package sk.obdelio.app.kalendarsk.dailytasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.SettingsActivity;
import sk.obdelio.app.kalendarsk.stubs.ContactsProviderStub;
import sk.obdelio.app.kalendarsk.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class DailyTasksUtilsTest {

    private Application app;
    private SharedPreferences sp;
    private NotificationManager nm;
    private ShadowNotificationManager notifications;
    /**
     * 17 March 2022 is the day whose nameday matches both test contacts. den takes a one-based
     * month.
     */
    private final Calendar den17Marca = den(17, 3, 2022);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(nm);
        // Created under the contacts authority, so contact queries from the code under test reach
        // the stub.
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // One birthday without a year (--05-01) and one with a year (1990-03-17), so on 17 March
        // only the second contact has a birthday.
        kontakt("Lubica", "Lubica Nová", "--05-01");
        kontakt("Luba", "Luba Malá", "1990-03-17");
    }

    private void kontakt(String krstneMeno, String meno, String narodeniny) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        cv.put(Data.DISPLAY_NAME, meno);
        cv.put(StructuredName.GIVEN_NAME, krstneMeno);
        app.getContentResolver().insert(Data.CONTENT_URI, cv);
        cv = new ContentValues();
        cv.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        cv.put(Data.DISPLAY_NAME, meno);
        cv.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        cv.put(Event.START_DATE, narodeniny);
        app.getContentResolver().insert(Data.CONTENT_URI, cv);
    }

    private static Calendar den(int den, int mesiac, int rok) {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence mesiac - 1. The time of day stays the current one.
        c.set(rok, mesiac - 1, den);
        return c;
    }

    private void nastav(String kluc, boolean hodnota) {
        sp.edit().putBoolean(kluc, hodnota).commit();
    }

    /** Title and text of the notification with this id, or null when none is shown. */
    private String upozornenie(int id) {
        Notification n = notifications.getNotification(id);
        // Title and text are joined with " | ", and a notification without text shows null in the
        // second half, which some assertions expect.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void dailyNotificationsNameTheNamedayAndBirthdayContacts() {
        DailyTasksUtils.createDailyNotifications(app, den17Marca);

        // With default settings both contacts are listed for the day's name. The diacritics and
        // nickname test below shows which setting admits each of them.
        assertEquals("Meniny: Ľubica | Oslavujú: Lubica Nová, Luba Malá", upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));
        assertEquals("Narodeniny | Luba Malá", upozornenie(DailyTasksUtils.NOTIFICATION_ID_NARODENINY));
        assertEquals(AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID,
                notifications.getNotification(DailyTasksUtils.NOTIFICATION_ID_MENINY).getChannelId());
        // Neither a time change nor a solstice or equinox falls on 17 March 2022, so those ids
        // stay empty.
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST));

        // the table's "Nový rok" is no name
        DailyTasksUtils.createDailyNotifications(app, den(1, 1, 2027));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));
    }

    @Test
    public void summerTimeNotificationOnlyTheDayBeforeTheChange() {
        // 26 March 2022 is the day before the last Sunday of March, when summer time begins. 29
        // October 2022 is likewise the day before the last Sunday of October.
        DailyTasksUtils.createDailyNotifications(app, den(26, 3, 2022));
        assertEquals("Zmena času | " + app.getString(R.string.zmena_casu_na_letny), upozornenie(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU));
        assertEquals(AppConstants.OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID,
                notifications.getNotification(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU).getChannelId());

        DailyTasksUtils.createDailyNotifications(app, den(29, 10, 2022));
        assertEquals("Zmena času | " + app.getString(R.string.zmena_casu_na_zimny), upozornenie(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU));

        DailyTasksUtils.createDailyNotifications(app, den(30, 10, 2022));
        // On the change day itself nothing is posted.
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU));

        // With the switch off nothing is posted even on the right day, so the switch is read on
        // each call.
        nastav(SettingsActivity.SUMMER_TIME, false);
        DailyTasksUtils.createDailyNotifications(app, den(26, 3, 2022));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_ZMENA_CASU));
    }

    @Test
    public void solsticeNotificationOnItsDayOnly() {
        DailyTasksUtils.createDailyNotifications(app, den(21, 12, 2026));
        // The solstice notification has only a title, so the text half reads null.
        assertEquals("Dnes je zimný slnovrat | null", upozornenie(DailyTasksUtils.NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST));

        DailyTasksUtils.createDailyNotifications(app, den(22, 12, 2026));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST));

        nastav(SettingsActivity.SOLSTICE_EQUINOX, false);
        DailyTasksUtils.createDailyNotifications(app, den(21, 12, 2026));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST));
    }

    @Test
    public void turningASwitchOffInSettingsRemovesItsNotification() {
        // the screen recreates the notifications for the real day: give it a birthday then
        Calendar dnes = Calendar.getInstance();
        // A birthday on today's real date in --MM-DD form, with the zero-based month plus one.
        kontakt("Ján", "Ján Dnešný", String.format("--%02d-%02d", dnes.get(Calendar.MONTH) + 1, dnes.get(Calendar.DAY_OF_MONTH)));
        // Posts the 17 March notifications first, so switching off can be seen removing an
        // existing nameday notification.
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, true, den17Marca);
        // without this permission the screen stores every notification switch as off
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // no calendar's MessengerService is reachable here
        for (String balik : new String[]{"sk.obdelio.app.kalendarcz", "sk.obdelio.app.kalendarpl", "sk.obdelio.app.kalendarsk"})
            shadowOf(app).declareComponentUnbindable(new ComponentName(balik, balik + ".MessengerService"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is taken as the activity's first fragment.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);

        ((SwitchPreferenceCompat) fragment.findPreference(SettingsActivity.MENINY_NOTIFICATIONS)).setChecked(false);
        // The nameday notification is gone, while the birthday one, rebuilt for today, names the
        // contact added above.
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));
        assertTrue(upozornenie(DailyTasksUtils.NOTIFICATION_ID_NARODENINY).contains("Ján Dnešný"));

        ((SwitchPreferenceCompat) fragment.findPreference(SettingsActivity.NARODENINY_NOTIFICATIONS)).setChecked(false);
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_NARODENINY));
    }

    @Test
    public void namedayContactsFollowDiacriticsNicknamesAndContactsAccess() {
        // With diacritics respected, only the contact admitted through the nickname rule is still
        // listed.
        nastav(SettingsActivity.MENINY_IGNORUJ_DIAKRITIKU, false);
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, true, den17Marca);
        assertEquals("Meniny: Ľubica | Oslavujú: Luba Malá", upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));

        nastav(SettingsActivity.MENINY_IGNORUJ_DIAKRITIKU, true);
        // With diacritics ignored and nicknames off, only the given name that matches once accents
        // are dropped is listed.
        nastav(SettingsActivity.MENINY_POUZI_PREZYVKY, false);
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, true, den17Marca);
        assertEquals("Meniny: Ľubica | Oslavujú: Lubica Nová", upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));

        // without contacts access only the day's names, and no birthdays
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, true, den17Marca);
        // The nameday title stays, but with no contacts the text half is null.
        assertEquals("Meniny: Ľubica | null", upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_NARODENINY));
    }

    @Test
    public void namedayNotificationIsPostedOnceADayUnlessRecreated() {
        // The first call posts the notification for this day. After clearing it, a call with false
        // for the same day posts nothing, while true forces it again.
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false, den17Marca);
        nm.cancelAll();

        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false, den17Marca);
        assertNull(upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY));

        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, true, den17Marca);
        assertTrue(upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY).contains("Ľubica"));

        nm.cancelAll();
        // A new day posts again even with false, now with a different name.
        DailyTasksUtils.createBirthdayNamedayNotificationConditionally(app, false, den(18, 3, 2022));
        assertFalse(upozornenie(DailyTasksUtils.NOTIFICATION_ID_MENINY).contains("Ľubica"));
    }
}
