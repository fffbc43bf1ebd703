/*
 * Drives the app's account features from the Edicola tab under Robolectric. Each test starts
 * MainActivity through AppHost, taps the Edicola's buttons and menu, and fills the popups that
 * open over it. It then checks the screen, ZainetUser and the requests the test backend recorded.
 * Edicola views are read from the TabHost spec's content view, while popup searches the window
 * list newest first, so it finds whichever popup is on top. Most steps finish asynchronously, so
 * checks either wait with AppHost.waitFor or first advance the looper with AppHost.run.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evsano.TabController;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;
import host.AppHost;

/** Login, password recovery, freepass and "1 anno gratis" from the Edicola tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        // useFacebookProfile sets this property, so it is cleared here to keep one test's profile
        // out of the next; the LoginManager logout likewise drops any Facebook session.
        System.clearProperty("zainet.facebook.profile");
        LoginManager.getInstance().logOut();
    }

    @Test
    public void loginIsRememberedAndLogoutUndoesIt() {
        // startWithList returns only once the Edicola's open button has some label, so every check
        // below starts from a loaded Edicola.
        MainActivity activity = startWithList();
        text(activity, R.id.loginBtn).performClick();
        // Ticking remember is what lets the next start log in by itself; logIn returns once the
        // popup's username field is gone.
        logIn("mario.rossi", "zainet2024", true);

        // Logged in, the open button reads Scarica, where a logged-out user sees Login.
        assertOpenLabel(activity, "Scarica");
        assertEquals("mario.rossi", last(AppHost.backend().received("login")).get("username"));
        assertEquals("Mario Rossi", text(activity, R.id.userNomeLbl).getText().toString());
        assertEquals(View.VISIBLE, edicola(activity).findViewById(R.id.userNomeLbl).getVisibility());
        // Index 4 is the fifth tab, which appears only for a user whose login grants Contributi; a
        // user without it gets four tabs in a later test.
        assertEquals("Contributi", AppHost.tabTitles(activity).get(4));

        // The next start logs in by itself from the saved pair.
        activity = startWithList();
        assertEquals("Mario Rossi", text(activity, R.id.userNomeLbl).getText().toString());
        assertOpenLabel(activity, "Scarica");
        assertEquals("Contributi", AppHost.tabTitles(activity).get(4));

        // The controller is read while still logged in so the check after logout can test that
        // this exact tab left the root TabController.
        YouJeansController contributi = AppCustomization.getInstance().m_youjeansVC;
        // While logged in, the same button logs out, and its caption returns to Login abbonati.
        text(activity, R.id.loginBtn).performClick();
        assertOpenLabel(activity, "Login");
        assertEquals(View.GONE, edicola(activity).findViewById(R.id.userNomeLbl).getVisibility());
        assertEquals("Login abbonati", text(activity, R.id.loginBtn).getText().toString());
        assertFalse(((TabController) activity.getRootViewController()).hasTab(contributi));

        // A third start shows logout also dropped the saved pair: no automatic login happens.
        activity = startWithList();
        assertFalse(ZainetUser.getInstance().isLoggedIn());
        assertEquals(View.GONE, edicola(activity).findViewById(R.id.userNomeLbl).getVisibility());
    }

    @Test
    public void openButtonAsksForLoginThenDownloadsTheIssue() {
        MainActivity activity = startWithList();
        // Logged out, the open button offers Login instead of Scarica.
        assertEquals("Login", text(activity, R.id.openBtn).getText().toString());

        text(activity, R.id.openBtn).performClick();
        // The login popup appears after the tap has been handled, so the test waits for its
        // username field.
        assertTrue(AppHost.waitFor(() -> popup(R.id.usernameEdt) != null, 5000));
        logIn("mario.rossi", "zainet2024", false);

        BackendStandIn backend = AppHost.backend();
        // Both conditions are needed: the download request shows the tap resumed after login, and
        // Leggi shows the issue is on the device; 20 seconds leaves room for the download.
        assertTrue(AppHost.waitFor(() -> !backend.received("download").isEmpty()
                && "Leggi".equals(text(activity, R.id.openBtn).getText().toString()), 20000));
        // arg of the newest download request is the id of the issue fetched.
        assertEquals("1003", last(backend.received("download")).arg);
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPair() {
        MainActivity activity = startWithList();
        // clickMenuItem opens the Edicola menu and taps the row with this caption, failing the
        // test if there is none.
        clickMenuItem(activity, "Login abbonati");
        Button accedi = (Button) popup(R.id.loginBtn);

        // An empty username is caught first and reported by toast.
        accedi.performClick();
        assertEquals(activity.getString(R.string.zainet_inserisci_username), ShadowToast.getTextOfLatestToast());
        ((TextView) popup(R.id.usernameEdt)).setText("giulia.bianchi");
        // With a username but no password, the toast changes to the password message.
        accedi.performClick();
        assertEquals(activity.getString(R.string.zainet_inserisci_password), ShadowToast.getTextOfLatestToast());

        ((TextView) popup(R.id.passwordEdt)).setText("sbagliata");
        accedi.performClick();
        // A wrong pair is refused with an alert dialog once the backend answers, hence the wait.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("Nome utente o password non corretti",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ZainetUser.getInstance().isLoggedIn());
        // After the refusal the popup stays open with its password field emptied.
        assertEquals("", ((TextView) popup(R.id.passwordEdt)).getText().toString());

        // A right pair of a user without enable_contributi: logged in, no Contributi tab.
        ((TextView) popup(R.id.passwordEdt)).setText("lettrice");
        accedi.performClick();
        // A successful login closes the popup; run(100) then lets the Edicola fill its name label.
        assertTrue(AppHost.waitFor(() -> popup(R.id.usernameEdt) == null, 10000));
        AppHost.run(100);
        assertEquals("Giulia Bianchi", text(activity, R.id.userNomeLbl).getText().toString());
        // Four tabs rather than five: no Contributi tab for this user.
        assertEquals(4, AppHost.tabTitles(activity).size());
    }

    @Test
    public void recuperaPasswordRefusesAnInvalidAddressAndSendsAKnownOne() {
        MainActivity activity = startWithList();
        BackendStandIn backend = AppHost.backend();
        // Baseline count, so the invalid-address step can show that it added no request.
        int requests = backend.received("recuperapassword").size();
        text(activity, R.id.loginBtn).performClick();
        popup(R.id.recuperaPasswordBtn).performClick();
        // Lets the recovery popup appear over the login popup.
        AppHost.run(100);

        ((TextView) popup(R.id.emailEdt)).setText("mario.rossi");
        // A value without @ is refused with an alert, and the unchanged count below shows no
        // request was sent.
        popup(R.id.okBtn).performClick();
        assertEquals("L'indirizzo e-mail inserito non è valido",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Gives a late request time to show up in the count before comparing.
        AppHost.run(500);
        assertEquals(requests, backend.received("recuperapassword").size());

        ((TextView) popup(R.id.emailEdt)).setText("mario.rossi@example.com");
        popup(R.id.okBtn).performClick();
        // A valid address closes the recovery popup, and the confirmation alert repeats the
        // address.
        assertTrue(AppHost.waitFor(() -> popup(R.id.emailEdt) == null, 10000));
        assertEquals("Abbiamo inviato a mario.rossi@example.com le istruzioni per reimpostare la password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freepassRefusesEmptyAndInvalidCodesAndOpensTheIssues() {
        MainActivity activity = startWithList();
        text(activity, R.id.freepassBtn).performClick();
        // Lets the freepass popup attach before its views are read.
        AppHost.run(100);
        // The same error label is read by every later check in this test.
        TextView errore = (TextView) popup(R.id.errorLbl);

        // An empty code is reported in the popup's own label rather than by toast.
        popup(R.id.attivaBtn).performClick();
        assertEquals("Inserisci il codice freepass", errore.getText().toString());
        assertEquals(View.VISIBLE, errore.getVisibility());

        ((TextView) popup(R.id.freepassEdt)).setText("ZAINET-USATO-2023");
        popup(R.id.attivaBtn).performClick();
        // A code the backend refuses gives a different message in the same label, and no freepass
        // is stored.
        assertTrue(AppHost.waitFor(() -> errore.getText().toString().equals("Il codice freepass inserito non è valido"), 10000));
        assertNull(ZainetManager.getInstance().getFreepass());

        ((TextView) popup(R.id.freepassEdt)).setText("ZAINET-FREE-2024");
        popup(R.id.attivaBtn).performClick();
        // An accepted code closes the popup and is stored by ZainetManager; later getNumeri
        // requests carry it, and the open button turns to Scarica.
        assertTrue(AppHost.waitFor(() -> popup(R.id.freepassEdt) == null, 10000));
        assertEquals("ZAINET-FREE-2024", ZainetManager.getInstance().getFreepass());
        assertEquals("Il tuo freepass è stato attivato", ShadowToast.getTextOfLatestToast());
        assertOpenLabel(activity, "Scarica");
        assertEquals("ZAINET-FREE-2024", last(AppHost.backend().received("getNumeri")).get("freepass"));
    }

    @Test
    public void annoGratisSignsInWithFacebookAndRefusesAProfileWithoutEmail() throws Exception {
        MainActivity activity = startWithList();

        // This profile has no email field, so the free year must be refused.
        useFacebookProfile("{\"id\": \"fb-77\", \"first_name\": \"Anna\", \"last_name\": \"Verdi\", \"gender\": \"female\"}");
        signInWithFacebook(activity);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals("Per attivare l'abbonamento gratuito devi consentire di condividere il tuo indirizzo e-mail con Zainet",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ZainetUser.getInstance().isLoggedIn());
        // Closes the popup so signInWithFacebook can open it again from the menu.
        popup(R.id.modalCloseBtn).performClick();

        // This profile carries an email, so the sign-in goes through.
        useFacebookProfile("{\"id\": \"fb-78\", \"first_name\": \"Luca\", \"last_name\": \"Neri\", "
                + "\"email\": \"luca.neri@example.com\", \"gender\": \"male\"}");
        signInWithFacebook(activity);
        // Success closes the popup that holds the Facebook button.
        assertTrue(AppHost.waitFor(() -> popup(R.id.fbloginBtn) == null, 10000));
        AppHost.run(100);
        assertEquals("Luca Neri", text(activity, R.id.userNomeLbl).getText().toString());
        assertEquals("Benvenuto Luca! Hai un anno gratis di Zainet Medialab.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BackendStandIn.Request request = last(AppHost.backend().received("loginWithFacebook"));
        assertEquals("fb-78", request.get("facebook_id"));
        assertEquals("luca.neri@example.com", request.get("email"));
        // gender male is sent as sesso M.
        assertEquals("M", request.get("sesso"));
    }

    // ------------------------------------------------------------------------------ helpers

    private static MainActivity startWithList() {
        // AppHost.start launches the activity; the wait on the open button's label covers the
        // asynchronous first load.
        MainActivity activity = AppHost.start();
        assertTrue(AppHost.waitFor(() -> text(activity, R.id.openBtn).getText().length() > 0, 10000));
        return activity;
    }

    private static void assertOpenLabel(MainActivity activity, String label) {
        // Waits rather than reading once, because the label changes only after login, freepass or
        // download work has finished.
        assertTrue(AppHost.waitFor(() -> label.equals(text(activity, R.id.openBtn).getText().toString()), 10000));
    }

    /** A view of the Edicola tab (Robolectric's TabHost keeps the tabs' contents out of the window). */
    private static TextView text(MainActivity activity, int id) {
        // The cast needs a TextView or a subclass such as Button under this id.
        return (TextView) edicola(activity).findViewById(id);
    }

    private static View edicola(MainActivity activity) {
        TabHost tabHost = AppHost.tabHost(activity);
        // Tab tag 0 is the Edicola; its view comes from the shadow of that TabSpec.
        return shadowOf(shadowOf(tabHost).getSpecByTag("0")).getContentView();
    }

    /** The view with this id in the newest window that has one: the popup over the Edicola, if shown. */
    private static View popup(int id) {
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Newest window first, so the topmost popup wins when an older window also has a view with
        // this id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) return view;
        }
        // A null result is how tests tell that a popup has closed.
        return null;
    }

    private static void logIn(String username, String password, boolean remember) {
        ((TextView) popup(R.id.usernameEdt)).setText(username);
        ((TextView) popup(R.id.passwordEdt)).setText(password);
        ((CheckBox) popup(R.id.rememberChk)).setChecked(remember);
        popup(R.id.loginBtn).performClick();
        // Success is judged by the popup closing; a refused pair makes this wait fail after 10
        // seconds.
        assertTrue(AppHost.waitFor(() -> popup(R.id.usernameEdt) == null, 10000));
    }

    private static void clickMenuItem(MainActivity activity, String caption) {
        edicola(activity).findViewById(R.id.menuBtn).performClick();
        // The menu opens as a new window, and run lets it attach before the windows are read.
        AppHost.run(100);
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is taken to be the menu; listIn finds its ListView anywhere in that
        // tree.
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (caption.equals(((ZainetMainMenuController.ZainetMainMenuItem) list.getAdapter().getItem(i)).caption)) {
                // Clicks through the list with the adapter's view, so the list's item listener
                // runs as it would for a tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                AppHost.run(100);
                return;
            }
        }
        fail("no menu item " + caption);
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static void useFacebookProfile(String json) throws Exception {
        // Writes the profile JSON to a temporary file and publishes its path in the property that
        // tearDown clears.
        File file = File.createTempFile("facebook-profile", ".json");
        // The file is removed when the JVM exits; tearDown clears only the property.
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("zainet.facebook.profile", file.getPath());
    }

    /** "1 anno gratis", the Facebook button, then the sign-in's result as the system hands it back. */
    private static void signInWithFacebook(MainActivity activity) {
        clickMenuItem(activity, "1 anno gratis");
        popup(R.id.fbloginBtn).performClick();
        // The Facebook button starts the login activity, and Robolectric records that intent
        // instead of running it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginManager.ACTION_LOGIN, started.getAction());
        // Hands back RESULT_OK with an empty intent as the login activity's result.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
    }

    private static BackendStandIn.Request last(List<BackendStandIn.Request> requests) {
        // Newest request; throws IndexOutOfBoundsException when the list is empty.
        return requests.get(requests.size() - 1);
    }
}
