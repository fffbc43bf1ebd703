/*
 * Robolectric tests for the screen controllers: a root controller with a modal stack, a navigation
 * controller with a title bar and back button, a tab controller, a browser screen, toolbar
 * styling, button highlighters and a media picker. Each test gets a fresh MandraActivity from
 * setUp and installs controllers with setRootViewController. Back presses go through
 * activity.onBackPressed, which pops the top screen and, once nothing is left to pop, asks whether
 * to quit. Probe records appear, hide and unload calls in a shared log, so the order of lifecycle
 * calls can be compared exactly.
 */
package com.evsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    private MandraActivity activity;
    /**
     * Shared by every Probe of a test; tests compare it with an exact sequence or clear it before
     * the step they check.
     */
    private final List<String> log = new ArrayList<>();

    /** A screen that writes its lifecycle calls to the log: "+" appear, "-" hide, "x" unload. */
    class Probe extends ViewController {
        private final String m_name;

        Probe(String name) {
            // Probe is a non-static inner class so it can pass the activity built in setUp and
            // write to the test's log.
            super(activity);
            m_name = name;
        }

        @Override
        public void viewDidAppear() {
            // Each override calls the superclass first, so the log entry is added after
            // ViewController has handled the event.
            super.viewDidAppear();
            log.add(m_name + "+");
        }

        @Override
        public void viewDidHide() {
            super.viewDidHide();
            log.add(m_name + "-");
        }

        @Override
        public void viewDidUnload() {
            super.viewDidUnload();
            log.add(m_name + "x");
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MandraActivity.class).setup().get();
    }

    @Test
    public void modalStackShowsTheTopAndBackPopsItThenAsksToClose() {
        Probe root = new Probe("root");
        activity.setRootViewController(root);
        Probe modal = new Probe("modal");
        // Showing a modal puts its view on the activity's ViewFlipper and makes the modal the
        // reported root controller; getCurrentViewController gives the root again once the modal
        // is popped.
        root.showModalViewController(modal);

        ViewFlipper flipper = (ViewFlipper) activity.getContentView();
        assertSame(modal.getView(), flipper.getCurrentView());
        assertSame(modal, activity.getRootViewController());

        // The first back press pops the modal: root hidden, modal appeared, modal unloaded, root
        // shown again, and only the root's view is left in the flipper.
        activity.onBackPressed();
        assertSame(root.getView(), flipper.getCurrentView());
        assertSame(root, activity.getCurrentViewController());
        assertEquals(1, flipper.getChildCount());
        assertEquals(Arrays.asList("root+", "root-", "modal+", "modalx", "root+"), log);

        // With only the root left, back opens a confirmation dialog; pressing its positive button
        // and running the main looper finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi veramente uscire dall'applicazione?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationControllerPushesAndBackPopsAboveTheRoot() {
        Probe list = new Probe("list");
        list.getNavigationItem().setTitle("Elenco");
        NavigationController nav = new NavigationController(activity, list);
        activity.setRootViewController(nav);
        // The navigation bar is the first child of the navigation view; inside it, child 0 holds
        // the left buttons and child 1 the title text.
        ViewGroup bar = (ViewGroup) nav.getView().getChildAt(0);
        TextView title = (TextView) bar.getChildAt(1);
        ViewGroup leftButtons = (ViewGroup) bar.getChildAt(0);
        assertEquals("Elenco", title.getText().toString());
        assertEquals(0, leftButtons.getChildCount());

        Probe detail = new Probe("detail");
        // The title is set after the push and the bar still shows it, so the bar follows the top
        // controller's navigation item.
        nav.pushViewController(detail, true);
        detail.getNavigationItem().setTitle("Dettaglio");
        assertEquals("Dettaglio", title.getText().toString());
        // The covered screen's view is set GONE and a back button labelled "Indietro" appears on
        // the left.
        assertEquals(View.GONE, list.getView().getVisibility());
        assertEquals("Indietro", ((Button) leftButtons.getChildAt(0)).getText().toString());

        // Back pops detail: it is hidden and then unloaded, the list is shown and visible again,
        // and the back button is removed.
        activity.onBackPressed();
        assertSame(list, nav.getCurrentViewController());
        assertEquals("Elenco", title.getText().toString());
        assertEquals(View.VISIBLE, list.getView().getVisibility());
        assertEquals(0, leftButtons.getChildCount());
        assertEquals(Arrays.asList("list+", "list-", "detail+", "detail-", "detailx", "list+"), log);

        // At the bottom of the stack back cannot pop any further, so the quit dialog is shown
        // instead.
        activity.onBackPressed();
        assertSame(list, nav.getCurrentViewController());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tabControllerSwitchesTabsAndHandsBackToTheShownTab() {
        // Tabs are placed at the bottom; the TabHost is the first child of the tab controller's
        // view.
        TabController tabs = new TabController(activity, TabController.TabPosition.BOTTOM);
        Probe news = new Probe("news");
        news.setTitle("Edicola");
        NavigationController nav = new NavigationController(activity, news);
        nav.getTabBarItem().setTitle("Edicola");
        Probe info = new Probe("info");
        info.setTitle("Info");
        tabs.addTab(nav);
        tabs.addTab(info);
        activity.setRootViewController(tabs);
        TabHost tabHost = (TabHost) tabs.getView().getChildAt(0);
        // Tab specs are tagged by index, so tag "1" is the second tab, whose indicator shows that
        // controller's title.
        assertEquals("Info", shadowOf(shadowOf(tabHost).getSpecByTag("1")).getIndicatorLabel());

        // Selecting tab 0 before the log is cleared makes the switch below start from a known tab.
        tabHost.setCurrentTab(0);
        log.clear();
        tabHost.setCurrentTab(1);
        // Switching hides the top screen of the old tab and shows the new tab; the navigation
        // controller passes these calls on to its top screen.
        assertEquals(Arrays.asList("news-", "info+"), log);

        log.clear();
        tabHost.setCurrentTab(0);
        nav.pushViewController(new Probe("detail"), false);
        // Back goes to the navigation controller of the shown tab, which pops detail, so no quit
        // dialog is created.
        activity.onBackPressed();
        assertSame(news, nav.getCurrentViewController());
        assertEquals(Arrays.asList("info-", "news+", "news-", "detail+", "detail-", "detailx", "news+"), log);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void browserPageResumesWhenItsScreenIsShownAgain() {
        WebBrowserController browser = new WebBrowserController(activity);
        NavigationController nav = new NavigationController(activity, browser);
        activity.setRootViewController(nav);
        nav.pushViewController(new Probe("detail"), false);
        // Covering the browser pauses its WebView and showing it again resumes it; the test reads
        // m_webView directly from the controller.
        assertTrue(shadowOf(browser.m_webView).wasOnPauseCalled());
        activity.onBackPressed();
        assertTrue(shadowOf(browser.m_webView).wasOnResumeCalled());
    }

    @Test
    public void toolBarButtonsAndHighlighters() {
        ColorDrawable barBackground = new ColorDrawable(Color.BLUE);
        // BACKGROUND_DRAWABLE is a static appearance setting, so it is reset in finally and later
        // tests get the default bar background.
        ToolBar.appearance.BACKGROUND_DRAWABLE = barBackground;
        try {
            NavigationController nav = new NavigationController(activity, new Probe("root"));
            assertSame(barBackground, nav.getView().getChildAt(0).getBackground());
        } finally {
            ToolBar.appearance.BACKGROUND_DRAWABLE = null;
        }

        ImageButtonEx imageButton = new ImageButtonEx(activity);
        imageButton.setEnabled(false);
        // A disabled ImageButtonEx draws its image at alpha 100 of 255 and an enabled one at 255.
        assertEquals(100, imageButton.getImageAlpha());
        imageButton.setEnabled(true);
        assertEquals(255, imageButton.getImageAlpha());

        // On an image button the highlighter sets a gray filter on press (alpha 155, each RGB
        // channel 185) and a filter of color 0 on release.
        imageButton.setOnTouchListener(new GenericButtonHighlighterOnTouchListener());
        imageButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(Color.argb(155, 185, 185, 185), ((PorterDuffColorFilter) imageButton.getColorFilter()).getColor());
        imageButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(0, ((PorterDuffColorFilter) imageButton.getColorFilter()).getColor());

        // On a plain button the highlighter swaps in a light gray background while pressed and
        // restores red on release; the button is set as content view, and the looper is idled
        // before the click is checked.
        Button button = new Button(activity);
        activity.setContentView(button);
        button.setBackgroundColor(Color.RED);
        final boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        button.setOnTouchListener(new GenericButtonHighlighterOnTouchListener());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(0xffd6d6d6, ((ColorDrawable) button.getBackground()).getColor());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, ((ColorDrawable) button.getBackground()).getColor());
        assertTrue(clicked[0]);
    }

    @Test
    public void mediaPickerAsksPermissionThenTakesAPictureAndReportsIt() {
        MediaPicker picker = new MediaPicker(activity);
        final List<Object> picked = new ArrayList<>();
        picker.setListener((uri, fromCamera, mimeType) -> picked.addAll(Arrays.asList(uri, fromCamera, mimeType)));
        ShadowActivity shadow = shadowOf(activity);
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

        // Without permissions, takePicture requests them with PERM_TAKEPICTURE and also starts an
        // activity for result with the same code.
        picker.takePicture();
        assertEquals(MediaPicker.PERM_TAKEPICTURE, shadow.getLastRequestedPermission().requestCode);
        assertEquals(MediaPicker.PERM_TAKEPICTURE, shadow.getNextStartedActivityForResult().requestCode);

        // Once the permissions are granted and the result is passed to the activity, the picker
        // starts the camera intent; its output URI is a .jpg path with no colon in the last
        // segment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(MediaPicker.PERM_TAKEPICTURE, perms, granted);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith(".jpg"));
        assertFalse(output.getLastPathSegment().contains(":"));

        // The picker has left the permission listeners: a second answer starts nothing.
        activity.onRequestPermissionsResult(MediaPicker.PERM_TAKEPICTURE, perms, granted);
        assertNull(shadow.getNextStartedActivityForResult());

        // Returning the camera result reports to the listener the output URI, true for a camera
        // shot, and the JPEG MIME type.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(output, true, "image/jpeg"), picked);
    }

    /**
     * Builds a touch at (5, 5) with down time and event time both set to now; callers dispatch it
     * straight to the view.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 5, 5, 0);
    }
}
