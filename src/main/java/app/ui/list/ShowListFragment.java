/*
 * Fetches a list of shows from a web service and shows them in a RecyclerView, either as a
 * vertical list or as a two-column grid. On every onResume the preferences are reread and
 * loadShows runs. loadShows builds a JSON query from the container fragment's "webservice"
 * argument, URL-encodes it onto baseUrl and queues a Volley request. On success, parseShows may
 * sort the "data" array and turns each entry into a ShowRecord, then displayShows installs a
 * ShowAdapter and hides the progress bar. onCreate must run before onViewCreated, because
 * onViewCreated reads the preferences field that onCreate sets.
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import app.norrolia.lists.ShowAdapter;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.ShowRecord;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowListFragment extends android.support.v4.app.Fragment {
    private final String logTag = ShowListFragment.class.getSimpleName();

    /**
     * The URL-encoded JSON query is appended straight after the trailing "a=", so this value must
     * end with a query parameter name and its equals sign.
     */
    public String baseUrl = "https://bda.stream.example/ws/bassdrive.php?a=";

    protected RecyclerView recyclerView;
    protected ShowAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the layout that applyLayoutType last installed, and it is what onSaveInstanceState
     * writes out.
     */
    protected ShowListFragment.LayoutManagerType layoutType;

    private Context context;
    private PreferencesManager preferences = null;
    /**
     * Assigned in onCreateView and kept so that the network callbacks can find the progress bar
     * after the view exists.
     */
    View rootView;

    /**
     * applyLayoutFromName matches preference strings against these exact constant names.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * load shows from the webservice
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     * @throws JSONException
     */
    private void loadShows() throws UnsupportedEncodingException, MalformedURLException, JSONException {
        // The arguments come from whichever fragment currently sits in R.id.container, not from
        // this fragment's own arguments, and the call chain assumes that fragment and its
        // arguments exist.
        String webservice = getFragmentManager().findFragmentById(R.id.container).getArguments().getString("webservice");

        String encodedUrl = "";
        // The chosen web service name is recorded in the shared AppState before the request is
        // built.
        AppState.getInstance().setTagValue(webservice);
        JSONObject additionals = new JSONObject();
        // For a webservice value "x", the query serialises to something like
        // {"additionals":{"4":true},"webservice":"x"}, and JSONObject does not fix the order of
        // the keys.
        additionals.put("4", true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("additionals", additionals);
        jsonObject.put("webservice", webservice);

        // URLEncoder turns the JSON punctuation into escapes, for example "{" into "%7B" and ":"
        // into "%3A", so the whole object can travel as one query parameter value.
        encodedUrl = URLEncoder.encode(String.valueOf(jsonObject), "UTF8");
        URL url = new URL(baseUrl + encodedUrl);
        Log.d(logTag, "url: " + url);
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(String.valueOf(url), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response can arrive after the fragment has been detached, and getActivity and
                // getString would then have no host, so the callback returns early.
                if (!isAdded())
                    return;
                try {
                    // The records sit two objects deep: under the service key, then under
                    // "select", and each step throws JSONException if its key is missing.
                    JSONObject successJsonObj = response.getJSONObject("reg::bassdrive::").getJSONObject("select");

                    // An empty "data" array is turned into a JSONException so that it reaches the
                    // same error toast as malformed JSON.
                    if (successJsonObj.getJSONArray("data").length() == 0) {
                        throw new JSONException("length: 0");
                    } else {
                        List<ShowRecord> shows = parseShows(successJsonObj);

                        displayShows(shows);
                    }

                } catch (JSONException e) {
                    // The toast shows the TEXT_8 string followed by the exception message, for
                    // example "...: length: 0" when the list is empty.
                    Toast.makeText(ShowListFragment.this.getActivity(), ShowListFragment.this.getString(R.string.TEXT_8) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    if (AppState.logEnabled)
                        Log.d(logTag, "volleyError: " + e.getMessage());
                } catch (ParseException e) {
                    // A crdate that does not match the date pattern only prints a stack trace, and
                    // no message is shown to the user.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Failures are logged and shown in a toast. The progress bar is hidden.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                VolleyLog.e("Error 1: ", error.toString());
                VolleyLog.e("Error 2: ", error.getMessage() + error.toString());
                Toast.makeText(ShowListFragment.this.getActivity(), ShowListFragment.this.getString(R.string.TEXT_9) + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
                rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });

        // Without a network the request is never queued and only the TEXT_2 toast appears. The
        // retry policy gives a 3000 ms timeout, zero retries and a backoff multiplier of 1.0, so
        // one attempt is made and it gives up after three seconds.
        if (Utils.isNetworkAvailable()) {
            /*
             * use custom RetryPolicy for non-default timeout
             */
            jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(3000, 0, 1.0f));
            ((AppController) getActivity().getApplication()).getRequestQueue().add(jsObjRequest);
        } else {
            Toast.makeText(getActivity(), getString(R.string.TEXT_2), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * parse JSON response
     *
     * @param jsonObject
     * @throws JSONException
     */
    private List<ShowRecord> parseShows(JSONObject jsonObject) throws ParseException, JSONException {
        // The records keep the order of the array as it is after the optional sort.
        List<ShowRecord> showList = new ArrayList<ShowRecord>();

        JSONArray dataJsonArr = jsonObject.getJSONArray("data");

        // This value is only checked for being non-empty, and the comparator below sorts by
        // sortToCompare instead.
        final String sortField = PreferencesManager.getInstance().getString("KEY_SORT_WEBSERVICE");
        Bundle args = getFragmentManager().findFragmentById(R.id.container).getArguments();
        String sortToCompare;
        // The sort key is the container fragment's "sort" argument. It falls back to the
        // KEY_SORT_FRAGMENT preference when there are no arguments or they hold no "sort".
        if (args != null) {
            Log.d(logTag, "args");
            sortToCompare = args.getString("sort");
        } else {
            sortToCompare = null;
        }
        if (sortToCompare == null) {
            sortToCompare = PreferencesManager.getInstance().getString("KEY_SORT_FRAGMENT");
        }

        // Sorting happens only when the key is present and both strings are non-empty. Otherwise
        // the server's order is kept.
        if (sortToCompare != null && !sortField.isEmpty() && !sortToCompare.isEmpty()) {
            Log.d(logTag, sortField);
            final String sortKey = sortToCompare;
            dataJsonArr = Utils.sortArray(dataJsonArr, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObjA, JSONObject jsonObjB) {
                    // "crdate" sorts newest first by plain string comparison, which works because
                    // a fixed-width year-first timestamp sorts the same way as time does.
                    if (sortKey.equals("crdate")) {
                        return jsonObjB.optString(sortKey, "").compareTo(jsonObjA.optString(sortKey, ""));
                    } else {
                        // Any other key sorts ascending and ignores case, and a missing field
                        // counts as "", so it comes first. For example, "beta" and "Alpha" become
                        // "alpha" before "beta".
                        return jsonObjA.optString(sortKey, "").toLowerCase().compareTo(jsonObjB.optString(sortKey, "").toLowerCase());
                    }
                }
            });
        }

        for (int i = 0; i < dataJsonArr.length(); i++) {
            JSONObject dataJsonObj = dataJsonArr.getJSONObject(i);

            // getString throws if any of these fields is missing, and that drops the whole list
            // rather than only the bad entry.
            String title = dataJsonObj.getString("title");
            String artists = dataJsonObj.getString("artists");
            String shows = dataJsonObj.getString("shows");
            String infos = dataJsonObj.getString("infos");
            String crdate = dataJsonObj.getString("crdate");
            // A new formatter per entry uses the default locale and time zone, and text that does
            // not fit the "yyyy-MM-dd HH:mm:ss" pattern throws ParseException.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(crdate);

            // Every record gets an empty string as its first constructor argument.
            ShowRecord showRecord = new ShowRecord("", title, artists, shows, infos, date);
            showList.add(showRecord);
        }

        return showList;
    }

    /**
     * Set shows adapter to RecyclerView
     */
    private void displayShows(List<ShowRecord> showList) {
        // Each successful load replaces the previous adapter. The progress bar is hidden only once
        // the new adapter is in place.
        adapter = new ShowAdapter(getActivity(), showList);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            ProgressBar progressBar = rootView.findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppState.logEnabled)
            Log.d(logTag, "onResume");

        // The preferences are reread before every load, so changes made elsewhere, such as the
        // sort preference, apply when the fragment comes back to the foreground.
        Utils.readPreferences(context);

        try {
            // This runs on every resume, so coming back to the fragment fetches the list again.
            // Errors while building the query are only printed.
            loadShows();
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
        /**
         * inflate the layout containing a RecyclerView
         */
        rootView = inflater.inflate(R.layout.fragment_show, container, false);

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
    }

    /**
     * Change the RecyclerView LayoutManager
     *
     * @param layoutManagerType
     */
    public void applyLayoutType(ShowListFragment.LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        /**
         * If we have a LayoutManager with the last scroll position,
         * store it
         */
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds for both layouts because GridLayoutManager extends
            // LinearLayoutManager. On the first call there is no manager yet, so position 0 is
            // kept.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                // The grid has two columns.
                layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutType = ShowListFragment.LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = ShowListFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutType = ShowListFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
        // After the switch the list scrolls back to the item that was first on screen, for example
        // item 7, so changing the layout keeps the user's place.
        recyclerView.scrollToPosition(scrollPosition);
    }

    public void applyLayoutFromName(String layoutName) {
        // Only these two exact strings change the layout, and any other name matches no case and
        // applies nothing.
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
        // Both the context and preferences are set here, before onViewCreated and onResume use
        // them.
        context = getActivity(); // getActivity() returns the context the fragment is currently associated with.
        preferences = PreferencesManager.getInstance(context);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The enum is written as a Serializable under "layoutManager", before the superclass saves
        // its own state.
        savedInstanceState.putSerializable("layoutManager", layoutType);
        super.onSaveInstanceState(savedInstanceState);
    }


}
