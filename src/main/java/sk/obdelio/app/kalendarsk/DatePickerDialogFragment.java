/*
 * Shows a date picker dialog filled from the fragment arguments. The hosting activity is cast to
 * DatePickerDialog.OnDateSetListener, so it must implement that interface, and it receives the
 * chosen date.
 */
package sk.obdelio.app.kalendarsk;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Vyber datumu; argumenty "day", "month" (od 0) a "year", vysledok dostane aktivita cez onDateSet.
 */
public class DatePickerDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A key missing from the arguments reads as 0 through Bundle.getInt.
        int day = args.getInt("day");
        int month = args.getInt("month");
        int year = args.getInt("year");

        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
    }
}
