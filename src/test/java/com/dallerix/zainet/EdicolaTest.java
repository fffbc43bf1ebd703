/*
 * Robolectric tests of the Edicola tab as EdicolaScreen exposes it: the labels of the issue list,
 * the cover files and their checksums, the editions menu, and the fallback to the saved list when
 * the server cannot be reached. Each test builds one or more screens, and each new screen starts
 * the app again. coverShown reads a cover page by its position tag. FailingNumeri changes the
 * JVM-wide ProxySelector so that only getNumeri requests fail. It restores the previous selector
 * when closed.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.evsano.JSONObjectEx;
import com.evsano.utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class EdicolaTest {

    @Test
    public void issueListShowsNumberTitleAndOpenLabelByState() {
        // The paid flag is static, so the finally block resets it even when an assertion inside
        // fails.
        BillingProcessor.setPaidForTest(true);
        EdicolaScreen edicola;
        try {
            edicola = new EdicolaScreen();
            assertEquals("N. 3", edicola.text(R.id.numeroLbl));
            assertEquals("Zainet Medialab n. 3 - Dicembre 2024", edicola.text(R.id.nomeEdizioneLbl));
            // The first issue is not yet available to this logged-out user, so its button offers
            // "Login".
            assertEquals("Login", edicola.text(R.id.openBtn));
            edicola.select(2);
            assertEquals("N. 1", edicola.text(R.id.numeroLbl));
            // The third issue is sold on its own, so the button shows the test price.
            assertEquals(BillingProcessor.TEST_PRICE_TEXT, edicola.text(R.id.openBtn));
        } finally {
            BillingProcessor.setPaidForTest(false);
        }

        // A subscriber's credentials go with the list request, and the issue becomes downloadable.
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        // Back on the first issue, the list is fetched again after the login and the label becomes
        // "Scarica". waitForLabel polls for that change.
        edicola.select(0);
        assertTrue(edicola.waitForLabel("Scarica", 10000));
        List<BackendStandIn.Request> requests = AppHost.backend().received("getNumeri");
        // The newest getNumeri request is the one made after the login. Its arg is the edition id,
        // and the credentials travel as its fields.
        BackendStandIn.Request last = requests.get(requests.size() - 1);
        assertEquals("3", last.arg);
        assertEquals("mario.rossi", last.get("username"));
        assertEquals("zainet2024", last.get("password"));
    }

    @Test
    public void coversAreDownloadedCheckedAndShown() {
        EdicolaScreen edicola = new EdicolaScreen();
        // Covers are fetched and decoded asynchronously, so all three pages are polled together.
        assertTrue(AppHost.waitFor(() -> coverShown(edicola, 0) && coverShown(edicola, 1) && coverShown(edicola, 2), 10000));
        // The first cached entry is issue 1003, so its saved copertina_crc must equal the MD5 of
        // the cover file on disk.
        String file = ZainetManager.getInstance().getCopertinaFilename("1003");
        assertEquals(ZainetManager.getInstance().loadCachedNumeri("3").optJSONArray("numeri").optJSONObject(0).optString("copertina_crc"),
                utils.MD5File(file));
    }

    @Test
    public void editionsMenuSwitchesEditionAndIsRememberedAtTheNextStart() {
        EdicolaScreen edicola = new EdicolaScreen();
        // The editions button opens a popup, which is then taken as the newest popup of the
        // application.
        edicola.view.findViewById(R.id.edizioniBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content is a group whose first child is the editions list.
        ListView list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, and its caption is read
            // from the row layout.
            View row = list.getAdapter().getView(i, null, list);
            captions.add(((TextView) row.findViewById(R.id.captionLbl)).getText().toString());
        }
        assertEquals(Arrays.asList("Supplementi", "Speciali"), captions);

        // Position 0 is "Supplementi".
        list.performItemClick(null, 0, 0);
        // Choosing an edition also closes the popup.
        assertFalse(popup.isShowing());
        assertTrue(AppHost.waitFor(() -> "Open School - English supplement".equals(edicola.text(R.id.nomeEdizioneLbl)), 10000));
        assertEquals("Supplementi", edicola.text(R.id.edizioneLbl));
        assertEquals("Scarica", edicola.text(R.id.openBtn));

        // A second start must open on the chosen edition. Its latest list request asks for edition
        // 672, which shows that the choice outlived the restart.
        EdicolaScreen next = new EdicolaScreen();
        assertEquals("Open School - English supplement", next.text(R.id.nomeEdizioneLbl));
        List<BackendStandIn.Request> requests = AppHost.backend().received("getNumeri");
        assertEquals("672", requests.get(requests.size() - 1).arg);
    }

    @Test
    public void serverFailureShowsTheCachedListAndACoverFailingItsChecksumIsLeftOut() throws Exception {
        // The screen is built without putting the tab in the window, yet the constructor still
        // waits for a number to show.
        EdicolaScreen first = new EdicolaScreen(false);
        File cover1002 = new File(ZainetManager.getInstance().getCopertinaFilename("1002"));
        // Waits until issue 1002's cover has been saved, so there is a file for the edited
        // checksum to disagree with.
        assertTrue(AppHost.waitFor(cover1002::isFile, 10000));

        // The saved list no longer matches the cover on the device for issue 1002.
        JSONObjectEx cache = ZainetManager.getInstance().loadCachedNumeri("3");
        // Entry 1 is issue 1002 in list order. The edited list is saved back, so the next start
        // reads it.
        cache.optJSONArray("numeri").optJSONObject(1).put("copertina_crc", "00000000000000000000000000000000");
        ZainetManager.getInstance().saveCachedNumeri("3", cache);
        // These baselines let the later checks count only the requests made during the failing
        // start.
        int listRequests = AppHost.backend().received("getNumeri").size();
        int coverRequests = AppHost.backend().received("files").size();

        // try-with-resources restores the ProxySelector and closes the socket even if an assertion
        // fails.
        try (FailingNumeri failing = new FailingNumeri()) {
            EdicolaScreen edicola = new EdicolaScreen(false);
            // The number and title come from the saved list, because the server request cannot get
            // through.
            assertEquals("N. 3", edicola.text(R.id.numeroLbl));
            assertEquals("Zainet Medialab n. 3 - Dicembre 2024", edicola.text(R.id.nomeEdizioneLbl));
            // The dropped requests never reach the backend, so its getNumeri count stays
            // unchanged.
            assertEquals(listRequests, AppHost.backend().received("getNumeri").size());

            // 1002's cover is fetched again, fails the check and is deleted.
            assertTrue(AppHost.waitFor(() -> AppHost.backend().received("files").size() > coverRequests && !cover1002.exists(), 10000));
            // With the tab in the window the pager lays out its pages, so findViewWithTag can
            // reach them.
            edicola.show();
            assertTrue(coverShown(edicola, 0));
            // Pages are tagged with their position as a string. Tag "1" is issue 1002.
            ImageView img1002 = edicola.pager().findViewWithTag("1").findViewById(R.id.copertinaImg);
            assertNull(img1002.getDrawable());
            // A page with no cover keeps its loader visible.
            assertEquals(View.VISIBLE, edicola.pager().findViewWithTag("1").findViewById(R.id.loader).getVisibility());

            // An answer without an issue list shows none.
            ShelfTestSupport.edicola(edicola.activity).updateFromJSON(new JSONObjectEx(new JSONObject().put("edizione_nome", "Zainet Medialab")));
            assertEquals(0, edicola.pager().getAdapter().getCount());
        }
    }

    private static boolean coverShown(EdicolaScreen edicola, int position) {
        // A page the pager has not built yet counts as not shown.
        View page = edicola.pager().findViewWithTag(String.valueOf(position));
        if (page == null) return false;
        ImageView img = page.findViewById(R.id.copertinaImg);
        // A cover counts as shown only when it holds a bitmap and its loader is gone.
        return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null
                && page.findViewById(R.id.loader).getVisibility() == View.GONE;
    }

    /**
     * Makes the server fail for getNumeri only: its requests go through a proxy that drops every
     * connection, as a broken link to the server does.
     */
    private static class FailingNumeri implements AutoCloseable {
        /**
         * The previous selector is captured at construction so that close can put it back.
         */
        private final ProxySelector m_previous = ProxySelector.getDefault();
        /**
         * Port 0 makes the system pick a free port. The socket listens on loopback only, with a
         * backlog of 50.
         */
        private final ServerSocket m_dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        FailingNumeri() throws IOException {
            // Each connection is accepted and closed at once. The loop ends when close() closes
            // the socket and accept throws.
            Thread dropper = new Thread(() -> {
                try {
                    while (true) m_dead.accept().close();
                } catch (IOException e) {
                    // closed
                }
            });
            // As a daemon, the thread cannot keep the JVM running after the tests end.
            dropper.setDaemon(true);
            dropper.start();
            SocketAddress dead = new InetSocketAddress(InetAddress.getLoopbackAddress(), m_dead.getLocalPort());
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only URIs whose path contains the getNumeri segment go through the dead
                    // proxy; every other request connects directly.
                    if (uri.getPath() != null && uri.getPath().contains("/getNumeri/"))
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, dead));
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                // Failed connections are ignored, so the selector keeps returning the same proxy.
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
        }

        @Override
        public void close() throws IOException {
            // The global selector is restored before the socket is closed.
            ProxySelector.setDefault(m_previous);
            m_dead.close();
        }
    }
}
