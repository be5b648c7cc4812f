/*
 * Builds and checks paths for downloaded audio files in a DrumAndBass folder, placed on the
 * removable card or on primary external storage depending on the KEY_FORCE_SDCARD setting. The
 * static methods read preferences through appContext, which only the constructor sets, so a
 * StorageHelper must exist before fileExists or getFilePath is called.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class StorageHelper {

    static boolean forceSdcard;
    public static Context appContext;

    public StorageHelper(Context context) {
        appContext = context;
    }


    /**
     * True only when /storage/sdcard1 exists; other card mount points are not checked.
     */
    public static boolean hasSdCard() {
        File external = Environment.getExternalStorageDirectory();
        File externalParent = new File(external.getParent());
        File sdCard1 = new File("/storage/", "/sdcard1/");
        if (sdCard1.exists()) return true;
        else return false;
    }


    public static Boolean fileExists(String title, String ext) {
        String myext = "mp3";
        if (!ext.isEmpty()) {
            myext = ext;
        }
        File myFile = new File(getFilePath(title, myext));
        return myFile.exists();

    }


    /**
     * ext must not be null, and an empty ext means mp3. The folder is created when missing, so
     * even a lookup has this side effect. Example: title "mix" and ext "" with the setting off
     * give the external storage directory plus /DrumAndBass/mix.mp3.
     */
    public static String getFilePath(String title, String ext) {
        String myext = "mp3";
        if (!ext.isEmpty()) {
            myext = ext;
        }
        // read storage settings from the default preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean wifiAll = settings.getBoolean("KEY_LIMIT_WIFI", false);
        forceSdcard = settings.getBoolean("KEY_FORCE_SDCARD", false);

        File myBassFolder;
        // The card is used only when it exists and the setting is on; otherwise primary external
        // storage is used, even with the setting on.
        if (hasSdCard() && forceSdcard) {
            myBassFolder = new File("/storage/sdcard1/", "/DrumAndBass/");
        } else {
            myBassFolder = new File(Environment.getExternalStorageDirectory(), "/DrumAndBass/");
        }
        if (!myBassFolder.exists()) {
            myBassFolder.mkdirs();
        }
        return myBassFolder + "/" + title + "." + myext;
    }


    /**
     * The result reports only whether the file existed before the delete call.
     */
    public Boolean deleteFile(String title, String ext) {
        String path = getFilePath(title, ext);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }
}
