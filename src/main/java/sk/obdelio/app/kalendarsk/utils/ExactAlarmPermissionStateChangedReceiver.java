package sk.obdelio.app.kalendarsk.utils;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksExecutor;

public class ExactAlarmPermissionStateChangedReceiver extends BroadcastReceiver {

    private static final String TAG = ExactAlarmPermissionStateChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Log.d(TAG,"ExactAlarmPermissionStateChangedReceiver.onReceive");

        // canScheduleExactAlarms exists only from API 31, so older versions do nothing here.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Nothing happens when exact alarms are not allowed.
            if(alarmManager.canScheduleExactAlarms()) {
                // Can schedule exact alarms, lets creete them

                // Set this calendar to be the main calendar, if not already set and if only this calendar has events for alarms
                boolean isMainCalendar = AppUtils.setThisCalendarAsMainIfNeededSimple(context);
                Log.d(TAG,"ExactAlarmPermissionStateChangedReceiver: isMainCalendar=" + isMainCalendar);
                // Alarms are created only when this calendar is main and both calendar read and
                // write permissions are granted. Creation runs synchronously inside onReceive.
                if (isMainCalendar && AppUtils.isCalendarAccessGranted(context)) {
                    // Create alarms immadeatelly
                    Log.d(TAG,"ExactAlarmPermissionStateChangedReceiver: calling DailyTasksExecutor.creteEventNotifications");
                    DailyTasksExecutor.creteEventNotifications(context, false);
                }
            }
        }
    }




}
