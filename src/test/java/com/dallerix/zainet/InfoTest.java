/*
 * Robolectric tests of the Info tab and of the in-app browser. The tab's web view loads the
 * colophon from the assets each time the tab is shown. A link in it opens a browser pushed on the
 * tab, and that browser has back, forward and reload buttons. Back closes the browser again. A PDF
 * downloaded in the browser is handed to a viewer app. visibleWebView finds the web view the user
 * currently sees.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static final String COLOPHON = "file:///android_asset/colophon.html";

    @Test
    public void infoTabShowsTheColophonAndOpensItsLinksInABrowser() {
        MainActivity activity = AppHost.start();
        TabHost tabHost = AppHost.tabHost(activity);
        // Tab tag "2" carries the Info label. Its content view is read from the tab spec, not from
        // the window.
        assertEquals("Info", shadowOf(shadowOf(tabHost).getSpecByTag("2")).getIndicatorLabel());
        ViewGroup info = (ViewGroup) shadowOf(shadowOf(tabHost).getSpecByTag("2")).getContentView();
        tabHost.setCurrentTab(2);
        WebView colophon = visibleWebView(info);
        assertEquals(COLOPHON, shadowOf(colophon).getLastLoadedUrl());

        // The page is loaded from the assets again whenever the tab comes back.
        colophon.loadUrl("about:blank");
        tabHost.setCurrentTab(0);
        tabHost.setCurrentTab(2);
        assertEquals(COLOPHON, shadowOf(colophon).getLastLoadedUrl());

        // A link opens in a browser pushed on the tab.
        String link = "https://www.zainet.example/redazione/";
        // True means the colophon does not load the link itself.
        assertTrue(shadowOf(colophon).getWebViewClient().shouldOverrideUrlLoading(colophon, link));
        // The visible web view is now the browser's page, because the hidden colophon is skipped.
        WebView page = visibleWebView(info);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // The tool bar is the first child of the page's grandparent. Its children 0, 1 and 2 are
        // back, forward and reload.
        ViewGroup toolBar = (ViewGroup) ((ViewGroup) page.getParent().getParent()).getChildAt(0);
        View back = toolBar.getChildAt(0);
        View forward = toolBar.getChildAt(1);
        // The first page has no history, so back starts out disabled.
        assertFalse(back.isEnabled());

        // The browser follows links itself; the page title goes to the bar, the buttons follow
        // the history.
        WebViewClient client = shadowOf(page).getWebViewClient();
        String contatti = link + "contatti/";
        // False means the browser's own web view loads the link.
        assertFalse(client.shouldOverrideUrlLoading(page, contatti));
        // A two-entry history lets the page go back, so onPageFinished should enable the back
        // button.
        shadowOf(page).pushEntryToHistory(link);
        shadowOf(page).pushEntryToHistory(contatti);
        client.onPageFinished(page, contatti);
        // The title label is the second child of the Info tab's first child.
        assertEquals(page.getTitle(), ((TextView) ((ViewGroup) info.getChildAt(0)).getChildAt(1)).getText().toString());
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // A second onPageFinished refreshes the buttons after the back navigation, which enables
        // forward.
        client.onPageFinished(page, link);
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        toolBar.getChildAt(2).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // Back closes the browser and shows the colophon again.
        colophon.loadUrl("about:blank");
        activity.onBackPressed();
        // assertSame proves that the same colophon instance is shown again, not a new one.
        assertSame(colophon, visibleWebView(info));
        assertEquals(COLOPHON, shadowOf(colophon).getLastLoadedUrl());
    }

    @Test
    public void browserOpensADownloadedPdfWithAViewerApp() throws Exception {
        MainActivity activity = AppHost.start();
        // A link of type "web" makes openLink push the browser as the current view controller.
        ZainetLink link = new ZainetLink();
        link.targetType = "web";
        link.targetUrl = AppHost.backend().url() + "files/pagine/articolo.html";
        ZainetManager.getInstance().openLink(link);
        ViewGroup browser = activity.getCurrentViewController().getView();
        WebView page = visibleWebView(browser);
        assertEquals(link.targetUrl, shadowOf(page).getLastLoadedUrl());
        DownloadListener downloads = shadowOf(page).getDownloadListener();

        // Other downloads are left alone.
        downloads.onDownloadStart(AppHost.backend().url() + "files/pagine/promo.html", "", "", "text/html", 0);
        // An HTML download leaves the browser on screen.
        assertSame(browser, activity.getCurrentViewController().getView());

        downloads.onDownloadStart(AppHost.backend().url() + "files/allegati/allegato.pdf", "", "", "application/pdf", 0);
        // For a PDF the browser is closed at once, and the viewer intent follows after the file
        // has been fetched.
        assertTrue(activity.getCurrentViewController() instanceof ZainetMainController);
        // peekNextStartedActivity does not consume the intent, so it can be taken just below.
        assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file passed to the viewer must match, byte for byte, the file under the backend's
        // data folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/files/allegati/allegato.pdf")),
                Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
    }

    /** The WebView the user sees: the first one whose ancestors are all visible. */
    private static WebView visibleWebView(View v) {
        // An invisible view hides its whole subtree, so the search never goes past it.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = visibleWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
