/*
 * Robolectric tests that start the app through AppHost and drive the Edicola tab only by its
 * views: the home banner, the main menu and the purchase of a single issue. The helpers locate
 * views and popups. edicola() waits until the cover pager holds three pages, and showIssue1001
 * swipes to the last of them. The menu helpers open a fresh popup on each call and read or click
 * its ListView. loadedUrl reads the page given to the web view of the screen now on top.
 * BillingProcessor's paid flag is static, so it is reset after every test.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.evsano.utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;
import host.AppHost;

/**
 * The Edicola tab's home banner, main menu and single-copy purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class EdicolaMenuTest {

    private static final String GUID_1001 = "5c0e7a12-3b44-4d8e-9f61-000000001001";

    /**
     * Runs after every test, including failing ones, so a test that turns the store on never
     * leaves it on for the tests that follow.
     */
    @After
    public void unpaid() {
        BillingProcessor.setPaidForTest(false);
    }

    @Test
    public void homeBannerIsShownAndItsPageOpensOnTap() {
        MainActivity activity = AppHost.start();
        ZainetBannerView banner = edicola(activity).findViewById(R.id.bannerView);

        // The banner is filled in asynchronously, so this polls for up to 10 seconds instead of
        // reading a banner that may still be null.
        assertTrue(AppHost.waitFor(() -> banner.getCurrBanner() != null, 10000));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("11", banner.getCurrBanner().id);
        // The cast throws, and the test fails, if the banner holds any drawable other than a
        // bitmap.
        assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());

        banner.performClick();
        // The tap opens a modal screen whose web view is given the banner's page, built on the
        // backend's base URL.
        assertEquals(AppHost.backend().url() + "files/pagine/promo.html", loadedUrl(activity));
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() {
        MainActivity activity = AppHost.start();
        View edicola = edicola(activity);

        // The logged-out menu has these six items, in this order.
        assertEquals(Arrays.asList("1 anno gratis", "Login abbonati", "Freepass", "Contattaci", "FAQ", "Privacy"),
                captions(openMenu(edicola)));

        chooseMenuItem(edicola, "Contattaci");
        // getNextStartedActivity hands back and removes the intent the menu choice started.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address, which is checked against the
        // string resource.
        assertEquals(activity.getString(R.string.redazione_email), mail.getData().getSchemeSpecificPart());

        String query = "?os=android&appid=" + activity.getPackageName();
        // The count is read first so that only the requests made by the two menu choices below are
        // counted. Each page adds one testconnection request, hence the +2 at the end.
        int connectionTests = AppHost.backend().received("testconnection").size();
        chooseMenuItem(edicola, "FAQ");
        assertEquals(AppHost.backend().url() + "appFAQ" + query, loadedUrl(activity));
        // Back closes the modal page, so the next menu choice runs from the Edicola tab again.
        activity.onBackPressed();
        chooseMenuItem(edicola, "Privacy");
        assertEquals(AppHost.backend().url() + "appPrivacy" + query, loadedUrl(activity));
        activity.onBackPressed();
        assertEquals(connectionTests + 2, AppHost.backend().received("testconnection").size());

        // latestPopup returns the newest popup, so each check looks at the popup that was just
        // opened. It finds it by a view id from that popup's own layout.
        chooseMenuItem(edicola, "Login abbonati");
        assertNotNull(latestPopup().getContentView().findViewById(R.id.usernameEdt));
        chooseMenuItem(edicola, "Freepass");
        assertNotNull(latestPopup().getContentView().findViewById(R.id.freepassEdt));
        chooseMenuItem(edicola, "1 anno gratis");
        assertNotNull(latestPopup().getContentView().findViewById(R.id.fbloginBtn));

        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        // Gives the app time to react to the login, because chooseMenuItem fails unless the menu
        // now lists Logout.
        AppHost.run(100);
        chooseMenuItem(edicola, "Logout");
        assertFalse(ZainetUser.getInstance().isLoggedIn());
        // After logout the menu is back to the same six logged-out items.
        assertEquals(Arrays.asList("1 anno gratis", "Login abbonati", "Freepass", "Contattaci", "FAQ", "Privacy"),
                captions(openMenu(edicola)));
    }

    @Test
    public void unpaidStoreShowsNoPriceAndRefusesThePurchase() {
        MainActivity activity = AppHost.start();
        Button open = showIssue1001(activity);

        // With no working store the button offers "Login" rather than a price.
        assertEquals("Login", open.getText().toString());
        int downloads = AppHost.backend().received("download").size();
        open.performClick();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals("Impossibile connettersi al servizio Play Store",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Waits after the dialog has shown, so an unchanged download count proves that no download
        // was started late.
        AppHost.run(1000);
        assertEquals(downloads, AppHost.backend().received("download").size());
    }

    @Test
    public void paidPurchaseIsRecordedNotifiedAndDownloaded() {
        // The flag is set before the app starts, so the button already shows the test price when
        // it is read.
        BillingProcessor.setPaidForTest(true);
        MainActivity activity = AppHost.start();
        Button open = showIssue1001(activity);
        String deviceId = utils.getDeviceID(activity);

        assertEquals(BillingProcessor.TEST_PRICE_TEXT, open.getText().toString());
        int purchases = AppHost.backend().iapPurchases().size();
        open.performClick();
        // The label changes to "Leggi" once the purchase and the download have ended, which can
        // take up to 15 seconds.
        assertTrue(AppHost.waitFor(() -> "Leggi".contentEquals(open.getText()), 15000));
        List<BackendStandIn.Request> notices = AppHost.backend().iapPurchases();
        assertEquals(purchases + 1, notices.size());
        // The old size is the index of the first notice added after the click.
        BackendStandIn.Request notice = notices.get(purchases);
        assertEquals(GUID_1001, notice.get("issue_guid"));
        assertEquals(deviceId, notice.get("device_id"));
        assertEquals("zainet_numero_1001", notice.get("android_productid"));
        // An issue that holds only the guid is enough for issuePurchased to report the purchase.
        ZainetIssue issue = new ZainetIssue();
        issue.guid = GUID_1001;
        assertTrue(ZainetManager.getInstance().issuePurchased(issue));
    }

    /** The Edicola tab's view, with its list of edition 3 loaded. */
    private static View edicola(MainActivity activity) {
        TabHost tabHost = AppHost.tabHost(activity);
        View edicola = tabHost.getCurrentView();
        ViewPager pager = edicola.findViewById(R.id.copertineCarouselView);
        // The list of edition 3 arrives asynchronously. Its three issues give the pager exactly
        // three pages.
        assertTrue(AppHost.waitFor(() -> pager.getAdapter().getCount() == 3, 10000));
        return edicola;
    }

    /** Edition 3 lists 1003, 1002, 1001: swipes to the last one, the single copy for sale. */
    private static Button showIssue1001(MainActivity activity) {
        View edicola = edicola(activity);
        // Lets the freshly loaded tab settle before the swipe.
        AppHost.run(100);
        ((ViewPager) edicola.findViewById(R.id.copertineCarouselView)).setCurrentItem(2);
        // Position 2 is the third page, which shows issue number 1.
        assertEquals("N. 1", ((TextView) edicola.findViewById(R.id.numeroLbl)).getText().toString());
        Button open = edicola.findViewById(R.id.openBtn);
        assertEquals(View.VISIBLE, open.getVisibility());
        return open;
    }

    private static ListView openMenu(View edicola) {
        // Every click opens a new popup, and the menu is the first ListView found inside it.
        edicola.findViewById(R.id.menuBtn).performClick();
        return find(latestPopup().getContentView(), ListView.class);
    }

    private static void chooseMenuItem(View edicola, String caption) {
        ListView menu = openMenu(edicola);
        // indexOf gives -1 for a missing caption. The assertion then fails with that caption as
        // its message.
        int position = captions(menu).indexOf(caption);
        assertTrue(caption, position >= 0);
        // The item listener is given only the position; the clicked view is null and the id is 0.
        menu.performItemClick(null, position, 0);
    }

    private static List<String> captions(ListView menu) {
        List<String> ret = new ArrayList<>();
        // Each adapter item must be a ZainetMainMenuItem, or the cast throws.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            ret.add(((ZainetMainMenuController.ZainetMainMenuItem) menu.getAdapter().getItem(i)).caption);
        return ret;
    }

    private static PopupWindow latestPopup() {
        // The application's shadow tracks popups shown from any view, so the menu popup is found
        // without a reference to it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The page given to the web view of the modal screen now on top. */
    private static String loadedUrl(MainActivity activity) {
        // Returns null, and so fails the caller's assertion, if the top screen holds no WebView.
        WebView web = find(activity.getCurrentViewController().getView(), WebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first from the root itself and returns the first match, or null once
        // every branch is exhausted.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
