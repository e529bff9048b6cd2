/*
 * Records one dated moon phase, coded with the int constants above, along with a sortable date
 * key.
 */
package sk.obdelio.app.kalendarsk.data;

public class MoonPhase {
    public static final int DO_NOT_SHOW = 0;

    public static final int NEW_MOON = 1;
    public static final int FIRST_QUARTER_MOON = 2;
    public static final int FULL_MOON = 3;
    public static final int LAST_QUARTER_MOON = 4;

    public int den;
    public int mesiac;
    public int rok;
    public String key;
    public int moonPhase;


    //Constructor
    MoonPhase(int den, int mesiac, int rok, int moonPhase) {
        this.den = den;
        this.mesiac = mesiac;
        this.rok = rok;
        // The key is zero-padded yyyyMMdd: day 5, month 3, year 2024 gives "20240305", so string
        // order matches date order.
        this.key = String.format("%04d", rok) + String.format("%02d", mesiac) + String.format("%02d", den);
        this.moonPhase = moonPhase;
    }
}
