/*
 * Shows one magazine issue as a paged reader with a top bar (title, share, home), a bottom bar
 * holding a strip of page thumbnails and a shortcut back to the cover, and promotional banners.
 * The constructor wires the views and hides both bars. On first appearance a fullscreen banner is
 * looked up in the background, and only after that lookup does openIssue create the pages
 * controller and schedule the thumbnail strip build one second later. From then on the pages
 * controller drives the screen through its listener: taps toggle the bars, and position changes
 * move the strip, the footer banner and the cover shortcut. A position is a single page in
 * portrait and a two-page spread in landscape, so the strip is rebuilt whenever orientation
 * changes.
 */
package com.dallerix.zainet;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evsano.CoverFlowView;
import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Listens to three sources: the pages controller for taps and position changes, the thumbnail
 * strip for cover clicks, and layout passes of the bottom-bar content for sizing the cover
 * shortcut.
 */
public class ZainetMagazineViewerController extends ViewController implements ZainetPagesViewController.ZainetPagesViewControllerListener, ZainetPagineCoverFlowView.OnCoverClickListener, View.OnLayoutChangeListener {

    /**
     * Assigned only in openIssue, so it stays null until the first fullscreen-banner lookup has
     * finished on the main thread.
     */
    private ZainetPagesViewController m_pagesVC;
    private ZainetIssue m_issue;
    private final ProgressBar m_loader;
    private final TextView m_titleLbl;
    private final ImageButton m_shareBtn;
    private View m_bottomBar;
    private View m_topBar;
    private View m_fullScreenBannerView;
    private ViewGroup m_pagesLayout;
    private ImageButton m_firstCopertinaBtn;
    private final View m_firstCopertinaView;
    private ViewGroup m_fullscreenBannerLayout;
    private ZainetPagineCoverFlowView m_pagineCoverFlow;
    private final ImageButton m_homeBtn;
    private TextView m_numeroLbl;
    private ZainetBannerView m_footerBannerView;
    private final Button m_closeBottomBarBtn;
    /**
     * Holds the pages controller's position, which is a spread index in landscape rather than a
     * page index; it is null until openIssue finds at least one page.
     */
    public Integer m_currPageIndex;
    /**
     * Set on the first hideBannerView call so the fade runs once, even though the close button, an
     * image tap and the timer can each trigger it.
     */
    private boolean m_fullScreenBannerviewHidden;
    private View m_bottomBarContent;
    /**
     * Created during construction so the delayed thumbnail build posted in openIssue runs on that
     * same thread's looper.
     */
    private Handler m_handler = new Handler();
    /**
     * Makes viewDidAppear start the banner load, and with it openIssue, only on the first
     * appearance.
     */
    private boolean m_initialized;
    /**
     * Pixel side of every square strip bitmap, also used as the bound for every requested page
     * thumbnail.
     */
    public final static int COVERIMG_SIZE = 256;

