/*
 * Turns a list of station records into RecyclerView rows and puts a header row before each run of
 * records that share the same file value. Headers and stations use two different layouts. The
 * constructor builds the flattened row list once, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder all index into that list by adapter position. Clicking a station row copies its
 * name, stream URL and current song from the row's labels into AppState, then starts
 * MediaplayerActivity through the static context that the latest constructor stored.
 */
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
import co.fennofen.pit.norrolia.objects.StationRecord;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {

    /**
     * Static, so every adapter instance shares it, and the most recent constructor call decides
     * which context all click handlers use to start the player.
     */
    private static Context appContext;
    private ArrayList<StationRecord> rows;
    private List<StationRecord> records = null;

    public StationAdapter(Context context, List<StationRecord> records) {
        StationAdapter.appContext = context;
        this.rows = new ArrayList<>();
        // insert a header row whenever the file (group) changes
        String oldGroupName = "";
        for (StationRecord record : records) {
            String groupName = record.getFile();
            // A header is added only when the file differs from the previous record's file. Files
            // A, A, B give header A, A, A, header B, B. A file that comes back after another file
            // gets a second header, and a leading record whose file is the empty string gets none,
            // because the tracker starts as "".
            if (!oldGroupName.equals(groupName)) {
                oldGroupName = groupName;
                groupName = "" + groupName;
                rows.add(new StationRecord(groupName));
            }
            rows.add(record);
        }
        // The adapter works on its own flattened list, not on the caller's, so every position
        // below counts header rows as well as stations.
        this.records = rows;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        // Parity is taken over all rows, headers included, so the stripes run on across group
        // boundaries instead of restarting in each group.
        if(position%2==0) {
            holder.itemView.setBackgroundResource(R.drawable.list_backgroundcolor);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.list_background_alternate);
        }
        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 1) {
            holder.bind(appContext, records.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header and 0 a station, and onCreateViewHolder chooses the layout from these
        // same two values.
        return this.records.get(position).isGroupHeader() ?
                1 : 0;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StationViewHolder holder = null;
        LayoutInflater factory = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                    ViewGroup view = (ViewGroup) factory.inflate(R.layout.radio_list_item_optionals, parent, false);
                    holder = new StationViewHolder(view);
                    // Station rows are marked activated and clickable so that their click listener
                    // fires.
                    view.setActivated(true);
                    view.setClickable(true);
                }
                break; // content item
            case 1: {
                    ViewGroup view = (ViewGroup) factory.inflate(R.layout.radio_header_item, parent, false);
                    holder = new StationViewHolder(view);
                    // This runs after the holder constructor has attached its click listener.
                    // Attaching a listener makes a view clickable, so this line is what turns
                    // clicks back off for header rows.
                    view.setActivated(false);
                    view.setClickable(false);
                }
                break; // header
            default:
                break;
        }
        return holder;
    }

    public boolean isHeaderAt(int position) {
        return this.records.get(position).isGroupHeader();
    }

    public class StationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each layout holds only some of these ids, so labels that are missing from the inflated
         * layout stay null. bind touches only the labels that belong to the matching row kind.
         */
        private TextView fileLabel = null;
        private TextView nameLabel = null;
        private TextView urlLabel = null;
        private TextView songLabel = null;

        public void bind(Context context, StationRecord record) {
            if (record != null) {
                if(!record.isGroupHeader()) {
                    // The visible name carries the country suffix, so the tag below keeps the bare
                    // name for the click handler to read back.
                    nameLabel.setText(record.getName().toString() + " Country: " + record.getCountry().toString());
                    nameLabel.setTag(record.getName().toString());
                    urlLabel.setText(record.getStreamurl().toString());
                    songLabel.setText(record.getCurrentsong().toString());
                } else {
                    // Header rows show only the group's file value.
                    String filename = "" + record.getFile();
                    fileLabel.setText(filename);
                }
            }
        }

        public StationViewHolder(View itemView) {
            super(itemView);

            fileLabel = (TextView) itemView.findViewById(R.id.file);
            nameLabel = (TextView) itemView.findViewById(R.id.name);
            urlLabel =  (TextView) itemView.findViewById(R.id.streamurl);
            songLabel =  (TextView) itemView.findViewById(R.id.currentsong);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The values come back from the labels, so they are whatever bind last set. The
                    // name label's tag holds the name without the country.
                    String name = (String) itemView.findViewById(R.id.name).getTag();
                    String streamurl = (String) ((TextView) itemView.findViewById(R.id.streamurl)).getText();
                    String currentsong = (String) ((TextView) itemView.findViewById(R.id.currentsong)).getText();

                    // All three values go into AppState before the intent is sent.
                    AppState.getInstance().setExtra(name);
                    AppState.getInstance().setExtraInfo(streamurl);
                    AppState.getInstance().setLabel(currentsong);

                    Intent intent = new Intent(appContext, MediaplayerActivity.class);

                    // start async mediaplayer
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the static adapter context rather than the clicked view's
                            // context.
                            appContext.startActivity(intent);
                        }
                    }).start();
                }
            });
        }
    }
}
