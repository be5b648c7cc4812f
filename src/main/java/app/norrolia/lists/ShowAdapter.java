/*
 * Shows show records as rows that open a PodcastFragment for their show, each with a button to
 * subscribe to or unsubscribe from notifications. The constructor stores the registration id from
 * preferences in a static field; holders hide the button when it is empty, and bind marks it
 * selected when the show's name is a key in the notifications SharedPreferences file. Button taps
 * start ShowSubscribeTask or DeleteTask with the tapped view, and toggleNotification flips the
 * button found under a given view and updates NotificationPrefs for that show.
 */
package app.norrolia.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.list.PodcastFragment;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.DeleteTask;
import co.fennofen.pit.norrolia.helper.NotificationPrefs;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.ShowSubscribeTask;
import co.fennofen.pit.norrolia.objects.ShowRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShowAdapter extends RecyclerView.Adapter<ShowAdapter.ShowViewHolder> {
    /**
     * Static, so all ShowAdapter instances share it and the latest constructor call sets it; the
     * click listener casts it to MainActivity.
     */
    private static Context appContext;
    private List<ShowRecord> shows = null;
    private ArrayList<ShowRecord> allShows;
    protected static String TAG = "ShowAdapter";
    /**
     * Static and reassigned by each constructor, so holders read the value from the most recently
     * built adapter.
     */
    static String registrationId;


    public class ShowViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistsView;
        TextView infoView;
        TextView streamNameView;
        private ImageButton notificationButton;

        public ShowViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text1);
            artistsView = (TextView) itemView.findViewById(R.id.text2);
            infoView = (TextView) itemView.findViewById(R.id.text3);
            streamNameView = (TextView) itemView.findViewById(R.id.streamname);
            notificationButton = (ImageButton) itemView.findViewById(R.id.btn_notification);
            // disable button due to no regid
            if (registrationId.isEmpty() == true){
                notificationButton.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The webservice argument comes from AppState's tag value, not from the row;
                    // the show name comes from the streamname view, which bind fills from
                    // getTitle().
                    String webserviceOrder = AppState.getInstance().getTagValue();
                    String showName = (String) ((TextView) itemView.findViewById(R.id.streamname)).getText();
                    Fragment fragment = new PodcastFragment();
                    Bundle args = new Bundle();
                    args.putString("webservice", webserviceOrder);
                    args.putString("streamname", showName);
                    fragment.setArguments(args);
                    Log.d("ShowAdapter", "args: " + args);
                    ((MainActivity) appContext).replaceFragment(fragment);
                    // The current fragment name is set after the replace is requested.
                    AppState.getInstance().setCurrentFragmentName("ItemFragment");
                }
            });
        }

        /**
         * populate show row in the recyclerview
         *
         * @param context Context
         * @param item    show record for this row
         */
        public void bind(final Context context, final ShowRecord item, final int position) {
            // Subscription state is the presence of a key equal to the show name in this file; the
            // stored value itself is not read here.
            final SharedPreferences prefs = context.getSharedPreferences("co.fennofen.pit.norrolia_notifications", Context.MODE_PRIVATE);

            if (titleView != null) {

                titleView.setText(item.getShows().toString());
                artistsView.setText(context.getString(R.string.TEXT_35) + ": " + item.getArtists().toString());
                infoView.setText(item.getInfos().toString() + " " + context.getString(R.string.TEXT_37));
                streamNameView.setText(item.getTitle());

                // reflect the stored subscription state
                if (registrationId.isEmpty() != true) {

                    // Only runs with a registration id; otherwise the button is hidden and its
                    // selected state is left as it was.
                    if (prefs.contains(item.getShows().toString())) {
                        notificationButton.setSelected(true);
                        Log.d(TAG, "btn_notification: true");
                    } else {
                        notificationButton.setSelected(false);
                    }
                }


                notificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (registrationId.isEmpty() != true) {
                            Log.i(TAG, "notification: " + prefs.contains(item.getShows().toString()));

                            // The task is chosen from the stored state at tap time: no key
                            // subscribes, an existing key unsubscribes. The tapped view is passed
                            // so the task can reach the row's button.
                            boolean subscribed = prefs.contains(item.getShows().toString());

                            try {
                                if (subscribed != true) {
                                    new ShowSubscribeTask(context, item.getShows().toString(), registrationId, view).execute();
                                } else {
                                    new DeleteTask(context, item.getShows().toString(), registrationId, view).execute();
                                }
                            } catch (Exception e) {
                                // An exception while creating or starting a task is only printed,
                                // and the button state stays as it was.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

    }

    public ShowAdapter(final Context context, List<ShowRecord> showRecords) {
        appContext = context;
        this.shows = showRecords;
        this.allShows = new ArrayList<>();
        this.allShows.addAll(showRecords);

        // Read on each construction; holders created afterwards use this value to decide whether
        // the button is shown.
        registrationId = PreferencesManager.getInstance().getString("KEY_REGISTRATION_ID");
    }


    /**
     * Finds the notification button under view: a selected button is deselected and the show
     * removed from NotificationPrefs, otherwise the show is stored as true and the button
     * selected.
     */
    public static void toggleNotification(JSONObject jsonObject, String show, View view) {
        ImageButton button = (ImageButton) view.findViewById(R.id.btn_notification);
        Log.d(TAG, "cs: " + button.isSelected());
        // unsubscribe
        if (button.isSelected() == true) {
            NotificationPrefs.getInstance(AppState.getInstance().getActivity()).remove(show);
            button.setSelected(false);
        } else {
            NotificationPrefs.getInstance(AppState.getInstance().getActivity()).setBoolean(show, true);
            button.setSelected(true);
        }
    }

    /**
     * returns the number of show records
     */
    @Override
    public int getItemCount() {
        return shows.size();
    }


    @Override
    public void onBindViewHolder(ShowViewHolder viewHolder, int position) {
        if (position % 2 == 0) {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_backgroundcolor);
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.list_background_alternate);
        }
        // Passes the bound position, alongside the record at that position in shows.
        viewHolder.bind(appContext, shows.get(position), position);
    }

    @Override
    public ShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.show_list_item_optionals, parent, false);
        return new ShowAdapter.ShowViewHolder(view);
    }

}
