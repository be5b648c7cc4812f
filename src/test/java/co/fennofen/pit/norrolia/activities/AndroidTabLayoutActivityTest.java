/*
 * Each test starts from a fresh process, a unique e-mail address and the account tabs opened from
 * the main screen's menu. tab builds the activity a tab's spec points to, new on each call, so a
 * test can hold the Register and Customerdata screens at once or rebuild one with an empty form.
 * type fills fields by id name, clickForToast clicks and waits for a given toast, and awaitTasks
 * waits for queued AsyncTasks when no toast is expected. The tests register, load, save and
 * unregister a user, and cover empty credentials, an offline device, a direct insert answer and a
 * failed push registration.
 */
package co.fennofen.pit.norrolia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The account tabs behind menu GCM (Customerdata and Register) on reg.php. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTabLayoutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidTabLayoutActivity tabs;
    /**
     * Built from System.nanoTime so each test registers its own address and does not run into a
     * user left by another test.
     */
    private String email;

    @Before
    public void openAccountTabs() {
        AppHost.freshProcess();
        email = "u" + System.nanoTime() + "@mail.example";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_gcm);
        // The account tabs activity is built from the intent the menu click started.
        tabs = Robolectric.buildActivity(AndroidTabLayoutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The tab's content intent is read through Robolectric's TabHost shadows; the class check
     * fails fast if the tag points elsewhere.
     */
    private <T extends Activity> T tab(String tag, Class<T> type) {
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getContentAsIntent();
        assertEquals(type.getName(), content.getComponent().getClassName());
        return Robolectric.buildActivity(type, content).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Arguments come in pairs of an id name and its text: type(a, "email", x, "password", y) sets
     * two fields. An odd count throws on the missing text.
     */
    private static void type(Activity a, String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            int id = a.getResources().getIdentifier(idsAndTexts[i], "id", a.getPackageName());
            ((TextView) a.findViewById(id)).setText(idsAndTexts[i + 1]);
        }
    }

    private static void clickForToast(Activity a, int button, String toast) {
        // The reset keeps an earlier toast with the same text from passing the wait; the assertion
        // message names the awaited toast.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        assertTrue("toast " + toast, AppHost.await(() -> ShadowToast.showedToast(toast)));
    }

    private GcmActivity register(String password) {
        GcmActivity gcm = tab("Register", GcmActivity.class);
        type(gcm, "email", email, "password", password, "firstname", "Ada", "lastname", "Morrow",
                "birthdate", "1990-02-03");
        // The expected toast text starts with a space.
        clickForToast(gcm, R.id.register, " insert succeeded");
        return gcm;
    }

    @Test
    public void registerCreatesTheUserUnderTheRegistrationIdAndUnregisterDeletesIt() throws Exception {
        GcmActivity gcm = register("pw1");
        // A successful registration clears all five fields.
        for (String field : new String[] {"email", "password", "firstname", "lastname", "birthdate"}) {
            assertEquals(field, "", text(gcm, gcm.getResources().getIdentifier(field, "id", gcm.getPackageName())));
        }
        // register returns the registration id, which must equal the one saved under
        // KEY_REGISTRATION_ID.
        String regId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app).register("sender");
        assertEquals(regId, PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_REGISTRATION_ID", ""));

        CustomerActivity customer = tab("Customerdata", CustomerActivity.class);
        type(customer, "email", email, "password", "pw1");
        customer.findViewById(R.id.load).performClick();
        assertTrue(AppHost.await(() -> text(customer, R.id.firstname).equals("Ada")));

        // One notification entry is stored, so the empty check after unregistering shows the whole
        // file was cleared.
        SharedPreferences bells = app.getSharedPreferences("co.fennofen.pit.norrolia_notifications", Context.MODE_PRIVATE);
        bells.edit().putBoolean("Deep Roots Session", true).commit();
        clickForToast(gcm, R.id.unregister, "Userdata was deleted");
        assertTrue(bells.getAll().isEmpty());

        // the user is gone: a load finds no one and clears the whole form
        CustomerActivity again = tab("Customerdata", CustomerActivity.class);
        // Every field is filled first, so the empty fields afterwards show that the failed load
        // cleared the whole form.
        type(again, "email", email, "password", "pw1", "firstname", "X", "lastname", "Y", "birthdate", "Z");
        clickForToast(again, R.id.load, "Maybe email, password wrong? Or nor registered");
        for (int id : new int[] {R.id.email, R.id.password, R.id.firstname, R.id.lastname, R.id.birthdate}) {
            assertEquals("", text(again, id));
        }
    }

    @Test
    public void loadFillsTheFormAndSwitchesToSaveWhichUpdatesTheUser() {
        register("pw2");
        CustomerActivity customer = tab("Customerdata", CustomerActivity.class);
        Button load = customer.findViewById(R.id.load);
        Button save = customer.findViewById(R.id.save);
        type(customer, "email", email, "password", "pw2");
        load.performClick();
        // The save button appearing means the load's answer has been handled.
        assertTrue(AppHost.await(() -> save.getVisibility() == View.VISIBLE));
        assertEquals("Ada", text(customer, R.id.firstname));
        assertEquals("Morrow", text(customer, R.id.lastname));
        assertEquals("1990-02-03", text(customer, R.id.birthdate));
        assertEquals(email, text(customer, R.id.email));
        assertEquals("", text(customer, R.id.password));
        assertEquals(View.GONE, load.getVisibility());
        assertEquals("SAVE", save.getText().toString());
        // the loaded form leaves the password empty: it must be typed again to save
        clickForToast(customer, R.id.save, "Please enter the credentials!");

        // The password is typed again, since the loaded form left it empty.
        type(customer, "firstname", "Ida", "password", "pw2");
        clickForToast(customer, R.id.save, "Info: updated succeeded");
        // a wrong password updates nothing: the answer is not "updated succeeded"
        type(customer, "firstname", "Eve", "password", "wrong");
        clickForToast(customer, R.id.save, app.getString(R.string.TEXT_32));

        // A fresh form loads the stored user, whose first name must be the successful update's,
        // not the wrong-password attempt's.
        CustomerActivity again = tab("Customerdata", CustomerActivity.class);
        type(again, "email", email, "password", "pw2");
        again.findViewById(R.id.load).performClick();
        assertTrue(AppHost.await(() -> text(again, R.id.firstname).equals("Ida")));
    }

    @Test
    public void emptyEmailOrPasswordAsksForCredentials() {
        CustomerActivity customer = tab("Customerdata", CustomerActivity.class);
        type(customer, "email", email);
        clickForToast(customer, R.id.load, "Please enter the credentials!");
        type(customer, "email", "", "password", "pw");
        clickForToast(customer, R.id.load, "Please enter the credentials!");
        GcmActivity gcm = tab("Register", GcmActivity.class);
        type(gcm, "email", email);
        clickForToast(gcm, R.id.register, "Please enter the credentials!");
        // The rejected registration must not leave a registration id in the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("KEY_REGISTRATION_ID"));
    }

    /** Waits until the account tasks started so far have finished, their answers handled. */
    private static void awaitTasks() {
        // A one-element array lets the anonymous task set a flag that the lambda then reads.
        // execute runs tasks one after another, so this empty task ends after those queued before
        // it, and its onPostExecute comes on the main looper that await idles.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        assertTrue(AppHost.await(() -> done[0]));
    }

    @Test
    public void insertAnswerWithoutSelectClearsTheFormAndAFollowingDeleteIsHandled() throws Exception {
        GcmActivity gcm = tab("Register", GcmActivity.class);
        type(gcm, "email", email, "password", "pw");
        // handleResponse is called directly with an answer holding an insert and a delete but no
        // select: the form is cleared and both toasts are shown.
        GcmActivity.handleResponse(new JSONObject("{\"reg::usr::\":{\"insert\":\"insert succeeded\",\"delete\":\"delete\"}}"));
        assertEquals("", text(gcm, R.id.email));
        assertTrue(ShadowToast.showedToast(" insert succeeded"));
        assertTrue(ShadowToast.showedToast("Userdata was deleted"));
    }

    @Test
    public void offlineEachAccountButtonToastsAndTheFormStays() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GcmActivity gcm = tab("Register", GcmActivity.class);
        CustomerActivity customer = tab("Customerdata", CustomerActivity.class);
        type(gcm, "email", email, "password", "pw");
        type(customer, "email", email, "password", "pw");
        clickForToast(gcm, R.id.register, "Internet access fail.");
        clickForToast(gcm, R.id.unregister, "Internet access fail.");
        clickForToast(customer, R.id.load, "Internet access fail.");
        clickForToast(customer, R.id.save, "Internet access fail.");
        // No click here waits for its task, so this lets them finish before the form is checked.
        awaitTasks();
        assertEquals(email, text(gcm, R.id.email));
        assertEquals(View.VISIBLE, customer.findViewById(R.id.load).getVisibility());
    }

    /** Play services that cannot register this device, as without a connection to them. */
    @Implements(com.google.android.gms.gcm.GoogleCloudMessaging.class)
    public static class UnreachableGcm {
        /**
         * Shadows the register call so it always throws IOException, as when the service cannot be
         * reached.
         */
        @Implementation
        protected String register(String... senderIds) throws IOException {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }

    @Test
    @Config(shadows = UnreachableGcm.class, instrumentedPackages = "com.google.android.gms.gcm")
    public void failedPushRegistrationRegistersNoOneAndSaveStillAnswers() {
        GcmActivity gcm = tab("Register", GcmActivity.class);
        type(gcm, "email", email, "password", "pw3");
        gcm.findViewById(R.id.register).performClick();
        // No toast is expected here, so the test waits for the tasks instead.
        awaitTasks();
        assertFalse(ShadowToast.showedToast(" insert succeeded"));
        assertEquals(email, text(gcm, R.id.email));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("KEY_REGISTRATION_ID"));

        CustomerActivity customer = tab("Customerdata", CustomerActivity.class);
        type(customer, "email", email, "password", "pw3");
        // With no registration, a save for this address still gets an answer and toasts TEXT_32.
        clickForToast(customer, R.id.save, app.getString(R.string.TEXT_32));
    }
}
