/*
 * Registers the device with Google Cloud Messaging and then registers the user account with the
 * backend, off the UI thread. doInBackground obtains a registration ID, stores it under
 * KEY_REGISTRATION_ID through PreferencesManager, and calls registerUser, which sends the ID and
 * the profile fields as one URL-encoded JSON query parameter. The parsed reply is kept in response
 * and handed to GcmActivity.handleResponse on the UI thread.
 * PreferencesManager.getInstance(Context) must have run before execution, or the no-argument
 * getInstance throws.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import co.fennofen.pit.norrolia.activities.GcmActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegisterTask extends AsyncTask<Void, Void, Boolean> {

    Context context;
    com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    String senderId = "YOUR_GCM_SENDER_ID";
    String registrationId = null;
    String email;
    String password;
    String firstName;
    String lastName;
    String birthDate;
    JSONObject response;

    private final String TAG = GcmRegisterTask.class.getSimpleName();


    public GcmRegisterTask(Context context, com.google.android.gms.gcm.GoogleCloudMessaging gcm, int appVersion, String email, String password, String firstName, String lastName, String birthDate) {

        this.context = context;
        this.gcm = gcm;
        this.registrationId = registrationId;
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Returns false when GCM registration throws IOException, null when building or parsing JSON
     * throws, and otherwise registerUser's result. onPostExecute looks only at response, not at
     * this value.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        if (gcm == null) {
            gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
        }
        try {
            registrationId = gcm.register(senderId);
            if (!registrationId.isEmpty()) {
                PreferencesManager.getInstance().putString("KEY_REGISTRATION_ID", registrationId);
                Log.d(TAG, "KEY_REGISTRATION_ID: " + PreferencesManager.getInstance().getString("KEY_REGISTRATION_ID"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            return registerUser();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    private Boolean registerUser() throws JSONException {

        // With no network nothing is sent and response stays null.
        if (Utils.isNetworkAvailable()) {

            JSONObject additionals = new JSONObject();
            additionals.put("1", true);

            JSONObject param = new JSONObject();

            param.put("additionals", additionals);
            param.put("id", registrationId);
            param.put("firstname", firstName);
            param.put("lastname", lastName);
            param.put("birthdate", birthDate);
            param.put("email", email);
            // The password goes through Utils.md5 before being sent; the plain value is not put in
            // the request.
            param.put("password", Utils.md5(password));
            param.put("timezone", TimeZone.getDefault().getID());
            try {
                // The whole param object is serialized and URL-encoded into the single query
                // parameter a, so every field travels in the URL.
                URL url = new URL("https://service.example/ws/reg.php?a=" + URLEncoder.encode(String.valueOf(param), "UTF8"));

                PreferencesManager.getInstance().putString("KEY_REGISTRATION_ID", registrationId);

                StringBuffer sb = Utils.readUrl(url);
                String buf = String.valueOf(sb);
                // A reply that is not a JSON object throws JSONException here and leaves response
                // null.
                response = new JSONObject(buf);
                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else {
            // toasts have to be shown on the main thread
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
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null response means no reply was parsed, so nothing is handed to the activity.
        if (response == null) return;
        try {
            GcmActivity.handleResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
