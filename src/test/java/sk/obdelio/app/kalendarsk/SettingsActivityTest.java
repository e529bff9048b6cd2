/*
 * Robolectric tests that drive SettingsActivity through its preference fragment. They check what
 * each setting stores in the default shared preferences, what it shows as its summary, and what it
 * sets off: permission requests, location lookups with geocoding, the account choice for calendar
 * sync, notification switches, theme recreation and widget update broadcasts. A shadow geocoder
 * and Play services location stubs are installed through @Config, and a calendar provider stub is
 * registered before each test. The helpers share the controller field: open builds the activity
 * and drains the looper, pref always looks up through the current controller, and close tears the
 * activity down, also after each test. Dialogs are driven through the latest one shown, so each
 * press acts on whichever dialog appeared last.
 */
package sk.obdelio.app.kalendarsk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sk.obdelio.app.kalendarsk.contactslist.ui.ContactsListFragment;
import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;
import sk.obdelio.app.kalendarsk.stubs.PlayServicesLocationStub;
import sk.obdelio.app.kalendarsk.utils.LocationProvider;
import sk.obdelio.app.kalendarsk.utils.MyCoordinates;
import sk.obdelio.app.kalendarsk.versionpro.ProUtils;

/**
 * Each job of the settings screen, run from SettingsActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingsActivityTest.GeocoderAdresy.class, PlayServicesLocationStub.Availability.class,
        PlayServicesLocationStub.Services.class})
public class SettingsActivityTest {

    /** Robolectric's geocoder keeps its answers per instance; this one answers every instance. */
    @Implements(Geocoder.class)
    public static class GeocoderAdresy {
        /**
         * Static so that every Geocoder instance the screen creates sees the list the test set.
         * setUp resets it to null, and getFromLocation hands that null back as is.
         */
        static List<Address> adresy;

        @Implementation
        protected static boolean isPresent() {
            // Reporting the geocoder as present lets the screen try an address lookup at all.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return adresy;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The same preferences the screen writes to. Tests seed them before open and read them back
    // afterwards.
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    // Holds the latest activity. After a theme change it points to the recreated instance, which
    // is why pref and close go through controller.get() and not through a kept reference.
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // The field is static, so the address list from an earlier test must be cleared here.
        GeocoderAdresy.adresy = null;
        // commit rather than apply, so the value is written before the screen reads it during
        // open. Sunrise and sunset are turned on so that the location choices are in play.
        sp.edit().putBoolean(SettingsActivity.SHOW_SUNRISE_SUNSET, true).commit();
        // no calendar's MessengerService is reachable here
        for (String balik : new String[]{"sk.obdelio.app.kalendarcz", "sk.obdelio.app.kalendarpl", "sk.obdelio.app.kalendarsk"})
            shadowOf(app).declareComponentUnbindable(new ComponentName(balik, balik + ".MessengerService"));
    }

    @After
    public void tearDown() {
        // Runs after every test, so any activity left open is paused, stopped and destroyed before
        // the next test.
        close();
    }

    private SettingsActivity open() {
        // setup() takes the activity to resumed. The idle then runs whatever it posted to the main
        // looper before the test inspects it.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    private void close() {
        // The destroyed check lets close run twice, once from a test and again from tearDown, and
        // skips an activity already gone.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        // An unchecked cast: the caller's target type picks the preference class, and a wrong one
        // throws ClassCastException at the assignment. A key the fragment does not hold yields
        // null, which the pro test relies on.
        return (T) controller.get().getSettingsFragment().findPreference(key);
    }

    /** What the list dialog does on a choice. */
    private void choose(String key, String value) {
        ListPreference pref = pref(key);
        // A change listener that returns false leaves the old value in place, as a vetoed choice
        // in the real dialog would.
        if (pref.callChangeListener(value))
            pref.setValue(value);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AppCompat AlertDialog. Progress dialogs are
        // therefore taken as plain Dialog through ShadowDialog directly.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        // Clicking runs the button's listener. The idle then lets posted follow-up work, such as a
        // new dialog or a permission request, happen before the next assertion.
        dialog().getButton(button).performClick();
        idle();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Answers the screen's last permission request as the system would; returns its request code. */
    private int answerPermission(SettingsActivity a, boolean grant) {
        // Only the most recent request is answered, so each call must come right after the step
        // that raised it.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        // A grant is also recorded in the application, so later permission checks agree with the
        // result delivered.
        if (grant)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        // The request appears as an activity started for result. Answering it with the system's
        // name and result extras routes the outcome to the activity's permission callback.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        // The request code lets a test check which setting made the request.
        return request.requestCode;
    }

    /** The GPS gives a fix; waits until the lookup (with the geocoder's thread) has ended. */
    private void gpsFix(Dialog progress, double latitude, double longitude) throws InterruptedException {
        // The fix carries the current time and is handed to the shadow location manager, which
        // passes it on to registered listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // At most 500 rounds of 10 ms, about 5 s. Sleeping gives the geocoder's thread time, and
        // idle runs what it posted back. The assertion after the loop fails if the dialog is still
        // up.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    private String storedCoordinates() {
        // Stored coordinates print with four decimals and a decimal comma, for example 48,7357° s.
        // š., 19,1462° v. d.
        return LocationProvider.getStoredCoordinatesFromSharedPreferences(app).toString();
    }

    @Test
    public void sunriseLocationOwnAsksPermissionStoresFixAndAddressAndStandardRestoresDefault() throws Exception {
        SettingsActivity a = open();
        ListPreference location = pref(SettingsActivity.SUNRISE_SUNSET_LOCATION);
        // No location permission is granted yet, so the summary names the default location and
        // adds the hint that own location needs location access.
        assertEquals("Štandardná poloha (stred Slovenska) Pre vlastnú polohu treba povoliť prístup k polohe.",
                location.getSummary().toString());
        // The get-own-location item stays disabled while the standard location is chosen.
        assertFalse(pref(SettingsActivity.GET_OWN_LOCATION).isEnabled());

        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        // Choosing own location without the permission first asks for it. After the grant the
        // lookup starts, and its progress dialog is the latest one shown.
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_LOCATION, answerPermission(a, true));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Address address = new Address(new Locale("sk", "SK"));
        address.setAddressLine(0, "Námestie SNP 1");
        address.setAddressLine(1, "974 01 Banská Bystrica");
        // The address is set before the fix, so geocoding that fix returns these two lines.
        GeocoderAdresy.adresy = Collections.singletonList(address);
        gpsFix(progress, 48.7357, 19.1462);

        assertEquals("48,7357° s. š., 19,1462° v. d.", storedCoordinates());
        // The summary puts the coordinates in brackets, then a newline, an address heading and
        // each address line on its own line.
        String own = "Vlastná poloha (48,7357° s. š., 19,1462° v. d.)\nAdresa:\nNámestie SNP 1\n974 01 Banská Bystrica";
        assertEquals(own, location.getSummary().toString());
        assertTrue(pref(SettingsActivity.GET_OWN_LOCATION).isEnabled());

        // kept after the screen is left
        close();
        open();
        location = pref(SettingsActivity.SUNRISE_SUNSET_LOCATION);
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN, location.getValue());
        assertEquals(own, location.getSummary().toString());

        // Switching back to standard overwrites the stored coordinates with the default. The
        // permission hint is gone, since location is now granted.
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD);
        assertEquals(LocationProvider.getDefaultLocation().toString(), storedCoordinates());
        assertEquals("Štandardná poloha (stred Slovenska)", location.getSummary().toString());
        assertFalse(pref(SettingsActivity.GET_OWN_LOCATION).isEnabled());
    }

    @Test
    public void getOwnLocationRunsNewLookupAndShowSunriseSwitchesBothLocationItems() throws Exception {
        // Seeds own location as both the current and the last valid choice, with stored
        // coordinates, and grants location. The screen therefore opens with own location active
        // and asks for nothing.
        sp.edit().putString(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN)
                .putString(SettingsActivity.LAST_VALID_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN).commit();
        LocationProvider.storeCoordinatesToSharedPreferences(app, new MyCoordinates(48.1486, 17.1077));
        grantLocation();
        open();

        Preference getOwn = pref(SettingsActivity.GET_OWN_LOCATION);
        getOwn.performClick();
        idle();
        // The click first shows a confirmation. After the positive press a separate progress
        // dialog must be showing.
        Dialog confirm = dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotSame(confirm, progress);
        assertTrue(progress.isShowing());
        // The default true in this read proves that a false value was actually stored under the
        // item's own key while the lookup runs.
        assertFalse(sp.getBoolean(SettingsActivity.GET_OWN_LOCATION, true));
        gpsFix(progress, 49.0594, 20.2975);
        // The geocoder list is still null from setUp, so the summary holds only the new
        // coordinates and no address.
        assertEquals("Vlastná poloha (49,0594° s. š., 20,2975° v. d.)",
                pref(SettingsActivity.SUNRISE_SUNSET_LOCATION).getSummary().toString());

        SwitchPreferenceCompat show = pref(SettingsActivity.SHOW_SUNRISE_SUNSET);
        // The show switch enables and disables both location items together, with no looper idle
        // needed.
        show.setChecked(false);
        assertFalse(pref(SettingsActivity.SUNRISE_SUNSET_LOCATION).isEnabled());
        assertFalse(getOwn.isEnabled());
        show.setChecked(true);
        assertTrue(pref(SettingsActivity.SUNRISE_SUNSET_LOCATION).isEnabled());
        assertTrue(getOwn.isEnabled());
    }

    @Test
    public void calendarSynchronizationStoresChosenAccountWhoseCalendarGetsNewEvents() throws Exception {
        // Calendar permissions are granted up front, so both this screen and the new-event screen
        // later can use the stub provider without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        SettingsActivity a = open();
        SwitchPreferenceCompat sync = pref(SettingsActivity.CALENDAR_SYNCHRONIZATION);

        // no account: offer to create one, switch off
        sync.setChecked(true);
        idle();
        // With no account the switch is turned back off at once, and a dialog offers to create
        // one. Its positive button starts the system add-account screen.
        assertFalse(sync.isChecked());
        assertEquals(app.getString(R.string.create_account_dialog_text), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(a).getNextStartedActivity().getAction());

        // Two accounts are added, each with one owner-level calendar in the stub provider. The ids
        // that insert returns are kept to check which calendar gets the event.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jana@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("peter@example.com", "com.google"));
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long[] ids = new long[2];
        String[] names = {"jana@example.com", "peter@example.com"};
        // The same ContentValues is reused for both inserts; only the account name changes between
        // them.
        for (int i = 0; i < 2; i++) {
            calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, names[i]);
            ids[i] = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        }

        // cancel turns it off
        sync.setChecked(true);
        // Once accounts exist, turning the switch on shows an account chooser, and its negative
        // button turns the switch back off.
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sync.isChecked());

        sync.setChecked(true);
        idle();
        RadioGroup group = dialog().findViewById(R.id.radio_group);
        assertEquals(2, group.getChildCount());
        // The chooser holds one radio button per account. Checking id 1 must select the second
        // account, whose name is then stored and appended in brackets to the on-summary.
        group.check(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sync.isChecked());
        assertEquals("peter@example.com", sp.getString(SettingsActivity.SYNCHRONIZATION_ACCOUNT, null));
        assertEquals(app.getString(R.string.calendar_synchronization_summary_on) + " [peter@example.com]",
                sync.getSummaryOn().toString());

        // a new event goes into that account's calendar
        NewEventActivity event = Robolectric.buildActivity(NewEventActivity.class, new Intent(app, NewEventActivity.class)
                .putExtra("day", 10).putExtra("month", 2).putExtra("year", 2025)).setup().get();
        ((EditText) event.findViewById(R.id.txtText)).setText("Porada");
        // The loop sleeps and idles for at most about 5 s until the event screen finishes after
        // its save, and only then queries the provider.
        shadowOf(event).clickMenuItem(R.id.action_save_event);
        for (int i = 0; i < 500 && !event.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.CALENDAR_ID}, CalendarContract.Events.TITLE + " = ?", new String[]{"Porada"}, null)) {
            assertTrue(c.moveToFirst());
            // The new event must sit in the calendar of the stored account, the second id
            // inserted.
            assertEquals(ids[1], c.getLong(0));
        }
    }

    @Test
    public void newEventAlarmSetsSummaryAndDefaultReminderOfNewEvents() {
        open();
        // With an alarm, the summary holds the reminder time, a blank line and the explanation,
        // and a new event starts with one reminder at 8:00.
        choose(SettingsActivity.NEW_EVENT_ALARM, SettingsActivity.NEW_EVENT_DEFAULT_WITH_ALARM);
        assertEquals("S upozornením o 8:00\n\n" + app.getString(R.string.new_event_default_with_alarm_explanation),
                pref(SettingsActivity.NEW_EVENT_ALARM).getSummary().toString());
        assertEquals("8:00", reminderTimesOfNewEvent());

        choose(SettingsActivity.NEW_EVENT_ALARM, SettingsActivity.NEW_EVENT_DEFAULT_WITHOUT_ALARM);
        assertEquals("Bez upozornenia\n\n" + app.getString(R.string.new_event_default_without_alarm_explanation),
                pref(SettingsActivity.NEW_EVENT_ALARM).getSummary().toString());
        // Without an alarm, a new event starts with no reminder rows.
        assertEquals("", reminderTimesOfNewEvent());
    }

    // Opens a new-event screen for a fixed date and joins the time text of every reminder row with
    // no separator. Several reminders would therefore run together in one string.
    private String reminderTimesOfNewEvent() {
        NewEventActivity event = Robolectric.buildActivity(NewEventActivity.class, new Intent(app, NewEventActivity.class)
                .putExtra("day", 10).putExtra("month", 2).putExtra("year", 2025)).setup().get();
        LinearLayout list = event.findViewById(R.id.notificationList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tvNotificationTime)).getText());
        return sb.toString();
    }

    @Test
    public void notificationSettingsAskForPermissionAndRefusalTurnsBackOnlyTheAskingOne() {
        // POST_NOTIFICATIONS is not granted here, which is why the loop below finds every switch
        // stored and shown off.
        SettingsActivity a = open();
        // without the permission at open every notification setting is stored and shown off
        for (String key : new String[]{SettingsActivity.MENINY_NOTIFICATIONS, SettingsActivity.NARODENINY_NOTIFICATIONS,
                SettingsActivity.SUMMER_TIME, SettingsActivity.SOLSTICE_EQUINOX}) {
            assertFalse(sp.getBoolean(key, true));
            assertFalse(((SwitchPreferenceCompat) pref(key)).isChecked());
        }
        // Missed events start at none, with a summary that begins with the matching label.
        ListPreference missed = pref(SettingsActivity.MISSED_EVENTS);
        assertEquals(SettingsActivity.MISSED_EVENTS_NONE, missed.getValue());
        assertTrue(missed.getSummary().toString().startsWith("Nezobrazovať"));

        // a grant from another setting turns missed events to one day
        SwitchPreferenceCompat summerTime = pref(SettingsActivity.SUMMER_TIME);
        // Turning a notification switch on without the permission first shows a warning. Its
        // positive button leads to the permission request, whose code names the summer-time
        // switch.
        summerTime.setChecked(true);
        idle();
        assertEquals(app.getString(R.string.postNotificationsPermissionNeededSecondWarningInSettingsActivity), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME, answerPermission(a, true));
        assertTrue(summerTime.isChecked());
        // The grant also raises missed events from none to one day, both stored and in the
        // summary, although that setting did not ask.
        assertEquals(SettingsActivity.MISSED_EVENTS_1_DAY, sp.getString(SettingsActivity.MISSED_EVENTS, null));
        assertTrue(missed.getSummary().toString().startsWith("Posledný deň"));

        // revoked later: a refusal turns back only the setting that asked
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SwitchPreferenceCompat meniny = pref(SettingsActivity.MENINY_NOTIFICATIONS);
        meniny.setChecked(true);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // After the refusal only the switch that asked is turned off and stored off. Summer time
        // stays on and missed events keep one day.
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS, answerPermission(a, false));
        assertFalse(meniny.isChecked());
        assertFalse(sp.getBoolean(SettingsActivity.MENINY_NOTIFICATIONS, true));
        assertTrue(sp.getBoolean(SettingsActivity.SUMMER_TIME, false));
        assertEquals(SettingsActivity.MISSED_EVENTS_1_DAY, missed.getValue());
    }

    @Test
    public void styleRecreatesWithItsThemeNameMatchingMarksContactsAndCalendarSwitchesReloadMainActivity() {
        // A bound widget and a live main screen are needed to observe the side effects: update
        // broadcasts and view visibility.
        AppWidgetProviderInfo widget = installWidget();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("day", 15).putExtra("month", 6).putExtra("year", 2025)).setup();
        SettingsActivity a = open();

        // Choosing a style recreates the activity, so the controller now holds a new instance with
        // the retro theme. The value is also stored as the last selected basic style.
        choose(SettingsActivity.CALENDAR_STYLE, "retro");
        assertNotSame(a, controller.get());
        assertEquals(R.style.AppTheme_Retro, (int) shadowOf(controller.get()).callGetThemeResId());
        assertEquals("retro", sp.getString(SettingsActivity.CALENDAR_STYLE_BASIC_LAST_SELECTED, null));
        assertEquals("Retro", pref(SettingsActivity.CALENDAR_STYLE).getSummary().toString());

        // The static flag is reset first, so the assertion proves that this switch set it.
        ContactsListFragment.contactListSelectionCriteriaChanged = false;
        ((SwitchPreferenceCompat) pref(SettingsActivity.MENINY_IGNORUJ_DIAKRITIKU)).setChecked(false);
        assertTrue(ContactsListFragment.contactListSelectionCriteriaChanged);
        // widgetUpdates counts every matching broadcast sent since the test began, so one means a
        // single update over the style change and the diacritics switch together.
        assertEquals(1, widgetUpdates(widget));

        // The main screen was built before settings and stays alive. Week numbering on and
        // vacations off must change its views after an idle, while settings is in front.
        TextView tyzden = main.get().findViewById(R.id.tyzden);
        TextView prazdniny = main.get().findViewById(R.id.prazdniny);
        assertFalse(tyzden.isShown());
        assertTrue(prazdniny.isShown());
        ((SwitchPreferenceCompat) pref(SettingsActivity.WEEK_NUMBERING)).setChecked(true);
        ((SwitchPreferenceCompat) pref(SettingsActivity.SHOW_VACATION)).setChecked(false);
        idle();
        assertTrue(tyzden.isShown());
        assertFalse(prazdniny.isShown());
        // Destroyed by hand, since tearDown closes only the settings controller.
        main.pause().stop().destroy();
    }

    private AppWidgetProviderInfo installWidget() {
        // Registers a bound widget with id 7 for the daily widget provider. The returned info
        // carries the provider component used to filter broadcasts.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "sk.obdelio.app.kalendarsk.widget.DailyWidget");
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);
        return info;
    }

    /** Update broadcasts the widget got within the 3 s the screen waits. */
    private int widgetUpdates(AppWidgetProviderInfo widget) {
        // Moves the main looper's clock ahead 3 s so delayed posts run. Broadcasts are then
        // matched by the update action and by the widget's provider component.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && widget.provider.equals(intent.getComponent()))
                count++;
        return count;
    }

    @Test
    public void proScreenOnlyWithPurchaseOpensChannelSettingsAndUpdatesWidgetStyle() {
        open();
        // Without the purchase flag the notification-settings item is absent from the fragment.
        assertTrue(pref(SettingsActivity.NOTIFICATIONS_SETTINGS) == null);
        close();

        // The flag is stored before the screen opens again; the item is then present.
        sp.edit().putBoolean(ProUtils.VERSION_PRO_PURCHASED, true).commit();
        AppWidgetProviderInfo widget = installWidget();
        SettingsActivity a = open();
        pref(SettingsActivity.NOTIFICATIONS_SETTINGS).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The item opens the system's channel settings for this package's events channel.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("events_notification_channel", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The widget style summary follows the chosen value, and the change sends one update to
        // the widget.
        assertEquals("Svetlý", pref(SettingsActivity.DAILY_WIDGET_STYLE).getSummary().toString());
        choose(SettingsActivity.DAILY_WIDGET_STYLE, "dark");
        assertEquals("Tmavý", pref(SettingsActivity.DAILY_WIDGET_STYLE).getSummary().toString());
        assertEquals(1, widgetUpdates(widget));
    }

    @Test
    public void locationRefusalsRestorePreviousChoiceWithTheirDialog() throws Exception {
        SettingsActivity a = open();
        ListPreference location = pref(SettingsActivity.SUNRISE_SUNSET_LOCATION);

        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        // Denying location returns the choice to standard and shows the denial message.
        assertEquals(SettingsActivity.PERMISSIONS_REQUEST_LOCATION, answerPermission(a, false));
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.access_to_location_denied_message), message());

        // Play services with the device's location off: the user refuses to turn it on
        PlayServicesLocationStub.installPlayServices();
        // Play services are now present and location is granted but switched off. Choosing own
        // location therefore asks to resolve the location settings through an intent sender with
        // REQUEST_CHECK_SETTINGS.
        grantLocation();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(false);
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        assertEquals(LocationProvider.REQUEST_CHECK_SETTINGS, shadowOf(a).getLastIntentSenderRequest().requestCode);
        // The result is delivered by hand as cancelled, as if the user declined to turn location
        // on.
        shadowOf(a).callOnActivityResult(LocationProvider.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.location_services_not_turned_on_message), message());

        // the location settings cannot be opened
        shadowOf(a).setThrowIntentSenderException(true);
        // With the intent sender made to throw, the settings screen cannot be started, and the
        // choice reverts with its own message.
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.turning_on_location_services_not_successful_message), message());

        // turned on there: the lookup runs again and the fused location answers
        shadowOf(a).setThrowIntentSenderException(false);
        // This time the sender starts. Location is switched on and an OK result delivered, after
        // which a progress dialog shows and a GPS fix completes the lookup.
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(a).callOnActivityResult(LocationProvider.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        gpsFix(progress, 48.3064, 18.0764);
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN, location.getValue());
        assertEquals("48,3064° s. š., 18,0764° v. d.", storedCoordinates());
    }

    @Test
    public void locationTimeoutsWithoutFixRestorePreviousChoiceWithTheirDialog() {
        grantLocation();
        SettingsActivity a = open();
        ListPreference location = pref(SettingsActivity.SUNRISE_SUNSET_LOCATION);

        // With location granted and no Play services, the lookup waits for GPS. Advancing 60 s
        // with no fix closes the progress, reverts to standard and shows the GPS message.
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(progress.isShowing());
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.gps_not_available_message), message());

        // Play services without a location in their time
        PlayServicesLocationStub.installPlayServices();
        // With Play services installed, 30 s without a location is enough to time out, with a
        // different message.
        choose(SettingsActivity.SUNRISE_SUNSET_LOCATION, SettingsActivity.SUNRISE_SUNSET_LOCATION_OWN);
        progress = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(progress.isShowing());
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, location.getValue());
        assertEquals(app.getString(R.string.google_services_timeout_message), message());
        // After closing, the stored value is still standard, so the reverted choice is saved and
        // not only shown.
        close();
        assertEquals(SettingsActivity.SUNRISE_SUNSET_LOCATION_STANDARD, sp.getString(SettingsActivity.SUNRISE_SUNSET_LOCATION, null));
    }
}
