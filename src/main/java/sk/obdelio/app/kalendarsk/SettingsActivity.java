package sk.obdelio.app.kalendarsk;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarsk.contactslist.ui.ContactsListFragment;
import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksUtils;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.utils.AppUtils;
import sk.obdelio.app.kalendarsk.utils.LocationProvider;
import sk.obdelio.app.kalendarsk.utils.MyCoordinates;
import sk.obdelio.app.kalendarsk.versionpro.ProUtils;
import sk.obdelio.app.kalendarsk.widget.WidgetUpdater;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Static so it outlives activity recreation; a non-null, showing dialog is what the two
     * delayed check methods treat as a lookup still in progress, and onRestart skips its location
     * resync while this field is non-null.
     */
    private static volatile Dialog progressDialog;

    // handler guys for own location
    public static volatile Runnable checkIfApplicationGotGpsInfoRunnable;
    /**
     * Each check method nulls its own field on entry, and onDestroy and setOwnLocation remove
     * whichever of the two is still set from LocationProvider.mainHandler, so no check runs after
     * the lookup is over.
     */
    public static volatile Runnable checkIfApplicationGotInfoFromLocationServicesRunnable;

    /**
     * Replaced by a new instance each time initiateGettingOfOwnLocation runs and null before the
     * first lookup, which is why onDestroy tests it before stopping updates.
     */
    public  LocationProvider locationProvider;
    /**
     * Last coordinates passed to tryToFindAddress; the delayed checks use them to finish a lookup
     * with coordinates only when setOwnLocation has not been reached yet.
     */
    public  static volatile MyCoordinates receivedCoordinates;

    /**
     * Missing counts as true; the CALENDAR_FOR_NOTIFICATION handler commits false the first time
     * that list is set to this installation, so the notification permission prompt is skipped on
     * that first occasion only.
     */
    static final String SETTINGS_ACTIVITY_FIRST_TIME_STARTED = "settings_activity_first_time_started";

    // SharedPreferences, Preferences constants
    public  static final String MENINY_NOTIFICATIONS = "meniny_notifications";
    public  static final String MENINY_POUZI_PREZYVKY = "meniny_pouzi_prezyvky";
    public  static final String MENINY_IGNORUJ_DIAKRITIKU = "meniny_ignoruj_diakritiku";
    public  static final String NARODENINY_NOTIFICATIONS = "narodeniny_notifications";
    public  static final String NOTIFICATIONS_SETTINGS = "notifications_settings";
    public  static final String DAILY_WIDGET_STYLE = "daily_widget_style";
    public  static final String CALENDAR_SYNCHRONIZATION = "calendar_synchronization";
    public  static final String SYNCHRONIZATION_ACCOUNT = "synchronization_account";
    public  static final String NEW_EVENT_ALARM = "new_event_alarm";
    public  static final String NEW_EVENT_DEFAULT_WITHOUT_ALARM = "new_event_default_without_alarm";
    public  static final String NEW_EVENT_DEFAULT_WITH_ALARM = "new_event_default_with_alarm";
    public  static final String CALENDAR_STYLE = "calendar_style";
    public  static final String CALENDAR_STYLE_PRO_LAST_SELECTED = "calendar_style_pro_last_selected";
    public  static final String CALENDAR_STYLE_BASIC_LAST_SELECTED = "calendar_style_basic_last_selected";
    /**
     * These two are values of the SUNRISE_SUNSET_LOCATION list and of LAST_VALID_LOCATION, not
     * keys.
     */
    public  static final String SUNRISE_SUNSET_LOCATION_STANDARD = "standard";
    public  static final String SUNRISE_SUNSET_LOCATION_OWN = "own";
    public  static final String SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
    public  static final String GET_OWN_LOCATION = "get_own_location";
    public  static final String SUNRISE_SUNSET_LOCATION = "sunrise_sunset_location";
    public  static final String LAST_VALID_LOCATION = "last_valid_location";
    public  static final String MISSED_EVENTS = "missed_events";
    /**
     * Values of the MISSED_EVENTS list; MISSED_EVENTS_NONE is the only one for which no
     * notification permission is requested.
     */
    public  static final String MISSED_EVENTS_NONE = "none";
    public  static final String MISSED_EVENTS_1_DAY = "1_day";
    public  static final String MISSED_EVENTS_2_WEEKS = "2_weeks";
    public  static final String SUMMER_TIME = "summer_time";
    public  static final String SOLSTICE_EQUINOX = "solstice_equinox";
    public  static final String CALENDAR_FOR_NOTIFICATION = "calendar_for_notification";
    public  static final String WEEK_NUMBERING = "week_numbering";
    public  static final String SHOW_VACATION = "show_vacation";

    /**
     * Static, so the UI-thread callback in onCreatePreferences and the CALENDAR_FOR_NOTIFICATION
     * handler reach the same instance; SettingsFragment.onDestroy unbinds it and sets it to null.
     */
    private static MessengerServiceConnector connector;

    /**
     * Distinct codes let onRequestPermissionsResult tell which setting asked for
     * POST_NOTIFICATIONS and therefore which one to switch back off when the user denies it.
     */
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS = 2001;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS = 2002;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX = 2003;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME = 2004;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS = 2005;
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION = 2006;
    /**
     * Sent by askUserForCalendarAccess; onRequestPermissionsResult has no case for this code, so
     * its answer triggers nothing in this activity.
     */
    static final int PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION = 2007;
    /**
     * Request code for the coarse and fine location request sent from initiateGettingOfOwnLocation
     * and answered in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 200;

    // used in OwnLocation
    private static volatile String prefLocationOldValue;



    // SettingsFragment reference is needed - to call setBackLocationPref() from checkIfApplicationGotGpsInfo()
    SettingsFragment settingsFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup by tag matters after rotation, when the framework restores the previous
        // fragment into android.R.id.content; creating another one there would put a second
        // settings screen on top. The title is set only in the branch that creates a new fragment.
        settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag("settingsFragment");
        if(settingsFragment == null) {
            Log.d(TAG, "in onCreate() - settingsFragment set");
            settingsFragment = new SettingsFragment();

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    settingsFragment, "settingsFragment").commit();

            setTitle(getResources().getString(R.string.action_settings));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "in onRestart");

        if(settingsFragment != null)
        {
            // Repeats the location resync of onCreatePreferences when the screen returns, but not
            // while a lookup is running. Example: LAST_VALID_LOCATION is standard while the list
            // shows own because the user left during a lookup; the list is set back to standard
            // and standard becomes the confirmed value. In every other case the shown value
            // becomes prefLocationOldValue.
            if(progressDialog == null) {

                Log.d(TAG, "in onRestart -> settingsFragment != null");
                ListPreference pref = (ListPreference)settingsFragment.findPreference(SUNRISE_SUNSET_LOCATION);

                String lastValidLocation = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_STANDARD);

                Log.d(TAG, "in onRestart -> lastValidLocation="+lastValidLocation+", prefLocation.getValue()="+pref.getValue());

                // ak podla starej lastValidLocation standard a novej pref.getValue je own tak resetuj device location na standard
                if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(lastValidLocation) &&
                        !SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue())) {
                    pref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);
                    prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;
                    Log.d(TAG, "in onRestart => resetting prefLocationOldValue back to SUNRISE_SUNSET_LOCATION_STANDARD");
                }
                else {
                    prefLocationOldValue = pref.getValue();
                    Log.d(TAG, "in onRestart => setting prefLocationOldValue="+prefLocationOldValue);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "in onDestroy (activity) - called also when screen was rotated");

        // onDestroy runs on every destruction, including rotation and the recreate() after a
        // calendar style change, so a running lookup is stopped and its delayed checks are
        // removed; otherwise a check could later run against this destroyed activity.
        if(locationProvider!=null) {
            locationProvider.stopLocationUpdates();
        }

        Handler mainHandler = LocationProvider.mainHandler;
        if(checkIfApplicationGotGpsInfoRunnable!=null)
            mainHandler.removeCallbacks(checkIfApplicationGotGpsInfoRunnable);
        if(checkIfApplicationGotInfoFromLocationServicesRunnable!=null)
            mainHandler.removeCallbacks(checkIfApplicationGotInfoFromLocationServicesRunnable);

        // store back location value
        Log.d(TAG, "onDestroy() saving "+SUNRISE_SUNSET_LOCATION+"=" + prefLocationOldValue);
        // Writes the last confirmed choice back with commit, so a list value chosen for a lookup
        // that never finished does not stay stored as the location.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(SUNRISE_SUNSET_LOCATION, prefLocationOldValue);
        editor.commit();
        // The dialog is held in a static field, so it is dismissed here rather than left referring
        // to this destroyed activity; the fragment reference is dropped afterwards.
        dismissProgressDialog();

        settingsFragment = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only LocationProvider.REQUEST_CHECK_SETTINGS is handled; any other request code, such as
        // the 0 used for the add-account screen, passes through with no action.
        switch (requestCode) {
            // location settings request
            case LocationProvider.REQUEST_CHECK_SETTINGS:
            {
                // RESULT_OK means the settings now allow location access, so the lookup runs again.
                if (resultCode == RESULT_OK) {
                    Log.e(TAG, "User agreed to make required location settings changes.");

                    locationProvider.getAndStoreCurrentLocation(getApplicationContext());
                }

                else if (resultCode == RESULT_CANCELED) {
                    Log.e(TAG, "User chose not to make required location settings changes.");

                    // The list is reverted before the notice is shown so the screen no longer
                    // claims an own location that was never obtained; result codes other than
                    // RESULT_OK and RESULT_CANCELED neither retry nor revert.
                    settingsFragment.setBackLocationPref();

                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.location_services_not_turned_on_title)
                            .setMessage(getApplicationContext().getResources().getString(R.string.location_services_not_turned_on_message))
                            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // Empty on purpose: the OK button only closes the dialog, and
                                // since touching outside is disabled, OK or the back key are the
                                // ways to close it.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
            break;
        }
    }

    /**
     * Used when the system location settings screen cannot be opened; like every failure path here
     * it reverts the location list first, then shows a notice.
     */
    public void showNotAbleToStartLocationSettingsDialog() {

        Log.d("OWN_LOCATION", "in showNotAbleToStartLocationSettingsDialog => calling setBackLocationPref()");
        settingsFragment.setBackLocationPref();

        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.turning_on_location_services_not_successful_title)
                .setMessage(getApplicationContext().getResources().getString(R.string.turning_on_location_services_not_successful_message))
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Same revert-then-notify pattern, for the case reported as services not being available.
     */
    public void showGoogleServicesNotAvailableDialog() {

        Log.d("OWN_LOCATION", "in showGoogleServicesNotAvailableDialog => calling setBackLocationPref()");
        settingsFragment.setBackLocationPref();

        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.google_services_not_available_title)
                .setMessage(getApplicationContext().getResources().getString(R.string.google_services_not_available_message))
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * Delayed check for the listener-based lookup. It does anything only while the progress dialog
     * is showing, because setOwnLocation dismisses that dialog on success and a dismissed dialog
     * means the lookup is already over.
     */
    public void checkIfApplicationGotGpsInfo() {

        // Clearing its own field first keeps onDestroy and setOwnLocation from removing a runnable
        // that has already run.
        checkIfApplicationGotGpsInfoRunnable = null;

        if(progressDialog!=null && progressDialog.isShowing()) {

            if(locationProvider!=null)
                locationProvider.stopLocationListener();

            Log.d(TAG, "checkIfApplicationGotGpsInfo() - before setting own location");

            // set main coordinates
            if(receivedCoordinates !=null && getSettingsFragment()!=null) {
                Log.d(TAG, "checkIfApplicationGotGpsInfo() - calling setOwnLocation");
                // Coordinates were received by tryToFindAddress but the address step has not
                // reached setOwnLocation yet, so the location is finished with coordinates and no
                // address; setOwnLocation also dismisses the dialog.
                getSettingsFragment().setOwnLocation(receivedCoordinates, null);
            }
            // if by some means we didnt get location correctly, finish with error
            else {
                // No coordinates at all: the dialog is closed before the error is shown, so a
                // later check no longer sees a lookup in progress, then the list is reverted.
                dismissProgressDialog();
                Log.d(TAG, "in checkIfApplicationGotGpsInfo => settingsFragment="+settingsFragment);

                // settingsFragment is null once onDestroy has run, hence the guard before
                // reverting.
                if(settingsFragment!=null) {

                    Log.d(TAG, "in checkIfApplicationGotGpsInfo => calling setBackLocationPref()");
                    settingsFragment.setBackLocationPref();
                }
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.gps_not_available_title)
                        .setMessage(getApplicationContext().getResources().getString(R.string.gps_not_available_message))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }

        else {
            Log.d(TAG, "checkIfApplicationGotGpsInfo() progressDialog == null || (progressDialog != null && !progressDialog.isShowing())");
        }

    }

    /**
     * Same flow as checkIfApplicationGotGpsInfo for the callback-based lookup: it stops the
     * location callback instead of the listener and shows the services message when no coordinates
     * arrived.
     */
    public void checkIfApplicationGotInfoFromLocationServices() {

        checkIfApplicationGotInfoFromLocationServicesRunnable = null;

        if (progressDialog != null && progressDialog.isShowing()) {

            if(locationProvider!=null) {
                locationProvider.stopLocationCallback();
            }

            Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() - before setting own location (only coordinates)");

            // set main coordinates
            if (receivedCoordinates != null && getSettingsFragment() != null) {
                Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() - calling setOwnLocation (only coordinates)");
                getSettingsFragment().setOwnLocation(receivedCoordinates, null);
            }
            // if by some means we didnt get location correctly, finish with error
            else {
                dismissProgressDialog();
                Log.d(TAG, "in checkIfApplicationGotInfoFromLocationServices => settingsFragment=" + settingsFragment);

                if (settingsFragment != null) {
                    Log.d(TAG, "in checkIfApplicationGotInfoFromLocationServices => calling setBackLocationPref()");
                    settingsFragment.setBackLocationPref();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.google_services_timeout_title)
                        .setMessage(getApplicationContext().getResources().getString(R.string.google_services_timeout_message))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }

        else {
            Log.d(TAG, "checkIfApplicationGotInfoFromLocationServices() progressDialog == null || (progressDialog != null && !progressDialog.isShowing())");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //treat the request for permissions results
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS:
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION: {

                // All six notification request codes share this block; the preferences are looked
                // up first because both the granted and the denied path may touch several of them.
                SwitchPreferenceCompat pref1 = (SwitchPreferenceCompat)settingsFragment.findPreference(MENINY_NOTIFICATIONS);
                SwitchPreferenceCompat pref2 = (SwitchPreferenceCompat)settingsFragment.findPreference(NARODENINY_NOTIFICATIONS);
                SwitchPreferenceCompat pref3 = (SwitchPreferenceCompat)settingsFragment.findPreference(SOLSTICE_EQUINOX);
                SwitchPreferenceCompat pref4 = (SwitchPreferenceCompat)settingsFragment.findPreference(SUMMER_TIME);
                ListPreference pref5 = (ListPreference)settingsFragment.findPreference(MISSED_EVENTS);


                ListPreference pref6 = (ListPreference)settingsFragment.findPreference(CALENDAR_FOR_NOTIFICATION);
                // listIsEmpty is true when the calendar list offers no real choice: an empty list,
                // or a single value equal to KalendarDataLanguageSpecific.getAppUri(). Two or more
                // values, or one other value, give false.
                boolean listIsEmpty = false;
                if(pref6.getEntryValues().length == 0 || (pref6.getEntryValues().length == 1 &&
                        KalendarDataLanguageSpecific.getAppUri().equals(pref6.getEntryValues()[0]))) {
                    listIsEmpty = true;
                }


                // Granted: turning on any other notification setting also sets MISSED_EVENTS to
                // one day, replacing the none that activateAllPostNotificationRelatedSettings
                // stored while the permission was missing; a request that came from MISSED_EVENTS
                // keeps the value the user picked. The calendar summary is rewritten without the
                // warning when this installation is the selected one.
                if ((grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {

                    if(pref5!=null && requestCode!=PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS) {
                        pref5.setValue(MISSED_EVENTS_1_DAY);
                        pref5.setSummary(pref5.getEntry() +
                                getResources().getString(R.string.missed_events_time_period_label_explanation));
                    }

                    if(pref6!=null && requestCode!=PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION &&
                            !listIsEmpty && KalendarDataLanguageSpecific.getAppUri().equals(pref6.getValue())) {
                        pref6.setSummary(getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + pref6.getEntry());
                    }

                    // Returns instead of breaking, so the denial handling below is skipped.
                    return;
                }

                // Denied: only the setting whose code made the request is turned back off. Each
                // setChecked or setValue persists and fires onSharedPreferenceChanged again, and
                // with off or none that handler asks for nothing.
                switch (requestCode) {
                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS:

                        pref1.setChecked(false);
                        break;

                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS:

                        pref2.setChecked(false);
                        break;

                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX:

                        pref3.setChecked(false);
                        break;

                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME:

                        pref4.setChecked(false);
                        break;

                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS:

                        pref5.setValue(MISSED_EVENTS_NONE);
                        pref5.setSummary(pref5.getEntry() +
                                getResources().getString(R.string.missed_events_time_period_label_explanation));
                        break;

                    case PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION:

                        // For the calendar list nothing is switched off; its summary gains the
                        // warning when this installation stays the one selected, and is left
                        // unchanged when the list offers no real choice.
                        if(!listIsEmpty) {
                            String newSummary = getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary)
                                    + " " + pref6.getEntry();

                            // append the warning when this installation should send the notifications
                            if (KalendarDataLanguageSpecific.getAppUri().equals(pref6.getValue())) {
                                newSummary = newSummary + " " + getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary_warning);
                            }
                            pref6.setSummary(newSummary);
                        }

                        break;
                }
                break;
            }

            case PERMISSIONS_REQUEST_LOCATION: {

                Log.i(TAG, "in onRequestPermissionsResult(): case PERMISSIONS_REQUEST_LOCATION:");

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {
                    Log.i(TAG, "in onRequestPermissionsResult(): PERMISSION_GRANTED");

                    // Granted: the lookup that initiateGettingOfOwnLocation could not start begins
                    // now with the provider it created.
                    locationProvider.getAndStoreCurrentLocation(getApplicationContext());
                }
                else {

                    Log.i(TAG, "in onRequestPermissionsResult(): not PERMISSION_GRANTED");

                    // Denied, or the request was cancelled and grantResults is empty: the list
                    // goes back to the last confirmed value and the user is told why.
                    settingsFragment.setBackLocationPref();


                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.access_to_location_denied_title)
                            .setMessage(getApplicationContext().getResources().getString(R.string.access_to_location_denied_message))
                            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                }
                break;
            }
        }

    }

    private void selectAccount() {
        //check if we have one or many accounts configured on this device
        AccountManager am = AccountManager.get(getApplicationContext());
        Account[] accounts = am.getAccounts();

        SwitchPreferenceCompat pref2 = (SwitchPreferenceCompat)settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
        // The plain "on" summary is restored before any choice, so an account name shown from an
        // earlier selection disappears until a new one is confirmed.
        pref2.setSummaryOn(R.string.calendar_synchronization_summary_on);

        switch (accounts.length) {
            // With zero accounts the switch is turned off first; that change fires
            // onSharedPreferenceChanged, whose CALENDAR_SYNCHRONIZATION branch then only notifies
            // MainActivity. After adding an account the user turns the switch on again, which runs
            // this method once more.
            case 0:

                // create new account - ask user for confirmation
                pref2.setChecked(false);
                showCreateAccountDialog();
                break;

            default:

                // select the account you want to use - ask user for selection
                showSelectAccountDialog(accounts);
                break;
        }

    }

    private void showSelectAccountDialog(Account[] accounts) {
        // One-element array so the lambdas can write the choice; it starts at 0 to match the first
        // button, which is checked before the change listener is attached.
        final int[] selectedItem = {0}; // where to put the data

        final String[] items = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            items[i] = accounts[i].name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();

        final View view = factory.inflate(R.layout.select_account_dialog, null);

        builder.setView(view);

        TextView text2 = view.findViewById(R.id.dialog_text_2);
        // With a single account the text asks for confirmation instead of a choice.
        text2.setText(accounts.length==1 ? R.string.select_account_dialog_text_confirm :
                R.string.select_account_dialog_text_select);

        RadioGroup radioGroup = view.findViewById(R.id.radio_group);

        for(int i=0; i < items.length; i++) {

            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(items[i]);
            // Each button's id is its index into items, so the checked id the listener stores
            // indexes items directly. Example: accounts A, B, C and a tap on B give id 1 and
            // items[1] is B.
            radioButton.setId(i);
            radioGroup.addView(radioButton);

            if(i==0) {
                radioButton.toggle();
            }
        }

        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> selectedItem[0] = i);

        builder = builder.setTitle(R.string.create_or_select_account_dialog_title)
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                    // Stores the chosen name with commit, shows it in brackets after the "on"
                    // summary, then lets MainActivity refresh its calendar data.
                    String selectedAccountName = items[selectedItem[0]];

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString(SYNCHRONIZATION_ACCOUNT, selectedAccountName);
                    editor.commit();

                    SwitchPreferenceCompat pref2 = (SwitchPreferenceCompat)settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
                    pref2.setSummaryOn(getApplicationContext().getString(R.string.calendar_synchronization_summary_on) + " [" + selectedAccountName + "]");

                    settingsFragment.notifyCalendarDataSetChanged();
                })
                .setNegativeButton(R.string.select_account_dialog_negative_button_text, (dialog, which) -> {

                    // neselected anything, leave as it was
                    SwitchPreferenceCompat pref2 = (SwitchPreferenceCompat)settingsFragment.findPreference(CALENDAR_SYNCHRONIZATION);
                    // Cancelling unchecks the switch; that change fires onSharedPreferenceChanged,
                    // which takes the off path of executeCalendarSynchronization.
                    pref2.setChecked(false);

                    dialog.dismiss();
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Neither the back key nor an outside touch closes this dialog, so OK is the only way out; it
     * opens the system add-account screen with request code 0, which onActivityResult does not
     * handle.
     */
    private void showCreateAccountDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.create_or_select_account_dialog_title)
                .setMessage(R.string.create_account_dialog_text)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                        startActivityForResult(intent, 0);

                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Owns the preference screen. activity is set in onCreatePreferences and cleared in onDestroy;
     * code that may run later, such as the calendar-list callback and tryToFindAddress, checks it
     * before use.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

            SettingsActivity activity;
        Bundle savedInstanceState = null;

        /**
         * Unbinds the shared static connector and clears it, so the next onCreatePreferences binds
         * a fresh one.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            if(connector!=null) {

                connector.doUnbindServices();
                connector = null;
            }

            activity = null;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            this.savedInstanceState = savedInstanceState;

            activity = (SettingsActivity)getActivity();

            Context context = activity.getApplicationContext();

            // Applied before inflation; a CALENDAR_STYLE change recreates the activity so this
            // runs again with the new style.
            activity.setTheme(ProUtils.getApplicationTheme(activity.getApplicationContext()));

            // without the notification permission switch off all notification related settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (AppUtils.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {

                    // Done before inflation: apply() updates the in-memory preferences at once, so
                    // the inflated switches and the missed-events list already read the off
                    // values.
                    activateAllPostNotificationRelatedSettings(context, false);
                }
            }

            // ******** INFLATE PREFRENCES

            if (ProUtils.isVersionPro(activity.getApplicationContext()))
                setPreferencesFromResource(R.xml.app_preferences_pro_v26, rootKey);
            else
                setPreferencesFromResource(R.xml.app_preferences, rootKey);

            if (ProUtils.isVersionPro(activity.getApplicationContext())) {
                Preference prefNotifications = findPreference(NOTIFICATIONS_SETTINGS);
                // Pro only: the notifications entry opens the system settings of the
                // events_notification_channel channel of this package.
                prefNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // When the manufacturer reports xiaomi, a different intent action is used
                        // that carries only the package, and the channel intent below is not
                        // started.
                        if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                            startActivity(intent);
                            return true;
                        }

                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "events_notification_channel");
                        startActivity(intent);

                        return true;
                    }
                });
            }

            ListPreference locationPref = (ListPreference)findPreference(SUNRISE_SUNSET_LOCATION);

            Preference ownLocationPref = findPreference(GET_OWN_LOCATION);

            // ak podla starej lastValidLocation standard a novej pref.getValue je own tak resetuj device location na standard
            String lastValidLocation = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_STANDARD);
            // Same resync as onRestart: if the last successful lookup was standard but the list
            // holds another value, the list is forced to standard. Whatever the list then shows
            // becomes prefLocationOldValue, the value setBackLocationPref restores after a failed
            // lookup.
            if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(lastValidLocation) &&
                    !SUNRISE_SUNSET_LOCATION_STANDARD.equals(locationPref.getValue())) {
                locationPref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);

                prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;

                Log.d(TAG, "in onCreate => resetting prefLocationOldValue back to SUNRISE_SUNSET_LOCATION_STANDARD");
            }
            else {
                prefLocationOldValue = locationPref.getValue();
                Log.d(TAG, "in onCreate => setting prefLocationOldValue="+prefLocationOldValue);
            }


            // Standard gets the default label with its explanation and a disabled hint on the
            // update entry; own gets the stored coordinates in parentheses, plus the stored
            // address on a second line when one exists.
            if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(locationPref.getValue())) {

                locationPref.setSummary(getDefaultLocationWithExplanation(locationPref.getEntry()));

                ownLocationPref.setSummary(getResources().getString(R.string.get_own_location_disabled_summary));
            }
            else {

                MyCoordinates coordinates = LocationProvider.getStoredCoordinatesFromSharedPreferences(context);
                String address = LocationProvider.getStoredLocationAddressFromSharedPreferences(context);

                if(address!=null) {
                    locationPref.setSummary(locationPref.getEntry()+" ("+coordinates+")"+"\n"+ getResources().getString(R.string.sunrise_sunset_location_own_address) + ":" + address);
                }
                else {
                    locationPref.setSummary(locationPref.getEntry()+" ("+coordinates+")");
                }

                ownLocationPref.setSummary(getResources().getString(R.string.get_own_location_enabled_summary));
            }

            ListPreference newEventAlarm = (ListPreference)findPreference(NEW_EVENT_ALARM);

            // Any value other than NEW_EVENT_DEFAULT_WITHOUT_ALARM gets the with-alarm
            // explanation; onSharedPreferenceChanged repeats this on every change.
            if(NEW_EVENT_DEFAULT_WITHOUT_ALARM.equals(newEventAlarm.getValue()))
                newEventAlarm.setSummary(newEventAlarm.getEntry()+
                        "\n\n"+getString(R.string.new_event_default_without_alarm_explanation));
            else
                newEventAlarm.setSummary(newEventAlarm.getEntry()+
                        "\n\n"+getString(R.string.new_event_default_with_alarm_explanation));


            // Comes after the location resync because it reads the list value to decide whether
            // the update entry is enabled.
            enableOrDisableLocationMenuItems(getPreferenceScreen().getSharedPreferences());

            ListPreference calendarStyle = (ListPreference)findPreference(CALENDAR_STYLE);
            calendarStyle.setSummary(calendarStyle.getEntry());

            if (ProUtils.isVersionPro(activity.getApplicationContext())) {
                ListPreference dailyWidgetStyle = (ListPreference)findPreference(DAILY_WIDGET_STYLE);
                dailyWidgetStyle.setSummary(dailyWidgetStyle.getEntry());
            }

            ListPreference prefNotifications = (ListPreference)findPreference(MISSED_EVENTS);
            prefNotifications.setSummary(prefNotifications.getEntry() +
                    getResources().getString(R.string.missed_events_time_period_label_explanation));


            // Bound with the application context; waitForBoundServicesAndMainCalendarInfo is
            // called off the UI thread, and the list is filled afterwards through runOnUiThread.
            connector = new MessengerServiceConnector(activity.getApplicationContext(), true);
            connector.doBindServices();
            // onDestroy may clear both fields while the thread below still waits
            final MessengerServiceConnector waitingConnector = connector;
            final SettingsActivity waitingActivity = activity;

            // wait for the bound services in the background, then fill the calendar list on the UI thread
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    waitingConnector.waitForBoundServicesAndMainCalendarInfo();

                    waitingActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            // the screen was left meanwhile
                            if (activity == null)
                                return;

                            // onDestroy runs on the UI thread and clears activity and connector
                            // together, so once the activity check above passes, the static
                            // connector used below is still set.
                            ListPreference prefEvent = (ListPreference) findPreference(SettingsActivity.CALENDAR_FOR_NOTIFICATION);

                            ArrayList<CharSequence> listOfOtherInstalationsLabels = new ArrayList<CharSequence>();
                            ArrayList<CharSequence> listOfOtherInstalationsValues = new ArrayList<CharSequence>();

                            // first fill in - keep in the original order
                            int[] calendarsUsingSharedPreferences =
                                    KalendarDataLanguageSpecific.getMainCalendarMenuOrder();

                            // Entries follow getMainCalendarMenuOrder and include only
                            // installations whose service field on the connector is non-null.
                            // Example: order SK, CZ, PL with only SK and PL bound yields the SK
                            // and PL labels with values sk.obdelio.app.kalendarsk and
                            // sk.obdelio.app.kalendarpl.
                            for (int kalendar : calendarsUsingSharedPreferences) {

                                // add only the installations whose service is available
                                switch (kalendar) {
                                    case KalendarDataLanguageSpecific.SK: {
                                        if (connector.mServiceSK != null) {
                                            listOfOtherInstalationsLabels.add(getResources().getString(R.string.kalendar_sk));
                                            listOfOtherInstalationsValues.add("sk.obdelio.app.kalendarsk");
                                        }
                                        break;
                                    }
                                    case KalendarDataLanguageSpecific.CZ: {
                                        if (connector.mServiceCZ != null) {
                                            listOfOtherInstalationsLabels.add(getResources().getString(R.string.kalendar_cz));
                                            listOfOtherInstalationsValues.add("sk.obdelio.app.kalendarcz");
                                        }
                                        break;
                                    }
                                    case KalendarDataLanguageSpecific.PL: {
                                        if (connector.mServicePL != null) {
                                            listOfOtherInstalationsLabels.add(getResources().getString(R.string.kalendar_pl));
                                            listOfOtherInstalationsValues.add("sk.obdelio.app.kalendarpl");
                                        }
                                        break;
                                    }
                                } // switch
                            } // for

                            CharSequence[] entriesCS = listOfOtherInstalationsLabels.toArray(new CharSequence[listOfOtherInstalationsLabels.size()]);
                            CharSequence[] entryValuesCS = listOfOtherInstalationsValues.toArray(new CharSequence[listOfOtherInstalationsValues.size()]);

                            prefEvent.setEntries(entriesCS);
                            prefEvent.setEntryValues(entryValuesCS);

                            // Enabled only when there is a real choice, the same test as
                            // listIsEmpty in onRequestPermissionsResult.
                            if (entryValuesCS.length != 0 && !(entryValuesCS.length == 1 &&
                                    KalendarDataLanguageSpecific.getAppUri().equals(entryValuesCS[0]))) {

                                prefEvent.setEnabled(true);

                                // without a stored main calendar this installation becomes the main one
                                String mainCalendarContentProviderIdentifier = connector.getMainCalendar();
                                if (mainCalendarContentProviderIdentifier == null) {
                                    mainCalendarContentProviderIdentifier = KalendarDataLanguageSpecific.getAppUri();
                                    connector.setMainCalendar(mainCalendarContentProviderIdentifier);
                                }

                                // select the entry of the main calendar
                                int i = 0;
                                // Index of the stored main calendar among the values, 0 when it is
                                // not in the list. Example: values kalendarsk, kalendarpl and main
                                // kalendarpl give index 1.
                                int valueIndex = 0; // default to 0 index
                                for (CharSequence entryValue : prefEvent.getEntryValues()) {

                                    if (entryValue.equals(mainCalendarContentProviderIdentifier)) {

                                        valueIndex = i;
                                        break;
                                    }

                                    i++;
                                } // for

                                // setValueIndex persists the value; if the listener registered in
                                // onResume is active and the value changed, the
                                // CALENDAR_FOR_NOTIFICATION handler stores it through
                                // setMainCalendar and may ask for the notification permission.
                                prefEvent.setValueIndex(valueIndex);

                                String newSummary = getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + entriesCS[valueIndex];

                                // append the warning when notifications are not allowed
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                        AppUtils.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {

                                    // The warning is added only when the selected entry is this
                                    // installation.
                                    if (KalendarDataLanguageSpecific.getAppUri().equals(entryValuesCS[valueIndex])) {
                                        newSummary = newSummary + " " + getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary_warning);
                                    }
                                }

                                prefEvent.setSummary(newSummary);
                            }
                            else {

                                // No other installation is bound: the list is disabled and this
                                // installation is stored as the main calendar.
                                prefEvent.setEnabled(false);
                                prefEvent.setSummary(getResources().getString(
                                        R.string.other_calendar_not_found));

                                connector.setMainCalendar(KalendarDataLanguageSpecific.getAppUri());
                            }
                        }
                    });
                } // public void run() {
            });
            thread.start();

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();

            //Register preference change listener
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            //Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {

            // GetOwnLocationDialogPreference needs its own dialog fragment; the target fragment
            // lets that dialog reach this fragment, and the tag is the one
            // PreferenceFragmentCompat uses for its preference dialogs.
            if (preference instanceof GetOwnLocationDialogPreference) {
                final DialogFragment f = GetOwnLocationDialogPreference.GetOwnLocationPreferenceDialogFragmentCompat.newInstance(preference.getKey());

                f.setTargetFragment(this, 0);
                f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragmentCompat.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }

        }

        /**
         * Restores the last confirmed choice into the list. setValue persists it, so when the
         * stored value really changes and the listener is registered, onSharedPreferenceChanged
         * runs for SUNRISE_SUNSET_LOCATION; e.g. a failed switch from standard to own restores
         * standard and reruns setStandardLocation.
         */
        public void setBackLocationPref() {

            Log.d(TAG, "in setBackLocationPref => setting back location: "+prefLocationOldValue);

            ListPreference prefLocation = (ListPreference)findPreference(SettingsActivity.SUNRISE_SUNSET_LOCATION);
            prefLocation.setValue(prefLocationOldValue);
        }

        /**
         * Does nothing below API 33 or when the permission is already granted. When
         * shouldShowRequestPermissionRationale is true the untitled first warning is shown,
         * otherwise the titled second one; either way the request is sent only after the user taps
         * the button, carrying the code onRequestPermissionsResult uses to undo the right setting.
         */
        private void askUserForPostNotificationsPermissionIfNecessary(int permissionRequestPostNotification) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (AppUtils.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                        showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededFirstWarningInSettingsActivity),
                                null, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                                permissionRequestPostNotification);

                                    }
                                });
                    } else {
                        showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededSecondWarningInSettingsActivity),
                                activity.getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededSecondWarningInSettingsActivityTitle),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                                permissionRequestPostNotification);

                                    }
                                });
                    }
                }
            }
        }

        /**
         * Single-button notice whose button runs listener; a null title leaves the dialog
         * untitled.
         */
        private void showPermissionIsNeeded(String permissionRequiredText, String title, DialogInterface.OnClickListener listener) {

            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(permissionRequiredText)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.understand), listener)
                    .create();

            if(title!=null)
                alertDialog.setTitle(title);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        /**
         * Both branches request read and write calendar access with the same code and differ only
         * in the message text.
         */
        private void askUserForCalendarAccess() {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_CALENDAR)) {
                showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededFirstWarningInSettingsActivity),
                        activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivityTitle),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ActivityCompat.requestPermissions(activity,
                                        new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR},
                                        PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION);

                            }
                        });
            } else {
                showPermissionIsNeeded(activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivity),
                        activity.getApplicationContext().getResources().getString(R.string.calendarAccessPermissionNeededSecondWarningInSettingsActivityTitle),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ActivityCompat.requestPermissions(activity,
                                        new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR},
                                        PERMISSIONS_REQUEST_CALENDAR_ACCESS_SETTINGS_ACTIVITY_CALENDAR_SYNCHRONIZATION);

                            }
                        });
            }
        }

        /**
         * Reads the value the switch has already stored: on starts account selection, off only
         * refreshes MainActivity's calendar data.
         */
        private void executeCalendarSynchronization() {

            if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(CALENDAR_SYNCHRONIZATION,false))
                activity.selectAccount();
            else
                notifyCalendarDataSetChanged();

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            // Every branch below tests the key on its own, so only the handlers for that key run;
            // several branches write preferences themselves, which calls this method again with
            // the new value.
            Log.d(TAG, "onSharedPreferenceChanged()");

            if (key.equals(NEW_EVENT_ALARM)) {
                ListPreference newEventAlarm = (ListPreference)findPreference(NEW_EVENT_ALARM);

                if(NEW_EVENT_DEFAULT_WITHOUT_ALARM.equals(newEventAlarm.getValue()))
                    newEventAlarm.setSummary(newEventAlarm.getEntry()+
                            "\n\n"+getString(R.string.new_event_default_without_alarm_explanation));
                else
                    newEventAlarm.setSummary(newEventAlarm.getEntry()+
                            "\n\n"+getString(R.string.new_event_default_with_alarm_explanation));
            }


            if (key.equals(NARODENINY_NOTIFICATIONS) || key.equals(MENINY_NOTIFICATIONS)) {

                // Runs whether the switch went on or off, ahead of any prompt; the permission is
                // asked only when it went on, and the default true applies only when the key is
                // absent.
                DailyTasksUtils.createBirthdayNamedayNotificationConditionally(activity, true);

                boolean enabled = sharedPreferences.getBoolean(key, true);

                if(enabled) {
                    if (key.equals(NARODENINY_NOTIFICATIONS)) {
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_NARODENINY_NOTIFICATIONS);
                    }

                    if (key.equals(MENINY_NOTIFICATIONS)) {
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MENINY_NOTIFICATIONS);
                    }
                }
            }

            if (key.equals(MENINY_POUZI_PREZYVKY) || key.equals(MENINY_IGNORUJ_DIAKRITIKU)) {

                // Sets ContactsListFragment's static change flag for the contact list to pick up
                // and asks WidgetUpdater to update the widgets.
                ContactsListFragment.contactListSelectionCriteriaChanged = true;

                WidgetUpdater.updateWidgets(activity.getApplicationContext(),
                        2,
                        null, DateUtils.SECOND_IN_MILLIS * 3);
            }

            // ked pouzivatel sa snazil menit theme
            if (key.equals(CALENDAR_STYLE)) {

                // The chosen style is remembered under a separate key for basic and for pro, with
                // standard when absent, before recreate() rebuilds the activity with it.
                if(!ProUtils.isVersionPro(getContext())) {

                    // save as last selected - to be able to restore it when needed

                    AppUtils.savePreference(getContext(), CALENDAR_STYLE_BASIC_LAST_SELECTED, sharedPreferences.getString(CALENDAR_STYLE, "standard"));
                }
                else {

                    // save as last selected - to be able to restore it when needed

                    AppUtils.savePreference(getContext(), CALENDAR_STYLE_PRO_LAST_SELECTED, sharedPreferences.getString(CALENDAR_STYLE, "standard"));
                }

                // recreate() destroys this activity, so onDestroy runs and cancels any location
                // lookup in progress.
                activity.recreate();
            }


            if (key.equals(DAILY_WIDGET_STYLE)) {

                // The summary shows the chosen widget style before the widgets are asked to
                // update.
                ListPreference dailyWidgetStyle = (ListPreference)findPreference(DAILY_WIDGET_STYLE);
                dailyWidgetStyle.setSummary(dailyWidgetStyle.getEntry());

                WidgetUpdater.updateWidgets(activity.getApplicationContext(), 1, null, DateUtils.SECOND_IN_MILLIS*3);
            }


            if (key.equals(SHOW_SUNRISE_SUNSET)) {
                enableOrDisableLocationMenuItems(sharedPreferences);
            }



            if (key.equals(SUNRISE_SUNSET_LOCATION)) {

                ListPreference pref = (ListPreference)findPreference(SUNRISE_SUNSET_LOCATION);

                Log.d(TAG, "in onSharedPreferenceChanged() key:" + key + " pref.getValue(): " + pref.getValue());
                // Standard switches straight to the default location; any other value starts a
                // lookup, and the list keeps that value only if the lookup ends in setOwnLocation,
                // otherwise setBackLocationPref restores prefLocationOldValue.
                if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue())) {

                    Log.d(TAG, "onSharedPreferenceChanged() key.equals(SUNRISE_SUNSET_LOCATION), SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue())");

                    setStandardLocation();
                }
                else {
                    Log.d(TAG, "onSharedPreferenceChanged() key.equals(SUNRISE_SUNSET_LOCATION)");
                    initiateGettingOfOwnLocation();
                }
            }




            // spustil som nastavenie GET_OWN_LOCATION zo Settings
            if (key.equals(GET_OWN_LOCATION)) {

                Log.i(TAG, "GET_OWN_LOCATION selected");

                Preference pref = findPreference(GET_OWN_LOCATION);

                SharedPreferences sp = pref.getSharedPreferences();
                boolean get_own_location = sp.getBoolean(GET_OWN_LOCATION, false);

                // Works as a one-shot trigger: once the lookup is started the flag is committed
                // back to false, which fires this method again with false and does nothing.
                if(get_own_location) {

                    Log.i(TAG, "calling initiateGettingOfOwnLocation()");

                    initiateGettingOfOwnLocation();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(GET_OWN_LOCATION, false);
                    editor.commit();
                }

            }

            if (key.equals(MISSED_EVENTS)) {

                ListPreference pref = (ListPreference)findPreference(key);

                pref.setSummary(pref.getEntry() +
                        getResources().getString(R.string.missed_events_time_period_label_explanation));

                // A missing value counts as one day; only none skips the permission prompt.
                String value = pref.getSharedPreferences().getString(MISSED_EVENTS, MISSED_EVENTS_1_DAY);

                if(!value.equals(MISSED_EVENTS_NONE))
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_MISSED_EVENTS);
            }



            /*
            solstice_equinox
             */
            if (key.equals(SOLSTICE_EQUINOX)) {

                // Only switching on asks for the permission; switching off needs none. Summer time
                // below follows the same rule.
                boolean enabled = sharedPreferences.getBoolean(key, true);

                if(enabled) {
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SOLSTICE_EQUINOX);
                }
            }

            /*
            summer_time
             */
            if (key.equals(SUMMER_TIME)) {

                boolean enabled = sharedPreferences.getBoolean(key, true);

                if(enabled) {
                    askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_SUMMER_TIME);
                }
            }


        /*
        calendar_for_notification
         */
            if (key.equals(CALENDAR_FOR_NOTIFICATION)) {

                // The summary names the chosen installation. Choosing this installation asks for
                // the notification permission, except the first time, which
                // SETTINGS_ACTIVITY_FIRST_TIME_STARTED marks and which is then cleared with
                // commit.
                ListPreference pref = (ListPreference)findPreference(key);

                pref.setSummary(getResources().getString(R.string.paralelna_instalacia_posielat_upozornenie_summary) + " " + pref.getEntry());

                if(KalendarDataLanguageSpecific.getAppUri().equals(pref.getValue())) {

                    boolean settingsActivityFirstTimeStarted = sharedPreferences.getBoolean(SETTINGS_ACTIVITY_FIRST_TIME_STARTED, true);
                    if(!settingsActivityFirstTimeStarted) {
                        askUserForPostNotificationsPermissionIfNecessary(PERMISSIONS_REQUEST_POST_NOTIFICATIONS_SETTINGS_ACTIVITY_CALENDAR_FOR_NOTIFICATION);
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(SETTINGS_ACTIVITY_FIRST_TIME_STARTED, false);
                    editor.commit();


                }

                // Every change, whichever installation is chosen, is stored through the static
                // connector, reached here through the activity reference.
                activity.connector.setMainCalendar(pref.getValue());
            }

            if (key.equals(WEEK_NUMBERING)) {
                notifyCalendarDataSetChanged();
            }

            if (key.equals(SHOW_VACATION)) {
                notifyCalendarDataSetChanged();
            }

            if (key.equals(CALENDAR_SYNCHRONIZATION)) {
                executeCalendarSynchronization();
            }
        }

        private void notifyCalendarDataSetChanged() {

            // runOnUiThread runs the call at once when already on the UI thread, as in the
            // listener callbacks, and posts it otherwise.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.notifyCalendarDataSetChanged();
                }
            });
        }

        /**
         * Sunrise/sunset off disables both entries; on enables the location list, and the update
         * entry only when the list is not standard. Example: shown on and value own enables both.
         */
        private void enableOrDisableLocationMenuItems(SharedPreferences sp) {

            boolean showSunriseSunset = sp.getBoolean(SHOW_SUNRISE_SUNSET, false);

            Preference locationPref = findPreference(SUNRISE_SUNSET_LOCATION);
            Preference ownLocationPref = findPreference(GET_OWN_LOCATION);

            if(showSunriseSunset) {
                locationPref.setEnabled(true);

                ListPreference pref = (ListPreference)findPreference(SUNRISE_SUNSET_LOCATION);
                if(SUNRISE_SUNSET_LOCATION_STANDARD.equals(pref.getValue()))
                    ownLocationPref.setEnabled(false);
                else
                    ownLocationPref.setEnabled(true);

            }
            else {
                locationPref.setEnabled(false);
                ownLocationPref.setEnabled(false);
            }

        }

        private void initiateGettingOfOwnLocation() {

            Log.i(TAG, "in initiateGettingOfOwnLocation()");

            // A new LocationProvider is created on every call and stored on the activity, where
            // onActivityResult, onRequestPermissionsResult and onDestroy use it.
            activity.locationProvider = new LocationProvider(activity);

            // Only fine location is checked; when it is missing, both rationale branches send the
            // same coarse and fine request with PERMISSIONS_REQUEST_LOCATION, and the lookup
            // continues in onRequestPermissionsResult.
            if (AppUtils.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // ak zakazal opravnenia
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // Ask for the permission
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION);

                }

                // ak este neboli nastavene opravnenia
                else {
                    Log.i(TAG, "in initiateGettingOfOwnLocation(): NOT shouldShowRequestPermissionRationale");

                    // Ask for the permission
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION);
                }

            }
            else {
                Log.i(TAG, "in initiateGettingOfOwnLocation(): NOT checkSelfPermission");
                activity.locationProvider.getAndStoreCurrentLocation(activity.getApplicationContext());
            }

            Log.i(TAG, "in initiateGettingOfOwnLocation(): END");
        }


        public void setStandardLocation() {

            Log.i(TAG, "updateStandardLocationUI called");

            // Order: record standard as the last valid location and in the list, disable the
            // update entry, then store the default coordinates.
            setDefaultLocationInPreferences();

            enableUpdateLocationOptionInPreferences(false);

            LocationProvider.storeCoordinatesToSharedPreferences(activity.getApplicationContext(), LocationProvider.getDefaultLocation());
        }

        private void setDefaultLocationInPreferences() {

            Log.d(TAG, "in setDefaultLocationInPreferences => pref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD); " +
                    "prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    this.activity.getApplicationContext()).edit();
            // LAST_VALID_LOCATION is committed first so the resync in onRestart and
            // onCreatePreferences sees standard; when called from the SUNRISE_SUNSET_LOCATION
            // handler the list already holds standard, so setting it again changes nothing and
            // does not fire the listener.
            editor.putString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_STANDARD);
            editor.commit();

            ListPreference pref = (ListPreference)findPreference(SUNRISE_SUNSET_LOCATION);

            pref.setValue(SUNRISE_SUNSET_LOCATION_STANDARD);

            prefLocationOldValue = SUNRISE_SUNSET_LOCATION_STANDARD;

            Log.d(TAG, "in setDefaultLocationInPreferences => " +
                    "setting prefLocationOldValue=" + prefLocationOldValue);


            pref.setSummary(getDefaultLocationWithExplanation(pref.getEntry()));
        }



        /**
         * Adds the permissions hint when fine location has not been granted. Example: with
         * permission the result is label plus explanation; without it, label, explanation, a space
         * and the hint.
         */
        private String getDefaultLocationWithExplanation(CharSequence label) {

            boolean permissionGranted = AppUtils.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if(permissionGranted) {
                return label+getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation);
            }
            else {
                return label+getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation) +
                        " " +
                        getResources().getString(R.string.sunrise_sunset_location_standard_label_explanation_permissions);
            }
        }

        public void tryToFindAddress(Location location) {

            Log.i(TAG, "tryToFindAddress called, location="+location);

            // Ignored once the fragment is destroyed, since activity is null then.
            if(activity==null)
                return;

            final MyCoordinates coordinates = new MyCoordinates(location);

            // Stored before the address step so the delayed checks can finish the lookup with
            // these coordinates if no address result reaches setOwnLocation.
            receivedCoordinates = coordinates;

            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            // An address is requested only with a connected network and an available Geocoder;
            // otherwise setOwnLocation gets coordinates only.
            if (isConnected && Geocoder.isPresent()) {

                activity.locationProvider.getLocationAddress(location, new LocationProvider.OnGeocoderFinishedListener() {

                    @Override
                    public void onFinished(List<Address> locationAddress) {

                            Log.d(TAG, "tryToFindAddress() - before setting own location (coordinates & address)");

                            setOwnLocation(coordinates, locationAddress);
                    }
                });
            }

            else {

                Log.d(TAG, "tryToFindAddress() - before setting own location (only coordinates)");

                setOwnLocation(coordinates, null);
            }
        }

        private void setOwnLocation(MyCoordinates coordinates, List<Address> locationAddress) {

            // Finishes a successful lookup; the pending checks are removed first so they cannot
            // revert it or report an error afterwards.
            Handler mainHandler = LocationProvider.mainHandler;
            if(checkIfApplicationGotGpsInfoRunnable!=null)
                mainHandler.removeCallbacks(checkIfApplicationGotGpsInfoRunnable);
            if(checkIfApplicationGotInfoFromLocationServicesRunnable!=null)
                mainHandler.removeCallbacks(checkIfApplicationGotInfoFromLocationServicesRunnable);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    activity.getApplicationContext()).edit();
            // LAST_VALID_LOCATION and prefLocationOldValue both become own, so later resyncs and
            // setBackLocationPref keep own.
            editor.putString(LAST_VALID_LOCATION, SUNRISE_SUNSET_LOCATION_OWN);
            editor.commit();

            ListPreference pref = (ListPreference)findPreference(SUNRISE_SUNSET_LOCATION);

            prefLocationOldValue = SUNRISE_SUNSET_LOCATION_OWN;
            Log.d(TAG, "in setOwnLocation => setting prefLocationOldValue="+prefLocationOldValue);

            enableUpdateLocationOptionInPreferences(true);


            LocationProvider.storeCoordinatesToSharedPreferences(activity.getApplicationContext(), coordinates);

            if(locationAddress!=null&& locationAddress.size()!=0) {

                StringBuilder sb = new StringBuilder();
                int endLen = locationAddress.get(0).getMaxAddressLineIndex();
                for(int i = 0; i<=endLen; i++) {
                    String addressLine = locationAddress.get(0).getAddressLine(i);

                    sb.append("\n");
                    sb.append(addressLine);
                }

                LocationProvider.storeOwnLocationAddressToSharedPreferences(activity.getApplicationContext(), sb.toString());

                pref.setSummary(pref.getEntry()+" ("+coordinates+")"+"\n"+ getResources().getString(R.string.sunrise_sunset_location_own_address) + ":" + sb.toString());
            }
            else {

                LocationProvider.storeOwnLocationAddressToSharedPreferences(activity.getApplicationContext(), null);

                pref.setSummary(pref.getEntry()+" ("+coordinates+")");
            }

            // Dismissing the dialog last is what tells the delayed checks that the lookup is
            // finished.
            activity.dismissProgressDialog();
        }

        /**
         * Summary text and enabled state of the update entry always change together.
         */
        private void enableUpdateLocationOptionInPreferences(boolean enable) {

            Preference pref = findPreference(GET_OWN_LOCATION);

            if(enable) {

                pref.setSummary(getResources().getString(R.string.get_own_location_enabled_summary));
            }
            else {

                pref.setSummary(getResources().getString(R.string.get_own_location_disabled_summary));
            }

            pref.setEnabled(enable);
        }
    }

    /**
     * Does nothing below API 33. true turns all four notification switches on and missed events to
     * one day; false turns them off and missed events to none. apply() writes in the background
     * but updates the in-memory values at once.
     */
    public static void activateAllPostNotificationRelatedSettings(Context context, boolean enableAll) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            if(enableAll) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SettingsActivity.MENINY_NOTIFICATIONS, true);
                editor.putBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, true);
                editor.putBoolean(SettingsActivity.SOLSTICE_EQUINOX, true);
                editor.putBoolean(SettingsActivity.SUMMER_TIME, true);
                editor.putString(SettingsActivity.MISSED_EVENTS, SettingsActivity.MISSED_EVENTS_1_DAY);
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SettingsActivity.MENINY_NOTIFICATIONS, false);
                editor.putBoolean(SettingsActivity.NARODENINY_NOTIFICATIONS, false);
                editor.putBoolean(SettingsActivity.SOLSTICE_EQUINOX, false);
                editor.putBoolean(SettingsActivity.SUMMER_TIME, false);
                editor.putString(SettingsActivity.MISSED_EVENTS, SettingsActivity.MISSED_EVENTS_NONE);
                editor.apply();
            }


        }
    }

    public void showProgressDialog(int resourceString) {

        // Replaces the static reference without dismissing a dialog already held there; the stored
        // dialog is what marks a lookup as running.
        progressDialog = ProgressDialog.create(SettingsActivity.this, resourceString);

        progressDialog.show();

        Log.d(TAG, "showProgressDialog("+resourceString+")");
    }

    public void dismissProgressDialog() {

        // Does nothing when no dialog is held; the second log line is written in both cases.
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;

            Log.d(TAG, "dismissProgressDialog() not null");
        }
        Log.d(TAG, "dismissProgressDialog() is null");
    }

    public SettingsFragment getSettingsFragment() { return settingsFragment; }

}
