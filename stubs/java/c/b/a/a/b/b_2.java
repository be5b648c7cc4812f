package c.b.a.a.b;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' app indexing (the device's Play services are a host that
 * isn't here): a is the API to add to a client; b starts (b) and ends (a) a view action, which
 * here index nothing.
 */
public class b_2 {

    public static final Object a = new Object();
    public static final b_2 b = new b_2();

    public void a(GoogleApiClient client, a_2 action) {
    }

    public void b(GoogleApiClient client, a_2 action) {
    }
}
