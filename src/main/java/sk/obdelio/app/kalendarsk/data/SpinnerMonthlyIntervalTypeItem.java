/*
 * Holds a shared list of monthly interval types for a spinner, filled once by the static block
 * with a single DAY_OF_MONTH entry. getPositionInSpinner returns that entry's index by a linear
 * scan.
 */
package sk.obdelio.app.kalendarsk.data;

import java.util.ArrayList;

public class SpinnerMonthlyIntervalTypeItem 
{
  public static ArrayList<SpinnerMonthlyIntervalTypeItem> spinnerItems = new ArrayList<>();

  public Udalost.MonthlyIntervalType intervalType;
  public String text;

  static
  {
    spinnerItems.clear();
    spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.DAY_OF_MONTH, "DUMMY"));
  }
  
  public SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType intervalType, String text)
  {
    this.intervalType = intervalType;
    this.text = text;
  }

  /**
   * With only one entry, DAY_OF_MONTH gives 0, while WEEK_SERIAL_NUMBER, LAST_WEEK and null give
   * -1.
   */
  public static int getPositionInSpinner(Udalost.MonthlyIntervalType intervalType)
  {
    int pos = 0;
    for (SpinnerMonthlyIntervalTypeItem item : spinnerItems)
    {
      if (item.intervalType == intervalType)
      {
        return pos;
      }
      pos++;
    }
    return -1;
  }
}
