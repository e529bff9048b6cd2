/*
 * Robolectric tests of the new-event screen. Each test starts NewEventActivity with a day, a
 * zero-based month and a year in the intent, against a stub calendar provider with calendar read
 * and write granted in setUp, then reads texts back from its views. The text helper asks a
 * spinner's adapter to build one row, so the checks cover the labels the adapter produces for
 * every position, not only the selected one. The snackbar test has to clear the material library's
 * static snackbar queue before it saves.
 */
package sk.obdelio.app.kalendarsk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import sk.obdelio.app.kalendarsk.stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class NewEventActivityTest {

    @Before
    public void setUp() {
        // Registers the stub under the calendar authority before every test, so the activity's
        // calendar queries reach it and not a missing provider.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * The month extra is zero-based: month 2 opens March, as the first test's date label shows.
     * setup() takes the activity through create, start and resume, so its views exist when it
     * returns.
     */
    private NewEventActivity open(int day, int month, int year) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewEventActivity.class)
                .putExtra("year", year).putExtra("month", month).putExtra("day", day);
        return Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
    }

    /**
     * Builds a fresh row view for the position, with no view to recycle, and casts it to TextView.
     * This relies on the spinner rows being plain text views.
     */
    private static String text(Spinner spinner, int position) {
        SpinnerAdapter adapter = spinner.getAdapter();
        return ((TextView) adapter.getView(position, null, spinner)).getText().toString();
    }

    /**
     * The material library queues snackbars in one static manager that Robolectric keeps from test
     * to test; an earlier test's snackbar whose exit never ran would hold back the next one.
     */
    static void forgetEarlierSnackbars() throws ReflectiveOperationException {
        // Looks the class and field up by name at run time, so a renamed class or field in the
        // material library fails here with a ReflectiveOperationException. Setting the static
        // field to null drops whatever snackbar state the earlier test left.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Test
    public void saveWithoutTextShowsErrorNoText() throws Exception {
        NewEventActivity activity = open(25, 2, 2022);
        // The label shows an abbreviated weekday and a one-based month, so day 25 with month extra
        // 2 reads as 25.3.2022.
        assertEquals("pi 25.3.2022", ((TextView) activity.findViewById(R.id.txtOdDatum)).getText().toString());

        // Must run before the save, or the snackbar that the save raises could wait behind one
        // left over from an earlier test.
        forgetEarlierSnackbars();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_event));
        // The snackbar is shown through the main looper, so the queue is drained before its text
        // view is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.errorNoText), message.getText().toString());
    }

    @Test
    public void spinnerTextsFollowStartDateAndIntervalCount() {
        // 25.3.2022 is the fourth and the last Friday of March
        NewEventActivity activity = open(25, 2, 2022);
        Spinner monthly = activity.findViewById(R.id.spinnerMonthlyIntervalType);
        // Three rows because 25 March 2022 is both the fourth Friday (Fridays fall on 4, 11, 18
        // and 25) and the last one, since 25 + 7 = 32 is past the 31 days of March.
        assertEquals(3, monthly.getAdapter().getCount());
        assertEquals("Vždy 25. deň v mesiaci", text(monthly, 0));
        assertEquals("Vždy štvrtý piatok v mesiaci", text(monthly, 1));
        assertEquals("Vždy posledný piatok v mesiaci", text(monthly, 2));

        Spinner repeating = activity.findViewById(R.id.spinnerOpakovanie);
        assertEquals("Neopakuje sa", text(repeating, 0));
        // Index 6 is the custom entry, so the repeat spinner has at least seven rows.
        assertEquals("Vlastné…", text(repeating, 6));

        Spinner interval = activity.findViewById(R.id.spinnerInterval);
        EditText count = activity.findViewById(R.id.etIntervalCount);
        assertEquals("týždeň", text(interval, 1));
        // The count is read when a row view is built: setting the text changes the unit's label at
        // once, with no looper idle. A count of 1 gives one form, 3 another and 5 a third.
        count.setText("3");
        assertEquals("týždne", text(interval, 1));
        count.setText("5");
        assertEquals("týždňov", text(interval, 1));

        // a Sunday in its fifth week offers only the day of month and the last Sunday
        monthly = open(29, 4, 2022).findViewById(R.id.spinnerMonthlyIntervalType);
        // Month extra 4 is May. 29 May 2022 is the fifth Sunday (1, 8, 15, 22, 29), so no ordinal
        // row is offered, only the day of month and the last Sunday.
        assertEquals(2, monthly.getAdapter().getCount());
        assertEquals("Vždy poslednú nedeľu v mesiaci", text(monthly, 1));
    }
}
