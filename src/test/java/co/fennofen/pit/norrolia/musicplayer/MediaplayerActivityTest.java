/*
 * Tests the player screen and MusicService together. A recording is opened from the main screen's
 * recordings list, button presses send action intents, and each intent is passed by hand to a
 * ServiceController, because Robolectric only records startService calls. The service's state is
 * read back from AppState.playState. ShadowMediaPlayer is given a duration and preparation delay
 * per URL, so that playback time can be driven by idling the looper. Other tests cover favourites,
 * downloads under the Wi-Fi preference, deleting a downloaded file, a typed URL and the
 * live-stream player.
 */
package co.fennofen.pit.norrolia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.list.PodcastFragment;
import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.StorageHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaplayerActivityTest {
    /**
     * Stream URL of the test recording; tests register media info for it before play so the shadow
     * player knows its length.
     */
    static final String URL = "http://bda.stream.example/archive/monday/deep_roots_session/2024-05-06.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until the main activity has asked to start an activity, then builds the player from
     * that intent. peek leaves the intent in place for the get call that follows.
     */
    static MediaplayerActivity startedPlayer(MainActivity main) {
        assertTrue(AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(MediaplayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Shows a show's recordings in the main screen, as a tap on the show row does. */
    public static RecyclerView showRecordings(MainActivity main, String day, String show) {
        // The day and the show are passed as fragment arguments under webservice and streamname.
        Bundle args = new Bundle();
        args.putString("webservice", day);
        args.putString("streamname", show);
        PodcastFragment podcasts = new PodcastFragment();
        podcasts.setArguments(args);
        main.replaceFragment(podcasts);
        RecyclerView list = podcasts.getView().findViewById(R.id.recyclerView);
        // The wait is for more than one child, so that tests can tap row 1.
        assertTrue(AppHost.await(() -> list.getChildCount() > 1));
        return list;
    }

    static MediaplayerActivity openRecording(MainActivity main, int row) {
        // Opens the given row of one show on one day, then the player that the tap starts.
        AppHost.tap(showRecordings(main, "1 - Monday", "Deep_Roots_Session"), row);
        return startedPlayer(main);
    }

    static Intent sent(String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each player command is a service intent whose action is the musicplayer action prefix
        // plus the command name, such as PLAY or SEEK, and the next recorded service intent must
        // carry that action.
        assertEquals("co.fennofen.pit.norrolia.musicplayer.action." + action, intent.getAction());
        return intent;
    }

    /** Hands what the app sent to the service, as the system does. */
    static MusicService.State handOn(ServiceController<MusicService> service, String action) {
        // startCommand runs the service's start handling before returning, so the state read next
        // already reflects the command.
        service.withIntent(sent(action)).startCommand(0, 1);
        return AppState.getInstance().playState;
    }

    static String text(MediaplayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseStopSkipRewindTimesFollowAndDraggingSeeks() {
        // Registers a 600000 ms (10 minute) duration and a 500 ms preparation delay for the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 500));
        MediaplayerActivity player = openRecording(AppHost.launchMain(), 1);
        assertEquals("Day: 1 - Monday", text(player, R.id.streamday));
        assertEquals("Deep_Roots_Session", text(player, R.id.streamname));
        assertEquals("Date: 2024-05-06", text(player, R.id.crdate));

        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        player.findViewById(R.id.playbutton).performClick();
        assertEquals(MusicService.State.Preparing, handOn(service, "PLAY"));
        // 500 ms of preparation plus 60000 ms of playback puts the position at one minute. The
        // start time reads 1 min, 0 sec, the end time shows the full 10 minutes, and the bar is at
        // 60000 / 600000 × 100 = 10.
        idle(60500);
        assertEquals(MusicService.State.Playing, AppState.getInstance().playState);
        assertEquals("1 min, 0 sec", text(player, R.id.starttime));
        assertEquals("10 min, 0 sec", text(player, R.id.endtime));
        SeekBar bar = player.findViewById(R.id.mSeekbar);
        assertEquals(10, bar.getProgress());

        // Dragging to 50 is a user change, so the activity sends SEEK. Half of 600000 is 300000
        // ms, and one more second of playback gives 301000, shown as 5 min, 1 sec.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        handOn(service, "SEEK");
        idle(1000);
        assertEquals("5 min, 1 sec", text(player, R.id.starttime));
        assertEquals(50, bar.getProgress());
        // Skip moves 10 s forward, from 301000 to 311000, and rewind moves 10 s back to 301000.
        player.findViewById(R.id.skipbutton).performClick();
        handOn(service, "SKIP");
        assertEquals(311000, service.get().player.getCurrentPosition());
        player.findViewById(R.id.rewindbutton).performClick();
        handOn(service, "REWIND");
        assertEquals(301000, service.get().player.getCurrentPosition());

        player.findViewById(R.id.pausebutton).performClick();
        assertEquals(MusicService.State.Paused, handOn(service, "PAUSE"));
        player.findViewById(R.id.playbutton).performClick();
        assertEquals(MusicService.State.Playing, handOn(service, "PLAY"));
        player.findViewById(R.id.stopbutton).performClick();
        assertEquals(MusicService.State.Stopped, handOn(service, "STOP"));
        // After STOP the service is left with no foreground notification.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void starInThePlayerStoresRemovesAndSpinsTheRefreshItem() {
        MediaplayerActivity player = openRecording(AppHost.launchMain(), 1);
        // The favourite key is the Favorites_ prefix plus the current recording's id from
        // AppState.
        String key = "Favorites_" + AppState.getInstance().getId();
        FavoritesStore store = FavoritesStore.getInstance(app);
        // Removing the key first gives a known unstarred starting state, in which the refresh item
        // has no action view.
        store.removeFavorite(key);
        assertNull(AppState.getInstance().getMenuItem().getActionView());

        View star = player.findViewById(R.id.btn_favorites);
        // Starring selects the button, stores a JSON record holding the stream URL under the key,
        // and starts the refresh spinner.
        star.performClick();
        assertTrue(star.isSelected());
        assertTrue(store.getString(key).contains("\"streamurl\":\"" + URL + "\""));
        assertTrue(AppState.getInstance().getMenuItem().getActionView().getAnimation() != null);
        // A second tap unselects the button and removes the entry, after which getString returns
        // an empty string.
        star.performClick();
        assertFalse(star.isSelected());
        assertEquals("", store.getString(key));
    }

    @Test
    public void downloadInfoAndTrash() throws Exception {
        // With KEY_LIMIT_WIFI on, the first download request is limited to Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_LIMIT_WIFI", true).commit();
        MediaplayerActivity player = openRecording(AppHost.launchMain(), 1);
        File file = new File(StorageHelper.getFilePath(AppState.getInstance().getId(), ""));
        player.findViewById(R.id.btn_info).performClick();
        // The info toast gives the size as 115343360 / 1048576 = 110 MB, says the recording is not
        // yet downloaded, and shows the sessions count.
        assertEquals("Size: ~110 MB\nDownloaded: No\nSessions: 42\n", ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.btn_download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(URL, request.getUri().toString());
        // The destination is the path StorageHelper gives for the recording's id, inside a
        // DrumAndBass directory.
        assertEquals(file.getPath(), request.getDestination().getPath());
        assertTrue(file.getPath().endsWith("/DrumAndBass/" + file.getName()));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        // With the preference turned off, the second request may also use mobile data.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_LIMIT_WIFI", false).commit();
        player.findViewById(R.id.btn_download).performClick();
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                shadowOf(downloads.getRequest(1)).getAllowedNetworkTypes());

        // Creating the file makes the recording count as downloaded. A player built without any
        // intent still has the current recording, reports it as downloaded with its id, and hides
        // the download button.
        assertTrue(file.createNewFile());
        player = Robolectric.buildActivity(MediaplayerActivity.class).setup().get();
        player.findViewById(R.id.btn_info).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Downloaded: Yes (" + AppState.getInstance().getId() + ")"));
        assertEquals(View.GONE, player.findViewById(R.id.btn_download).getVisibility());
        // Trash asks for confirmation. The test answers No first, which must leave the file
        // (checked at the top of the next pass), then Yes, which deletes it.
        for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertTrue(file.exists());
            player.findViewById(R.id.btn_trash).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            idle(10);
        }
        assertFalse(file.exists());
        // After deletion a toast confirms it and the download button is visible again.
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void manualUrlIsPlayed() {
        String typed = "http://streams.example/manual.mp3";
        // Registers a 300000 ms duration with a 100 ms preparation delay for the typed URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(typed), new ShadowMediaPlayer.MediaInfo(300000, 100));
        MediaplayerActivity player = openRecording(AppHost.launchMain(), 1);
        player.findViewById(R.id.manualinputbutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // Confirming sends a URL action, and the service starts preparing with the typed address
        // as its data source.
        assertEquals(MusicService.State.Preparing, handOn(service, "URL"));
        assertEquals(DataSource.toDataSource(typed), shadowOf(service.get().player).getDataSource());
    }

    @Test
    public void liveStreamPlayerHasNoFavoriteDownloadInfoOrDate() {
        String live = "http://streams.example/live/main-128.mp3";
        // Registers a zero duration for the live-stream URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(0, 100));
        MainActivity main = AppHost.launchMain();
        // The radio menu item switches the main screen's list to live streams, and row 1 is tapped
        // once more than one row exists.
        shadowOf(main).clickMenuItem(R.id.action_radio);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertTrue(AppHost.await(() -> list.getChildCount() > 1));
        AppHost.tap(list, 1);
        MediaplayerActivity player = startedPlayer(main);
        // The live player hides the favourite, download and info buttons and the date, and shows
        // the stream's title in the day label.
        for (int id : new int[] {R.id.btn_favorites, R.id.btn_download, R.id.btn_info, R.id.crdate}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
        assertEquals("Cobalt - Night Bus Dub", text(player, R.id.streamday));
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        player.findViewById(R.id.playbutton).performClick();
        // Play prepares the live URL in the same way as a recording.
        assertEquals(MusicService.State.Preparing, handOn(service, "PLAY"));
        assertEquals(DataSource.toDataSource(live), shadowOf(service.get().player).getDataSource());
    }
}
