/*
 * Bound service that downloads issue archives one at a time from a shared queue and reports
 * progress to registered listeners. download adds an item and wakes a single worker thread. The
 * worker takes the queue head, POSTs device and user fields to its URL and streams the reply into
 * a cache zip. It then replaces the issue folder with the unzipped contents and builds page
 * thumbnails. Removing an item from the queue is the cancel signal, which the worker checks after
 * each chunk and each page. Listener callbacks and the optional periodic archive refresh are
 * posted through m_handler, so they run on the thread that built the service.
 */
package com.dallerix.zainet;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.evsano.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ZainetDownloaderService extends Service {


    /**
     * Refreshes the issue archive, then reposts itself, so once posted it repeats every 30 minutes
     * for as long as m_handler's looper runs. It reads m_handler only when run, after construction
     * has set it.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            ZainetManager.getInstance().updateIssuesArchiveFromInet();
            m_handler.postDelayed(this, 1000*60*30); //ogni 30 min
        }
    };

    /**
     * Queue entry for one issue. The worker updates percentDownloaded in place, so callers holding
     * the object from getDownloadInfo see live progress.
     */
    public class ZainetDownloadInfo
    {
        public String issueId;
        public String downloadUrl;
        /**
         * Fraction of the body received so far, computed as bytes read over the content length:
         * 256000 of 1024000 bytes gives 0.25.
         */
        public double percentDownloaded;

        public ZainetDownloadInfo(String aIssueId, String aDownloadUrl)
        {
            issueId = aIssueId;
            downloadUrl = aDownloadUrl;
        }
    }



    /**
     * Callbacks arrive on m_handler's thread. A normal run sends onDownloadProgress during
     * transfer, then onFinalizingDownload, then a second onDownloadProgress series starting at 0
     * during thumbnail creation, then onDownloadComplete. A failure sends onDownloadFailed instead
     * of completion, and a cancel sends neither end callback.
     */
    public interface ZainetDownloaderListener
    {
        public void onDownloadProgress(String issueId, double percent);
        public void onFinalizingDownload(String issueId);
        public void onDownloadComplete(String issueId);
        public void onDownloadFailed(String issueId);
    }

    public class ZainetDownloaderBinder extends Binder {
        /**
         * Package-private, so only callers in this package can reach the service object through
         * the binder returned by onBind.
         */
        ZainetDownloaderService getService() {
            // Return this instance so clients can call public methods
            return ZainetDownloaderService.this;
        }
    }
    private final IBinder mBinder = new ZainetDownloaderService.ZainetDownloaderBinder();

    /**
     * Shared between caller threads and the worker. Membership here decides whether the worker
     * keeps going, so removing an entry cancels it.
     */
    private Vector<ZainetDownloadInfo> m_queue = new Vector<ZainetDownloadInfo>();


    /**
     * Copy-on-write, so the handler-thread iteration in posted callbacks does not conflict with
     * add or remove calls made from other threads.
     */
    private List<ZainetDownloaderListener> m_listeners = new CopyOnWriteArrayList<ZainetDownloaderListener>();
    private Handler m_handler = new Handler();

    public ZainetDownloaderService()
    {
        super();
        // A Handler built with no arguments binds to the constructing thread's looper, and that
        // thread runs every posted callback.
        m_handler = new Handler();
        if (AppCustomization.getInstance().backgroundUpdates())
        {
            // Posting without delay runs the first refresh as soon as the looper gets to it, not
            // after 30 minutes.
            m_handler.post(updateRunnable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //Aggiunge issue alla coda di download
    public void download(String aIssueId, String downloadUrl) {
        // An id already queued is not added again, even with a different URL. processQueue still
        // runs, so a stopped worker is restarted.
        if (!isInQueue(aIssueId))
            m_queue.add(new ZainetDownloadInfo(aIssueId, downloadUrl));
        processQueue();
    }

    //Controlla se l'issue con id issueId è in coda di download
    public boolean isInQueue(String issueId) {
        // Stored ids must be non-null. A null argument matches no entry.
        for (ZainetDownloadInfo info : m_queue) {
            if (info.issueId.equals(issueId)) {
                return true;
            }
        }
        return false;
    }

    public void cancelDownload(String issueId) {
        // Removes only the first entry with this id. A running worker notices at its next chunk or
        // page check and stops without a completion callback.
        for (ZainetDownloadInfo info : m_queue) {
            try {
                if (info.issueId.equals(issueId)) {
                    m_queue.remove(info);
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the live queue entry, or null once the item has finished, been cancelled or was
     * never queued.
     */
    public ZainetDownloadInfo getDownloadInfo(String issueId) {
        for (ZainetDownloadInfo info : m_queue) {
            if (info.issueId.equals(issueId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Joins pairs as URL-encoded name=value, separated by &: userid 7 and username "a b" give
     * userid=7&username=a+b. An empty list gives an empty string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Guarded by the service's monitor: processQueue is synchronized, and the worker clears this
     * field inside a block on the same object.
     */
    private Thread m_worker;


    /**
     * Starts a worker only when none is alive. A running worker picks up later additions because
     * it loops until the queue is empty; one added as it stops is picked up by the next worker.
     */
    private synchronized void processQueue()
    {
        if (m_worker == null || !m_worker.isAlive()) {
            m_worker = new Thread()
            {
                public void run(){
                    // Loops until the queue is empty, so items added while it runs are handled by
                    // the same thread.
                    while (m_queue.size() > 0)
                    {

                        //ottieni l'item da processare
                        ZainetDownloadInfo head;
                        // Reading under the queue's lock avoids an index error if the last item is
                        // removed between the size check and get.
                        synchronized (m_queue) { head = m_queue.isEmpty() ? null : m_queue.get(0); }
                        if (head == null) break;
                        // Final copy for the posted Runnables below, which capture it.
                        final ZainetDownloadInfo itemToDownload = head;

                        //scarica
                        String issuePath = ZainetManager.getInstance().getIssuePath(itemToDownload.issueId, true);

                        // Every item writes the same cache file. A single worker handles items in
                        // turn, so writes never overlap, and FileOutputStream truncates the file
                        // for each new item.
                        String zipFilePath = utils.appendPath(getExternalCacheDir().getAbsolutePath(),"edizione.zip");

                        boolean cancelled = false;
                        boolean failed = false;

                        try {

                            URL url = new URL(itemToDownload.downloadUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoOutput(true);

                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                            // Any error while gathering fields is swallowed. Pairs added before
                            // the error are still sent, and the download goes on.
                            try {

                                Map<String,String> params = new HashMap<String,String>();

                                ZainetManager.addDeviceInfo(params);

                                if (ZainetUser.getInstance().isLoggedIn()) {
                                    params.put("userid", ZainetUser.getInstance().getUserid());
                                    params.put("username", ZainetUser.getInstance().getUsername());
                                }

                                for (String key : params.keySet())
                                {
                                    String value = params.get(key);
                                    nvps.add(new BasicNameValuePair(key, value));
                                }

                            } catch (Exception e) {
                            }

                            // The body is written only when there are fields; the request method
                            // stays POST either way.
                            if (!nvps.isEmpty())
                            {
                                OutputStream os = urlConnection.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                                writer.write(getQuery(nvps));
                                writer.flush();
                                writer.close();
                                os.close();
                            }

                            // For HTTP error statuses this throws, which sends the item down the
                            // failure path.
                            InputStream is = urlConnection.getInputStream();
                            FileOutputStream fos = new FileOutputStream(zipFilePath);
                            try {
                                int len;
                                int max = urlConnection.getContentLength();
                                long totLen = 0;
                                byte[] buffer = new byte[1024*100];
                                long lastUpdate = 0;
                                while ((len = is.read(buffer)) != -1) {
                                    totLen += len;
                                    fos.write(buffer, 0, len);
                                    // Checked after each block is written. A cancelled item leaves
                                    // the loop with a partial zip, skips unpacking and gets no
                                    // completion.
                                    if (!m_queue.contains(itemToDownload)) {
                                        cancelled = true;
                                        break;
                                    }
                                    final double progress = (double) totLen / (double) max;
                                    itemToDownload.percentDownloaded = progress;
                                    // Posts at most one progress update per second; the first
                                    // block always posts because lastUpdate starts at 0.
                                    // percentDownloaded is still updated on every block.
                                    if ((new Date().getTime() - lastUpdate) > 1000) {
                                        lastUpdate = new Date().getTime();
                                        m_handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ZainetDownloaderListener l : m_listeners) {
                                                    try {
                                                        l.onDownloadProgress(itemToDownload.issueId, progress);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                                is.close();
                            }

                            if (!cancelled)
                            {
                                try
                                {
                                    m_handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (ZainetDownloaderListener l : m_listeners) {
                                                try {
                                                    l.onFinalizingDownload(itemToDownload.issueId);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });

                                    // Clears the old issue folder first, so files from an earlier
                                    // copy do not mix with the new one.
                                    utils.rmdir(new File(issuePath));

                                    utils.unzip(zipFilePath, issuePath);

                                    ZainetIssue issue = new ZainetIssue();
                                    // If the issue does not load, thumbnails are skipped but the
                                    // item still completes.
                                    if (issue.loadFromIssueId(itemToDownload.issueId))
                                    {
                                        for (int pagina=0;pagina<issue.pagine.size();pagina++)
                                        {
                                            issue.createAllThumbnailsForPage(pagina);
                                            // Thumbnail progress restarts from 0 and counts pages
                                            // finished before this one: with 10 pages it sends
                                            // 0.0, 0.1 and so on up to 0.9.
                                            float progress = (float)pagina/(float)issue.pagine.size();
                                            m_handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (ZainetDownloaderListener l : m_listeners) {
                                                        try {
                                                            l.onDownloadProgress(itemToDownload.issueId, progress);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            });
                                            // Checked after each page. A cancel here stops
                                            // thumbnail work, and the folder is removed just
                                            // below.
                                            if (!m_queue.contains(itemToDownload)) {
                                                cancelled = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (cancelled)
                                        utils.rmdir(new File(issuePath));
                                }
                                catch (IOException ioException)
                                {
                                    // Unpacking errors remove the partial issue and fail the item.
                                    utils.rmdir(new File(issuePath));
                                    throw ioException;
                                }

                            }

                            (new File(zipFilePath)).delete();
                        }
                        catch (Exception e)
                        {
                            // Connection, HTTP, file or unpacking errors post onDownloadFailed for
                            // this item, and no completion follows.
                            e.printStackTrace();
                            // Marks the item so that no completion follows the failure callback.
                            failed = true;
                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (ZainetDownloaderListener l : m_listeners) {
                                        try {
                                            l.onDownloadFailed(itemToDownload.issueId);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });

                        }

                        // Removes the finished item, unless a cancel has already removed it.
                        if (m_queue.contains(itemToDownload)) {
                            m_queue.remove(itemToDownload);
                        }
                        // Cancelled and failed items get no completion callback.
                        if (!cancelled && !failed)
                        {
                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (ZainetDownloaderListener l : m_listeners) {
                                        try {
                                            l.onDownloadComplete(itemToDownload.issueId);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }

                    }
                    // Clearing m_worker and rechecking the queue under the same lock as
                    // processQueue covers a download call made while this thread was still alive.
                    // That call saw a live worker and started nothing, so the recheck starts a new
                    // worker here.
                    synchronized (ZainetDownloaderService.this) {
                        m_worker = null;
                        if (m_queue.size() > 0) processQueue();
                    }
                }
            };
            m_worker.start();
        }
    }

    public void addListener(ZainetDownloaderListener aListener)
    {
        // Duplicates are kept, so a listener added twice is called twice per event, and
        // removeListener drops one occurrence.
        m_listeners.add(aListener);
    }

    public void removeListener(ZainetDownloaderListener aListener)
    {
        m_listeners.remove(aListener);
    }

}
