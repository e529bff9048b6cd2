/*
 * Models a calendar event. Start and end are stored both as epoch milliseconds and as hour,
 * minute, day, month and year fields; the full constructor derives the milliseconds from the
 * fields through convertToMillis and does the same for each reminder. getFormatedString turns the
 * millisecond values into a short display line. getCasUpozornenia formats the first reminder
 * relative to a displayed day, and both use the shared getCas and getDatum helpers. The four
 * nested enums each keep an int code and map that code back to a constant.
 */
package sk.obdelio.app.kalendarsk.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import sk.obdelio.app.kalendarsk.R;

public class Udalost 
{
  public static final int DUMMY_ID = -1;

  public static final int MINUTE_DEFAULT = 0;
  public static final int HOUR_DEFAULT = 8;
  
  /**
   * The int valueOf overloads the built-in valueOf(String); a code with no constant, such as 4,
   * returns null from the map.
   */
  public enum Interval 
  {
      DAILY(0),
      WEEKLY(1),
      MONTHLY(2),
      YEARLY(3);
  
      private int value;
      private static Map<Integer, Interval> map = new HashMap<>();

      private Interval(int value) 
      {
        this.value = value;
      }
      
      public int getValue() 
      {
        return value;
      }      

      /**
       * Enum constants are built before this static block runs, so values() is complete when the
       * map is filled.
       */
      static 
      {
        for (Interval interval : Interval.values()) 
        {
          map.put(interval.value, interval);
        }
      }
  
      public static Interval valueOf(int interval) 
      {
          return map.get(interval);
      }      
  }
  
  /**
   * Same int-to-constant mapping as Interval, with codes 0 to 2; any other code maps to null.
   */
  public enum MonthlyIntervalType 
  {
    DAY_OF_MONTH(0),
    WEEK_SERIAL_NUMBER(1),
    LAST_WEEK(2);

    private int value;
    private static Map<Integer, MonthlyIntervalType> map = new HashMap<>();

    private MonthlyIntervalType(int value) 
    {
      this.value = value;
    }
    
    public int getValue() 
    {
      return value;
    }      

    static 
    {
      for (MonthlyIntervalType intervalType : MonthlyIntervalType.values()) 
      {
        map.put(intervalType.value, intervalType);
      }
    }

    public static MonthlyIntervalType valueOf(int intervalType) 
    {
        return map.get(intervalType);
    }      
  }
  
  /**
   * Ends a repeat never, after a count, or at a maximum date; codes 0 to 2, and other codes give
   * null from valueOf.
   */
  public enum TrvanieOpakovania 
  {
      UD_REPEAT_FOREVER(0),
      UD_REPEAT_COUNT(1),
      UD_REPEAT_MAX_DATE(2);
  
      private int value;
      private static Map<Integer, TrvanieOpakovania> map = new HashMap<>();

      private TrvanieOpakovania(int value) 
      {
        this.value = value;
      }
      
      public int getValue() 
      {
        return value;
      }      

      static 
      {
        for (TrvanieOpakovania trvanie : TrvanieOpakovania.values()) 
        {
          map.put(trvanie.value, trvanie);
        }
      }
  
      public static TrvanieOpakovania valueOf(int trvanie) 
      {
          return map.get(trvanie);
      }      
  }
  
  /**
   * Codes 0 to 6 match the entry order in SpinnerRepeatingItem, so a code doubles as a spinner
   * position.
   */
  public enum TypOpakovania 
  {
      REPEAT_NEVER(0),
      REPEAT_DAILY(1),
      REPEAT_WEEKLY(2),
      REPEAT_EVERY_2_WEEKS(3),
      REPEAT_MONTHLY(4),
      REPEAT_YEARLY(5),
      REPEAT_USER_DEFINED(6);
  
      private int value;
      private static Map<Integer, TypOpakovania> map = new HashMap<>();

      private TypOpakovania(int value) 
      {
        this.value = value;
      }
      
      public int getValue() 
      {
        return value;
      }      

      static 
      {
        for (TypOpakovania opakovanie : TypOpakovania.values()) 
        {
          map.put(opakovanie.value, opakovanie);
        }
      }
  
      public static TypOpakovania valueOf(int opakovanie) 
      {
          return map.get(opakovanie);
      }      
  }
  
  /**
   * All-day events have their dates read in GMT by getFormatedString.
   */
  public boolean celyDen;

  public long eventId;
  public long instanceId;
  public String text;
  
  // datum a cas zaciatku v milisekundach od epochy (1.1. 1970 - 00:00)
  // hodnota casu sa pocita z hodnot nizsie
  public long casOd;

