/*
 * Tests the music service by starting it with command intents, media-button and noisy-headphone
 * broadcasts and foreground-notification actions, then checking the shared AppState play state,
 * the shadow MediaPlayer and toasts. Robolectric's ShadowMediaPlayer needs each URL registered
 * with media info or an exception before the service hands it to the player. After each command
 * the tests call idle, so that queued preparation, playback progress and completion can run before
 * they assert.
 */
package co.fennofen.pit.norrolia.musicplayer;

import static co.fennofen.pit.norrolia.musicplayer.MediaplayerActivityTest.handOn;
import static co.fennofen.pit.norrolia.musicplayer.MediaplayerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppState;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private static final String A = "http://bda.stream.example/a.mp3";
    private static final String B = "http://bda.stream.example/b.mp3";

    /**
     * Action names share one prefix, so "PLAY" becomes the prefix followed by ".PLAY", the form
     * the service's commands are sent in.
     */
    private static Intent action(String name) {
        return new Intent("co.fennofen.pit.norrolia.musicplayer.action." + name);
    }

    /** Picks a recording in AppState, as the lists do, and sends PLAY. */
    private static ServiceController<MusicService> play(String url, int duration) {
        // Robolectric's MediaInfo takes a duration and a preparation delay in milliseconds, so
        // idle(100) below lets the 100 ms preparation finish before playback is checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
        AppState.getInstance().setSource("podcast");
        AppState.getInstance().setStreamUrl(url);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, action("PLAY")).create().startCommand(0, 1);
        idle(100);
        return service;
    }

    @Test
    public void rewindStopsAtTheStartAnotherPickPlaysThatStreamAndFailureOrEndStops() {
        ServiceController<MusicService> service = play(A, 100000);
        // Five seconds of play put the position near 5000 ms, so a position of exactly 0 after
        // REWIND shows that rewinding stops at the start and never goes below it.
        idle(5000);
        service.withIntent(action("REWIND")).startCommand(0, 2);
        assertEquals(0, service.get().player.getCurrentPosition());
        service.withIntent(action("PAUSE")).startCommand(0, 3);
        // B is registered before PLAY because the shadow player can only prepare a source it has
        // info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(100000, 100));
        AppState.getInstance().setStreamUrl(B);
        service.withIntent(action("PLAY")).startCommand(0, 4);
        idle(100);
        assertEquals(MusicService.State.Playing, AppState.getInstance().playState);
        assertEquals(DataSource.toDataSource(B), shadowOf(service.get().player).getDataSource());

        String unreachable = "http://bda.stream.example/gone.mp3";
        // addException makes setting this source throw, so the failed PLAY must leave the state
        // Stopped, and the SEEK sent after it must not start playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        AppState.getInstance().setStreamUrl(unreachable);
        service.withIntent(action("PLAY")).startCommand(0, 2).withIntent(action("SEEK").putExtra("progress", 50)).startCommand(0, 3);
        assertEquals(MusicService.State.Stopped, AppState.getInstance().playState);

        // A 3000 ms recording lets idle(3000) reach its end, after which playback stops and no
        // foreground notification remains.
        service = play(B, 3000);
        assertEquals(MusicService.State.Playing, AppState.getInstance().playState);
        idle(3000);
        assertEquals(MusicService.State.Stopped, AppState.getInstance().playState);
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a play/pause media-button broadcast with the given key action and lets the receiver
     * run.
     */
    private void key(int action) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle(10);
    }

    @Test
    public void headsetMediaKeysAndNotificationActionsDriveThePlayer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaplayerActivityTest.URL), new ShadowMediaPlayer.MediaInfo(600000, 100));
        MediaplayerActivity player = MediaplayerActivityTest.openRecording(AppHost.launchMain(), 1);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        player.findViewById(R.id.playbutton).performClick();
        handOn(service, "PLAY");
        idle(200);
        assertEquals(MusicService.State.Playing, AppState.getInstance().playState);

        // Unplugging headphones must show a toast and pause the player, which handOn then delivers
        // to the service.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals(MusicService.State.Paused, handOn(service, "PAUSE"));

        // A key release alone starts no service; only the press toggles playback.
        key(KeyEvent.ACTION_UP);
        assertNull(shadowOf(app).getNextStartedService());
        key(KeyEvent.ACTION_DOWN);
        assertEquals(MusicService.State.Playing, handOn(service, "TOGGLE_PLAYBACK"));

        // The notification actions are taken as index 0 play, 1 pause and 2 exit.
        Notification.Action[] actions = shadowOf(service.get()).getLastForegroundNotification().actions;
        actions[1].actionIntent.send();
        idle(10);
        assertEquals(MusicService.State.Paused, handOn(service, "PAUSE"));
        actions[0].actionIntent.send();
        idle(10);
        assertEquals(MusicService.State.Playing, handOn(service, "PLAY"));
        assertFalse(player.isFinishing());
        actions[2].actionIntent.send();
        idle(10);
        // The exit action starts the service with EXIT set to true, which stops playback and
        // finishes the activity.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("EXIT", false));
        assertEquals(MusicService.State.Stopped, handOn(service, "STOP"));
        assertTrue(player.isFinishing());
    }
}
