/*
 * Sends an email and password registration to the backend on a background thread. It passes the
 * parsed JSON reply, together with the two buttons given at construction, to
 * CustomerActivity.handleResponse. The request is one JSON object URL-encoded into query parameter
 * a, with the password run through Utils.md5. It follows GcmRegisterTask but has no GCM step and
 * sets key "0" in additionals instead of "1".
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import co.fennofen.pit.norrolia.activities.CustomerActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

    Context context;
    String email;
    String password;
    JSONObject response;
    Button saveButton, loadButton;

    public RegisterTask(Context context, String email, String password, Button saveButton, Button loadButton) {
        this.context = context;
        this.email = email;
        this.password = password;
        this.saveButton = saveButton;
        this.loadButton = loadButton;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return registerUser();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    private Boolean registerUser() throws JSONException {

        // Without network nothing is sent and response stays null, so onPostExecute does nothing.
        if (Utils.isNetworkAvailable()) {

            JSONObject additionals = new JSONObject();
            additionals.put("0", true);

            JSONObject param = new JSONObject();

            param.put("additionals", additionals);
            param.put("email", email);
            param.put("password", Utils.md5(password));
            try {
                URL url = new URL("https://service.example/ws/reg.php?a=" + URLEncoder.encode(String.valueOf(param), "UTF8"));

                StringBuffer sb = Utils.readUrl(url);
                String buf = String.valueOf(sb);
                // A non-JSON reply throws here and leaves response null.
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
        // The buttons are only passed on; this task never changes them itself.
        if (response == null) return;
        try {
            CustomerActivity.handleResponse(response, saveButton, loadButton);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
