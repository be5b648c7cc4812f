package c.b.a.a.b;

import android.net.Uri;

/**
 * Stand-in for Google Play services' app indexing action (the device's Play services are a
 * host that isn't here): a(type, title, web URI, app URI) makes the action.
 */
public class a_2 {

    public static a_2 a(String type, String title, Uri webUri, Uri appUri) {
        return new a_2();
    }
}
