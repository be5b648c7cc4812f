/*
 * Robolectric tests of the day list on the main screen, plus static helpers that other list tests
 * use. rows reads each visible row as its texts, tap clicks a row by its leading text, cached
 * seeds the Volley cache with an answer, and withProxy points the HTTPS proxy at a local socket so
 * requests hang or fail. The tests cover a normal load, empty or malformed answers, failed and
 * abandoned requests, resuming, and offline menu actions. The tall screen qualifier gives the
 * RecyclerView room to lay out every row, which rows needs because it reads only laid-out
 * children.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppController;

import com.android.volley.Cache;
import com.android.volley.CacheDispatcher;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The day list; its helpers also serve the other list screens' tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DayFragmentTest {

    static View screen(MainActivity main) {
        // Looks up whatever fragment is in the container, so the helpers follow whichever list
        // screen is showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The rows of the shown list once they are there, each as its visible texts joined by "|". */
    static List<String> rows(MainActivity main) {
        RecyclerView list = screen(main).findViewById(R.id.recyclerView);
        assertTrue(AppHost.await(() -> list.getChildCount() > 0));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's text starts with a separator, which substring(1) drops, giving for
            // example "3 - Wednesday|Liquid Hours, Jungle Frequencies|2 Shows".
            rows.add(texts(list.getChildAt(i)).substring(1));
        }
        return rows;
    }

    private static String texts(View view) {
        // A view that is not visible adds nothing, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Empty text views add nothing, so no empty fields appear between separators.
            return ((TextView) view).length() > 0 ? "|" + ((TextView) view).getText() : "";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for a view that is
        // neither text nor group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Taps the first row whose texts start with the given text. */
    static void tap(MainActivity main, String text) {
        List<String> rows = rows(main);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                RecyclerView list = screen(main).findViewById(R.id.recyclerView);
                // Maps child i to its adapter position, which differs from i once the list has
                // scrolled.
                AppHost.tap(list, list.getChildAdapterPosition(list.getChildAt(i)));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Keeps a fresh answer for the URL in the cache of the app's Volley queue, as an earlier answer would. */
    static void cached(String url, String body) throws Exception {
        Cache cache = ((AppController) RuntimeEnvironment.getApplication()).getRequestQueue().getCache();
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes("UTF-8");
        // With the maximum ttl and softTtl the entry never expires or needs refreshing, so Volley
        // answers from it without a network request.
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        cache.put(url, entry);
    }

    /** The latest toast starts with the text, the progress bar still shows and no row came. */
    static void assertToastAndProgress(MainActivity main, int text) {
        assertTrue(AppHost.await(() -> ShadowToast.getLatestToast() != null));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(main.getString(text)));
        // a failed request hides the progress bar; a bad answer or no network leaves it
        assertEquals(text == R.string.TEXT_9 ? View.GONE : View.VISIBLE,
                screen(main).findViewById(R.id.progressbar).getVisibility());
        assertEquals(0, ((RecyclerView) screen(main).findViewById(R.id.recyclerView)).getChildCount());
    }

    interface Steps {
        void run(ServerSocket proxy) throws Exception;
    }

    /** Runs the steps with the JVM's HTTPS proxy at a socket of the test's own (closed: refusing). */
    static void withProxy(boolean listening, Steps steps) throws Exception {
        AppHost.start();
        String port = System.getProperty("https.proxyPort");
        // Port 0 lets the system pick a free port. When the proxy is not meant to listen, closing
        // the socket at once leaves that port refusing connections, so requests fail fast.
        ServerSocket proxy = new ServerSocket(0);
        try {
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            if (!listening) {
                proxy.close();
            }
            // With the socket open, connections wait in its backlog and are never accepted, so
            // requests hang.
            steps.run(proxy);
        } finally {
            proxy.close();
            System.setProperty("https.proxyPort", port);
        }
    }

    /** The user leaves (or quits) while the test's proxy holds the requests, which then fail. */
    static void leaveBeforeTheAnswer(Consumer<ActivityController<MainActivity>> leave) throws Exception {
        withProxy(true, proxy -> {
            // setup brings the activity to resumed; leave then takes it down while its requests
            // are still held.
            leave.accept(Robolectric.buildActivity(MainActivity.class).setup());
            // Runs the main-thread work posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            // Closing the proxy makes the held requests fail after the user has left.
            proxy.close();
            // The await result is ignored; the call only spends one second, during which the
            // failures can arrive at the finished screen.
            long end = System.currentTimeMillis() + 1000;
            AppHost.await(() -> System.currentTimeMillis() > end);
        });
    }

    @Test
    public void mainScreenListsTheDaysWithTheirShows() {
        MainActivity main = AppHost.launchMain();
        // Each row shows the day title, its show names joined by commas, and the show count.
        assertEquals(Arrays.asList(
                "1 - Monday|Deep Roots Session, Bassline Theory, Midnight Rollers|3 Shows",
                "3 - Wednesday|Liquid Hours, Jungle Frequencies|2 Shows",
                "5 - Friday|Friday Night Pressure, Halftime Lab, Old School Vault, Fresh Signals|4 Shows"),
                rows(main));
        assertEquals(View.GONE, screen(main).findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void emptyOrMalformedDayAnswerToastsBadAnswerAndKeepsTheProgressBar() throws Exception {
        // This is the same URL the fragment requests, baseUrl plus the encoded query, so the
        // cached body is what it receives. Both an empty data array and a day without shows count
        // as a bad answer.
        String url = new DayFragment().baseUrl
                + URLEncoder.encode("{\"additionals\":{\"4\":true},\"view\":\"day\"}", "UTF-8");
        for (String body : new String[] {"{\"reg::bassdrive::\":{\"select\":{\"data\":[]}}}",
                "{\"reg::bassdrive::\":{\"select\":{\"data\":[{\"title\":\"1 - Monday\"}]}}}"}) {
            ShadowToast.reset();
            cached(url, body);
            assertToastAndProgress(AppHost.launchMain(), R.string.TEXT_8);
        }
    }

    @Test
    public void failedDayRequestToastsTheErrorAndAfterQuittingIsDropped() throws Exception {
        // A refused connection fails the request, giving the TEXT_9 toast and a hidden progress
        // bar. Quitting before the answer then must not break when the failure arrives.
        withProxy(false, proxy -> assertToastAndProgress(AppHost.launchMain(), R.string.TEXT_9));
        leaveBeforeTheAnswer(main -> main.pause().stop().destroy());
    }

    @Test
    public void resumingReloadsTheDaysWithoutANewRequestQueue() {
        AppHost.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        rows(main.get());
        // Counts Volley cache dispatcher threads, one per started request queue.
        long queues = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
        // Two pause and resume rounds reload the days, and the thread count must not grow.
        main.pause().resume().pause().resume();
        assertEquals(3, rows(main.get()).size());
        assertEquals(queues, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count());
    }

    @Test
    public void offlineListsToastNoNetworkAndSendNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is how the app sees being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        withProxy(true, proxy -> {
            MainActivity main = AppHost.launchMain();
            // Home and the two menu items each load a list, and each must toast the no-network
            // text.
            for (int item : new int[] {android.R.id.home, R.id.action_radio, R.id.action_station}) {
                ShadowToast.reset();
                main.onOptionsItemSelected(new RoboMenuItem(item));
                assertToastAndProgress(main, R.string.TEXT_2);
            }
            // Any request sent would wait in the proxy's backlog, and accept would return within
            // 500 ms.
            proxy.setSoTimeout(500);
            try {
                proxy.accept().close();
                throw new AssertionError("a request was sent without network");
            } catch (SocketTimeoutException expected) {
                // nothing reached the proxy
            }
        });
    }
}
