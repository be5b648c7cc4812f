package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' analytics tracker (the device's Play services are a host
 * that isn't here): each sent hit, with the screen name set before it, is kept in sent.
 */
public class Tracker {

    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        copy.put("screen", screenName);
        sent.add(copy);
    }
}
