/*
 * Registers the device for push messages and sends the user's sign-up data to the backend off the
 * main thread, then hands the backend's answer to CustomerActivity. doInBackground first asks
 * GoogleCloudMessaging for a registration id and stores it in PreferencesManager. postRegistration
 * then builds a JSON object from that id and the form fields, sends it URL-encoded as a query
 * parameter and keeps the parsed reply in the response field. onPostExecute runs on the main
 * thread and passes response, with the two buttons, to CustomerActivity.handleResponse, skipping
 * that call when no reply was parsed.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import co.fennofen.pit.norrolia.activities.CustomerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveRegistrationTask extends AsyncTask<Void, Void, Boolean> {
	
	private final String tag = SaveRegistrationTask.class.getSimpleName();
	String senderId = "YOUR_GCM_SENDER_ID";
	com.google.android.gms.gcm.GoogleCloudMessaging gcmClient;
	
	/**
	 * Written on the background thread in postRegistration and read on the main thread in
	 * onPostExecute; it stays null until a reply has been parsed.
	 */
	JSONObject response;

	String registrationId = null;
	
	Context context = null;	
	Button saveButton, loadButton;
	String firstName, lastName, birthDate, email, password;
		
    public SaveRegistrationTask(Context mContext, String firstName, String lastName, String birthDate, String email, String password, String timezone, Button saveButton, Button loadButton) {
		context = mContext;
		this.firstName = firstName;
		this.lastName = lastName;
		this.birthDate = birthDate;
		this.email = email;
		this.password = password;		
		this.saveButton = saveButton;
		this.loadButton = loadButton;
	}
	

	
	/**
	 * Returns true once the request was sent and its reply parsed. Returns false when there is no
	 * network or the URL could not be built. A reply that is not JSON, or that lacks the
	 * reg::usr:: object, throws JSONException to the caller.
	 */
	private Boolean postRegistration() throws JSONException {
    	
		boolean networkAvailable = Utils.isNetworkAvailable();
		if (networkAvailable) {

			JSONObject jsonAdditionals = new JSONObject();
			jsonAdditionals.put("2", true);

			JSONObject jsonRegistration= new JSONObject();		
			jsonRegistration.put("additionals", jsonAdditionals);		
			jsonRegistration.put("id", registrationId);		
			jsonRegistration.put("firstname", firstName);		
			jsonRegistration.put("lastname", lastName);		
			jsonRegistration.put("birthdate", birthDate);		
			jsonRegistration.put("email", email);		
			jsonRegistration.put("password", Utils.md5(password));		
			jsonRegistration.put("timezone", TimeZone.getDefault().getID());		

			try {
				String jsonString = URLEncoder.encode(
										String.valueOf(jsonRegistration),
										"UTF8");

				URL url = new URL("https://norrolia.example/ws/reg.php?a=" + jsonString);
				StringBuffer responseString = Utils.readUrl(url);
				response = new JSONObject(String.valueOf(responseString));

				// The id is stored again only when the reply carries an update entry and
				// registration produced a non-empty id; the null check covers a register call that
				// failed before any id was set.
				if(response.getJSONObject("reg::usr::").has("update")				
					&&
					registrationId != null && !registrationId.isEmpty()) {

					PreferencesManager
						.getInstance()
						.putString("KEY_REGISTRATION_ID", registrationId);

					Log.d(tag,
						"KEY_REGISTRATION_ID: " + PreferencesManager
							.getInstance()
							.getString("KEY_REGISTRATION_ID"));
				}			
				return true;	

			} 
			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();

			} 
			catch (MalformedURLException e) {
				e.printStackTrace();
			}			
	 
	    } else {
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
		
		if (gcmClient == null) {
			gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
		}
		try {
			// On IOException the id keeps its previous value, null on a first run, and the post
			// below still goes out with it.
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
			
			return postRegistration();
			
		} catch (JSONException e) {
            e.printStackTrace();
        }
		// A JSONException gives a null result rather than false; onPostExecute looks only at the
		// response field, not at this result.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (response == null) return;
	
		try {	
			CustomerActivity.handleResponse(response, saveButton, loadButton);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
		
}
