/*
 * Robolectric tests of the notification bell on the shows list, checked against what the backend
 * returns for a registration id. Each test starts from AppHost.freshProcess. firstShowRow launches
 * the main screen and taps the first day to reach a show row, and subscriptions asks the backend
 * which shows it holds for an id. The first test drives the bell by clicks, while the second runs
 * ShowSubscribeTask directly, first without a network and then with one.
 */
package app.norrolia.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.ShowSubscribeTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bell on a show row subscribes and unsubscribes the show on bor.php. */
@RunWith(RobolectricTestRunner.class)
public class ShowAdapterBellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Runs before each test so that state left by one test, such as a stored registration id,
        // does not reach the next.
        AppHost.freshProcess();
    }

    /** Starts the main screen and taps the first day: the first show's row. */
    private static View firstShowRow() {
        MainActivity main = AppHost.launchMain();
        RecyclerView days = main.findViewById(R.id.recyclerView);
        assertTrue(AppHost.await(() -> days.getChildCount() > 0));
        AppHost.tap(days, 0);
        RecyclerView shows = main.findViewById(R.id.recyclerView);
        // The adapter type check tells the show list apart from the day list, which uses the same
        // view id.
        assertTrue(AppHost.await(() -> shows.getAdapter() instanceof ShowAdapter && shows.getChildCount() > 0));
        return shows.getChildAt(0);
    }

    /** The shows the backend holds for this registration id. */
    private static String subscriptions(String regId) throws Exception {
        // The query is JSON, URL-encoded into the a parameter. The data array under reg::bor:: and
        // select holds one object per subscribed show, as the assertions below compare.
        JSONObject q = new JSONObject().put("additionals", new JSONObject().put("3", true))
                .put("show_name", "-").put("registration_id", regId);
        URL url = new URL("https://service.example/ws/bor.php?a=" + URLEncoder.encode(q.toString(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("reg::bor::").getJSONObject("select").getJSONArray("data");
            return data.toString();
        }
    }

    @Test
    public void bellShowsWithARegistrationIdSubscribesUnsubscribesAndRemembers() throws Exception {
        // With no registration id stored, the bell stays hidden.
        assertEquals(View.GONE, firstShowRow().findViewById(R.id.btn_notification).getVisibility());

        // Any id from GoogleCloudMessaging will do; storing it under KEY_REGISTRATION_ID in the
        // default shared preferences is what makes the bell appear.
        String regId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app).register("sender");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_REGISTRATION_ID", regId).commit();
        // Per-show bell flags kept on the device, keyed by show name.
        SharedPreferences bells = app.getSharedPreferences("co.fennofen.pit.norrolia_notifications", Context.MODE_PRIVATE);

        View row = firstShowRow();
        String show = ((TextView) row.findViewById(R.id.text1)).getText().toString();
        View bell = row.findViewById(R.id.btn_notification);
        assertEquals(View.VISIBLE, bell.getVisibility());
        assertFalse(bell.isSelected());
        bell.performClick();
        // The click finishes asynchronously, so the test waits for the bell to turn selected.
        assertTrue(AppHost.await(bell::isSelected));
        assertTrue(bells.getBoolean(show, false));
        // The backend now holds exactly this one show for the id.
        assertEquals("[{\"show_name\":\"" + show + "\"}]", subscriptions(regId));

        // A fresh launch reads the remembered flag, so the bell starts selected.
        View again = firstShowRow().findViewById(R.id.btn_notification);
        assertTrue(again.isSelected());
        again.performClick();
        assertTrue(AppHost.await(() -> !again.isSelected()));
        // Unsubscribing removes the key rather than writing false.
        assertFalse(bells.contains(show));
        assertEquals("[]", subscriptions(regId));
    }

    @Test
    public void subscribingOfflineChangesNothingAndBeforeAnIdIsStoredSendsThisDevicesId() throws Exception {
        View row = firstShowRow();
        View bell = row.findViewById(R.id.btn_notification);
        String show = ((TextView) row.findViewById(R.id.text1)).getText().toString();
        String regId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app).register("sender");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The array is built before the loop runs, so its second entry is the network info
        // captured while still online; the first pass runs offline and the second online.
        for (NetworkInfo info : new NetworkInfo[] {null, network.getActiveNetworkInfo()}) {
            shadowOf(network).setActiveNetworkInfo(info);
            boolean[] done = {false};
            // No id is in preferences here; the task receives the id as an argument and must send
            // that one.
            new ShowSubscribeTask(app, show, regId, row) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    done[0] = true;
                }
            }.execute();
            assertTrue(AppHost.await(() -> done[0]));
            // Offline the bell stays unselected, and online it turns selected.
            assertEquals(info != null, bell.isSelected());
        }
        // After both passes the backend holds the show once for this id.
        assertEquals("[{\"show_name\":\"" + show + "\"}]", subscriptions(regId));
    }
}
