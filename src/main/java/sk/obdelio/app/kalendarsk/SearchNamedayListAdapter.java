/*
 * An adapter for the name-day search list. It keeps the full list and a shown list, and its lazily
 * created Filter replaces the shown list with every item whose normalizedName contains the typed
 * text, then redraws. Each row shows the name and date of the shown item at that position.
 */
package sk.obdelio.app.kalendarsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;

/**
 * Zoznam mien s datumom menin, filtrovany podla textu bez ohladu na velkost pismen a diakritiku.
 */
public class SearchNamedayListAdapter extends BaseAdapter implements Filterable {

	public static class NamedayDate {
		public String name;
		// male pismena bez diakritiky, podla neho sa filtruje
		public String normalizedName;
		public String date;

		public NamedayDate(String name, String normalizedName, String date) {
			this.name = name;
			this.normalizedName = normalizedName;
			this.date = date;
		}
	}

	private LayoutInflater inflater;
	private int resource;
	private List<NamedayDate> allItems;
	/**
	 * Starts as the same list as allItems; only publishResults replaces it.
	 */
	private List<NamedayDate> shownItems;
	private Filter filter;

	public SearchNamedayListAdapter(Context context, int resource, List<NamedayDate> items) {
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.allItems = items;
		this.shownItems = items;
	}

	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public NamedayDate getItem(int position) {
		return shownItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions refer to the filtered list, so an item's id changes whenever the filter
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and both of its text fields are overwritten, so no old text
		// remains.
		View view = (convertView != null) ? convertView : inflater.inflate(resource, parent, false);
		NamedayDate item = shownItems.get(position);
		((TextView) view.findViewById(R.id.tvName)).setText(item.name);
		((TextView) view.findViewById(R.id.tvDate)).setText(item.date);
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The typed text is trimmed, lowercased and normalized before the contains
					// test. A null constraint becomes "", which every name contains, so the full
					// list comes back.
					String text = (constraint == null) ? "" : KalendarDataLanguageSpecific.normalize(constraint.toString().toLowerCase().trim());
					List<NamedayDate> result = new ArrayList<NamedayDate>();
					for (NamedayDate item : allItems) {
						if (item.normalizedName.contains(text))
							result.add(item);
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = result;
					filterResults.count = result.size();
					return filterResults;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread after performFiltering, so shownItems is swapped only
					// there.
					shownItems = (List<NamedayDate>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