  /**
   * Month fields here are fed to convertToMillis, which takes months 0 to 11.
   */
  public int hodinaOd;
  public int minutaOd;

  public int denOd;
  public int mesiacOd;
  public int rokOd;
  
  // datum a cas konca v milisekundach od epochy (1.1. 1970 - 00:00)
  // hodnota casu sa pocita z hodnot nizsie
  public long casDo;

  public int hodinaDo;
  public int minutaDo;
  
  public int denDo;
  public int mesiacDo;
  public int rokDo;
  
  /**
   * Must be non-null for the full constructor, hasUpozornenie and toString; getCasUpozornenia also
   * needs at least one element.
   */
  public ArrayList<Upozornenie> upozorneniaZoznam;

  // opakovanie a ukoncenie opakovania
  public TypOpakovania opakovanie;
  public TrvanieOpakovania trvanieOpakovania;
  public int pocetOpakovani;

  public int denMaxOpakovania;
  public int mesiacMaxOpakovania;
  public int rokMaxOpakovania;
  
  public VlastneOpakovanie vlastneOpakovanie;
  
  // uzivatelom pridana poznamka k udalosti
  public String poznamka;
  
  /**
   * Leaves every field at its default, so references such as upozorneniaZoznam and opakovanie are
   * null until the caller sets them.
   */
  public Udalost()
  {
    
  }
  
  public Udalost(long eventId, long instanceId, String text, boolean celyDen, 
                 int hodinaOd, int minutaOd, int denOd, int mesiacOd, int rokOd, 
                 int hodinaDo, int minutaDo, int denDo, int mesiacDo, int rokDo, 
                 ArrayList<Upozornenie> upozorneniaZoznam, 
                 TypOpakovania opakovanie, TrvanieOpakovania trvanieOpakovania, int pocetOpakovani,
                 int denMaxOpakovania, int mesiacMaxOpakovania, int rokMaxOpakovania,
                 VlastneOpakovanie vlastneOpakovanie, String poznamka)
  {
    this.eventId = eventId;
    this.instanceId = instanceId;
    this.text = text;
    
    this.celyDen = celyDen;
    
    // Computed in the device's default time zone, with seconds and milliseconds at zero.
    this.casOd = convertToMillis(hodinaOd, minutaOd, denOd, mesiacOd, rokOd);
    this.hodinaOd = hodinaOd;
    this.minutaOd = minutaOd;
    this.denOd = denOd;
    this.mesiacOd = mesiacOd;
    this.rokOd = rokOd;

    this.casDo = convertToMillis(hodinaDo, minutaDo, denDo, mesiacDo, rokDo);
    this.hodinaDo = hodinaDo;
    this.minutaDo = minutaDo;
    this.denDo = denDo;
    this.mesiacDo = mesiacDo;
    this.rokDo = rokDo;

    this.upozorneniaZoznam = upozorneniaZoznam;
    
    // Each reminder's casUpozornenia is overwritten from its own fields, so the millisecond value
    // it was built with is replaced here.
    for (Upozornenie upozornenie : upozorneniaZoznam) 
    {
      upozornenie.casUpozornenia = convertToMillis(upozornenie.hodinaUpozornenia, upozornenie.minutaUpozornenia,
                                                   upozornenie.denUpozornenia, upozornenie.mesiacUpozornenia, upozornenie.rokUpozornenia);
    }
    
    this.opakovanie = opakovanie;
    this.trvanieOpakovania = trvanieOpakovania;
    this.pocetOpakovani = pocetOpakovani;

    this.denMaxOpakovania = denMaxOpakovania;
    this.mesiacMaxOpakovania = mesiacMaxOpakovania;
    this.rokMaxOpakovania = rokMaxOpakovania;
    
    this.vlastneOpakovanie = vlastneOpakovanie;
    
    // A null note is stored as an empty string, so later code can use poznamka without a null
    // check.
    this.poznamka = (poznamka == null ? "" : poznamka);
  }

