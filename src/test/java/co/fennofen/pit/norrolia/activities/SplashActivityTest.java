/*
 * Checks the splash screen's first-run setup, its timed status sequence and its handoff to
 * MainActivity, stepping through the delays with Robolectric's paused main looper. On first start
 * the splash seeds default preferences and broadcasts a launcher shortcut request, and later
 * starts keep the stored values. The status text changes every 500 ms, the bar is at 100 by 2300
 * ms with nothing started yet, and MainActivity is started by 2800 ms unless back was pressed.
 */
package co.fennofen.pit.norrolia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks for the launcher INSTALL_SHORTCUT action among all broadcasts the app has sent.
     */
    private boolean shortcutSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartSeedsPreferencesStepsStatusThenOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A first start sets KEY_SHORTCUT_ADDED and KEY_LIMIT_WIFI to true and KEY_FORCE_SDCARD to
        // false. The getter defaults are the opposite values, so a missing key fails the
        // assertion.
        assertTrue(prefs.getBoolean("KEY_SHORTCUT_ADDED", false));
        assertTrue(prefs.getBoolean("KEY_LIMIT_WIFI", false));
        assertFalse(prefs.getBoolean("KEY_FORCE_SDCARD", true));
        assertTrue(shortcutSent());

        TextView status = splash.findViewById(R.id.tv_splash_status);
        ProgressBar bar = splash.findViewById(R.id.pb_splash_progress);
        int[] texts = {R.string.TEXT_55, R.string.TEXT_56, R.string.TEXT_43, R.string.TEXT_39};
        // Each 500 ms of looper time moves the status text on to the next message, in this order.
        for (int text : texts) {
            idle(500);
            assertEquals(app.getString(text), status.getText().toString());
        }
        idle(300);
        assertEquals(100, bar.getProgress());
        assertNull(shadowOf(splash).getNextStartedActivity());

        idle(500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartKeepsChangedPreferences() {
        // With the shortcut already marked as added, a later start must neither send the broadcast
        // again nor overwrite the user's Wi-Fi choice.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("KEY_SHORTCUT_ADDED", true).putBoolean("KEY_LIMIT_WIFI", false).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("KEY_LIMIT_WIFI", true));
        assertFalse(shortcutSent());
    }

    @Test
    public void backOnTheSplashCancelsTheLaunch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Five seconds is well past the 2800 ms launch point, so no started activity means back
        // cancelled the pending launch.
        idle(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
