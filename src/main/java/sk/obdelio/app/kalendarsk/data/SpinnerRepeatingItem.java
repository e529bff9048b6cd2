/*
 * Pairs each of the seven repeat types with a string resource in a shared list that the static
 * block fills once. getText and getPositionInSpinner walk the list and return -1 for a type that
 * is not in it. The list order matches each type's getValue, so the spinner position equals that
 * number.
 */
package sk.obdelio.app.kalendarsk.data;

import java.util.ArrayList;

import sk.obdelio.app.kalendarsk.R;

public class SpinnerRepeatingItem 
{
  public static ArrayList<SpinnerRepeatingItem> spinnerItems = new ArrayList<>();

  public Udalost.TypOpakovania typOpakovania;
  public int resId;

  static 
  {
    // The list is cleared before it is filled, so it holds exactly these seven entries.
    spinnerItems.clear();
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_NEVER, R.string.repeatNever));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_DAILY, R.string.repeatEveryDay));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_WEEKLY, R.string.repeatEveryWeek));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_EVERY_2_WEEKS, R.string.repeatEvery2Weeks));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_MONTHLY, R.string.repeatEveryMonth));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_YEARLY, R.string.repeatEveryYear));
    spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_USER_DEFINED, R.string.repeatOwn));
  }
  
  SpinnerRepeatingItem(Udalost.TypOpakovania typOpakovania, int resId)
  {
    this.typOpakovania = typOpakovania;
    this.resId = resId;
  }

  /**
   * Returns the resource id of the first match; null or an absent type gives -1.
   */
  public static int getText(Udalost.TypOpakovania opakovania)
  {
    for (SpinnerRepeatingItem item : spinnerItems)
      if (item.typOpakovania == opakovania)
        return item.resId;
    return -1;
  }  

  /**
   * Example: REPEAT_MONTHLY is the fifth entry, so it returns 4, which matches its value of 4.
   */
  public static int getPositionInSpinner(Udalost.TypOpakovania opakovania)
  {
    int pos = 0;
    for (SpinnerRepeatingItem item : spinnerItems)
    {
      if (item.typOpakovania == opakovania)
        return pos;
      pos++;
    }
    return -1;
  }
}
