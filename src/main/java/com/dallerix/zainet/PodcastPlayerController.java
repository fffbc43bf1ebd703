/*
 * Shows a PodcastItem's title, a 200 dp image and a Play button, and plays its audio with a
 * MediaPlayer. setPodcastItem must run before the first tap, because onClick reads the item's
 * audio URL. The first tap creates the player and prepares it asynchronously. onPrepared starts
 * playback, and later taps switch between pause and play. viewDidUnload releases the player.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.utils;

/**
 * Plays a page's audio overlay, with its title and image.
 */
public class PodcastPlayerController extends ViewController implements View.OnClickListener, MediaPlayer.OnPreparedListener {

    private PodcastItem m_podcastItem;
    private MediaPlayer m_player;
    private boolean m_prepared;
    private TextView m_titleView;
    private ImageView m_imageView;
    private Button m_playBtn;

    public PodcastPlayerController(MandraActivity activity) {
        super(activity);
        m_view.setGravity(Gravity.CENTER_HORIZONTAL);
        m_titleView = new TextView(activity);
        m_titleView.setTextSize(20);
        m_titleView.setGravity(Gravity.CENTER);
        m_imageView = new ImageView(activity);
        m_imageView.setImageResource(R.drawable.default_songimage);
        m_playBtn = new Button(activity);
        m_playBtn.setText("Play");
        m_playBtn.setOnClickListener(this);
        m_view.addView(m_titleView);
        m_view.addView(m_imageView, new LinearLayout.LayoutParams(dips2px(200), dips2px(200)));
        m_view.addView(m_playBtn);
    }

    public void setPodcastItem(final PodcastItem podcastItem) {
        m_podcastItem = podcastItem;
        m_titleView.setText(utils.emptyOrString(podcastItem.titolo));
        // The image downloads off the main thread only when a URL is given; otherwise the default
        // song image stays.
        if (utils.isNotBlank(podcastItem.imgUrl)) {
            new SimpleAsyncTask() {
                Bitmap m_bitmap;

                @Override
                public void doInBackground() {
                    m_bitmap = utils.getBitmapFromUrl(podcastItem.imgUrl);
                }

                @Override
                public void doInMainThread() {
                    // A failed download leaves a null bitmap, so the current image is kept.
                    if (m_bitmap != null) m_imageView.setImageBitmap(m_bitmap);
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        // While the player exists but is still preparing, a tap matches no branch and is ignored.
        if (m_player == null) {
            try {
                m_player = new MediaPlayer();
                m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_player.setOnPreparedListener(this);
                m_player.setDataSource(m_podcastItem.audioUrl);
                m_player.prepareAsync();
                m_playBtn.setText("Caricamento...");
            } catch (Exception ex) {
                // Clearing the player lets the next tap try again from the start.
                m_player = null;
                showErrorMsg("Impossibile riprodurre l'audio");
            }
        } else if (m_prepared && m_player.isPlaying()) {
            m_player.pause();
            m_playBtn.setText("Play");
        } else if (m_prepared) {
            m_player.start();
            m_playBtn.setText("Pausa");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before starting so that later taps reach the pause and play branches.
        m_prepared = true;
        mp.start();
        m_playBtn.setText("Pausa");
    }

    @Override
    public void viewDidUnload() {
        if (m_player != null) {
            // Frees the player's resources when the view goes away, ending any playback.
            m_player.release();
            m_player = null;
        }
        super.viewDidUnload();
    }
}
