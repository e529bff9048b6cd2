// Stands in for Google Play services' location (availability, the location-settings check and the
// fused location), which Robolectric lacks: the services count as available once their package
// is installed; the settings check passes while the device's location is on and otherwise asks
// for a resolution that opens the location settings; the fused client takes its locations from
// LocationManager's GPS provider. Install both shadows with @Config(shadows = ...).
package sk.obdelio.app.kalendarsk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a package installer and two Robolectric shadows whose proxy clients answer each call with
 * an already finished Task.
 */
public class PlayServicesLocationStub {

    public static final String PACKAGE = "com.google.android.gms";

    /** Installs the services' package, so they count as available. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            try {
                context.getPackageManager().getPackageInfo(PACKAGE, 0);
                // Any installed version succeeds, whereas the real check can also report that an
                // update is required.
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Implements(LocationServices.class)
    public static class Services {
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> {
                        // The settings request passed in is ignored and only whether location is
                        // on decides, unlike the real check of the requested settings.
                        if (activity.getSystemService(LocationManager.class).isLocationEnabled())
                            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                        PendingIntent settings = PendingIntent.getActivity(activity, 0,
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                        return Tasks.forException(new ResolvableApiException(
                                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)));
                    });
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            LocationManager locationManager = activity.getSystemService(LocationManager.class);
            Map<LocationCallback, LocationListener> listeners = new HashMap<>();
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        // requestLocationUpdates(LocationRequest, LocationCallback, Looper)
                        if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location ->
                                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            // The LocationRequest's interval and priority are ignored, and updates
                            // come from GPS alone on every change.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                        }
                        if (method.getName().equals("removeLocationUpdates") && listeners.containsKey(args[0]))
                            locationManager.removeUpdates(listeners.remove(args[0]));
                        // Every other call completes with null, so getLastLocation gives no
                        // location.
                        return Tasks.forResult(null);
                    });
        }
    }
}
