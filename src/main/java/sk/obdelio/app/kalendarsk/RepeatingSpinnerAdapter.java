/*
 * Spinner adapter that shows each repeat option as a TextView holding its string resource, tagged
 * with its repeat type. The same view serves the drop-down rows and the closed spinner, and only
 * the closed spinner has its padding removed.
 */
package sk.obdelio.app.kalendarsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.obdelio.app.kalendarsk.data.SpinnerRepeatingItem;

public class RepeatingSpinnerAdapter extends ArrayAdapter<SpinnerRepeatingItem> {

	LayoutInflater inflater;
	private ArrayList<SpinnerRepeatingItem> spinnerItems;
	SpinnerRepeatingItem spinnerItem = null;

	public RepeatingSpinnerAdapter(Context context, int resource,
			ArrayList<SpinnerRepeatingItem> spinnerItems) {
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
	
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused. setText with an int
        // treats resId as a string resource id, and the tag lets the selected repeat type be read
        // back from the view.
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);
        
        spinnerItem = spinnerItems.get(position);
        textView.setText(spinnerItem.resId);
        textView.setTag(spinnerItem.typOpakovania);

        return textView;
    }
    
}
