/*
 * Shows a horizontal progress dialog while one issue downloads, then opens that issue when it
 * finishes. download registers this object as a download listener on the ZainetManager singleton,
 * starts the download, and only then builds and shows the dialog. Each callback compares the
 * reported id with the stored m_issue, so events for other issues are ignored. On completion or
 * failure the object unregisters itself and dismisses the dialog. Completion opens the issue only
 * if isAvailable reports it, and otherwise shows an error message.
 */
package com.dallerix.zainet;

import android.app.ProgressDialog;

import com.evsano.ViewController;

public class ZainetIssueProgressDownloaderSimple implements ZainetDownloaderService.ZainetDownloaderListener
{
    private ViewController m_parentVC;
    private ZainetIssue m_issue;

    public ZainetIssueProgressDownloaderSimple(ViewController parentVC)
    {
        m_parentVC = parentVC;

    }

    /**
     * Created in download and then used by every callback; it stays unset until the download call
     * has returned.
     */
    ProgressDialog m_progressDialog;

    public void download(ZainetIssue issue)
    {
        m_issue = issue;
        try
        {
            ZainetManager.getInstance().addDownloadListener(this);
            ZainetManager.getInstance().downloadIssue(issue);

            // The dialog is built after downloadIssue, so a progress event delivered before this
            // point finds no dialog; onDownloadProgress catches the resulting exception.
            m_progressDialog = new ProgressDialog(m_parentVC.getActivity());

            m_progressDialog.setMessage("Download in corso...");
            m_progressDialog.setIndeterminate(false);
            m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 100 matches the progress * 100 scaling in onDownloadProgress.
            m_progressDialog.setMax(100);
            m_progressDialog.show();
        }
        catch (Exception e) { }

    }


    /**
     * Builds a bare ZainetIssue that holds only the item's id and download URL, then takes the
     * same path as download(ZainetIssue).
     */
    public void download(final ZainetNumeroItem item)
    {
        m_issue = new ZainetIssue();
        m_issue.issueId = item.issueId;
        m_issue.downloadUrl = item.downloadUrl;

        download(m_issue);

    }





    @Override
    public void onDownloadProgress(String issueId, double progress)
    {

        try
        {
            if (issueId.equals(m_issue.issueId))
            {
                // Progress is treated as a fraction and scaled to the 0..100 range; for example
                // 0.375 becomes 37.5, which the cast truncates to 37.
                m_progressDialog.setProgress((int) (progress * 100));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onFinalizingDownload(final String issueId)
    {
    }

    @Override
    public void onDownloadComplete(String issueId)
    {
        try
        {
            if (issueId.equals(m_issue.issueId))
            {
                // Unregistering first means later events for this id no longer reach this object.
                ZainetManager.getInstance().removeDownloadListener(this);
                m_progressDialog.dismiss();
                // The issue is opened only when isAvailable returns true for its id; any other
                // outcome shows the error message.
                if (m_issue.isAvailable(m_issue.issueId))
                {
                    ZainetManager.getInstance().openIssue(m_issue.issueId, m_parentVC);
                }
                else
                {
                    App.showErrorMsg("Errore durante il download");
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public void onDownloadFailed(String issueId)
    {
        if (issueId.equals(m_issue.issueId))
        {
            ZainetManager.getInstance().removeDownloadListener(this);
            m_progressDialog.dismiss();
            App.showErrorMsg("Errore durante il download");
        }
    }
}
