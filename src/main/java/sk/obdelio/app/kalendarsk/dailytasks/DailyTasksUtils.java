/*
 * Builds the day's notifications for name days, contact birthdays, the next day's clock change,
 * and solstices or equinoxes. Each kind has its own fixed id, so a repeated run replaces that
 * notification and a day without the event cancels it. The name-day and birthday part runs at most
 * once per day unless forced, using a stored day marker, and reads contacts only when contacts
 * access is granted. Each kind checks its own on/off preference first, and all of them go through
 * zobraz, whose notification opens MainActivity on tap.
 */
package sk.obdelio.app.kalendarsk.dailytasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import sk.obdelio.app.kalendarsk.MainActivity;
import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.SettingsActivity;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarData;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.utils.AppConstants;
import sk.obdelio.app.kalendarsk.utils.AppUtils;
import sk.obdelio.app.kalendarsk.utils.DSTCalculator;

/**
 * Denne upozornenia: meniny a narodeniny kontaktov, zmena casu, slnovrat a rovnodennost.
 */
public class DailyTasksUtils {

    /**
     * The ids also serve as PendingIntent request codes in zobraz, so each notification keeps its
     * own content intent.
     */
    static final int NOTIFICATION_ID_MENINY = 11;
    static final int NOTIFICATION_ID_NARODENINY = 12;
    static final int NOTIFICATION_ID_ZMENA_CASU = 13;
    static final int NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST = 14;

    // den (AppUtils.calendarToInt), kedy sa naposledy vytvorili upozornenia na meniny a narodeniny
    private static final String NARODENINY_MENINY_DEN = "narodeniny_meniny_notification_day";

    // yyyyMMdd podla stredoeuropskeho casu: jarna rovnodennost, letny slnovrat, jesenna
    // rovnodennost, zimny slnovrat
    private static final String[][] slnovratyRovnodennosti = {
            {"20210320", "20210621", "20210922", "20211221"},
            {"20220320", "20220621", "20220923", "20221221"},
            {"20230320", "20230621", "20230923", "20231222"},
            {"20240320", "20240620", "20240922", "20241221"},
            {"20250320", "20250621", "20250922", "20251221"},
            {"20260320", "20260621", "20260923", "20261221"},
            {"20270320", "20270621", "20270923", "20271222"}
    };
    /**
     * The order matches the columns of slnovratyRovnodennosti: a date matching at index i picks
     * text i.
     */
    private static final int[] slnovratyRovnodennostiTexty = {R.string.jarna_rovnodennost,
            R.string.letny_slnovrat, R.string.jesenna_rovnodennost, R.string.zimny_slnovrat};

    /**
     * Spusta sa raz denne.
     */
    public static void createDailyNotifications(Context context) {
        createDailyNotifications(context, Calendar.getInstance());
    }

    /**
     * Passing dnes lets a caller run the checks for any given day instead of the current one.
     */
    static void createDailyNotifications(Context context, Calendar dnes) {
        createBirthdayNamedayNotificationConditionally(context, false, dnes);
        createZmenaCasuNotification(context, dnes);
        createSlnovratRovnodennostNotification(context, dnes);
    }

    /**
     * vytvorVzdy = true vytvori upozornenia znova, aj ked uz dnes boli vytvorene.
     */
    public static void createBirthdayNamedayNotificationConditionally(Context context, boolean vytvorVzdy) {
        createBirthdayNamedayNotificationConditionally(context, vytvorVzdy, Calendar.getInstance());
    }

    static void createBirthdayNamedayNotificationConditionally(Context context, boolean vytvorVzdy, Calendar dnes) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With vytvorVzdy false, a second run on the same day finds the stored marker equal to
        // today and returns before touching any notification.
        int den = AppUtils.calendarToInt(dnes);
        if (!vytvorVzdy && sp.getInt(NARODENINY_MENINY_DEN, 0) == den)
            return;
        // The marker is written with commit, synchronously, before the notifications are built.
        sp.edit().putInt(NARODENINY_MENINY_DEN, den).commit();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calendar.MONTH is 0-based, matching DenMesiacRok, so 1 January is den 1 and mesiac 0.
        DenMesiacRok denMesiacRok = new DenMesiacRok(dnes.get(Calendar.DAY_OF_MONTH), dnes.get(Calendar.MONTH), dnes.get(Calendar.YEAR));
        // bez pristupu ku kontaktom len dnesne mena, bez narodenin
        boolean kontakty = AppUtils.isContactsAccessGranted(context);

