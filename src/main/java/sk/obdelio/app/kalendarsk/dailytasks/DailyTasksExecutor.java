package sk.obdelio.app.kalendarsk.dailytasks;

import android.content.Context;
import android.util.Log;

import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationAlarmHelper;

/**
 * Renews the event alarms: after a boot together with the missed reminders, otherwise from now up
 * to the end of tomorrow.
 */
public class DailyTasksExecutor {

    private static final String TAG = DailyTasksExecutor.class.getSimpleName();

    public static void creteEventNotifications(Context context, boolean afterBoot) {
        Log.d(TAG, "in creteEventNotifications, afterBoot=" + afterBoot);
        if (afterBoot) {
            UdalostNotificationAlarmHelper.setAlarmsAfterBoot(context);
        } else {
            UdalostNotificationAlarmHelper.setFutureAlarms(context);
        }
    }
}
