/*
 * Schedules and cancels exact wake-up alarms that broadcast event-reminder notifications to
 * UdalostNotificationShowBroadcastReceiver. Event instances with their reminders come from
 * KalendarDBHelper, and each reminder time gets its own one-shot, immutable PendingIntent, told
 * apart by a data URI of event id, instance id and reminder time. Before setting an alarm, a
 * FLAG_NO_CREATE lookup checks whether that pending intent already exists, so no alarm is set
 * twice and a cancel touches only what exists. Alarms set here lie no later than the end of
 * tomorrow. When this calendar is neither the main one nor the only one with events, setAlarm
 * hands the work to a job that goes through the connected calendar services.
 */
package sk.obdelio.app.kalendarsk.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.MainActivity;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.utils.AppConstants;
import sk.obdelio.app.kalendarsk.utils.AppUtils;

public class UdalostNotificationAlarmHelper {

    /**
     * Every intent built here carries this action, and together with the data URI it forms the
     * identity that PendingIntent lookups match on.
     */
    private static String ACTION_UDALOST_NOTIFICATION_SHOW = "kalendar.intent.action.UdalostNotificationShow";
    private static final String TAG = "UdalostNotificationAlarmHelper";

    /**
     * Finds the instances of eventId whose reminders fall between now and the end of tomorrow and
     * whose start is not after the end-of-calendar limit. It then either sets their alarms here or
     * schedules UdalostNotificationCreatePendingIntentsJobService with the search bounds.
     */
    public static void setAlarm(Context context, Udalost udalost, long eventId) {
        long eventStartMillis;
        // For all-day events the start is midnight GMT of the start date.
        if (udalost.celyDen) {
            TimeZone gmtZone = TimeZone.getTimeZone("GMT");
            Calendar gmtCalendar = Calendar.getInstance(gmtZone);

            gmtCalendar.set(udalost.rokOd, udalost.mesiacOd, udalost.denOd, 0, 0, 0);

            // set(year, month, day, h, m, s) leaves the milliseconds of the current instant, so
            // without this line the start would be off by up to 999 ms.
            gmtCalendar.set(Calendar.MILLISECOND, 0);
            eventStartMillis = gmtCalendar.getTimeInMillis();
        } else {
            eventStartMillis = udalost.casOd;
        }
        Calendar now = Calendar.getInstance();


        // Keyed by instanceId, so an instance found through several reminders is kept once, and
        // the row read last wins.
        Map<Long, Udalost> udalostiRowIds = new HashMap<>();

        long nowMilis = now.getTimeInMillis();

        //calculate minTime (=now) and maxTime
        long minTime = nowMilis;
        long maxTime = calculateMaximumReminderTime();

        //calculate end time (= end of calendar)
        GregorianCalendar calendar = new GregorianCalendar(2027, Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        // Moves the fixed end moment forward to the following Sunday at the same clock time. If it
        // is already a Sunday, it stays.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, +1);
        }
        long maxTimeCalendarAllowed = calendar.getTimeInMillis();

        for (Upozornenie upozornenie : udalost.upozorneniaZoznam) {
            // This is the reminder's lead time before the event start. Example: start 10:00 with a
            // reminder at 09:45 gives 15 minutes, so instances starting from now+15 min up to
            // tomorrow 23:59:30 + 15 min have this reminder inside the alarm window.
            long reminderOffset = eventStartMillis - upozornenie.casUpozornenia;
            long startTime = reminderOffset + minTime;
            long endTime = reminderOffset + maxTime;

            //find udalost, which gets invoked in startTime..endTime interval (first or second occurence depending on the time of reminder)
            KalendarDBHelper helper = new KalendarDBHelper(context);
            ArrayList<Udalost> rows = helper.readInstance(startTime, endTime, eventId);

            for (Udalost row : rows) {
                // Instances starting after the end-of-calendar limit get no alarm.
                if (row.casOd <= maxTimeCalendarAllowed) {
                    udalostiRowIds.put(row.instanceId, row);
                }
            }
        }


        //main calendar or the only calendar with events: set the alarms here
        //otherwise hand the work over to a job that goes through the connected calendar services

        if (!udalostiRowIds.isEmpty()) {
            // is_main_calendar defaults to false, and then the only-one-calendar check alone
            // decides.
            boolean isMainOrOnlyCalendar = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_main_calendar", false)
                    || AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);
            if (isMainOrOnlyCalendar) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                for (Udalost row : udalostiRowIds.values()) {
                    // now has not moved since nowMilis was read, so the window is the same
                    // minTime..maxTime used above. A false result, meaning exact alarms are not
                    // allowed, stops the loop, and later instances are not tried.
                    boolean result = createPendingIntentAndSetAlarmInSpecificTimeSlot(context, row, alarmManager, now.getTimeInMillis(), maxTime);
                    if (!result) {
                        break;
                    }
                }
            } else {
                ComponentName componentName = new ComponentName(context, UdalostNotificationCreatePendingIntentsJobService.class);
                // A still-pending job with this id is replaced by the new one.
                JobInfo.Builder builder = new JobInfo.Builder(AppConstants.JOB_ID_UDALOST_NOTIFICATION_CREATE_PENDING_INTENTS, componentName);
                // Zero latency and a zero deadline let the job run as soon as the scheduler can.
                builder.setMinimumLatency(0);
                builder.setOverrideDeadline(0);

                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putLong("eventId", eventId);
                // This is reached only with a non-empty map, which needs at least one reminder, so
                // get(0) exists. The lower bound uses the first reminder's lead time only, and
                // casMax is the end-of-calendar limit, not the end of tomorrow.
                persistableBundle.putLong("casUdalostiMin", (eventStartMillis - udalost.upozorneniaZoznam.get(0).casUpozornenia) + minTime);
                persistableBundle.putLong("casMax", maxTimeCalendarAllowed);
                persistableBundle.putLong("casUpozorneniaMin", minTime);
                builder.setExtras(persistableBundle);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            }
        }
    }

    /**
     * Reloads the event by id and sets its alarms. setAlarm walks the event's reminder list, so an
     * event read without reminders sets nothing.
     */
    public static void createPendingIntents(Context context, long eventId) {
        KalendarDBHelper helper = new KalendarDBHelper(context);
        Udalost udalost = helper.readEvent(eventId);
        UdalostNotificationAlarmHelper.setAlarm(context, udalost, eventId);
    }

    /**
     * Re-creates alarms after a restart, going back as far as the missed_events preference allows,
     * but never to before the last clicked or dismissed notification.
     */
    public static void setAlarmsAfterBoot(Context context) {
        Log.d(TAG, "in setAlarmsAfterBoot");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String daysBackVal = sharedPreferences.getString("missed_events", "1_day");
        int daysBack;
        // Unknown values fall through to 0 days, the same as "none".
        switch (daysBackVal) {
            case "1_day": {
                daysBack = 1;
                break;
            }
            case "2_weeks": {
                daysBack = 14;
                break;
            }
            case "none":
            default:
                daysBack = 0;
        }

        Log.d(TAG, "in setAlarmsAfterBoot, daysBack=" + daysBack);

        long nowMillis = new GregorianCalendar().getTimeInMillis();
        long minimumReminderTime = calculateMinimumReminderTime(nowMillis, daysBack);

        long notificationLastClickedOrDeletedMilis = sharedPreferences.getLong("udalost_notification_last_clicked_or_deleted", 0);
        Log.d(TAG, "in setAlarmsAfterBoot, nowMillis=" + nowMillis + ", minimumReminderTime=" + minimumReminderTime + ", notificationLastClickedOrDeletedMilis=" + notificationLastClickedOrDeletedMilis);
        //use the later of minimumReminderTime and the last clicked/deleted notification (=only set alarms after that)
        long minTime = minimumReminderTime;
        // Example: at Tue 08:00 with 1_day, minimumReminderTime is Mon 08:00. A notification
        // dismissed at Mon 20:00 moves minTime to Mon 20:00. Alarms with past trigger times fire
        // at once in AlarmManager, so missed reminders after that moment are shown right away.
        if (notificationLastClickedOrDeletedMilis > minimumReminderTime) {
            minTime = notificationLastClickedOrDeletedMilis;
        }
        Log.d(TAG, "in setAlarmsAfterBoot, minTime=" + minTime);

        createAlarms(context, minTime);
    }

    /**
     * Sets alarms for reminders from now on; reminders already past are not set again.
     */
    public static void setFutureAlarms(Context context) {
        Log.d(TAG, "in setFutureAlarms");
        long now = new GregorianCalendar().getTimeInMillis();
        createAlarms(context, now);
    }

    /**
     * Reads every instance with reminders from minTime to the end of the calendar and sets alarms
     * for the reminders in minTime..end of tomorrow.
     */
    private static void createAlarms(Context context, long minTime) {
        KalendarDBHelper helper = new KalendarDBHelper(context);
        ArrayList<Udalost> udalosti = helper.readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(minTime);

        long maxReminderTime = calculateMaximumReminderTime();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (Udalost udalost : udalosti) {
            for (Upozornenie upozornenie : udalost.upozorneniaZoznam) {
                // Reminders before minTime are skipped, and the loop goes on to the next one.
                if (upozornenie.casUpozornenia >= minTime) {
                    if (upozornenie.casUpozornenia <= maxReminderTime) {
                        boolean result = createPendingIntentAndSetAlarm(context, udalost, alarmManager, upozornenie.casUpozornenia);
                        if (!result) {
                            // A refused exact alarm ends only this instance's reminder loop. The
                            // next instance is still tried and may show the warning again.
                            break;
                        }
                    } else {
                        // The first reminder past the end of tomorrow stops this instance's
                        // remaining reminders.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true when the alarm already exists or was just set, and false only when setting it
     * failed. The NO_CREATE lookup returns null when no matching pending intent exists.
     */
    private static boolean createPendingIntentAndSetAlarm(Context context, Udalost udalost, AlarmManager alarmManager, long casUpozornenia) {
        Intent intent = createIntent(context, udalost, casUpozornenia);
        // All pending intents here share one request code, so they differ only by the intent data
        // built in createIntent.
        if (PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // Up to API 30 exact alarms need no permission check. From 31 on they are set only
                // when allowed; otherwise the warning is shown and false returned.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, casUpozornenia, pendingIntent);
                } else {
                    if (alarmManager.canScheduleExactAlarms()) {
                        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, casUpozornenia, pendingIntent);
                    } else {
                        throw new SecurityException("exact alarms not allowed");
                    }
                }
            } catch (Exception e) {
                pendingIntent.cancel(); // else a later call would take the alarm as set
                MainActivity.showWarningIfMainActivityOrEditEventsActivityHasWindowFocus(); //exact alarm permission not granted
                return false;
            }
        }
        return true;
    }


    /**
     * Handles one instance. If an old-style pending intent exists, it is removed and true is
     * returned without setting any reminder alarm in this call. Otherwise each reminder in
     * minTime..maxTime without an existing pending intent gets an alarm. A failure does not stop
     * the loop: the remaining reminders are still tried, and false is returned at the end.
     */
    private static boolean createPendingIntentAndSetAlarmInSpecificTimeSlot(Context context, Udalost udalost, AlarmManager alarmManager, long minTime, long maxTime) {
        Intent oldStyleIntent = createOldStyleIntent(context, udalost);

        PendingIntent pendingIntentNoFlags = PendingIntent.getBroadcast(context, 2, oldStyleIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        boolean result = true;
        if (pendingIntentNoFlags != null) {
            //found an old-style pending intent (without reminder_time param)
            //need to remove it
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, oldStyleIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Both the alarm and the pending intent are cancelled, so a later NO_CREATE lookup
            // returns null and this branch is not taken again for the instance.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            return true;
        } else {
            for (Upozornenie upozornenie : udalost.upozorneniaZoznam) {
                if (upozornenie.casUpozornenia >= minTime && upozornenie.casUpozornenia <= maxTime) {
                    Intent intent = createIntent(context, udalost, upozornenie.casUpozornenia);
                    if (PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        try {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, upozornenie.casUpozornenia, pendingIntent);
                            } else {
                                if (alarmManager.canScheduleExactAlarms()) {
                                    AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, upozornenie.casUpozornenia, pendingIntent);
                                } else {
                                    throw new SecurityException("exact alarms not allowed");
                                }
                            }
                        } catch (Exception e) {
                            pendingIntent.cancel(); // else a later call would take the alarm as set
                            MainActivity.showWarningIfMainActivityOrEditEventsActivityHasWindowFocus(); //exact alarm permission not granted
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Cancels alarms for instances of udalost.eventId, computing the start the same way as
     * setAlarm. udalost must have at least one reminder, because get(0) reads the first lead time.
     */
    public static void cancelAlarm(Context context, Udalost udalost) {
        long eventStartMillis;
        if (udalost.celyDen) {
            TimeZone gmtZone = TimeZone.getTimeZone("GMT");
            Calendar gmtCalendar = Calendar.getInstance(gmtZone);

            gmtCalendar.set(udalost.rokOd, udalost.mesiacOd, udalost.denOd, 0, 0, 0);

            gmtCalendar.set(Calendar.MILLISECOND, 0);
            eventStartMillis = gmtCalendar.getTimeInMillis();
        } else {
            eventStartMillis = udalost.casOd;
        }

        // Example: start 10:00 with a first reminder at 09:45 gives 15 minutes. Adding now means
        // instances starting from now+15 min up to the end-of-calendar limit are looked up.
        long startTime = (eventStartMillis - udalost.upozorneniaZoznam.get(0).casUpozornenia);

        final Calendar calendar = Calendar.getInstance();
        long minTime = startTime + calendar.getTimeInMillis();

        //calculate end time (= end of calendar)
        GregorianCalendar endCalendar = new GregorianCalendar(2027, Calendar.DECEMBER, 31, 23, 59, 59);
        endCalendar.set(Calendar.MILLISECOND, 0);
        while (endCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            endCalendar.add(Calendar.DAY_OF_MONTH, +1);
        }
        long maxTime = endCalendar.getTimeInMillis();

        //find udalost, which gets invoked in minTime..maxTime interval (first or second occurrence depending on the time of reminder)
        KalendarDBHelper helper = new KalendarDBHelper(context);
        ArrayList<Udalost> rows = helper.readInstance(minTime, maxTime, udalost.eventId);


        long maxReminderTime = calculateMaximumReminderTime();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (Udalost row : rows) {
            for (Upozornenie upozornenie : row.upozorneniaZoznam) {
                // Only reminders from now to the end of tomorrow are cancelled. Earlier ones are
                // skipped, and the first one past the end of tomorrow ends this instance's loop.
                if (upozornenie.casUpozornenia >= calendar.getTimeInMillis()) {
                    if (upozornenie.casUpozornenia <= maxReminderTime) {
                        cancelAlarmAndCancelPendingIntent(context, row, alarmManager, upozornenie.casUpozornenia);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cancels alarms for all instances with reminders from now to the end of tomorrow, using the
     * same read and limits as setFutureAlarms.
     */
    public static void cancelFutureAlarms(Context context) {
        long now = new GregorianCalendar().getTimeInMillis();
        KalendarDBHelper helper = new KalendarDBHelper(context);
        ArrayList<Udalost> udalosti = helper.readUdalostFutureInstancesWithRemindersUntilEndOfCalendar(now);

        long maxReminderTime = calculateMaximumReminderTime();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (Udalost udalost : udalosti) {
            for (Upozornenie upozornenie : udalost.upozorneniaZoznam) {
                if (upozornenie.casUpozornenia >= now) {
                    if (upozornenie.casUpozornenia <= maxReminderTime) {
                        cancelAlarmAndCancelPendingIntent(context, udalost, alarmManager, upozornenie.casUpozornenia);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the same intent, so the lookup matches the pending intent set earlier; nothing
     * happens when none exists. Cancelling the pending intent as well makes later NO_CREATE
     * lookups return null, so the alarm can be set again.
     */
    private static void cancelAlarmAndCancelPendingIntent(Context context, Udalost udalost, AlarmManager alarmManager, long casUpozornenia) {
        Intent intent = createIntent(context, udalost, casUpozornenia);
        if (PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }


    /**
     * Stores the current time as the last click or dismissal, then schedules
     * UdalostNotificationDeleteJobService with the same time so it can pass it on.
     */
    public static void saveLastClickedOrDeletedNotification(Context context) {
        long now = Calendar.getInstance().getTimeInMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("udalost_notification_last_clicked_or_deleted", now);
        // commit writes synchronously, so the value is stored before the job, which may start at
        // once, is scheduled.
        editor.commit();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, UdalostNotificationDeleteJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(AppConstants.JOB_ID_UDALOST_NOTIFICATION_DELETE, componentName);

        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putLong("now", now);
        builder.setExtras(persistableBundle);

        builder.setMinimumLatency(0);
        builder.setOverrideDeadline(0);
        jobScheduler.schedule(builder.build());

    }

    /**
     * Builds an intent whose data URI holds only the event and instance id. It is used only to
     * find and remove pending intents of that form.
     */
    private static Intent createOldStyleIntent(Context context, Udalost udalost) {
        Intent intent = new Intent(context, UdalostNotificationShowBroadcastReceiver.class);
        intent.setAction(ACTION_UDALOST_NOTIFICATION_SHOW);
        intent.setPackage(context.getPackageName());
        Uri data = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_SEARCH_URI,
                String.valueOf(udalost.eventId) + "/" + udalost.instanceId);
        intent.setData(data);

        intent.putExtra("eventId", udalost.eventId);
        intent.putExtra("casOd", udalost.casOd);
        intent.putExtra("day", udalost.denOd);
        intent.putExtra("month", udalost.mesiacOd);
        intent.putExtra("year", udalost.rokOd);
        return intent;
    }

    /**
     * Extras take no part in PendingIntent matching, so the reminder time in the data URI is what
     * gives each reminder of one instance its own pending intent. Example: eventId 5, instance 9
     * and reminder 1000 give a URI ending in 5/9/1000.
     */
    private static Intent createIntent(Context context, Udalost udalost, long casPripomenutia) {
        Intent intent = new Intent(context, UdalostNotificationShowBroadcastReceiver.class);
        intent.setAction(ACTION_UDALOST_NOTIFICATION_SHOW);
        intent.setPackage(context.getPackageName());
        Uri data = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_SEARCH_URI,
                String.valueOf(udalost.eventId) + "/" + udalost.instanceId + "/" + casPripomenutia);
        intent.setData(data);

        intent.putExtra("eventId", udalost.eventId);
        intent.putExtra("casOd", udalost.casOd);
        intent.putExtra("day", udalost.denOd);
        intent.putExtra("month", udalost.mesiacOd);
        intent.putExtra("year", udalost.rokOd);
        intent.putExtra("reminderTime", casPripomenutia);
        return intent;
    }

    /**
     * Example: daysBack 14 gives the same clock time two weeks earlier, and daysBack 0 returns
     * nowMillis unchanged.
     */
    private static long calculateMinimumReminderTime(long nowMillis, int daysBack) {
        GregorianCalendar minimumReminderTimeCalendar = new GregorianCalendar();
        minimumReminderTimeCalendar.setTimeInMillis(nowMillis);
        minimumReminderTimeCalendar.add(Calendar.DAY_OF_MONTH, -daysBack);
        return minimumReminderTimeCalendar.getTimeInMillis();
    }

    /**
     * Example: called on Monday at 10:00, this returns Tuesday 23:59:30 local time. Every reminder
     * window in this class ends here.
     */
    private static long calculateMaximumReminderTime() {
        Calendar maxTime = Calendar.getInstance();
        maxTime.set(Calendar.HOUR_OF_DAY, 23);
        maxTime.set(Calendar.MINUTE, 59);
        maxTime.set(Calendar.SECOND, 30);
        maxTime.set(Calendar.MILLISECOND, 0);
        maxTime.add(Calendar.DAY_OF_MONTH, +1);

        return maxTime.getTimeInMillis();
    }
}
