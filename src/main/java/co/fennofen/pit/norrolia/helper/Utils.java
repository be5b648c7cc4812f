/*
 * Static helpers used by the network tasks and the UI: a wrapping request-id counter, an MD5 hex
 * digest, a blocking HTTP GET that returns the body, JSONArray sorting, animated progress updates
 * and a connectivity check. The background tasks call isNetworkAvailable first and call readUrl
 * only when a network is active. The request counter is updated atomically, so concurrent callers
 * can use nextRequestId without a lock.
 */
package co.fennofen.pit.norrolia.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class Utils {
	
    protected static String logTag ="Utils";
	private final static AtomicInteger requestCounter = new AtomicInteger(1);

    /**
     * Get a unique request id
     * @return unique request id
     */
    public static int nextRequestId() {
    	
    	// Compare-and-set loop: if another thread changed the counter between get and
    	// compareAndSet, the set fails and the read is retried, so two callers cannot both win the
    	// same step. Example: at 0xffffff (16777215) the caller gets 16777215 and the counter
    	// wraps to 1. Because the counter starts at 1, 0 is never returned.
    	while (true) {
    		int result = requestCounter.get();    		
	    	int newValue = result + 1;
	    	
	    	if (newValue > 0xffffff) {
	    		newValue = 1;
	    	}
	    	if (requestCounter.compareAndSet(result, newValue)) {
	    		return result;
	    	}
	    }
    }
	
	
    public static final String md5(String s) {
    	
        try {     	
        	
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
      
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++)
            {
                // %02X formats a byte as unsigned, so -1 becomes FF and 10 becomes 0A. The 16
                // digest bytes give 32 hex characters, lowercased below.
                hexString.append(String.format("%02X", messageDigest[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception e) {
        }
        // Reached when the digest cannot be created or s is null, since either case throws inside
        // the try.
        return "";
    }

    /**
     * Read web page
     * @param site URL of the external web page
     * @return String read as StringBuffer, or null when the read failed
     */
    public static StringBuffer readUrl(URL site) {

        StringBuffer sb = new StringBuffer("");

        try {
        	HttpURLConnection connection = (HttpURLConnection) site.openConnection();
            connection.setRequestProperty("User-Agent", "");	
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            //Connecting.
            connection.connect();

            InputStream is =connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            String line;
            // readLine strips line terminators and nothing adds them back, so a multi-line body
            // comes back as one line.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            in.close();
        } catch (IOException e) {

            e.printStackTrace();
            // getInputStream throws on HTTP error statuses as well as on network failures, so both
            // end here and yield null.
            return null;
        }

        return sb;
    }


    /**
     * Sort JSONArray with the given comparator
     * @param array JSONArray
     * @param comparator Comparator
     * @return JSONArray
     */

    public static JSONArray sortArray(JSONArray array, Comparator comparator) {
    	
        // Elements are copied out with opt, sorted as plain Objects by the raw comparator and put
        // into a new array, so the input is left unchanged. An empty array gives an empty result.
        List<Object> jsons = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.opt(i));
        }
        Collections.sort(jsons, comparator);
        JSONArray result = new JSONArray();
        for (Object o:jsons){
            result.put(o);
        }
        return result;    	
    }
	
	public static void readPreferences(Context mContext) {
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean persistCache = prefs.getBoolean("KEY_CACHE", false);
        boolean persistDate = prefs.getBoolean("KEY_DATEFORMAT", false);
    }
	
	public static void animateProgress(ProgressBar progressBar, Integer progress) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Given only an end value, ObjectAnimator starts from the bar's current progress, read
			// through getProgress, and moves to progress over 200 ms.
			ObjectAnimator animation = ObjectAnimator.ofInt(
					progressBar,
					"progress",
					progress);
			animation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
					if(AppState.logEnabled) {
						Log.d(logTag, "onAnimationCancel");
					}				
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					if(AppState.logEnabled) {
						Log.d(logTag, "onAnimationEnd");
					}				
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
					if(AppState.logEnabled) {
						Log.d(logTag, "onAnimationRepeat");
					}				
				}
				@Override
				public void onAnimationStart(Animator animation) {
					if(AppState.logEnabled) {
						Log.d(logTag, "onAnimationStart");
					}				
				}
			});        		
			animation.setDuration(200).start();
        }
		else {
			// ObjectAnimator needs API 11, so older devices set the progress at once.
			progressBar.setProgress(progress);
		}
	}	
 
    public static boolean isNetworkAvailable() { 
    	ConnectivityManager cm = (ConnectivityManager) AppState
    								.getInstance()
    								.getActivity()
    								.getSystemService(Context.CONNECTIVITY_SERVICE);
    		// Returns true whenever an active network entry exists. The ConnectivityManager is
    		// obtained through the activity held by AppState.
    		return cm.getActiveNetworkInfo() != null;
   	}
}
