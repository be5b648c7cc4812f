/*
 * Robolectric tests for rows of the recordings list, reached through
 * MediaplayerActivityTest.showRecordings. The first test toggles a row's favorites star twice and
 * checks the FavoritesStore entry, the refresh menu item's animation and AppState's favorites
 * events. The second binds one row holder to a downloaded recording, then to another, and checks
 * the download icon.
 */
package app.norrolia.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivityTest;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {
    @Test
    public void starInARecordingRowStoresRemovesAndSpinsTheRefreshItem() throws Exception {
        MainActivity main = AppHost.launchMain();
        RecyclerView list = MediaplayerActivityTest.showRecordings(main, "3 - Wednesday", "Liquid_Hours");
        String url = "http://bda.stream.example/archive/wednesday/liquid_hours/2024-04-10.mp3";
        String key = "Favorites_" + Utils.md5(url);
        FavoritesStore store = FavoritesStore.getInstance(main);
        // Clears any favorite an earlier test left, so the first click adds rather than removes.
        store.removeFavorite(key);
        assertNull(AppState.getInstance().getMenuItem().getActionView());
        int[] told = new int[1];
        // Counts only favorites property events; other AppState properties add 0.
        AppState.getInstance().addPropertyChangeListener(e -> told[0] += "favorites".equals(e.getPropertyName()) ? 1 : 0);

        // The row at adapter position 1 is expected to be the recording with the URL above.
        View star = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.btn_favorites);
        star.performClick();
        assertTrue(star.isSelected());
        JSONObject stored = new JSONObject(store.getString(key));
        assertEquals(url, stored.getString("streamurl"));
        // The stored object keeps the row's fields as strings, plus localsafed as a boolean.
        assertEquals("2024-04-10 20:00:00", stored.getString("crdate"));
        assertEquals("29", stored.getString("sessions"));
        assertFalse(stored.getBoolean("localsafed"));
        assertTrue(AppState.getInstance().getMenuItem().getActionView().getAnimation() != null);
        assertEquals(1, told[0]);

        star.performClick();
        assertFalse(star.isSelected());
        // After removal the store reads back an empty string for the key.
        assertEquals("", store.getString(key));
        assertEquals(2, told[0]);
        // Unfavoriting leaves the list unchanged at four items.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowReboundFromADownloadedToAnotherRecordingHidesTheDownloadIcon() throws Exception {
        RecyclerView list = MediaplayerActivityTest.showRecordings(AppHost.launchMain(), "3 - Wednesday", "Liquid_Hours");
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        ItemAdapter.ItemViewHolder row = (ItemAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(1);
        String id = ((TextView) row.itemView.findViewById(R.id.id)).getText().toString();
        // An empty file at the recording's storage path is enough for the row to count as
        // downloaded.
        assertTrue(new File(StorageHelper.getFilePath(id, "")).createNewFile());
        adapter.onBindViewHolder(row, 1);
        View icon = row.itemView.findViewById(R.id.btn_download);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Rebinding the same holder to another recording must reset the visibility the previous
        // bind set.
        adapter.onBindViewHolder(row, 3);
        assertEquals(View.GONE, icon.getVisibility());
    }
}
