/*
 * Shows a searchable list of name days. onCreate applies the theme, sets up an already-expanded
 * SearchView, and fills a ListView with one entry per name built from KalendarDataMena.mena. Each
 * change of the query text is passed to the adapter's filter.
 */
package sk.obdelio.app.kalendarsk;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarsk.data.KalendarData;
import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarsk.data.KalendarDataMena;
import sk.obdelio.app.kalendarsk.versionpro.ProUtils;

public class SearchNamedayActivity extends AppCompatActivity {

	SearchView searchView;
	ListView listView;
	SearchNamedayListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated layout and the theme-attribute lookup below
		// use the chosen theme.
		setTheme(ProUtils.getApplicationTheme(getApplicationContext()));
		setContentView(R.layout.activity_search_nameday);
						
		searchView = (SearchView) findViewById(R.id.search_view);

        TypedValue outTypedValue = new TypedValue();
        // The custom background is applied only if the current theme defines
        // drawableSearchViewLine.
        if (getTheme().resolveAttribute(R.attr.drawableSearchViewLine, outTypedValue, true)) {
            Drawable background = getResources().getDrawable(outTypedValue.resourceId, getTheme());
            searchView.setBackground(background);
        }

        
        searchView.setActivated(true);
        searchView.setQueryHint(getResources().getString(R.string.search_nameday_hint));
        // Expanding and un-iconifying shows the field open at once; clearFocus then leaves it
        // without focus.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        searchView.clearFocus();

		// ListView
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new SearchNamedayListAdapter(this, R.layout.search_nameday_list_item, prepareNamedayDateList());
		listView.setAdapter(adapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() { // to sa zavola kazdym stlacenim klavesnice
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
            	// Filtering runs on every text change, not only on submit; returning false leaves
            	// default handling in place.
            	adapter.getFilter().filter(s);
        		return false;
            }
        });

	}
	
	/**
	 * Index i of mena stands for day i+1 of the year. Entry 0 is skipped but still advances the
	 * day to 2, so entry 1 maps to day 2 of month 0. Blank entries only advance the date. Other
	 * entries are split on commas, and each name becomes one item with its trimmed text, a
	 * normalized lowercase key and date text from getDateText2. When the day passes
	 * daysOfMonths[monthIndex], the month index goes up and the day resets to 1; for example,
	 * after entry 30, day 32 exceeds 31 and entry 31 becomes day 1 of month 1.
	 */
	List<SearchNamedayListAdapter.NamedayDate> prepareNamedayDateList() {
		List<SearchNamedayListAdapter.NamedayDate> result = new ArrayList<SearchNamedayListAdapter.NamedayDate>();

		int monthIndex = 0, day = 1;
		for (int i=0; i < KalendarDataMena.mena.length; i++) {
			if (i == 0) {
				day++;
				continue;
			}
			String s = KalendarDataMena.mena[i];
			if (s.trim().length() == 0) {
				day++;
				if (day > KalendarData.daysOfMonths[monthIndex]) {
					monthIndex++;
					day = 1;
				}
				continue;
			}
			String[] names = s.split(",");
			for (int in=0;in<names.length;in++) {
				result.add(new SearchNamedayListAdapter.NamedayDate(names[in].trim(),
						KalendarDataLanguageSpecific.normalize(names[in].toLowerCase().trim()),
						KalendarDataLanguageSpecific.getDateText2(day, monthIndex)));
			}
			day++;
			if (day > KalendarData.daysOfMonths[monthIndex]) {
				monthIndex++;
				day = 1;
			}
		}

		return result;
	}

}
