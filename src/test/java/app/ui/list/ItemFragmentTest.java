/*
 * Checks the favorites list on the main screen: entries are written straight into FavoritesStore,
 * the list is reopened through the favorites menu item, and its rows, year headers, unstar button
 * and tap are read back. favorite builds one entry keyed by the MD5 of its stream URL,
 * openFavorites reopens the list and waits for rows, and text reads one TextView from a laid-out
 * row. The first test needs its order: clear the store, open, add entries, reopen, then unstar and
 * tap on that same list.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivityTest;
import co.fennofen.pit.norrolia.objects.FavoritesObject;
import co.fennofen.pit.norrolia.objects.ItemRecord;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall screen keeps all five rows laid out; findViewByPosition returns null for a row that is
 * not, and text() would then throw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ItemFragmentTest {
    private static final String BASE = "http://bda.stream.example/archive/monday/deep_roots_session/";

    /**
     * The store key is "Favorites_" plus the id, the same prefix the test uses to remove entries
     * and to read one back after unstarring.
     */
    private static void favorite(FavoritesStore store, String date) {
        FavoritesObject f = new FavoritesObject();
        f.streamurl = BASE + date + ".mp3";
        // The id is the MD5 of the stream URL, so the test can recompute it from the URL alone to
        // find the stored key and to check AppState's id.
        f.id = Utils.md5(f.streamurl);
        f.crdate = date + " 21:00:00";
        f.streamsize = "98566144";
        f.streamname = f.artists = f.shows = f.streamday = f.sessions = "x";
        store.addFavorite("Favorites_" + f.id, f);
    }

    /**
     * Looks the list up again after each open instead of reusing an older reference, and fails the
     * test if no row appears within AppHost.await's time limit.
     */
    private static RecyclerView openFavorites(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertTrue(AppHost.await(() -> list.getChildCount() > 0));
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesNewestFirstUnderYearsUnstarRemovesTapPlaysEmptySaysSo() throws Exception {
        MainActivity main = AppHost.launchMain();
        FavoritesStore store = FavoritesStore.getInstance(main);
        // Removes whatever the store already holds, so the first open shows the empty state.
        for (ItemRecord r : store.loadFavorites()) {
            store.removeFavorite("Favorites_" + r.getId());
        }
        RecyclerView list = openFavorites(main);
        // The empty list is one message row, whose text sits in the year view.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("No favorites yet", text(list, 0, R.id.year));

        favorite(store, "2023-11-13");
        favorite(store, "2024-01-08");
        favorite(store, "2024-05-06");
        list = openFavorites(main);
        // Three favorites in two years give five rows: a year header, the two newer entries, a
        // second header, then the oldest entry.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("2024", text(list, 0, R.id.year));
        assertEquals("2024-05-06", text(list, 1, R.id.crdate));
        // The stored streamsize 98566144 is 94 × 1048576, and the row is expected to show it as 94
        // mb.
        assertEquals("Date: 2024-01-08  Size: 94 mb", text(list, 2, R.id.text3));
        assertEquals("2023", text(list, 3, R.id.year));
        assertEquals("2023-11-13", text(list, 4, R.id.crdate));

        // Unstarring the middle entry drops the count from five to four and leaves its store key
        // reading as an empty string.
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.btn_favorites).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("", store.getString("Favorites_" + Utils.md5(BASE + "2024-01-08.mp3")));

        // After the removal, row 1 is still the newest entry, so the tap must start the player
        // with that entry's URL and id in AppState.
        AppHost.tap(list, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaplayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BASE + "2024-05-06.mp3", AppState.getInstance().getStreamUrl());
        assertEquals(Utils.md5(BASE + "2024-05-06.mp3"), AppState.getInstance().getId());
    }

    @Test
    public void theFavoritesListTellsOnlyItsHost() {
        // Clearing the singletons first leaves only this test's main activity as a candidate
        // listener; the two menu clicks must not add the list itself.
        AppHost.freshProcess();
        MainActivity main = AppHost.launchMain();
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        assertEquals(Arrays.asList(main), AppHost.listeners());
    }
}
