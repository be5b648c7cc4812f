/*
 * Turns outside broadcasts into service commands: audio becoming noisy (such as headphones
 * unplugged) pauses, media button presses map to toggle, play, pause or stop, and the app's own
 * play, pause and delete actions are forwarded. Each branch builds one intent for this app's
 * package, and one startService call at the end sends it. Any other action or key returns without
 * starting the service.
 */
package co.fennofen.pit.norrolia.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 	Receives Intents from headset-events or from bluetooth device
 *
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		Intent i;
		
		// Besides pausing, the user gets a short toast about the disconnection.
		if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();

			i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PAUSE");
			i.setPackage("co.fennofen.pit.norrolia");
		} else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			// The key event is read from the EXTRA_KEY_EVENT extra that media button broadcasts
			// carry.
			KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			
			// Only key-down goes through, so one press with its release sends one command, not
			// two.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;
			
	        switch (keyEvent.getKeyCode()) {
	            case KeyEvent.KEYCODE_HEADSETHOOK:
	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.TOGGLE_PLAYBACK");
					i.setPackage("co.fennofen.pit.norrolia");
					break;
	            case KeyEvent.KEYCODE_MEDIA_PLAY:
					i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PLAY");
					i.setPackage("co.fennofen.pit.norrolia");
					break;
	            case KeyEvent.KEYCODE_MEDIA_PAUSE:
					i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PAUSE");
					i.setPackage("co.fennofen.pit.norrolia");
					break;
	            case KeyEvent.KEYCODE_MEDIA_STOP:
					i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.STOP");
					i.setPackage("co.fennofen.pit.norrolia");
					break;
	            // Next, previous and every unlisted key are ignored.
	            case KeyEvent.KEYCODE_MEDIA_NEXT:
	            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	            default:
	                return;
	        }
		} else if (intent.getAction().equals("co.fennofen.pit.norrolia.musicplayer.play")) {
			i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PLAY");
			i.setPackage("co.fennofen.pit.norrolia");
		} else if (intent.getAction().equals("co.fennofen.pit.norrolia.musicplayer.pause")) {
			i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.PAUSE");
			i.setPackage("co.fennofen.pit.norrolia");
		} else if (intent.getAction().equals("co.fennofen.pit.norrolia.musicplayer.delete")) {
			// Delete maps to STOP with the EXIT extra set to true and FLAG_ACTIVITY_CLEAR_TOP.
			i = new Intent("co.fennofen.pit.norrolia.musicplayer.action.STOP");
			i.setPackage("co.fennofen.pit.norrolia");
			i.putExtra("EXIT", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else { return; }

		// Reached only when a branch has assigned i; every other path has already returned.
		context.startService(i);
	}

}
