/*
 * Tests the radio list opened from the main screen's menu and holds the shared helpers that
 * StationListFragmentTest calls with its own menu item. player waits for the one
 * MediaplayerActivity a tap starts and builds it; the failure helper runs the list once with
 * failing requests and once with a malformed cached answer; the listener helper opens the list
 * twice; the leave helper opens it and backs out at once. Rows are read and tapped through
 * DayFragmentTest's rows and tap.
 */
package app.ui.list;

import static app.ui.list.DayFragmentTest.assertToastAndProgress;
import static app.ui.list.DayFragmentTest.rows;
import static app.ui.list.DayFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class RadioFragmentTest {

    /** Waits for the player the tap started (from its own thread) and opens it. */
    static MediaplayerActivity player(MainActivity main) throws InterruptedException {
        // The tap starts the player from another thread, so the looper is idled until an intent is
        // queued.
        assertTrue(AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        // The pause gives a second, duplicate start time to arrive before the queue is checked for
        // it.
        Thread.sleep(200);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a null from the second call
        // means the tap started exactly one activity.
        assertNull("one tap, one player", shadowOf(main).getNextStartedActivity());
        assertEquals(MediaplayerActivity.class.getName(), intent.getComponent().getClassName());
        MediaplayerActivity player = Robolectric.buildActivity(MediaplayerActivity.class, intent).setup().get();
        // On a live stream the favorite, download and info buttons and the date must all be
        // hidden.
        for (int live : new int[] {R.id.btn_favorites, R.id.btn_download, R.id.btn_info, R.id.crdate}) {
            assertEquals(View.GONE, player.findViewById(live).getVisibility());
        }
        return player;
    }

    @Test
    public void radioListsStreamsUnderQualityHeadersAndATapPlaysOne() throws Exception {
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_radio));
        // Streams are grouped under one "Quality: " header per bitrate, each header followed by
        // its streams.
        assertEquals(Arrays.asList(
                "Quality: 128",
                "Norrolia Main 128|Country: United Kingdom|Cobalt - Night Bus Dub|http://streams.example/live/main-128.mp3",
                "Norrolia Liquid 128|Country: Germany|Mira Solen - Glass Rain|http://streams.example/live/liquid-128.mp3",
                "Quality: 56",
                "Norrolia Main 56|Country: United Kingdom|Cobalt - Night Bus Dub|http://streams.example/live/main-56.aac",
                "Norrolia Liquid 56|Country: Germany|Mira Solen - Glass Rain|http://streams.example/live/liquid-56.aac"),
                rows(main));
        // The header is tapped first, so player's one-start check also proves that a header row
        // starts nothing.
        tap(main, "Quality: 56");
        tap(main, "Norrolia Liquid 56");
        MediaplayerActivity player = player(main);
        // A live stream sets source to "livestream", puts the stream URL in extra info and shows
        // the entry's track line in the streamday view.
        assertEquals("livestream", AppState.getInstance().getSource());
        assertEquals("http://streams.example/live/liquid-56.aac", AppState.getInstance().getExtraInfo());
        assertEquals("Mira Solen - Glass Rain", ((TextView) player.findViewById(R.id.streamday)).getText().toString());
    }

    @Test
    public void failedRadioRequestToastsAndHidesTheProgressBarAMalformedAnswerKeepsIt() throws Exception {
        // The malformed answer has one entry with only kbps and name.
        failedRequestHidesAndMalformedAnswerKeepsTheProgressBar(R.id.action_radio, RadioFragment.RADIO_URL,
                "{\"data\":[{\"kbps\":\"128\",\"name\":\"Norrolia Main 128\"}]}");
    }

    /** The list that the menu item opens: a failed request toasts TEXT_9, the malformed answer TEXT_8. */
    static void failedRequestHidesAndMalformedAnswerKeepsTheProgressBar(int menuItem, String url, String malformed)
            throws Exception {
        // Inside DayFragmentTest.withProxy(false, …) every request fails, so both the day list and
        // the opened list toast TEXT_9.
        DayFragmentTest.withProxy(false, proxy -> {
            MainActivity main = AppHost.launchMain();
            assertToastAndProgress(main, R.string.TEXT_9); // the day list's own failed request, first
            // Clears the day list's toast so the next check sees only the opened list's own.
            ShadowToast.reset();
            main.onOptionsItemSelected(new RoboMenuItem(menuItem));
            assertToastAndProgress(main, R.string.TEXT_9);
        });
        ShadowToast.reset();
        // Once the failing block is done, DayFragmentTest.cached supplies the malformed body for
        // the list's URL, so the next launch gets that answer instead of the real one.
        DayFragmentTest.cached(url, malformed);
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        assertToastAndProgress(main, R.string.TEXT_8);
    }

    @Test
    public void theRadioListTellsOnlyItsHost() {
        listTellsOnlyItsHost(R.id.action_radio);
    }

    /** Opening the menu item's list twice leaves the main screen as AppState's one listener. */
    static void listTellsOnlyItsHost(int menuItem) {
        // Clears the singletons first, so the listener list holds nothing left over from an
        // earlier test.
        AppHost.freshProcess();
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        assertEquals(Arrays.asList(main), AppHost.listeners());
    }

    @Test
    public void anAnswerAfterLeavingTheRadioListIsDropped() throws Exception {
        answerAfterLeavingTheListIsDropped(R.id.action_radio);
    }

    /**
     * The action opens the list and at once presses back, before its answer can arrive;
     * DayFragmentTest.leaveBeforeTheAnswer runs it and makes the checks.
     */
    static void answerAfterLeavingTheListIsDropped(int menuItem) throws Exception {
        DayFragmentTest.leaveBeforeTheAnswer(main -> {
            main.get().onOptionsItemSelected(new RoboMenuItem(menuItem));
            main.get().onBackPressed();
        });
    }
}
