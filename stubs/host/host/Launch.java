/*
 * The host's launcher, for Robolectric as the app's host: starts the launcher activity that the
 * manifest names, as the host would, and then each activity that it starts in turn, and prints
 * what the screen shows.
 *
 * Start: mvn -q test -Dtest=Launch   (see README)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's id, which every device has
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(intent);
        Activity front = launcher;
        // Each started activity is only built and brought up; nothing taps it and no result
        // returns to its starter, unlike a real device, so a launcher awaiting a result shows
        // nothing loaded.
        for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; ) {
            front = start(next);
        }
        System.out.println("In front: " + front.getClass().getName());
        View web = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String url = web instanceof WebView ? shadowOf((WebView) web).getLastLoadedUrl() : null;
        System.out.println("Web view of " + launcher.getClass().getName() + " loaded: " + (url == null ? "nothing yet" : url));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
