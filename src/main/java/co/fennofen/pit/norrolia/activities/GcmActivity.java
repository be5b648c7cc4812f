/*
 * Drives a registration screen. The register button checks that email and password are filled in,
 * then starts GcmRegisterTask with a GoogleCloudMessaging instance, the app's version code and the
 * form values. The unregister button starts FetchUserTask without reading the form. Both actions
 * first pass checkPlayServices. The static handleResponse reacts to "select", "insert" and
 * "delete" keys in a "reg::usr::" reply, using the static views and context that onCreate assigns.
 */
package co.fennofen.pit.norrolia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FetchUserTask;
import co.fennofen.pit.norrolia.helper.GcmRegisterTask;
import co.fennofen.pit.norrolia.helper.NotificationPrefs;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmActivity extends Activity {
	/**
	 * Fetched in onCreate only when Play Services is available, and fetched again on every click
	 * before use, so the tasks never receive a value left over from onCreate.
	 */
	GoogleCloudMessaging gcm;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}
	/**
	 * Static so handleResponse can clear the form; they refer to the latest instance's views.
	 */
	public static EditText emailField;
	public static EditText passwordField;
	public static EditText firstNameField;
	public static EditText lastNameField;
	public static EditText birthDateField;

	public GcmActivity() {
		new AtomicInteger();
	}

	/**
	 * The three keys are checked independently, so one reply can produce several effects; "select"
	 * is only logged.
	 */
	public static void handleResponse(JSONObject response) throws JSONException {
		JSONObject result = response.getJSONObject("reg::usr::");
		if (result.has("select")) {
			JSONObject op = result.getJSONObject("select");
			Log.d("GCMRelated", "select: " + op);
		}
		if (result.has("insert")) {
			String s = result.getString("insert");
			Log.d("GCMRelated", "insert: " + s);
			// A successful insert empties the form, then shows the server's string with a leading
			// space.
			firstNameField.setText("");
			lastNameField.setText("");
			birthDateField.setText("");
			emailField.setText("");
			passwordField.setText("");
			Toast.makeText(GcmActivity.getAppContext(), " " + s, Toast.LENGTH_LONG).show();
			// An "insert" response may come without "select"; then there is no data either.
			JSONObject el = response.getJSONObject("reg::usr::");
			boolean isInfoMissing = !el.has("select") || el.getJSONObject("select").isNull("data");
			Log.d("GCMRelated", "isNull: " + isInfoMissing);
		}
		if (result.has("delete")) {
			String s = result.getString("delete");
			Log.d("GCMRelated", "delete: " + s);
			// Clears every entry of NotificationPrefs, obtained for the activity that AppState
			// holds.
			NotificationPrefs.getInstance(AppState.getInstance().getActivity()).clearAll();
			// The verb is built by appending "d". If s is "delete", the toast reads "Userdata was
			// deleted".
			Toast.makeText(GcmActivity.getAppContext(), "Userdata was " + s + "d", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gcm);
		appContext = getApplicationContext();

		emailField = findViewById(R.id.email);
		passwordField = findViewById(R.id.password);
		firstNameField = findViewById(R.id.firstname);
		lastNameField = findViewById(R.id.lastname);
		birthDateField = findViewById(R.id.birthdate);
		Button btnRegister = findViewById(R.id.register);
		Button btnUnregister = findViewById(R.id.unregister);

		// If this check fails, gcm stays null here and the click handlers retry the check
		// themselves.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		} 

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString().trim();
				String firstname = firstNameField.getText().toString().trim();
				String lastname = lastNameField.getText().toString().trim();
				String birthdate= birthDateField.getText().toString().trim();

				// Check for empty data in the form
				if (!email.isEmpty() && !password.isEmpty()) {

					if (checkPlayServices()) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
						// The version code comes from getAppVersion and is handed to the task
						// along with the form data.
						new GcmRegisterTask(getApplicationContext(), gcm, getAppVersion(GcmActivity.this.getApplicationContext()), email, password, firstname, lastname, birthdate).execute();
					} else {
						Log.i("GCMRelated", "No valid Google Play Services APK found.");
					}
					
				} else {
					// Prompt user to enter credentials
					Toast.makeText(getApplicationContext(), "Please enter the credentials!", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Unregistering needs no form input; only the Play Services check gates it.
		btnUnregister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Check if Google Play Services is installed in Device
				// Play services is needed to handle GCM stuffs
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					new FetchUserTask(getApplicationContext(), gcm, getAppVersion(GcmActivity.this.getApplicationContext())).execute();
				} else {
					Log.i("GCMRelated", "No valid Google Play Services APK found.");
				}
			}
		});

	}

	/***
	 * Check Google Play Service availability and version
	 */
	private boolean checkPlayServices() {
		// Any nonzero code returns false. If isUserRecoverableError(resultCode) holds, a dialog is
		// shown; otherwise the activity finishes, which can happen during onCreate or on a button
		// click.
		int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A result of 0 means Play Services is available and usable.
		if (resultCode != 0) {
			if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i("GCMRelated", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the installed versionCode of this app. A NameNotFoundException for its own package
	 * is rethrown unchecked, so callers need no try block.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


}
