package sk.obdelio.app.kalendarsk.dailytasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import sk.obdelio.app.kalendarsk.utils.AppUtils;

/**
 * Runs the daily tasks once a day shortly after midnight and after the device boots: the event
 * alarms (only in the main calendar), the daily notifications, and then sets the next run.
 */
public class DailyTasksReceiver extends BroadcastReceiver {

    private static final String TAG = DailyTasksReceiver.class.getSimpleName();

    private static final String ACTION_DAILY_TASKS = "kalendar.intent.action.DailyTasks";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean afterBoot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        Log.d(TAG, "DailyTasksReceiver.onReceive, afterBoot=" + afterBoot);

        // Alarms are set only by the main calendar, and only with calendar access
        if (AppUtils.setThisCalendarAsMainIfNeededSimple(context) && AppUtils.isCalendarAccessGranted(context)) {
            DailyTasksExecutor.creteEventNotifications(context, afterBoot);
        }

        DailyTasksUtils.createDailyNotifications(context);

        scheduleNextRun(context);
    }

    /**
     * Sets an inexact alarm for 0:05 of the next day. A pending one is replaced.
     */
    public static void scheduleNextRun(Context context) {
        Calendar nextRun = Calendar.getInstance();
        nextRun.add(Calendar.DAY_OF_MONTH, 1);
        nextRun.set(Calendar.HOUR_OF_DAY, 0);
        nextRun.set(Calendar.MINUTE, 5);
        nextRun.set(Calendar.SECOND, 0);
        nextRun.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(context, DailyTasksReceiver.class);
        intent.setAction(ACTION_DAILY_TASKS);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextRun.getTimeInMillis(), pendingIntent);
    }
}