  /**
   * Timed events show times and add dates only when the event spans more than one day, dropping
   * the year when start and end fall in the same year. All-day events show the name, followed by a
   * date range in brackets when they span days.
   */
  public String getFormatedString(Context context)
  {
    Calendar plan = new GregorianCalendar();
    
    // udalost na cely den sa vyhodnocuje v GMT
    if (celyDen)
      plan.setTimeZone(TimeZone.getTimeZone("GMT"));
      
    plan.setTimeInMillis(casOd);      
    int rokOd = plan.get(Calendar.YEAR);
    int mesiacOd = plan.get(Calendar.MONTH);
    int denOd = plan.get(Calendar.DAY_OF_MONTH);
    
    plan.setTimeInMillis(casDo);      
    
    if (celyDen)
    {
      // An all-day end is moved back one day, so an end at midnight after a single day lands on
      // the start day and the event counts as one day.
      plan.add(Calendar.DATE, -1);    
    }
    
    int rokDo = plan.get(Calendar.YEAR);
    int mesiacDo = plan.get(Calendar.MONTH);
    int denDo = plan.get(Calendar.DAY_OF_MONTH);

    // The same year means dates are printed without the year; the same day, month and year means
    // no dates are printed at all.
    boolean jeToRokovaUdalost = (rokOd == rokDo); 
    boolean jeToJednodenovaUdalost = (jeToRokovaUdalost && (denOd == denDo) && (mesiacOd == mesiacDo));
                  
    // In this branch the calendar stays in the default zone, because GMT is set only for all-day
    // events.
    if (!celyDen)
    {
      plan.setTimeInMillis(casOd);      
      String casOd = getCas(plan);
      
      String datumOd = "";
      if (!jeToJednodenovaUdalost)
        datumOd = getDatum(plan, jeToRokovaUdalost);
      
      plan.setTimeInMillis(casDo);      
     
      String casDo = "";
      // When start equals end, only the start time is shown; for example 8:00 to 9:30 gives
      // "8:00-9:30 name", and two equal instants give "8:00 name".
      if (this.casOd != this.casDo)
        casDo = getCas(plan);
      
      String datumDo = "";
      if (this.casOd != this.casDo && !jeToJednodenovaUdalost)
        datumDo = getDatum(plan, jeToRokovaUdalost);
      
      if (jeToJednodenovaUdalost)
      {
        if (this.casOd != this.casDo)
          return casOd + "-" + casDo + " " + getCheckedEventName(context);
        return casOd + " " + getCheckedEventName(context);
      }
      return datumOd + " " + casOd + "-" + datumDo + " " + casDo + " " +
             getCheckedEventName(context);
    }
    
    // An all-day event on one day shows just the name; a longer one appends " (start-end)", built
    // from the same step-back of the end.
    String datum = "";
    if (!jeToJednodenovaUdalost)
    {
      plan.setTimeInMillis(casOd);
      datum = getDatum(plan, jeToRokovaUdalost);

      plan.setTimeInMillis(casDo);      
      
      if (celyDen)
      {
        plan.add(Calendar.DATE, -1);    
      }

      datum = " (" + datum + "-" + getDatum(plan, jeToRokovaUdalost) + ")";
    }    
    return getCheckedEventName(context) + datum;
  }
  
  /**
   * A null or whitespace-only title falls back to a localized resource string; isBlank needs the
   * Java 11 String API.
   */
  private String getCheckedEventName(Context context)
  {
    if ((text == null) || (text.isBlank()))
      return context.getString(R.string.event_without_name);
    return text;
  }
  
  /**
   * The hour is unpadded and the minute is padded to two digits, so 8 h 5 min gives "8:05".
   */
  public static String getCas(Calendar plan)
  {
    return plan.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", plan.get(Calendar.MINUTE));      
  }

  /**
   * Puts the short weekday name in front and always includes the year.
   */
  public static String getDatum(Calendar plan)
  {
    return KalendarDataDniMesiace.getDayOfWeekShortSmallLetter(KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(plan.get(Calendar.DAY_OF_WEEK))) + " " +
           getDatum(plan, false);
  }
  
  /**
   * Calendar months run from 0, hence the +1: a MONTH of 0 prints as "1".
   */
  private static String getDatum(Calendar plan, boolean jeToRokovaUdalost)
  {
    int rok = plan.get(Calendar.YEAR);
    int mesiac = plan.get(Calendar.MONTH) + 1;
    int den = plan.get(Calendar.DAY_OF_MONTH);      
    
    if (jeToRokovaUdalost)
      return den + "." + mesiac + ".";
    else
      return den + "." + mesiac + "." + rok;
  }
  
  /**
   * Throws NullPointerException when upozorneniaZoznam was never set, for example after the no-arg
   * constructor.
   */
  public boolean hasUpozornenie()
  {
    return (upozorneniaZoznam.size() > 0);
  }
  
