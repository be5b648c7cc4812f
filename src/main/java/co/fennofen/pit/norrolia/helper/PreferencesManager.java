/*
 * Gives the whole app one handle on the default SharedPreferences. getInstance(Context) must run
 * once before getInstance(), which throws IllegalStateException until then; the background tasks
 * use the no-argument form.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {

    private static PreferencesManager instance;
    private SharedPreferences preferences = null;

    private PreferencesManager(Context con) {
        preferences = PreferenceManager.getDefaultSharedPreferences(con);
    }

    public static PreferencesManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("Problem with preferences");
        }
    }

    public static PreferencesManager getInstance(Context con) {
        if (instance == null) {
            instance = new PreferencesManager(con);
        }
        return instance;
    }


    /**
     * Missing keys come back as an empty string, never null, so callers test the result with
     * isEmpty.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }


    /**
     * commit writes synchronously, and the method returns the key, not the value.
     */
    public String putString(String key, String strValue) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString(key, strValue);
        editor.commit();
        return key;
    }
}
