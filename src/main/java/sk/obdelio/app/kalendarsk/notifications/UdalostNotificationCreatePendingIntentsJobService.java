/*
 * Runs the alarm setup that setAlarm hands over when this calendar is neither the main one nor the
 * only one. The job reads the search bounds from its extras and binds the connector's services. On
 * a worker thread it then waits for the binding, asks the services to create the pending intents,
 * unbinds and reports the job finished.
 */
package sk.obdelio.app.kalendarsk.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

import sk.obdelio.app.kalendarsk.MessengerServiceConnector;

public class UdalostNotificationCreatePendingIntentsJobService extends JobService {

    private static final String TAG = "UdalostNotificationCreatePendingIntentsJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "in onStartJob");
        PersistableBundle persistableBundle = params.getExtras();
        if (persistableBundle != null) {
            // Missing keys read as 0.
            final long eventId = persistableBundle.getLong("eventId", 0);
            final long casUdalostiMin = persistableBundle.getLong("casUdalostiMin", 0);
            final long casMax = persistableBundle.getLong("casMax", 0);
            final long casUpozorneniaMin = persistableBundle.getLong("casUpozorneniaMin", 0);

            // One connector per job: jobs of other events may run at the same time.
            final MessengerServiceConnector connector = new MessengerServiceConnector(getApplicationContext(), false);
            connector.doBindServices();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    connector.waitForBoundServices();
                    connector.createPendingIntents(eventId, casUdalostiMin, casMax, casUpozorneniaMin);
                    connector.doUnbindServices();
                    // false means the finished job is not rescheduled.
                    jobFinished(params, false);
                }
            }).start();
        }

        //the work continues on the background thread
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // A stopped job is not rescheduled, and nothing here interrupts the worker thread.
        return false;
    }
}
