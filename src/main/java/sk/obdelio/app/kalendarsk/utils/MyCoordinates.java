/*
 * Immutable latitude and longitude pair, built from two numbers or from an Android Location and
 * formatted for display in Slovak.
 */
package sk.obdelio.app.kalendarsk.utils;

import android.location.Location;

import java.util.Locale;

/**
 * Zemepisne suradnice vlastnej alebo standardnej polohy (pre vychod a zapad slnka).
 */
public class MyCoordinates {

    private final double latitude;
    private final double longitude;

    public MyCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MyCoordinates(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Text do summary, napr. "48,1486° s. š., 17,1077° v. d.".
     */
    @Override
    public String toString() {
        // The Slovak locale gives a decimal comma, and each value is shown as its absolute value
        // with a suffix picked by sign; zero counts as positive. For example, −33.86 latitude
        // shows as "33,8600° j. š.".
        Locale sk = new Locale("sk", "SK");
        return String.format(sk, "%.4f° %s, %.4f° %s",
                Math.abs(latitude), latitude >= 0 ? "s. š." : "j. š.",
                Math.abs(longitude), longitude >= 0 ? "v. d." : "z. d.");
    }
}
