package com.dallerix.zainet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import host.AppHost;

/** The Edicola tab of a started app, read and used through its own views. */
class EdicolaScreen {
    final MainActivity activity;
    final TabHost tabHost;
    final View view;

    /** Starts the app and waits until the Edicola tab shows the first issue of its list. */
    EdicolaScreen() {
        this(true);
    }

    EdicolaScreen(boolean shown) {
        activity = AppHost.start();
        tabHost = AppHost.tabHost(activity);
        view = shadowOf(shadowOf(tabHost).getSpecByTag("0")).getContentView();
        if (shown) show();
        assertTrue(AppHost.waitFor(() -> text(R.id.numeroLbl).length() > 0, 20000));
    }

    /**
     * Robolectric's TabHost shadow leaves the tab's content out of the window; a device's TabHost
     * puts it in its tabcontent frame, where the cover pager lays out its pages.
     */
    void show() {
        tabHost.getTabContentView().addView(view);
        AppHost.run(10);
    }

    String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    Button openBtn() {
        return view.findViewById(R.id.openBtn);
    }

    ViewPager pager() {
        return view.findViewById(R.id.copertineCarouselView);
    }

    /** Shows the issue at this position, as a swipe of the cover pager does. */
    void select(int position) {
        pager().setCurrentItem(position, false);
        AppHost.run(10);
    }

    /**
     * Waits until the issue's download has ended with "Leggi": the label shows as soon as the
     * issue is unpacked, while the service still makes the page thumbnails.
     */
    boolean waitForDownloaded(String issueId, long timeoutMillis) {
        ZainetIssue issue = new ZainetIssue();
        issue.issueId = issueId;
        return AppHost.waitFor(() -> "Leggi".equals(text(R.id.openBtn)) && !ZainetManager.getInstance().isDownloading(issue), timeoutMillis);
    }

    boolean waitForLabel(String label, long timeoutMillis) {
        return AppHost.waitFor(() -> label.equals(text(R.id.openBtn)), timeoutMillis);
    }
}
