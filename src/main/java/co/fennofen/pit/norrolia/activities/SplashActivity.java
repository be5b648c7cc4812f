/*
 * Shows a splash screen that steps a progress bar through four status messages, then opens
 * MainActivity and finishes. On first start it also broadcasts a home-screen shortcut request and
 * writes default preferences. The launch is a delayed runnable posted in onResume and removed in
 * onPause and onBackPressed, so leaving the screen cancels it and returning restarts the full
 * delay. The delay, splashDuration, is set by animateStatus during onCreate, before onResume first
 * reads it.
 */
package co.fennofen.pit.norrolia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;

public class SplashActivity extends Activity{
    private final String TAG = SplashActivity.class.getSimpleName();
    private Handler handler;
    private Runnable launchRunnable;
    TextView statusText;
    ProgressBar progressBar;

    /**
     * Launch delay in milliseconds, set by animateStatus: 4 statuses × 700 = 2800.
     */
    public static long splashDuration;

    /**
     * Removes the pending launch so that backing out of the splash does not still open
     * MainActivity.
     */
    @Override
	public void onBackPressed() {
		//Stop operations outside
		if(handler!=null && launchRunnable != null){
			handler.removeCallbacks(launchRunnable);
		}
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		int color = Color.parseColor("#f6c845");

		progressBar = findViewById(R.id.pb_splash_progress);
		progressBar.getProgressDrawable().setColorFilter(color,PorterDuff.Mode.SRC_IN);
		statusText = findViewById(R.id.tv_splash_status);

		createShortcut();

		// Must run before onResume posts the launch, since it sets splashDuration.
		animateStatus();

		handler = new Handler();
		launchRunnable = new Runnable() {
			@Override
			public void run() {
				//Start your app main activity
				Intent i = new Intent(SplashActivity.this,MainActivity.class);
				startActivity(i);
				if(AppState.logEnabled)Log.d(TAG, "Starting Main activity x");
				//close this activity
				SplashActivity.this.finish();
			}
		};
	}
	@Override
	protected void onPause() {
		if(handler!=null && launchRunnable != null){
			handler.removeCallbacks(launchRunnable);
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		//Start handler to execute new operations after of splashDuration
		if(handler!=null && launchRunnable != null){
			// Posted anew on every resume, so after a pause the full splashDuration starts over.
			handler.postDelayed(launchRunnable, splashDuration);
		}
		super.onResume();
	}
    /**
     * Runs only on first start: any stored KEY_SHORTCUT_ADDED value returns at once. Otherwise it
     * broadcasts the launcher's install-shortcut action targeting MainActivity with CLEAR_TOP,
     * then writes the marker and default values for four settings in one synchronous commit.
     */
    private void createShortcut() {
        SharedPreferences sf=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor sed= sf.edit();
        if(sf.contains("KEY_SHORTCUT_ADDED")) {
            return;
        }

    	Intent shortcutIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
        		Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        R.drawable.ic_launcher));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
        
        //create preferences
        sed.putBoolean("KEY_SHORTCUT_ADDED", true);
        sed.putBoolean("KEY_LIMIT_WIFI", true);
        sed.putBoolean("KEY_FORCE_SDCARD", false);
        sed.putBoolean("KEY_CACHE", false);
        sed.putBoolean("KEY_DATEFORMAT", false);
        sed.commit();
    }
    /**
     * Steps the status text and the progress bar every 500 ms with one self-rescheduling runnable.
     * With four statuses, steps is 25, so the bar reaches 25, 50, 75 and 100 at 500, 1000, 1500
     * and 2000 ms, and the run at 2500 ms stops, before the 2800 ms launch.
     */
    private void animateStatus(){
        final SharedPreferences sf=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean forceSDCard = sf.getBoolean("KEY_FORCE_SDCARD",false);
        Boolean sdCard = forceSDCard;
        if (!AppState.logEnabled){
            sdCard = StorageHelper.hasSdCard();
        }
        Boolean cache = sf.getBoolean("KEY_CACHE",false);
        Boolean limitWifi = sf.getBoolean("KEY_LIMIT_WIFI",false);

        final int[] index = new int[] {0};
        final String[][] statusArray = {
            {"KEY_FORCE_SDCARD", getString(R.string.TEXT_55)},
            {"IS_CARD_INSERTED", getString(R.string.TEXT_56)},
            {"KEY_CACHE", getString(R.string.TEXT_43)},
            {"KEY_LIMIT_WIFI", getString(R.string.TEXT_39)}
        };

        final Handler handler = new Handler();
        // Integer division: three statuses would give 33 and end the bar at 99.
        final int steps = 100 / statusArray.length;
        splashDuration = statusArray.length * 700;
        // only the last runnable is posted; it reschedules itself for each status
        Runnable runnable = null;
        for (String[] s:statusArray) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Once index passes the last entry, the runnable stops rescheduling itself.
                    if (index[0] <= statusArray.length - 1) {
                        statusText.setText(statusArray[index[0]][1]);
                        Utils.animateProgress(progressBar, ((index[0] + 1) * steps));
                        handler.postDelayed(this, 500);
                        // Advanced after the repost; the next run comes on the same thread only
                        // after this one returns, so it sees the new index.
                        index[0]++;
                    }
                }
            };
        }
        handler.postDelayed(runnable,500);
    }
}
