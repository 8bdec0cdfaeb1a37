package start;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import server.AppServer;

/**
 * The start (README): with the server stand-in up, runs the app in Robolectric from the
 * manifest's application and its launcher activity, and prints what the screen shows. While the
 * manifest has no launcher, it opens each screen the manifest declares instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A device on a 4G network (Robolectric's own is a 2G one, on which the shelf fetches nothing).
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                            TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            System.out.println("application: " + app.getClass().getName());
            List<Intent> intents = new ArrayList<>();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch != null) {
                intents.add(launch);
            } else {
                for (ActivityInfo info : app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                    intents.add(new Intent().setClassName(app.getPackageName(), info.name));
                }
            }
            for (Intent intent : intents) {
                String name = intent.getComponent().getClassName();
                System.out.println("== " + name.substring(name.lastIndexOf('.') + 1));
                try {
                    Activity activity = Robolectric.buildActivity(
                            Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                    // The screen's requests are answered on background threads: let them come in.
                    for (int i = 0; i < 30; i++) {
                        Thread.sleep(100);
                        ShadowLooper.idleMainLooper();
                    }
                    print(activity.getWindow().getDecorView(), "  ");
                    if (ShadowToast.getTextOfLatestToast() != null) {
                        System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
                    }
                } catch (Exception | LinkageError e) {
                    // A screen that needs its caller's extras can't start on its own.
                    System.out.println("  (not started on its own: " + e + ")");
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (!text.isEmpty() || !state.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + state + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
