package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsano.LocalServer;
import com.evsano.ViewController;
import com.evsano.utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class EdicolaDownloadTest {

    @Test
    public void openButtonDownloadsWithProgressThenLeggiAndCancelStopsARunningDownload() {
        EdicolaScreen edicola = subscriberEdicola();
        // Count of download requests before the test, so the two it causes can be found by index
        // at the end.
        int downloads = AppHost.backend().received("download").size();
        ProgressBar progress = edicola.view.findViewById(R.id.downloadProgress);
        // The archive is transferred into this file; once the file is gone, the cancelled transfer
        // has been dropped.
        File transfer = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "edizione.zip");
        AppHost.backend().setDownloadPause(8000);
        try {
            edicola.openBtn().performClick();
            assertTrue(edicola.waitForLabel("Download in corso...", 10000));
            // Progress must be visible and above 0 before the cancel, so the cancel interrupts a
            // transfer already moving data.
            assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0, 10000));

            // Pressing the button during a download asks whether to cancel it instead of starting
            // another.
            edicola.openBtn().performClick();
            assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Vuoi annullare il download di questo numero?", shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.run(10);
            assertEquals("Scarica", edicola.text(R.id.openBtn));
            // The rest of the transfer arrives after the cancel and is thrown away, not unpacked.
            assertTrue(AppHost.waitFor(() -> !transfer.exists(), 20000));
            assertEquals("Scarica", edicola.text(R.id.openBtn));
            // The cancelled issue is not available on the device.
            assertFalse(new ZainetIssue().isAvailable("1003"));
        } finally {
            AppHost.backend().setDownloadPause(0);
        }

        // The second download runs to the end, so the requests list grows by two in all, and the
        // later entry belongs to this download.
        edicola.openBtn().performClick();
        assertTrue(edicola.waitForDownloaded("1003", 30000));
        assertTrue(new ZainetIssue().isAvailable("1003"));
        // Every page gets its thumbnails, the last one too.
        assertTrue(new File(ZainetManager.getInstance().getIssuePath("1003"), "zainet_256x256-3.jpg").isFile());
        List<BackendStandIn.Request> requests = AppHost.backend().received("download");
        assertEquals(downloads + 2, requests.size());
        assertEquals("1003", requests.get(downloads + 1).arg);
        // The request carries issue 1003 as its argument and userid 101 as a field.
        assertEquals("101", requests.get(downloads + 1).get("userid"));
    }

    @Test
    public void progressPopupAsTheArchiveUsesItClosesOnFailureAndOpensTheIssue() {
        MainActivity activity = AppHost.start();
        // The issue archive must be loaded from the network before issues can be looked up by id.
        assertTrue(ZainetManager.getInstance().updateIssuesArchiveFromInet());
        ViewController screen = activity.getRootViewController();

        // Edition 3's issues are not downloadable without a login: the server refuses.
        new ZainetIssueProgressDownloader(screen).download(ZainetManager.getInstance().getIssueByIssueId("1003"));
        // The popup shows at once and closes when the refusal comes back, leaving an error alert
        // and the keep-screen-on flag cleared.
        PopupWindow failing = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(failing.isShowing());
        assertTrue(AppHost.waitFor(() -> !failing.isShowing(), 20000));
        assertEquals("Errore durante il download", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(keepsScreenOn(activity));

        // Issue 2001 downloads without a login: the popup starts at 0%, the screen stays on during
        // the transfer, and on success the viewer becomes root with the popup closed and the flag
        // cleared.
        new ZainetIssueProgressDownloader(screen).download(ZainetManager.getInstance().getIssueByIssueId("2001"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("0%", ((TextView) popup.getContentView().findViewById(R.id.progressLbl)).getText().toString());
        assertTrue(keepsScreenOn(activity));
        assertTrue(AppHost.waitFor(() -> activity.getRootViewController() instanceof ZainetMagazineViewerController, 30000));
        assertFalse(popup.isShowing());
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void dialogProgressDownloaderOpensTheIssueWhenAScreenCallsIt() {
        MainActivity activity = AppHost.start();
        assertTrue(ZainetManager.getInstance().updateIssuesArchiveFromInet());

        // A refused download closes the dialog and tells of it once.
        new ZainetIssueProgressDownloaderSimple(activity.getRootViewController()).download(ZainetManager.getInstance().getIssueByIssueId("1003"));
        ProgressDialog failing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(() -> !failing.isShowing(), 20000));
        // A fixed wait on a condition that is never true gives a late second alert time to appear
        // before counting.
        AppHost.waitFor(() -> false, 1000);
        // ProgressDialog is itself an AlertDialog, so it is filtered out; exactly one other alert,
        // the error, may have been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)).count());

        new ZainetIssueProgressDownloaderSimple(activity.getRootViewController()).download(ZainetManager.getInstance().getIssueByIssueId("2002"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.waitFor(() -> activity.getRootViewController() instanceof ZainetMagazineViewerController, 30000));
        // Once the viewer is open the progress dialog has been dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anOutdatedCopyIsDownloadedAgainAndADownloadedIssueOpensTheViewer() throws Exception {
        EdicolaScreen edicola = subscriberEdicola();
        edicola.openBtn().performClick();
        assertTrue(edicola.waitForDownloaded("1003", 30000));

        // The copy on the device is of an older version than the list's.
        File info = new File(ZainetManager.getInstance().getIssuePath("1003"), ZainetIssue.INFOFILENAME);
        // Rewriting versione to 0 in the saved info file makes the local copy older than the
        // listed version.
        JSONObject json = new JSONObject(utils.getStringFromFile(info.getPath()));
        json.put("versione", "0");
        try (FileWriter w = new FileWriter(info)) {
            w.write(json.toString());
        }
        int downloads = AppHost.backend().received("download").size();
        edicola.openBtn().performClick();
        // With the copy outdated, the open button starts exactly one new download instead of
        // opening the viewer.
        assertTrue(AppHost.waitFor(() -> AppHost.backend().received("download").size() == downloads + 1, 10000));
        assertTrue(edicola.waitForDownloaded("1003", 30000));
        // After the new download the main controller is still root, so the download by itself does
        // not open the viewer.
        assertTrue(edicola.activity.getRootViewController() instanceof ZainetMainController);
        ZainetIssue issue = new ZainetIssue();
        issue.loadFromIssueId("1003");
        // The fresh copy carries version 1 from the server.
        assertEquals("1", issue.getVersione());

        // With a current copy, the open button goes straight to the viewer and sends no further
        // download request.
        edicola.openBtn().performClick();
        assertTrue(AppHost.waitFor(() -> edicola.activity.getRootViewController() instanceof ZainetMagazineViewerController, 20000));
        assertEquals(downloads + 1, AppHost.backend().received("download").size());
    }

    @Test
    public void aRefusedDownloadOrABrokenArchiveEndsInFailureAloneAndLeavesNoIssue() throws Exception {
        AppHost.start();
        List<String> events = new ArrayList<>();
        // The listener records only completion and failure events, in the order they arrive.
        ZainetManager.getInstance().addDownloadListener(new ZainetDownloaderService.ZainetDownloaderListener() {
            public void onDownloadProgress(String issueId, double percent) { }
            public void onFinalizingDownload(String issueId) { }
            public void onDownloadComplete(String issueId) { events.add("complete " + issueId); }
            public void onDownloadFailed(String issueId) { events.add("failed " + issueId); }
        });
        // Builds a zip with one 50000-byte entry and keeps only the first half, so the end of the
        // archive is missing and unpacking cannot succeed.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("edizione.json"));
            out.write(new byte[50000]);
        }
        byte[] broken = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
        try (LocalServer server = new LocalServer().answer("/broken.zip", 200, broken)) {
            ZainetIssue refused = new ZainetIssue();
            refused.issueId = "1003";
            refused.downloadUrl = AppHost.backend().url() + "download/1003";
            ZainetIssue brokenIssue = new ZainetIssue();
            brokenIssue.issueId = "1001";
            brokenIssue.downloadUrl = server.url("/broken.zip");
            ZainetManager.getInstance().downloadIssue(refused);
            // Both downloads are queued back to back; the expected list below needs their failures
            // in the same order.
            ZainetManager.getInstance().downloadIssue(brokenIssue);
            assertTrue(AppHost.waitFor(() -> events.size() >= 2, 20000));
            // A fixed wait, so that a late completion event would still be caught by the assertion
            // below.
            AppHost.waitFor(() -> false, 1000);
        }
        // Each download reports one failure and no completion.
        assertEquals(Arrays.asList("failed 1003", "failed 1001"), events);
        // The broken archive leaves no info file for issue 1001.
        assertFalse(new File(ZainetManager.getInstance().getIssuePath("1001"), ZainetIssue.INFOFILENAME).exists());
    }

    /** The Edicola tab of a subscriber to edition 3, on its first issue (1003). */
    private static EdicolaScreen subscriberEdicola() {
        EdicolaScreen edicola = new EdicolaScreen();
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        assertTrue(edicola.waitForLabel("Scarica", 20000));
        return edicola;
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // Masks the window's flags with FLAG_KEEP_SCREEN_ON; any nonzero result means the flag is
        // set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
