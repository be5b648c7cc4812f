/*
 * Downloads a list of live radio stations, shows them in a RecyclerView, and records the tapped
 * station in the AppState singleton. onCreate stores the context and preferences, sets this
 * fragment as the current fragment name, and registers the hosting activity as a property-change
 * listener on AppState. onViewCreated applies the stored layout and then calls loadRadios once. A
 * successful response passes through parseRecords into showRecords, which installs a RadioAdapter
 * and a touch listener. A tap only writes station fields into AppState; no activity is started
 * here.
 */
package app.ui.list;

import android.content.Context;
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
import com.android.volley.toolbox.JsonObjectRequest;

import app.norrolia.lists.RadioAdapter;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.RecyclerTouchListener;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.RadioRecord;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends android.support.v4.app.Fragment {

    private final String TAG = RadioFragment.class.getSimpleName();
    /**
     * Requested as-is with no query string; the response must be a JSON object with a top-level
     * "data" array.
     */
    public static String RADIO_URL = "https://streams.example/radio_2.php";
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced on each successful load; the grid span lookup reads this field when laying out.
     */
    protected RadioAdapter adapter;
    /**
     * Inflated in onCreateView; the callbacks use it to reach the progress bar.
     */
    View rootView;
    /**
     * Written by setLayoutType and saved in onSaveInstanceState.
     */
    protected LayoutType layoutType;
    private Context context;
    private enum LayoutType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Assigned in onCreate and read in onViewCreated.
     */
    private PreferencesManager prefs = null;


    /**
     * requests the list of radio streams
     */
    private void loadRadios() {

        // prepare the Request
        Request<JSONObject> getRequest = new JsonObjectRequest(RADIO_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response may arrive after the fragment has been detached, when
                        // getString and getActivity would fail, so it returns early.
                        if (!isAdded()) {
                            return;
                        }
                        try {

                            if (AppState.logEnabled) {
                                Log.d(TAG, "URL_FEED: " + RADIO_URL );
                            }

                            // Unlike PodcastFragment, an empty "data" array is not an error here
                            // and simply shows an empty list.
                            List<RadioRecord> parsedRecords = parseRecords(response);
                            showRecords(parsedRecords);

                        } catch (JSONException e) {
                            // A parse error shows the TEXT_8 string and the exception message, and
                            // leaves the previous list in place.
                            Toast.makeText(getActivity(),
                                    RadioFragment.this.getString(R.string.TEXT_8) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard on the error path.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(),
                        RadioFragment.this.getString(R.string.TEXT_9) + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
                // Hides the spinner after a failed request.
                rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        }
        );

        // Without network, nothing is queued and only a toast is shown.
        if (Utils.isNetworkAvailable()) {
            // The second argument allows up to two retries after the first attempt, three tries in
            // all, with a backoff multiplier of 1.0.
            getRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 2, 1.0F));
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
    private List<RadioRecord> parseRecords(JSONObject json_data) throws JSONException {

        // Builds one RadioRecord per element of "data", in order. A missing key throws
        // JSONException and discards the whole list, and non-string values are converted to
        // strings.
        List<RadioRecord> list = new ArrayList<>();
        final String KEY_KBPS = "kbps";
        final String KEY_NAME = "name";
        final String KEY_COUNTRY = "country";
        final String KEY_STREAMURL = "streamurl";
        final String KEY_CURRENTSONG = "currentsong";

        JSONArray records = json_data.getJSONArray("data");
        for (int i = 0; i < records.length(); i++) {
            JSONObject json = records.getJSONObject(i);

            String kbps = json.getString(KEY_KBPS);
            String name = json.getString(KEY_NAME);
            String country = json.getString(KEY_COUNTRY);
            String streamurl = json.getString(KEY_STREAMURL);
            String currentsong = json.getString(KEY_CURRENTSONG);

            // The arguments are positional Strings, so their order must match RadioRecord's
            // constructor; swapping two of them would still compile.
            RadioRecord item = new RadioRecord(kbps, name, country, streamurl, currentsong);
            list.add(item);
        }

        return  list;
    }

    /**
     * shows the given entities in the list
     *
     * @param items
     */
    private void showRecords(List<RadioRecord> items) {
        adapter = new RadioAdapter(getActivity(), items);
        if(adapter != null) {
            recyclerView.setAdapter(adapter);

            ProgressBar pbar = rootView.findViewById(R.id.progressbar);
            pbar.setVisibility(View.GONE);

            recyclerView.addOnItemTouchListener(createItemClickListener());
        }

    }

    private RecyclerTouchListener createItemClickListener() {


        // The handler reads its values from the row's TextViews by id, so the radio row layout
        // must provide name, currentsong and streamurl views with plain String text.
        return new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Taps on rows that are not activated are ignored.
                if (!view.isActivated()) {
                    return;
                }

                // Marks the state as a live stream; PodcastFragment writes "podcast" here.
                AppState.getInstance().setSource("livestream");

                // The station name serves as both the id and the stream name.
                String id = (String) ((TextView) view.findViewById(R.id.name)).getText();
                // The row's current-song text is what AppState receives as the stream day.
                String streamDay = (String) ((TextView) view.findViewById(R.id.currentsong)).getText();
                String streamUrl = (String) ((TextView) view.findViewById(R.id.streamurl)).getText();
                String streamName = id;
                // The tap time becomes the crdate through Date.toString, which gives the day name,
                // month, day, time, zone and year.
                Date calData = Calendar.getInstance().getTime();

                AppState.getInstance().setId(id);
                AppState.getInstance().setStreamUrl(streamUrl);
                AppState.getInstance().setCrdate("" + calData);
                AppState.getInstance().setStreamSize("-1");
                AppState.getInstance().setStreamName(streamName);
                AppState.getInstance().setStreamDay(streamDay);

                // Artists, shows and sessions are not written, so those AppState fields keep
                // whatever an earlier selection left there.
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
        // Only the preferences are refreshed on resume; the station list is not fetched again.
        Utils.readPreferences(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        rootView = inflater.inflate(R.layout.fragment_item, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setTag(TAG);

        recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter's content does not change the RecyclerView's own size, so it can skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        recyclerView.setHapticFeedbackEnabled(true);
        recyclerView.setLongClickable(true);

        // use the layout stored in the preferences, otherwise default to list
        String key = "KEY_LAYOUT_MANAGER";
        // prefs is set in onCreate, which the fragment lifecycle runs before this method.
        String setByUser = prefs.getString(key);

        // A null or empty value falls back to the linear list; any other unknown name is ignored
        // by setLayoutFromPreference.
        setByUser = (setByUser == null || setByUser.isEmpty()) ? "LINEAR_LAYOUT_MANAGER" : setByUser;
        setLayoutFromPreference(setByUser);

        // Radios are loaded once per view creation, not on every onResume() call as in the podcast list.
        loadRadios();

    }

    /**
     * Method used to toggle between List and Grid view
     *
     * @param newLayout The desired {@link LayoutType}
     */
    public void setLayoutType(LayoutType newLayout) {
        // Keeps the scroll position across a layout switch; it stays 0 before any layout manager
        // exists.
        int position = 0;

        // In case recyclerView not inflated when screen is rotated, we can't get scroll position
        if (recyclerView.getLayoutManager() != null) {
            // GridLayoutManager extends LinearLayoutManager, so the cast holds for both layouts.
            position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }


        switch (newLayout) {
            case GRID_LAYOUT_MANAGER:
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2); // 2 column grid
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Headers take both columns and other items take one each.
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
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
        // Returns to the first visible row captured above.
        recyclerView.scrollToPosition(position);

    }


    /**
     * retrieve the name of the layout manager and pass it to setLayoutType()
     *
     * @param iniName the name of layout LayoutManager to init the view with
     */
    public void setLayoutFromPreference(String iniName) {
        // Only these two exact names change the layout; other strings leave it untouched.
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
        prefs = PreferencesManager.getInstance(context);

        FavoritesStore.getInstance(context);

        // The name stored here is what PodcastFragment logs in its onResume.
        AppState.getInstance().setCurrentFragmentName(TAG);
        // The cast throws ClassCastException unless the hosting activity implements
        // PropertyChangeListener.
        AppState.getInstance().addPropertyChangeListener( (PropertyChangeListener) getActivity());

        // Preferences are read here and again in each onResume.
        Utils.readPreferences(context);

        Log.d(TAG, "asd asd asd ");
    }

    /**
     * saves the current layout type
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum value is stored as a Serializable under "layoutManager".
        outState.putSerializable("layoutManager", layoutType);
        super.onSaveInstanceState(outState);
    }

}
