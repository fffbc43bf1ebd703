/*
 * Checks start-up. The root controller must be ZainetMainController with the four titled tabs,
 * each with an icon, and back on the root must ask for confirmation to exit. The download service
 * binding must follow activity lifetimes: once the last activity is destroyed nothing stays bound,
 * and a new activity binds exactly one connection again.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheTabsAndBackAsksToClose() {
        MainActivity activity = AppHost.start();

        assertTrue(activity.getRootViewController() instanceof ZainetMainController);
        List<String> titles = AppHost.tabTitles(activity);
        assertEquals(Arrays.asList("Edicola", "Archivio", "Info", "Collabora"), titles);
        for (int i = 0; i < titles.size(); i++) {
            // Tab specs are looked up by tag, which is the tab's index as a string.
            assertNotNull(shadowOf(shadowOf(AppHost.tabHost(activity)).getSpecByTag(String.valueOf(i))).getIndicatorIcon());
        }

        activity.onBackPressed();
        assertEquals("Vuoi veramente uscire dall'applicazione?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anActivityStartedAfterTheLastOneEndedBindsTheDownloadServiceAgain() {
        AppHost.start();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Destroying this activity must leave no bound service connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The newly set-up activity must bind again, and exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
