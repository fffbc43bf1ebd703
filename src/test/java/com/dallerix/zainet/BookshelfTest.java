/*
 * Tests the bookshelf customization under Robolectric: the editions shelf made by AppCustomization
 * and the issue shelf opened by showIssueShelf. The editions shelf is checked for its slots,
 * covers and passwords, and for handing the chosen edition to its listener. The issue shelf is
 * checked for its cover grid, downloads and cancelling, paging, a late edition list, and its
 * account popups. Slots are found through the tag on their view, and the backend's recorded
 * requests show what the app asked for. closeViewerWhenOpen is the shared step that waits for the
 * viewer's pages, then returns to the issue shelf with Home.
 */
package com.dallerix.zainet;

import static com.dallerix.zainet.ShelfTestSupport.edicola;
import static com.dallerix.zainet.ShelfTestSupport.issues;
import static com.dallerix.zainet.ShelfTestSupport.latestPopup;
import static com.dallerix.zainet.ShelfTestSupport.clickRow;
import static com.dallerix.zainet.ShelfTestSupport.showIssueShelf;
import static com.dallerix.zainet.ShelfTestSupport.slot;
import static com.dallerix.zainet.ShelfTestSupport.tagged;
import static com.dallerix.zainet.ShelfTestSupport.texts;
import static com.dallerix.zainet.ShelfTestSupport.useEditionsFromServer;
import static com.dallerix.zainet.ShelfTestSupport.views;
import static com.dallerix.zainet.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.evsano.JSONObjectEx;
import com.evsano.NavigationController;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    private static View edizioneSlot(ZainetBaseCustomEdizioniController shelf, String edizioneId) {
        // Slots are matched by the edition id of their ZainetEdizione tag; a missing slot fails
        // the test.
        for (View v : tagged(shelf.getView(), ZainetEdizione.class))
            if (((ZainetEdizione) v.getTag()).getEdizioneId().equals(edizioneId))
                return v;
        throw new AssertionError("no slot for edition " + edizioneId);
    }

    private static boolean hasCover(View slot) {
        // A cover counts as loaded once its ImageView has a drawable.
        return ((ImageView) slot.findViewById(R.id.copertinaView)).getDrawable() != null;
    }

    /** Waits for the viewer to show its pages, then closes it with its Home button. */
    private static void closeViewerWhenOpen(MainActivity activity) {
        // The viewer counts as open only once its pages layout has children.
        waitFor(() -> activity.getCurrentViewController() instanceof ZainetMagazineViewerController
                && ((ViewGroup) activity.getCurrentViewController().getView().findViewById(R.id.pagesLayout)).getChildCount() > 0);
        activity.getCurrentViewController().getView().findViewById(R.id.homeBtn).performClick();
        // Home must bring back the issue shelf.
        assertTrue(activity.getCurrentViewController() instanceof ZainetElencoNumeriBookshelfController);
    }

    /** The editions shelf shows each edition with its last issue's cover; a tap hands it to the Edicola. */
    @Test
    public void editionsShelfShowsCoversAndHandsTheChoiceToTheEdicola() throws Exception {
        MainActivity activity = AppHost.start();
        // From here the shelf shows editions 3, 672 and 964, as the slot checks below confirm.
        useEditionsFromServer();
        ZainetElencoNumeriController edicola = edicola(activity);
        // Built with one edition; the update that brings the other two shows their slots again.
        List<ZainetEdizione> edizioni = ZainetManager.getInstance().getEdizioniDisponibili();
        // The entries at indexes 1 and 2 are held back, so the shelf is built with only the first
        // edition.
        List<ZainetEdizione> later = new ArrayList<>(edizioni.subList(1, 3));
        edizioni.removeAll(later);
        ZainetBaseCustomEdizioniController shelf = AppCustomization.getInstance().getCustomEdizioniController(activity);
        // The editions are put back, and reload must then add their slots, all visible.
        edizioni.addAll(later);
        ((ZainetBookshelfEdizioniController) shelf).reload();
        // The listener passes the chosen edition to the Edicola, which then asks for that
        // edition's issues.
        shelf.setListener(edizioneId -> edicola.setEdizioneId(edizioneId));

        assertEquals(3, tagged(shelf.getView(), ZainetEdizione.class).size());
        for (View slot : tagged(shelf.getView(), ZainetEdizione.class))
            assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(texts(edizioneSlot(shelf, "3")).contains("Zainet Medialab"));
        assertTrue(texts(edizioneSlot(shelf, "672")).contains("Supplementi"));
        assertTrue(texts(edizioneSlot(shelf, "964")).contains("Speciali"));
        // Covers load in the background, so this waits until all three have one.
        waitFor(() -> hasCover(edizioneSlot(shelf, "3")) && hasCover(edizioneSlot(shelf, "672")) && hasCover(edizioneSlot(shelf, "964")));

        edizioneSlot(shelf, "672").performClick();
        assertEquals("672", edicola.getEdizioneId());
        // The Edicola asks getNumeri for edition 672 after the tap.
        waitFor(() -> AppHost.backend().received("getNumeri").stream().anyMatch(r -> r.arg.equals("672")));
    }

    /** The password is asked only for an edition that has one; a wrong one hands nothing on. */
    @Test
    public void editionsShelfAsksThePasswordOnlyWhereTheEditionHasOne() throws Exception {
        MainActivity activity = AppHost.start();
        useEditionsFromServer();
        List<String> handedOn = new ArrayList<>();
        ZainetBaseCustomEdizioniController shelf = AppCustomization.getInstance().getCustomEdizioniController(activity);
        // handedOn records every edition the shelf passes on, in order.
        shelf.setListener(handedOn::add);

        edizioneSlot(shelf, "672").performClick();
        // Edition 672 has no password: no dialog appears, and it is handed on at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("672"), handedOn);

        edizioneSlot(shelf, "964").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first EditText is the password field.
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("sbagliata");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // A wrong password leaves the list as it was.
        assertEquals(Arrays.asList("672"), handedOn);

        edizioneSlot(shelf, "964").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("speciali2025");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(Arrays.asList("672", "964"), handedOn);

        // The right password is remembered: no second question.
        edizioneSlot(shelf, "964").performClick();
        // The same dialog object is still the latest, so the third tap showed no new one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("672", "964", "964"), handedOn);
    }

    /** The issue shelf's grid of covers; a tap downloads (progress popup) and opens, or cancels a running download. */
    @Test
    public void issueShelfDownloadsOpensOrCancelsOnTap() throws Exception {
        MainActivity activity = AppHost.start();
        BackendStandIn backend = AppHost.backend();
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        View view = shelf.getView();
        // Edition 3's issues, in shelf order.
        assertEquals(Arrays.asList("1003", "1002", "1001"), issues(shelf));
        waitFor(() -> hasCover(slot(view, "1003")) && hasCover(slot(view, "1001")));

        view.findViewById(R.id.edizioniBtn).performClick();
        // The editions button opens a popup list; choosing Supplementi reloads the shelf with that
        // edition's issues.
        clickRow(views(latestPopup().getContentView(), ListView.class).get(0), "Supplementi");
        waitFor(() -> issues(shelf).equals(Arrays.asList("2002", "2001")));

        slot(view, "2001").performClick();
        // A tap on an issue not yet on the device first shows the progress popup.
        waitFor(() -> latestPopup().getContentView().findViewById(R.id.progressView) != null);
        PopupWindow progress = latestPopup();
        closeViewerWhenOpen(activity);
        // The progress popup is gone once the viewer has opened.
        assertFalse(progress.isShowing());

        int downloads = backend.received("download").size();
        // The second tap finds the issue on the device, so no download request is made.
        slot(view, "2001").performClick();
        closeViewerWhenOpen(activity);
        assertEquals(downloads, backend.received("download").size());

        // A 3-second pause keeps the download running long enough to cancel; the finally block
        // sets it back to zero.
        backend.setDownloadPause(3000);
        try {
            // A download started elsewhere (the progress popup covers the shelf while its own runs).
            ZainetNumeroItem numero = (ZainetNumeroItem) slot(view, "2002").getTag();
            // Started through the manager rather than the shelf, so no progress popup covers the
            // shelf.
            ZainetManager.getInstance().downloadIssue(numero);
            waitFor(() -> !backend.received("download").isEmpty() && backend.received("download").get(backend.received("download").size() - 1).arg.equals("2002"));
            slot(view, "2002").performClick();
            // A tap on an issue that is downloading asks whether to cancel.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Vuoi annullare il download di questo numero?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.run(100);
            assertFalse(ZainetManager.getInstance().isDownloading(numero));
            // Waits 4 seconds, past the 3-second pause, so a download that had not stopped would
            // have finished and made the issue available.
            long end = System.currentTimeMillis() + 4000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertFalse(new ZainetIssue().isAvailable("2002"));
        } finally {
            backend.setDownloadPause(0);
        }
    }

    /**
     * A list that comes back after the shelf has moved to another edition is cached for its own
     * edition only; with no edition chosen, a login change shows no loader.
     */
    @Test
    public void issueShelfKeepsALateListToItsOwnEditionAndShowsNoLoaderWithoutAnEdition() throws Exception {
        MainActivity activity = AppHost.start();
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        View view = shelf.getView();
        view.findViewById(R.id.edizioniBtn).performClick();
        clickRow(views(latestPopup().getContentView(), ListView.class).get(0), "Supplementi");
        // The returned latch is counted down in the finally block, so held work resumes even when
        // an assertion fails.
        CountDownLatch gate = AppHost.holdBackgroundTasks();
        view.findViewById(R.id.edizioniBtn).performClick();
        clickRow(views(latestPopup().getContentView(), ListView.class).get(0), "Speciali");
        try {
            // The Supplementi list that arrives after the switch is cached under 672.
            waitFor(() -> ZainetManager.getInstance().loadCachedNumeri("672") != null);
            AppHost.run(100);
            // It is not shown, because the shelf now belongs to Speciali, and nothing is cached
            // for 964 yet.
            assertTrue(issues(shelf).isEmpty());
            assertNull(ZainetManager.getInstance().loadCachedNumeri("964"));
        } finally {
            gate.countDown();
        }
        // After the latch is released, the Speciali issues appear.
        waitFor(() -> issues(shelf).equals(Arrays.asList("3002", "3001")));

        // An empty edition id leaves the shelf with no edition chosen.
        shelf.setEdizioneId("");
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        AppHost.run(100);
        // A login change with no edition must leave the loader hidden.
        assertEquals(View.GONE, view.findViewById(R.id.loader).getVisibility());
    }

    /** More issues than a page holds make more pages, and the page indicator shows. */
    @Test
    public void issueShelfPagesTheGridAndShowsTheIndicator() throws Exception {
        MainActivity activity = AppHost.start();
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        CirclePageIndicator indicator = views(shelf.getView(), CirclePageIndicator.class).get(0);
        ViewPager pager = views(shelf.getView(), ViewPager.class).get(0);
        // The starting list fits on one page, so the indicator stays hidden.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        // Seven issues on a phone (six slots a page).
        JSONArray numeri = new JSONArray();
        // Ids 901 to 907.
        for (int i = 1; i <= 7; i++)
            numeri.put(new JSONObject().put("issueid", "90" + i).put("titolo", "Numero " + i));
        // updateFromJSON is fed the numeri array directly, with no backend call.
        shelf.updateFromJSON(new JSONObjectEx(new JSONObject().put("numeri", numeri)));
        // Seven issues at six a page make two pages, holding 6 and 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    /** Login (with "recupera password"), freepass, "1 anno gratis", FAQ and Privacy, and login on a locked issue. */
    @Test
    public void issueShelfOffersLoginFreepassAnnoGratisFaqAndPrivacy() throws Exception {
        MainActivity activity = AppHost.start();
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        View view = shelf.getView();

        view.findViewById(R.id.loginBtn).performClick();
        // Each button shows its form in the latest popup window.
        View login = latestPopup().getContentView();
        assertNotNull(login.findViewById(R.id.usernameEdt));
        login.findViewById(R.id.recuperaPasswordBtn).performClick();
        // Recupera password opens its own popup, with the email field.
        assertTrue(latestPopup().isShowing());
        assertNotNull(latestPopup().getContentView().findViewById(R.id.emailEdt));

        view.findViewById(R.id.freepassBtn).performClick();
        assertNotNull(latestPopup().getContentView().findViewById(R.id.freepassEdt));
        // The musicline button opens the popup with the Facebook sign-in button.
        view.findViewById(R.id.musiclineBtn).performClick();
        assertNotNull(latestPopup().getContentView().findViewById(R.id.fbloginBtn));

        // Edition 3 is not free: a tap on its issue asks to log in.
        slot(view, "1003").performClick();
        // The login popup opens after the tap has been handled, so the test waits for its username
        // field.
        waitFor(() -> latestPopup().getContentView().findViewById(R.id.usernameEdt) != null);

        view.findViewById(R.id.menuBtn).performClick();
        clickRow(views(latestPopup().getContentView(), ListView.class).get(0), "FAQ");
        // FAQ opens a modal NavigationController whose WebView loads the manager's FAQ url.
        assertTrue(activity.getCurrentViewController() instanceof NavigationController);
        WebView web = views(activity.getCurrentViewController().getView(), WebView.class).get(0);
        assertEquals(ZainetManager.getInstance().getFAQUrl(), shadowOf(web).getLastLoadedUrl());
        // Dismissed so the menu can be used again for Privacy.
        activity.dismissModalViewController();

        view.findViewById(R.id.menuBtn).performClick();
        clickRow(views(latestPopup().getContentView(), ListView.class).get(0), "Privacy");
        web = views(activity.getCurrentViewController().getView(), WebView.class).get(0);
        assertEquals(ZainetManager.getInstance().getPrivacyUrl(), shadowOf(web).getLastLoadedUrl());
    }
}
