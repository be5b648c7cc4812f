package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' event hit builder (the device's Play services are a host
 * that isn't here): b sets the category, a the action, c the label; a() builds the hit.
 */
public class d {

    private final Map<String, String> hit = new HashMap<String, String>();

    public d b(String category) {
        hit.put("category", category);
        return this;
    }

    public d a(String action) {
        hit.put("action", action);
        return this;
    }

    public d c(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
