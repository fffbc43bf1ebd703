/*
 * Shows a video from a URL inside a view controller with the navigation bar hidden. The
 * constructor inflates the layout, hides the loader and starts LoadVideoTask. The task parses the
 * URL off the UI thread and publishes it, and onProgressUpdate, running on the UI thread, attaches
 * a MediaController and starts playback once the player is prepared. viewDidAppear saves the
 * current orientation and switches to sensor orientation; viewDidUnload stops playback and
 * restores the saved value.
 */
package com.dallerix.zainet;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evsano.MandraActivity;
import com.evsano.ViewController;

public class ZainetVideoPlayerController extends ViewController {

    private MediaController m_mediaController;
    private VideoView m_videoView;
    private int m_oldOrientation;
    private ProgressBar m_loader;

    public ZainetVideoPlayerController(MandraActivity activity, String url) {
        super(activity);

        // Nasconde la navigation bar
        setHidesNavigationBar(true);

        inflate(R.layout.zainet_videoplayer, m_view);

        m_videoView = (VideoView)m_view.findViewById(R.id.videoView);

        m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
        m_loader.setVisibility(View.INVISIBLE);

        new LoadVideoTask().execute(url);

    }


    /**
     * Uri is the progress type only so the parsed address can be passed to the UI thread through
     * publishProgress; doInBackground has no result.
     */
    public class LoadVideoTask extends AsyncTask<String, Uri, Void> {

        Integer track = 0;

        @Override
        protected void onPreExecute()
        {
            m_loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Uri... params)
        {
            try {
                // Built here because progress updates run on the UI thread, where views and their
                // controllers must be created.
                m_mediaController = new MediaController(m_activity);
                m_videoView.setMediaController(m_mediaController);
                // Keeps the playback controls on screen for 10000 ms, ten seconds.
                m_mediaController.show(10000);
                m_videoView.setVideoURI(params[0]);
                m_videoView.requestFocus();
                // The loader stays visible while the video buffers; it is hidden, and playback
                // started, only when the player reports it is prepared.
                m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        m_loader.setVisibility(View.INVISIBLE);
                        m_videoView.start();
                    }
                });

            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            } catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try {
                // Parsing does no network work; the video is actually opened by the VideoView
                // after setVideoURI on the UI thread.
                publishProgress(Uri.parse(params[0]));
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

    }

    public void viewDidAppear() {
        super.viewDidAppear();

        // Orientamento guidato dal sensore; quello precedente viene ripristinato all'uscita
        m_oldOrientation = m_activity.getRequestedOrientation();
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    }

    public void viewDidUnload() {
        // Playback is stopped only when the view reports it is playing; a video still preparing is
        // not stopped here.
        if (m_videoView.isPlaying()) {
            m_videoView.stopPlayback();
        }

        // Restore the orientation
        m_activity.setRequestedOrientation(m_oldOrientation);

        System.gc();

        super.viewDidUnload();
    }

}
