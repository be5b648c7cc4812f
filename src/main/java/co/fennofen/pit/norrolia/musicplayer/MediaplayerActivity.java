/*
 * Plays and manages one stream, read from the AppState singleton, by sending action intents to
 * MusicService, and also handles downloads, favorites and file info. onCreate copies the stream
 * fields through loadStreamInfo before anything reads them. It closes at once when there is
 * neither a local file nor a network. Otherwise it inflates the layout, wires the buttons and last
 * installs the progress handler through which the service moves the seek bar and time labels.
 * Static fields (activity, appContext, several buttons) hold the newest instance, so
 * finishActivity can close it without a reference.
 */
package co.fennofen.pit.norrolia.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.FavoritesObject;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.TimeUnit;

/**
 * 	Audio player for DnB streams.
 *
 */
public class MediaplayerActivity extends Activity implements View.OnClickListener, PropertyChangeListener {

    /**
     * Set to the newest instance in onCreate; finishActivity finishes whichever instance that is.
     */
    public static Activity activity;
    /**
     * Assigned in onCreate and used to build StorageHelper instances and to read the default
     * shared preferences.
     */
    static Context appContext;

    /**
     * Static, so these hold the views of the newest instance; they are reassigned in onCreate
     * after the layout is inflated.
     */
    static ImageButton favoritesButton;
    static ImageButton trashButton;
    static ImageButton infoButton;
    static ImageButton downloadButton;

    /**
     * Both URIs go into the App Indexing view action built in onStart and onStop: the web URL
     * first, then the app URI.
     */
    static final Uri localStreamUri = Uri.parse("android-app://co.fennofen.pit.norrolia/http/stream.example/bassdrive/1 - Monday/");
    static final Uri remoteStreamUri = Uri.parse("https://stream.example/bassdrive/1 - Monday/");

    private String streamName;
    private String artists;
    private String shows;
    private String streamDay;
    private String sessions;

    /**
     * Rebuilt on each info call from whether the stream's file is on disk.
     */
    private String fileStatus;

    public AppState settings;

    /**
     * Read from the KEY_DATEFORMAT preference in onCreate; when true, crdate is shown with its
     * three number groups reversed.
     */
    boolean dateFormatEnabled;

    ImageButton playButton;
    ImageButton pauseButton;
    Button skipButton;
    Button rewindButton;
    ImageButton stopButton;
    Button manualInputButton;
    ProgressBar progressBar;
    SeekBar seekBar;

    FavoritesStore favoritesStore;

    /**
     * Re-read from the KEY_LIMIT_WIFI preference on every download call.
     */
    boolean limitToWifi;

    private GoogleApiClient apiClient;

    private DownloadManager downloadManager;

    /**
     * Id of the most recently enqueued download; the cancel receiver removes only this one.
     */
    private long downloadId;

    private TextView dayView;
    private TextView nameView;
    private TextView dateView;

    /**
     * The id, download URL, date, size and the other archive fields are filled only for a
     * non-livestream source; streamUrl, streamName, streamDay and shows are set in both branches.
     */
    private String streamId;
    private String streamUrl;
    private String downloadUrl;
    private String crdate;
    private String streamSize;

    protected String logTag = "MediaplayerActivity";

    /**
     * Takes a percentage of the duration. The bar is moved at once so it shows the request before
     * the service sends its next progress message.
     */
    private void seekTo(int progress) {
        // The explicit class delivers the SEEK action to MusicService, which reads the percentage
        // from the "progress" extra.
        Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.SEEK");
        i.setClass(this, MusicService.class);
        i.putExtra("progress", progress);
        startService(i);

        seekBar.setProgress(progress);
    }

    /**
     * Copies the current stream's fields out of AppState and must run before any method reads
     * them. For "livestream" it sets only the show, URL, name and day, and the other fields keep
     * their earlier values.
     */
    private void loadStreamInfo() {
        Log.d(logTag, AppState.getInstance().getSource());
        if (AppState.getInstance().getSource().equals("livestream")) {
            Log.d(logTag, "asd: " + AppState.getInstance().getSource());
            shows = AppState.getInstance().getExtra();
            streamUrl = AppState.getInstance().getExtraInfo();
            streamName = AppState.getInstance().getLabel();
            // The label is used for both name and day; in livestream mode only dayView is shown,
            // and it displays this value.
            streamDay = AppState.getInstance().getLabel();

        } else {
            streamId = AppState.getInstance().getId();

            // The download URL is taken from AppState.getDbCrdate and later parsed by download.
            downloadUrl = AppState.getInstance().getDbCrdate();
            streamUrl = AppState.getInstance().getStreamUrl();
            crdate = AppState.getInstance().getCrdate();
            streamSize = AppState.getInstance().getStreamSize();
            streamName = AppState.getInstance().getStreamName();
            artists = AppState.getInstance().getArtists();
            shows = AppState.getInstance().getShows();
            streamDay = AppState.getInstance().getStreamDay();
            sessions = AppState.getInstance().getSessions();
        }
    }

