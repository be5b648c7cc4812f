/*
 * Fetches a day list as JSON from a web service every time the fragment resumes, parses it into
 * DayRecord objects and shows them through a DayAdapter. The RecyclerView uses either a linear or
 * a two-column grid layout, chosen by a name stored in the preferences. onCreate must run first
 * because it sets the context and the preferences that onViewCreated and onResume rely on.
 * onCreateView and onViewCreated then build the view, and loading happens in onResume. The request
 * goes through Volley on the application's request queue, and both callbacks drop their result
 * once the fragment is no longer added.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import app.norrolia.lists.DayAdapter;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.DayRecord;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayFragment extends Fragment {

    /**
     * The URL-encoded JSON parameter object is appended right after "a=" to form the request URL.
     */
    public String baseUrl = "https://bda.example/ws/bassdrive.php?a=";

    /**
     * Used both as the log tag and as the root view's tag.
     */
    protected String logTag = "DayFragment";

    /**
     * The constant names match the strings that setLayoutTypeByName accepts.
     */
    private enum LayoutType {
        GRID_LAYOUT_MANAGER, LINEAR_LAYOUT_MANAGER
    }

    /**
     * The root view
     */
    View rootView;

    /**
     * The RecyclerView, which will display the day list
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager of the RecyclerView, which will be responsible to
     * position every item
     */
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * The RecyclerView adapter, which will work as a bridge between the
     * data and the Views inside the RecyclerView
     */
    protected DayAdapter adapter;

    /**
     * Holds the layout most recently applied by setLayoutType; onSaveInstanceState writes it into
     * the bundle.
     */
    protected LayoutType layoutType;

    private Context context;

    /**
     * Stays null until onCreate, so onViewCreated depends on onCreate having run first.
     */
    private PreferencesManager preferences = null;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppState.logEnabled) {
            Log.d(logTag, "onResume");
        }
        // Preferences are re-read on every resume, before the list is fetched again.
        Utils.readPreferences(context);
        try {
            // A failure while building the request parameters is only printed, and then no request
            // is sent.
            loadDayData();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_day, container, false);
        return rootView;
    }

    public interface LayoutListener {
    }

    /**
     * Initializes the Recycler View.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tags the root view with the same string as the log tag.
        rootView.setTag(logTag);
        // RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHapticFeedbackEnabled(true);
        recyclerView.setLongClickable(true);
        // The list stays without an adapter until showDays receives a response.
        recyclerView.setAdapter(null);
        // stored layout manager name, linear by default
        String cachedName = preferences.getString("KEY_LAYOUT_MANAGER");
        String layoutManagerName = (cachedName == null || cachedName.isEmpty())
                ? "LINEAR_LAYOUT_MANAGER" : cachedName;

        // A stored name that matches neither layout makes setLayoutTypeByName return without
        // attaching any layout manager.
        setLayoutTypeByName(layoutManagerName);
    }

    /**
     * Initializes the RecyclerView layout, based on the layout type
     * @param layoutType
     */
    public void setLayoutType(LayoutType layoutType) {
        LayoutType type;
        int index;
        // The first visible position is read from whatever manager is attached now.
        // GridLayoutManager extends LinearLayoutManager, so the cast covers both layouts. If the
        // list is showing row 12 at the top, switching layouts scrolls the new layout to row 12.
        // On the first call no manager is attached yet, so the index is 0.
        index = (this.recyclerView.getLayoutManager() != null)
                ? ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;

        switch (layoutType) {
            case GRID_LAYOUT_MANAGER: {
                this.layoutManager = new GridLayoutManager(getActivity(),2);
                type = LayoutType.GRID_LAYOUT_MANAGER;
            }
            break;
            case LINEAR_LAYOUT_MANAGER: {
                this.layoutManager = new LinearLayoutManager(getActivity());
                type = LayoutType.LINEAR_LAYOUT_MANAGER;
            }
            break;
            default: {
                this.layoutManager = new LinearLayoutManager(getActivity());
                type = LayoutType.LINEAR_LAYOUT_MANAGER;
            }
        }

        this.layoutType = type;
        this.recyclerView.setLayoutManager(layoutManager);
        // The value read from the old manager is passed to scrollToPosition() only after the new
        // manager is attached.
        this.recyclerView.scrollToPosition(index);
    }

    public void setLayoutTypeByName(String name) {
        LayoutType layoutType;
        char match = 65535;
        // The hash code picks a branch and equals() confirms the exact name. Any other name leaves
        // match at its start value, which the second switch sends to return.
        switch (name.hashCode()) {
            case 755277201:
                if (name.equals("GRID_LAYOUT_MANAGER")) {
                    match = 1;
                    break;
                }
                break;
            case 1820263378:
                if (name.equals("LINEAR_LAYOUT_MANAGER")) {
                    match = 0;
                    break;
                }
                break;
        }
        switch (match) {
            case 0:
                layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
                break;
            case 1:
                layoutType = LayoutType.GRID_LAYOUT_MANAGER;
                break;
            default:
                return;
        }
        setLayoutType(layoutType);
    }

    /**
     * Saves the last layout type
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the enum under "layoutManager".
        outState.putSerializable(KEY_LAYOUT_MANAGER, this.layoutType);
        super.onSaveInstanceState(outState);
    }

    private static final String KEY_LAYOUT_MANAGER = "layoutManager";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preferences = PreferencesManager.getInstance(context);
    }

    /**
     * Loads the day list from the web service
     */
    private void loadDayData() throws UnsupportedEncodingException, MalformedURLException, JSONException {
        JSONObject additionalsParams = new JSONObject();
        // Builds the query object {"additionals":{"4":true},"view":"day"}.
        additionalsParams.put("4", true);
        JSONObject streamParams = new JSONObject();
        streamParams.put("additionals", additionalsParams);
        streamParams.put("view", "day");

        // URLEncoder turns the JSON into a form-encoded string, so braces become %7B, quotes %22
        // and colons %3A. This is why the whole object can sit in one query parameter.
        String encodedParams = URLEncoder.encode(String.valueOf(streamParams), "UTF8");
        URL url = new URL(baseUrl + encodedParams);
        if(AppState.logEnabled) {
            Log.d(logTag, "fetch the data from www " + url);
        }

        // Request a JSON response asynchronously from the provided URL
        Request<JSONObject> jsonRequest = new JsonObjectRequest(String.valueOf(url), null,
            new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Callbacks can arrive after the fragment has been detached. Without this
                        // check, getString and getActivity would have no host to work with.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // The records are expected at "reg::bassdrive::" → "select" → "data".
                            // A missing key throws JSONException and ends in the catch below.
                            JSONObject jsonData = response.getJSONObject("reg::bassdrive::"
                            ).getJSONObject("select");
                            JSONArray items = jsonData.getJSONArray("data");

                            if (items.length() != 0) {
                                List<DayRecord> days = parseDays(jsonData);
                                showDays(days);
                            } else {
                                // An empty array is treated as an error. Throwing here sends it
                                // down the same toast path, with the message "length: 0".
                                throw new JSONException("length: " + items.length());
                            }
                        } catch (JSONException e) {
                            // The toast joins the TEXT_8 string with the exception message.
                            Toast.makeText(getActivity(), getString(R.string.TEXT_8) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            if (AppState.logEnabled) {
                                Log.d(logTag, "volleyError: " + e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isAdded()) {
                        return;
                    }
                    // Network errors are logged and shown in a toast. The progress bar is hidden.
                    VolleyLog.e("Error 1: ", volleyError.toString());
                    VolleyLog.e("Error 2: ", volleyError.getMessage() + volleyError.toString());
                    Toast.makeText(getActivity(), getString(R.string.TEXT_9) + ": " + volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                    // The progress bar is hidden after a network error, as it is on success in
                    // showDays.
                    rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
                }
            });
        // If no network is available, nothing is queued and only the TEXT_2 toast is shown.
        if (Utils.isNetworkAvailable()) {
        // Add the request to the RequestQueue.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1f));
            // Every load goes to the app's one request queue.
            ((AppController) getActivity().getApplication()).getRequestQueue().add(jsonRequest);
        } else {
            Toast.makeText(getActivity(), getString(R.string.TEXT_2), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the day records from the JSON response
     * @param response
     * @return
     * @throws JSONException
     */
    private List<DayRecord> parseDays(JSONObject response) throws JSONException {
        List<DayRecord> days = new ArrayList<>();
        // Every element must have title, artists and shows. A single missing field throws and
        // discards the whole list.
        JSONArray items = response.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonDay = items.getJSONObject(i);

            String title = jsonDay.getString("title");
            String artists = jsonDay.getString("artists");
            String shows = jsonDay.getString("shows");

            // The first DayRecord argument is always empty here.
            DayRecord day = new DayRecord("", title, artists, shows);
            days.add(day);
        }
        return days;
    }

    private void showDays(List<DayRecord> days) {
        // Each successful load replaces the previous adapter with a new one built from the fresh
        // list.
        adapter = new DayAdapter(getActivity(), days);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            ProgressBar progress = rootView.findViewById(R.id.progressbar);
            // The progress bar is hidden only once an adapter has been attached.
            progress.setVisibility(View.GONE);
        }
    }
}
