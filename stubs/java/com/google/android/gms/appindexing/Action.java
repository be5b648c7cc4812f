package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Google Play services' app indexing action (the device's Play services are a
 * host that isn't here): newAction(type, title, web URI, app URI) makes the action.
 */
public class Action {

    public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
        return new Action();
    }
}
