/*
 * Handles incoming Google Cloud Messaging intents one at a time on the IntentService worker
 * thread. For a regular "gcm" message it waits, parses the "Data" extra as a JSON object, copies
 * its stream fields into the shared AppState (which fires AppState listeners), and posts a
 * notification that opens MediaplayerActivity. Every path ends by releasing the wake lock held for
 * the intent through completeWakefulIntent.
 */
package co.fennofen.pit.norrolia.helper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * msg must be a JSON object holding all ten keys read below. A missing key throws
     * JSONException before AppState is touched, so a partial message changes nothing. The md5_id
     * value becomes AppState's id.
     */
    private void sendNotification(String title, String msg) throws JSONException {
        String id = null, streamUrl = null, crdate = null, dbCrdate = null, streamSize = null, streamName = null, artists = null, shows = null, streamDay = null, sessions = null;

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        JSONObject jObject = new JSONObject(String.valueOf(msg));
        id = jObject.getString("md5_id");
        streamUrl = jObject.getString("streamurl");
        crdate = jObject.getString("crdate");
        dbCrdate = jObject.getString("dbcrdate");
        streamSize = jObject.getString("streamsize");
        streamName = jObject.getString("streamname");
        artists = jObject.getString("artists");
        shows = jObject.getString("shows");
        streamDay = jObject.getString("streamday");
        sessions = jObject.getString("sessions");

        // Source is set before the firing setters, so a listener handling their events already
        // gets "notification" from getSource.
        AppState.getInstance().setSource("notification");
        AppState.getInstance().setId(id);
        AppState.getInstance().setStreamUrl(streamUrl);
        AppState.getInstance().setCrdate(crdate);
        AppState.getInstance().setDbCrdate(dbCrdate);
        AppState.getInstance().setStreamSize(streamSize);
        AppState.getInstance().setStreamName(streamName);
        AppState.getInstance().setArtists(artists);
        AppState.getInstance().setShows(shows);
        AppState.getInstance().setStreamDay(streamDay);
        AppState.getInstance().setSessions(sessions);

        // Request code 0 with no flags, and the intent carries no extras; the stream details reach
        // the player only through AppState.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MediaplayerActivity.class), 0);
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_title));
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(shows);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentText(crdate+ " " + artists);
        mBuilder.setContentIntent(intent);
        // With the fixed ID 1, each new message replaces the previous notification instead of
        // stacking.
        notificationManager.notify(1, mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras are skipped, but the wake lock is still released below.
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                try {
                    sendNotification(extras.getString("Notice"), "Send error: " + extras.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("deleted_messages".equals(messageType)) {
                try {
                    sendNotification(extras.getString("Notice"), "Deleted messages on server: " + extras.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("gcm".equals(messageType)) {

                // Five sleeps of 5 seconds hold the worker for about 25 seconds before the
                // notification. An interrupt cuts only the current sleep short, and the loop
                // continues.
                for (int i = 0; i < 5; i++) {
                    Log.d("GcmIntentService", "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.d("GcmIntentService", "Completed work @ " + SystemClock.elapsedRealtime());
                try {
                    // "Notice" is passed as the title. A JSONException from parsing "Data" is only
                    // printed, and no notification appears for that message.
                    sendNotification(extras.getString("Notice"), extras.getString("Data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("GcmIntentService", "Received: " + extras.getString("Data"));
            }
        }
        android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