    public ZainetMagazineViewerController(MandraActivity activity, ZainetIssue issue){
        super(activity);
        inflate(R.layout.zainet_magazineviewer, m_view);
        m_issue = issue;
        // The edition can be missing; the title then falls back to the issue's own edition name,
        // and emptyOrString is used there.
        ZainetEdizione edizione = ZainetManager.getInstance().getEdizioneById(issue.edizioneId);

        m_homeBtn = m_view.findViewById(R.id.homeBtn);
        m_shareBtn = m_view.findViewById(R.id.shareBtn);
        m_loader = m_view.findViewById(R.id.loader);
        m_titleLbl = m_view.findViewById(R.id.titleLbl);
        m_bottomBar = m_view.findViewById(R.id.bottomPanel);
        m_topBar = m_view.findViewById(R.id.topBar);
        m_pagesLayout = m_view.findViewById(R.id.pagesLayout);
        m_firstCopertinaBtn = m_view.findViewById(R.id.firstCopertinaBtn);
        m_firstCopertinaView = m_view.findViewById(R.id.firstCopertinaView);
        m_fullscreenBannerLayout = m_view.findViewById(R.id.fullscreenBannerLayout);
        m_pagineCoverFlow = m_view.findViewById(R.id.pagineCoverFlow);
        m_pagineCoverFlow.setOnCoverClickListener(this);
        m_numeroLbl = m_view.findViewById(R.id.numeroLbl);
        m_footerBannerView = m_view.findViewById(R.id.bannerView);
        m_closeBottomBarBtn = m_view.findViewById(R.id.closeBottomBarBtn);

        m_homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissModalViewController();
            }
        });
        m_shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBtnClick();
            }
        });

        m_footerBannerView.setVisibility(View.GONE);
        m_closeBottomBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBottomBar(true);
            }
        });

        // The singular word is chosen only for exactly one page, so an issue with zero pages reads
        // with the plural.
        m_numeroLbl.setText(m_issue.titolo + " - " + m_issue.pagine.size() + " " + (m_issue.pagine.size() == 1 ? "pagina" : "pagine"));
        m_titleLbl.setText((edizione != null ? edizione.getNome() : utils.emptyOrString(m_issue.edizione_nome)).toUpperCase());

        // The footer banner starts on page index 0; didChangePosition later moves it to the page
        // under the current position.
        m_footerBannerView.setBannerType("viewer_footer");
        m_footerBannerView.setBannerPageIndex(0);
        m_footerBannerView.setIssueGuid(m_issue.guid);

        m_firstCopertinaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the cover in both orientations, so this always returns to the
                // first page.
                m_pagesVC.gotoPosition(0);
            }
        });

        m_bottomBarContent = m_view.findViewById(R.id.bottomBarContent);
        // The bottom-bar content only has a real height after layout, so this listener is where
        // the cover shortcut gets its width.
        m_bottomBarContent.addOnLayoutChangeListener(this);

        if(!AppCustomization.getInstance().enablePageShare()) {
            m_shareBtn.setVisibility(View.GONE);
        }

        m_loader.setVisibility(View.GONE);

        m_firstCopertinaView.setAlpha(0);
        m_firstCopertinaView.setVisibility(View.GONE);

        // With zero duration both bars start hidden without visible motion before the first tap.
        closeTopBar(false);
        closeBottomBar(false);
    }

    /**
     * Detaches each listener registered in the constructor and openIssue, so the pages controller,
     * strip and buttons no longer call back into this controller, and clears the strip's items
     * before the base class unloads.
     */
    @Override
    public void viewDidUnload(){
        m_view.removeAllViews();
        m_pagesVC.setListener(null);
        m_shareBtn.setOnClickListener(null);
        m_closeBottomBarBtn.setOnClickListener(null);
        m_homeBtn.setOnClickListener(null);
        m_pagineCoverFlow.setOnCoverClickListener(null);
        m_firstCopertinaBtn.setOnClickListener(null);
        m_bottomBarContent.removeOnLayoutChangeListener(this);
        m_pagineCoverFlow.getItems().clear();
        m_firstCopertinaBtn = null;
        m_view.removeAllViews();
        super.viewDidUnload();
    }

    /**
     * Renders the current page on a background thread into a JPEG in the cache folder "share",
     * then on the main thread sends it through a chooser. The one-element arrays let the anonymous
     * task hand its results from the background step to the main-thread step.
     */
    private void shareBtnClick() {
        // Null before openIssue has run or when the issue has no pages, so nothing is shared then.
        if(getCurrPageIndex() == null){
            return;
        }

        m_loader.setVisibility(View.VISIBLE);
        final File[] imageFile = new File[1];
        final Uri[] uriToImage = new Uri[1];
        new SimpleAsyncTask() {
            @Override
            public void doInBackground() {
                Bitmap originalImg = m_pagesVC.getPageImage(m_pagesVC.getCurrentPosition(), new ArrayList<>(), true);
                File cachePath = new File(getActivity().getCacheDir(), "share");
                cachePath.mkdirs();
                // A millisecond timestamp as the name keeps successive shares from overwriting
                // each other's file.
                imageFile[0] = new File(cachePath,new Date().getTime() + ".jpg");
                try {
                    FileOutputStream stream = new FileOutputStream(imageFile[0]);
                    originalImg.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                    stream.close();
                    uriToImage[0] = Uri.parse("file://" + imageFile[0].getAbsolutePath());
                } catch (Exception e) {
                    Log.e("VIEWER", "Share page", e);
                }
            }

            @Override
            public void doInMainThread() {
                m_loader.setVisibility(View.GONE);
                // Stays null when any step inside the try threw, so a failed write ends in the
                // error message about storage space.
                if(uriToImage[0] == null){
                    App.showErrorMsg("Sono avvenuti errori durante la condivisione della pagina, controlla di avere spazio sufficiente sul tuo dispositivo");
                    return;
                }
                // The file-scheme Uri above only marks success; the shared Uri comes from
                // FileProvider with the app id as authority, which must match a provider the app
                // declares, and the read-permission flag lets the receiving app open it.
                Uri uri = FileProvider.getUriForFile(getActivity(), utils.getAppId(getActivity()), imageFile[0]);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/jpeg");
                m_activity.startActivity(Intent.createChooser(shareIntent, "Come vuoi condividere questa pagina?"));
            }
        }.execute();
    }

    /**
     * The banner container is hidden until showBanner decides there is something to show.
     */
    @Override
    public void viewDidAppear() {
        if(!m_initialized){
            m_initialized = true;
            m_fullscreenBannerLayout.setVisibility(View.GONE);
            loadFullscreenBanner();
        }
    }

    /**
     * Fades the fullscreen banner out over 800 ms and sets it GONE only when the fade ends, so the
     * fade stays visible; the flag is set first so calls during the fade do nothing.
     */
    public void hideBannerView(){
        if(m_fullScreenBannerView != null && !m_fullScreenBannerviewHidden){
            m_fullScreenBannerviewHidden = true;
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(800);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_fullScreenBannerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_fullScreenBannerView.startAnimation(anim);
        }
    }

    /**
     * Spreads are used whenever the activity reports landscape, read live at each call.
     */
    private boolean useSideBySide(){ return m_activity.isLandscape(); }

    private AsyncTask<Void, Object, Void> m_coverFlowTask;

    /**
     * Landscape counts the cover alone plus one position per pair after it. With 6 pages, (6-1)%2
     * is 1, so 6/2+1 gives 4 positions: cover, 2-3, 4-5 and 6. With 5 pages, (5-1)%2 is 0, so
     * 4/2+1 gives 3. Portrait gives one position per page.
     */
    private int getPositionsCount(){
        return useSideBySide() ? (m_issue.pagine.size() - 1) % 2 == 0 ? (m_issue.pagine.size() - 1) / 2 + 1  : ((m_issue.pagine.size()) / 2 + 1) : m_issue.pagine.size();
    }

    /**
     * Builds one square bitmap per position on a background task and hands each to the main thread
     * through publishProgress, so thumbnails appear one at a time instead of after the whole loop.
     * Runs one second after openIssue and on every orientation change.
     */
    private void initPagineCoverFlow(){
        // The old items give way to a new list before rebuilding, so positions and item indexes
        // stay aligned and a frame being drawn keeps its own list; a build still running is
        // cancelled, so it adds none of its items after that.
        if(m_coverFlowTask != null)
            m_coverFlowTask.cancel(false);
        m_pagineCoverFlow.setItems(new ArrayList<CoverFlowView.CoverFlowItem>());
        m_coverFlowTask = new SimpleAsyncTask() {

            @Override
            public void doInBackground() {
                // In landscape, maxCoverHeight comes from the cover thumbnail's proportions at
                // half the bitmap width, and sizes both single-page layout and the item scale
                // below.
                int maxCoverHeight = COVERIMG_SIZE;
                if(useSideBySide() && getPositionsCount() > 0){
                    Bitmap thumb = m_issue.getPageThumb(0, COVERIMG_SIZE, COVERIMG_SIZE, true);
                    maxCoverHeight = utils.getScaledHeight(thumb.getWidth(), thumb.getHeight(), COVERIMG_SIZE / 2);
                }
                // The position count and orientation are read again on every pass, so the layout
                // follows the orientation at the moment each item is built.
                for (int i = 0; i < getPositionsCount(); i++) {
                    Bitmap pageImgOriginal;
                    if(useSideBySide()){
                        int leftImgIndex = 0, rightImgIndex = 0;
                        boolean hasRightImg = false;
                        // Position 0 is always the cover alone. A later position i pairs page
                        // indexes 2i-1 and 2i, and only when 2i is a page index. With 6 pages,
                        // position 2 pairs indexes 3 and 4, while position 3 shows index 5 alone.
                        if(i == 0) {
                            leftImgIndex = i;
                            rightImgIndex = leftImgIndex;
                            hasRightImg = false;
                        }else{
                            rightImgIndex = i * 2;
                            leftImgIndex = rightImgIndex - 1;
                            hasRightImg = rightImgIndex < m_issue.pagine.size();
                        }

                        Rect rect;
                        if(hasRightImg){
                            // A full spread puts the left page in the left half and the right page
                            // in the right half, each bottom-aligned at its own scaled height.
                            pageImgOriginal = Bitmap.createBitmap(COVERIMG_SIZE, COVERIMG_SIZE, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(pageImgOriginal);
                            Bitmap leftImg = m_issue.getPageThumb(leftImgIndex, COVERIMG_SIZE, COVERIMG_SIZE, true);

                            rect = new Rect();

                            // Each page gets half the 256-pixel side, 128 pixels, so the left rect
                            // runs from 0 to 128.
                            int leftImgWidth = canvas.getWidth() / 2;
                            int leftImgHeight = utils.getScaledHeight(leftImg.getWidth(), leftImg.getHeight(), leftImgWidth);
                            rect.left = canvas.getWidth() / 2 - leftImgWidth;
                            rect.right = canvas.getWidth() / 2;
                            rect.top = canvas.getHeight() - leftImgHeight;
                            rect.bottom = canvas.getHeight();
                            canvas.drawBitmap(leftImg, null, rect, null);
                            // Labels show 1-based page numbers, so index 1 reads as page 2.
                            drawCoverPageNumber(canvas, rect, String.valueOf(leftImgIndex + 1));
                            // The pixels are already drawn into the composite, so the thumbnail
                            // can be released at once.
                            leftImg.recycle();

                            Bitmap rightImg = m_issue.getPageThumb(rightImgIndex, COVERIMG_SIZE, COVERIMG_SIZE, true);
                            int rightImgWidth = canvas.getWidth() / 2;
                            int rightImgHeight = utils.getScaledHeight(rightImg.getWidth(), rightImg.getHeight(), rightImgWidth);
                            rect.left = canvas.getWidth() / 2;
                            rect.right = canvas.getWidth() / 2 + rightImgWidth;
                            rect.top = canvas.getHeight() - rightImgHeight;
                            rect.bottom = canvas.getHeight();
                            canvas.drawBitmap(rightImg, null, rect, null);
                            drawCoverPageNumber(canvas, rect,  String.valueOf(rightImgIndex + 1));
                            rightImg.recycle();
                        }else{
                            // A single page is the cover at position 0 and otherwise index 2i-1;
                            // with 6 pages, position 3 gives index 5, shown as page 6.
                            int index = i == 0 ? 0 : (i * 2) - 1;
                            Bitmap img = m_issue.getPageThumb(index, COVERIMG_SIZE, COVERIMG_SIZE, true);
                            int originalWidth = utils.getScaledWidth(img.getWidth(), img.getHeight(), maxCoverHeight);
                            pageImgOriginal = Bitmap.createBitmap(COVERIMG_SIZE, COVERIMG_SIZE, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(pageImgOriginal);
                            rect = new Rect();
                            if(originalWidth <= maxCoverHeight) {
                                // The single page sits in the right half of the bitmap, reaching
                                // maxCoverHeight up from the bottom edge.
                                rect.left = canvas.getWidth() / 2;
                                rect.right = canvas.getWidth();
                                rect.top = canvas.getHeight() - maxCoverHeight;
                                rect.bottom = canvas.getHeight();
                            }else {
                                rect.left = canvas.getWidth() / 2;
                                rect.right = canvas.getWidth();
                                rect.top = canvas.getHeight() - maxCoverHeight;
                                rect.bottom = canvas.getHeight();
                            }
                            canvas.drawBitmap(img, null, rect, null);
                            drawCoverPageNumber(canvas, rect,  String.valueOf(index + 1));
                            img.recycle();
                        }
                    }else{
                        // In portrait the thumbnail is centred horizontally and stretched to the
                        // full height; a 180-pixel-wide thumb gives left (256-180)/2 = 38 and
                        // right 218.
                        Bitmap img = m_issue.getPageThumb(i, COVERIMG_SIZE, COVERIMG_SIZE, true);
                        Rect rect;
                        pageImgOriginal = Bitmap.createBitmap(COVERIMG_SIZE, COVERIMG_SIZE, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(pageImgOriginal);
                        rect = new Rect();
                        rect.left = (COVERIMG_SIZE - img.getWidth()) / 2;
                        rect.right = COVERIMG_SIZE - rect.left;
                        rect.top = 0;
                        rect.bottom = COVERIMG_SIZE;

                        canvas.drawBitmap(img, null, rect, null);

                        drawCoverPageNumber(canvas, rect,  String.valueOf(i + 1));

                        img.recycle();
                    }

                    ZainetCoverFlowItem item = new ZainetCoverFlowItem(pageImgOriginal);
                    if(useSideBySide()){
                        // Scales the item up by the ratio of the full side to maxCoverHeight, with
                        // a matching vertical offset; a maxCoverHeight of 128 would give ratio 2
                        // and offset 0.5.
                        float ratio = (float)COVERIMG_SIZE / maxCoverHeight;
                        item.setScaleX(ratio);
                        item.setScaleY(ratio);
                        item.setYOffset((item.getScaleY() - 1) / 2);
                    }
                    publishProgress(item);
                }
            }

            @Override
            public void doInMainThread() {
                // Runs after the loop ends, giving one final render once every item has been
                // published.
                m_pagineCoverFlow.requestRender();
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // The check runs on the main thread, so items already queued before cancellation
                // are dropped as well.
                if (isCancelled())
                    return;
                for (int i = 0; i < values.length; i++) {
                    m_pagineCoverFlow.add((ZainetCoverFlowItem)values[i]);
                }
                m_pagineCoverFlow.requestRender();
            }
        }.execute();
    }

    /**
     * Draws a centred, bold, semi-transparent grey page number inside rect by laying out an
     * off-screen TextView the size of rect and drawing it onto the canvas, with text at 30% of the
     * rect height.
     */
    private void drawCoverPageNumber(Canvas canvas, Rect rect, String text){
        TextPaint paint = new TextPaint();
        paint.setTextSize(canvas.getHeight() * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        TextView lbl = new TextView(m_activity);
        lbl.setHeight(rect.height());
        lbl.setWidth(rect.width());
        lbl.setTextColor(0xCC555555);
        lbl.setText(text);
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.height() * 0.3f);
        lbl.setTypeface(null, Typeface.BOLD);
        lbl.setGravity(Gravity.CENTER);
        // A TextView that is not attached to a window has no size, so measure and layout must run
        // before draw or nothing is painted.
        lbl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        lbl.layout(0, 0, rect.width(), rect.height());
        try {
            // Save and restore keep the translation from shifting later drawing on the same
            // canvas, such as the right page of a spread.
            canvas.save();
            canvas.translate(rect.left, rect.top);
            lbl.draw(canvas);
            canvas.restore();
        }catch(Exception e){
            Log.e(getClass().getName(), e.toString(), e);
        }
    }

    /**
     * Creates the pages controller, fills the pages area with its view and registers it as a child
     * and listener. The strip build is deferred by one second.
     */
    private void openIssue(){
        m_pagesVC = new ZainetPagesViewController(m_activity, m_issue);
        m_pagesVC.setListener(this);
        m_pagesLayout.addView(m_pagesVC.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addChildController(m_pagesVC);

        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPagineCoverFlow();
            }
        }, 1000);
        // With no pages the current index stays null, which keeps shareBtnClick from doing
        // anything.
        if(m_issue.pagine.size() > 0) {
            m_currPageIndex = 0;
        }
    }

    /**
     * Slides the bar down by its own height over 300 ms, or instantly, while its visibility
     * changes at once; the strip becomes INVISIBLE, which keeps its layout space.
     */
    public void closeBottomBar(boolean animated) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, m_bottomBar.getHeight());
        animate.setDuration(animated ? 300 : 0);
        m_bottomBar.startAnimation(animate);
        m_bottomBar.setVisibility(View.GONE);
        m_pagineCoverFlow.setVisibility(View.INVISIBLE);
    }

    /**
     * The bar is made visible before the slide so the movement up from below is seen, over 500 ms
     * when animated.
     */
    public void showBottomBar(boolean animated){
        m_bottomBar.setVisibility(View.VISIBLE);
        m_pagineCoverFlow.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0,0, m_bottomBar.getHeight() ,0);
        animate.setDuration(animated ? 500 : 0);
        m_bottomBar.startAnimation(animate);
    }

    /**
     * Mirror of closeBottomBar for the top bar, sliding it upward by its own height.
     */
    public void closeTopBar(boolean animated) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -m_topBar.getHeight());
        animate.setDuration(animated ? 300 : 0);
        m_topBar.startAnimation(animate);
        m_topBar.setVisibility(View.GONE);
    }

    public void showTopBar(boolean animated){
        m_topBar.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0,0, -m_topBar.getHeight() ,0);
        animate.setDuration(animated ? 500 : 0);
        m_topBar.startAnimation(animate);
    }

    /**
     * A tap with the top bar hidden shows both bars; a tap with it visible closes only the top
     * bar, and the bottom bar closes through its own button.
     */
    @Override
    public void didTapOnPage() {
        if(m_topBar.getVisibility() != View.VISIBLE){
            showTopBar(true);
            showBottomBar(true);
        }else{
            closeTopBar(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d("", getClass().getSimpleName() + " finalize");
        super.finalize();
    }

    /**
     * Wraps one composed strip bitmap as a strip item.
     */
    public class ZainetCoverFlowItem extends ZainetPagineCoverFlowView.CoverFlowItem{
        public ZainetCoverFlowItem(Bitmap coverImg) {
            setImage(coverImg);
        }
    }
    /**
     * Items are added in position order to a fresh list, so an item's list index is its position.
     */
    @Override
    public void onCoverClicked(ZainetPagineCoverFlowView coverFlowView, ZainetPagineCoverFlowView.CoverFlowItem item) {
        int itemIndex = coverFlowView.getItems().indexOf(item);
        m_pagesVC.gotoPosition(itemIndex);
    }

    /**
     * Syncs everything to a new position. The strip index is the position itself, while the footer
     * banner needs the page index the pages controller maps it to.
     */
    @Override
    public void didChangePosition(int position) {
        m_currPageIndex = position;
        m_pagineCoverFlow.setItemIndex(position);
        m_footerBannerView.setBannerPageIndex(m_pagesVC.getPageIndexFromPosition(position));

        // A current banner tied to specific pages is refreshed directly; otherwise a background
        // lookup checks whether a page-specific banner exists and refreshes only when one is
        // found.
        if(m_footerBannerView.getCurrBanner() != null && m_footerBannerView.getCurrBanner().pageIndexes.size() > 0){
            m_footerBannerView.update();
        }else{
            new SimpleAsyncTask() {
                public boolean hasSpecificToPageBanner;

                @Override
                public void doInBackground() {
                    // The flag on the shared params object is set only around this lookup and
                    // reset right after, so other banner requests see it cleared.
                    m_footerBannerView.getBannerParams().specificToPage = true;
                    hasSpecificToPageBanner = ZainetManager.getInstance().getBanner(m_footerBannerView.getBannerParams(), m_footerBannerView.getCurrBanner(), true) != null;
                    m_footerBannerView.getBannerParams().specificToPage = false;
                }

                @Override
                public void doInMainThread() {
                    if(hasSpecificToPageBanner) {
                        m_footerBannerView.update();
                    }
                }
            }.execute();
        }

        // On tablets only, the cover shortcut is hidden on the cover position and shown on every
        // other position.
        if(utils.isTablet(m_activity)){
            if(m_currPageIndex == 0){
                hideFirstCopertina();
            }else{
                showFirstCopertina();
            }
        }
    }

    /**
     * Fades the shortcut in from alpha 0 over 500 ms; the visibility guard keeps repeated position
     * changes from restarting the fade.
     */
    private void showFirstCopertina(){
        if(m_firstCopertinaView.getVisibility() != View.VISIBLE){
            m_firstCopertinaView.setAlpha(0);
            m_firstCopertinaView.setVisibility(View.VISIBLE);
            m_firstCopertinaView.animate()
                    .alpha(1)
                    .setDuration(500)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            m_firstCopertinaView.setAlpha(1);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    /**
     * Sets the view GONE only after the fade ends, so the fade-out stays visible.
     */
    private void hideFirstCopertina(){
        if(m_firstCopertinaView.getVisibility() != View.GONE){
            m_firstCopertinaView.animate()
                    .alpha(0)
                    .setDuration(500)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            m_firstCopertinaView.setAlpha(0);
                            m_firstCopertinaView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }
    /**
     * Position count and item layout differ between orientations, so the strip is rebuilt from
     * scratch.
     */
    @Override
    public void onOrientationChanged(int newOrientation) {
        super.onOrientationChanged(newOrientation);
        initPagineCoverFlow();
    }

    /**
     * Shows the loader while a banner of type "app_fullscreen" for this issue is fetched in the
     * background, with its image downloaded only when the URL is not blank. The issue opens
     * afterwards whether or not a banner came back.
     */
    public void loadFullscreenBanner() {
        m_loader.setVisibility(View.VISIBLE);
        new SimpleAsyncTask() {
            ZainetBanner banner;

            @Override
            public void doInBackground() {
                ZainetBannerParams params = new ZainetBannerParams();
                params.tipo = "app_fullscreen";
                params.issueGuid = m_issue.guid;
                banner = ZainetManager.getInstance().getBanner(params,null);
                if(banner != null && utils.isNotBlank(banner.imageUrl)){
                    banner.image = utils.getBitmapFromUrl(banner.imageUrl);
                }
            }

            @Override
            public void doInMainThread() {
                if(banner != null){
                    showBanner(banner);
                }
                openIssue();
                m_loader.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Inflates the banner into its container and hides it on close, after an image tap that opens
     * the banner link, or after a timeout.
     */
    public void showBanner(final ZainetBanner banner){
        if(banner != null){
            m_fullscreenBannerLayout.setVisibility(View.VISIBLE);
            m_fullScreenBannerView = inflate(R.layout.zainet_fullscreenbanner, m_fullscreenBannerLayout);

            ImageButton img = m_fullScreenBannerView.findViewById(R.id.imageView);
            ImageButton closeBtn = m_fullScreenBannerView.findViewById(R.id.closeButton);

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBannerView();
                }
            });

            img.setImageBitmap(banner.image);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(banner != null) {
                        ZainetManager.getInstance().openLink(banner);
                        hideBannerView();
                    }
                }
            });

            // The timeout is the banner's duration in seconds, so 6 gives 6000 ms, and 4000 ms
            // when no duration is set.
            Integer visibleMS = banner != null && banner.durata != null ? banner.durata * 1000 : 4000;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideBannerView();
                }
            }, visibleMS);
        }else{
            m_fullscreenBannerLayout.setVisibility(View.GONE);
        }
    }

    public Integer getCurrPageIndex() {
        return m_currPageIndex;
    }

    /**
     * Only layout passes of the bottom-bar content are handled.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(view == m_bottomBarContent) {
            onBottomBarContentLayoutChange();
        }
    }

    /**
     * Sets the cover shortcut's image once: after setImageBitmap its drawable is a BitmapDrawable,
     * so later layout passes skip this. The width keeps the thumbnail's proportions at the content
     * height; a 100-pixel content height and a 180×256 thumb give 100*180/256 = 70 pixels with
     * integer division.
     */
    private void onBottomBarContentLayoutChange() {
        if(!(m_firstCopertinaBtn.getDrawable() instanceof BitmapDrawable)) {
            Bitmap thumbImg = m_issue.getPageThumb(0, COVERIMG_SIZE, COVERIMG_SIZE, true);
            m_firstCopertinaBtn.setImageBitmap(thumbImg);
            ViewGroup.LayoutParams params = m_firstCopertinaBtn.getLayoutParams();
            params.width = (m_bottomBarContent.getHeight() * thumbImg.getWidth()) / thumbImg.getHeight();
            m_firstCopertinaBtn.setLayoutParams(params);
        }
    }
}
