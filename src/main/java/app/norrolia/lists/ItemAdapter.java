/*
 * Shows item records as a RecyclerView list grouped by year, with a favorite toggle and a
 * downloaded-file marker per row. The constructor walks the records once and inserts a header
 * record whenever the year changes, so items and itemsWithHeaders name the same mixed list of
 * headers and entries. getItemViewType marks headers as type 1 and entries as type 0,
 * onCreateViewHolder inflates a matching layout for each, and ItemViewHolder.bind fills it.
 * Favorite state lives in FavoritesStore under "Favorites_" plus the item id; in the favorites
 * screen, unmarking a favorite also drops its row through removeItem.
 */
package app.norrolia.lists;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;
import co.fennofen.pit.norrolia.objects.FavoritesObject;
import co.fennofen.pit.norrolia.objects.ItemRecord;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    /**
     * Static, so every ItemAdapter shares it and the latest constructor call sets it; holders read
     * it when they are created and bound.
     */
    private static Context appContext;
    protected String tag = ItemAdapter.class.getSimpleName();
    private List<ItemRecord> items = null;
    /**
     * After the constructor this is the same list object as items, so removing from one removes
     * from the other.
     */
    private ArrayList<ItemRecord> itemsWithHeaders;


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView idView;
        private TextView crdateView;
        private TextView artistsView;
        private TextView streamNameView;
        private TextView artistsDetailView;
        private TextView showsView;
        private TextView streamDayView;
        private TextView streamSizeView;
        private TextView streamUrlView;
        private TextView sessionsView;
        private TextView yearView;
        private TextView infoView;
        private ImageView downloadIcon;
        private ImageButton favoriteButton;

        /**
         * These initializers run right after super(itemView) and before the constructor body,
         * taking the store and default preferences from the shared static appContext.
         */
        FavoritesStore favorites = FavoritesStore.getInstance(appContext);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        /**
         * Both flags are overwritten on each bind before they are read.
         */
        boolean useDateFormat;
        boolean isLocal;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text1);
            artistsView = (TextView) itemView.findViewById(R.id.text2);
            infoView = (TextView) itemView.findViewById(R.id.text3);
            yearView = (TextView) itemView.findViewById(R.id.year);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.btn_favorites);
            downloadIcon = (ImageView) itemView.findViewById(R.id.btn_download);
            idView = (TextView) itemView.findViewById(R.id.id);
            streamUrlView = (TextView) itemView.findViewById(R.id.streamurl);
            crdateView = (TextView) itemView.findViewById(R.id.crdate);
            streamSizeView = (TextView) itemView.findViewById(R.id.streamsize);
            streamNameView = (TextView) itemView.findViewById(R.id.streamname);
            artistsDetailView = (TextView) itemView.findViewById(R.id.artists);
            showsView = (TextView) itemView.findViewById(R.id.shows);
            streamDayView = (TextView) itemView.findViewById(R.id.streamday);
            sessionsView = (TextView) itemView.findViewById(R.id.sessions);

            // assigning a new id within our activity which does not conflict with any other views
            itemView.setId(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? Utils.nextRequestId()
                            : View.generateViewId());

            // The row's own click only writes a debug log; favorite taps are handled by the button
            // listener set in bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(tag, "Adapter onClick");
                }
            });
        }


        /**
         * populate row in the itemviewholder
         * sort item in group header or make a item entry
         * @param context           Context
         * @param item              current item record
         */
        public void bind(final Context context, final ItemRecord item) {
            String date = "";

            // A null record returns early and leaves the holder showing whatever it was last bound
            // to.
            if (item == null) {
                return;
            }

            // Entries fill the detail views; header records only set the year text.
            if (!item.isGroupHeader()) {
                //set content
                if (titleView != null) {
                        // Looked up on each bind; a non-empty value means the item is a favorite
                        // and selects the button.
                        String sharedValue = favorites.getString("Favorites_" + item.getId());
                        new StorageHelper(context);
                        // A local file for the item's id shows the download icon; without one the
                        // icon is set GONE so it takes no space.
                        isLocal = StorageHelper.fileExists(item.getId(), "");

                        if (isLocal) {
                            downloadIcon.setVisibility(View.VISIBLE);
                        } else {
                            downloadIcon.setVisibility(View.GONE);
                        }

                        // favorites dependency
                        if (!sharedValue.isEmpty() == true) {
                            favoriteButton.setSelected(true);
                        } else {
                            favoriteButton.setSelected(false);
                        }

                        titleView.setText(item.getShows().toString());
                        useDateFormat = prefs.getBoolean("KEY_DATEFORMAT", false);

                        if (useDateFormat) {
                            // With KEY_DATEFORMAT on, each yyyy-mm-dd run is reordered:
                            // "2016-03-25 18:00:00" becomes "25.03.2016 18:00:00". Both branches
                            // are cut to their first 10 characters below, so crdate needs at least
                            // 10 characters or substring throws.
                            date = item.getCrdate().toString().replaceAll("(\\d+)-(\\d+)-(\\d+)", "$3.$2.$1");
                        } else {
                            date = item.getCrdate().toString();
                        }
                        // streamsize must parse as an int of bytes, or parseInt throws
                        // NumberFormatException. The size is rounded up to whole MiB: 5,000,000 /
                        // 1,048,576 is about 4.77, shown as "5 mb"; 0 stays 0.
                        int _size = Integer.parseInt(item.getStreamsize());
                        int mb = (int) Math.ceil(_size / 1048576.0);

                        artistsView.setText(item.getArtists().toString());
                        // substring(0, 10) keeps only the date part, for example "25.03.2016" or
                        // "2016-03-25".
                        infoView.setText(context.getString(R.string.TEXT_38) + ": " + date.substring(0, 10) + "  " + context.getString(R.string.TEXT_17) + ": " + mb + " mb");
                        // hidden content for clickable detail view
                        idView.setText(item.getId().toString());
                        // These views copy each field of the record into the row; crdateView gets
                        // the same 10-character date shown in infoView.
                        streamUrlView.setText(item.getStreamurl().toString());
                        crdateView.setText(date.substring(0, 10));
                        streamSizeView.setText(item.getStreamsize().toString());
                        streamNameView.setText(item.getStreamname().toString());
                        artistsDetailView.setText(item.getArtists().toString());
                        showsView.setText(item.getShows().toString());
                        streamDayView.setText(item.getStreamday().toString());
                        sessionsView.setText(item.getSessions().toString());

                        // The listener is replaced on every bind, so it always works on the record
                        // currently in this holder.
                        favoriteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            public void onClick(View view) {
                                // remove favorite
                                if (favorites.getString("Favorites_" + item.getId()).isEmpty() != true) {
                                    favorites.removeFavorite("Favorites_" + item.getId());
                                    view.setSelected(false);

                                    // remove the row when the favorites list is shown
                                    if (AppState.getInstance().getCurrentFragmentName().equals("FavoritesFragment")) {
                                        // getPosition() gives the row's position at click time;
                                        // the row is removed only while the current fragment name
                                        // is "FavoritesFragment", after the store entry is already
                                        // gone.
                                        ItemAdapter.this.removeItem(getPosition());
                                    }

                                }
                                // mark as favorite
                                else {
                                    new StorageHelper(context);
                                    FavoritesObject favoritesObject = new FavoritesObject();
                                    favoritesObject.id = item.getId();
                                    favoritesObject.streamurl = item.getStreamurl();
                                    favoritesObject.crdate = item.getCrdate();
                                    favoritesObject.streamsize = item.getStreamsize();
                                    favoritesObject.streamname = item.getStreamname();
                                    favoritesObject.artists = item.getArtists();
                                    favoritesObject.shows = item.getShows();
                                    favoritesObject.streamday = item.getStreamday();
                                    favoritesObject.sessions = item.getSessions();
                                    // localsafed records whether a downloaded file existed at the
                                    // moment the favorite was added.
                                    favoritesObject.localsafed = StorageHelper.fileExists(item.getId(), "");

                                    // Uses the same key that bind reads and the remove branch
                                    // deletes, "Favorites_" plus the id.
                                    favorites.addFavorite("Favorites_" + item.getId(), favoritesObject);

                                    view.setSelected(true);
                                }
                                // notify property change listeners
                                AppState.getInstance().setFavorites("testing");
                            }
                        });
                }
            } else {
                //set year for the group header
                String year = "" + item.getCrdate();
                // Header rows show the header record's crdate, converted to text, in yearView.
                yearView.setText(year);
            }
        }
    }



    /**
     * Builds the grouped list. For example, records from 2016, 2016, 2015 become [header 2016, a,
     * b, header 2015, c]. lastYear starts at 0, so the first record gets a header unless its year
     * is 0. Only changes between neighbours count, so unsorted input such as 2016, 2015, 2016
     * produces three headers.
     */
    public ItemAdapter(Context context, List<ItemRecord> itemRecords) {
        appContext = context;
        itemsWithHeaders = new ArrayList<ItemRecord>();

        int lastYear = 0;

        if (AppState.logEnabled) Log.d(tag, "arraylist: " + itemsWithHeaders.size());

        for (ItemRecord item : itemRecords) {
            // create entry in ArrayList for each year
            int year = item.getYear(item.getCrdate());
            if (lastYear != year) {
                itemsWithHeaders.add(new ItemRecord("" + year));
                lastYear = year;
            }
            // create entry in ArrayList with detail view entries
            itemsWithHeaders.add(item);
        }

        // all entries will be in this one listing
        this.items = itemsWithHeaders;

        // favorite tab selected
        if (AppState.getInstance().getCurrentFragmentName().equals("FavoritesFragment")) {

            // In the favorites screen an empty list gets one record built from TEXT_57 with the
            // same one-argument constructor used for year headers.
            if (itemsWithHeaders.size() == 0) {
                itemsWithHeaders.add(new ItemRecord(context.getString(R.string.TEXT_57)));
            }

            if (itemsWithHeaders.size() > 0) {
                for (ItemRecord item : itemRecords) {
                    // This loop only logs each original record's localsafed value when
                    // AppState.logEnabled is set; the list is not changed.
                    if (AppState.logEnabled) Log.d(tag, "arraylist.size() > 0: SL: " + item.getLocalsafed());
                }
            }
        }

        notifyDataSetChanged();
    }


    /**
     * returns the number of rows, group headers included
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        if (position % 2 == 0) {
            itemViewHolder.itemView.setBackgroundResource(R.drawable.list_backgroundcolor);
        } else {
            itemViewHolder.itemView.setBackgroundResource(R.drawable.list_background_alternate);
        }
        // Both view types bind the same way, since bind branches on isGroupHeader itself; any
        // other type would skip binding.
        int viewType = itemViewHolder.getItemViewType();
        // sort into header or detail item
        switch (viewType) {
            case 0:
            case 1:
                itemViewHolder.bind(appContext, items.get(position));
                break;
        }
    }


    /**
     * returns viewholder type based on groupheader property
     * @param position      position of the record in the list
     * @return Int          1 for a group header, else 0
     */
    @Override
    public int getItemViewType(int position) {
        // The type returned here selects the layout in onCreateViewHolder, so headers and entries
        // are recycled separately.
        return items.get(position).isGroupHeader() ? 1 : 0;
    }


    /**
     * create the viewholder object und either return header or detail view
     * @param parent        parent view group
     * @param viewType      viewtype with value int either 0 for detail view or 1 for header
     * @return              returns a viewholder object
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup layout;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemViewHolder viewHolder = null;

        // Entry layouts are made activated and clickable and header layouts neither; a viewType
        // other than 0 or 1 returns a null holder.
        switch (viewType) {
            // inflate detail view
            case 0:
                layout = (ViewGroup) inflater.inflate(R.layout.item_list_item_optionals, parent, false);
                viewHolder = new ItemViewHolder(layout);
                layout.setActivated(true);
                layout.setClickable(true);
                break;

            // inflate group header view
            case 1:
                layout = (ViewGroup) inflater.inflate(R.layout.group_header_item, parent, false);
                viewHolder = new ItemViewHolder(layout);
                layout.setActivated(false);
                layout.setClickable(false);
                break;
        }
        return viewHolder;
    }


    public boolean isPositionHeader(int position) {
        return items.get(position).isGroupHeader();
    }


    /**
     * Removes from the shared list and notifies only that position, so RecyclerView animates the
     * single row away; an out-of-range position makes remove throw.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
