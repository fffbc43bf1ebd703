package com.dallerix.zainet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ContributiTest {

    @Test
    public void contributiTabRecordsAVideoAndUploadsIt() throws Exception {
        MainActivity activity = AppHost.start();
        TabHost tabHost = AppHost.tabHost(activity);
        // Before login there is no spec tagged 4.
        assertNull(shadowOf(tabHost).getSpecByTag("4"));

        YouJeansController tab = loginAndOpenTab(tabHost);
        assertEquals("Contributi", shadowOf(shadowOf(tabHost).getSpecByTag("4")).getIndicatorLabel());
        View invia = tab.getView().findViewById(R.id.inviaBtn);
        // A bare ACTION_DOWN, not a click, is sent: pressing alone should tint the button, which
        // the non-null colour filter shows.
        invia.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(((ImageButton) invia).getColorFilter());

        // Registering PhoneProviders under the media authority gives the media-store call made for
        // the camera output file an answer.
        Robolectric.setupContentProvider(PhoneProviders.class, MediaStore.AUTHORITY);

        // Without the camera permissions the app asks for them, then opens the camera.
        tab.getView().findViewById(R.id.fotografaBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(List.of(perms), List.of(asked.requestedPermissions));
        // Permissions are granted on the application shadow before the result callback, so any
        // check the app makes after the callback finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(asked.requestCode, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
        // A cancelled photo leaves the tab on the actions screen with nothing offered for sending.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(tab.getCurrentViewController() instanceof LinkeditActionsController);

        // A recorded video is offered for sending, then uploaded with its title and comment.
        tab.getView().findViewById(R.id.riprendiBtn).performClick();
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File video = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] bytes = "video".getBytes(StandardCharsets.UTF_8);
        // The bytes written to the output file are the ones the upload is later checked against.
        Files.write(video.toPath(), bytes);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi inviare subito questo file alla redazione?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(0);
        View upload = tab.getCurrentViewController().getView();
        // The title field starts with the captured file's name.
        assertEquals(video.getName(), text(upload, R.id.titoloEdt));
        ((TextView) upload.findViewById(R.id.commentoEdt)).setText("In gita");
        int before = AppHost.backend().uploads().size();
        upload.findViewById(R.id.inviaBtn).performClick();
        // After a successful upload the tab returns to the actions screen.
        assertTrue(AppHost.waitFor(() -> tab.getCurrentViewController() instanceof LinkeditActionsController, 10000));

        BackendStandIn.Request sent = AppHost.backend().uploads().get(before);
        assertEquals(video.getName(), sent.get("titolo"));
        assertEquals("In gita", sent.get("testo"));
        assertEquals("mario.rossi", sent.get("username"));
        assertArrayEquals(bytes, sent.file);
        assertEquals("File inviato con successo", ShadowToast.getTextOfLatestToast());

        // Logging out (from the Edicola tab's menu) takes the tab away.
        tabHost.setCurrentTab(0);
        // Logging out through the user singleton is enough to remove the tab from the main
        // controller.
        ZainetUser.getInstance().logout();
        assertFalse(((ZainetMainController) activity.getRootViewController()).hasTab(tab));
    }

    @Test
    public void recordedAudioBecomesAnUpload() throws Exception {
        MainActivity activity = AppHost.start();
        YouJeansController tab = loginAndOpenTab(AppHost.tabHost(activity));

        tab.getView().findViewById(R.id.registraBtn).performClick();
        ShadowActivity.IntentForResult recorder = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SoundRecorder.class.getName(), recorder.intent.getComponent().getClassName());
        // The recorder is the app's own activity, started with the request code the actions
        // controller defines.
        assertEquals(LinkeditActionsController.RECORD_AUDIO_ACTIVITY_REQUEST_CODE, recorder.requestCode);
        File audio = File.createTempFile("registrazione", ".amr");
        // The recorder's result carries the file Uri of an empty temporary .amr file as its data.
        shadowOf(activity).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));

        // Accepting the send prompt opens the upload screen with the audio file's name as the
        // title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(0);
        assertTrue(tab.getCurrentViewController() instanceof LinkeditUploadFileController);
        assertEquals(audio.getName(), text(tab.getCurrentViewController().getView(), R.id.titoloEdt));
    }

    @Test
    public void pickedFileNeedsATitleAndItsUploadCanBeCancelled() throws Exception {
        MainActivity activity = AppHost.start();
        YouJeansController tab = loginAndOpenTab(AppHost.tabHost(activity));
        // The same provider class is registered a second time, under the picked file's authority;
        // there its query reports the name intervista.mp3 and a size of 4.
        Robolectric.setupContentProvider(PhoneProviders.class, "zainet.test.picked");
        Uri picked = Uri.parse("content://zainet.test.picked/audio/7");
        HeldStream content = new HeldStream();
        // Reads of the picked Uri are served by HeldStream, so the upload blocks on its first read
        // until the test releases it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, content);

        // A file picked from the "invia" popup goes straight to the upload screen.
        tab.getView().findViewById(R.id.inviaBtn).performClick();
        // The audio button in the invia popup starts a chooser, whose result here is the picked
        // Uri.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.audioBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        LinkeditUploadFileController upload = (LinkeditUploadFileController) tab.getCurrentViewController();
        View screen = upload.getView();
        // The title comes from the display-name column of the provider's query.
        assertEquals("intervista.mp3", text(screen, R.id.titoloEdt));

        int requests = AppHost.backend().received("uploadarticle").size();
        ((TextView) screen.findViewById(R.id.titoloEdt)).setText("  ");
        screen.findViewById(R.id.inviaBtn).performClick();
        assertEquals("Scrivi il titolo di questo contributo",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Cancelling the progress dialog while the file is being sent stops the upload.
        ((TextView) screen.findViewById(R.id.titoloEdt)).setText("Intervista");
        screen.findViewById(R.id.inviaBtn).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Waiting until reading has started makes the cancel below land in the middle of the
        // transfer.
        assertTrue(AppHost.waitFor(() -> content.reading.getCount() == 0, 10000));
        progress.cancel();
        AppHost.run(0);
        // The stream is released only after the cancel, so the upload cannot finish first; the
        // wait then needs a newer alert than the progress dialog.
        content.release.countDown();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 10000));
        // No uploadarticle request was recorded, so the cancelled upload never reached the
        // backend.
        assertEquals(requests, AppHost.backend().received("uploadarticle").size());

        // Annulla leaves the upload screen.
        screen.findViewById(R.id.cancelBtn).performClick();
        assertTrue(tab.getCurrentViewController() instanceof LinkeditActionsController);
    }

    private static YouJeansController loginAndOpenTab(TabHost tabHost) {
        // Login must succeed before tab 4 exists; the tab's controller is then read from a field
        // of the customization singleton.
        assertTrue(ZainetUser.getInstance().login("mario.rossi", "zainet2024"));
        AppHost.run(0);
        tabHost.setCurrentTab(4);
        return AppCustomization.getInstance().m_youjeansVC;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The picked file's content: it gives its bytes only once the test releases it. */
    private static class HeldStream extends InputStream {
        /**
         * Counted down on the first read, telling the test that the upload has begun.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Counted down by the test to let reading go on.
         */
        final CountDownLatch release = new CountDownLatch(1);
        private int sent;

        @Override
        public int read() throws IOException {
            // Every call counts down and awaits, but once release is at zero await returns at
            // once, so only the calls before release block.
            reading.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Returns 'a' while sent goes 0 to 3 and -1 when it reaches 4, giving four bytes, the
            // size the provider's query reports.
            return sent++ < 4 ? 'a' : -1;
        }
    }

    /**
     * Stands for the phone's content providers: the media provider, which Android asks to scan a
     * file:// camera output (apps targeting API < 30; here it hands the file's own Uri back), and
     * the one that answers for a picked file.
     */
    public static class PhoneProviders extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever method is called, arg is taken as a file path and handed back as a file Uri
            // under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as MPEG audio, whatever it names.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row over the requested columns: SIZE gets 4L and every other column the
            // name string, so a projection of DISPLAY_NAME and SIZE gives the row (intervista.mp3,
            // 4).
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(OpenableColumns.SIZE) ? 4L : "intervista.mp3";
            c.addRow(row);
            return c;
        }

        /**
         * Insert, delete and update change nothing and report nothing done.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
