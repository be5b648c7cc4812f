/*
 * Drives the main screen under Robolectric through its menus, lists, dialogs, deep links and back
 * handling, and checks what it shows, the intents it starts and the preferences it writes. Each
 * test opens the activity with start or startWithRows, which run the paused main looper so queued
 * work finishes before any assertion. Helpers find the fragment in the container, its RecyclerView
 * and the rows of the overflow popup. texts flattens a view tree into one string that the
 * assertions match against. AppHost.freshProcess runs before every test, and AppHost.await and
 * AppHost.tap are used to wait for lists to fill and to tap rows.
 */
package co.fennofen.pit.norrolia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.list.DayFragment;
import app.ui.list.ItemFragment;
import app.ui.list.PodcastFragment;
import app.ui.list.ShowListFragment;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.helper.AppController;
import co.fennofen.pit.norrolia.helper.AppState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Day link for the deep-link test. The show link is built from it by switching the scheme to
     * http and appending a show segment, so both schemes have to resolve to MainActivity.
     */
    private static final String MONDAY = "https://stream.example/bassdrive/1 - Monday/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.freshProcess();
    }

    /**
     * Runs every task already due on the paused main looper without moving the clock forward.
     * Helpers call it after clicks so fragment transactions and posted work are done before the
     * next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window; the popup and view lookups below depend on that window.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return main;
    }

    private MainActivity startWithRows(Intent intent) {
        MainActivity main = start(intent);
        // Rows load asynchronously, so any test that taps the list first waits until the shown
        // fragment's RecyclerView has at least one child, and fails if that never happens.
        assertTrue(AppHost.await(() -> list(main).getChildCount() > 0));
        return main;
    }

    private static Fragment shown(MainActivity main) {
        // Returns whatever fragment currently sits in R.id.container; tests check its type to see
        // which screen navigation led to.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(MainActivity main) {
        // The RecyclerView is looked up again in the shown fragment on every call, so after
        // navigation it is the new screen's list and not a stale one.
        return shown(main).getView().findViewById(R.id.recyclerView);
    }

    /** Opens the toolbar's overflow and taps the entry with that title. */
    private static void pick(MainActivity main, int title) {
        ArrayList<View> more = new ArrayList<>();
        // The overflow button has no id here, so it is found by its content description; if
        // nothing matches, get(0) throws.
        main.findViewById(R.id.app_bar).findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Opening the overflow adds a new popup window, which tapPopupRow then searches.
        more.get(0).performClick();
        tapPopupRow(main.getString(title));
    }

    /** Taps the row with that text in the newest popup window. */
    private static void tapPopupRow(String text) {
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The last registered root view is taken as the newest window, which is the popup that was
        // just opened.
        String[] names = windows.getViewRootNames();
        ArrayList<View> found = new ArrayList<>();
        windows.getRootView(names[names.length - 1]).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // The match can be a TextView nested inside the row layout, so the loop climbs until it
        // reaches the direct child of the ListView; performItemClick needs that row and its
        // position.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView rows = (ListView) row.getParent();
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        idle();
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // A visible TextView adds its text followed by a '|' separator, so an empty TextView still
        // appears as a lone '|'. For example, a title "Cache" with an empty summary gives
        // "Cache||".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(((TextView) v).getText()).append('|');
        }
        // Children are visited depth-first in layout order. Because the instanceof check sits in
        // the loop condition, a plain View adds nothing further.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static void clickRow(ListView settings, String title) {
        for (int i = 0; i < settings.getChildCount(); i++) {
            // A row matches when its flattened text starts with the title plus a separator, so a
            // title that is only the prefix of a longer title does not match.
            if (texts(settings.getChildAt(i)).startsWith(title + "|")) {
                // The index is passed as both position and id. Only rows that are currently
                // attached as children are searched, so a row scrolled out of view ends in the
                // AssertionError below.
                settings.performItemClick(settings.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void offlineStartToastsAndShowsTheFavourites() {
        // Stores one favourite directly in the favourites preferences file, under the Favorites_
        // prefix plus the record's id, so the app has something to list without a network.
        app.getSharedPreferences("app_favorites", Context.MODE_PRIVATE).edit().putString(
                "Favorites_0123456789abcdef0123456789abcdef",
                "{\"id\":\"0123456789abcdef0123456789abcdef\",\"streamurl\":\"http://bda.stream.example/x.mp3\","
                        + "\"crdate\":\"2022-03-04 20:00:00\",\"streamsize\":\"1048576\",\"streamname\":\"Offline_Show\","
                        + "\"artists\":\"Nobody\",\"shows\":\"Offline Show\",\"streamday\":\"2 - Tuesday\",\"sessions\":\"1\"}")
                .commit();
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = start(new Intent(app, MainActivity.class));

        // Starting offline shows the TEXT_54 toast and lands on the favourites list.
        assertEquals(app.getString(R.string.TEXT_54), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof ItemFragment);
        // The row shows the shows field, the artists and only the date part of crdate. The
        // flattened text is also the failure message, so a failure shows what was actually
        // rendered.
        assertTrue(texts(list(main)), texts(list(main)).contains("Offline Show|Nobody|Date: 2022-03-04"));
    }

    @Test
    public void settingsShowsThePreferencesCloseClosesAndDateFormatChangesTheListDates() {
        MainActivity main = startWithRows(new Intent(app, MainActivity.class));
        // Choosing Settings does not change fragments; it starts SettingsActivity, which is then
        // built here from the captured intent.
        pick(main, R.string.menu_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().visible().get();
        ListView rows = settings.findViewById(android.R.id.list);
        // Each preference row adds its title and a summary, and empty summaries appear as "||";
        // the Close row adds only its title.
        assertEquals("Download over Wi-Fi only||Force SD card||Cache||Date format DD.MM.YYYY||Close|", texts(rows));

        // Tapping the date-format row switches KEY_DATEFORMAT in the default preferences from its
        // false default to true.
        clickRow(rows, app.getString(R.string.pref_dateformat));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("KEY_DATEFORMAT", false));
        clickRow(rows, app.getString(R.string.pref_close));
        assertTrue(settings.isFinishing());

        // Back on the main screen, the test taps a day and then a show, so that the recordings
        // list renders its dates in the newly chosen day-first dotted format.
        AppHost.tap(list(main), 0);
        assertTrue(AppHost.await(() -> list(main).getChildCount() > 0 && shown(main) instanceof ShowListFragment));
        AppHost.tap(list(main), 0);
        assertTrue(AppHost.await(() -> shown(main) instanceof PodcastFragment && list(main).getChildCount() > 1));
        assertTrue(texts(list(main)), texts(list(main)).contains("Date: 06.05.2024"));
    }

    @Test
    public void shareSetsTheShareIntentWithTheStoreLinkAndSendsTheEvent() {
        // Registers one fake activity for plain-text ACTION_SEND, which gives the share chooser
        // popup a "Mail" row to tap.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        mail.activityInfo.nonLocalizedLabel = "Mail";
        mail.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, mail);
        MainActivity main = startWithRows(new Intent(app, MainActivity.class));

        pick(main, R.string.menu_share);
        tapPopupRow("Mail");
        // Tapping the chooser row starts the chosen component. Its extra text is the share
        // message, then a space, then the store link for the app's package.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("mail.example.Compose", sent.getComponent().getClassName());
        assertEquals(app.getString(R.string.action_share_message)
                        + " https://play.google.com/store/apps/details?id=co.fennofen.pit.norrolia",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The app tracker records each sent hit as a map of fields. One share has to produce
        // exactly one hit, carrying the share category and the main screen's name.
        List<Map<String, String>> hits = ((AppController) app).getTracker(AppController.TrackerType.APP_TRACKER).sent;
        assertEquals(1, hits.size());
        assertEquals("Share Action send", hits.get(0).get("category"));
        assertEquals("MainActivity", hits.get(0).get("screen"));
    }

    @Test
    public void releaseNotesHaveLiveLinksAndRateOpensTheStorePage() {
        MainActivity main = startWithRows(new Intent(app, MainActivity.class));
        pick(main, R.string.menu_release);
        // The release notes open as an AlertDialog, and its text view is found by a phrase taken
        // from the notes.
        AlertDialog release = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        release.getWindow().getDecorView().findViewsWithText(found, "First release", View.FIND_VIEWS_WITH_TEXT);
        TextView notes = (TextView) found.get(0);
        // LinkMovementMethod is what makes URLSpans react to taps; without it the link would
        // render but do nothing.
        assertTrue(notes.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = notes.getUrls();
        assertEquals(1, links.length);
        // Calling the span directly starts an ACTION_VIEW intent for its URL, which is recorded as
        // the activity's next started intent.
        links[0].onClick(notes);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://bda.example/"), opened.getData());
        release.dismiss();

        // without the store app: the web page
        pick(main, R.string.menu_rate);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(rate.getWindow().getDecorView()).contains(app.getString(R.string.dialog_rate_message)));
        // With no store package installed, the positive answer opens the store page for the app's
        // package over https.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=co.fennofen.pit.norrolia"),
                shadowOf(main).getNextStartedActivity().getData());

        // with the store app: its own scheme
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once a package with the store's name is installed, the same answer uses the market:
        // scheme instead.
        shadowOf(app.getPackageManager()).installPackage(store);
        pick(main, R.string.menu_rate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=co.fennofen.pit.norrolia"),
                shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void backAndHomeNavigate() {
        MainActivity main = startWithRows(new Intent(app, MainActivity.class));
        Toolbar bar = main.findViewById(R.id.app_bar);
        ArrayList<View> home = new ArrayList<>();
        // The navigation button is found by the toolbar's navigation content description, not by
        // an id.
        bar.findViewsWithText(home, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // home on the day list does nothing
        home.get(0).performClick();
        idle();
        // The day list is itself one back-stack entry, and pressing home there must not pop it.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // more screens: back goes back one; home returns to the day list
        AppHost.tap(list(main), 0);
        assertTrue(AppHost.await(() -> shown(main) instanceof ShowListFragment && list(main).getChildCount() > 0));
        AppHost.tap(list(main), 0);
        assertTrue(shown(main) instanceof PodcastFragment);
        // Back pops exactly one entry, going from the recordings to the show list.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof ShowListFragment);
        // Home from a deeper screen returns straight to the day list instead of going back one
        // step.
        home.get(0).performClick();
        idle();
        assertTrue(shown(main) instanceof DayFragment);

        // one screen: back asks to quit, No stays, Yes finishes
        MainActivity fresh = startWithRows(new Intent(app, MainActivity.class));
        // On a freshly started activity only the day list is on the stack, so back shows a quit
        // dialog instead of finishing.
        fresh.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(quit.getWindow().getDecorView()).contains(app.getString(R.string.TEXT_3)));
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(fresh.isFinishing());
        fresh.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void screenSwitchesLeaveTheActivityAsOneListenerItsSpinnerStopsAndDestroyRemovesIt() {
        // The controller is kept so that the same activity can be recreated and destroyed later in
        // the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        // Switching between favourites and home twice must not register the activity more than
        // once, so the listeners must equal a one-element list.
        for (int id : new int[] {R.id.action_favorites, android.R.id.home, R.id.action_favorites, android.R.id.home}) {
            main.onOptionsItemSelected(new RoboMenuItem(id));
        }
        assertEquals(Arrays.asList(main), AppHost.listeners());

        // The refresh item is read from AppState, where the main screen's menu stores it.
        MenuItem refresh = AppState.getInstance().getMenuItem();
        // Changing the favourites value in AppState notifies listeners, which start a spinning
        // action view on the refresh item.
        AppState.getInstance().setFavorites("testing");
        assertTrue(refresh.getActionView().getAnimation() != null);
        // After three seconds of looper time the spin has ended and the item's action view is
        // cleared to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(refresh.getActionView());
        // Recreating must replace the old instance with the new one in the listener list, and
        // destroying must leave the list empty.
        controller.recreate();
        assertEquals(Arrays.asList(controller.get()), AppHost.listeners());
        controller.destroy();
        assertEquals(Arrays.asList(), AppHost.listeners());
    }

    @Test
    public void deepLinksOpenADaysShowsOrAShowsRecordings() {
        Intent day = new Intent(Intent.ACTION_VIEW, Uri.parse(MONDAY));
        // resolveActivity confirms that the manifest's filters route the https day link to
        // MainActivity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(day, 0).activityInfo.name);
        MainActivity main = startWithRows(day.setClass(app, MainActivity.class));
        // A day link opens that day's show list. Its first row shows the show, its artists and its
        // recording count.
        assertTrue(shown(main) instanceof ShowListFragment);
        assertTrue(texts(list(main)).startsWith("Deep Roots Session|Artists: Kalu Brenner|3 recordings|"));

        // Switching the scheme to http and adding a show segment gives a show link, which must
        // also resolve and open that show's recordings.
        Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(MONDAY.replace("https", "http") + "Bassline_Theory/"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(show, 0).activityInfo.name);
        main = startWithRows(show.setClass(app, MainActivity.class));
        assertTrue(shown(main) instanceof PodcastFragment);
        assertTrue(texts(list(main)).startsWith("2024|Bassline Theory|Ada Morrow & J-Tek|Date: 2024-02-19"));
        // Neither link may produce a toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
