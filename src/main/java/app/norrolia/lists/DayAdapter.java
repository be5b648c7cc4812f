/*
 * Shows day records as RecyclerView rows with a title, the comma-separated shows and a count of
 * them, and opens a ShowListFragment for the tapped day. onCreateViewHolder inflates
 * day_list_item, onBindViewHolder picks a striped background by position and passes the record to
 * DayViewHolder.bind, and the click listener set up in the holder's constructor reads the title
 * back from the row to build the fragment's arguments.
 */
package app.norrolia.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.list.ShowListFragment;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.objects.DayRecord;

import java.util.ArrayList;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    /**
     * The context this adapter was built with. The click handler casts it to MainActivity.
     */
    private Context appContext;
    /**
     * Rows are drawn from this list; getItemCount and onBindViewHolder index into it, so positions
     * stay within its size.
     */
    private List<DayRecord> days = null;
    private ArrayList<DayRecord> allDays;


    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView showsView;
        TextView countView;

        public DayViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text1);
            showsView = (TextView) itemView.findViewById(R.id.text2);
            countView = (TextView) itemView.findViewById(R.id.text3);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title is read from the row at click time, so it matches the record last
                    // bound into this recycled holder; it becomes both the "webservice" argument
                    // and the stored KEY_SORT_WEBSERVICE value.
                    String webserviceOrder = (String) ((TextView)itemView.findViewById(R.id.text1)).getText();
                    Fragment fragment = new ShowListFragment();
                    Bundle args = new Bundle();
                    args.putString("webservice", webserviceOrder);
                    fragment.setArguments(args);
                    // The choice is stored before the fragment swap; that swap casts the adapter's
                    // context to MainActivity, so the adapter has to be built with one or the
                    // click throws ClassCastException.
                    PreferencesManager.getInstance().putString("KEY_SORT_WEBSERVICE", webserviceOrder);
                    ((MainActivity) appContext).replaceFragment(fragment);
                }
            });
        }


        /**
         * populate row in the recyclerview
         * @param context           Context
         * @param item              day record for this row
         */
        public void bind(Context context, DayRecord item) {
            if (titleView != null) {
                // Counts shows by splitting on commas: "Rock,Jazz,Pop" gives 3 and "3 Shows".
                // Java's split drops trailing empty parts, so "Rock,Jazz," counts 2, and an empty
                // string still yields one element, showing "1 Shows".
                String[] parts = item.getShows().toString().split(",");

                titleView.setText(item.getTitle().toString());
                showsView.setText(item.getShows().toString());
                countView.setText(parts.length + " Shows");
            }
        }

    }

    /**
     * Each adapter keeps its own context.
     */
    public DayAdapter(Context context, List<DayRecord> dayRecords) {
        appContext = context;
        this.days = dayRecords;
        this.allDays = new ArrayList<>();
        // allDays holds its own ArrayList of the records as given, so later structural changes to
        // days do not reach it.
        this.allDays.addAll(dayRecords);
    }


    /**
     * returns the number of day records
     */
    @Override
    public int getItemCount() {
        return days.size();
    }


    @Override
    public void onBindViewHolder(DayViewHolder viewHolder, int position) {
        // Even positions, starting at 0, get list_backgroundcolor and odd ones
        // list_background_alternate, which stripes the rows.
        if (position % 2 == 0) {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_backgroundcolor);
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_background_alternate);
        }
        viewHolder.bind(appContext, days.get(position));
    }


    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.day_list_item, parent, false);
        return new DayViewHolder(view);
    }

}
