/*
 * Gets one fix of the device's position for the settings screen, then stores coordinates and an
 * address. getAndStoreCurrentLocation clears the previous search and shows a progress dialog. It
 * then takes one of two paths: the fused provider path (a settings check, then one high-accuracy
 * update) when Google Play services report SUCCESS, or the GPS LocationManager path otherwise.
 * Each path posts a timeout runnable on the shared mainHandler and keeps it in a static
 * SettingsActivity field so removeTimeouts can cancel it. The first fix removes its own listener
 * or callback before locationFound passes it to the fragment. getLocationAddress and the static
 * preference helpers then resolve and persist the result.
 */
package sk.obdelio.app.kalendarsk.utils;

import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import java.io.IOException;
import java.util.List;

import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.SettingsActivity;

/**
 * Zisti jednu polohu zariadenia pre SettingsActivity: cez Google Play services (fused location),
 * ak su dostupne, inak cez GPS. Prva poloha ide do SettingsFragment.tryToFindAddress, kazda cesta
 * ma svoj timeout v aktivite. Staticke metody ukladaju suradnice a adresu do SharedPreferences.
 */
public class LocationProvider {

    private static final String TAG = LocationProvider.class.getSimpleName();

    /** Request code riesenia nastaveni polohy, spracuje ho SettingsActivity.onActivityResult. */
    public static final int REQUEST_CHECK_SETTINGS = 100;

    /**
     * GPS waits 60 × 1000 = 60000 ms before activity.checkIfApplicationGotGpsInfo runs; the fused
     * path waits half as long.
     */
    private static final long GPS_TIMEOUT = 60 * DateUtils.SECOND_IN_MILLIS;
    private static final long LOCATION_SERVICES_TIMEOUT = 30 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Coordinates are kept as strings written by Double.toString and read by Double.parseDouble,
     * so both keys must be written and read in that form.
     */
    private static final String LOCATION_LATITUDE = "location_latitude";
    private static final String LOCATION_LONGITUDE = "location_longitude";
    private static final String OWN_LOCATION_ADDRESS = "own_location_address";

    public interface OnGeocoderFinishedListener {
        /** locationAddress je null, ked Geocoder adresu nenasiel. */
        void onFinished(List<Address> locationAddress);
    }

    /**
     * Serves as the context for the settings and fused clients, as the scope of the task
     * listeners, and as the owner of every dialog shown.
     */
    private final SettingsActivity activity;
    /** Posts the lookup's timeouts; removeCallbacks removes only what the same handler posted. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The GPS path sets these two fields and the fused path sets the two below; the stop methods
     * null them so repeated stops do nothing.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    public LocationProvider(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Ukaze progress dialog a poziada o jednu polohu. Volat len s povolenim k polohe.
     */
    public void getAndStoreCurrentLocation(Context context) {

        // suradnice a timeouty predchadzajuceho hladania nesmu zasiahnut do noveho
        SettingsActivity.receivedCoordinates = null;
        removeTimeouts();
        // Dismissing first keeps a running search from leaving a second progress dialog behind the
        // new one.
        activity.dismissProgressDialog();
        activity.showProgressDialog(R.string.getting_own_location);

        // This path returns at once, so the GPS setup below runs only when availability is
        // anything other than SUCCESS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            getLocationFromLocationServices();
            return;
        }

        Log.d(TAG, "Google Play services not available, using GPS");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // No timeout is posted and no listener is registered on this branch, so the dialog has to
        // be dismissed here or it would stay on screen.
        if (locationManager == null || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            activity.dismissProgressDialog();
            activity.showGoogleServicesNotAvailableDialog();
            return;
        }

