/*
 * Loads a station list from a fixed JSON URL when the view is created and shows it in a
 * RecyclerView, either as a vertical list or as a two-column grid where header rows span the full
 * width. loadStations queues a Volley request. On success parseStations maps each "data" entry to
 * a StationRecord, and displayStations installs a StationAdapter, hides the progress bar and
 * attaches an item click listener. Tapping an activated row copies its name, current song and
 * stream URL into the shared AppState singleton, which the host activity is registered to observe
 * in onCreate. onCreate must run first, because onViewCreated reads the preferences it sets.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import app.norrolia.lists.StationAdapter;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.RecyclerTouchListener;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.StationRecord;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationListFragment extends android.support.v4.app.Fragment {
    private final String logTag = StationListFragment.class.getSimpleName();

    /**
     * Fetched once each time the view is created, from onViewCreated.
     */
    public static String stationsUrl = "https://bda.stream.example/Station.json";

    protected RecyclerView recyclerView;
    protected StationAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the layout that applyLayoutType last installed, and onSaveInstanceState writes it out.
     */
    protected LayoutManagerType layoutType;

    private Context context;
    private PreferencesManager preferences = null;
    View rootView;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Creates the click listener to be injected to
     * RecyclerView items.
     */
    private RecyclerTouchListener createItemClickListener() {
        // The listener is built around the recyclerView as it is at the moment displayStations
        // runs.
        return new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps on rows that are not activated are ignored and leave AppState unchanged.
                if (!view.isActivated())
                    return;

                // Marks the selection as a live stream, as opposed to another kind of source.
                AppState.getInstance().setSource("livestream");

                TextView item_name = view.findViewById(R.id.name);
                // The values are read back from the row's TextViews, not from the station list, so
                // they are whatever the adapter bound to those views.
                String name = (String) item_name.getText();
                TextView item_currentsong = view.findViewById(R.id.currentsong);
                String currentsong = (String) item_currentsong.getText();
                TextView item_streamurl = view.findViewById(R.id.streamurl);
                String streamurl = (String) item_streamurl.getText();

                Calendar date = Calendar.getInstance();
                // The time of the tap becomes the record's creation date and is stored in
                // Date.toString form.
                Date start_time = date.getTime();

                AppState.getInstance().setId(name);
                AppState.getInstance().setStreamUrl(streamurl);
                AppState.getInstance().setCrdate("" + start_time);    // to string
                // The stream size is set to "-1" for every station tap.
                AppState.getInstance().setStreamSize("-1");
                AppState.getInstance().setStreamName(name);
                // The station's current song is stored through setStreamDay.
                AppState.getInstance().setStreamDay(currentsong);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    /**
     * get stations data
     */
    private void loadStations() {
        // Failures here are reported to the user with a toast.
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(stationsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A late response after the fragment has been detached is dropped, because
                // getActivity and getString need a host.
                if (!isAdded())
                    return;
                try {
                    // A JSONException from any entry aborts the whole list and shows a long toast
                    // with TEXT_8 and the message.
                    List<StationRecord> stations = parseStations(response);

                    displayStations(stations);
                } catch (JSONException e) {
                    Toast.makeText(StationListFragment.this.getActivity(), StationListFragment.this.getString(R.string.TEXT_8) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                // On a network error the user sees TEXT_9 and the error message, and the progress
                // bar is hidden so it does not spin forever.
                Toast.makeText(StationListFragment.this.getActivity(), StationListFragment.this.getString(R.string.TEXT_9) + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
                rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });

        if (Utils.isNetworkAvailable()) {
            // The policy is an initial timeout of 0 ms, two retries and a backoff multiplier of
            // 1.0, which leaves the timeout the same on each retry.
            jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 2, 1.0f));
            ((AppController) getActivity().getApplication()).getRequestQueue().add(jsObjRequest);
        } else {
            // Without a network the request is never queued and only the TEXT_2 toast appears.
            Toast.makeText(getActivity(), getString(R.string.TEXT_2), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * parse JSON
     *
     * @param jsonObject
     * @throws JSONException
     */
    private List<StationRecord> parseStations(JSONObject jsonObject) throws JSONException {
        // The records keep the order of the array. An empty array gives an empty list, which is
        // still displayed.
        List<StationRecord> stationList = new ArrayList<StationRecord>();

        JSONArray dataJsonArr = jsonObject.getJSONArray("data");

        for (int i = 0; i < dataJsonArr.length(); i++) {
            JSONObject dataJsonObj = dataJsonArr.getJSONObject(i);

            // getString throws if any of these five fields is missing, and that drops the whole
            // list.
            String file = dataJsonObj.getString("file");
            String name = dataJsonObj.getString("name");
            String country = dataJsonObj.getString("country");
            String streamurl = dataJsonObj.getString("streamurl");
            String currentsong = dataJsonObj.getString("currentsong");

            StationRecord station = new StationRecord(file, name, country, streamurl, currentsong);
            stationList.add(station);
        }

        return stationList;
    }

    /**
     * set stations adapter to RecyclerView
     *
     * @param stations List<StationRecord>
     */
    private void displayStations(final List<StationRecord> stations) {
        // The adapter replaces any earlier one, and the progress bar is hidden only after it is
        // installed.
        adapter = new StationAdapter(getActivity(), stations);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            ProgressBar progressBar = rootView.findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);
            /*
             * Add item click listener
             */
            recyclerView.addOnItemTouchListener(createItemClickListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preferences are read here as well as in onCreate.
        Utils.readPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * inflate the layout containing a RecyclerView
         */
        rootView = inflater.inflate(R.layout.fragment_item, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
         * tag fragment
         */
        rootView.setTag(logTag);
        /*
         * set RecyclerView
         */
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHapticFeedbackEnabled(true);
        recyclerView.setLongClickable(true);

        /*
         * apply layout manager from preferences
         */
        String key_layout_manager = preferences.getString("KEY_LAYOUT_MANAGER");
        // A missing or empty preference falls back to the vertical list.
        if (key_layout_manager == null || key_layout_manager.isEmpty()) {
            key_layout_manager = "LINEAR_LAYOUT_MANAGER";
        }
        applyLayoutFromName(key_layout_manager);

        // The layout manager is set before loading starts, so the list can be shown as soon as the
        // response arrives.
        loadStations();
    }

    /**
     * Change the RecyclerView LayoutManager
     *
     * @param layoutManagerType
     */
    public void applyLayoutType(final LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        /*
         * If we have a LayoutManager with the last scroll position,
         * store it and set it to the new LayoutManager
         */
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds for both layouts because GridLayoutManager extends
            // LinearLayoutManager. Without a previous manager, position 0 is kept.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                // A two-column grid built with the context saved in onCreate.
                final GridLayoutManager gridManager = new GridLayoutManager(context, 2);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        // The adapter is read when spans are queried, not when this lookup is
                        // created, so the grid can be installed before the adapter exists. Header
                        // positions get gridManager.getSpanCount() spans and every other item gets 1.
                        return (adapter.isHeaderAt(position) ? gridManager.getSpanCount() : 1);
                    }
                });
                layoutManager = gridManager;
                layoutType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
        // Scrolling back to the item that was first on screen keeps the user's place when the
        // layout changes.
        recyclerView.scrollToPosition(scrollPosition);
    }

    public void applyLayoutFromName(String layoutName) {
        // Only these two exact strings change the layout, and any other name is ignored.
        switch (layoutName) {
            case "LINEAR_LAYOUT_MANAGER":
                applyLayoutType(LayoutManagerType.LINEAR_LAYOUT_MANAGER);
                break;
            case "GRID_LAYOUT_MANAGER":
                applyLayoutType(LayoutManagerType.GRID_LAYOUT_MANAGER);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preferences = PreferencesManager.getInstance(context);
        // Called with the context, and its return value is not used here.
        FavoritesStore.getInstance(context);
        // Records this fragment's class name as the current fragment in the shared AppState.
        AppState.getInstance().setCurrentFragmentName(logTag);
        // The host activity must implement PropertyChangeListener or this cast throws. Once
        // registered, it is notified when the click handler changes AppState.
        AppState.getInstance().addPropertyChangeListener((PropertyChangeListener) getActivity());

        Utils.readPreferences(context);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The enum is written as a Serializable under "layoutManager", before the superclass saves
        // its own state.
        savedInstanceState.putSerializable("layoutManager", layoutType);
        super.onSaveInstanceState(savedInstanceState);
    }

}
