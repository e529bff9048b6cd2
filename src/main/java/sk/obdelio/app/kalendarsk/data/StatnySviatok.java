/*
 * Holds one holiday: its day, month and year, a name, extra text, and whether it is a day of rest.
 * The constructor also builds a string key from the date.
 */
package sk.obdelio.app.kalendarsk.data;

public class StatnySviatok 
{
  // kluc datumu v tvare yyyyMMdd
  public String key;

  public int den;

  public int mesiac;

  public int rok;

  public String nazov;

  public String doplnujuceInfo;
  
  public boolean jeDnomPracovnehoPokoja;
  
  StatnySviatok(String nazov, String doplnujuceInfo, int den, int mesiac, int rok, boolean jeDnomPracovnehoPokoja)
  {
    this.den = den;
    this.mesiac = mesiac;
    this.rok = rok;

    // The padding widths are 4, 2 and 2, so keys of the same length compare in date order as plain
    // strings for years 0 to 9999.
    this.key = String.format("%04d", rok) +
                String.format("%02d", mesiac) +
                String.format("%02d", den);

    this.nazov = nazov;
    this.doplnujuceInfo = doplnujuceInfo;
    this.jeDnomPracovnehoPokoja = jeDnomPracovnehoPokoja;
  }

  @Override
  public String toString()
  {
    // Day and month are printed without padding and with no year.
    return den + "." + mesiac + ". " + nazov;
  }
}
