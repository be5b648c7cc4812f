package app.norrolia.lists;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;
import co.fennofen.pit.norrolia.objects.RadioRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Live streams grouped under a header per kbps value. Tapping a row starts the media player for
 * that stream.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.RadioViewHolder> {
    /**
     * This is static and shared by all instances. The click handler starts the player from it.
     */
    private static Context appContext;
    private List<RadioRecord> radios = null;
    private ArrayList<RadioRecord> groupedRadios;


    public class RadioViewHolder extends RecyclerView.ViewHolder {

        private TextView headerView;
        private TextView nameView;
        private TextView countryView;
        private TextView streamUrlView;
        private TextView currentSongView;


        public RadioViewHolder(View itemView) {
            super(itemView);
            this.headerView = (TextView) itemView.findViewById(R.id.file);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.countryView = (TextView) itemView.findViewById(R.id.country);
            this.streamUrlView = (TextView) itemView.findViewById(R.id.streamurl);
            this.currentSongView = (TextView) itemView.findViewById(R.id.currentsong);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback details travel through AppState, not intent extras. They must be
                    // set before the activity starts.
                    AppState.getInstance().setSource("livestream");
                    // Values are read back from the row's views. Each text must be a String, or
                    // the cast throws.
                    String objectName = (String) ((TextView)itemView.findViewById(R.id.name)).getText();
                    String objectUrl = (String) ((TextView)itemView.findViewById(R.id.streamurl)).getText();
                    String objectLabel = (String) ((TextView)itemView.findViewById(R.id.currentsong)).getText();
                    AppState.getInstance().setExtra(objectName);
                    AppState.getInstance().setExtraInfo(objectUrl);
                    AppState.getInstance().setLabel(objectLabel);

                    final Intent intent = new Intent(appContext, MediaplayerActivity.class);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            appContext.startActivity(intent);
                        }
                    }).start();
                }
            });
        }


        /**
         * populate row in the itemviewholder
         * sort item in group header or make a item entry
         * @param context           Context
         * @param item              RadioRecord
         */
        public void bind(final Context context, RadioRecord item) {

            if (item == null) {
                return;
            }

            // Every getter used below must return non-null, since toString is called on each.
            if (!item.isGroupHeader()) {
                //set content

                nameView.setText(item.getName().toString());
                countryView.setText("Country: " + item.getCountry().toString());
                streamUrlView.setText(item.getStreamurl().toString());
                currentSongView.setText(item.getCurrentsong().toString());
            } else {
                //set bitrate for the group header
                String headerText = "" + item.getKbps();
                // Header rows set only the bitrate view. The detail views are untouched.
                headerView.setText(headerText);
            }
        }

    }



    /**
     * Input must be grouped by kbps. A header is added whenever the kbps text differs from the
     * previous one, so 128, 128, 64 gives H128, a, b, H64, c.
     */
    public RadioAdapter(Context context, List<RadioRecord> radioRecords) {
        appContext = context;
        groupedRadios = new ArrayList<RadioRecord>();

        String lastKbps = "";

        for (RadioRecord item : radioRecords) {
            // create entry in ArrayList for each header group
            String kbps = item.getKbps();
            if (!lastKbps.equals(kbps)) {
                groupedRadios.add(new RadioRecord("" + kbps));
                lastKbps = kbps;
            }
            // create entry in ArrayList with detail view entries
            groupedRadios.add(item);
        }

        this.radios = groupedRadios;
        notifyDataSetChanged();
    }


    /**
     * returns the number of rows, group headers included
     */
    @Override
    public int getItemCount() {
        return radios.size();
    }


    @Override
    public void onBindViewHolder(RadioViewHolder viewHolder, int position) {
        // Headers count toward parity, and the background is reset on every bind for recycled
        // rows.
        if (position % 2 == 0) {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_backgroundcolor);
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_background_alternate);
        }
        int viewType = viewHolder.getItemViewType();
        // sort into header or detail item
        switch (viewType) {
            case 0:
            case 1:
                viewHolder.bind(appContext, radios.get(position));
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
        // This must agree with the layouts chosen in onCreateViewHolder: 1 is a header and 0 is a
        // detail row.
        return radios.get(position).isGroupHeader() ? 1 : 0;
    }


    /**
     * create the viewholder object und either return header or detail view
     * @param parent        parent view group
     * @param viewType      viewtype with value int either 0 for detail view or 1 for header
     * @return              returns a viewholder object
     */
    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup layout;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RadioViewHolder viewHolder = null;

        // Only 0 and 1 are produced by getItemViewType, so the null initial value is never
        // returned.
        switch (viewType) {
            // inflate detail view
            case 0:
                layout = (ViewGroup) inflater.inflate(R.layout.radio_list_item_optionals, parent, false);
                viewHolder = new RadioViewHolder(layout);
                layout.setActivated(true);
                layout.setClickable(true);
                break;

            // inflate group header view
            case 1:
                layout = (ViewGroup) inflater.inflate(R.layout.radio_header_item, parent, false);
                viewHolder = new RadioViewHolder(layout);
                // This must follow the holder constructor. Its setOnClickListener makes the view
                // clickable again.
                layout.setActivated(false);
                layout.setClickable(false);
                break;
        }
        return viewHolder;
    }


    public boolean isPositionHeader(int position) {
        return radios.get(position).isGroupHeader();
    }
}