        // 1. januar (Nový rok) nema meniny
        ArrayList<String> meniny = denMesiacRok.den == 1 && denMesiacRok.mesiac == 0 ? new ArrayList<>()
                : rozdel(KalendarData.getMeniny(denMesiacRok));
        // With the setting off or no names today, the earlier name-day notification is cancelled,
        // which removes yesterday's one.
        if (sp.getBoolean(SettingsActivity.MENINY_NOTIFICATIONS, true) && !meniny.isEmpty()) {
            String text = null;
            // Without contacts access, text stays null, so the notification shows only the names
            // in its title and gets no expanded style.
            if (kontakty) {
                ArrayList<String> mena = new ArrayList<>(meniny);
                // Nicknames widen only the contact matching; the title still lists just the
                // name-day names.
                if (KalendarDataLanguageSpecific.pouzitPrezyvky(sp))
                    mena.addAll(rozdel(KalendarData.getPrezyvky(denMesiacRok)));
                ArrayList<String> oslavenci = najdiOslavencovMenin(context, mena,
                        sp.getBoolean(SettingsActivity.MENINY_IGNORUJ_DIAKRITIKU, true));
                if (!oslavenci.isEmpty())
                    text = context.getString(R.string.meniny_notification_oslavuju, TextUtils.join(", ", oslavenci));
            }
            zobraz(context, NOTIFICATION_ID_MENINY, AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.meniny_notification_title, TextUtils.join(", ", meniny)), text);
        }
        else
            notificationManager.cancel(NOTIFICATION_ID_MENINY);

        ArrayList<String> narodeniny = new ArrayList<>();
        // Birthdays need both the setting and contacts access; otherwise the list stays empty and
        // the old notification is cancelled.
        if (sp.getBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, true) && kontakty)
            narodeniny = najdiOslavencovNarodenin(context, denMesiacRok);
        if (!narodeniny.isEmpty())
            zobraz(context, NOTIFICATION_ID_NARODENINY, AppConstants.NAMEDAYS_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.narodeniny_notification_title), TextUtils.join(", ", narodeniny));
        else
            notificationManager.cancel(NOTIFICATION_ID_NARODENINY);
    }

    /**
     * Den pred zmenou casu upozorni, ktorym smerom sa hodiny posunu.
     */
    static void createZmenaCasuNotification(Context context, Calendar dnes) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any result other than NO_CHANGE shows the notice; STANDARD_TO_SUMMER_TIME picks the
        // summer-time text, and any other change picks the winter-time text.
        int zmena = DSTCalculator.dstChangeTomorrow(dnes.get(Calendar.DAY_OF_MONTH), dnes.get(Calendar.MONTH), dnes.get(Calendar.YEAR));
        if (sp.getBoolean(SettingsActivity.SUMMER_TIME, true) && zmena != DSTCalculator.NO_CHANGE)
            zobraz(context, NOTIFICATION_ID_ZMENA_CASU, AppConstants.OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.zmena_casu_notification_title),
                    context.getString(zmena == DSTCalculator.STANDARD_TO_SUMMER_TIME ? R.string.zmena_casu_na_letny : R.string.zmena_casu_na_zimny));
        else
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_ZMENA_CASU);
    }

    static void createSlnovratRovnodennostNotification(Context context, Calendar dnes) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: 21 June 2025 has MONTH 5, which gives "20250621"; that matches column 1 and
        // picks letny_slnovrat. Dates outside the table leave text at 0, so the notification is
        // cancelled.
        String kluc = String.format("%04d%02d%02d", dnes.get(Calendar.YEAR), dnes.get(Calendar.MONTH) + 1, dnes.get(Calendar.DAY_OF_MONTH));
        int text = 0;
        for (String[] rok : slnovratyRovnodennosti)
            for (int i = 0; i < rok.length; i++)
                if (rok[i].equals(kluc))
                    text = slnovratyRovnodennostiTexty[i];

        if (sp.getBoolean(SettingsActivity.SOLSTICE_EQUINOX, true) && text != 0)
            zobraz(context, NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST, AppConstants.OTHER_NOTIFICATIONS_NOTIFICATION_CHANNEL_ID,
                    context.getString(text), null);
        else
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_SLNOVRAT_ROVNODENNOST);
    }

    /**
     * Kontakty, ktorych krstne meno je v zozname mena (velkost pismen sa neberie do uvahy).
     */
    static ArrayList<String> najdiOslavencovMenin(Context context, ArrayList<String> mena, boolean ignorujDiakritiku) {
        // The LinkedHashSet keeps each display name once, in cursor order, even when a contact
        // matches both a name and a nickname.
        LinkedHashSet<String> oslavenci = new LinkedHashSet<>();
        // Reads every structured-name row of all contacts; each row's given name is compared with
        // every wanted name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME, StructuredName.GIVEN_NAME},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null);
        // A null cursor gives an empty list, the same as no matches.
        if (cursor == null)
            return new ArrayList<>();
        while (cursor.moveToNext()) {
            String krstneMeno = cursor.getString(1);
            if (krstneMeno == null)
                continue;
            for (String meno : mena) {
                // Only the contact's name is trimmed here, because names from rozdel are already
                // trimmed. With ignorujDiakritiku, both sides pass through normalize before the
                // case-insensitive compare.
                if (ignorujDiakritiku ? KalendarDataLanguageSpecific.normalize(meno).equalsIgnoreCase(KalendarDataLanguageSpecific.normalize(krstneMeno.trim()))
                        : meno.equalsIgnoreCase(krstneMeno.trim()))
                    oslavenci.add(cursor.getString(0));
            }
        }
        cursor.close();
        return new ArrayList<>(oslavenci);
    }

    /**
     * Kontakty s narodeninami (udalost typu narodeniny, "yyyy-MM-dd" alebo "--MM-dd") v dany den.
     */
    static ArrayList<String> najdiOslavencovNarodenin(Context context, DenMesiacRok denMesiacRok) {
        LinkedHashSet<String> oslavenci = new LinkedHashSet<>();
        // Example: 5 March gives "-03-05", which ends both "1990-03-05" and "--03-05", so dates
        // with or without a year match.
        String mesiacDen = String.format("-%02d-%02d", denMesiacRok.mesiac + 1, denMesiacRok.den);
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME, Event.START_DATE},
                ContactsContract.Data.MIMETYPE + " = ? AND " + Event.TYPE + " = ?",
                new String[]{Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)}, null);
        if (cursor == null)
            return new ArrayList<>();
        while (cursor.moveToNext()) {
            String datum = cursor.getString(1);
            if (datum != null && datum.trim().endsWith(mesiacDen))
                oslavenci.add(cursor.getString(0));
        }
        cursor.close();
        return new ArrayList<>(oslavenci);
    }

    private static ArrayList<String> rozdel(String mena) {
        ArrayList<String> rv = new ArrayList<>();
        // Example: "Ján, , Peter" gives [Ján, Peter]; an empty string gives an empty list, because
        // its single empty piece is dropped.
        for (String meno : mena.split(","))
            if (meno.trim().length() != 0)
                rv.add(meno.trim());
        return rv;
    }

    private static void zobraz(Context context, int id, String channelId, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        // A tap opens MainActivity with no extras, so it shows today. FLAG_UPDATE_CURRENT
        // refreshes an existing intent with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // BigTextStyle is added only when there is text, so title-only notifications keep the
        // plain layout.
        if (text != null)
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id already in use replaces the shown notification of that kind.
        notificationManager.notify(id, builder.build());
    }
}