  /**
   * Needs a non-empty reminder list, because get(0) throws otherwise. For a one-day event it shows
   * only the time when the reminder is on the start day; otherwise it shows date and time, with
   * the year omitted if the reminder falls in the start's year. For a multi-day event it shows
   * only the time when the reminder is on the displayed day. Otherwise the year is dropped only
   * when the whole event lies in one year and the reminder shares the displayed day's year. ",
   * ..." marks further reminders.
   */
  public String getCasUpozornenia(DenMesiacRok aktualneZobrazenyDen)
  {
    Calendar denPriblizenia = new GregorianCalendar();
    
    // Calendar.set takes a 0-based month, so aktualneZobrazenyDen.mesiac is read as 0–11; the time
    // of day stays at now, but only the date fields are compared later.
    denPriblizenia.set(aktualneZobrazenyDen.rok, aktualneZobrazenyDen.mesiac, aktualneZobrazenyDen.den);

    Calendar zaciatok = new GregorianCalendar();
    zaciatok.setTimeInMillis(casOd);
        
    Calendar koniec = new GregorianCalendar();
    koniec.setTimeInMillis(casDo);
    
    Calendar upozornenie = new GregorianCalendar();
    
    upozornenie.setTimeInMillis(upozorneniaZoznam.get(0).casUpozornenia);

    String datumCasUpozornenia;
    
    if (isRovnakyDen(zaciatok, koniec))
    {
      if (isRovnakyDen(zaciatok, upozornenie))
      {
        datumCasUpozornenia = getCas(upozornenie);      
      }
      else
      {
        datumCasUpozornenia = getDatum(upozornenie, isRovnakyRok(zaciatok, upozornenie)) + " " + getCas(upozornenie);      
      }
    }
    else
    {
      if (isRovnakyDen(denPriblizenia, upozornenie))
      {
        datumCasUpozornenia = getCas(upozornenie);      
      }
      else
      {
        if (isRovnakyRok(zaciatok, koniec))
          datumCasUpozornenia = getDatum(upozornenie, isRovnakyRok(denPriblizenia, upozornenie)) + " " + getCas(upozornenie);
        else
          datumCasUpozornenia = getDatum(upozornenie, false) + " " + getCas(upozornenie);
      }
    }

    if (upozorneniaZoznam.size() > 1)
      datumCasUpozornenia += ", ...";
    
    return datumCasUpozornenia;
  }
  
  /**
   * Each calendar is read in its own time zone; all calendars in getCasUpozornenia use the default
   * zone.
   */
  private boolean isRovnakyRok(Calendar den1, Calendar den2)
  {
    int rok1 = den1.get(Calendar.YEAR);
    int rok2 = den2.get(Calendar.YEAR);
    
    return (rok1 == rok2);
  }
  
  /**
   * Two instants count as the same day when year, month and day of month all match in their
   * calendars' zones.
   */
  private boolean isRovnakyDen(Calendar den1, Calendar den2)
  {
    int rok1 = den1.get(Calendar.YEAR);
    int mesiac1 = den1.get(Calendar.MONTH);
    int den1dneMesiaca = den1.get(Calendar.DAY_OF_MONTH);

    int rok2 = den2.get(Calendar.YEAR);
    int mesiac2 = den2.get(Calendar.MONTH);
    int den2dneMesiaca = den2.get(Calendar.DAY_OF_MONTH);
    
    return ((den1dneMesiaca == den2dneMesiaca) && (mesiac1 == mesiac2) && (rok1 == rok2));
  }
  
  // rozsah mesiacov je 0-11
  public static long convertToMillis(int hodinaOd, int minutaOd, int denOd, int mesiacOd, int rokOd)
  {
    // GregorianCalendar is lenient by default, so an out-of-range field rolls over; month 12, for
    // example, becomes January of the next year.
    Calendar plan = new GregorianCalendar(rokOd, mesiacOd, denOd, hodinaOd, minutaOd);
    
    return plan.getTimeInMillis();
  }
  
  /**
   * Gives the hour within the UTC day, ignoring the time zone. Example: 90,000,000 ms is day 1
   * plus 3,600,000 ms, so the result is 1. Before the epoch, integer division truncates toward
   * zero, so the remainder and the hour come out negative.
   */
  private int calculateHour(long casMillis)
  {
    int pocetDniOdEpochu = (int) (casMillis / (24 * 60 * 60 * 1000L));
    
    long zacatokAktualnehoDna = pocetDniOdEpochu * (24 * 60 * 60 * 1000L);
    long cas = casMillis - zacatokAktualnehoDna;
    
    // The remainder is below 86,400,000, so casting it to int before dividing keeps the value
    // intact.
    int hodina = (int) cas / (60 * 60 * 1000);

    return hodina;
  }
  
