/*
 * Shows the preference screen from the preferences XML and closes itself when the KEY_CLOSE
 * preference is clicked.
 */
package co.fennofen.pit.norrolia.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import co.fennofen.pit.norrolia.R;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		setContentView(R.layout.activity_settings);

		// KEY_CLOSE acts as a button; returning false leaves the default click handling in place
		// after finish.
		Preference button = findPreference("KEY_CLOSE");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				finish();
				return false;
			}
		});
	}
}
