/*
 * Fetches a list of recorded streams from a web service, shows them in a RecyclerView, and starts
 * the media player when a row is tapped. onCreate stores the context and the preferences, and
 * onViewCreated finds the RecyclerView and applies the layout manager named in the preferences.
 * onResume then calls loadStreams. loadStreams builds a JSON query, URL-encodes it onto BASE_URL
 * and queues a Volley request whose response goes through parseRecords into showRecords. A tap
 * reads the row's text views into the AppState singleton, using a local file path instead of the
 * remote URL when StorageHelper finds one, then launches MediaplayerActivity.
 */
package app.ui.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import app.norrolia.lists.ItemAdapter;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.RecyclerTouchListener;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;
import co.fennofen.pit.norrolia.objects.ItemRecord;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents a view containing list of different streams
 */
public class PodcastFragment extends android.support.v4.app.Fragment {

    /**
     * Serves both as the log tag and as the tag set on the root view in onViewCreated.
     */
    private final String TAG = PodcastFragment.class.getSimpleName();
    /**
     * Public, static and mutable; the encoded JSON query is appended directly after the trailing
     * parameter name, so any replacement value must end with the parameter the query fills.
     */
    public static String BASE_URL = "https://streams.example/ws/bassdrive.php?a=";
    /**
     * Assigned in onViewCreated; the request callbacks, showRecords and setLayoutType all
     * dereference it, so they rely on the view having been created first.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new instance on every successful response; the grid span lookup reads this
     * field when it lays out, so it always sees the latest adapter.
     */
    protected ItemAdapter adapter;
    /**
     * Inflated in onCreateView; the callbacks use it to find and hide the progress bar.
     */
    View rootView;
    /**
     * Written only by setLayoutType and saved in onSaveInstanceState; null until a layout has been
     * applied.
     */
    protected LayoutType layoutType;
    /**
     * Set to the hosting activity in onCreate; used to build the grid layout manager, to read
     * preferences and to start the player.
     */
    private Context context;
    /**
     * Constant names match the preference strings that setLayoutFromPreference accepts.
     */
    private enum LayoutType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    private PreferencesManager prefs = null;

    /**
     * Held so showRecords can remove the previous listener before it adds a new one.
     */
    private RecyclerTouchListener itemClickListener;


