/*
 * Holds one event as flat values: start, end and reminder times in epoch milliseconds, a single
 * reminder flag instead of a list, and repeat settings. The constructor copies each argument into
 * its field unchanged.
 */
package sk.obdelio.app.kalendarsk.data;

public class UdalostImported 
{
  public boolean celyDen;
  public String text;
  
  public long casOd;
  public long casDo;

  /**
   * One flag and one time stand in for Udalost's list of reminders, so this shape can carry at
   * most one reminder.
   */
  public boolean upozornenie;
  public long casUpozornenia;
  
  // opakovanie a ukoncenie opakovania
  public Udalost.TypOpakovania opakovanie;
  public Udalost.TrvanieOpakovania trvanieOpakovania;
  public int pocetOpakovani;
  
  // datum do ktoreho sa udalost opakuje
  public long casMaxOpakovania;

  /**
   * The maximum repeat date is kept both as casMaxOpakovania and as these fields; the constructor
   * does not check that they agree.
   */
  public int denMaxOpakovania;
  public int mesiacMaxOpakovania;
  public int rokMaxOpakovania;
  
  public VlastneOpakovanie vlastneOpakovanie;
  
  public String poznamka;
  
  public UdalostImported(String text, boolean celyDen,
                         long casOd, long casDo, boolean upozornenie, long casUpozornenia, 
                         Udalost.TypOpakovania opakovanie, Udalost.TrvanieOpakovania trvanieOpakovania, int pocetOpakovani, long casMaxOpakovania, 
                         int denMaxOpakovania, int mesiacMaxOpakovania, int rokMaxOpakovania, 
                         VlastneOpakovanie vlastneOpakovanie, String poznamka)
  {
    this.text = text;
    this.celyDen = celyDen;
    
    this.casOd = casOd;
    this.casDo = casDo;

    this.upozornenie = upozornenie;
    this.casUpozornenia = casUpozornenia;

    this.opakovanie = opakovanie;
    this.trvanieOpakovania = trvanieOpakovania;
    this.pocetOpakovani = pocetOpakovani;

    this.casMaxOpakovania = casMaxOpakovania;

    this.denMaxOpakovania = denMaxOpakovania;
    this.mesiacMaxOpakovania = mesiacMaxOpakovania;
    this.rokMaxOpakovania = rokMaxOpakovania;
    
    this.vlastneOpakovanie = vlastneOpakovanie;

    // Stored as given, so it may be null, whereas the Udalost constructor turns a null note into
    // "".
    this.poznamka = poznamka;
  }
}
