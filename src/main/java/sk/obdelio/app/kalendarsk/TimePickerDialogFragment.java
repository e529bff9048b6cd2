package sk.obdelio.app.kalendarsk;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Vyber hodiny a minuty; argumenty "hour" a "minute", vysledok dostane aktivita cez onTimeSet.
 */
public class TimePickerDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int hour = args.getInt("hour");
        int minute = args.getInt("minute");

        // 24-hodinovy cas, ako ho aplikacia zobrazuje (H:mm)
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getActivity(), hour, minute, true);
    }
}
