/*
 * Pairs a month number with a year; only this package constructs it.
 */
package sk.obdelio.app.kalendarsk.data;

public class MesiacRok {
    public int mesiac;
    public int rok;

    //Constructor
    MesiacRok (int mesiac, int rok) {
        this.mesiac = mesiac;
        this.rok = rok;
    }
}
