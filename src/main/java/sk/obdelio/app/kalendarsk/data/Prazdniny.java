/*
 * Holds a named date range as two android Time values; toString formats it for display, and equals
 * compares only the start dates.
 */
package sk.obdelio.app.kalendarsk.data;

import android.text.format.Time;

public class Prazdniny {
    public String nazov;
    public Time datumZac;
    public Time datumKon;

    Prazdniny(String nazov, int zacDen, int zacMesiac, int zacRok, int konDen, int konMesiac, int konRok) {
        this.nazov = nazov;
        datumZac = new Time();
        // Time.set takes a zero-based month, so the 1-based input is shifted down by one.
        datumZac.set(zacDen, zacMesiac - 1, zacRok);
        datumKon = new Time();
        datumKon.set(konDen, konMesiac - 1, konRok);
    }

    @Override
    public String toString() {
        // Same day and month collapse to a single date, e.g. "24.12. name"; the year is ignored.
        if ((datumZac.monthDay == datumKon.monthDay) && (datumZac.month == datumKon.month))
            return datumZac.monthDay + "." + (datumZac.month + 1) + ". " + nazov;
        else
            return datumZac.monthDay + "." + (datumZac.month + 1) + ".-" + datumKon.monthDay + "." + (datumKon.month + 1) + ". " + nazov;
    }

    @Override
    public boolean equals(Object o) {
        return ((o != null) && (o instanceof Prazdniny) &&
                (Time.compare(this.datumZac, ((Prazdniny) o).datumZac) == 0));
    }
}
