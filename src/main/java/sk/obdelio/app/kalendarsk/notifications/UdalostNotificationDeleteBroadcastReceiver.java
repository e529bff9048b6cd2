/*
 * Receives the broadcast sent when an event notification is dismissed and records that moment.
 */
package sk.obdelio.app.kalendarsk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UdalostNotificationDeleteBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "UdalostNotificationDeleteBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "UdalostNotificationDeleteBroadcastReceiver.onReceive");
        // This also schedules the job that passes the moment on to the other calendars.
        UdalostNotificationAlarmHelper.saveLastClickedOrDeletedNotification(context);
    }
}
