/*
 * Keeps one shared list that pairs each repeat interval with a string resource for a spinner. The
 * resource is picked by the grammatical form that fits a count. fillInItems empties and rebuilds
 * the list, and the static block fills it once with the forms for a count of 1. getText and
 * getPositionInSpinner scan that list and return -1 when nothing matches. Every branch adds DAILY,
 * WEEKLY, MONTHLY and YEARLY in that order, so positions stay 0 to 3 after any refill and only the
 * text ids change.
 */
package sk.obdelio.app.kalendarsk.data;

import java.util.ArrayList;

import sk.obdelio.app.kalendarsk.R;

public class SpinnerIntervalItem 
{
  /**
   * Mutable and shared; fillInItems refills this same instance, so any holder of the reference
   * sees the new texts.
   */
  public static ArrayList<SpinnerIntervalItem> spinnerItems = new ArrayList<>();

  public Udalost.Interval interval;
  public int resId;

  static 
  {
    // Fills the list before any lookup can run, using the forms for a count of 1.
    fillInItems(1);
  }
  
  SpinnerIntervalItem(Udalost.Interval interval, int resId)
  {
    this.interval = interval;
    this.resId = resId;
  }

  /**
   * Linear scan; an interval that is not in the list, such as null, yields -1.
   */
  public static int getText(Udalost.Interval interval)
  {
    for (SpinnerIntervalItem item : spinnerItems)
      if (item.interval == interval)
        return item.resId;
    return -1;
  }  

  public static int getPositionInSpinner(Udalost.Interval interval)
  {
    int pos = 0;
    for (SpinnerIntervalItem item : spinnerItems)
    {
      if (item.interval == interval)
        return pos;
      pos++;
    }
    return -1;
  }
  
  // texty sa vyberaju podla gramatickeho tvaru pre dany pocet (1, 2-4, 5 a viac)
  public static void fillInItems(int intervalVSekundach)
  {
    // Clearing first keeps repeated calls from piling up duplicate entries.
    spinnerItems.clear();
    
    // Example: 1 takes this branch, 3 takes the 2–4 branch, and 5, 0 or a negative count take the
    // last one.
    if (intervalVSekundach == 1)
    {
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear));
    }
    else if ((intervalVSekundach > 1) && (intervalVSekundach < 5))
    {
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay2));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek2));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth2));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear2));
    }
    else // default for all others
    {
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay5));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek5));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth5));
      spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear5));
    }
  }
}
