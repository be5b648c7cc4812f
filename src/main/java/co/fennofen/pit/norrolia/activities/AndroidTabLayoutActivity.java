/*
 * Builds a two-tab screen. The first tab hosts CustomerActivity and the second hosts GcmActivity,
 * each started from an Intent given as the tab's content. Both specs are fully set up before being
 * added, and the order of addTab calls fixes the tab order, so the customer tab comes first and is
 * the one shown at start.
 */
package co.fennofen.pit.norrolia.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import co.fennofen.pit.norrolia.R;

public class AndroidTabLayoutActivity extends TabActivity {
   
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // getTabHost() finds the host inside the layout set here, so setContentView must run
	        // before it.
	        setContentView(R.layout.main);
	        // Get the reference of TabHost
	        TabHost tabHost = getTabHost();
	        tabHost.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_placeholder));
	        // Tab for Data
	        TabHost.TabSpec cusomerdataspec = tabHost.newTabSpec("Customerdata");
	        // setting Title and Icon for the Tab
	        cusomerdataspec.setIndicator("Cusomerdata", getResources().getDrawable(R.drawable.ic_action_save));
	        Intent DataIntent = new Intent(this, CustomerActivity.class);
	        cusomerdataspec.setContent(DataIntent);
	       

	        // The string passed to newTabSpec is the tab's tag for lookups inside the host; the
	        // indicator text is the label users see.
	        TabHost.TabSpec registerspec = tabHost.newTabSpec("Register");
	        registerspec.setIndicator("Register", getResources().getDrawable(R.drawable.btn_play));
	        Intent RegisterIntent = new Intent(this, GcmActivity.class);
	        registerspec.setContent(RegisterIntent);

	        // Adding all TabSpec to TabHost
	        tabHost.addTab(cusomerdataspec);
	        tabHost.addTab(registerspec);
	    }


}
