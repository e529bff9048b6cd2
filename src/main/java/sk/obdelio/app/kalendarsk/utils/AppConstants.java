/*
 * Holds shared constants: the stored values of the calendar style preference, the job ids for
 * scheduled background work, and the ids of the three notification channels. A channel id must be
 * the same where the channel is created and where a notification is built for it.
 */
package sk.obdelio.app.kalendarsk.utils;

public class AppConstants {

    public static final String CALENDAR_STYLE_PREF_CLASSIC = "classic";
    public static final String CALENDAR_STYLE_PREF_MODERN = "modern";
    public static final String CALENDAR_STYLE_PREF_STANDARD = "standard";
    public static final String CALENDAR_STYLE_PREF_RETRO = "retro";

    // JobIDs
    public static final int JOB_ID_WIDGET_FULL_UPDATE = 101;
    /**
     * Job ids must differ within the app, since scheduling a job with an existing id replaces that
     * job; the values listed here are all distinct.
     */
    public static final int JOB_ID_CONTACTS_CONTENT_OBSERVER_RESTARTER = 201;
    public static final int JOB_ID_CONTACTS_CONTENT_OBSERVER = 202;
    public static final int JOB_ID_WIDGET_EVENT_REMINDER_UPDATE = 102;
    public static final int JOB_ID_WIDGET_NAMEDAY_REMINDER_UPDATE = 103;
    public static final int JOB_ID_UDALOST_NOTIFICATION_CREATE_PENDING_INTENTS = 302;
    public static final int JOB_ID_UDALOST_NOTIFICATION_DELETE = 401;
    public static final int JOB_ID_UDALOST_CALENDAR_ACCESS_JUST_GRANTED = 1001;
    public static final int JOB_ID_CALENDAR_CHANGED_OBSERVER = 210;

    public static final String EVENTS_NOTIFICATION_CHANNEL_ID = "events_notification_channel";
    public static final String NAMEDAYS_NOTIFICATION_CHANNEL_ID = "namedays_notification_channel";
    public static final String OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID = "other_notifications_notification_channel";

}
