/*
 * Starts the app through AppHost and checks that ZainetManager's backend calls reach the test
 * backend and that its answers come back. The first assertion ties constants.APP_HELPERURL to the
 * backend's url. The banner test then selects banners by type, location, issue and page, and the
 * archive test fetches the issues archive and checks which editions it holds.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import host.AppHost;

/**
 * The app's own backend calls reach the stand-in through the zainet.helperurl setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSettingTest {

    @Test
    public void bannersAreChosenByTheRequestParameters() {
        AppHost.start();
        assertEquals(AppHost.backend().url(), constants.APP_HELPERURL);
        ZainetManager manager = ZainetManager.getInstance();

        ZainetBannerParams home = new ZainetBannerParams();
        home.tipo = ZainetBanner.APP_HOME;
        home.location = ZainetBanner.LOC_EDICOLA;
        ZainetBanner first = manager.getBanner(home, null);
        // Passing the first banner back as the previous one yields the other, so the two ids
        // together are 11 and 12 in either order.
        ZainetBanner second = manager.getBanner(home, first);
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), new HashSet<>(Arrays.asList(first.id, second.id)));

        ZainetBannerParams page = new ZainetBannerParams();
        page.tipo = ZainetBanner.VIEWER_FOOTER;
        page.issueGuid = "5c0e7a12-3b44-4d8e-9f61-000000001003";
        page.specificToPage = true;
        page.pageIndex = 2;
        // A page-specific footer banner exists for page index 2 of this issue and none for index
        // 3.
        assertEquals("32", manager.getBanner(page, null).id);
        page.pageIndex = 3;
        assertNull(manager.getBanner(page, null));
    }

    @Test
    public void theIssuesArchiveIsFetchedAndKept() {
        AppHost.start();
        ZainetManager manager = ZainetManager.getInstance();

        assertTrue(manager.updateIssuesArchiveFromInet());
        Set<String> editions = new HashSet<>();
        for (ZainetIssue issue : manager.getIssuesArchive()) editions.add(issue.edizioneId);
        // The archive must hold issues from exactly these three editions.
        assertEquals(new HashSet<>(Arrays.asList("3", "672", "964")), editions);
    }
}
