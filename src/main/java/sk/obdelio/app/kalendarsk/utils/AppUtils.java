/*
 * Groups static helpers used across the app: first-run data in shared preferences, deciding
 * whether this app is the main calendar that owns event notifications, permission checks,
 * notification channel setup, date conversion and a styled user message. The main-calendar
 * decision looks for sibling calendar packages recent enough to have events. When none qualifies,
 * or when the bound services report no main calendar, the is_main_calendar preference is set true
 * and event notifications or alarms are created. Several paths start background threads and return
 * before that work ends. Preferences are written with commit, which blocks until stored.
 */
package sk.obdelio.app.kalendarsk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.MessengerServiceConnector;
import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationAlarmHelper;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Begin and end times are built in this zone, so the stored millis do not depend on the
     * device's zone.
     */
    public static final String TIMEZONE_GMT = "GMT";

    // Time in GMT timezone
    public static String KALENDAR_SHARED_PREFERENCES_BEGIN_TIME_KEY = "begintime";
    /**
     * These keys are stored with the app URI plus "." as a prefix, as in createSystemData.
     */
    public static String KALENDAR_SHARED_PREFERENCES_END_TIME_KEY = "endtime";
    public static String KALENDAR_SHARED_PREFERENCES_VERSION_KEY = "version";

    /**
     * A sibling package with a lower versionCode is treated as not installed when looking for
     * other calendars.
     */
    public static int MIN_APP_VERSION_WITH_EVENTS_TO_CHECK = 310;

    /**
     * Writes the begin and end of the supported time range and this app's versionCode under
     * prefixed keys. Callers reading them must use the same prefix.
     */
    public static void createSystemData(final Context context)
    {
        // Create begin and end time
        Calendar tmpBeginTime = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.TIMEZONE_GMT));
        tmpBeginTime.set(2021, 1, 1, 0, 0, 0);
        // getInstance starts from the current moment, so milliseconds are cleared explicitly;
        // without this the stored value would differ between calls.
        tmpBeginTime.set(Calendar.MILLISECOND, 0);

        Calendar tmpEndTime = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.TIMEZONE_GMT));
        tmpEndTime.set(2027, 12, 1, 0, 0, 0);
        tmpEndTime.set(Calendar.MILLISECOND, 0);

        // Get version
        int version = 0;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            // If the own package cannot be found, version stays 0 and 0 is stored.
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // DO nothing
        }

        // Save all data into the shared preferences for later use
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        String prefix = KalendarDataLanguageSpecific.getAppUri() + ".";
        prefsEditor.putLong(prefix + AppUtils.KALENDAR_SHARED_PREFERENCES_BEGIN_TIME_KEY, tmpBeginTime.getTimeInMillis());
        prefsEditor.putLong(prefix + AppUtils.KALENDAR_SHARED_PREFERENCES_END_TIME_KEY, tmpEndTime.getTimeInMillis());
        prefsEditor.putInt(prefix + AppUtils.KALENDAR_SHARED_PREFERENCES_VERSION_KEY, version);
        prefsEditor.commit();
    }

    /**
     * Returns true when none of the hard-coded sibling packages, other than this app's own, is
     * installed with a versionCode of at least MIN_APP_VERSION_WITH_EVENTS_TO_CHECK. With the flag
     * set and no sibling found, it also starts a background thread that marks this app as main.
     * The return value does not wait for that thread.
     */
    public static boolean isThereOnlyOneCalendarWithEventsSimpleCheck(Context context, boolean setThisAsMainCalendarIfNoOtherCalendarFound)
    {
        boolean otherCalendarFound = false;

        final Context finalContext = context;
        PackageManager pm = context.getPackageManager();

        String appUri = KalendarDataLanguageSpecific.getAppUri();

        Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck");

        // Each package is checked on its own and any match sets the result. NameNotFoundException
        // means the package is absent, so it is ignored.
        if (!appUri.equals("sk.obdelio.app.kalendarcz"))
        {
            try {
                PackageInfo info = pm.getPackageInfo("sk.obdelio.app.kalendarcz", 0);
                Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, checking CZ, info=" + info);
                if (info != null && info.versionCode >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK)
                    otherCalendarFound = true;
            } catch (PackageManager.NameNotFoundException e) {
                // calendar CZ not installed
            }
        }

        if (!appUri.equals("sk.obdelio.app.kalendarpl"))
        {
            try {
                PackageInfo info = pm.getPackageInfo("sk.obdelio.app.kalendarpl", 0);
                Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, checking PL, info=" + info);
                if (info != null && info.versionCode >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK)
                    otherCalendarFound = true;
            } catch (PackageManager.NameNotFoundException e) {
                // calendar PL not installed
            }
        }

        if (!appUri.equals("sk.obdelio.app.kalendarsk"))
        {
            try {
                PackageInfo info = pm.getPackageInfo("sk.obdelio.app.kalendarsk", 0);
                Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, checking SK, info=" + info);
                if (info != null && info.versionCode >= MIN_APP_VERSION_WITH_EVENTS_TO_CHECK)
                    otherCalendarFound = true;
            } catch (PackageManager.NameNotFoundException e) {
                // calendar SK not installed
            }
        }

        Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, otherCalendarFound=" + otherCalendarFound);
        Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, setThisAsMainCalendarIfNoOtherCalendarFound=" + setThisAsMainCalendarIfNoOtherCalendarFound);

        // Both conditions are needed: a found sibling or a false flag skips the thread entirely.
        if (!otherCalendarFound && setThisAsMainCalendarIfNoOtherCalendarFound)
        {
            // The thread creates event notifications first and only then stores is_main_calendar,
            // so the flag is set once notifications exist. If the flag is already true, nothing is
            // done.
            Thread setMainCalendarThread = new Thread() {
                public void run() {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(finalContext);
                    boolean isMainCalendar = settings.getBoolean("is_main_calendar", false);
                    if (!isMainCalendar)
                    {
                        // Create notifications for events
                        DailyTasksExecutor.creteEventNotifications(finalContext, false);

                        SharedPreferences.Editor prefsEditor = settings.edit();
                        prefsEditor.putBoolean("is_main_calendar", true);
                        prefsEditor.commit();
                        Log.d(TAG,"in isThereOnlyOneCalendarWithEventsSimpleCheck, setting IS_MAIN_CALENDAR=true");
                    }
                }
            };
            setMainCalendarThread.start();
        }

        return !otherCalendarFound;
    }


    /**
     * Set this calendar as main calendar for creating event notifications, if no other calendar
     * with events is installed or if no main calendar is reported by the bound services.
     */
    public static void setThisCalendarAsMainIfNeeded(Context context)
    {
        // false is passed so the check does not start its own thread; the flag is handled below.
        boolean onlyOneCalendar = AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (onlyOneCalendar)
        {
            boolean isMainCalendar = settings.getBoolean("is_main_calendar", false);
            // Here the flag is written before notifications are created, on the caller's thread,
            // so this call blocks until both steps finish.
            if (!isMainCalendar)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putBoolean("is_main_calendar", true);
                prefsEditor.commit();
                Log.d(TAG,"in setThisCalendarAsMainIfNeeded [1], setting IS_MAIN_CALENDAR=true");
                DailyTasksExecutor.creteEventNotifications(context, false);
            }
        }
        else
        {
            // With a sibling installed, the decision is left to the bound services. Binding starts
            // on the caller's thread, and waiting happens on the thread below so the caller is not
            // blocked.
            MessengerServiceConnector connector = new MessengerServiceConnector(context, true);
            connector.doBindServices();

            // Launch worker class for checking
            final Context finalContext = context;
            Thread t = new Thread() {
                public void run() {
                    // Blocks only this worker thread until the services are bound and have
                    // answered with main calendar info.
                    connector.waitForBoundServicesAndMainCalendarInfo();

                    // Check main calendar
                    if (connector.getMainCalendar() == null)
                    {
                        // Create alarms for events in the future
                        UdalostNotificationAlarmHelper.setFutureAlarms(finalContext);

                        // Main calendar is not set - set this as main!
                        SharedPreferences.Editor prefsEditor = settings.edit();
                        prefsEditor.putBoolean("is_main_calendar", true);
                        prefsEditor.commit();

                        Log.d(TAG, "in setThisCalendarAsMainIfNeeded [2], setting IS_MAIN_CALENDAR=true");
                    }

                    // Unbinding runs whether or not this app became main, so each bind here is
                    // paired with an unbind.
                    connector.doUnbindServices();
                }
            };
            t.start();
        }
    }

    /**
     * Returns whether this app now counts as main. With no sibling it stores and returns true.
     * Otherwise it returns the stored flag, default false, without asking any service. It never
     * writes false.
     */
    public static boolean setThisCalendarAsMainIfNeededSimple(Context context)
    {
        boolean onlyOneCalendar = AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (onlyOneCalendar)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putBoolean("is_main_calendar", true);
            prefsEditor.commit();
            Log.d(TAG,"in setThisCalendarAsMainIfNeededSimple, setting IS_MAIN_CALENDAR=true");
            return true;
        }
        else
            return preferences.getBoolean("is_main_calendar", false);
    }

    public static boolean isContactsAccessGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCalendarAccessGranted(Context context) {
        // Calendar access counts only when both read and write are granted.
        return (checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is rejected up front rather than passed on to ContextCompat.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        try {
            return ContextCompat.checkSelfPermission(context, permission);
        } catch (RuntimeException e) {
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Month is zero-based, as Calendar.MONTH, and the date is taken in the device's default time
     * zone.
     */
    public static DenMesiacRok getToday() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DenMesiacRok(day, month, year);
    }


    /**
     * Event reminders use IMPORTANCE_HIGH with vibration and lights. Notifications posted to this
     * channel id need this call to have run first on API 26 and later.
     */
    public static void createEventsNotificationChannel(Context context) {
        // Create the NotificationChannel (API 26+)

        CharSequence name = context.getString(R.string.app_name);
        String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_udalosti);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.enableLights(true);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public static void createNamedaysNotificationChannel(Context context) {
        // Create the NotificationChannel (API 26+)

        CharSequence name = context.getString(R.string.app_name);
        String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_narodeniny_a_meniny);
        // Name day and birthday reminders use a low importance.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public static void createOtherNotificationsNotificationChannel(Context context) {
        // Create the NotificationChannel (API 26+)

        CharSequence name = context.getString(R.string.app_name);
        String description = context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenia_ine);
        // Other notifications also use a low importance, with lights and no explicit vibration
        // setting.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(AppConstants.OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Packs a date into one int as year*10000 + month*100 + day, with month zero-based. For
     * example, day 7 with month index 3 adds 307 to year*10000. Day and month fit in two digits
     * each, so ordering the ints orders the dates.
     */
    public static int calendarToInt(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH) +
                (c.get(Calendar.MONTH) * 100) +
                (c.get(Calendar.YEAR) * 10000);
    }

    public static void savePreference(Context context, String key, String value) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = defaultSharedPreferences.edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously on the caller's thread; its result is not checked.
        prefsEditor.commit();
    }

    /**
     * Shows a message from either a resource id or a string; a non-null message wins over the
     * resource id. Below API level 30 it shows a toast whose own view is recoloured. From that
     * level on it shows a Snackbar on the activity's content view instead.
     */
    public static void showToastOrSnackbar(Activity activity, int messageResourceId, String message) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast toast;
            if (message == null)
                toast = Toast.makeText(activity, messageResourceId, Toast.LENGTH_LONG);
            else
                toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);

            View v = toast.getView();
            TextView t = v.findViewById(android.R.id.message);
            t.setTextColor(activity.getResources().getColor(R.color.common_black_text, null));

            TypedValue colorAccentTypedValue = new TypedValue();
            // The third argument resolves references, so resourceId names the colour resource
            // itself. If colorAccent is not defined, the default background is kept.
            boolean resolved = activity.getTheme().resolveAttribute(R.attr.colorAccent, colorAccentTypedValue, true);

            if (resolved)
                v.setBackgroundColor(activity.getResources().getColor(colorAccentTypedValue.resourceId, activity.getTheme()));

            toast.show();
        }
        else
        {
            View contextView = activity.findViewById(android.R.id.content);

            Snackbar sb;
            int textLen;

            if (message == null)
            {
                // Made indefinite here and then given an explicit duration below. The resource
                // text is loaded only to measure its length.
                sb = Snackbar.make(contextView, messageResourceId, Snackbar.LENGTH_INDEFINITE);

                Resources r = activity.getResources();
                String s = r.getString(messageResourceId);
                textLen = s.length();
            }
            else
            {
                sb = Snackbar.make(contextView, message, Snackbar.LENGTH_INDEFINITE);
                textLen = message.length();
            }

            // Durations are in milliseconds: a 69-character text stays 3000 ms, and one of 70 or
            // more stays 4500 ms.
            if (textLen < 70)
                sb.setDuration(3000);
            else
                sb.setDuration(4500);

            sb.setTextColor(activity.getResources().getColor(R.color.common_black_text, null));

            TypedValue colorAccentTypedValue = new TypedValue();
            boolean resolved = activity.getTheme().resolveAttribute(R.attr.colorAccent, colorAccentTypedValue, true);

            if (resolved)
                sb.setBackgroundTint(activity.getResources().getColor(colorAccentTypedValue.resourceId, activity.getTheme()));

            // Allow multiple text lines
            View view = sb.getView();
            // Either view may be null, and then the default single-line layout is kept. Otherwise
            // up to four lines are allowed, at 18sp.
            if (view != null) {
                TextView tv = view.findViewById(R.id.snackbar_text);
                if (tv != null) {
                    tv.setMaxLines(4);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }

            sb.show();
        }
    }

}
