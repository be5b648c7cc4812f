/*
 * Hosts the fragment container and decides which list fragment fills it. onCreate sets up the
 * toolbar and the shared AppState, shows the version, then picks a start screen: favorites without
 * a network, a show list or podcast view when the launch URI names a day or a day and a show, and
 * otherwise the day list. Every swap goes through replaceFragment, which stores the current
 * fragment's name in AppState and toggles the sort button; the sort listener and the up action
 * read that name back. A favorites event from AppState starts the refresh animation and reloads
 * favorites, and onAnimationEnd then removes the animated view.
 */
package co.fennofen.pit.norrolia.activities;

import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.norrolia.lists.VersionDialogFragment;
import app.ui.list.DayFragment;
import app.ui.list.ItemFragment;
import app.ui.list.PodcastFragment;
import app.ui.list.RadioFragment;
import app.ui.list.RateDialogFragment;
import app.ui.list.ShowListFragment;
import app.ui.list.StationListFragment;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.helper.FavoritesStore;
import co.fennofen.pit.norrolia.helper.PreferencesManager;
import co.fennofen.pit.norrolia.helper.StorageHelper;
import co.fennofen.pit.norrolia.helper.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONException;

/**
 * Listens to AppState property changes and to its own refresh animation, which
 * showRefreshAnimation wires to the activity it gets from AppState.
 */
public class MainActivity extends AppCompatActivity implements DayFragment.LayoutListener, PropertyChangeListener, Animation.AnimationListener {

	//declaring variables
	private String fragmentTag;
	private final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Shared singleton taken in onCreate; onCreateOptionsMenu stores the refresh menu item in it,
	 * so it relies on onCreate having run first.
	 */
	public AppState appState = null;
	public PackageInfo packageInfo = null;
	/**
	 * Set when the launch URI has more than one path segment; it keeps onCreate from also loading
	 * the default day list.
	 */
	private Boolean fragmentShown = false;
	/**
	 * Path segment 1 of the launch URI, the day; it stays empty when the URI has fewer than two
	 * segments.
	 */
	private String deepLinkWebservice = "";
	/**
	 * Path segment 2, the show; empty selects the show list and non-empty selects the podcast
	 * view.
	 */
	private String deepLinkStream = "";

	// widgets
	private ImageButton sortButton;
	private Toolbar toolbar;

