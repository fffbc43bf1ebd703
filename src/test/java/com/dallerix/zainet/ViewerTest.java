/*
 * Drives the issue viewer end to end. openIssue signs in, downloads an issue from the Edicola
 * carousel and opens it; the tests then touch, pinch, rotate and tap overlays, checking page
 * images, landscape spreads, banners, sharing and overlay screens, and one test checks favourite
 * pages in ZainetManager. The helpers share the activity, the Edicola open button and the viewer
 * through three fields set by openIssue, so every viewer test calls it first. page(int) returns
 * null until a position shows a bitmap, which is why many steps wait on it. Taps are given in
 * page-image pixels and mapped through the image matrix.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evsano.GalleryViewerControllerV2;
import com.evsano.LocalServer;
import com.evsano.NavigationController;
import com.evsano.ViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.AppHost;

/** The issue viewer, reached from the Edicola tab with an issue downloaded there. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Set by openIssue, or directly by the favourites test, and used by rotate, back and
     * topOfModal.
     */
    private MainActivity m_activity;
    /**
     * The Edicola open button, whose caption goes from Scarica to Leggi. The banner test clicks it
     * again to reopen the issue.
     */
    private Button m_openBtn;
    /**
     * The viewer that back() expects to be current again. It is reassigned when the banner test
     * reopens the issue.
     */
    private ZainetMagazineViewerController m_viewer;

    @Test
    public void readsAnImageIssue() {
        // Carousel position 0 is issue 1003, an image issue of four pages.
        openIssue(0);
        assertEquals("ZAINET MEDIALAB", text(R.id.titleLbl));
        assertEquals("Zainet Medialab n. 3 - Dicembre 2024 - 4 pagine", text(R.id.numeroLbl));
        assertColour(0xe53935, page(0));
        assertFitsAndIsCentred(page(0));

        pager().setCurrentItem(1);
        assertEquals(Integer.valueOf(1), m_viewer.getCurrPageIndex());
        assertColour(0xfb8c00, page(1));

        View topBar = find(R.id.topBar);
        // A tap at page-image point (150, 1900) toggles the bars: the first tap shows them and the
        // second hides them.
        tap(page(1), 150, 1900);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.bottomPanel).getVisibility());
        tap(page(1), 150, 1900);
        assertEquals(View.GONE, topBar.getVisibility());

        // Low resolution pages are the 1536x2048 thumbnails; the page image itself is 300x400.
        assertEquals(1536, bitmap(page(1)).getWidth());
        // The fingers start 100 px apart and end 300 px apart, which zooms in and swaps the 1536
        // px thumbnail for the 300 px page image. The reverse pinch swaps it back.
        pinch(page(1), 50, 150);
        assertTrue(AppHost.waitFor(() -> bitmap(page(1)).getWidth() == 300, 10000));
        pinch(page(1), 150, 50);
        assertTrue(AppHost.waitFor(() -> bitmap(page(1)).getWidth() == 1536, 10000));
        assertFitsAndIsCentred(page(1));
        // A pinch that the parent cancels leaves the next touch, on an overlay, to the overlay.
        pinch(page(1), 50, 50, MotionEvent.ACTION_CANCEL);
        tapElement(page(1), "video");
        assertTrue(topOfModal() instanceof ZainetVideoPlayerController);
        back();

        // Four covers, one for each portrait position. The centre cover after dragging to the end
        // is position 3.
        dragCoverFlowToTheEndAndTapTheCentreCover(4);
        assertEquals(3, pager().getCurrentItem());

        // homeBtn closes the viewer, and the main controller becomes current again.
        find(R.id.homeBtn).performClick();
        assertTrue(m_activity.getCurrentViewController() instanceof ZainetMainController);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void pdfIssueInLandscapeShowsSpreadsAndRotationKeepsThePage() {
        // Carousel position 1 is issue 1002, the PDF issue, shown here on an xlarge landscape
        // screen.
        openIssue(1);
        // Page 0 alone, rendered from the PDF: its orange, at the PDF page's 3:4.
        assertColour(0xff8800, page(0));
        // Width × 4 equals height × 3, a 3:4 page; for example, 1500 × 4 = 2000 × 3.
        assertEquals(bitmap(page(0)).getWidth() * 4, bitmap(page(0)).getHeight() * 3);
        // Three pages: position 1 pairs pages 1 and 2; page 2's link sits on the right half.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(3000, bitmap(page(1)).getWidth());
        assertEquals(1, page(1).getElements().size());
        // Past 1500 px, the link lies in the right half, which is page 2.
        assertTrue(page(1).getElements().get(0).rect.left > 1500);
        ZainetPagineCoverFlowView coverFlow = (ZainetPagineCoverFlowView) find(R.id.pagineCoverFlow);
        assertTrue(AppHost.waitFor(() -> coverFlow.getItems().size() == 2, 20000));
        // The cover flow pairs them too: its second thumbnail has a left and a right half.
        String thumb = shadowOf(coverFlow.getItems().get(1).getImage()).getDescription();
        // Robolectric's bitmap description records each bitmap drawn into it with its position.
        // Halves drawn at x 0 and at x 128 show a paired thumbnail.
        assertTrue(thumb, thumb.contains(" at (0,") && thumb.contains(" at (128,"));

        pager().setCurrentItem(1);
        // After the switch to portrait there is one position per page, and spread position 1 comes
        // back as page 2.
        rotate("+port");
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());
        // The page at position 2 is rebuilt after the rotation, so the test waits for its bitmap
        // before reading the colour.
        assertTrue(AppHost.waitFor(() -> page(2) != null, 10000));
        assertColour(0x66aa33, page(2));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void spreadsPairPages2pMinus1And2pAndTakeTheOverlaysOfThePagesShown() {
        // The four-page issue 1003, this time in landscape.
        openIssue(0);
        // Four pages: [0] [1 2] [3]; a spread is two 1500 px thumbnails, a single page 1536 px.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(3000, bitmap(page(1)).getWidth());
        // The spread at position 1 carries the overlays of both page 1 and page 2.
        assertEquals(List.of("intervista", "gioco", "video", "foto", "audio"), types(page(1)));
        // The footer banner follows the pages shown: banner 32 is for pages 1 and 2, so not for
        // page 3 at position 2, and for the spread at position 1.
        ZainetBannerView footer = (ZainetBannerView) find(R.id.bannerView);
        // Position 0 shows page 0 alone, whose footer banner is 31.
        assertTrue(AppHost.waitFor(() -> footer.getCurrBanner() != null && "31".equals(footer.getCurrBanner().id), 10000));
        pager().setCurrentItem(2);
        assertTrue(AppHost.waitFor(() -> page(2) != null, 10000));
        assertEquals(1536, bitmap(page(2)).getWidth());
        assertEquals(List.of("infotext", "infotext"), types(page(2)));
        // Expected to time out: banner 32 must not appear within 3 s while page 3 is shown.
        assertFalse(AppHost.waitFor(() -> "32".equals(footer.getCurrBanner().id), 3000));
        pager().setCurrentItem(1);
        assertTrue(AppHost.waitFor(() -> "32".equals(footer.getCurrBanner().id), 10000));

        // Past the cover, the cover flow sits right of the first-cover shortcut; its centre cover
        // still takes a tap.
        tap(page(1), 150, 1900);
        // In landscape there are three covers, one per position, and the last cover is position 2.
        dragCoverFlowToTheEndAndTapTheCentreCover(3);
        assertEquals(2, pager().getCurrentItem());

        // Page index to position: the link to page 3 lands on position 2.
        pager().setCurrentItem(0);
        // This pagelink lands on position 3 in portrait, as the overlay test shows, and here on
        // spread position 2.
        tapElement(page(0), "pagelink");
        assertEquals(2, pager().getCurrentItem());
        // Position to page index: back in portrait, position 2 of the spreads is page 3.
        rotate("+port");
        // Back in portrait, the pager again has four positions and shows page 3.
        assertEquals(3, pager().getCurrentItem());
        assertEquals(4, pager().getAdapter().getCount());
    }

    @Test
    public void eachOverlayOpensWithOneTap() throws Exception {
        openIssue(0);
        // The backend's base URL, used to build the URLs the web views are expected to load.
        String base = AppHost.backend().url();

        // A web link opens the browser; one whose content type is PDF is downloaded and handed to
        // a PDF viewer, as a link to a .pdf is.
        tapElement(page(0), 0);
        // The browser is opened only after the link has been checked, so the test waits for the
        // NavigationController to become current.
        assertTrue(AppHost.waitFor(() -> m_activity.getCurrentViewController() instanceof NavigationController, 10000));
        assertEquals(base + "files/pagine/articolo.html", shadowOf(webView(topOfModal().getView())).getLastLoadedUrl());
        back();
        // A server that names no content type gets the browser too.
        try (LocalServer plain = new LocalServer().answer("/plain", 200, new byte[0])) {
            // The overlay's URL is overwritten in place, so the same element now points at the
            // local server.
            page(0).getElements().get(0).overlay.url = plain.url("/plain");
            tapElement(page(0), 0);
            assertTrue(AppHost.waitFor(() -> m_activity.getCurrentViewController() instanceof NavigationController, 10000));
            assertEquals(plain.url("/plain"), shadowOf(webView(topOfModal().getView())).getLastLoadedUrl());
            back();
        }
        tapElement(page(0), 1);
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then removes
        // it, so the next wait sees only the next intent.
        assertTrue(AppHost.waitFor(() -> shadowOf(m_activity).peekNextStartedActivity() != null, 10000));
        assertEquals("application/pdf", shadowOf(m_activity).getNextStartedActivity().getType());
        tapElement(page(0), "pdf");
        assertTrue(AppHost.waitFor(() -> shadowOf(m_activity).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The PDF goes to the viewer app through the FileProvider, readable by it.
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last path segment names a file in the external cache directory, and that file
        // must not be empty.
        assertTrue(new File(m_activity.getExternalCacheDir(), intent.getData().getLastPathSegment()).length() > 0);
        tapElement(page(0), "pagelink");
        // In portrait there is one position per page, so the pagelink lands on position 3.
        assertEquals(3, pager().getCurrentItem());

        pager().setCurrentItem(1);
        for (String type : new String[] {"intervista", "gioco"}) {
            tapElement(page(1), type);
            // Intervista and gioco open the in-app browser with its toolbar hidden and load
            // <type>.html from the backend.
            assertTrue(((ZainetWebBrowserController) topOfModal()).isHideToolBar());
            assertEquals(base + "files/pagine/" + type + ".html", shadowOf(webView(topOfModal().getView())).getLastLoadedUrl());
            back();
        }
        tapElement(page(1), "video");
        assertTrue(topOfModal() instanceof ZainetVideoPlayerController);
        back();

        pager().setCurrentItem(2);
        tapElement(page(2), "foto");
        assertTrue(topOfModal() instanceof GalleryViewerControllerV2);
        // The foto overlay opens the gallery at the first of its three photos.
        assertEquals("Galleria fotografica - 1 di 3", topOfModal().getTitle());
        back();
        tapElement(page(2), "audio");
        assertTrue(topOfModal() instanceof PodcastPlayerController);
        assertEquals("Il podcast di Zainet", ((TextView) topOfModal().getView().getChildAt(0)).getText().toString());
        back();

        pager().setCurrentItem(3);
        // The bitmap and the drawn rect are kept to show that the popup replaces the bitmap but
        // does not move the image.
        Bitmap plain = bitmap(page(3));
        RectF shown = shown(page(3));
        tapElement(page(3), 0);
        assertNotSame(plain, bitmap(page(3)));
        assertEquals(shown, shown(page(3)));
        // The popup (popup_x 0.2, popup_y 0.55 of the 300x400 page) is drawn on the page.
        assertTrue(shadowOf(bitmap(page(3))).getDescription().contains(" at (60,220)"));
        // A tap at (1400, 200), away from the popup, removes it, and the drawn rect must stay
        // unchanged.
        tap(page(3), 1400, 200);
        assertFalse(shadowOf(bitmap(page(3))).getDescription().contains(" at (60,220)"));
        assertEquals(shown, shown(page(3)));

        tapElement(page(3), 1);
        ZainetTestoViewController testo = (ZainetTestoViewController) topOfModal();
        TextView testoLbl = testo.getView().findViewById(R.id.testoLbl);
        float size = testoLbl.getTextSize();
        // The second right button of the text screen's navigation item enlarges the text by 1.
        testo.getNavigationItem().getRightButtons().get(1).performClick();
        assertEquals(size + 1, testoLbl.getTextSize(), 0.01);
        back();
        // Reopening the same overlay shows the enlarged size, so the size outlives the closed text
        // screen.
        tapElement(page(3), 1);
        assertEquals(size + 1, ((TextView) topOfModal().getView().findViewById(R.id.testoLbl)).getTextSize(), 0.01);
    }

    @Test
    public void shareSendsTheCurrentPageAsJpegThroughTheFileProvider() throws Exception {
        openIssue(0);
        pager().setCurrentItem(2);
        find(R.id.shareBtn).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(m_activity).peekNextStartedActivity() != null, 10000));
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(m_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removes the trailing file name, leaving the provider authority and the share path.
        assertEquals("content://com.dallerix.zainet/share/", uri.toString().replaceAll("[^/]*$", ""));
        File[] shared = new File(m_activity.getCacheDir(), "share").listFiles();
        // The cache's share directory must hold exactly one file, the shared page.
        assertEquals(1, shared.length);
        assertTrue(uri.toString().endsWith("/" + shared[0].getName()) && shared[0].getName().endsWith(".jpg"));
        try (InputStream in = new FileInputStream(shared[0])) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
    }

    @Test
    public void fullScreenBannerThenFooterBannersFollowingThePage() {
        openIssue(0);
        // A fullscreen banner is shown as soon as the issue opens.
        View fullscreen = find(R.id.fullscreenBannerLayout);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertTrue(fullscreen.findViewById(R.id.imageView) != null);
        // Banner 21 lasts 3 s, then fades out in 0.8 s.
        AppHost.run(3000 + 800 + 100);
        assertEquals(View.GONE, fullscreen.getVisibility());

        ZainetBannerView footer = (ZainetBannerView) find(R.id.bannerView);
        assertTrue(AppHost.waitFor(() -> footer.getVisibility() == View.VISIBLE, 10000));
        // Page 0's footer banner is 31, and page 1's footer banner is 32.
        assertEquals("31", footer.getCurrBanner().id);
        pager().setCurrentItem(1);
        assertTrue(AppHost.waitFor(() -> "32".equals(footer.getCurrBanner().id), 10000));

        // A closed viewer's footer banner asks for no more banners.
        find(R.id.homeBtn).performClick();
        // Counts the footer requests made so far. After 30 s of run time the closed viewer must
        // not have added any.
        long footers = footerRequests();
        AppHost.run(30000);
        assertFalse(AppHost.waitFor(() -> footerRequests() > footers, 2000));
        // Reopening the downloaded issue shows the fullscreen banner again.
        m_openBtn.performClick();
        assertTrue(AppHost.waitFor(() -> m_activity.getCurrentViewController() instanceof ZainetMagazineViewerController, 10000));
        m_viewer = (ZainetMagazineViewerController) m_activity.getCurrentViewController();
        View again = find(R.id.fullscreenBannerLayout);
        assertTrue(AppHost.waitFor(() -> again.getVisibility() == View.VISIBLE, 10000));
        again.findViewById(R.id.closeButton).performClick();
        // 900 ms covers the 800 ms fade that follows the close button.
        AppHost.run(900);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void favouritePagesAreKeptInTheBundledDatabase() {
        m_activity = AppHost.start();
        ZainetManager manager = ZainetManager.getInstance();
        // Page 2 of issue 1003 is added twice but kept once, which gives three favourites in
        // total.
        manager.addPaginaPreferita("1003", 2);
        manager.addPaginaPreferita("1003", 0);
        manager.addPaginaPreferita("1003", 2);
        manager.addPaginaPreferita("1002", 1);
        assertTrue(manager.isPaginaPreferita("1003", 2));
        assertFalse(manager.isPaginaPreferita("1003", 1));
        assertEquals(3, manager.getPaginePreferite().size());
        PaginePreferiteList list = manager.getPaginePreferiteByIssueid("1003");
        assertEquals(2, list.size());
        // The per-issue list is ordered by page index, 0 before 2, even though page 2 was added
        // first.
        assertEquals(0, list.get(0).pageIndex);
        assertEquals(2, list.get(1).pageIndex);
        // Removal takes an entry from the list, not an issue id and a page index.
        manager.removePaginaPreferita(list.get(1));
        assertFalse(manager.isPaginaPreferita("1003", 2));
        assertEquals(2, manager.getPaginePreferite().size());
    }

    @Test
    public void rotatingWhileTheCoverFlowIsBuiltKeepsOneCoverAPosition() {
        openIssue(0);
        ZainetPagineCoverFlowView coverFlow = (ZainetPagineCoverFlowView) find(R.id.pagineCoverFlow);
        assertTrue(AppHost.waitFor(() -> coverFlow.getItems().size() == 4, 20000));
        // Both rotations come before the first rebuild has run.
        CountDownLatch gate = AppHost.holdBackgroundTasks();
        rotate("+land");
        rotate("+port");
        gate.countDown();
        // Expected to time out: the two rebuilds must not add covers beyond four within 5 s.
        assertFalse(AppHost.waitFor(() -> coverFlow.getItems().size() > 4, 5000));
        assertEquals(4, coverFlow.getItems().size());
    }

    // ----------------------------------------------------------------------------------- helpers

    /** Starts the app, signs in, downloads the carousel's issue from the Edicola tab and opens it. */
    private void openIssue(int carouselIndex) {
        m_activity = AppHost.start();
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        TabHost tabHost = AppHost.tabHost(m_activity);
        View edicola = shadowOf(shadowOf(tabHost).getSpecByTag("0")).getContentView();
        m_openBtn = edicola.findViewById(R.id.openBtn);
        // Scarica means the issue is not yet downloaded. The wait also lets the Edicola tab finish
        // loading.
        assertTrue(AppHost.waitFor(() -> "Scarica".contentEquals(m_openBtn.getText()), 10000));
        ((ViewPager) edicola.findViewById(R.id.copertineCarouselView)).setCurrentItem(carouselIndex);
        m_openBtn.performClick();
        ZainetIssue issue = new ZainetIssue();
        // Index 0 maps to issue 1003 and any other index to 1002. A new ZainetIssue with only
        // issueId set is what isDownloading is given.
        issue.issueId = carouselIndex == 0 ? "1003" : "1002";
        // Waits for both the end of the download and the caption changing to Leggi.
        assertTrue(AppHost.waitFor(() -> !ZainetManager.getInstance().isDownloading(issue) && "Leggi".contentEquals(m_openBtn.getText()), 20000));
        m_openBtn.performClick();
        assertTrue(AppHost.waitFor(() -> m_activity.getCurrentViewController() instanceof ZainetMagazineViewerController, 10000));
        m_viewer = (ZainetMagazineViewerController) m_activity.getCurrentViewController();
        // page(0) stays null until page 0 shows its bitmap, so the wait allows up to 20 s.
        assertTrue(AppHost.waitFor(() -> page(0) != null, 20000));
    }

    private View find(int id) {
        return m_viewer.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private ViewPager pager() {
        // The ViewPager is two levels below pagesLayout, as the first child of its first child.
        return (ViewPager) ((ViewGroup) ((ViewGroup) find(R.id.pagesLayout)).getChildAt(0)).getChildAt(0);
    }

    /** The page view at a pager position, once it shows an image. */
    private ZainetPageImageView page(int position) {
        // Each page view is tagged with its pager position as a string.
        ZainetPageImageView view = find(R.id.pagesLayout).findViewWithTag(String.valueOf(position));
        // Returns null while there is no view or no BitmapDrawable yet, so callers can wait on it.
        return view != null && view.getDrawable() instanceof BitmapDrawable ? view : null;
    }

    private static Bitmap bitmap(ZainetPageImageView page) {
        return ((BitmapDrawable) page.getDrawable()).getBitmap();
    }

    /** Each page is one colour; thumbnails are cached as JPEG, so the colour comes back near. */
    private static void assertColour(int rgb, ZainetPageImageView page) {
        Bitmap bitmap = bitmap(page);
        // Samples the pixel at 1/20 of the width and 1/4 of the height, for example (76, 512) on a
        // 1536x2048 thumbnail.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 20, bitmap.getHeight() / 4);
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three 8-bit channels must be within 8 of the expected value. The pixel
            // in hex is the failure message.
            assertEquals(Integer.toHexString(pixel), (rgb >> shift) & 0xff, (pixel >> shift) & 0xff, 8);
        }
    }

    private static List<String> types(ZainetPageImageView page) {
        List<String> types = new ArrayList<>();
        for (ZainetPageImageView.ZainetPageElement element : page.getElements()) types.add(element.overlay.type);
        return types;
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The activity is given the new configuration directly, and then 500 ms of scheduled work
        // runs so the viewer can rebuild.
        m_activity.onConfigurationChanged(m_activity.getResources().getConfiguration());
        AppHost.run(500);
    }

    private void back() {
        m_activity.onBackPressed();
        // Closing a modal with back must leave the viewer itself as the current controller.
        assertSame(m_viewer, m_activity.getCurrentViewController());
    }

    private static long footerRequests() {
        // Counts the getAppBanner requests whose tipo is viewer_footer.
        return AppHost.backend().received("getAppBanner").stream().filter(r -> "viewer_footer".equals(r.get("tipo"))).count();
    }

    private ViewController topOfModal() {
        // Works only while a NavigationController is current, as when a modal is open; otherwise
        // the cast throws.
        return ((NavigationController) m_activity.getCurrentViewController()).getCurrentViewController();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first search in which the first WebView found wins; returns null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void tapElement(ZainetPageImageView page, String type) {
        // indexOf gives -1 for a missing type, so the get in the other overload throws.
        tapElement(page, types(page).indexOf(type));
    }

    private static void tapElement(ZainetPageImageView page, int index) {
        ZainetPageImageView.ZainetPageElement element = page.getElements().get(index);
        // Element rects are in page-image coordinates; tap maps them to view coordinates.
        tap(page, element.rect.centerX(), element.rect.centerY());
    }

    /** A tap at a point of the page image, placed where the view draws it. */
    private static void tap(ZainetPageImageView page, float x, float y) {
        // Waits for layout first, since the image matrix places the image only once the view has a
        // size.
        assertTrue(AppHost.waitFor(() -> page.getWidth() > 0, 10000));
        float[] at = {x, y};
        page.getImageMatrix().mapPoints(at);
        touch(page, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // DOWN, MOVE and UP at the same point make a tap with no travel.
        touch(page, MotionEvent.ACTION_MOVE, at[0], at[1]);
        touch(page, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Where the page image is drawn: its bounds through the image matrix and the view's own transform. */
    private static RectF shown(ZainetPageImageView page) {
        RectF rect = new RectF(page.getDrawable().getBounds());
        page.getImageMatrix().mapRect(rect);
        // getMatrix adds the view's own transform, so the rect is where the image is actually
        // drawn.
        page.getMatrix().mapRect(rect);
        return rect;
    }

    private static void assertFitsAndIsCentred(ZainetPageImageView page) {
        RectF shown = shown(page);
        // It fits when one side matches the view within 2 px, and it is centred when both centres
        // match within 2 px.
        assertTrue(shown.toString(), Math.abs(shown.width() - page.getWidth()) < 2 || Math.abs(shown.height() - page.getHeight()) < 2);
        assertEquals(page.getWidth() / 2f, shown.centerX(), 2);
        assertEquals(page.getHeight() / 2f, shown.centerY(), 2);
    }

    private void dragCoverFlowToTheEndAndTapTheCentreCover(int covers) {
        ZainetPagineCoverFlowView coverFlow = (ZainetPagineCoverFlowView) find(R.id.pagineCoverFlow);
        assertTrue(AppHost.waitFor(() -> coverFlow.getItems().size() == covers, 20000));
        int w = coverFlow.getWidth(), h = coverFlow.getHeight();
        // First a drag from 80% to 20% of the width, then a separate down and up at the centre as
        // the tap.
        touch(coverFlow, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2f);
        touch(coverFlow, MotionEvent.ACTION_MOVE, w * 0.2f, h / 2f);
        touch(coverFlow, MotionEvent.ACTION_UP, w * 0.2f, h / 2f);
        touch(coverFlow, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        touch(coverFlow, MotionEvent.ACTION_UP, w / 2f, h / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void pinch(ZainetPageImageView page, float from, float to) {
        // By default the gesture ends with pointer 1 lifting: ACTION_POINTER_UP with index 1
        // shifted into the pointer-index bits.
        pinch(page, from, to, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
    }

    /** Two fingers on the page, 2 * from apart, move to 2 * to apart around the same centre, then the end action. */
    private static void pinch(ZainetPageImageView page, float from, float to, int end) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers are at x 150 ± from and y 200, in view coordinates, not mapped through the
        // image matrix.
        coords[0].x = 150 - from;
        coords[1].x = 150 + from;
        coords[0].y = coords[1].y = 200;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger goes down with pointer index 1 in the action bits, and the pointer
        // count becomes 2.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        coords[0].x = 150 - to;
        coords[1].x = 150 + to;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The end event keeps two pointers at their final coordinates.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