    /**
     * requests the list of streams from the web service
     */
    private void loadStreams() throws UnsupportedEncodingException, MalformedURLException, JSONException {

        // Both values come from the arguments of whatever fragment currently sits in
        // R.id.container, which need not be this one; if that fragment has no arguments bundle,
        // this line throws NullPointerException. Any JSON or URL failure while building the query
        // is thrown before a request is created.
        String webservice = getFragmentManager().findFragmentById(R.id.container).getArguments().getString("webservice");
        String streamName = getFragmentManager().findFragmentById(R.id.container).getArguments().getString("streamname");

        JSONObject additionals = new JSONObject();
        additionals.put("4", true);

        // The query goes in the URL rather than in a request body, so it is serialized as a JSON
        // object holding "additionals", "webservice" and "streamname".
        JSONObject jsonRootObj = new JSONObject();
        jsonRootObj.put("additionals", additionals);
        jsonRootObj.put("webservice", webservice);
        jsonRootObj.put("streamname", streamName);

        // URLEncoder turns braces, quotes and colons into percent escapes and spaces into '+', so
        // for example {"a":1} becomes %7B%22a%22%3A1%7D.
        String enc = URLEncoder.encode(String.valueOf(jsonRootObj), "UTF8");
        // Only a BASE_URL with an unknown protocol makes this throw MalformedURLException.
        URL url = new URL(BASE_URL + enc);

        if (AppState.logEnabled) {
            Log.d(TAG, "fetch the data from www " + url);
        }

        // prepare the Request
        Request<JSONObject> getRequest = new JsonObjectRequest(String.valueOf(url), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the fragment has been detached, when
                        // getString and getActivity would no longer work, so the callback stops
                        // here.
                        if (!isAdded()) {
                            return;
                        }
                        try {

                            // The expected shape is response, then this key, then "select", then a
                            // "data" array; any missing level throws JSONException and ends in the
                            // catch below.
                            JSONObject json_data = response.getJSONObject("reg::bassdrive::");
                            json_data = json_data.getJSONObject("select");

                            JSONArray records = json_data.getJSONArray("data");

                            // An empty array is turned into a JSONException, so it takes the same
                            // toast path as malformed data and the current list stays on screen.
                            if(records.length() == 0) {
                                throw new JSONException("length: 0");
                            }

                            // Passes the "select" object rather than the array, because
                            // parseRecords reads "data" again itself.
                            List<ItemRecord> parsedRecords = parseRecords(json_data);
                            showRecords(parsedRecords);

                        } catch (JSONException e) {
                            // The toast shows the TEXT_8 string followed by the exception message,
                            // for example the "length: 0" text raised above.
                            Toast.makeText(getActivity(),
                                    PodcastFragment.this.getString(R.string.TEXT_8) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            if (AppState.logEnabled) {
                                Log.d(TAG, "volleyError: " + e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as the success path.
                if (!isAdded()) {
                    return;
                }
                VolleyLog.e("Error 1: ", error.toString());
                VolleyLog.e("Error 2: ", error.getMessage() + error.toString());
                Toast.makeText(getActivity(),
                        PodcastFragment.this.getString(R.string.TEXT_9) + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
                // Hides the spinner so a failed request does not leave it running.
                rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        }
        );

        // When there is no network, nothing is queued and only the TEXT_2 toast is shown.
        if (Utils.isNetworkAvailable()) {
            // DefaultRetryPolicy takes the timeout in ms, the maximum retries and the backoff
            // multiplier: one attempt that gives up after 3000 ms, with no retry.
            getRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(3000, 0, 1.0F));
            ((AppController) getActivity().getApplication()).getRequestQueue().add(getRequest);
        } else {
            Toast.makeText(getActivity(), getString(R.string.TEXT_2), Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * parse a giving json and return a list of entities
     *
     * @param json_data
     * @return
     * @throws JSONException
     */
    private List<ItemRecord> parseRecords(JSONObject json_data) throws JSONException {

        // Builds one ItemRecord per element of "data", in array order. Every key is required:
        // getString throws JSONException on a missing key, which drops the whole list. Non-string
        // values are converted, so a number 1234 becomes "1234".
        List<ItemRecord> list = new ArrayList<>();
        final String KEY_MD5_ID = "md5_id";
        final String KEY_STREAMURL = "streamurl";
        final String KEY_CRDATE = "crdate";
        final String KEY_STREAMSIZE = "streamsize";
        final String KEY_STREAMNAME = "streamname";
        final String KEY_ARTISTS = "artists";
        final String KEY_SHOWS = "shows";
        final String KEY_STREAMDAY = "streamday";
        final String KEY_SESSIONS = "sessions";

        JSONArray records = json_data.getJSONArray("data");
        for (int i = 0; i < records.length(); i++) {
            JSONObject json = records.getJSONObject(i);
            String md5_id = json.getString(KEY_MD5_ID);
            String streamUrl = json.getString(KEY_STREAMURL);
            String crdate = json.getString(KEY_CRDATE);
            String streamsize = json.getString(KEY_STREAMSIZE);
            String streamname = json.getString(KEY_STREAMNAME);
            String artists = json.getString(KEY_ARTISTS);
            String shows = json.getString(KEY_SHOWS);
            String streamday = json.getString(KEY_STREAMDAY);
            String sessions = json.getString(KEY_SESSIONS);
            ItemRecord item = new ItemRecord(md5_id, streamUrl, crdate, streamsize, streamname, artists, shows, streamday, sessions);
            list.add(item);
        }

        return list;
    }
    
    /**
     * shows the given entities in the list
     *
     * @param items
     */
    private void showRecords(List<ItemRecord> items) {
        // Each call installs a fresh adapter, so the list shows only the latest response.
        adapter = new ItemAdapter(getActivity(), items);
        if(adapter != null) {

            recyclerView.setAdapter(adapter);

            ProgressBar pbar = rootView.findViewById(R.id.progressbar);
            pbar.setVisibility(View.GONE);

            // Removing the old listener first keeps exactly one touch listener; otherwise each
            // reload would add another and a single tap would run the handler once per load.
            recyclerView.removeOnItemTouchListener(itemClickListener);
            itemClickListener = createItemClickListener();
            recyclerView.addOnItemTouchListener(itemClickListener);
        }

    }

    /**
     * The handler reads its values back from the row views, so the adapter's row layout must
     * contain TextViews with all these ids whose text is a plain String; a styled CharSequence
     * would fail the String cast with ClassCastException.
     */
    private RecyclerTouchListener createItemClickListener() {

        return new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Taps on rows whose view is not in the activated state are ignored.
                if (!view.isActivated()) {
                    return;
                }
                Log.d(TAG, "start mediaplayer");


                // move data to app state so all other views can access the data
                String id = (String) ((TextView) view.findViewById(R.id.id)).getText();
                String streamUrl = (String) ((TextView) view.findViewById(R.id.streamurl)).getText();
                String crdate = (String) ((TextView) view.findViewById(R.id.crdate)).getText();
                String streamSize = (String) ((TextView) view.findViewById(R.id.streamsize)).getText();
                String streamName = (String) ((TextView) view.findViewById(R.id.streamname)).getText();
                String artists = (String) ((TextView) view.findViewById(R.id.artists)).getText();
                String shows = (String) ((TextView) view.findViewById(R.id.shows)).getText();
                String streamDay = (String) ((TextView) view.findViewById(R.id.streamday)).getText();
                String sessions = (String) ((TextView) view.findViewById(R.id.sessions)).getText();


                AppState.getInstance().setDbCrdate(streamUrl);
                // Marks the state as coming from this list; RadioFragment writes "livestream" here
                // instead.
                AppState.getInstance().setSource("podcast");


                // play item
                new StorageHelper(context);
                // there is a mp3 of the item available
                if (StorageHelper.fileExists(id, "")){
                    // When a stored file exists for the row id, its local path replaces the remote
                    // URL, so playback uses the stored copy.
                    streamUrl = StorageHelper.getFilePath(id, "");
                }

                // Every field is written to the shared singleton before the activity starts, so
                // MediaplayerActivity can read the selection from AppState.
                AppState.getInstance().setId(id);
                AppState.getInstance().setStreamUrl(streamUrl);
                AppState.getInstance().setCrdate(crdate);
                AppState.getInstance().setStreamSize(streamSize);
                AppState.getInstance().setStreamName(streamName);
                AppState.getInstance().setArtists(artists);
                AppState.getInstance().setShows(shows);
                AppState.getInstance().setStreamDay(streamDay);
                AppState.getInstance().setSessions(sessions);

                final Intent intent = new Intent(context, MediaplayerActivity.class);
                // With CLEAR_TOP, a MediaplayerActivity already in the task is brought forward and
                // the activities above it are closed, rather than a second player being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        context.startActivity(intent);

                    }
                });
                th.start();

                return;
            }

            // A long press does nothing.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppState.logEnabled) {
            Log.d(TAG, "onResume" + AppState.getInstance().getCurrentFragmentName());
        }

        // Preferences are read again before every fetch in onResume.
        Utils.readPreferences(context);

        try {
            // Runs every time onResume() runs, so the list is fetched again each time. Any exception is
            // only printed, and the list stays as it was.
            loadStreams();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_item, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setTag(TAG);

        recyclerView = view.findViewById(R.id.recyclerView);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        recyclerView.setHapticFeedbackEnabled(true);
        recyclerView.setLongClickable(true);

        // use the layout stored in the preferences, otherwise default to list
        String key = "KEY_LAYOUT_MANAGER";
        // prefs is assigned in onCreate(Bundle). If that has not run before this line, this throws
        // NullPointerException.
        String setByUser = prefs.getString(key);

        // A null or empty preference falls back to the linear list. Any other unknown value is
        // passed on and ignored by setLayoutFromPreference, which leaves the RecyclerView without
        // a layout manager.
        setByUser = (setByUser == null || setByUser.isEmpty()) ? "LINEAR_LAYOUT_MANAGER" : setByUser;
        setLayoutFromPreference(setByUser);

    }

    /**
     * Method used to toggle between List and Grid view
     *
     * @param newLayout The desired {@link LayoutType}
     */
    public void setLayoutType(LayoutType newLayout) {
        // Keeps the scroll position across a layout switch; it stays 0 when no layout manager has
        // been set yet.
        int position = 0;

        // In case recyclerView not inflated when screen is rotated, we can't get scroll position
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds for both layouts because GridLayoutManager extends
            // LinearLayoutManager.
            position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }


        switch (newLayout) {
            case GRID_LAYOUT_MANAGER:
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2); // 2 column grid
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Header positions return the span count of 2 and fill a whole row, while
                        // other items take one column; with a header at 0, items 1 and 2 share the
                        // next row.
                        return adapter.isPositionHeader(position) ? gridLayoutManager.getSpanCount() : 1;
                    }
                }); // Allows the header to span both columns


                layoutManager = gridLayoutManager;
                layoutType = LayoutType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
                break;
            // Neither of the two constants reaches this branch; it is a linear fallback.
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
        // Restores the captured position, so if row 12 was the first visible row it stays at the
        // top after the switch.
        recyclerView.scrollToPosition(position);

    }


    /**
     * retrieve the name of the layout manager and pass it to setLayoutType()
     *
     * @param iniName the name of layout LayoutManager to init the view with
     */
    public void setLayoutFromPreference(String iniName) {
        // Only these two exact names change the layout; anything else leaves the current layout
        // manager as it is. A null argument would throw NullPointerException in the String switch,
        // which is why onViewCreated replaces null first.
        switch (iniName) {
            case "LINEAR_LAYOUT_MANAGER":
                setLayoutType(LayoutType.LINEAR_LAYOUT_MANAGER);
                break;

            case "GRID_LAYOUT_MANAGER":
                setLayoutType(LayoutType.GRID_LAYOUT_MANAGER);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // The fragment lifecycle runs onCreate before onViewCreated, which reads prefs.
        prefs = PreferencesManager.getInstance(context);
    }

    /**
     * saves the current layout type
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Enums are Serializable, so the current LayoutType is stored under "layoutManager"; it is
        // null if no layout was applied.
        outState.putSerializable("layoutManager", layoutType);
        super.onSaveInstanceState(outState);
    }

}