        // onLocationChanged removes the listener before handling the fix, so only the first fix
        // reaches locationFound.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                stopLocationListener();
                locationFound(location);
            }

            // na starsich systemoch nie su tieto metody default
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // A method reference creates a new Runnable on each call. The instance is kept because
        // removeCallbacks only matches that same object.
        SettingsActivity.checkIfApplicationGotGpsInfoRunnable = activity::checkIfApplicationGotGpsInfo;
        mainHandler.postDelayed(SettingsActivity.checkIfApplicationGotGpsInfoRunnable, GPS_TIMEOUT);

        // minTime 0 and minDistance 0 ask for the first fix as soon as possible, and the main
        // looper delivers it on the UI thread, the same thread as the timeout.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
    }

    private void getLocationFromLocationServices() {

        // timeout pokryva aj kontrolu nastaveni
        SettingsActivity.checkIfApplicationGotInfoFromLocationServicesRunnable = activity::checkIfApplicationGotInfoFromLocationServices;
        mainHandler.postDelayed(SettingsActivity.checkIfApplicationGotInfoFromLocationServicesRunnable, LOCATION_SERVICES_TIMEOUT);

        // High accuracy with a 1000 ms interval and at most one update; the callback still removes
        // itself after the first non-null fix.
        final LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, DateUtils.SECOND_IN_MILLIS)
                .setMaxUpdates(1)
                .build();

        // The settings check uses the same request, so it tests the settings that this
        // high-accuracy request needs.
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();

        // Listeners registered with the activity are tied to its lifecycle and are dropped when it
        // stops, so a result that arrives late does not touch a stopped screen.
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, response -> {

                    // The fused client and callback are only created after the settings check
                    // succeeds.
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            // A result without a last location is ignored and the callback stays
                            // registered, so the search continues until a fix or the timeout.
                            if (location != null) {
                                stopLocationCallback();
                                locationFound(location);
                            }
                        }
                    };
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                })
                .addOnFailureListener(activity, e -> {

                    // hladanie konci, po zmene nastaveni sa spusti znova z onActivityResult
                    removeTimeouts();
                    activity.dismissProgressDialog();

                    // A resolvable failure opens the system settings dialog, and return skips the
                    // error dialog. The answer comes back with REQUEST_CHECK_SETTINGS. Any other
                    // exception, or a failed intent, falls through to the error dialog.
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            return;
                        } catch (IntentSender.SendIntentException ex) {
                            Log.e(TAG, "location settings resolution not started", ex);
                        }
                    }
                    activity.showNotAbleToStartLocationSettingsDialog();
                });
    }

    private void locationFound(Location location) {
        Log.d(TAG, "location found: " + location);
        // With no fragment the fix is dropped; nothing is stored on this path.
        if (activity.getSettingsFragment() != null) {
            activity.getSettingsFragment().tryToFindAddress(location);
        }
    }

    /**
     * Both runnables are cancelled whichever path ran; each field is null until its path has run
     * at least once.
     */
    private void removeTimeouts() {
        if (SettingsActivity.checkIfApplicationGotGpsInfoRunnable != null)
            mainHandler.removeCallbacks(SettingsActivity.checkIfApplicationGotGpsInfoRunnable);
        if (SettingsActivity.checkIfApplicationGotInfoFromLocationServicesRunnable != null)
            mainHandler.removeCallbacks(SettingsActivity.checkIfApplicationGotInfoFromLocationServicesRunnable);
    }

    /**
     * Safe to call in any state, because each stop method checks its own fields before removing
     * updates.
     */
    public void stopLocationUpdates() {
        stopLocationListener();
        stopLocationCallback();
    }

    public void stopLocationListener() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Cleared even when no manager exists, so a later call never removes a stale listener.
        locationListener = null;
    }

    public void stopLocationCallback() {
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
    }

    /**
     * Adresu hlada Geocoder mimo UI vlakna, odpoved pride na UI vlakne (ak obrazovka este existuje).
     */
    public void getLocationAddress(final Location location, final OnGeocoderFinishedListener listener) {

        final Context context = activity.getApplicationContext();

        new Thread(() -> {
            List<Address> addresses = null;
            try {
                // getFromLocation blocks, which is why it runs on its own thread; with maxResults
                // 1 it yields at most one address. An IOException or IllegalArgumentException
                // leaves the list null for the listener.
                addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "geocoder failed", e);
            }

            final List<Address> result = addresses;
            // The result is posted back to the main thread, and the listener is skipped if the
            // settings fragment is gone by then.
            mainHandler.post(() -> {
                if (activity.getSettingsFragment() != null) {
                    listener.onFinished(result);
                }
            });
        }).start();
    }

    public static void storeCoordinatesToSharedPreferences(Context context, MyCoordinates coordinates) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(LOCATION_LATITUDE, Double.toString(coordinates.getLatitude()));
        editor.putString(LOCATION_LONGITUDE, Double.toString(coordinates.getLongitude()));
        // commit writes synchronously, so a read right after this call already sees both values.
        editor.commit();
    }

    /**
     * Bez ulozenych suradnic vrati standardnu polohu, nikdy null.
     */
    public static MyCoordinates getStoredCoordinatesFromSharedPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String latitude = sp.getString(LOCATION_LATITUDE, null);
        String longitude = sp.getString(LOCATION_LONGITUDE, null);

        // If either key is missing, the default point 48.7333, 19.4500 is returned rather than
        // half of a stored pair.
        if (latitude == null || longitude == null)
            return getDefaultLocation();

        return new MyCoordinates(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * null adresu zmaze.
     */
    public static void storeOwnLocationAddressToSharedPreferences(Context context, String address) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing the key makes getStoredLocationAddressFromSharedPreferences return null again.
        if (address == null)
            editor.remove(OWN_LOCATION_ADDRESS);
        else
            editor.putString(OWN_LOCATION_ADDRESS, address);
        editor.commit();
    }

    public static String getStoredLocationAddressFromSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(OWN_LOCATION_ADDRESS, null);
    }

    /**
     * Standardna poloha: stred Slovenska.
     */
    public static MyCoordinates getDefaultLocation() {
        return new MyCoordinates(48.7333, 19.4500);
    }
}
