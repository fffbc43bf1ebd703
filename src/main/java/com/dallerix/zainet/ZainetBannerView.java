/*
 * Image button that rotates banners: each update asks ZainetManager for a banner matching its
 * params, given the one shown now, downloads its image, then shows or hides itself and schedules
 * the next update. Updates run through one Handler posting updateRunnable, which is removed before
 * every repost so at most one stays queued, and polling pauses while detached. Tapping opens the
 * current banner's link.
 */
package com.dallerix.zainet;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evsano.SimpleAsyncTask;
import com.evsano.utils;

public class ZainetBannerView extends ImageButton {

    private Handler m_handler;
    /**
     * Delay in ms before the next update when there is no banner or it has no durata.
     */
    private final int DEFAULT_DURATA = 10 * 1000;
    private ZainetBanner m_currBanner;
    private ZainetBannerParams m_bannerParams;

    public ZainetBannerView(Context context) {
        super(context);
        m_handler = new Handler();
        init();
    }

    public ZainetBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_handler = new Handler();
        init();
    }

    public ZainetBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_handler = new Handler();
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZainetBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        m_handler = new Handler();
        init();
    }

    private void init() {

        // New views ask for APP_HOME banners until setBannerType changes it.
        m_bannerParams = new ZainetBannerParams();
        m_bannerParams.tipo = ZainetBanner.APP_HOME;

        setScaleType(ScaleType.FIT_XY);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_currBanner != null) {
                    ZainetManager.getInstance().openLink(m_currBanner);
                }
            }
        });

        // First update one second after construction; onAttachedToWindow drops and reposts it so
        // it is not queued twice.
        m_handler.postDelayed(updateRunnable, 1000);
    }

    // Polling stops while the view is out of a window, and starts again when it is back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_handler.removeCallbacks(updateRunnable);
        m_handler.postDelayed(updateRunnable, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        m_handler.removeCallbacks(updateRunnable);
        super.onDetachedFromWindow();
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run()
        {
            update();
        }
    };

    /**
     * The lookup and image download run in doInBackground; the view is changed only in
     * doInMainThread.
     */
    public void update() {

        new SimpleAsyncTask(){

            ZainetBanner banner;

            @Override
            public void doInBackground() {

                // Passes the banner shown now together with the params, which the setters below
                // change for later updates.
                banner = ZainetManager.getInstance().getBanner(m_bannerParams, m_currBanner);

                // No image is fetched for a blank URL; a null banner skips this and leads to the
                // view being hidden.
                if (banner != null && utils.isNotBlank(banner.imageUrl)) {
                    banner.image = utils.getBitmapFromUrl(banner.imageUrl);
                }
            }

            @Override
            public void doInMainThread() {

                // A null result clears the current banner too, so taps do nothing while the view
                // is hidden.
                m_currBanner = banner;

                if (banner != null) {
                    if (banner.stretch)
                        setScaleType(ScaleType.FIT_XY);
                    else
                        setScaleType(ScaleType.FIT_CENTER);
                    setImageBitmap(banner.image);
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }

                int durata = DEFAULT_DURATA;

                // durata is in seconds, e.g. 5 becomes 5000 ms.
                if (banner != null && banner.durata != null)
                    durata = banner.durata * 1000;

                // schedule the next banner rotation, while the view is in a window
                m_handler.removeCallbacks(updateRunnable);
                if (isAttachedToWindow())
                    m_handler.postDelayed(updateRunnable, durata);

            }

        }.execute();
    }

    public String getBannerType() {
        return m_bannerParams.tipo;
    }

    /**
     * Changes here and in the setters below take effect at the next scheduled update.
     */
    public void setBannerType(String bannerType) {
        m_bannerParams.tipo = bannerType;
    }

    public String getBannerLocation() {
        return m_bannerParams.location;
    }

    public void setBannerLocation(String bannerLocation) {
        m_bannerParams.location = bannerLocation;
    }

    public Integer getBannerPageIndex() {
        return m_bannerParams.pageIndex;
    }

    public void setBannerPageIndex(Integer bannerPageIndex) {
        m_bannerParams.pageIndex = bannerPageIndex;
    }

    public ZainetBanner getCurrBanner() {
        return m_currBanner;
    }

    public ZainetBannerParams getBannerParams() {
        return m_bannerParams;
    }

    public void setIssueGuid(String issueGuid) {
        m_bannerParams.issueGuid = issueGuid;
    }
}
