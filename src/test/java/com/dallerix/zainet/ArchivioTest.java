/*
 * Exercises the archive screens under Robolectric: the Archivio tab, the downloaded-issues screen,
 * the months screen, the month-list screen, and edition passwords. Helpers act as a user would.
 * chooseYear answers the year dialog, and chooseMonth taps a month caption and returns the day
 * rows the list then holds. describe turns each row into its day number and edition labels, and
 * waitForViewer waits until the magazine viewer has a current page. The tests also check that
 * tapping an issue already on the device opens it without a new download request, and that a right
 * edition password is not asked for again.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.AppHost;

/**
 * The Archivio tab, the edition password and the other archive screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivioTest {

    @Before
    public void deviceId() {
        // A device has an ANDROID_ID (the download request sends it); Robolectric's settings
        // start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void archivioTabListsYearsMonthsDaysAndDownloadsThenOpensAnIssue() {
        MainActivity activity = AppHost.start();
        // archivioTab switches to tab 1 and waits for the archive list's adapter.
        View archivio = archivioTab(activity);

        // The year dialog offers the years newest first; picking one also sets the screen's title.
        assertEquals(Arrays.asList("2025", "2024"), chooseYear(archivio, "2024"));
        assertEquals("Archivio storico 2024", ((TextView) archivio.findViewById(R.id.titleLbl)).getText().toString());
        // One row per day, each listing its editions: 18 Supplementi means day 18 has one
        // Supplementi issue.
        List<View> days = chooseMonth(archivio, "NOVEMBRE");
        assertEquals(Arrays.asList("18 Supplementi", "4 Zainet Medialab"), describe(days));

        // First button of the first day; its progress popup shows while the download runs.
        issueButton(days.get(0)).performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.progressView));
        ZainetMagazineViewerController viewer = waitForViewer(activity);
        assertEquals("SUPPLEMENTI", ((TextView) viewer.getView().findViewById(R.id.titleLbl)).getText().toString());
        // Closes the viewer so the same button can be tapped again.
        activity.dismissModalViewController();

        // Count taken before the second tap; an equal count after it means the issue opened from
        // the device.
        int downloads = AppHost.backend().received("download").size();
        issueButton(days.get(0)).performClick();
        waitForViewer(activity);
        assertEquals(downloads, AppHost.backend().received("download").size());
    }

    @Test
    public void editionPasswordIsAskedRefusedWhenWrongAndRememberedWhenRight() throws Exception {
        MainActivity activity = AppHost.start();
        // The app's other configurations take their editions from getAppEdizioni, as
        // ZainetManager.getEdizioniDisponibili loads them: edition 964 comes with its password_md5.
        JSONArray edizioni = utils.getJSON(constants.APP_HELPERURL + "getAppEdizioni",
                Collections.singletonMap("appid", activity.getPackageName())).optJSONArray("edizioni");
        // Each server edition replaces the entry at the same index, so set needs the list to hold
        // at least as many entries as the server array.
        List<ZainetEdizione> disponibili = ZainetManager.getInstance().getEdizioniDisponibili();
        for (int i = 0; i < edizioni.length(); i++) {
            ZainetEdizione edizione = new ZainetEdizione();
            // loadFromJSONObject fills the edition from the server JSON, password_md5 included.
            edizione.loadFromJSONObject(new JSONObjectEx(edizioni.optJSONObject(i)));
            disponibili.set(i, edizione);
        }
        View archivio = archivioTab(activity);
        chooseYear(archivio, "2024");
        List<View> days = chooseMonth(archivio, "DICEMBRE");
        // Day 16 carries the Speciali edition, the one behind a password.
        assertEquals(Arrays.asList("16 Speciali", "2 Zainet Medialab"), describe(days));

        issueButton(days.get(0)).performClick();
        // A wrong password brings an error alert, and the viewer does not open.
        enterPassword(activity, "speciali2024");
        assertEquals(activity.getString(R.string.error_invalid_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppHost.run(100);
        assertFalse(activity.getCurrentViewController() instanceof ZainetMagazineViewerController);

        issueButton(days.get(0)).performClick();
        // The right password opens the issue.
        enterPassword(activity, "speciali2025");
        waitForViewer(activity);
        activity.dismissModalViewController();

        // If the third tap asked for the password again, a newer dialog would replace this one.
        AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        issueButton(days.get(0)).performClick();
        waitForViewer(activity);
        assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherArchiveScreensWorkWhenShown() {
        MainActivity activity = AppHost.start();
        // Logs in directly through ZainetUser, without the popup, so the open button turns to
        // Scarica.
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        View edicola = (AppHost.tabHost(activity)).getCurrentView();
        Button open = edicola.findViewById(R.id.openBtn);
        assertTrue(AppHost.waitFor(() -> "Scarica".contentEquals(open.getText()), 10000));
        open.performClick();
        // Downloading the issue gives the downloaded-issues screen one entry.
        assertTrue(AppHost.waitFor(() -> "Leggi".contentEquals(open.getText()), 15000));

        // Downloaded issues, and delete from device.
        ZainetArchivioController scaricati = new ZainetArchivioController(activity);
        activity.showModalViewController(scaricati);
        View view = scaricati.getView();
        // One downloaded issue makes one page in the cover carousel.
        assertEquals(1, ((ViewPager) view.findViewById(R.id.copertineCarouselView)).getAdapter().getCount());
        assertEquals("N. 3", ((TextView) view.findViewById(R.id.numeroLbl)).getText().toString());
        assertEquals("Leggi", ((Button) view.findViewById(R.id.openBtn)).getText().toString());
        view.findViewById(R.id.deleteBtn).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // Issue 1003 is no longer on the device.
        assertFalse(new ZainetIssue().isAvailable("1003"));
        assertEquals(0, ((ViewPager) view.findViewById(R.id.copertineCarouselView)).getAdapter().getCount());
        // With no issues left, the info panel is hidden.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.infoView).getVisibility());
        activity.dismissModalViewController();

        // Months and days of a year.
        ZainetArchivioStoricoMesiController mesi = new ZainetArchivioStoricoMesiController(activity);
        activity.showModalViewController(mesi);
        // This screen loads the archive itself, so the same wait as on the tab applies.
        waitForArchive(mesi.getView());
        chooseYear(mesi.getView(), "2025");
        List<View> days = chooseMonth(mesi.getView(), "GENNAIO");
        assertEquals(Arrays.asList("20 Supplementi"), describe(days));
        issueButton(days.get(0)).performClick();
        assertEquals("SUPPLEMENTI", ((TextView) waitForViewer(activity).getView().findViewById(R.id.titleLbl)).getText().toString());
        activity.dismissModalViewController();
        // Two dismissals: first the viewer, then the months screen.
        activity.dismissModalViewController();

        // Months of every year, issues with their covers.
        ZainetArchivioStoricoControllerV1 v1 = new ZainetArchivioStoricoControllerV1(activity);
        activity.showModalViewController(v1);
        waitForArchive(v1.getView());
        ListView issues = v1.getView().findViewById(R.id.issuesListView);
        // Tapping a month fills the issues list with that month's issues, one row each.
        monthView(v1.getView(), "FEBBRAIO").performClick();
        assertEquals(1, issues.getAdapter().getCount());
        View row = issues.getAdapter().getView(0, null, issues);
        assertEquals("Speciali del 10 febbraio 2025", ((TextView) row.findViewById(R.id.captionLbl)).getText().toString());
        // Covers load in the background; a fresh getView on each check picks up the drawable once
        // it has arrived.
        assertTrue(AppHost.waitFor(() -> ((ImageView) issues.getAdapter().getView(0, null, issues)
                .findViewById(R.id.copertinaView)).getDrawable() != null, 10000));
        // Tapping the row opens the issue in the viewer.
        issues.performItemClick(row, 0, 0);
        waitForViewer(activity);
    }

    private static View archivioTab(MainActivity activity) {
        TabHost tabHost = AppHost.tabHost(activity);
        // Tab 1 is the Archivio.
        tabHost.setCurrentTab(1);
        View archivio = tabHost.getCurrentView();
        waitForArchive(archivio);
        return archivio;
    }

    /** Waits until the screen has the archive from getAppIssuesArchive. */
    private static void waitForArchive(View screen) {
        ListView issues = screen.findViewById(R.id.issuesListView);
        // A null adapter means the archive has not arrived yet.
        assertTrue(AppHost.waitFor(() -> issues.getAdapter() != null, 10000));
    }

    /** Taps the year button, picks the year; gives the years offered. */
    private static List<String> chooseYear(View screen, String year) {
        screen.findViewById(R.id.annoBtn).performClick();
        // The year dialog is the latest alert shown after the tap.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> years = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) years.add(item.toString());
        // The dialog item is chosen by its position among the offered years.
        shadowOf(dialog).clickOnItem(years.indexOf(year));
        return years;
    }

    private static View monthView(View screen, String month) {
        List<View> found = new ArrayList<>();
        // A month is found by its caption text, and its parent is the view that takes the tap.
        collect(screen, v -> v.getId() == R.id.caption && month.contentEquals(((TextView) v).getText()), found);
        return (View) found.get(0).getParent();
    }

    /** Taps a month; gives the rows of its days. */
    private static List<View> chooseMonth(View screen, String month) {
        monthView(screen, month).performClick();
        ListView list = screen.findViewById(R.id.issuesListView);
        // The list shows only once a month is chosen.
        assertEquals(View.VISIBLE, list.getVisibility());
        List<View> rows = new ArrayList<>();
        // Rows are built fresh from the adapter, so they reflect the current month.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** "day edition edition ..." for each day row. */
    private static List<String> describe(List<View> days) {
        List<String> ret = new ArrayList<>();
        for (View day : days) {
            // Starts with the day number, and each edition button's label follows after a space:
            // day 18 with a Supplementi button gives 18 Supplementi.
            StringBuilder sb = new StringBuilder(((TextView) day.findViewById(R.id.dayNumLbl)).getText());
            ViewGroup items = day.findViewById(R.id.itemsView);
            for (int i = 0; i < items.getChildCount(); i++) sb.append(' ').append(((Button) items.getChildAt(i)).getText());
            ret.add(sb.toString());
        }
        return ret;
    }

    private static Button issueButton(View day) {
        // The first edition button of the day.
        return (Button) ((ViewGroup) day.findViewById(R.id.itemsView)).getChildAt(0);
    }

    /** Answers the password dialog, which is shown on the activity. */
    private static void enterPassword(MainActivity activity, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the title and that the dialog's context wraps the activity itself.
        assertEquals(activity.getString(R.string.enter_password), shadowOf(dialog).getTitle().toString());
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        List<View> inputs = new ArrayList<>();
        // The dialog's first EditText is taken as the password field.
        collect(dialog.getWindow().getDecorView(), v -> v instanceof EditText, inputs);
        ((EditText) inputs.get(0)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    private static ZainetMagazineViewerController waitForViewer(MainActivity activity) {
        // After its full-screen banner the viewer opens the issue on its first page.
        assertTrue(AppHost.waitFor(() -> activity.getCurrentViewController() instanceof ZainetMagazineViewerController
                && ((ZainetMagazineViewerController) activity.getCurrentViewController()).m_currPageIndex != null, 20000));
        // The wait above makes this cast safe to perform.
        return (ZainetMagazineViewerController) activity.getCurrentViewController();
    }

    private static void collect(View root, java.util.function.Predicate<View> test, List<View> found) {
        // Preorder walk that adds every matching view, the root included.
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), test, found);
    }
}
