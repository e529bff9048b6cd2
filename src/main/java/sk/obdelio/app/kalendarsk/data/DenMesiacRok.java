package sk.obdelio.app.kalendarsk.data;

/**
 * Den, mesiac a rok; mesiac je od 0 ako Calendar.MONTH.
 */
public class DenMesiacRok {
    public int den;
    public int mesiac;
    public int rok;

    //Constructor
    public DenMesiacRok(int den, int mesiac, int rok) {
        this.den = den;
        this.mesiac = mesiac;
        this.rok = rok;
    }
}