  /**
   * Builds a multi-line debug dump. opakovanie and trvanieOpakovania must be non-null, because a
   * switch on a null enum throws NullPointerException.
   */
  @Override
  public String toString()
  {
    String STR_REPEAT_NEVER = "REPEAT_NEVER";
    String STR_REPEAT_DAILY = "REPEAT_DAILY";
    String STR_REPEAT_WEEKLY = "REPEAT_WEEKLY";
    String STR_REPEAT_EVERY_2_WEEKS = "REPEAT_EVERY_2_WEEKS";
    String STR_REPEAT_MONTHLY = "REPEAT_MONTHLY";
    String STR_REPEAT_YEARLY = "REPEAT_YEARLY";
    String STR_REPEAT_USER_DEFINED = "REPEAT_USER_DEFINED";

    String STR_UD_REPEAT_FOREVER = "UD_REPEAT_FOREVER";
    String STR_UD_REPEAT_COUNT = "UD_REPEAT_COUNT";
    String STR_UD_REPEAT_MAX_DATE = "UD_REPEAT_MAX_DATE";

    String opakovanieCom = null;
    
    // Every TypOpakovania constant has a case, so opakovanieCom is always set when opakovanie is
    // non-null.
    switch (opakovanie)
    {
      case REPEAT_NEVER:
        opakovanieCom = STR_REPEAT_NEVER;
        break;
        
      case REPEAT_DAILY:
        opakovanieCom = STR_REPEAT_DAILY;
        break;
        
      case REPEAT_WEEKLY:
        opakovanieCom = STR_REPEAT_WEEKLY;
        break;
        
      case REPEAT_EVERY_2_WEEKS:
        opakovanieCom = STR_REPEAT_EVERY_2_WEEKS;
        break;
        
      case REPEAT_MONTHLY:
        opakovanieCom = STR_REPEAT_MONTHLY;
        break;
        
      case REPEAT_YEARLY:
        opakovanieCom = STR_REPEAT_YEARLY;
        break;

      case REPEAT_USER_DEFINED:
        opakovanieCom = STR_REPEAT_USER_DEFINED;
        break;
    }

    String trvanieOpakovaniaCom = null;
    switch (trvanieOpakovania)
    {
      case UD_REPEAT_FOREVER:
        trvanieOpakovaniaCom = STR_UD_REPEAT_FOREVER;
        break;
        
      case UD_REPEAT_COUNT:
        trvanieOpakovaniaCom = STR_UD_REPEAT_COUNT;
        break;
        
      case UD_REPEAT_MAX_DATE:
        trvanieOpakovaniaCom = STR_UD_REPEAT_MAX_DATE;
        break;        
    }

    String upozorneniaInfoStr;
    // Each reminder gets one line listing its id, milliseconds and field values.
    if (hasUpozornenie())
    {
      upozorneniaInfoStr = " => UPOZORNENIA:\n"; 
      
      for (Upozornenie upozornenie : upozorneniaZoznam)
      {
        upozorneniaInfoStr += "id=" + upozornenie.id + ", " + 
                              "casUpozornenia=" + upozornenie.casUpozornenia + ", " +
                              "hodinaUpozornenia=" + upozornenie.hodinaUpozornenia + ", " +
                              "minutaUpozornenia=" + upozornenie.minutaUpozornenia + ", " +
                              "denUpozornenia=" + upozornenie.denUpozornenia + ", " +
                              "mesiacUpozornenia=" + upozornenie.mesiacUpozornenia + ", " +
                              "rokUpozornenia=" + upozornenie.rokUpozornenia + "\n";
      }  
    }
    else
    {
      upozorneniaInfoStr = " => BEZ UPOZORNENI\n";      
    }                         
    
    String retVal = "eventId=" + eventId + ", instanceId=" + instanceId + "\n"; 

    retVal += "text=" + text + ", celyDen=" + celyDen + "\n";

    retVal += "casOd=" + casOd + ", hodinaOd=" + hodinaOd + ", minutaOd=" + minutaOd + ", " + 
              "denOd=" + denOd + ", mesiacOd=" + mesiacOd + ", rokOd=" + rokOd + "\n";

    retVal += "casDo=" + casDo + ", hodinaDo=" + hodinaDo + ", minutaDo=" + minutaDo + ", " + 
              "denDo=" + denDo + ", mesiacDo=" + mesiacDo + ", rokDo=" + rokDo + "\n";

    retVal += "upozornenie=" + hasUpozornenie() + " " + upozorneniaInfoStr;

    retVal += "opakovanie=" + opakovanieCom + ", trvanieOpakovania=" + trvanieOpakovaniaCom + "\n";

    return retVal;
  }  
}
