/*
 * Runs the push-message path end to end. A broadcast with the c2dm RECEIVE action reaches the app,
 * which starts GcmIntentService; the service turns the Data extra into one notification, and
 * tapping that notification opens MediaplayerActivity on the same recording. Static singletons are
 * cleared through reflection first, so the service and the player have only the message to work
 * from. The test waits for the notification with repeated AppHost.await calls and then checks the
 * notification's title and text and the player's labels.
 */
package co.fennofen.pit.norrolia.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** A cloud message reaches the app, a notification is posted, tapping it opens the player. */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cloudMessagePostsANotificationThatOpensThePlayerOnItsRecording() throws Exception {
        // the app's process is fresh: nothing but the message has run (no main screen, no player yet)
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        // Also clearing FavoritesStore's instance and the player's static appContext means nothing
        // cached by an earlier test can answer the lookups.
        ReflectionHelpers.setStaticField(FavoritesStore.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaplayerActivity.class, "appContext", null);
        // The recording travels as one JSON string in the Data extra, and its fields feed both the
        // notification text and the player's labels.
        JSONObject recording = new JSONObject()
                .put("md5_id", "0f6b1d3e6c7a4e1b9b2a5d8c7e6f5a41")
                .put("streamurl", "http://bda.stream.example/archive/monday/deep_roots_session/2024-05-06.mp3")
                .put("crdate", "2024-05-06 21:00:00").put("dbcrdate", "2024-05-06 21:00:00")
                .put("streamsize", "115343360").put("streamname", "Deep_Roots_Session")
                .put("artists", "Kalu Brenner").put("shows", "Deep Roots Session")
                .put("streamday", "1 - Monday").put("sessions", "42");
        // The broadcast carries the RECEIVE action and has the app's package as its category.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("Data", recording.toString()));
        // Running the looper delivers the broadcast, and Robolectric records the resulting service
        // start instead of running it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // The service is built from the recorded intent and given a single start command, as the
        // system would do.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the service works for about 25 s before it posts
        for (int i = 0; i < 3 && notifications.size() == 0; i++) {
            AppHost.await(() -> notifications.size() > 0);
        }
        // Exactly one notification is posted, titled with the app title, and its text joins crdate
        // and artists with a space.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2024-05-06 21:00:00 Kalu Brenner", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent starts the player activity, which is then built from that
        // intent.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaplayerActivity.class.getName(), open.getComponent().getClassName());
        MediaplayerActivity player = Robolectric.buildActivity(MediaplayerActivity.class, open).setup().get();
        // The day and date labels are prefixed with their localized captions, while the stream
        // name is shown unchanged.
        assertEquals(app.getString(R.string.TEXT_14) + ": 1 - Monday", ((TextView) player.findViewById(R.id.streamday)).getText().toString());
        assertEquals("Deep_Roots_Session", ((TextView) player.findViewById(R.id.streamname)).getText().toString());
        assertEquals(app.getString(R.string.TEXT_15) + ": 2024-05-06 21:00:00", ((TextView) player.findViewById(R.id.crdate)).getText().toString());
    }
}
