/*
 * Builds and posts a reminder notification for one event instance when an alarm broadcast arrives.
 * onReceive reads the event id, start time, date and reminder time from the intent extras. It
 * loads the instance through KalendarDBHelper and stops quietly if the instance is not found. It
 * then formats a date line relative to today, attaches a delete broadcast and a tap intent that
 * opens MainActivity on the event's day, and posts the notification under a tag built from the
 * extras. A static lock serialises broadcasts, and a partial wake lock keeps the CPU awake while
 * the work runs.
 */
package sk.obdelio.app.kalendarsk.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;

import sk.obdelio.app.kalendarsk.MainActivity;
import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.utils.AppConstants;

public class UdalostNotificationShowBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = UdalostNotificationShowBroadcastReceiver.class.getSimpleName();

    /**
     * A sync-only lock for ensuring mutual exclusion while showing event notifications (thread-based protection).
     */
    private static final Object broadcastReceiverlock = new Object();

    private static final String ACTION_UDALOST_NOTIFICATION_DELETE = "kalendar.intent.action.UdalostNotificationDelete";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "UdalostNotificationShowBroadcastReceiver.onReceive");
        // The lock is static, so every instance of this receiver in the process shares it; two
        // broadcasts arriving together build and post their notifications one after the other.
        synchronized (broadcastReceiverlock)
        {

            // Aquire wake lock for this broadcast
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UdalostNotificationShowBroadcastReceiver:wakelocktag");
            // Acquired without a timeout, so each way out of this block must call release; the
            // early return for a missing instance does so, as does the normal end.
            wakeLock.acquire();

            // Absent extras default to 0. Month is compared with Calendar.MONTH below and shown
            // with 1 added, so it must arrive zero-based.
            long eventId = intent.getLongExtra("eventId", 0);
            long casOd = intent.getLongExtra("casOd", 0);
            int day = intent.getIntExtra("day", 0);
            int month = intent.getIntExtra("month", 0);
            int year = intent.getIntExtra("year", 0);
            long reminderTime = intent.getLongExtra("reminderTime", 0);

            KalendarDBHelper kalendarDBHelper = new KalendarDBHelper(context);
            DenMesiacRok denMesiacRok = new DenMesiacRok(day, month, year);
            Udalost udalost = kalendarDBHelper.readInstanceByEventId(eventId, denMesiacRok, casOd);

            // A null result means no instance matches these values, for example after the event
            // was removed; nothing is posted then.
            if (udalost == null)
            {
                wakeLock.release();
                return;
            }

            Intent deleteIntent = new Intent(context, UdalostNotificationDeleteBroadcastReceiver.class);
            deleteIntent.setAction(ACTION_UDALOST_NOTIFICATION_DELETE);
            // Request code 2 and an intent without data or extras give one PendingIntent shared by
            // all these notifications; FLAG_UPDATE_CURRENT reuses it instead of creating another.
            PendingIntent deleteIntentParent = PendingIntent.getBroadcast(context, 2, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            int dayActual = calendar.get(Calendar.DAY_OF_MONTH);
            int monthActual = calendar.get(Calendar.MONTH);
            int yearActual = calendar.get(Calendar.YEAR);
            boolean today = (day == dayActual) && (month == monthActual) && (year == yearActual);

            // add rolls over month and year ends, so on the last day of a month tomorrow becomes
            // day 1 of the next month.
            calendar.add(Calendar.DATE, 1);
            int dayTomorrow = calendar.get(Calendar.DAY_OF_MONTH);
            int monthTomorrow = calendar.get(Calendar.MONTH);
            int yearTomorrow = calendar.get(Calendar.YEAR);
            boolean tomorrow = (day == dayTomorrow) && (month == monthTomorrow) && (year == yearTomorrow);

            String eventDateFormated;
            // Example: an event on day 3, month 0, of the current year that is neither today nor
            // tomorrow gives "3.1."; in another year the year is appended.
            if (today)
                eventDateFormated = context.getResources().getString(R.string.today);
            else if (tomorrow)
                eventDateFormated = context.getResources().getString(R.string.tomorrow);
            else if (yearActual == year)
                eventDateFormated = day + "." + (month + 1) + ".";
            else
                eventDateFormated = day + "." + (month + 1) + "." + year;

            // Timed events get the start time with minutes padded to two digits, so hour 9 and
            // minute 5 give " 9:05"; the hour itself is not padded.
            if (!udalost.celyDen)
                eventDateFormated += " " + udalost.hodinaOd + ":" + String.format("%02d", udalost.minutaOd);

            if (udalost.poznamka != null && udalost.poznamka.length() != 0)
                eventDateFormated += ", " + udalost.poznamka;

            // The channel id must match the one registered in
            // AppUtils.createEventsNotificationChannel. The group key is the same for every event
            // notification, so the system can bundle them.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, AppConstants.EVENTS_NOTIFICATION_CHANNEL_ID)
                            .setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.upozornenie))
                            .setAutoCancel(true)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_icon))
                            .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                            .setContentTitle(udalost.text)
                            .setContentText(eventDateFormated)
                            .setDeleteIntent(deleteIntentParent)
                            .setCategory(NotificationCompat.CATEGORY_REMINDER)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setGroup(KalendarDataLanguageSpecific.getAppUri() + ".events");

            // The collapsed view cuts the content text to one line; the expanded view shows the
            // full date, time and note.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(eventDateFormated));

            // Intent to open calendar
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // show_fragment 0 and the date extras tell MainActivity which screen and day to open.
            notificationIntent.putExtra("show_fragment", 0);
            notificationIntent.putExtra("day", day);
            notificationIntent.putExtra("month", month);
            notificationIntent.putExtra("year", year);

            // Unique data so that each instance gets its own pending intent
            notificationIntent.setData(Uri.withAppendedPath(CalendarContract.Instances.CONTENT_SEARCH_URI, Long.toString(udalost.eventId) + "/" + Long.toString(udalost.instanceId)));

            // addParentStack puts MainActivity's declared parent activities under it, so Back from
            // the opened screen follows that chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            // PendingIntents are matched on action, data and component but not on extras. The
            // fixed request code 1001 therefore still yields a separate intent per instance
            // because of the data URI, and FLAG_UPDATE_CURRENT refreshes the extras of a match.
            PendingIntent notificationPendingIntent =
                    stackBuilder.getPendingIntent(
                            1001,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
            builder.setContentIntent(notificationPendingIntent);

            // Create unique notification tag
            String notificationTag = Long.toString(eventId) + '/' + Long.toString(casOd) + '/' + Integer.toString(day) + '/' + Integer.toString(month) + '/' + Integer.toString(year) + '/' + Long.toString(reminderTime);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag plus id 2 identify the notification. A second reminder for the same instance
            // with another reminderTime shows separately, while a repeat of the same broadcast
            // replaces the earlier one.
            notificationManager.notify(notificationTag, 2, builder.build());

            // Release wake lock for this broadcast
            wakeLock.release();
        }
    }
}
