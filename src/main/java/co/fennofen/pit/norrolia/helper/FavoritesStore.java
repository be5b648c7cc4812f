/*
 * Stores favorite and downloaded stream records as JSON strings in a private SharedPreferences
 * file and rebuilds them as ItemRecord lists. getInstance(Context) must run once first;
 * requireInstance depends on that instance, and later getInstance calls ignore their context.
 * addFavorite writes records with Gson and loadFavorites reads them back with org.json, so the
 * serialized field names must match the keys loadFavorites asks for.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.fennofen.pit.norrolia.objects.FavoritesObject;
import co.fennofen.pit.norrolia.objects.ItemRecord;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesStore {

    private static FavoritesStore instance;
    private final String TAG = FavoritesStore.class.getSimpleName();
    private SharedPreferences preferences = null;

    public static FavoritesStore getInstance(Context con) {
        if (instance == null) {
            instance = new FavoritesStore(con);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has created the instance.
     */
    public static FavoritesStore requireInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("Problem with favorites");
        }
    }


    public FavoritesStore(Context context) {
        preferences = context.getSharedPreferences("app_favorites", Context.MODE_PRIVATE);
    }


    /**
     * A missing key returns an empty string, never null.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }


    /**
     * Scans every stored entry and keeps only keys made of Downloadet_ or Favorites_ followed by
     * exactly 32 lowercase hex characters; other keys are ignored. The result follows the map's
     * iteration order, not insertion order. If a stored value lacks any of the nine fields,
     * getString throws JSONException, which aborts the whole load instead of skipping that entry.
     */
    public ArrayList<ItemRecord> loadFavorites() throws JSONException {
        Map<String, ?> favMap = preferences.getAll();

        ArrayList<ItemRecord> records = new ArrayList();
        for (Map.Entry<String, ?> entry : favMap.entrySet()) {
            if (entry.getKey().matches("^(Downloadet_[a-f0-9]{32})$")) {
                JSONObject jsonObject = new JSONObject(String.valueOf(entry.getValue().toString()));
                records.add(new ItemRecord(jsonObject.getString("id"), jsonObject.getString("streamurl"), jsonObject.getString("crdate"), jsonObject.getString("streamsize"), jsonObject.getString("streamname"), jsonObject.getString("artists"), jsonObject.getString("shows"), jsonObject.getString("streamday"), jsonObject.getString("sessions")));
            }
            if (entry.getKey().matches("^(Favorites_[a-f0-9]{32})$")) {
                JSONObject jsonObject = new JSONObject(String.valueOf(entry.getValue().toString()));
                if (AppState.logEnabled) Log.d(TAG, "entry: "+ entry.getValue().toString());
                records.add(new ItemRecord(jsonObject.getString("id"), jsonObject.getString("streamurl"), jsonObject.getString("crdate"), jsonObject.getString("streamsize"), jsonObject.getString("streamname"), jsonObject.getString("artists"), jsonObject.getString("shows"), jsonObject.getString("streamday"), jsonObject.getString("sessions")));
            }
        }
        return records;
    }


    /**
     * Writes only when the key is absent, so an existing entry is never overwritten; to change
     * one, call removeFavorite first. commit writes synchronously on the calling thread.
     */
    public void addFavorite(String key, FavoritesObject favorites) {
        SharedPreferences.Editor prefsEditor;
        prefsEditor = preferences.edit();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(favorites);

        if (!preferences.contains(key)) {
            prefsEditor.putString(key, json);
            prefsEditor.commit();
        }
    }


    public void removeFavorite(String key) {
        SharedPreferences.Editor prefsEditor;
        prefsEditor = preferences.edit();

        prefsEditor.remove(key);
        prefsEditor.commit();
    }
}
