/*
 * A preference that opens a confirmation dialog. Its nested dialog fragment is built for one
 * preference key; when the user confirms, it stores true through the preference itself, and on
 * cancel the stored value stays as it was.
 */
package sk.obdelio.app.kalendarsk;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Polozka "zistit vlastnu polohu" (get_own_location). Potvrdenie dialogu ulozi true pod jej
 * klucom, co v SettingsFragment spusti nove hladanie polohy (ten hodnotu vrati na false).
 */
public class GetOwnLocationDialogPreference extends DialogPreference {

    public GetOwnLocationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class GetOwnLocationPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

        /**
         * The key goes under ARG_KEY, which is where getPreference() in the base dialog fragment
         * looks up the preference that this dialog belongs to.
         */
        public static GetOwnLocationPreferenceDialogFragmentCompat newInstance(String key) {
            GetOwnLocationPreferenceDialogFragmentCompat fragment = new GetOwnLocationPreferenceDialogFragmentCompat();
            Bundle bundle = new Bundle(1);
            bundle.putString(ARG_KEY, key);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                ((GetOwnLocationDialogPreference) getPreference()).persistBoolean(true);
            }
        }
    }
}
