/*
 * Keeps app-wide network and analytics objects on the Application instance, creating each one
 * lazily on first request and reusing it afterward. Both getters are synchronized on the instance,
 * so concurrent callers share one Volley queue and get at most one Tracker per TrackerType.
 */
package co.fennofen.pit.norrolia.helper;

import android.app.Application;

import co.fennofen.pit.norrolia.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppController extends Application {

    public enum TrackerType {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER}

    /**
     * Cache filled by getTracker and keyed by type; an entry is added once and never replaced.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    private RequestQueue requestQueue;

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * APP_TRACKER is built from a property ID string and GLOBAL_TRACKER from its XML config; any
     * other type falls through to the ecommerce XML config.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            }
            else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
