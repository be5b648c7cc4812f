/*
 * Runs a single MediaPlayer for the current stream in a foreground service, driven by the intent
 * actions it is started with. onStartCommand maps each action to play, pause, seek, stop or a
 * direct URL. processPlay either resumes a paused player or calls playUrl, which prepares a fresh
 * player asynchronously; onPrepared then starts it and calls startPlayback for audio focus, media
 * buttons, the notification and the progress timer. Every state change goes through setState so
 * AppState mirrors it, and processStop is the shared teardown for completion, errors and stop
 * requests.
 */
package co.fennofen.pit.norrolia.musicplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import co.fennofen.pit.norrolia.helper.AppState;

/**
 * 	Plays the streams in the background, reports its state to AppState and its progress to
 * 	ProgressHandler.handler.
 *
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    public static final String ACTION_TOGGLE_PLAYBACK = "co.fennofen.pit.norrolia.musicplayer.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "co.fennofen.pit.norrolia.musicplayer.action.PLAY";
    public static final String ACTION_PAUSE = "co.fennofen.pit.norrolia.musicplayer.action.PAUSE";
    public static final String ACTION_SKIP = "co.fennofen.pit.norrolia.musicplayer.action.SKIP";
    public static final String ACTION_REWIND = "co.fennofen.pit.norrolia.musicplayer.action.REWIND";
    public static final String ACTION_STOP = "co.fennofen.pit.norrolia.musicplayer.action.STOP";
    public static final String ACTION_URL = "co.fennofen.pit.norrolia.musicplayer.action.URL";
    public static final String ACTION_SEEK = "co.fennofen.pit.norrolia.musicplayer.action.SEEK";

    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * Step of the skip and rewind actions, in milliseconds.
     */
    static final int SKIP_MSEC = 10000;
    static final int NOTIFICATION_ID = 2;

    protected String logTag = "MusicService";

    /**
     * Null while Stopped, that is before the first playUrl and after processStop; every method
     * that touches it checks state first.
     */
    MediaPlayer player = null;
    AudioManager audioManager;
    State state = State.Stopped;
    /**
     * Last buffering percentage the player reported, reset to 0 for each new stream.
     */
    int bufferedPercent = 0;
    String title;
    // The AppState stream at the time playback began; PLAY resumes only while it is unchanged
    String playedFor;

    Handler progressTimer = new Handler();

    // Sends {position ms, duration ms, seek bar progress in percent, buffered percent} once a second
    Runnable progressTask = new Runnable() {
        public void run() {
            // Ends the loop once playback leaves Playing; startPlayback posts the task again on
            // resume.
            if (state != State.Playing) return;
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            if (ProgressHandler.handler != null) {
                Message msg = ProgressHandler.handler.obtainMessage();
                // The product is taken in long so that 100 times a position of several hours
                // cannot overflow int; position 90,000 of 360,000 ms gives 25, and a duration that
                // is not positive gives 0.
                msg.obj = new Integer[]{position, duration, duration > 0 ? (int) (100L * position / duration) : 0, bufferedPercent};
                ProgressHandler.handler.sendMessage(msg);
            }
            progressTimer.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (AppState.logEnabled) Log.d(logTag, "action: " + action);

        if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
            if (state == State.Playing) processPause();
            else processPlay();
        } else if (ACTION_PLAY.equals(action)) {
            processPlay();
        } else if (ACTION_PAUSE.equals(action)) {
            processPause();
        } else if (ACTION_SKIP.equals(action)) {
            seekBy(SKIP_MSEC);
        } else if (ACTION_REWIND.equals(action)) {
            seekBy(-SKIP_MSEC);
        } else if (ACTION_STOP.equals(action)) {
            processStop();
            // The EXIT extra also closes the player screen when one is open.
            if (intent.getBooleanExtra("EXIT", false) && MediaplayerActivity.activity != null) {
                MediaplayerActivity.finishActivity();
            }
        } else if (ACTION_SEEK.equals(action)) {
            // The extra is a percentage of the duration, as the seek bar keeps its max of 100
            if ((state == State.Playing || state == State.Paused) && player.getDuration() > 0) {
                // With a duration of 200,000 ms and progress 25 this seeks to 50,000 ms; the long
                // cast keeps the product from overflowing int.
                player.seekTo((int) ((long) player.getDuration() * intent.getIntExtra("progress", 0) / 100));
            }
        } else if (ACTION_URL.equals(action) && intent.getData() != null) {
            // The URL also serves as the notification title, while playUrl still records the
            // AppState stream in playedFor, not this URL.
            String url = intent.getData().toString();
            playUrl(url, url);
        }
        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * The extra info is used when the source is livestream, and the stream URL otherwise.
     */
    String currentStreamUrl() {
        AppState appState = AppState.getInstance();
        return "livestream".equals(appState.getSource()) ? appState.getExtraInfo() : appState.getStreamUrl();
    }

    void processPlay() {
        String url = currentStreamUrl();
        // Resuming keeps the prepared player and its position, but only while AppState still names
        // the stream it was started for.
        if (state == State.Paused && TextUtils.equals(url, playedFor)) {
            setState(State.Playing);
            player.start();
            startPlayback();
        } else if (state == State.Stopped || !TextUtils.equals(url, playedFor)) {
            AppState appState = AppState.getInstance();
            playUrl(url, "livestream".equals(appState.getSource()) ? appState.getLabel() : appState.getStreamName());
        }
    }

    void processPause() {
        if (state == State.Playing) {
            setState(State.Paused);
            player.pause();
            // The notification stays, so its play action can resume
            stopForeground(false);
        }
    }

    /**
     * Also reached from completion, player errors and a failed setDataSource. stopSelf leads to
     * onDestroy, whose second releasePlayer finds player already null.
     */
    void processStop() {
        releasePlayer();
        setState(State.Stopped);
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        stopSelf();
    }

    void seekBy(int msec) {
        if ((state == State.Playing || state == State.Paused) && player.getDuration() > 0) {
            // Clamps the target to the range 0 to duration: at 5,000 ms, a rewind of 10,000 lands
            // on 0.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + msec)));
        }
    }

    void playUrl(String url, String title) {
        if (url == null) return;
        // Recorded before the player is built, so processPlay can later tell whether AppState has
        // moved to another stream.
        playedFor = currentStreamUrl();
        this.title = title;
        // Only one player exists at a time; the old one and its progress callbacks are dropped
        // before the new one is made.
        releasePlayer();
        bufferedPercent = 0;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            player.setDataSource(url);
        } catch (Exception e) {
            Log.e(logTag, "setDataSource: " + url + " " + e.getMessage());
            processStop();
            return;
        }
        setState(State.Preparing);
        // Returns at once; onPrepared or onError follows later as a player callback.
        player.prepareAsync();
    }

    void releasePlayer() {
        // The timer goes first because state may still read Playing here, and progressTask would
        // otherwise call into a released or null player.
        progressTimer.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setState(State state) {
        this.state = state;
        // AppState is how the rest of the app learns the state, so assigning the field directly
        // would leave it stale.
        AppState.getInstance().setPlayState(state);
    }

    // Takes audio focus, registers the remote control, shows the notification and starts the progress
    void startPlayback() {
        // Runs on the first preparation and again on each resume from pause, so all of these
        // registrations repeat on every resume.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        ComponentName receiver = new ComponentName(this, MusicIntentReceiver.class);
        audioManager.registerMediaButtonEventReceiver(receiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(receiver);
        RemoteControlRegistrar.registerRemoteControl(audioManager,
                new RemoteControlClientWrapper(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)));

        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Drum & Bass")
                .setContentText(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MediaplayerActivity.class), 0))
                .addAction(android.R.drawable.ic_media_play, "Play", broadcast("co.fennofen.pit.norrolia.musicplayer.play"))
                .addAction(android.R.drawable.ic_media_pause, "Pause", broadcast("co.fennofen.pit.norrolia.musicplayer.pause"))
                .addAction(android.R.drawable.ic_menu_delete, "Close", broadcast("co.fennofen.pit.norrolia.musicplayer.delete"));
        startForeground(NOTIFICATION_ID, builder.build());

        // Removing before posting ensures a resume never runs two progress loops at once.
        progressTimer.removeCallbacks(progressTask);
        progressTimer.post(progressTask);
    }

    /**
     * Each broadcast is limited to this app's package. All three buttons use request code 0 but
     * differ in action, so PendingIntent keeps them apart.
     */
    PendingIntent broadcast(String action) {
        Intent i = new Intent(action);
        i.setPackage("co.fennofen.pit.norrolia");
        return PendingIntent.getBroadcast(this, 0, i, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(State.Playing);
        mp.start();
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        processStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(logTag, "MediaPlayer error: what=" + what + ", extra=" + extra);
        processStop();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss pauses; transient losses and regained focus are ignored, and
        // playback never resumes by itself.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) processPause();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Keeps AppState from reporting Playing after the service is gone.
        setState(State.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
