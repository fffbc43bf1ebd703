/*
 * Extends the shared web browser controller so PDF links are saved to the public Downloads folder
 * and passed to an external viewer. The download listener reacts only to the MIME type
 * application/pdf; it starts downloadAndOpenPDF and closes the modal controller, and ignores other
 * types. The download runs in a SimpleAsyncTask with a progress dialog shown before and dismissed
 * after, then either removes the file and shows an error or opens it with an ACTION_VIEW intent.
 */
package com.dallerix.zainet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.WebBrowserController;
import com.evsano.utils;

import java.io.File;

public class ZainetWebBrowserController extends WebBrowserController {


    public ZainetWebBrowserController(final MandraActivity activity) {
        super(activity);

        m_webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloadda il file
                if (mimetype.equalsIgnoreCase("application/pdf")) {
                    // The modal controller is dismissed as soon as the task starts; the download
                    // continues and later uses m_activity for its dialog and the viewer.
                    downloadAndOpenPDF(url);
                    activity.dismissModalViewController();
                }
            }
        });
    }

    /**
     * The target path is the URL's basename with its extension changed to .pdf, placed in the
     * Downloads directory, so two URLs with the same basename write to the same file.
     */
    public void downloadAndOpenPDF(final String url) {
        String filename = utils.basename(url);
        filename = utils.changeFileExtension(filename, ".pdf");
        filename = utils.appendPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), filename);

        final String fullFilename = filename;
        new SimpleAsyncTask() {

            public ProgressDialog dlg;
            boolean downloaded;

            @Override
            protected void onPreExecute() {
                dlg = new ProgressDialog(m_activity);
                dlg.setMessage("Apertura del pdf in corso...");
                dlg.show();
            }

            @Override
            public void doInBackground() {
                // Runs off the main thread; the flag is read later in doInMainThread to choose
                // between the error and the viewer.
                downloaded = utils.downloadToFile(url, fullFilename);
            }

            @Override
            public void doInMainThread() {
                // The dialog is dismissed first, whatever the download outcome.
                dlg.dismiss();
                dlg = null;

                if (!downloaded) {
                    (new File(fullFilename)).delete();
                    // The file is deleted before the error is shown, so a partial download does
                    // not remain in Downloads.
                    showErrorMsg("Impossibile visualizzare il file pdf, controllare che la connessione ad internet sia attiva");
                }
                else {
                    (new File(fullFilename)).deleteOnExit();

                    // Open the PDF
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The saved file is marked for deletion when the process exits, and the viewer
                    // receives it as a file Uri.
                    intent.setDataAndType(Uri.fromFile(new File(fullFilename)), "application/pdf");
                    // With FLAG_ACTIVITY_NO_HISTORY the viewer activity is not kept in the back
                    // stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        // An exception from startActivity, such as when no installed app handles
                        // application/pdf, is reported with a message instead of failing.
                        m_activity.startActivity(intent);
                    } catch (Exception ex) {
                        showErrorMsg("Nessuna applicazione installata per visualizzare i file PDF, installa Acrobat Reader da Play Store");
                    }
                }
            }
        }.execute();
    }

}
