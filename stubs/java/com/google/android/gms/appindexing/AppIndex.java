package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' app indexing (the device's Play services are a host that
 * isn't here): API is the API to add to a client; AppIndexApi starts and ends a view action,
 * which here index nothing.
 */
public class AppIndex {

    public static final Object API = new Object();
    public static final AppIndex AppIndexApi = new AppIndex();

    public void end(GoogleApiClient client, Action action) {
    }

    public void start(GoogleApiClient client, Action action) {
    }
}
