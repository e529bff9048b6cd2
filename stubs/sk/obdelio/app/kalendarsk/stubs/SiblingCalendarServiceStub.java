// Stands in for a sibling calendar app (sk.obdelio.app.kalendarcz / ...kalendarpl), which
// Robolectric cannot install: its package, and its MessengerService bound under the sibling's
// component name. Like a service in another process, every message crosses a Parcel. It answers
// code 3 from its own flag, takes code 4 into that flag and keeps a copy of all it is sent.
package sk.obdelio.app.kalendarsk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public class SiblingCalendarServiceStub {

    public boolean jeHlavny;
    public final List<Message> prijate = new ArrayList<Message>();
    private final List<Messenger> klienti = new ArrayList<Messenger>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            prijate.add(Message.obtain(msg));
            switch (msg.what) {
                case 1:
                    klienti.add(msg.replyTo);
                    break;
                case 2:
                    klienti.remove(msg.replyTo);
                    break;
                case 3:
                    for (Messenger klient : klienti) {
                        try {
                            klient.send(Message.obtain(null, 3, jeHlavny ? 1 : 0, 0));
                        } catch (RemoteException e) {
                            // client gone
                        }
                    }
                    break;
                case 4:
                    jeHlavny = msg.arg1 == 1;
                    break;
            }
        }
    });

    /**
     * Installs the sibling package (a version with events) and binds its service for the
     * connector's intent.
     */
    public SiblingCalendarServiceStub(String balik, boolean jeHlavny) {
        this.jeHlavny = jeHlavny;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = balik;
        info.versionCode = 400;
        shadowOf(app.getPackageManager()).installPackage(info);

        ComponentName component = new ComponentName(balik, balik + ".MessengerService");
        Intent intent = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
        intent.setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                new InyProces(messenger.getBinder()));
    }

    // a binder of another process: no local interface, so each call is parcelled
    private static class InyProces extends Binder {
        private final IBinder ciel;

        InyProces(IBinder ciel) {
            this.ciel = ciel;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return ciel.transact(code, data, reply, flags);
        }
    }
}
