/*
 * Passes the time a notification was clicked or dismissed on to the other calendars' services.
 * When only one calendar holds events, there is nothing to tell, and the job ends at once.
 * Otherwise it binds the services and, on a worker thread, waits for them, hands over the stored
 * time, unbinds and finishes.
 */
package sk.obdelio.app.kalendarsk.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import sk.obdelio.app.kalendarsk.MessengerServiceConnector;
import sk.obdelio.app.kalendarsk.utils.AppUtils;

public class UdalostNotificationDeleteJobService extends JobService {

    private static final String TAG = "UdalostNotificationDeleteJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "in onStartJob");
        Context context = getApplicationContext();
        boolean isThereOnlyOneCalendar = AppUtils.isThereOnlyOneCalendarWithEventsSimpleCheck(context, false);
        if (!isThereOnlyOneCalendar) {
            final MessengerServiceConnector connector = new MessengerServiceConnector(context, false);
            connector.doBindServices();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    PersistableBundle persistableBundle = params.getExtras();
                    // Without extras, 0 is sent.
                    long now = 0;
                    if (persistableBundle != null) {
                        now = persistableBundle.getLong("now", 0);
                    }
                    connector.waitForBoundServices();
                    connector.setUdalostNotificationLastClickedOrDeletedForOtherCalendars(now);
                    connector.doUnbindServices();
                    jobFinished(params, false);
                }
            }).start();
            // true keeps the job alive until the thread calls jobFinished.
            return true;
        } else {
            //there is only one calendar, no other calendars to notify
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // A stopped job is not rescheduled.
        return false;
    }
}
