/*
 * Drives the main screen from the day list into ShowListFragment and PodcastFragment by tapping
 * rows, and compares the rows read back as strings. titles keeps each row's first field for order
 * checks. screens builds both fragments with the arguments a tap would give, so the failure and
 * leave-early tests can put them in place with replaceFragment. Other tests check the sort
 * button's cycle, the year headers over recordings, that a swipe opens no player, and that pausing
 * and resuming twice still gives one player per tap.
 */
package app.ui.list;

import static app.ui.list.DayFragmentTest.rows;
import static app.ui.list.DayFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivityTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A day's shows, their sorting, and a show's recordings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ShowListFragmentTest {

    /**
     * String.split takes a regex, so the bar is escaped; a bare "|" would split between every
     * character. A row such as "Bassline Theory|Artists: Ada Morrow & J-Tek|2 recordings" yields
     * "Bassline Theory".
     */
    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(main)) {
            titles.add(row.split("\\|")[0]);
        }
        return titles;
    }

    @Test
    public void tappingADayListsItsShowsWithTheSortButton() {
        MainActivity main = AppHost.launchMain();
        tap(main, "1 - Monday");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShowListFragment);
        List<String> rows = rows(main);
        // the order is the last sort the user chose
        Collections.sort(rows);
        assertEquals(Arrays.asList(
                "Bassline Theory|Artists: Ada Morrow & J-Tek|2 recordings",
                "Deep Roots Session|Artists: Kalu Brenner|3 recordings",
                "Midnight Rollers|Artists: Cobalt|4 recordings"), rows);
        // The sort button shows on the shows list and is hidden on a show's recordings.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sort).getVisibility());
    }

    @Test
    public void sortButtonReloadsTheShowsByArtistsThenCrdateThenTitle() {
        MainActivity main = AppHost.launchMain();
        tap(main, "1 - Monday");
        rows(main);
        // Each row holds the sort key the toast should name, then the three titles in that order;
        // subList(1, 4) takes the titles. Each click moves on to the next key, so the rows must
        // stay in this sequence.
        String[][] orders = {
                {"artists", "Bassline Theory", "Midnight Rollers", "Deep Roots Session"},
                {"crdate", "Midnight Rollers", "Deep Roots Session", "Bassline Theory"},
                {"title", "Bassline Theory", "Deep Roots Session", "Midnight Rollers"}};
        for (String[] order : orders) {
            main.findViewById(R.id.btn_sort).performClick();
            assertEquals("Sortby: " + order[0], ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList(order).subList(1, 4), titles(main));
        }
    }

    @Test
    public void tappingAShowListsItsRecordingsUnderYearHeaders() {
        MainActivity main = AppHost.launchMain();
        tap(main, "1 - Monday");
        tap(main, "Midnight Rollers");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastFragment);
        // Recordings come newest first, under a header for each year.
        assertEquals(Arrays.asList(
                "2024",
                "Midnight Rollers|Cobalt|Date: 2024-06-03  Size: 139 mb",
                "Midnight Rollers|Cobalt|Date: 2024-03-25  Size: 136 mb",
                "2023",
                "Midnight Rollers|Cobalt|Date: 2023-09-04  Size: 132 mb",
                "Midnight Rollers|Cobalt|Date: 2023-06-12  Size: 125 mb"), rows(main));
        assertEquals(View.GONE, main.findViewById(R.id.btn_sort).getVisibility());
    }

    @Test
    public void showWithoutRecordingsToastsBadAnswerAndKeepsTheProgressBar() {
        MainActivity main = AppHost.launchMain();
        tap(main, "5 - Friday");
        // A show with zero recordings gets TEXT_8, and the progress bar stays.
        tap(main, "Fresh Signals|Artists: Lumen|0 recordings");
        DayFragmentTest.assertToastAndProgress(main, R.string.TEXT_8);
    }

    @Test
    public void swipingAcrossARecordingOpensNoPlayer() throws Exception {
        MainActivity main = AppHost.launchMain();
        tap(main, "1 - Monday");
        tap(main, "Midnight Rollers");
        rows(main);
        RecyclerView list = DayFragmentTest.screen(main).findViewById(R.id.recyclerView);
        View row = list.getLayoutManager().findViewByPosition(1);
        // The row's vertical centre is kept while x moves from 20 to 300 over 40 ms, a horizontal
        // swipe rather than a tap.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, y, 0));
        // The sleep and a single idle, whose condition is true at once, let a start from another
        // thread arrive before the queue is checked.
        Thread.sleep(200);
        AppHost.await(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Monday's shows, or Midnight Rollers' recordings, as a tap on a day or show row opens them. */
    private static Fragment[] screens() {
        // Both fragments share one Bundle: the day as "webservice" and the show as "streamname",
        // spelled with underscores.
        Bundle args = new Bundle();
        args.putString("webservice", "1 - Monday");
        args.putString("streamname", "Midnight_Rollers");
        Fragment[] screens = {new ShowListFragment(), new PodcastFragment()};
        for (Fragment screen : screens) {
            screen.setArguments(args);
        }
        return screens;
    }

    @Test
    public void failedShowOrRecordingRequestToastsTheErrorAndAfterLeavingIsDropped() throws Exception {
        // Within the failing block, each screen put in place must toast TEXT_9; the reset before
        // each one keeps the previous screen's toast from passing the check.
        DayFragmentTest.withProxy(false, proxy -> {
            MainActivity main = AppHost.launchMain();
            DayFragmentTest.assertToastAndProgress(main, R.string.TEXT_9);
            for (Fragment screen : screens()) {
                ShadowToast.reset();
                main.replaceFragment(screen);
                DayFragmentTest.assertToastAndProgress(main, R.string.TEXT_9);
            }
        });
        // Each screen gets its own leave-early run, placed with replaceFragment and left with back
        // before its answer arrives.
        for (Fragment screen : screens()) {
            DayFragmentTest.leaveBeforeTheAnswer(main -> {
                main.get().replaceFragment(screen);
                main.get().onBackPressed();
            });
        }
    }

    @Test
    public void afterResumingTwiceOneTapOnARecordingOpensOnePlayer() throws Exception {
        AppHost.start();
        // The controller is kept so the test can pause and resume the activity itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        RecyclerView list = MediaplayerActivityTest.showRecordings(main.get(), "1 - Monday", "Deep_Roots_Session");
        for (int i = 0; i < 2; i++) {
            // Keeps the shown adapter, so the wait can prove that each resume replaced it and that
            // the new list has rows again.
            RecyclerView.Adapter<?> shown = list.getAdapter();
            main.pause().resume();
            assertTrue(AppHost.await(() -> list.getAdapter() != shown && list.getChildCount() > 1));
        }
        // After two resumes, one tap must still start exactly one player, which the peek, the
        // pause and the second getNextStartedActivity check as in RadioFragmentTest.player.
        AppHost.tap(list, 1);
        assertTrue(AppHost.await(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        Thread.sleep(200);
        shadowOf(main.get()).getNextStartedActivity();
        assertNull("one tap, one player", shadowOf(main.get()).getNextStartedActivity());
    }
}