	/**
	 * Created in onCreateOptionsMenu; until then shareApp builds the intent but has nowhere to put
	 * it.
	 */
	private ShareActionProvider shareProvider;
	public Activity activity;
	/**
	 * Item whose action view is replaced by the spinning image; it is read lazily from AppState,
	 * where onCreateOptionsMenu stores the menu's third item.
	 */
	private MenuItem refreshItem;
	/**
	 * Confirms before quitting; only the positive button finishes the activity, and the negative
	 * one just dismisses the dialog.
	 */
	private void showExitDialog(){
		//ask the user if they want to quit
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.TEXT_0)
				.setMessage(R.string.TEXT_3)
				.setPositiveButton(R.string.TEXT_4, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}

				})
				.setNegativeButton(R.string.TEXT_5, null).show();
	}
	/**
	 * Builds a plain-text share intent, the localized message followed by the store listing link
	 * for this package, and hands it to the action-bar share provider instead of starting it; the
	 * analytics event is sent only when the provider exists.
	 */
	private void  shareApp(){
		String shareApp = "https://play.google.com/store/apps/details?id=" + getPackageName();
		String shareBody = getResources().getString(R.string.action_share_message) + " " + shareApp;

		ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(this);
		shareIntent.setType("text/plain");
		shareIntent.setText(shareBody);
		shareIntent.setSubject("Drum & Bass feat. Bassdrive.com App");
		Intent intent = shareIntent.getIntent();

		if(shareProvider != null){
			shareProvider.setShareIntent(intent);
			// Records a share event on the app tracker, tagged with this activity's screen name
			// and with advertising-ID collection turned on.
			Tracker t = ((AppController)getApplication()).getTracker(AppController.TrackerType.APP_TRACKER);
			t.setScreenName(MainActivity.class.getSimpleName());
			t.enableAdvertisingIdCollection(true);
			t.send(new HitBuilders.EventBuilder().setCategory("Share Action send").build());

		}
	}
	/**
	 * Reloads favorites from the shared store after a favorites event; a JSON error is printed and
	 * otherwise ignored.
	 */
	private void reloadFavorites(){
		FavoritesStore favoritesStore = FavoritesStore.requireInstance();
		try {
			favoritesStore.loadFavorites();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs after the refresh animation's last repeat; clearing the animation and the action view
	 * lets the menu item fall back to its own icon.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(refreshItem == null)
			refreshItem = AppState.getInstance().getMenuItem();
		if(refreshItem != null && refreshItem.getActionView() != null){
			refreshItem.getActionView().clearAnimation();
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	/**
	 * Decides from the top back-stack entry's name and the stack depth whether to pop one fragment
	 * or ask to quit.
	 */
	@Override
	public void onBackPressed(){
		// The top entry sits at index count - 1, so this expects at least one entry; each
		// replaceFragment call pushes one.
		fragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName();
		int currentStack = getSupportFragmentManager().getBackStackEntryCount();

		if(AppState.logEnabled)Log.d(TAG, "fragmentTag: " + fragmentTag);
		if(AppState.logEnabled)Log.d(TAG, "currentStack: " + currentStack);

		if(fragmentTag == "home"){
			if(AppState.logEnabled)Log.d(TAG, "fragmentTag: " + fragmentTag);
			// pop the whole back stack
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showExitDialog();
		}else{
			// Exactly one entry asks to quit; a larger count falls through to getSupportFragmentManager().popBackStack(); zero or
			// fewer does nothing.
			if(currentStack != 1){
				if(currentStack >= 1){
					if(AppState.logEnabled)Log.d(TAG, "else if");
					 getSupportFragmentManager().popBackStack();
				}
			}else{
				// Popping the last entry would undo the first replace and leave the container
				// empty, so the user is asked to quit instead.
				if(AppState.logEnabled)Log.d(TAG, "currentStack == 1");
				showExitDialog();
			}
		}

	}
	/**
	 * Builds the screen, then chooses the first fragment. savedInstanceState is non-null after
	 * recreation, when the fragment manager restores the container and back stack itself, so every
	 * start branch checks it to avoid adding a second fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if(AppState.logEnabled)Log.d(TAG, "setContentView: activity_main");

		toolbar = findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_placeholder));

		// Init PreferenceManager
		PreferencesManager.getInstance(getApplicationContext());
		// Init App State
		appState = AppState.getInstance();
		// Registers this activity with AppState so showRefreshAnimation can fetch it and
		// propertyChange receives its events; onDestroy removes the listener.
		appState.setActivity(this);
		appState.addPropertyChangeListener(this);
		// Widgets
		sortButton = findViewById(R.id.btn_sort);

		//set Versionname
		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The label is the version name, then "rc" with the version code, then a fixed suffix.
		String version = packageInfo.versionName + " rc"+packageInfo.versionCode+" open alphatest";
		TextView tAppversion = findViewById(R.id.appversion);
		tAppversion.setText(version);

		// Only logged; the start screen does not depend on it.
		Boolean mSDcheck = StorageHelper.hasSdCard();
		if(AppState.logEnabled)Log.d(TAG, "mSDcheck: " + mSDcheck);
		if(AppState.logEnabled)Log.d(TAG, "do0-------------------------------------");
		Fragment fragment;
		// Deep link .../bassdrive/<day>/ or .../bassdrive/<day>/<show>/
		Uri deepLink = getIntent().getData();
		// Segment 0 is skipped. For example, the path /x/monday/show1/ gives webservice "monday"
		// and stream "show1", while /x/monday/ sets only the webservice.
		if (deepLink != null && deepLink.getPathSegments().size() > 1) {
			deepLinkWebservice = deepLink.getPathSegments().get(1);
			if (deepLink.getPathSegments().size() > 2) deepLinkStream = deepLink.getPathSegments().get(2);
			fragmentShown = true;
		}
		// Check App Start Center
		if (!Utils.isNetworkAvailable()) {
			// Show Favorites window
			if (savedInstanceState == null) {
				if(AppState.logEnabled)Log.d(TAG, "FavoritesFragment-c------------------------------------");

				// Without a network, favorites are shown with a notice toast, and any deep link is
				// ignored.
				Toast.makeText(this, getString(R.string.TEXT_54), Toast.LENGTH_SHORT).show();
				fragment = new ItemFragment();
				replaceFragment(fragment);
			}
		} else{
			// Check App Start Deeplink
			if (savedInstanceState == null && fragmentShown) {
				// The two conditions differ only in whether a stream was given, so at most one
				// deep-link fragment is added.
				if (!deepLinkWebservice.isEmpty() && deepLinkStream.isEmpty()) {
					if(AppState.logEnabled)Log.d(TAG, "deeplink_webservice-------------------------------------");
					Bundle arguments = new Bundle();
					arguments.putString("webservice", deepLinkWebservice);
					fragment = new ShowListFragment();
					fragment.setArguments(arguments);
					replaceFragment(fragment);
					if(AppState.logEnabled)Log.d(TAG, "deeplink_webservice args: " + arguments);
				}

				if (!deepLinkWebservice.isEmpty() && !deepLinkStream.isEmpty()) {
					if(AppState.logEnabled)Log.d(TAG, "deeplink_streamname-------------------------------------");
					Bundle arguments = new Bundle();
					arguments.putString("webservice", deepLinkWebservice);
					arguments.putString("streamname", deepLinkStream);
					fragment = new PodcastFragment();
					fragment.setArguments(arguments);
					replaceFragment(fragment);
					if(AppState.logEnabled)Log.d(TAG, "deeplink_streamname args: " + arguments);
				}
			}

			// Check For App Start Center
			if (savedInstanceState == null && fragmentShown.equals(false)) {
				// The day list is the start screen when no deep link was given.
				if(AppState.logEnabled)Log.d(TAG, "DayFragment-------------------------------------");
				fragment = new DayFragment();
				replaceFragment(fragment);
			}
		}

		// sortfields
		final String[] sortFields = new String[]{"title", "artists", "crdate"};
		// One-element array so the anonymous listener can change it. It starts at 0 and each click
		// advances it before use, so clicks cycle through artists, crdate, title, artists, and so
		// on.
		final int[] sortIndex = new int[1];
		sortIndex[0] = 0;
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sortIndex[0] < sortFields.length - 1) {
					sortIndex[0]++;
				} else {
					sortIndex[0] = 0;
				}

				// Acts only while the show list is current, judged by the name replaceFragment
				// stored.
				if(AppState.getInstance().getCurrentFragmentName().equals("ShowFragment")) {
					// The day to reload is read from preferences under KEY_SORT_WEBSERVICE, which
					// is not written here; an empty value skips the reload.
					String webservice = PreferencesManager.getInstance().getString("KEY_SORT_WEBSERVICE");
					// The chosen field is saved, then read back into sortby for the arguments and
					// the toast.
					PreferencesManager.getInstance().putString("KEY_SORT_FRAGMENT",sortFields[sortIndex[0]]);
					final String sortby = PreferencesManager.getInstance().getString("KEY_SORT_FRAGMENT");

					if(!webservice.isEmpty()){
						Bundle arguments = new Bundle();
						arguments.putString("webservice",webservice);
						arguments.putString("sort",sortby);
						Fragment f = new ShowListFragment();
						f.setArguments(arguments);
						// Reloading means replacing the list with a fresh ShowListFragment, so
						// each sort click also adds a back-stack entry.
						replaceFragment(f);
						Toast.makeText(getApplicationContext(),"Sortby: "+sortby,Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	/**
	 * Stores the menu's third item (index 2) in AppState as the refresh item and gives the share
	 * item a ShareActionProvider, which shareApp later fills.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		ImageButton favorites = findViewById(R.id.btn_favorites);
		appState.setMenuItem(menu.getItem(2));

		MenuItem share = menu.findItem(R.id.action_share);
		shareProvider = new ShareActionProvider(this);
		android.support.v4.view.MenuItemCompat.setActionProvider(share,shareProvider);

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Handled items return true. Up returns false when the day list is already current, so nothing
	 * happens; from any other screen it pushes a new day list rather than popping back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(AppState.logEnabled)Log.d(TAG, "id: " + id);
		if (id == android.R.id.home) {
			if(!AppState.getInstance().getCurrentFragmentName().equals("DayFragment")) {
				replaceFragment(new DayFragment());
				return true;
			} else {
				return false;
			}
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_gcm) {
			Intent intent = new Intent(this, AndroidTabLayoutActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_favorites) {
			replaceFragment(new ItemFragment());
			return true;
		} else if (id == R.id.action_radio) {
			replaceFragment(new RadioFragment());
			return true;
		} else if (id == R.id.action_station) {
			replaceFragment(new StationListFragment());
			return true;
		} else if(id == R.id.action_release) {
			showReleaseDialog();
			return true;
		} else if (id == R.id.action_share){
			shareApp();
			return true;
		} else if (id==R.id.action_rate){
			showRateDialog();
			return true;
		}
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
		if(AppState.logEnabled)Log.d(TAG, "onResume");
	}
	/**
	 * Unregisters from AppState so the shared singleton stops calling into this finished activity.
	 */
	@Override
	protected void onDestroy(){
		AppState.getInstance().removePropertyChangeListener(this);
		super.onDestroy();
	}
	/**
	 * Analytics activity tracking is paired: it starts in onStart and stops in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	public void onStop(){
		super.onStop();
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	/**
	 * Replaces the container's fragment, pushes an unnamed back-stack entry and runs the
	 * transaction at once, then syncs the sort button and AppState's fragment name with the new
	 * fragment. The tag passed to replace is the name of the fragment being replaced, read before
	 * the swap.
	 */
	public void replaceFragment(Fragment fragment){
		String fragmentName;
		fragmentName = AppState.getInstance().getCurrentFragmentName();
		FragmentManager fragmentManager = getSupportFragmentManager();

		if(fragmentManager != null){
			FragmentTransaction tx = fragmentManager.beginTransaction();

			tx.replace(R.id.container,fragment,fragmentName);
			// open transition
			tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			tx.addToBackStack(null);
			tx.commit();
			// Runs the commit now so that findFragmentById below returns the new fragment rather
			// than the old one.
			fragmentManager.executePendingTransactions();
			if(AppState.logEnabled)Log.d(TAG, "---------------------> REPLACE FRAGMENT");

			//show appropriate option menu
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			if(f instanceof DayFragment) {
				if(AppState.logEnabled)Log.d(TAG, "---------------------> DayFragment");
				sortButton.setVisibility(View.GONE);
				AppState.getInstance().setCurrentFragmentName("DayFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
			if(f instanceof ShowListFragment) {
				if(AppState.logEnabled)Log.d(TAG, "---------------------> ShowFragment");
				sortButton.setVisibility(View.VISIBLE);
				AppState.getInstance().setCurrentFragmentName("ShowFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
			if(f instanceof PodcastFragment){
				if(AppState.logEnabled)Log.d(TAG, "---------------------> ItemFragment");
				sortButton.setVisibility(View.GONE);
				AppState.getInstance().setCurrentFragmentName("ItemFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
			if(f instanceof ItemFragment){
				if(AppState.logEnabled)Log.d(TAG, "---------------------> FavoritesFragment");
				sortButton.setVisibility(View.GONE);
				AppState.getInstance().setCurrentFragmentName("FavoritesFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
			if(f instanceof RadioFragment) {
				if(AppState.logEnabled)Log.d(TAG, "---------------------> RadioFragment");
				sortButton.setVisibility(View.GONE);
				AppState.getInstance().setCurrentFragmentName("RadioFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
			if(f instanceof StationListFragment) {
				if(AppState.logEnabled)Log.d(TAG, "---------------------> StationFragment");
				sortButton.setVisibility(View.GONE);
				AppState.getInstance().setCurrentFragmentName("StationFragment");
				AppState.getInstance().addPropertyChangeListener(this);
			}
		} else {
			if(AppState.logEnabled)Log.d(TAG, "Fragment manager was null in replaceWithFragment()");
		}
	}
	/**
	 * Replaces the refresh item's view with an inflated image playing the shake animation; with 5
	 * repeats it plays 6 times, then onAnimationEnd removes the image. It needs
	 * onCreateOptionsMenu to have stored the item in AppState, and the activity from AppState to
	 * be this one, since that activity also serves as the listener.
	 */
	public void showRefreshAnimation(){
		activity = AppState.getInstance().getActivity();
		if(refreshItem == null)
			refreshItem = AppState.getInstance().getMenuItem();

			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView iv = (ImageView)inflater.inflate(R.layout.refresh_action_view,null);

			Animation rotation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.shake);
			// Repeats a few times; its end clears the action view.
			rotation.setRepeatCount(5);
			iv.startAnimation(rotation);
			//requires implements AnimationListener
			rotation.setAnimationListener((Animation.AnimationListener) activity);

			refreshItem.setActionView(iv);
	}
	public void showReleaseDialog() {
		VersionDialogFragment versionDialog = new VersionDialogFragment();
		versionDialog.show(getSupportFragmentManager(), "missiles");
	}
	public void showRateDialog() {
		RateDialogFragment rateDialog = new RateDialogFragment();
		rateDialog.show(getSupportFragmentManager(),"missiles");
	}
	/**
	 * A "favorites" event animates the refresh item and reloads favorites; the fragment-name
	 * property is only logged.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName() == "favorites") {
			showRefreshAnimation();
			reloadFavorites();
		}

		if(evt.getPropertyName() == "mCurentFragmentname" && AppState.logEnabled)
			Log.d(TAG, "propertyChange: " + evt.getNewValue());
	}
}
