/*
 * A spinner adapter over SpinnerIntervalItem values that shows each item's string resource and
 * keeps its interval in the view tag. The closed spinner and the dropdown rows share one view
 * builder, and the padding is removed only in the closed spinner.
 */
package sk.obdelio.app.kalendarsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.obdelio.app.kalendarsk.data.SpinnerIntervalItem;

public class IntervalSpinnerAdapter extends ArrayAdapter<SpinnerIntervalItem> {

	LayoutInflater inflater;
	private ArrayList<SpinnerIntervalItem> spinnerItems;
	SpinnerIntervalItem spinnerItem = null;

	public IntervalSpinnerAdapter(Context context, int resource,
			ArrayList<SpinnerIntervalItem> spinnerItems) {
		super(context, resource, spinnerItems);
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
		view.setPadding(0, 0, 0, 0);
		return view;
	}

    /**
     * A new view is inflated on every call and convertView is never reused, so each row gets a
     * fresh TextView with its own tag.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Tag nesie interval polozky, NewEventActivity ho cita z vybraneho view.
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);

        // spinnerItem is overwritten on every call, so it holds only the item bound last, not the
        // selected one.
        spinnerItem = spinnerItems.get(position);
        textView.setText(spinnerItem.resId);
        textView.setTag(spinnerItem.interval);

        return textView;
    }

}
