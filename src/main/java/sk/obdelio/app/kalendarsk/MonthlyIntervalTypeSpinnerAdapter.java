/*
 * Supplies the choices of a monthly-repeat spinner for one chosen date. fillInItems clears and
 * refills the list shared with ArrayAdapter from a Calendar. getView and getDropDownView both
 * render an item as a TextView showing its text and tagged with its interval type.
 * createTextForWeekSerialNumber builds the "n-th weekday" label and is static so other code can
 * reuse it.
 */
package sk.obdelio.app.kalendarsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import sk.obdelio.app.kalendarsk.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarsk.data.SpinnerMonthlyIntervalTypeItem;
import sk.obdelio.app.kalendarsk.data.Udalost;

public class MonthlyIntervalTypeSpinnerAdapter extends ArrayAdapter<SpinnerMonthlyIntervalTypeItem> {

	LayoutInflater inflater;
	private ArrayList<SpinnerMonthlyIntervalTypeItem> spinnerItems;
	private Context context;
	SpinnerMonthlyIntervalTypeItem spinnerItem = null;
	
	/**
	 * Sentinel passed as the week number to select the "last" ordinal; it lies outside the 1 to 4
	 * range used for the other ordinals.
	 */
	static final int LAST_WEEK = -1; // vlastna konstanta pre posledny tyzden v mesiaci

	public MonthlyIntervalTypeSpinnerAdapter(Context context, int resource,
			ArrayList<SpinnerMonthlyIntervalTypeItem> spinnerItems) {
		super(context, resource, spinnerItems);
		this.context = context;
		this.spinnerItems = spinnerItems;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getCustomView(position, convertView, parent);
		// Only the closed spinner view loses its padding; drop-down rows keep the layout's
		// padding.
		view.setPadding(0, 0, 0, 0);
		return view;
	}
	
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused. The tag lets the
        // chosen interval type be read back from the view.
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);
        spinnerItem = spinnerItems.get(position);
        textView.setText(spinnerItem.text);
        textView.setTag(spinnerItem.intervalType);
    	
        return textView;
    }
    
    /**
     * The day-of-month choice is always added. The week-number choice is added only when
     * DAY_OF_WEEK_IN_MONTH is 1 to 4, and the last-week choice only when the day falls in the
     * month's final seven days. Example: the 30th of a 31-day month has in-month index 5, so it
     * gets no week-number choice, and since from is 25 and 30 is at least 25, it gets the
     * last-week choice. The 22nd of a 28-day February gets both extra choices.
     */
    public void fillInItems(Calendar calendar) {
    	spinnerItems.clear();

    	String text = createTextForDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
    	spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.DAY_OF_MONTH, text));
    	
		if (calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) < 5) { // ak je poradie dna v mesiaci > 4, tato moznost sa do spinnera neprida
    		text = createTextForWeekSerialNumber(context, calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH), calendar.get(Calendar.DAY_OF_WEEK), true);
        	spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.WEEK_SERIAL_NUMBER, text));
		}

    	int from = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 6;
    	
    	if (calendar.get(Calendar.DAY_OF_MONTH) >= from) { // den patri do posledneho tyzdna mesiaca
    		text = createTextForWeekSerialNumber(context, LAST_WEEK, calendar.get(Calendar.DAY_OF_WEEK), true);
        	spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.LAST_WEEK, text));
    	}
    }
    
    private String createTextForDayOfMonth(int DAY_OF_MONTH) {
    	return context.getString(R.string.always_day_of_month, DAY_OF_MONTH);
    }
    
    /**
     * Sunday, Wednesday and Saturday use the feminine ordinal resources and their own accusative
     * day strings. The other four days use the masculine ordinals and the lowercased long day
     * name. A week number that is neither LAST_WEEK nor 1 to 4 gives an empty ordinal. When
     * withWordAlways is true, the R.string.always text is placed first.
     */
    public static String createTextForWeekSerialNumber(Context context, int WEEK_SERIAL_NUMBER, int DAY_OF_WEEK, boolean withWordAlways) {
    	String ordinal = "";
    	String day = "";
    	String text = "";
    	
    	switch (DAY_OF_WEEK) {
    	case Calendar.SUNDAY:
    	case Calendar.WEDNESDAY:
    	case Calendar.SATURDAY:
    		ordinal = (WEEK_SERIAL_NUMBER == LAST_WEEK) ? context.getString(R.string.sk_last_feminine) :
    			(
        			(WEEK_SERIAL_NUMBER == 1) ? context.getString(R.string.sk_first_feminine) : 
            		(WEEK_SERIAL_NUMBER == 2) ? context.getString(R.string.sk_second_feminine) : 
            		(WEEK_SERIAL_NUMBER == 3) ? context.getString(R.string.sk_third_feminine) : 
    				(WEEK_SERIAL_NUMBER == 4) ? context.getString(R.string.sk_fourth_feminine) : ""
    			);
    		day = (DAY_OF_WEEK == Calendar.SUNDAY) ? context.getString(R.string.sk_sunday_accusative) :
				(DAY_OF_WEEK == Calendar.WEDNESDAY) ? context.getString(R.string.sk_wednesday_accusative) : 
				(DAY_OF_WEEK == Calendar.SATURDAY) ? context.getString(R.string.sk_saturday_accusative) : "";
    		break;
    	case Calendar.MONDAY:
    	case Calendar.TUESDAY:
    	case Calendar.THURSDAY:
    	case Calendar.FRIDAY:
    		ordinal = (WEEK_SERIAL_NUMBER == LAST_WEEK) ? context.getString(R.string.sk_last_masculine) :
    			(
    	    		(WEEK_SERIAL_NUMBER == 1) ? context.getString(R.string.sk_first_masculine) : 
    	        	(WEEK_SERIAL_NUMBER == 2) ? context.getString(R.string.sk_second_masculine) : 
    	        	(WEEK_SERIAL_NUMBER == 3) ? context.getString(R.string.sk_third_masculine) : 
    				(WEEK_SERIAL_NUMBER == 4) ? context.getString(R.string.sk_fourth_masculine) : ""
    			);
           	day = KalendarDataDniMesiace.getDayOfWeekLong(KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(DAY_OF_WEEK)).toLowerCase();
    		break;
    	}
		if (withWordAlways)
			text += context.getString(R.string.always);
		return text + context.getString(R.string.always_week_serial_number, ordinal, day);
    }
}
