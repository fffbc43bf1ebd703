package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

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
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
            assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(android.R.id.icon)).getDrawable());
        }
        assertEquals(Arrays.asList("Edicola", "Archivio", "Info", "Collabora"), titles);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi veramente uscire dall'applicazione?", shadowOf(dialog).getMessage().toString());
    }
}
