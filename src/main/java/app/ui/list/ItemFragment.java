/*
 * Shows the stored favorites from FavoritesStore, newest first, in a RecyclerView that uses a
 * linear or two-column grid layout chosen by a stored name. In the grid, header rows span both
 * columns. onCreate sets up the context, preferences and store, and registers the hosting
 * MainActivity for AppState property changes. onViewCreated then applies the layout and loads the
 * list. Tapping an activated row reads its values back from the row's text views and copies them
 * into AppState. It swaps in a local file path when StorageHelper reports one for the row's id,
 * then starts MediaplayerActivity.
 */
package app.ui.list;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.RecyclerTouchListener;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;
import co.fennofen.pit.norrolia.objects.ItemRecord;

import app.norrolia.lists.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class ItemFragment extends Fragment {

    /**
     * Used both as the log tag and as the root view's tag.
     */
    protected String tag = ItemFragment.class.getSimpleName();

    private enum ItemLayoutType {
        GRID_LAYOUT_MANAGER, LINEAR_LAYOUT_MANAGER
    }

    /**
     * The root view
     */
    View rootView;
    private Context context;
    private PreferencesManager preferences = null;
    /**
     * The source of the favorites list; it is set in onCreate.
     */
    private FavoritesStore itemStore = null;
    /**
     * The RecyclerView, which will display the item list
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
    protected ItemAdapter adapter;
    /**
     * Holds the layout most recently applied by setLayoutType; onSaveInstanceState writes it into
     * the bundle.
     */
    protected ItemLayoutType layoutType;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only preferences are re-read on resume. The list is loaded once per created view, in
        // onViewCreated.
        Utils.readPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setTag(tag);
        // RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHapticFeedbackEnabled(true);
        recyclerView.setLongClickable(true);
        // stored layout manager name, linear by default
        String cachedName = preferences.getString("KEY_LAYOUT_MANAGER");
        String layoutManagerName = (cachedName == null || cachedName.isEmpty())
                ? "LINEAR_LAYOUT_MANAGER" : cachedName;

        // The layout manager is chosen before loadItems attaches the adapter. An unknown name
        // leaves no manager set.
        setLayoutTypeByName(layoutManagerName);
        // The favorites come from local storage, so no network check comes before this call.
        loadItems();
    }

    /**
     * Initializes the RecyclerView layout, based on the layout type
     */
    public void setLayoutType(ItemLayoutType layoutType) {
        ItemLayoutType type;
        int index;
        // The first visible position is read from the current manager; the cast covers the grid
        // too, since GridLayoutManager extends LinearLayoutManager. That position is restored
        // after the new manager is attached. On the first call the index is 0.
        index = (this.recyclerView.getLayoutManager() != null)
                ? ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;

        switch (layoutType) {
            case GRID_LAYOUT_MANAGER: {
                    final GridLayoutManager glm = new GridLayoutManager(context, 2);
                    // header rows span the full width
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // The lookup reads the adapter field when it is called, so it uses
                            // whichever adapter showItems last set. If row 0 is a header, it takes
                            // both columns, and rows 1 and 2 share the next line.
                            return adapter.isPositionHeader(position)
                                    ? glm.getSpanCount() : 1;
                        }
                    });

                    this.layoutManager = glm;
                    type = ItemLayoutType.GRID_LAYOUT_MANAGER;
                }
                break;
            case LINEAR_LAYOUT_MANAGER: {
                this.layoutManager = new LinearLayoutManager(getActivity());
                type = ItemLayoutType.LINEAR_LAYOUT_MANAGER;
                }
                break;
            default: {
                this.layoutManager = new LinearLayoutManager(getActivity());
                type = ItemLayoutType.LINEAR_LAYOUT_MANAGER;
                }
        }

        this.layoutType = type;
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.scrollToPosition(index);
    }

    public void setLayoutTypeByName(String name) {
        ItemLayoutType type;
        char match = 65535;
        // The hash code picks a branch and equals() confirms the exact name. Any other name leaves
        // match at its start value, and the method returns without changing the layout.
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
                type = ItemLayoutType.LINEAR_LAYOUT_MANAGER;
                break;
            case 1:
                type = ItemLayoutType.GRID_LAYOUT_MANAGER;
                break;
            default:
                return;
        }
        setLayoutType(type);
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
        itemStore = FavoritesStore.getInstance(context);
        // Registers this fragment's name in the shared AppState.
        AppState.getInstance().setCurrentFragmentName("FavoritesFragment");
        // The cast requires that the fragment is hosted by MainActivity. Any other host fails here
        // with a ClassCastException.
        AppState.getInstance().addPropertyChangeListener((MainActivity) getActivity());
        Utils.readPreferences(context);
    }

    private void loadItems() {
        try {
            ArrayList<ItemRecord> itemRecords = itemStore.loadFavorites();
            if(AppState.logEnabled) {
                Log.d(tag, "itemRecords: " + itemRecords);
            }
            // Comparing b to a reverses the natural order of getCrdate(), so the newest dates come
            // first. Two equal dates keep their stored order, because Collections.sort is stable.
            Collections.sort(itemRecords, new Comparator<ItemRecord>() {
                // time descending
                public int compare(ItemRecord a, ItemRecord b) {
                    return b.getCrdate().compareTo(a.getCrdate());
                }
            });
            // show items list
            showItems(itemRecords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showItems(List<ItemRecord> items) {
        adapter = new ItemAdapter(getActivity(), items);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            ProgressBar progress = rootView.findViewById(R.id.progressbar);
            progress.setVisibility(View.GONE);
            // showItems runs once per created view, so each RecyclerView gets a single touch
            // listener.
            recyclerView.addOnItemTouchListener(createItemClickListener()); // create ItemClickListener
        }
    }

    private RecyclerTouchListener createItemClickListener() {
        return new RecyclerTouchListener(getActivity(), recyclerView
            , new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Only activated rows start playback; any other row is ignored.
                if(!v.isActivated()) {
                    // stop if this view is not activated
                    return;
                }
                Log.d(tag, "start mediaplayer");
                // extract stream parameters
                String id = (String) ((TextView) v.findViewById(R.id.id)).getText();
                String streamurl = (String) ((TextView) v.findViewById(R.id.streamurl)).getText();
                String crdate = (String) ((TextView) v.findViewById(R.id.crdate)).getText();
                String streamsize = (String) ((TextView) v.findViewById(R.id.streamsize)).getText();
                String streamname = (String) ((TextView) v.findViewById(R.id.streamname)).getText();
                String artists = (String) ((TextView) v.findViewById(R.id.artists)).getText();
                String shows = (String) ((TextView) v.findViewById(R.id.shows)).getText();
                String streamday = (String) ((TextView) v.findViewById(R.id.streamday)).getText();
                String sessions = (String) ((TextView) v.findViewById(R.id.sessions)).getText();
                // save global media plays type
                AppState.getInstance().setDbCrdate(streamurl);
                AppState.getInstance().setSource("podcast");
                // check if audiofile is already downloaded
                new StorageHelper(context);
                // When StorageHelper reports a file for this id, its local path takes the place of
                // the remote URL passed to the player.
                streamurl = StorageHelper.fileExists(id, "")
                        ? StorageHelper.getFilePath(id, "") : streamurl;
                // save stream parameters
                AppState.getInstance().setId(id);
                AppState.getInstance().setStreamUrl(streamurl);
                AppState.getInstance().setCrdate(crdate);
                AppState.getInstance().setStreamSize(streamsize);
                AppState.getInstance().setStreamName(streamname);
                AppState.getInstance().setArtists(artists);
                AppState.getInstance().setShows(shows);
                AppState.getInstance().setStreamDay(streamday);
                AppState.getInstance().setSessions(sessions);
                // start new activity
                Intent intent = new Intent(getActivity(), MediaplayerActivity.class);
                startActivity(intent);
            }
            @Override
            public void onItemLongClick(View v, int position) {
            }
        });
    }
}
