/*
 * Reads two settings from the default shared preferences: the pro flag, which is false when unset,
 * and the calendar style, which is mapped to a theme style resource.
 */
package sk.obdelio.app.kalendarsk.versionpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sk.obdelio.app.kalendarsk.R;
import sk.obdelio.app.kalendarsk.utils.AppConstants;

public class ProUtils {

    /**
     * Stav zakupenia verzie pro. Aplikacia ho nikde nenastavuje, preto zostava false.
     */
    public static final String VERSION_PRO_PURCHASED = "version_pro_purchased";

    public static boolean isVersionPro(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(VERSION_PRO_PURCHASED, false);
    }

    /**
     * Tema podla nastavenia calendar_style; neznama hodnota dava standardnu temu.
     */
    public static int getApplicationTheme(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each comparison calls equals on the constant. The unset case defaults to the standard
        // value, and any other unknown string falls through to the standard theme.
        String style = sp.getString("calendar_style", AppConstants.CALENDAR_STYLE_PREF_STANDARD);

        if (AppConstants.CALENDAR_STYLE_PREF_CLASSIC.equals(style))
            return R.style.AppTheme_Classic;
        if (AppConstants.CALENDAR_STYLE_PREF_MODERN.equals(style))
            return R.style.AppTheme_Modern;
        if (AppConstants.CALENDAR_STYLE_PREF_RETRO.equals(style))
            return R.style.AppTheme_Retro;
        return R.style.AppTheme_Standard;
    }
}
