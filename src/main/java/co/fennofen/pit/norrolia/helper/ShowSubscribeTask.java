/*
 * Subscribes the device to notifications for one show by sending the show name and the GCM
 * registration ID to the backend, off the UI thread. doInBackground first refreshes the
 * registration ID from GCM and stores it through PreferencesManager; subscribeToShow then reads
 * the stored ID back and sends it. On the UI thread, the parsed reply goes to
 * ShowAdapter.toggleNotification with the show name and the view given at construction.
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

public class ShowSubscribeTask extends AsyncTask<Void, Void, Boolean> {

    Context context;
    com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    String senderId = "YOUR_GCM_SENDER_ID";
    String registrationId = null;
    String showName = null;
    JSONObject response;

    private final String TAG = ShowSubscribeTask.class.getSimpleName();
    private final View view;


    public ShowSubscribeTask(Context context, String showName, String registrationId, View view) {
        this.context = context;
        this.showName = showName;
        this.registrationId = registrationId;
        this.view = view;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        if (gcm == null) {
            gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
        }

        try {
            // Unlike GcmRegisterTask, an IOException here is only printed, and the subscription
            // still goes ahead with whatever ID is already stored.
            registrationId = gcm.register(senderId);
            Log.d(TAG, "regid: "+registrationId);
            if (!registrationId.isEmpty()) {
                PreferencesManager.getInstance().putString("KEY_REGISTRATION_ID", registrationId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            return subscribeToShow();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    private Boolean subscribeToShow() throws JSONException {

        if (Utils.isNetworkAvailable()) {
            // The ID sent is the one in preferences, which replaces the constructor argument. If
            // registration failed above, an earlier stored ID is used; with none stored, it is an
            // empty string.
            registrationId = PreferencesManager.getInstance().getString("KEY_REGISTRATION_ID");

            JSONObject additionals = new JSONObject();
            additionals.put("1", true);

            JSONObject param = new JSONObject();

            param.put("additionals", additionals);
            param.put("show_name", showName);
            param.put("registration_id", registrationId);
            try {
                // Uses the same encoding as the registration tasks but a different endpoint, and
                // the full request URL is logged below.
                URL url = new URL("https://service.example/ws/bor.php?a=" + URLEncoder.encode(String.valueOf(param), "UTF8"));
                Log.d(TAG, "url: "+url);
                StringBuffer sb = Utils.readUrl(url);
                String buf = String.valueOf(sb);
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
        // A null response means no reply was parsed, and this task leaves the view as it is.
        if (response == null) return;
        ShowAdapter.toggleNotification(response, showName, view);
    }
}
