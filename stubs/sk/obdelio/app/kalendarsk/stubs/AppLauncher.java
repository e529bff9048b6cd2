// Stands in for the device's home screen: starts the manifest's launcher activity in Robolectric
// with the calendar provider stand-in installed, prints the texts on the screen and saves a PNG of
// the window to target/start.png. Optional -Dday=yyyy-MM-dd opens that day as a reminder does;
// -Devent=TEXT first makes an event with that text through the "new event" screen, as a user would.
package sk.obdelio.app.kalendarsk.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import sk.obdelio.app.kalendarsk.NewEventActivity;
import sk.obdelio.app.kalendarsk.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String day = System.getProperty("day", "");
        if (!day.isEmpty()) {
            LocalDate d = LocalDate.parse(day);
            intent.putExtra("day", d.getDayOfMonth());
            intent.putExtra("month", d.getMonthValue() - 1);
            intent.putExtra("year", d.getYear());
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String udalost = System.getProperty("event", "");
        if (!udalost.isEmpty())
            vytvorUdalost(activity, udalost);

        View okno = activity.getWindow().getDecorView();
        System.out.println("---- " + intent.getComponent().getClassName());
        vypis(okno);
        Bitmap bitmap = Bitmap.createBitmap(okno.getWidth(), okno.getHeight(), Bitmap.Config.ARGB_8888);
        okno.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- " + png.getAbsolutePath());
    }

    /** As a user: "new event" from the menu, the text typed, saved; the day then reloads. */
    private static void vytvorUdalost(Activity activity, String text) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_new_event);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity nova = Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
        ((EditText) nova.findViewById(R.id.txtText)).setText(text);
        shadowOf(nova).clickMenuItem(R.id.action_save_event);
        // the save runs on a thread and posts back to the UI thread
        for (int i = 0; i < 250 && !nova.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void vypis(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                vypis(((ViewGroup) v).getChildAt(i));
    }
}
