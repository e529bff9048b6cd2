/*
 * Checks the nameday search screen: a query typed in capitals and without diacritics must narrow
 * the list to one row. That row shows the name with its accents and its date. The filter publishes
 * its result asynchronously, so the test polls the adapter's count while it drains the main
 * looper.
 */
package sk.obdelio.app.kalendarsk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchNamedayActivityTest {

    @Test
    public void typingWithoutDiacriticsListsTheNameWithItsDate() throws Exception {
        SearchNamedayActivity activity = Robolectric.buildActivity(SearchNamedayActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.list_view);
        // The unfiltered count is the baseline that the wait loop compares against.
        int all = listView.getAdapter().getCount();

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("LUBICA", false);
        // the filter runs on its own thread and publishes on the main looper
        for (int i = 0; i < 200 && listView.getAdapter().getCount() == all; i++) {
            // At most 200 rounds of 10 ms, about 2 s. The loop stops as soon as the count changes,
            // and the assertion after it fails if it never does.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one row must remain, and it is built fresh from the adapter to read its name and
        // date.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Ľubica", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("17. marca", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
    }
}
