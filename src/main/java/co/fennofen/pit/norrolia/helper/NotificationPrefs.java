/*
 * Wraps a dedicated SharedPreferences file for notification switches behind a lazily created
 * singleton, and commits each write synchronously.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.beans.PropertyChangeSupport;

public class NotificationPrefs {

    private static NotificationPrefs instance = null;
    PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private SharedPreferences preferences = null;


    public static NotificationPrefs getInstance(Context con) {
        if (instance == null) {
            instance = new NotificationPrefs(con);
        }
        return instance;
    }


    public NotificationPrefs(Context context) {
        preferences = context.getSharedPreferences("co.fennofen.pit.norrolia_notifications", Context.MODE_PRIVATE);
    }


    /**
     * Removes every entry in this file only, not in the default preferences.
     */
    public void clearAll() {
        preferences.edit().clear().commit();
    }


    public void remove(String key) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.remove(key);
        ed.commit();
    }


    public void setBoolean(String key, boolean val) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(key, val);
        ed.commit();
        // The key goes in the old-value slot and the flag in the new-value slot. A String never
        // equals a Boolean, so this event fires on every call.
        listeners.firePropertyChange("getBool", key, val);
    }
}
