/*
 * Fetches this device's user record from the server on a background thread and hands the reply to
 * GcmActivity on the main thread. fetchUserInfo reads the registration id saved in preferences
 * under KEY_REGISTRATION_ID, sends it as the id field of URL-encoded JSON, and parses the reply
 * into the response field. onPostExecute acts only when response is set and ignores the returned
 * Boolean.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import co.fennofen.pit.norrolia.activities.GcmActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchUserTask extends AsyncTask<Void, Void, Boolean> {
    
    private final String tag = FetchUserTask.class.getSimpleName();

    JSONObject response;

    String registrationId = null;
    
    Context context = null;

    public FetchUserTask(Context mContext, com.google.android.gms.gcm.GoogleCloudMessaging gcm, int appVersion) {
        context = mContext;
        
        registrationId = registrationId;
    }
    

    private Boolean fetchUserInfo() throws JSONException {
    	
		boolean networkAvailable = Utils.isNetworkAvailable();
		if (networkAvailable) {

			JSONObject jsonAdditionals = new JSONObject();
			jsonAdditionals.put("3", true);

			JSONObject jsonRegistration= new JSONObject();		
			jsonRegistration.put("additionals", jsonAdditionals);		
			
			// The id is read when the request is made, so it is whatever an earlier registration
			// stored under this key, not a value given to the task.
			registrationId = PreferencesManager
					.getInstance()
					.getString("KEY_REGISTRATION_ID");

			jsonRegistration.put("id", registrationId);		

			try {
				URL url = new URL("https://norrolia.example/ws/reg.php?a=" +
						URLEncoder.encode(
								String.valueOf(jsonRegistration),
								"UTF8")
				);
				
				Log.d(tag,
						"url: " + url
					);
	
				StringBuffer responseString = Utils.readUrl(url);
				// A null result from readUrl becomes the text "null", which fails to parse.
				// doInBackground catches the resulting JSONException and returns null.
				response = new JSONObject(String.valueOf(responseString));
	
				return true;
	
			} 
			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
	
			} 
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} 
	    else {
	    	// Toasts must be shown on the main thread
	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	    		@Override
	    		public void run() {
	    			Toast.makeText(context, "Internet access fail.", Toast.LENGTH_SHORT).show();
	    		}
	    	});
	    }
	
		return false;
    }

	@Override
	protected void onPreExecute() {
    	super.onPreExecute();
    }
	
	@Override
    protected Boolean doInBackground(Void... params) {    	        
		try {			
			return fetchUserInfo();
			
		} catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // Response is null when offline or when encoding, reading or parsing failed, so no handler
        // runs in those cases.
        if (response == null) return;

    	try {
            GcmActivity.handleResponse(this.response);
			
        } catch (JSONException e) {
			e.printStackTrace();
		}    	    

    }}
