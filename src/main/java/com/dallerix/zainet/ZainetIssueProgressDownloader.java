/*
 * Runs an issue download behind a full-screen progress popup: it registers itself with
 * ZainetManager as a download listener, starts the download, shows the popup over the parent view
 * and keeps the screen on until dismissed. Each callback acts only for the issue it started,
 * updating the circle and percentage, showing a processing message when finalizing, and on
 * completion unregistering, closing the popup and opening the issue if its files are on disk. The
 * cancel button asks for confirmation, then cancels through the manager, unregisters and
 * dismisses.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.evsano.ViewController;

public class ZainetIssueProgressDownloader implements ZainetDownloaderService.ZainetDownloaderListener {
    private ViewController m_parentVC;
    PopupWindow m_progressDialog;
    private MagicProgressCircle m_progressView;
    private TextView m_progressLbl;
    private TextView m_stepLbl;
    private Button m_cancelBtn;
    /**
     * Set once the user confirms cancelling; a later failure report for the issue is then not
     * shown as an error.
     */
    boolean m_cancelled;
    private ZainetIssue m_issue;

    public ZainetIssueProgressDownloader(ViewController parentVC) {
        m_parentVC = parentVC;
    }

    /**
     * The listener is registered before the download starts so events for this issue are not
     * missed; any exception during setup is ignored.
     */
    public void download(ZainetIssue issue) {
        m_issue = issue;
        try {
            ZainetManager.getInstance().addDownloadListener(this);
            ZainetManager.getInstance().downloadIssue(issue);
            View v = App.getActivity().getLayoutInflater().inflate(R.layout.zainet_downloadprogress_dlg, null);
            m_stepLbl = (TextView) v.findViewById(R.id.stepLbl);
            m_progressView = (MagicProgressCircle) v.findViewById(R.id.progressView);
            m_cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
            m_progressView.setPercent(0);
            m_progressLbl = (TextView) v.findViewById(R.id.progressLbl);
            m_progressLbl.setText("0%");
            m_progressDialog = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            m_progressDialog = new PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            m_progressDialog.showAtLocation(m_parentVC.getView(), Gravity.CENTER, 0, 0);
            // The step label stays hidden until onFinalizingDownload fills and shows it.
            m_stepLbl.setVisibility(View.INVISIBLE);
            m_cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelBtnClick();
                }
            });
            // Screen is kept on for the download; dismiss clears the flag again.
            App.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Asks before cancelling: on Sì the download is cancelled, this listener is removed from the
     * manager and the popup closed; No leaves everything running.
     */
    private void cancelBtnClick() {
        new AlertDialog.Builder(App.getContext())
                .setTitle("Annulla download")
                .setMessage("Vuoi veramente annullare il download?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_cancelled = true;
                        ZainetManager.getInstance().cancelDownloadIssue(m_issue);
                        ZainetManager.getInstance().removeDownloadListener(ZainetIssueProgressDownloader.this);
                        dismiss();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Builds an issue holding only the id and download URL of the list item and downloads it;
     * callbacks match on that id.
     */
    public void download(ZainetNumeroItem nuovoItem) {
        m_issue = new ZainetIssue();
        m_issue.issueId = nuovoItem.issueId;
        m_issue.downloadUrl = nuovoItem.downloadUrl;
        download(m_issue);
    }

    public void dismiss() {
        App.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_progressDialog.dismiss();
    }

    @Override
    public void onDownloadProgress(String issueId, double percent) {
        try {
            if (issueId.equals(m_issue.issueId)) {
                m_progressView.setSmoothPercent((float) percent);
                // percent is treated as a fraction and the label truncates, so 0.4567 shows 45%.
                m_progressLbl.setText(((int) (percent * 100)) + "%");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinalizingDownload(String issueId) {
        if (issueId.equals(m_issue.issueId)) {
            m_progressView.setPercent(1);
            m_progressLbl.setText("100%");
            m_stepLbl.setText("elaborazione in corso...");
            m_stepLbl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownloadComplete(String issueId) {
        try {
            if (issueId.equals(m_issue.issueId)) {
                ZainetManager.getInstance().removeDownloadListener(this);
                this.dismiss();
                if (m_issue.isAvailable(m_issue.issueId)) {
                    ZainetManager.getInstance().openIssue(m_issue.issueId, m_parentVC);
                }
                else
                    App.showErrorMsg("Errore durante il download");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFailed(String issueId) {
        if (issueId.equals(m_issue.issueId) && !m_cancelled) {
            ZainetManager.getInstance().removeDownloadListener(this);
            this.dismiss();
            App.showErrorMsg("Errore durante il download");
        }
    }
}
