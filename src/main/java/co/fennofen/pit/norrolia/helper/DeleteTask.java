/*
 * Unsubscribes this device from notifications for one show, working on a background thread.
 * doInBackground first gets a GCM registration id and saves it in preferences under
 * KEY_REGISTRATION_ID. deleteRegistration then sends the show name and that id to the server as
 * URL-encoded JSON and stores the parsed reply in the response field. onPostExecute runs on the
 * main thread and passes that reply, the show name and the view to ShowAdapter.toggleNotification.
 * It does not use the Boolean that doInBackground returns.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.norrolia.lists.ShowAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
    // Class used for deleting this device as a listener of the relative show
    
    private final String tag = DeleteTask.class.getSimpleName();

    com.google.android.gms.gcm.GoogleCloudMessaging gcmClient;
    String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * Set only after a request succeeds and its reply parses. On any failure it stays null, and
     * onPostExecute then does nothing.
     */
    JSONObject response;

    String registrationId = null;
    String showName = null;
    private final View view;
    
    Context context = null;

    public DeleteTask(Context mContext, String showName, String registrationId, View view) {
        context = mContext;
        this.showName = showName;
        this.registrationId = registrationId;
        this.view = view;        
    }  


    private Boolean deleteRegistration() throws JSONException {
    	
		boolean networkAvailable = Utils.isNetworkAvailable();
		if (networkAvailable) {
			
			JSONObject jsonAdditionals = new JSONObject();
			jsonAdditionals.put("3", true);

			JSONObject jsonRegistration= new JSONObject();		
			jsonRegistration.put("additionals", jsonAdditionals);		

		    jsonRegistration.put("show_name", this.showName);
		    jsonRegistration.put("registration_id", this.registrationId);	
			try {
				// The whole JSON object becomes the single query parameter a, so it is URL-encoded
				// to carry its quotes and braces intact.
				URL url = new URL("https://norrolia.example/ws/bor.php?a=" +
						URLEncoder.encode(
								String.valueOf(jsonRegistration),
								"UTF8")
					);
	
				if(AppState.logEnabled) {
					Log.d(tag, "deleted url: " + url);
				}
	
				StringBuffer responseString = Utils.readUrl(url);
				// If readUrl returned null, String.valueOf gives the text "null". That is not a
				// JSON object, so the constructor throws JSONException and doInBackground returns
				// null.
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
    protected Boolean doInBackground(Void... params) {    	        
    	if (gcmClient == null) {
			gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
		}
		try {
			// If registration throws IOException, registrationId keeps the value passed to the
			// constructor, and the delete request below still runs with it.
			registrationId = gcmClient.register(senderId);
	    	if(!registrationId.isEmpty()) {
				
				PreferencesManager
					.getInstance()
					.putString("KEY_REGISTRATION_ID", registrationId);												
			}		
		}
		catch (IOException ex) {			
			ex.printStackTrace();
		}
		
		try {
			
			return deleteRegistration();

		} catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building or parsing the JSON failed, in which case response stays
        // null.
        return null;
    }

    @Override
    
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        if (response == null) return;
    	
        ShowAdapter.toggleNotification(this.response, this.showName, this.view);

    }}
