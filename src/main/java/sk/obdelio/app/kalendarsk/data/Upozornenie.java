/*
 * Holds one reminder: an id, its time in epoch milliseconds, and the same moment split into hour,
 * minute, day, month and year.
 */
package sk.obdelio.app.kalendarsk.data;

public class Upozornenie
{
  public int id;
  
  /**
   * The full Udalost constructor recomputes this from the fields below and overwrites whatever
   * value was passed here.
   */
  public long casUpozornenia;
  
  // hodnoty casu upozornenia
  public int hodinaUpozornenia;
  public int minutaUpozornenia;

  public int denUpozornenia;
  /**
   * Passed to convertToMillis as a Calendar month, so on that path it is expected to be 0 to 11.
   */
  public int mesiacUpozornenia;
  public int rokUpozornenia;
  
  public Upozornenie(int id, long casUpozornenia,  
                     int hodinaUpozornenia, int minutaUpozornenia,
                     int denUpozornenia, int mesiacUpozornenia, int rokUpozornenia)
  {
    this.id = id;
    
    this.casUpozornenia = casUpozornenia;
    
    this.hodinaUpozornenia = hodinaUpozornenia;
    this.minutaUpozornenia = minutaUpozornenia;
    
    this.denUpozornenia = denUpozornenia;
    this.mesiacUpozornenia = mesiacUpozornenia;
    this.rokUpozornenia = rokUpozornenia;
  }
}