    /**
     * Static, so other code can close the player without holding it; activity is non-null only
     * after onCreate has run.
     */
    public static void finishActivity() {
        activity.finish();
    }

    private void setupProgressHandler() {
        // Installs the handler in the static ProgressHandler.handler field, where the service side
        // posts progress. The no-argument Handler binds to the looper of the thread running
        // onCreate, so handleMessage can touch views.
        ProgressHandler.handler = new Handler() {

            // These lookups run when the handler is created, which is after setContentView, so
            // they find the player layout's labels.
            TextView endTimeView = findViewById(R.id.endtime);
            TextView startTimeView = findViewById(R.id.starttime);

            @Override
            public void handleMessage(Message msg) {
                // The message carries the elapsed time in ms at index 0, the total time in ms at
                // 1, the seek bar progress at 2 and the buffered secondary progress at 3.
                Integer i[] = (Integer[]) msg.obj;
                seekBar.setProgress(i[2]);
                progressBar.setSecondaryProgress(i[3]);

                Integer starttime = i[0];
                Integer endtime = i[1];

                // Splits milliseconds into whole minutes plus the remaining seconds: 125000 ms
                // gives 2 minutes and 125 - 120 = 5 seconds, between the two localized unit
                // strings.
                endTimeView.setText(String.format("%d " + getString(R.string.TEXT_12) + ", %d " + getString(R.string.TEXT_13),
                        TimeUnit.MILLISECONDS.toMinutes(endtime),
                        TimeUnit.MILLISECONDS.toSeconds(endtime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(endtime))
                ));

                startTimeView.setText(String.format("%d " + getString(R.string.TEXT_12) + ", %d " + getString(R.string.TEXT_13),
                        TimeUnit.MILLISECONDS.toMinutes(starttime),
                        TimeUnit.MILLISECONDS.toSeconds(starttime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(starttime))
                ));

            }
        };
    }

