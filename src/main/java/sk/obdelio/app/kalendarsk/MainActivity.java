/*
 * Shows a single day: its date, name days, public holiday, vacations, moon phase, optional ISO
 * week number, sunrise and sunset, and that day's calendar events, each of which opens
 * NewEventActivity. onCreate sets the theme, calls the app's setup helpers and the daily alarm,
 * picks the day and calls nacitajDen, which rebuilds every row from the preferences. onRestart,
 * the previous and next day menu items, a granted calendar permission and the static
 * notifyCalendarDataSetChanged all lead back to nacitajDen. A static reference to the live
 * instance lets other classes reach it from any thread.
 */
package sk.obdelio.app.kalendarsk;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksReceiver;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarData;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.data.Prazdniny;
import sk.obdelio.app.kalendarsk.data.StatnySviatok;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.notifications.UdalostNotificationAlarmHelper;
import sk.obdelio.app.kalendarsk.utils.AppUtils;
import sk.obdelio.app.kalendarsk.utils.LocationProvider;
import sk.obdelio.app.kalendarsk.utils.MyCoordinates;
import sk.obdelio.app.kalendarsk.versionpro.ProUtils;

/**
 * The launcher: one day with its name days, holidays, moon phase and events.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The request code for every NewEventActivity start, both for a new event and for an existing
     * one.
     */
    static final int NEW_EVENT_REQUEST = 1;
    static final int CALENDAR_PERMISSIONS_REQUEST = 2;

    // ziva instancia pre staticke volania z ostatnych tried
    private static MainActivity instance;

    /**
     * The shown day; its month is 0-based like Calendar.MONTH. It is saved in onSaveInstanceState
     * and moved by posunDen.
     */
    DenMesiacRok zobrazenyDen;
    // tema, v ktorej sa aktivita vytvorila
    private int tema;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tema = ProUtils.getApplicationTheme(getApplicationContext());
        // The theme must be set before setContentView inflates the layout. Its id is kept so that
        // onRestart can tell whether the theme preference changed.
        setTheme(tema);
        setContentView(R.layout.activity_main);

        KalendarData.init();
        AppUtils.createSystemData(getApplicationContext());
        AppUtils.createEventsNotificationChannel(this);
        AppUtils.createNamedaysNotificationChannel(this);
        AppUtils.createOtherNotificationsNotificationChannel(this);
        DailyTasksReceiver.scheduleNextRun(this);

        // den po recreate(), z upozornenia (mesiac 0-11), inak dnesok
        Bundle extras = getIntent().getExtras();
        // Saved state wins over the launch extras, so after a rotation the day the user moved to
        // is kept rather than the day from the notification.
        Bundle den = savedInstanceState != null ? savedInstanceState : extras;
        if (den != null && den.containsKey("day"))
            zobrazenyDen = new DenMesiacRok(den.getInt("day"), den.getInt("month"), den.getInt("year"));
        else
            zobrazenyDen = AppUtils.getToday();
        // kliknute upozornenie sa zaznamena ako zmazane (samo sa zrusi bez delete intentu)
        if (savedInstanceState == null && extras != null && extras.containsKey("show_fragment"))
            UdalostNotificationAlarmHelper.saveLastClickedOrDeletedNotification(getApplicationContext());

        instance = this;

        // The day is loaded right away anyway. Without calendar access nacitajDen stops before the
        // events, and onRequestPermissionsResult reloads the day once access is granted.
        if (!AppUtils.isCalendarAccessGranted(this))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    CALENDAR_PERMISSIONS_REQUEST);

        nacitajDen();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // po navrate (z nastaveni, z udalosti) plati aktualny stav: nova tema, inak znova nacitany den
        if (tema != ProUtils.getApplicationTheme(getApplicationContext()))
            recreate();
        else
            nacitajDen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys as the launch extras, so onCreate reads both sources through one
        // code path.
        outState.putInt("day", zobrazenyDen.den);
        outState.putInt("month", zobrazenyDen.mesiac);
        outState.putInt("year", zobrazenyDen.rok);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only while it still points to this activity, so destroying an
        // older instance cannot erase the reference to a newer one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Reloads the shown day; any thread may call it.
     */
    public static void notifyCalendarDataSetChanged() {
        // The field is read once into a local, so a concurrent onDestroy cannot null it between
        // the check and the call. The reload runs on the UI thread because it touches views.
        final MainActivity activity = instance;
        if (activity != null)
            activity.runOnUiThread(activity::nacitajDen);
    }

    /**
     * Shows the exact-alarm warning only when the live activity has window focus, so nothing
     * appears over another screen. The button opens the system page where exact alarms can be
     * allowed.
     */
    public static void showWarningIfMainActivityOrEditEventsActivityHasWindowFocus() {
        final MainActivity activity = instance;
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            if (activity.hasWindowFocus())
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.exact_alarm_not_enabled_after_save_alert_title)
                        .setMessage(activity.getString(R.string.exact_alarm_not_enabled_after_save_alert_message, activity.getString(R.string.app_name)))
                        .setPositiveButton(R.string.understand, (dialog, i) ->
                                activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)))
                        .show();
        });
    }

    /**
     * Rebuilds every row for zobrazenyDen. Each text row goes through nastavText, so a null text
     * hides that row, and the event list is cleared before it is filled again.
     */
    void nacitajDen() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        DenMesiacRok d = zobrazenyDen;

        ((TextView) findViewById(R.id.datum)).setText(KalendarDataLanguageSpecific.getDateText(d.den, d.mesiac, d.rok));

        // kazde meno raz; 1. januar (Nový rok) nema meniny
        String meniny = d.den == 1 && d.mesiac == 0 ? "" : KalendarDataLanguageSpecific.pouzitPrezyvky(sp) ?
                String.join(", ", new LinkedHashSet<>(KalendarData.getMeninyPrezyvky(d))) : KalendarData.getMeniny(d);
        // A string made only of blanks counts as no name day and hides the row.
        nastavText(R.id.meniny, meniny.trim().isEmpty() ? null : getString(R.string.main_meniny, meniny));

        StatnySviatok sviatok = KalendarData.findStatnySviatok(d);
        nastavText(R.id.sviatok, sviatok == null ? null : sviatok.nazov + "\n" + sviatok.doplnujuceInfo);

        ArrayList<String> prazdniny = new ArrayList<>();
        // Vacations are shown unless the user turned them off; each Prazdniny found for the day
        // becomes its own line.
        if (sp.getBoolean(SettingsActivity.SHOW_VACATION, true))
            for (Prazdniny p : KalendarData.findPrazdniny(d))
                prazdniny.add(p.toString());
        nastavText(R.id.prazdniny, prazdniny.isEmpty() ? null : String.join("\n", prazdniny));

        int faza = KalendarData.findMoonPhase(d);
        // Phase 0 hides the row; any other value indexes R.array.main_fazy_mesiaca directly.
        nastavText(R.id.faza_mesiaca, faza == 0 ? null : getResources().getStringArray(R.array.main_fazy_mesiaca)[faza]);

        String tyzden = null;
        if (sp.getBoolean(SettingsActivity.WEEK_NUMBERING, false)) {
            // cislo tyzdna podla ISO 8601: od pondelka, prvy tyzden ma aspon 4 dni roka
            Calendar c = new GregorianCalendar();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(4);
            // Example: 1 January 2021 is a Friday, so under these rules it falls in week 53 of
            // 2020 and the row shows 53. The current time of day stays set, which does not change
            // the week.
            c.set(d.rok, d.mesiac, d.den);
            tyzden = getString(R.string.main_tyzden, c.get(Calendar.WEEK_OF_YEAR));
        }
        nastavText(R.id.tyzden, tyzden);

        String slnko = null;
        if (sp.getBoolean(SettingsActivity.SHOW_SUNRISE_SUNSET, false)) {
            // ulozena vlastna poloha, inak standardna
            MyCoordinates poloha = LocationProvider.getStoredCoordinatesFromSharedPreferences(this);
            long[] vychodZapad = vychodZapadSlnka(d, poloha.getLatitude(), poloha.getLongitude());
            // Null means polar day or polar night, and then the row stays hidden.
            if (vychodZapad != null)
                slnko = getString(R.string.main_vychod_zapad_slnka, casText(vychodZapad[0]), casText(vychodZapad[1]));
        }
        nastavText(R.id.slnko, slnko);

        LinearLayout zoznam = findViewById(R.id.udalosti);
        zoznam.removeAllViews();
        // Without read access the list stays empty after removeAllViews, and no database query is
        // made.
        if (AppUtils.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        for (Udalost udalost : new KalendarDBHelper(this).readInstancesOfDay(d)) {
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.main_event_item, zoznam, false);
            String text = udalost.getFormatedString(this);
            if (udalost.hasUpozornenie())
                text += "\n" + getString(R.string.upozornenie) + ": " + udalost.getCasUpozornenia(d);
            tv.setText(text);
            // Each row captures its own Udalost, so a tap opens exactly that instance.
            tv.setOnClickListener(v -> otvorUdalost(udalost));
            zoznam.addView(tv);
        }
    }

    private void nastavText(int id, String text) {
        TextView tv = findViewById(id);
        tv.setText(text);
        // Null hides the view with GONE, so it takes no space; any string, even an empty one,
        // makes the view visible.
        tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Formats an instant in the device's default time zone, using the time format of
     * Udalost.getCas.
     */
    private static String casText(long millis) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        return Udalost.getCas(c);
    }

    /**
     * Sunrise and sunset (millis) by the standard sunrise equation, null on a polar day or night.
     */
    static long[] vychodZapadSlnka(DenMesiacRok d, double sirka, double dlzka) {
        // Uses midnight GMT of the date, and clear() drops the current time, so the division below
        // gives a whole day count.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone(AppUtils.TIMEZONE_GMT));
        c.clear();
        c.set(d.rok, d.mesiac, d.den);
        // dni od 1.1.2000 (J2000), posunute o zemepisnu dlzku
        double j = c.getTimeInMillis() / 86400000L - 10957 - dlzka / 360;
        // In the sunrise equation, m is the solar mean anomaly, lambda is the ecliptic longitude
        // and poludnie is solar noon in days from J2000.
        double m = Math.toRadians((357.5291 + 0.98560028 * j) % 360);
        double lambda = m + Math.toRadians(1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m) + 282.9372);
        double poludnie = j + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDeklinacia = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        double cosDeklinacia = Math.cos(Math.asin(sinDeklinacia));
        double fi = Math.toRadians(sirka);
        // The value -0.833 degrees is the sunrise equation's allowance for refraction and the
        // solar disc. A cosOmega outside -1..1 means the sun never crosses that altitude on that
        // day.
        double cosOmega = (Math.sin(Math.toRadians(-0.833)) - Math.sin(fi) * sinDeklinacia) / (Math.cos(fi) * cosDeklinacia);
        if (Math.abs(cosOmega) > 1)
            return null;
        // omega is the hour angle as a fraction of a day, so sunrise lies that far before solar
        // noon and sunset that far after it.
        double omega = Math.toDegrees(Math.acos(cosOmega)) / 360;
        // J2000 je 1.1.2000 12:00 UTC
        long j2000 = 946728000000L;
        // The day fractions times 86400000 give milliseconds added to the J2000 epoch, which
        // yields UTC instants.
        return new long[]{j2000 + Math.round((poludnie - omega) * 86400000L), j2000 + Math.round((poludnie + omega) * 86400000L)};
    }

    private void otvorUdalost(Udalost udalost) {
        // The shown day goes along, so the editor opens on that date, together with the ids and
        // start time of the clicked instance.
        Intent intent = novaUdalostIntent();
        intent.putExtra("instanceId", udalost.instanceId);
        intent.putExtra("eventId", udalost.eventId);
        intent.putExtra("casOd", udalost.casOd);
        startActivityForResult(intent, NEW_EVENT_REQUEST);
    }

    private Intent novaUdalostIntent() {
        Intent intent = new Intent(this, NewEventActivity.class);
        intent.putExtra("year", zobrazenyDen.rok);
        intent.putExtra("month", zobrazenyDen.mesiac);
        intent.putExtra("day", zobrazenyDen.den);
        return intent;
    }

    private void posunDen(int pocetDni) {
        // GregorianCalendar.add rolls over months and years: 31 December 2023 plus one day becomes
        // 1 January 2024, with month 0.
        Calendar c = new GregorianCalendar(zobrazenyDen.rok, zobrazenyDen.mesiac, zobrazenyDen.den);
        c.add(Calendar.DATE, pocetDni);
        zobrazenyDen = new DenMesiacRok(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        nacitajDen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_event)
            startActivityForResult(novaUdalostIntent(), NEW_EVENT_REQUEST);
        else if (id == R.id.action_previous_day)
            posunDen(-1);
        else if (id == R.id.action_next_day)
            posunDen(1);
        else if (id == R.id.action_search_nameday)
            startActivity(new Intent(this, SearchNamedayActivity.class));
        else if (id == R.id.action_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Access is requested for both reading and writing the calendar; the day reloads only when
        // isCalendarAccessGranted reports that access was granted.
        if (requestCode == CALENDAR_PERMISSIONS_REQUEST && AppUtils.isCalendarAccessGranted(this))
            nacitajDen();
    }
}
