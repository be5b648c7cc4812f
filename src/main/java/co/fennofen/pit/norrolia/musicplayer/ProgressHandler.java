package co.fennofen.pit.norrolia.musicplayer;

import android.os.Handler;

/**
 * 	Holds the handler that receives the playback progress of the MusicService.
 *
 */
public class ProgressHandler {

    public static Handler handler;
}