    /**
     * Open dialog to enter a stream URL manually
     */
    void showManualInputDialog() {
        // The dialog's single EditText is prefilled with AppState's extra info, the current
        // livestream URL.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Manual Input");
        builder.setMessage("Enter a URL (must be http://)");

        final EditText input = new EditText(this);
        builder.setView(input);
        input.setText(AppState.getInstance().getExtraInfo());

        builder.setPositiveButton("Play!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text becomes the intent's data URI, and the package restricts delivery
                // to this app's service.
                Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.URL");
                i.setPackage("co.fennofen.pit.norrolia");
                i.setData(Uri.parse(input.getText().toString()));
                startService(i);
            }
        });

        // The empty listener only lets the button close the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        builder.show();
    }

    /**
     * Set downloaded state and visibility button
     */
    public void markDownloaded(String filename) {
        // check if file already on disk
        StorageHelper fileHandler = new StorageHelper(appContext);
        // Acts only when the file already exists: it records the saved state in AppState and swaps
        // the download button for the trash button. Otherwise it leaves the buttons as they are.
        if (StorageHelper.fileExists(filename, "")) {
            AppState.getInstance().setLocalSaved(true);
            downloadButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mark the favorites button when the stream is already a favorite
     */
    public void updateFavoriteState(String streamKey) {

        // A non-empty stored value under "Favorites_" + key means the stream is a favorite; an
        // empty one leaves the button untouched.
        if (!favoritesStore.getString("Favorites_" + streamKey).isEmpty()) {
            // already saved
            favoritesButton.setPressed(true);
        }
    }

    /**
     * Delete a downloaded file from disk
     * Sets UI state
     *
     * @param streamId
     */
    public void removeDownload(String streamId) {

        StorageHelper fileHandler = new StorageHelper(appContext);
        // Deletes the file named by the activity's current streamId field and toasts success or
        // failure; AppState is cleared only on success.
        if (fileHandler.deleteFile(this.streamId, "")) {
            Toast.makeText(this, getString(R.string.TEXT_33), Toast.LENGTH_LONG).show();
            AppState.getInstance().setLocalSaved(false);
        } else {
            Toast.makeText(this, getString(R.string.TEXT_34), Toast.LENGTH_LONG).show();
        }

        // The buttons switch back to the download state whatever the result of the delete.
        trashButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);

    }

    /**
     * Start a download of the current stream via the DownloadManager
     *
     * @param view
     */
    public void download(View view) {
        // Looked up again so the static field refers to this instance's button.
        downloadButton = this.findViewById(R.id.btn_download);
        Log.d(logTag, "download");
        StorageHelper fileHandler = new StorageHelper(appContext);
        if (AppState.logEnabled) Log.d(logTag, "fileExists: id:" + this.streamId + " - " + StorageHelper.fileExists(this.streamId, ""));
        // Returns early when the file is already on disk, so the same stream is never enqueued
        // twice.
        if (StorageHelper.fileExists(this.streamId, "")) {
            if (AppState.logEnabled) Log.d(logTag, "Already on disk.");
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        limitToWifi = sharedPref.getBoolean("KEY_LIMIT_WIFI", false);

        markDownloaded(this.streamId); // not that clean here....

        // A DownloadManager instance to enqueue a new download
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The URL comes from loadStreamInfo, so this needs a non-livestream source with a parsable
        // download URL.
        Uri l_downloadUrl = Uri.parse(downloadUrl);

        DownloadManager.Request r = new DownloadManager.Request(l_downloadUrl);
        // Cancel the download when its notification is clicked
        registerReceiver(downloadCancelReceiver, new IntentFilter(DownloadManager.
                ACTION_NOTIFICATION_CLICKED));

        // The flag allows only Wi-Fi when the preference is on, and Wi-Fi or mobile networks when
        // it is off.
        r.setAllowedNetworkTypes((limitToWifi ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE));
        Log.d(logTag, "START____________________________________________________");

        Log.d(logTag, l_downloadUrl + " 12 SOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOo" + limitToWifi);
        Log.d(logTag, String.valueOf(limitToWifi));
        Log.d(logTag, l_downloadUrl + " 12 SOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOo" + limitToWifi);
        r.setAllowedOverRoaming(false);
        r.setTitle("Drum & Bass");
        // The destination is built from StorageHelper.getFilePath with the same (streamId, "")
        // arguments that the fileExists checks use, written as a file URI.
        String l_filename = "file://" + StorageHelper.getFilePath(this.streamId, "");
        if (AppState.logEnabled) Log.d(logTag, "l_filename: " + l_filename);
        Log.d(logTag, "DL: " + l_filename);
        r.setDescription("DL: " + streamDay + "  " + streamName + ". ");
        r.setDestinationUri(Uri.parse(l_filename));
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // register a receiver to listen for the completed download

        registerReceiver(downloadCompleteReceiver, filter);

        // Enqueue a new download
        downloadId = downloadManager.enqueue(r);
    }

    /**
     * On completion it only writes a log line when logging is enabled; the UI state is not updated
     * here.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppState.logEnabled) Log.d(logTag, "asdsad asd asd asda sda  dasd ");
        }
    };

    BroadcastReceiver downloadCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DownloadManager.remove cancels the download and deletes any file it has written.
            downloadManager.remove(downloadId);
            Toast.makeText(context, "Download of the file cancelled...", Toast.LENGTH_LONG).show();
        }
    };

    public void info(View view) {
        // streamSize must be a decimal byte count, or parseLong throws; it is rounded up to whole
        // MiB, so 5242881 bytes gives 5.0000009 and then "~6 MB".
        String fileSizeInMb = "~" + (int) Math.ceil(Long.parseLong(this.streamSize) /
                (1024.0 * 1024.0)) + " MB";
        StorageHelper fileHandler = new StorageHelper(appContext);

        // The status names the stream id when its file exists and shows the other text otherwise.
        if (StorageHelper.fileExists(this.streamId, "") == true) {
            this.fileStatus = getString(R.string.TEXT_4) + " (" + this.streamId + ")";
        } else {
            this.fileStatus = getString(R.string.TEXT_5);
        }

        // The size, file status and sessions are shown on three lines of a long toast.
        String infoText =
                getString(R.string.TEXT_17) + ": " + fileSizeInMb + "\n" +
                        getString(R.string.TEXT_18) + ": " + fileStatus + "\n" +
                        getString(R.string.TEXT_19) + ": " + sessions + "\n";
        Toast.makeText(getApplicationContext(), infoText, Toast.LENGTH_LONG).show();
    }

    /**
     * Handle onClick event on player buttons
     */
    public void onClick(View target) {
        // Send the correct intent to the MusicService, according to the button that was clicked
        if (target == playButton) {
            // Play is the only button that also reports an analytics event; every other button
            // only sends its action intent to this app's package.
            Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PLAY");
            i.setPackage("co.fennofen.pit.norrolia");
            startService(i);

            Tracker t = ((AppController) getApplication()).getTracker(AppController.TrackerType.APP_TRACKER);
            t.setScreenName(MediaplayerActivity.class.getSimpleName());
            t.enableAdvertisingIdCollection(true);
            // Build and send an event.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // The event is grouped by day and URL, with the stream name as its label.
            eventBuilder.setCategory(streamDay + " / " + streamUrl);
            eventBuilder.setAction("Play");
            eventBuilder.setLabel(streamName);
            t.send(eventBuilder.build());

        } else if (target == pauseButton) {
            Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PAUSE");
            i.setPackage("co.fennofen.pit.norrolia");
            startService(i);
        } else if (target == skipButton) {
            Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.SKIP");
            i.setPackage("co.fennofen.pit.norrolia");
            startService(i);
        } else if (target == rewindButton) {
            Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.REWIND");
            i.setPackage("co.fennofen.pit.norrolia");
            startService(i);
        } else if (target == stopButton) {
            Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.STOP");
            i.setPackage("co.fennofen.pit.norrolia");
            startService(i);
        } else if (target == manualInputButton) {
            showManualInputDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The favorites store is fetched first, because updateFavoriteState and the favorites
        // listener read it later in onCreate.
        favoritesStore = FavoritesStore.getInstance(this);


        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (AppState.logEnabled) Log.d(logTag, "action: " + action);
        if (AppState.logEnabled) Log.d(logTag, "data: " + data);

        // Stream fields are loaded before the file and network check below, which needs streamId.
        loadStreamInfo();
        activity = this;
        settings = AppState.getInstance();
        // Opened from a push notification MainActivity may never have run; the network check needs an activity.
        if (settings.getActivity() == null) settings.setActivity(this);

        appContext = this;

        StorageHelper FileHandler = new StorageHelper(appContext);

        // With no local copy and no network the player cannot play, so it shows a message and
        // finishes; the return stops the rest of the setup from running.
        if (!FileHandler.fileExists(this.streamId, "") && !Utils.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.TEXT_2),
                    Toast.LENGTH_LONG).show();

            finish();
            return;
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (AppState.logEnabled) Log.d(logTag, "EXIT: " + extras.getString("EXIT"));
        }

        dayView = findViewById(R.id.streamday);
        nameView = findViewById(R.id.streamname);
        dateView = findViewById(R.id.crdate);

        // findViewById calls before this line cannot see the player layout; the lookups that
        // follow, and the ones repeated further down, do.
        setContentView(R.layout.activity_player);

        playButton = findViewById(R.id.playbutton);
        pauseButton = findViewById(R.id.pausebutton);
        favoritesButton = findViewById(R.id.btn_favorites);
        downloadButton = findViewById(R.id.btn_download);
        infoButton = findViewById(R.id.btn_info);
        trashButton = findViewById(R.id.btn_trash);

        stopButton = findViewById(R.id.stopbutton);
        skipButton = findViewById(R.id.skipbutton);
        rewindButton = findViewById(R.id.rewindbutton);
        manualInputButton = findViewById(R.id.manualinputbutton);
        progressBar = findViewById(R.id.mProgressbar);
        // The progress bar is display-only and shows buffering as its secondary progress; seeking
        // goes through seekBar.
        progressBar.setEnabled(false);
        seekBar = findViewById(R.id.mSeekbar);

        seekBar.setProgress(0);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        stopButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        manualInputButton.setOnClickListener(this);

        if (!settings.getSource().equals("livestream")) {
            if(AppState.logEnabled) Log.d(logTag, "not livestream");
        }


        // Looked up again here, after setContentView, so these refer to the inflated player views.
        dayView = findViewById(R.id.streamday);
        nameView = findViewById(R.id.streamname);
        dateView = findViewById(R.id.crdate);

        // Only archive streams get favorites, download state and a date; the livestream branch
        // below hides those controls.
        if (!settings.getSource().equals("livestream")) {
            // check if the file is already downloaded and set state to downloaded
            updateFavoriteState(streamId);
            markDownloaded(this.streamId);

            dayView.setText(getString(R.string.TEXT_14) + ": " + streamDay);
            nameView.setText(streamName);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            dateFormatEnabled = sharedPref.getBoolean("KEY_DATEFORMAT", false);
            // "NA" or an empty date hides the date text.
            if (crdate.equals("NA") || crdate.isEmpty()) {
                dateView.setText("");
            } else {
                // The regex swaps the three number groups into dot form, so "12-34-56" becomes
                // "56.34.12".
                String formattedDate = dateFormatEnabled ? crdate.replaceAll("(\\d+)-(\\d+)-(\\d+)", "$3.$2.$1") : crdate;
                dateView.setText(getString(R.string.TEXT_15) + ": " + formattedDate);
            }

            favoritesButton.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {

                    // Toggles: a stored entry is removed, or a snapshot of the current fields is
                    // saved under "Favorites_" + streamId.
                    if (!favoritesStore.getString("Favorites_" + streamId).isEmpty()) {
                        // already a favorite, remove it
                        favoritesStore.removeFavorite("Favorites_" + streamId);
                        v.setSelected(false);

                    } else {
                        StorageHelper fileHandler = new StorageHelper(appContext);

                        FavoritesObject fileHolder = new FavoritesObject();
                        fileHolder.id = streamId;
                        fileHolder.streamurl = streamUrl;  // maybe we need to lookup this when needed!!!
                        fileHolder.crdate = crdate;
                        fileHolder.streamsize = streamSize;
                        fileHolder.streamname = streamName;
                        fileHolder.artists = artists;
                        fileHolder.shows = shows;
                        fileHolder.streamday = streamDay;
                        fileHolder.sessions = sessions;
                        // Records whether the file was on disk at the moment the favorite was
                        // added.
                        fileHolder.localsafed = StorageHelper.fileExists(streamId, "");
                        favoritesStore.addFavorite("Favorites_" + streamId, fileHolder);
                        v.setSelected(true);
                    }
                    // notify listeners that the favorites changed
                    AppState appState = AppState.getInstance();
                    appState.setFavorites("testing");
                }

            });
        } else {
            // Livestreams keep only the day label and the playback controls.
            favoritesButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);

            dayView.setText(streamDay);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // setProgress calls from the progress handler and from seekTo report fromUser as
                // false, so only drags by the user send a SEEK to the service.
                if (fromUser) {
                    seekTo(progress);
                }
            }
        });

        // Runs last, after setContentView, so the handler's view lookups succeed.
        setupProgressHandler();

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A headset hook and play/pause both toggle playback in the service and consume the
            // key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Intent i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.TOGGLE_PLAYBACK");
                i.setPackage("co.fennofen.pit.norrolia");
                startService(i);
                return true;
            // With no return here, BACK calls finish and then still reaches super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                Log.d(logTag, "BACK RADIO finish()");

                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Starts the analytics report and the App Indexing view for the stream URIs; onStop ends
        // them in reverse order.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        apiClient.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                // Define a title for the content shown.
                "App Indexing API Title",
                // Web URL of the content shown, followed by its app URI.
                remoteStreamUri,
                localStreamUri
        );
        AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    @Override
    public void onStop() {
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                // Define a title for the content shown.
                "App Indexing API Title",
                // Web URL of the content shown, followed by its app URI.
                remoteStreamUri,
                localStreamUri
        );

        // The view action uses apiClient, so it is sent before apiClient.disconnect() and mirrors the calls
        // in onStart.
        AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
        super.onStop();
        // The analytics stop report is made after super.onStop, the reverse of onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        event.getPropertyName();
    }

    public void trash(View view) {
        // Asks for confirmation first: NO has no listener and only closes the dialog, while YES
        // calls removeDownload.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete this file?")
                .setCancelable(true)
                .setNegativeButton("NO", null)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeDownload(streamId);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
