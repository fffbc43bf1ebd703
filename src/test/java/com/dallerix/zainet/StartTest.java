package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheTabsAndBackAsksToClose() {
        MainActivity activity = AppHost.start();

        assertTrue(activity.getRootViewController() instanceof ZainetMainController);
        TabHost tabHost = (TabHost) activity.getRootViewController().getView().getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; shadowOf(tabHost).getSpecByTag(String.valueOf(i)) != null; i++) {
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(String.valueOf(i));
            titles.add(shadowOf(spec).getIndicatorLabel());
            assertNotNull(shadowOf(spec).getIndicatorIcon());
        }
        assertEquals(Arrays.asList("Edicola", "Archivio", "Info", "Collabora"), titles);

        activity.onBackPressed();
        assertEquals("Vuoi veramente uscire dall'applicazione?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
