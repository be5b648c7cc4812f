package co.fennofen.pit.norrolia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.NotificationPrefs;
import co.fennofen.pit.norrolia.helper.PreferencesManager;

import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host for tests: starts the stand-in backend (stubs/backend/backend.py) once per JVM and
 * points the JVM's HTTP(S) at it (proxy on 127.0.0.1, the backend's own trust store; the app's code
 * stays as it is), waits for answers on the main looper and taps list rows as a finger does.
 */
public final class AppHost {
    private AppHost() {
    }

    public static synchronized void start() {
        // a system property, not a static field: each Robolectric sandbox loads this class anew
        if (System.getProperty("https.proxyPort") != null) {
            return;
        }
        try {
            Process process = new ProcessBuilder("python3", "stubs/backend/backend.py")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null) {
                throw new IllegalStateException("the stand-in backend did not start");
            }
            for (String pair : line.trim().split(" ")) {
                String[] kv = pair.split("=", 2);
                switch (kv[0]) {
                    case "PORT":
                        for (String scheme : new String[] {"http", "https"}) {
                            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                            System.setProperty(scheme + ".proxyPort", kv[1]);
                        }
                        break;
                    case "TRUSTSTORE":
                        System.setProperty("javax.net.ssl.trustStore", kv[1]);
                        break;
                    case "PASSWORD":
                        System.setProperty("javax.net.ssl.trustStorePassword", kv[1]);
                        break;
                    default:
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh process for the next test: the backend is up, and the app's singletons, which would
     * still hold the previous test's application, are gone.
     */
    public static void freshProcess() {
        start();
        for (Class<?> c : new Class<?>[] {AppState.class, PreferencesManager.class, NotificationPrefs.class,
                FavoritesStore.class, com.google.android.gms.gcm.GoogleCloudMessaging.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** The main screen, as the splash opens it, with the backend up. */
    public static MainActivity launchMain() {
        start();
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Whom AppState tells of its changes. */
    public static List<Object> listeners() {
        PropertyChangeSupport support = ReflectionHelpers.getField(AppState.getInstance(), "propertySupport");
        return Arrays.asList((Object[]) support.getPropertyChangeListeners());
    }

    /** Idles the main looper until the condition holds (network answers arrive there), for at most 15 s. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Taps the list row at the position: a down and an up at its centre, as a finger does. */
    public static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
