/*
 * Schedules an update broadcast on the main looper to this package's widget providers, optionally
 * limited to given widget ids.
 */
package sk.obdelio.app.kalendarsk.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class WidgetUpdater {

    /**
     * Po delayMillis posle ACTION_APPWIDGET_UPDATE widgetom tohto balika. type (1 styl widgetu,
     * 2 vyber mien) sa nerozlisuje, kazdy widget sa aktualizuje cely; ids obmedzi aktualizaciu na
     * tieto widgety (null = vsetky). Ak balik nema nainstalovany ziadny widget, nerobi nic.
     */
    public static void updateWidgets(Context context, int type, int[] ids, long delayMillis) {
        // Only the application context is captured by the delayed runnable, so the caller's
        // context is not kept alive during the delay.
        final Context appContext = context.getApplicationContext();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
                if (appWidgetManager == null)
                    return;

                for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
                    // Providers from other packages are skipped, so only this app's own widgets
                    // get the broadcast.
                    if (!info.provider.getPackageName().equals(appContext.getPackageName()))
                        continue;

                    int[] widgetIds = appWidgetManager.getAppWidgetIds(info.provider);
                    if (ids != null)
                        widgetIds = Arrays.stream(widgetIds).filter(id -> Arrays.stream(ids).anyMatch(i -> i == id)).toArray();
                    // A provider with no remaining ids gets no broadcast at all.
                    if (widgetIds.length == 0)
                        continue;

                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // The explicit component makes the broadcast reach only this provider,
                    // carrying just its filtered ids.
                    intent.setComponent(info.provider);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                    appContext.sendBroadcast(intent);
                }
            }
        }, delayMillis);
    }
}
