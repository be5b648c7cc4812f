/*
 * Shows a customer form that loads a record by email and password, or saves the whole form
 * including the device time zone. onCreate binds the views to static fields and stores the
 * application context. The load and save buttons each start a helper task with the form values and
 * both buttons. The static handleResponse later reads a JSON reply keyed "reg::usr::" and writes
 * back into those same static views, so it depends on onCreate having run.
 */
package co.fennofen.pit.norrolia.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.RegisterTask;
import co.fennofen.pit.norrolia.helper.SaveRegistrationTask;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActivity extends Activity {
	/**
	 * Static so the static handleResponse can reach them; they point at the views of the most
	 * recently created instance.
	 */
	public static EditText emailField;
	public static EditText passwordField;
	public static EditText firstNameField;
	public static EditText lastNameField;
	public static EditText birthDateField;
	public static TextView timeZoneField;
	
	/**
	 * Set in onCreate and stays null until then; static code uses it to show toasts without an
	 * activity reference.
	 */
	private static Context appContext;
	
	public Button loadButton;
	public Button saveButton;
	public static Context getAppContext() {
		return appContext;
	}
	/**
	 * getJSONObject throws JSONException if "reg::usr::" is missing. "update" and "select" are
	 * handled independently in that order, so one reply can trigger both.
	 */
	public static void handleResponse(JSONObject response, Button saveButton, Button loadButton) throws JSONException {
		JSONObject result = response.getJSONObject("reg::usr::");
		Log.d("CustomerActivity", "WAS:update "+result.has("update"));
		if (result.has("update")) {
			JSONObject op = result.getJSONObject("update");
			String opResult = op.getString("data");
			Log.d("CustomerActivity", "DATA: "+ opResult);
				// Only this exact text counts as success; any other value shows the string
				// resource TEXT_32 instead.
				if (opResult.equals("updated succeeded")) {
					Toast.makeText(CustomerActivity.getAppContext(),
						"Info: " + opResult, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CustomerActivity.getAppContext(),
							R.string.TEXT_32, Toast.LENGTH_LONG).show();
				}
			}
		if (result.has("select")) {
			
			JSONObject select = result.getJSONObject("select");
			JSONObject data = null;
			// isNull is true both when "data" is absent and when it is JSON null. Either way the
			// five form fields are cleared, while the time zone label keeps its value.
			if (select.isNull("data")) {
				firstNameField.setText("");
				lastNameField.setText("");
				birthDateField.setText("");
				emailField.setText("");
				passwordField.setText("");
				Toast.makeText(CustomerActivity.getAppContext(),
						"Maybe email, password wrong? Or nor registered", Toast.LENGTH_LONG).show();
			} else {
				JSONArray jarr = select.getJSONArray("data");
				// An empty array is thrown as an error, so the buttons below are not swapped.
				if (jarr.length() ==0) {
					throw new JSONException("length: 0");
				}
				// Every element writes to the same fields. With two rows, the second row's values
				// are what remain on screen.
				for (int i = 0; i < jarr.length(); i++) {
					data = jarr.getJSONObject(i);
					String firstname = data.getString("firstname");
					firstNameField.setText(firstname);
					String lastname = data.getString("lastname");
					lastNameField.setText(lastname);
					String birthdate = data.getString("birthdate");
					birthDateField.setText(birthdate);
					String email = data.getString("email");
					emailField.setText(email);
					String passwrd = data.getString("password");
					passwordField.setText("");
				}
				// This is the only path that swaps the buttons, hiding load and showing save with
				// its label set.
				saveButton.setText("SAVE");
				loadButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customerdata);
		// The application context is used so the stored reference is not tied to this activity's
		// own context.
		appContext = getApplicationContext();
		emailField = findViewById(R.id.email);
		passwordField = findViewById(R.id.password);
		firstNameField = findViewById(R.id.firstname);
		lastNameField = findViewById(R.id.lastname);
		birthDateField = findViewById(R.id.birthdate);
		// Set reference for TimeZone output
		timeZoneField = findViewById(R.id.timezone);
		// Display the current time zone
		TimeZone timeZone = TimeZone.getDefault();
		// The zone ID, such as "Europe/Berlin", is read once here and later sent by the save
		// button as the time zone.
		timeZoneField.setText(timeZone.getID());
		
		loadButton = findViewById(R.id.load);
		saveButton = findViewById(R.id.save);

		loadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String firstname = firstNameField.getText().toString().trim();
				String lastname = lastNameField.getText().toString().trim();
				String birthdate= birthDateField.getText().toString().trim();
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString().trim();

				// Check for empty data in the form
				if (!email.isEmpty() && !password.isEmpty()) {

					new RegisterTask(getApplicationContext(), email, password, saveButton, loadButton).execute();
					
				} else {
					// Prompt user to enter credentials
					Toast.makeText(getApplicationContext(), "Please enter the credentials!", Toast.LENGTH_LONG).show();
				}
			}
		});


		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				String firstname = firstNameField.getText().toString().trim();
				String lastname = lastNameField.getText().toString().trim();
				String birthdate= birthDateField.getText().toString().trim();
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString().trim();
				// This reads the label set in onCreate, so a change of the device time zone after
				// that is not picked up.
				String timezone = timeZoneField.getText().toString().trim();

				// Check for empty data in the form
				if (!email.isEmpty() && !password.isEmpty()) {

					// getAppContext() returns the same application context that the load handler
					// gets directly.
					new SaveRegistrationTask(getAppContext(), firstname, lastname, birthdate, email, password, timezone, saveButton, loadButton).execute();
					
				} else {
					// Prompt user to enter credentials
					Toast.makeText(getAppContext(),
							"Please enter the credentials!",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
