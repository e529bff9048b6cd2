/*
 * Receives Messages from bound clients, from this app and from other calendar apps, on a single
 * Handler. Clients register a replyTo Messenger to learn whether this app is the main calendar.
 * Other codes switch the main flag, record the last reminder click or dismissal, or set one
 * event's alarms. The is_main_calendar flag in the default shared preferences decides whether this
 * app owns the event alarms.
 */
package sk.obdelio.app.kalendarsk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationAlarmHelper;

/**
 * The service MessengerServiceConnector binds to, in this app and in the other installed
 * calendars. Codes: 1 register (replyTo), 2 unregister, 3 main-calendar info, 4 set main
 * calendar, 5 last clicked or deleted reminder, 6 create pending intents.
 */
public class MessengerService extends Service {

    private static final String TAG = "MessengerService";

    // registered clients, answered on code 3
    final ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * The Handler is created without an explicit Looper, so it binds to the thread that constructs
     * the service, which is the service's main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Context context = getApplicationContext();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d(TAG, "in handleMessage, what=" + msg.what);
            switch (msg.what) {
                case 1:
                    // A client that registers twice is stored twice and then answered twice;
                    // unregistering removes only one entry.
                    mClients.add(msg.replyTo);
                    break;
                case 2:
                    mClients.remove(msg.replyTo);
                    break;
                case 3: {
                    int isMain = settings.getBoolean("is_main_calendar", false) ? 1 : 0;
                    // Walking backwards lets a dead client be removed at index i without skipping
                    // the next one.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            // arg1 carries 1 when this app is the main calendar and 0 otherwise.
                            mClients.get(i).send(Message.obtain(null, 3, isMain, 0));
                        } catch (RemoteException e) {
                            // the client is gone
                            mClients.remove(i);
                        }
                    }
                    break;
                }
                case 4: {
                    // Only a change does anything: sending the same value again just rewrites the
                    // flag and leaves the alarms alone.
                    boolean wasMain = settings.getBoolean("is_main_calendar", false);
                    boolean isMain = msg.arg1 == 1;
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putBoolean("is_main_calendar", isMain);
                    // commit writes synchronously, so the new flag is stored before the alarms are
                    // cancelled or rebuilt.
                    prefsEditor.commit();
                    // the main calendar alone keeps the alarms of the shared events
                    if (wasMain && !isMain) {
                        UdalostNotificationAlarmHelper.cancelFutureAlarms(context);
                    } else if (!wasMain && isMain) {
                        DailyTasksExecutor.creteEventNotifications(context, false);
                    }
                    break;
                }
                case 5: {
                    // obj must be a Bundle holding a long under "time"; if that key is missing, 0
                    // is stored.
                    Bundle data = (Bundle) msg.obj;
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putLong("udalost_notification_last_clicked_or_deleted", data.getLong("time"));
                    prefsEditor.commit();
                    break;
                }
                case 6: {
                    // sent to every calendar, only the main one sets the alarms
                    if (settings.getBoolean("is_main_calendar", false)) {
                        Bundle data = (Bundle) msg.obj;
                        UdalostNotificationAlarmHelper.createPendingIntents(context, data.getLong("eventId"));
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
