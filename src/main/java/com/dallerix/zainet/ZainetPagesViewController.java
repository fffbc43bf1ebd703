/*
 * Shows an issue's pages in a swiping pager: one page per position in portrait, and pairs of pages
 * side by side in landscape. Each page bitmap is drawn with its overlay icons and any open popups
 * on top. The adapter is first created once the view has a measured width, and it is rebuilt after
 * each orientation change. Each page view it creates gets a low-resolution image plus the list of
 * touchable overlay rectangles. Tap, touch and zoom callbacks from the page views return here.
 * Zooming past 1 re-renders the current page at full resolution on a background task, and zooming
 * back out re-renders it at low resolution. Tapping an overlay opens a browser, video, gallery,
 * audio player, text screen, popup, page jump or PDF according to its type. Rendering, the adapter
 * count, taps and rotation all share the position-to-page mapping in getPageIndexFromPosition and
 * getPositionFromPageIndex, so changes to one must keep the others consistent.
 */
package com.dallerix.zainet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.evsano.BitmapUtils;
import com.evsano.GalleryItem;
import com.evsano.GalleryViewerControllerV2;
import com.evsano.MandraActivity;
import com.evsano.NavigationController;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * The same instance listens to the page image views (touch, tap, zoom, element clicks) and to the
 * pager's page changes, so both kinds of callback update the shared highlight, popup and zoom
 * state below.
 */
public class ZainetPagesViewController extends ViewController implements
        ZainetPageImageView.ZainetPageImageViewListener,
        ViewPager.OnPageChangeListener {
    /**
     * Size bounds handed to the issue's getPageThumb when rendering without full resolution. The
     * side-by-side pair bounds each half of a spread, not the whole composite.
     */
    private static final int PAGETHUMB_WIDTH_SIDEBYSIDE = 2000;
    private static final int PAGETHUMB_HEIGHT_SIDEBYSIDE = 1536;
    private static final int PAGETHUMB_HEIGHT_SINGLE = 1536;
    private static final int PAGETHUMB_WIDTH_SINGLE = 2000;

    private static final String TAG = "PagesController";

    /**
     * Pager subclass that lets a zoomed page view take horizontal drags instead of turning the
     * page.
     */
    private MyPager m_viewPager;
    private ZainetIssue m_edizione;
    private ZainetPagesViewControllerListener m_listener;
    /**
     * Orientation at the last page selection. onOrientationChanged uses it to turn the old
     * position back into a page index under the old layout rules.
     */
    private boolean m_lastIsLandscape;

    /**
     * The adapter is not attached here. onGlobalLayout attaches it once the view has been
     * measured, because page images are sized to m_view's measured size.
     */
    public ZainetPagesViewController(MandraActivity activity, ZainetIssue edizione) {
        super(activity);

        m_edizione = edizione;

        m_viewPager = new MyPager(m_activity);
        m_view.addView(m_viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_viewPager.setBackgroundColor(AppCustomization.getInstance().getViewerBackgroundColor());
        // Keeps only the current page and one page on each side alive. Each of those views holds
        // its own full bitmap, so this bounds memory.
        m_viewPager.setOffscreenPageLimit(1);
        updatePagerTransitionEffect();

        prefetchItemsForPageIndex(0);
    }

    /**
     * Side-by-side mode follows the activity's current orientation, so results can change between
     * calls if the device rotates.
     */
    private boolean useSideBySide()
    {
        return useSideBySide(m_activity.isLandscape());
    }

    /**
     * Clears the view map, detaches the page-change listener, then detaches the adapter. Setting a
     * null adapter makes the ViewPager destroy its items, which runs destroyItem and recycles
     * their bitmaps, before the views are removed.
     */
    @Override
    public void viewDidUnload() {
        m_pageImagesMap.clear();
        m_viewPager.removeOnPageChangeListener(this);
        m_viewPager.setAdapter(null);
        m_view.removeAllViews();
        super.viewDidUnload();
    }

    /**
     * Guards the one-time adapter setup, so later layout passes do not rebuild the pages.
     */
    private boolean m_initialized = false;

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();

        // Layout can run before the view has a size. A zero width is skipped so that adapter
        // creation waits for a real measurement.
        if(m_view.getMeasuredWidth() > 0 && !m_initialized){
            m_initialized = true;
            // inizializzo l'adapter, che richiede che il view pager
            // sia correttamente dimensionato
            m_viewPager.setAdapter(null);
            m_adapter = new PaginePagerAdapter();
            m_viewPager.setAdapter(m_adapter);
            m_viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * Renders the page or pages for a pager position into a new RGB_565 bitmap and draws their
     * overlays on top. highResolution picks the issue's full page image instead of a bounded
     * thumbnail. When hotElements is not null it is refilled with each drawn overlay's rectangle,
     * in pixels of the returned bitmap. Used by redrawCurrentPage and by the background task when
     * it is not in low-res mode.
     */
    public Bitmap getPageImage(int position,
                               List<ZainetPageImageView.ZainetPageElement> hotElements,
                               boolean highResolution){
        // Cleared first so the list describes only this render. Right-page rects are added after
        // left-page rects, shifted by the left page's width.
        if(null != hotElements) {
            hotElements.clear();
        }

        boolean doublePage = false;
        int thumbIndex = 0, thumbIndex2 = 0;

        // check if we must compose two pages together
        if(useSideBySide())
        {
            // In side-by-side mode position 0 shows page 0 alone, and every later position p pairs
            // page 2p-1 on the left with page 2p on the right. With 6 pages, position 2 shows
            // pages 3 and 4. Once 2p runs past the last page index, the position shows the last
            // page alone.
            if(position == 0) {
                thumbIndex = position;
            } else {
                thumbIndex = position * 2;
                doublePage = true;
                thumbIndex2 = thumbIndex-1;
                // Boundary trace: with 6 pages (indexes 0..5), position 3 gives thumbIndex 6,
                // which is at least 6, so doublePage is cleared. The single-page branch then maps
                // position 3 through getPageIndexFromPosition to index 5.
                if( thumbIndex >= m_edizione.pagine.size())
                    doublePage = false;
            }
        }else{
            thumbIndex = position;
        }

        Bitmap pageImg = null;
        if(doublePage) {
            Log.v("getPageImage", "load pagina doppia");
            Bitmap page1 = null;
            Bitmap page2 = null;
            long begin = new Date().getTime();
            if(highResolution){
                page1 = m_edizione.getPageImage(thumbIndex2);
            }else{
                page1 = m_edizione.getPageThumb(thumbIndex2, PAGETHUMB_WIDTH_SIDEBYSIDE, PAGETHUMB_HEIGHT_SIDEBYSIDE,false);
            }
            long end = new Date().getTime();
            Log.v(TAG, "loaded left page image in " + (end-begin) + " milliseconds");

            // The composite takes its size from the left page: twice its width, and its height.
            // The right page is scaled into an equal-sized rect, so both halves share the left
            // page's dimensions whatever the right page's own size.
            int pageWidth = page1.getWidth();
            int pageHeight = page1.getHeight();
            pageImg = Bitmap.createBitmap(pageWidth * 2, pageHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(pageImg);
            Rect destRect = new Rect(0, 0, pageWidth, pageHeight);
            begin = new Date().getTime();
            canvas.drawBitmap(page1, null, destRect, null);
            // The left page is recycled as soon as its pixels are copied. Its width and height
            // were read beforehand, and page1 must not be touched after this.
            page1.recycle();
            end = new Date().getTime();
            Log.v(TAG, "drawn left page image in " + (end-begin) + " milliseconds");
            drawPageOverlays(pageWidth, pageHeight, 0, canvas, m_edizione.pagine.get(thumbIndex2), hotElements);

            // Reuses the rect for the right half: x from pageWidth to 2*pageWidth, with the same
            // height.
            destRect.left = pageWidth;
            destRect.right = pageWidth * 2;

            begin = new Date().getTime();
            if(highResolution){
                page2 = m_edizione.getPageImage(thumbIndex);
            }else{
                page2 = m_edizione.getPageThumb(thumbIndex, PAGETHUMB_WIDTH_SIDEBYSIDE, PAGETHUMB_HEIGHT_SIDEBYSIDE, false);
            }
            end = new Date().getTime();
            Log.v(TAG, "loaded right page image in " + (end-begin) + " milliseconds");
            canvas.drawBitmap(page2, null, destRect, null);
            page2.recycle();
            begin = new Date().getTime();
            ZainetEdizionePagina pagina = m_edizione.pagine.get(thumbIndex);
            end = new Date().getTime();
            Log.v(TAG, "drawn right page image in " + (end-begin) + " milliseconds");
            // The pageWidth offset puts the right page's overlays and hot rects in the right half
            // of the composite.
            drawPageOverlays(pageWidth, pageHeight, pageWidth, canvas, pagina, hotElements);
        } else {
            // An entry in the prefetched list for this page index is used first, and only
            // otherwise is the page loaded. In side-by-side mode this path serves position 0 and a
            // last position that holds a single page.
            Bitmap pageThumb = getPrefetchedPageAtIndex(getPageIndexFromPosition(position));
            if(null == pageThumb)
            {
                if(highResolution){
                    pageThumb = m_edizione.getPageImage(getPageIndexFromPosition(position));
                }else{
                    pageThumb = m_edizione.getPageThumb(getPageIndexFromPosition(position), PAGETHUMB_WIDTH_SINGLE, PAGETHUMB_HEIGHT_SINGLE, false);
                }
            }
            int pageWidth = pageThumb.getWidth();
            int pageHeight = pageThumb.getHeight();
            // The source is copied into a fresh RGB_565 bitmap so overlays are drawn on the copy.
            // The source itself is not recycled here.
            pageImg = Bitmap.createBitmap(pageThumb.getWidth(), pageThumb.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(pageImg);
            canvas.drawBitmap(pageThumb, 0, 0, null);

            drawPageOverlays(pageWidth, pageHeight, 0, canvas, m_edizione.pagine.get(getPageIndexFromPosition(position)), hotElements);
        }

        return pageImg;
    }

    private Bitmap getPageImageNotPrefetched(int position)
    {
        return m_edizione.getPageImage(position);
    }

    /**
     * Loads a thumbnail for one page index using the single-page size constants, with true as the
     * last argument, where getPageImage passes false.
     */
    private Bitmap getPageThumb(int position)
    {
        return m_edizione.getPageThumb(position, PAGETHUMB_HEIGHT_SINGLE, PAGETHUMB_WIDTH_SINGLE, true);
    }

    /**
     * Same position-to-page mapping and compositing as getPageImage, but the pages always come
     * from getPageThumb. A single page is also bounded to 2048 by resizeBitmap before it is
     * copied. It returns null when that resize yields null, and instantiateItem checks for this.
     * Used for the first image of each page view and for the low-res reload after zooming out.
     */
    public Bitmap getPageImageLowRes(int position,
                                     List<ZainetPageImageView.ZainetPageElement> hotElements){
        if(null != hotElements) {
            hotElements.clear();
        }

        boolean doublePage = false;
        int thumbIndex = 0, thumbIndex2 = 0;

        // check if we must compose two pages together
        if(useSideBySide())
        {
            if(position == 0) {
                thumbIndex = position;
            } else {
                thumbIndex = position * 2;
                doublePage = true;
                thumbIndex2 = thumbIndex-1;
                if( thumbIndex >= m_edizione.pagine.size())
                    doublePage = false;
            }
        }else{
            thumbIndex = position;
        }

        Bitmap pageImg = null;
        int pageWidth, pageHeight;
        if(doublePage) {
            Bitmap page1 = getPageThumb(thumbIndex2);

            pageWidth = page1.getWidth();
            pageHeight = page1.getHeight();
            pageImg = Bitmap.createBitmap(pageWidth * 2, pageHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(pageImg);
            Rect destRect = new Rect(0, 0, pageWidth, pageHeight);
            canvas.drawBitmap(page1, null, destRect, null);
            // As in getPageImage, each thumbnail is recycled right after it is drawn into the
            // composite.
            page1.recycle();
            drawPageOverlays(pageWidth, pageHeight, 0, canvas, m_edizione.pagine.get(thumbIndex2), hotElements);

            destRect.left = pageWidth;
            destRect.right = pageWidth * 2;

            Bitmap page2 = getPageThumb(thumbIndex);

            canvas.drawBitmap(page2, null, destRect, null);
            page2.recycle();
            drawPageOverlays(pageWidth, pageHeight, pageWidth, canvas, m_edizione.pagine.get(thumbIndex), hotElements);
        } else {
            pageImg = getPageThumb(getPageIndexFromPosition(position));

            // The null check below covers a failed resize. In that case no overlays are drawn and
            // hotElements stays empty.
            pageImg = BitmapUtils.resizeBitmap(pageImg, 2048, 2048, true);
            if(null != pageImg)
            {
                pageWidth = pageImg.getWidth();
                pageHeight = pageImg.getHeight();
                Bitmap result = Bitmap.createBitmap(pageImg.getWidth(), pageImg.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(pageImg, 0, 0, null);
                drawPageOverlays(pageWidth, pageHeight, 0, canvas, m_edizione.pagine.get(getPageIndexFromPosition(position)), hotElements);
                // The copy with overlays, not the resized thumbnail, becomes the returned bitmap.
                pageImg = result;
            }
        }

        return pageImg;
    }

    /**
     * Draws each overlay of one page onto canvas, shifted right by pageXOffset. Positions and
     * width are fractions of the page size and are converted to pixels here. When hotElements is
     * not null, each drawn overlay's rect is recorded for touch handling.
     */
    private void drawPageOverlays(int pageWidth, int pageHeight,
                                  int pageXOffset, Canvas canvas,
                                  ZainetEdizionePagina pagina,
            List<ZainetPageImageView.ZainetPageElement> hotElements)
    {
        // lets sort the rects.
        // rects that need the popup must be painted last, so they will be above other elements
        List<ZainetIssueOverlay> overlays = new ArrayList<>();
        // Both passes keep list order, so within each group the overlays also enter hotElements in
        // their original order, with infotext elements last.
        for(ZainetIssueOverlay overlay : pagina.overlays){
            if(!overlay.type.equals("infotext")) {
                overlays.add(overlay);
            }
        }
        for(ZainetIssueOverlay overlay : pagina.overlays){
            if(overlay.type.equals("infotext")){
                overlays.add(overlay);
            }
        }

        for(ZainetIssueOverlay overlay : overlays)
        {
            String iconPath = utils.appendPath(m_edizione.getBasePath(), overlay.icon_filename);
            // The icon is decoded from the issue's base path. An overlay whose icon fails to
            // decode is skipped entirely: it is not drawn, gets no hot rect and shows no popup.
            Bitmap icon = BitmapFactory.decodeFile(iconPath);
            if(null == icon)
                continue;

            Rect iconRect = new Rect();
            // Worked example: pageWidth 1000 and a width ratio of 0.1 give 100 px. An icon of
            // 50x80 then gives 100/50*80 = 160 px of height, keeping the icon's aspect ratio. With
            // x=0.25, y=0.5 and pageHeight 1400, the rect is left 250+offset, top 700, right +100,
            // bottom 860.
            double elementWidth = pageWidth * overlay.getPageWidthRatio();
            double elementHeight = elementWidth / icon.getWidth() * icon.getHeight();
            iconRect.top = (int) Math.round(overlay.y * pageHeight);
            iconRect.left = pageXOffset + (int) Math.round(overlay.x * pageWidth);
            iconRect.right = (int) Math.round(iconRect.left + elementWidth);
            iconRect.bottom =  (int) Math.round(iconRect.top + elementHeight);

            // The element under the user's finger, set in onElementTouchStart, is shown with a
            // yellow fill behind its icon. The comparison is by reference to the same overlay
            // object.
            if(null != m_activeElement && overlay == m_activeElement.overlay)
            {
                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(iconRect, paint);
            }

            // A background colour of 0, fully transparent in ARGB, means no background rect is
            // drawn.
            if(overlay.getBgColor() != 0){
                Paint paint = new Paint();
                paint.setColor(overlay.getBgColor());
                canvas.drawRect(iconRect, paint);
            }

            // The icon is scaled to exactly the rect and then drawn. The reassigned icon is the
            // one recycled at the end of the loop.
            icon = BitmapUtils.resizeBitmap(icon, iconRect.width(), iconRect.height(), true);
            canvas.drawBitmap(icon, null, iconRect, null);

            if(null != hotElements){
                ZainetPageImageView.ZainetPageElement element = new ZainetPageImageView.ZainetPageElement();
                element.overlay = overlay;
                element.pagina = pagina;
                // The stored Rect is the same object that the popup code below reassigns. For an
                // infotext overlay with an active popup, this element's touch rect ends up on the
                // popup's area rather than the icon's.
                element.rect = iconRect;
                hotElements.add(element);
            }

            // see if we have an active popup
            if(overlay.type.equals("infotext") &&  overlay.isPopupActive())
            {
                // Popup width is a fraction of page width and font size a fraction of page height.
                // For example, popup_width 0.4 with pageWidth 1000 gives 400 px, and
                // popup_fontsize 0.02 with pageHeight 1400 gives 28 px text.
                int popupWidth = (int) Math.round(overlay.popup_width * pageWidth);

                // draw text
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(overlay.getPopupTextColor());
                textPaint.setTextSize((float) overlay.popup_fontsize*pageHeight);

                // StaticLayout wraps the text to popupWidth. The popup is 20 px taller than the
                // laid-out text, and the placement rect below is a further 10 px taller.
                StaticLayout layout = new StaticLayout(overlay.testo, textPaint,popupWidth,  Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                int popupHeight = layout.getHeight() + 20;
                iconRect.top = (int) Math.round(overlay.popup_y * pageHeight);
                iconRect.left = pageXOffset + (int) Math.round(overlay.popup_x * pageWidth);
                iconRect.bottom = iconRect.top + popupHeight + 10;
                iconRect.right = iconRect.left + popupWidth;

                int pad = dips2px(4);
                // The popup is rendered into its own ARGB bitmap, with room for pad pixels on
                // every side around the text area.
                Bitmap bitmap = Bitmap.createBitmap(popupWidth + pad*2, popupHeight+pad*2, Bitmap.Config.ARGB_8888);
                Canvas popupCanvas = new Canvas(bitmap);

                // draw popup bg
                Paint paint = new Paint();
                paint.setColor(overlay.getPopupBgColor());
                paint.setStyle(Paint.Style.FILL);
                // The fill rectangle is the page canvas's clip bounds, starting at the origin.
                // Drawn on the popup canvas it is clipped to the popup bitmap, so it covers the
                // part of the popup inside those bounds.
                Rect rect = canvas.getClipBounds();
                popupCanvas.drawRect(rect, paint);

                // define offset
                popupCanvas.translate(pad, pad);

                // draw text
                layout.draw(popupCanvas);

                // The popup's top-left corner is placed at popup_x and popup_y on the page, plus
                // the half offset. Its bitmap is recycled once the page canvas has copied it.
                canvas.drawBitmap(bitmap, iconRect.left, iconRect.top, null);
                bitmap.recycle();
            }

            icon.recycle();
        }
    }

    /**
     * Cleared on touch end, scroll and page selection.
     */
    boolean m_touching;
    @Override
    public void onPageTouchStart(float x, float y) {
    }

    /**
     * Clears the highlight before any redraw so the redrawn page has no yellow fill. It redraws
     * only when a tap closed popups, and the flag is reset whether or not a redraw happened.
     */
    @Override
    public void onPageTouchEnd() {
        m_touching = false;
        m_activeElement = null;
        if(m_redrawOnTouchEnd) {
            redrawCurrentPage();
        }
        m_redrawOnTouchEnd = false;
    }

    /**
     * Finds the page view by the position string tag set in instantiateItem. Returns null when
     * that view is not currently a child of the pager.
     */
    public ZainetPageImageView getCurrentPageView()
    {
        int position = m_viewPager.getCurrentItem();
        return (ZainetPageImageView) m_viewPager.findViewWithTag(String.valueOf(position));
    }

    /**
     * Returns the page indexes shown at the current position under the same pairing as
     * getPageImage: two indexes, left first, for a spread, otherwise one. getCurrentOverlays
     * relies on this.
     */
    public int[] getCurrentPageIndexes()
    {
        int position = m_viewPager.getCurrentItem();
        boolean doublePage = false;
        int thumbIndex = 0, thumbIndex2 = 0;

        // check if we must compose two pages together
        if(useSideBySide())
        {
            if(position == 0) {
                thumbIndex = position;
            } else {
                thumbIndex = position * 2;
                doublePage = true;
                thumbIndex2 = thumbIndex-1;
                if( thumbIndex >= m_edizione.pagine.size())
                    doublePage = false;
            }
        }else{
            thumbIndex = position;
        }

        if(doublePage) {
            return new int[] {thumbIndex2, thumbIndex};
        }else{
            return new int[] {getPageIndexFromPosition(position)};
        }
    }

    public int getCurrentPosition()
    {
        return m_viewPager.getCurrentItem();
    }

    /**
     * Re-renders the current page synchronously on the calling thread, at full resolution with
     * popups. showPopupOverlay and onPageTouchEnd call it after popup state changes.
     */
    public void redrawCurrentPage()
    {
        int position = m_viewPager.getCurrentItem();
        ZainetPageImageView pageImage = getCurrentPageView();
        Log.i("PagesController", "Redraw page start");
        if(null != pageImage)
        {
            // The full-resolution image is rendered synchronously. Passing null for hot elements
            // leaves the view's touch rects as they were, so the image is brought to the size of
            // the bitmap shown, whose pixels the view's matrix and touch rects are in.
            Bitmap image = getPageImage(position, null, true);
            // When the view's drawable is not a BitmapDrawable, the new image is set at its own
            // rendered size.
            if(pageImage.getDrawable() instanceof BitmapDrawable) {
                Bitmap shown = ((BitmapDrawable) pageImage.getDrawable()).getBitmap();
                image = Bitmap.createScaledBitmap(image, shown.getWidth(), shown.getHeight(), true);
            }

            // An exception while setting the image is printed and swallowed, so a failed redraw
            // leaves the previous image.
            try{
                pageImage.setImageBitmap(image);
                Log.i("PagesController", "Redraw page end");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The overlay element currently pressed, highlighted in yellow by drawPageOverlays. It is
     * cleared on touch end, scroll and page selection.
     */
    private ZainetPageImageView.ZainetPageElement m_activeElement;
    /**
     * Set when a tap has closed popups, so the page is redrawn once when the touch ends rather
     * than during the tap.
     */
    private boolean m_redrawOnTouchEnd;


    /**
     * A tap anywhere on the page first closes every active popup on the page or pages shown. The
     * tap is reported to the listener only when no popup was open, so closing a popup never also
     * triggers the listener.
     */
    @Override
    public void onPageTap() {
        Log.i("PagesController", "page tap");

        boolean containsTap = false;
        List<ZainetIssueOverlay> overlays = getCurrentOverlays();
        for(ZainetIssueOverlay overlay : overlays)
        {
            if(overlay.isPopupActive()) {
                // spegni popup
                containsTap = true;
                overlay.setPopupActive(false);
            }
        }

        if(containsTap){
            m_redrawOnTouchEnd = true;
        }else {
            // segnala all'activity che hanno cliccato
            if(null != m_listener){
                m_listener.didTapOnPage();
            }
        }
    }

    /**
     * Collects the overlays of the page or pages currently shown, left page first, in each page's
     * list order.
     */
    private List<ZainetIssueOverlay> getCurrentOverlays()
    {
        List<ZainetIssueOverlay> overlays = new ArrayList<>();
        int[] pagineIndexes = getCurrentPageIndexes();
        for(int i = 0; i < pagineIndexes.length; i++)
        {
            int index = pagineIndexes[i];
            ZainetEdizionePagina pagina = m_edizione.pagine.get(index);
            overlays.addAll(pagina.overlays);
        }

        return overlays;
    }

    /**
     * Any scroll movement drops the pressed-element highlight.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        m_touching = false;
        m_activeElement = null;
    }

    /**
     * m_zoomedPageLoaded makes zooming in past 1 post a single high-quality load, and a low-res
     * reload is posted only when a zoomed load had been posted. The work is posted to m_handler,
     * so it runs after this callback returns.
     */
    @Override
    public void onPageZoomed(ZainetPageImageView view) {
        if(view.getZoom() > 1){
            if(!m_zoomedPageLoaded){
                m_handler.post(m_loadZoomedPageTask);
                m_zoomedPageLoaded = true;
            }
        }else if(m_zoomedPageLoaded){
            m_zoomedPageLoaded = false;
            m_handler.post(m_loadLowResPageTask);
        }
    }

    public void loadHighResPageImage()
    {
    }

    /**
     * Reset on each selection so that zooming the new page loads its own high-quality image.
     */
    @Override
    public void onPageSelected(int selectedPos)
    {
        m_zoomedPageLoaded = false;

        // Position and orientation are remembered for onOrientationChanged.
        m_lastPosition = selectedPos;
        m_lastIsLandscape = m_activity.isLandscape();
        m_touching = false;
        m_activeElement = null;
        if(m_listener != null){
            m_listener.didChangePosition(m_viewPager.getCurrentItem());
        }
        // Removing before reposting means a run of quick swipes leaves one pending high-res load,
        // 300 ms after the last selection.
        m_handler.removeCallbacks(m_loadHighResPageTask);
        m_handler.postDelayed(m_loadHighResPageTask, 300);

        // This runnable is not removed, so each selection queues one. It reads the pager's current
        // item when it runs, one second later, not selectedPos.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prefetchItemsForPageIndex(getPageIndexFromPosition(m_viewPager.getCurrentItem()));
            }
        }, 1000);
    }

    @Override
    public void onElementClicked(ZainetPageImageView.ZainetPageElement element) {
        Log.i("PagesController", "clicked element");
        if(null != element){
            overlayClicked(element.overlay);
        }
    }

    @Override
    public void onElementTouchStart(ZainetPageImageView.ZainetPageElement element) {
        m_activeElement = element;
    }

    /**
     * Chooses the action from openAs, or from type when openAs is blank. Matching is exact and
     * case-sensitive, and an unrecognised type does nothing. "intervista" and "gioco" both open
     * the same browser without a toolbar.
     */
    public void overlayClicked(final ZainetIssueOverlay overlay)
    {
        if(null == overlay)
            return;

        String type = overlay.openAs;
        if(utils.isBlank(type)){
            type = overlay.type;
        }

        if(type.equals("web")) {

            String lowerUrl = overlay.url.toLowerCase();
            // A URL ending in .pdf, in any case, is downloaded directly. Otherwise a HEAD request,
            // made off the main thread, decides, and only a Content-Type exactly equal to
            // application/pdf is handled as a PDF.
            if(lowerUrl.endsWith(".pdf")) {
                downloadAndOpenPDF(overlay.url);
            }else new SimpleAsyncTask() {
                HttpResponse response;

                @Override
                public void doInBackground() {
                    // The HEAD request runs in the background. Its response may be null, which the
                    // main-thread step treats as not a PDF.
                    response = utils.simpleHEAD(overlay.url);
                }

                @Override
                public void doInMainThread() {
                    if(null != response && response.getFirstHeader("Content-Type") != null && response.getFirstHeader("Content-Type").getValue().equals("application/pdf")){
                        downloadAndOpenPDF(overlay.url);
                    }else {
                        // Any other outcome, including a failed request or a missing Content-Type,
                        // opens the URL in the in-app browser, titled with the overlay title when
                        // one is set.
                        ZainetWebBrowserController controller = new ZainetWebBrowserController(m_activity);
                        controller.addCloseModalBarBtn();
                        if (utils.isNotBlank(overlay.titolo)) {
                            controller.setTitle(overlay.titolo);
                        }
                        showModalViewController(new NavigationController(m_activity, controller));
                        controller.loadUrl(overlay.url);
                    }
                }
            }.execute();
        }else if(type.equals("intervista")){
            ZainetWebBrowserController controller = new ZainetWebBrowserController(m_activity);
            controller.addCloseModalBarBtn();
            controller.setHideToolBar(true);
            showModalViewController(new NavigationController(m_activity, controller));
            controller.loadUrl(overlay.url);
        }else if(type.equals("gioco")){
            ZainetWebBrowserController controller = new ZainetWebBrowserController(m_activity);
            controller.addCloseModalBarBtn();
            controller.setHideToolBar(true);
            showModalViewController(new NavigationController(m_activity, controller));
            controller.loadUrl(overlay.url);
        }else if(type.equals("video")){
            ZainetVideoPlayerController controller = new ZainetVideoPlayerController(m_activity,
                    overlay.url);
            controller.setTitle(overlay.titolo);
            controller.addCloseModalBarBtn();
            showModalViewController(new NavigationController(m_activity, controller));
        }else if(type.equals("foto")){
            // open gallery
            if(!ZainetManager.getInstance().testConnection()){
                // show error
                Toast.makeText(m_activity, "Impossibile visualizzare la galleria, controlla che la connessione ad internet sia attiva", Toast.LENGTH_LONG).show();
            }else {
                ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
                for(ZainetIssueOverlay.OverlayFileItem item : overlay.items){
                    items.add(new GalleryItem(item.fileUrl, item.getThumbUrl()));
                }
                GalleryViewerControllerV2 controller = new GalleryViewerControllerV2(m_activity, items);
                controller.addCloseModalBarBtn();
                if(utils.isNotBlank(overlay.titolo)){
                    controller.setTitle(overlay.titolo);
                }else{
                    controller.setTitle("Galleria fotografica");
                }
                showModalViewController(new NavigationController(m_activity, controller));
            }
        }else if(type.equals("audio")){
            // The audio player gets a podcast item built from the overlay's title, audio URL and
            // image URL.
            PodcastPlayerController controller = new PodcastPlayerController(m_activity);
            PodcastItem podcast = new PodcastItem();
            podcast.titolo = overlay.titolo;
            podcast.audioUrl = overlay.url;
            podcast.imgUrl = overlay.imageUrl;
            controller.setPodcastItem(podcast);
            controller.addCloseModalBarBtn();
            showModalViewController(new NavigationController(m_activity, controller));
        }else if(type.equals("pagelink")){
            // lets go to linked page
            int position = getPositionFromPageIndex(overlay.linkPageIndex);
            gotoPosition(position);
        }else if(type.equals("infotext")){
            // show popup
            if(overlay.popup_width == 1)
            {
                // show viewcontroller
                ZainetTestoViewController controller = new ZainetTestoViewController(m_activity,
                        overlay.titolo,
                        overlay.testo);
                controller.addCloseModalBarBtn("Indietro");
                showModalViewController(new NavigationController(m_activity, controller));
            }else { // show popup
                // Narrower popups are drawn over the page by drawPageOverlays when the page is
                // redrawn. A popup_width of 1, the full page width, opens a separate text screen
                // instead.
                showPopupOverlay(overlay);
            }
        }else if(type.equals("pdf")){
            downloadAndOpenPDF(overlay.url);
        }
    }

    /**
     * Only the overlay's flag changes here. The synchronous redraw then makes drawPageOverlays
     * render the popup over the page.
     */
    public void showPopupOverlay(ZainetIssueOverlay overlay){
        overlay.setPopupActive(true);
        redrawCurrentPage();
    }

    /**
     * Inverse of the side-by-side pairing. An even index 2k maps to k, and an odd index 2k-1 maps
     * to k, so pages 3 and 4 both give position 2 and page 0 gives 0. In portrait, position equals
     * page index.
     */
    public int getPositionFromPageIndex(int index)
    {
        if(useSideBySide()) {
            if (index % 2 == 0) {
                return index / 2;
            } else {
                return (index + 1) / 2;
            }
        }

        return index;
    }

    /**
     * In side-by-side mode this returns the right-hand page of a spread, or the last page when
     * doubling runs past the end. With 6 pages, position 2 gives 4 and position 3 gives 6, stepped
     * back to 5. The orientation is a parameter so rotation can map with the old layout.
     */
    public int getPageIndexFromPosition(int position, boolean isLandscape)
    {
        if(useSideBySide(isLandscape)) {
            position = position * 2;
            if(position >= m_edizione.pagine.size()){
                position--;
            }
        }

        return position;
    }

    public int getPageIndexFromPosition(int position)
    {
        return getPageIndexFromPosition(position, m_activity.isLandscape());
    }

    /**
     * Side-by-side mode is on exactly when landscape. Both the adapter count and every mapping
     * follow from this one switch.
     */
    private boolean useSideBySide(boolean isLandscape)
    {
        return isLandscape;
    }

    /**
     * Applies only when 3D page turn is enabled: a horizontal flip in portrait, the standard slide
     * in landscape. When it is disabled the effect is left as it is.
     */
    private void updatePagerTransitionEffect(){
        if(AppCustomization.getInstance().enable3DPageTurn()){
            if(m_activity.isPortrait()) {
                m_viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.FlipHorizontal);
            }else{
                m_viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
            }
        }
    }

    /**
     * Last selected position, set in onPageSelected and 0 until the first selection.
     */
    private int m_lastPosition;
    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);


        final int pageIndex = getPageIndexFromPosition(m_lastPosition, m_lastIsLandscape);
        m_viewPager.setAdapter(null);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_adapter = new PaginePagerAdapter();
                m_viewPager.setAdapter(m_adapter);

                int index = pageIndex;
                // When the old layout was portrait and the page is odd, the next even page is
                // used. Portrait page 3 becomes index 4, which is position 2, the spread of pages
                // 3 and 4.
                if(useSideBySide() && pageIndex % 2 == 1 && !m_lastIsLandscape){
                    index = pageIndex+1;
                }
                m_viewPager.setCurrentItem(getPositionFromPageIndex(index));
                updatePagerTransitionEffect();
                System.gc();
            }
        }, 200);
    }

    public ZainetPagesViewControllerListener getListener() {
        return m_listener;
    }

    public void setListener(ZainetPagesViewControllerListener listener) {
        this.m_listener = listener;
    }

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the controller. The posted runnables run on that thread.
     */
    private Handler m_handler = new Handler();
    private boolean m_zoomedPageLoaded;

    /**
     * Animated move to a pager position, used for page links.
     */
    public void gotoPosition(int position)
    {
        m_viewPager.setCurrentItem(position, true);
    }

    /**
     * The PDF is saved in the external cache directory under the URL's basename with its extension
     * changed to .pdf, so two URLs with the same basename share one file. A progress dialog covers
     * the background download. A failed download deletes the partial file and shows an error. On
     * success the file is offered to another app through the FileProvider with read permission,
     * and an error is shown if no app can open it.
     */
    public void downloadAndOpenPDF(String pdfUrl)
    {
        String baseFileName = utils.basename(pdfUrl);
        File fullFilePath = new File(utils.appendPath(getActivity().getExternalCacheDir().getAbsolutePath(), utils.changeFileExtension(baseFileName, ".pdf")));
        fullFilePath.deleteOnExit();
        final String absolutePath = fullFilePath.getAbsolutePath();
        final String url = pdfUrl;
        new SimpleAsyncTask()
        {
            public ProgressDialog dlg;
            boolean downloaded;

            @Override
            protected void onPreExecute() {
                dlg = new ProgressDialog(m_activity);
                dlg.setMessage("Apertura del pdf in corso...");
                dlg.show();
            }

            @Override
            public void doInBackground()
            {
                downloaded = utils.downloadToFile(url, absolutePath);
            }

            @Override
            public void doInMainThread()
            {
                dlg.dismiss();
                dlg = null;
                if(!downloaded){
                    new File(absolutePath).delete();
                    showErrorMsg("Impossibile visualizzare il file pdf, controllare che la connessione ad internet sia attiva");
                }else{
                    new File(absolutePath).deleteOnExit();
                    // start activity
                    Intent intent = new Intent(Intent.ACTION_VIEW );
                    // The file goes out through the FileProvider, as the page share does.
                    intent.setDataAndType(FileProvider.getUriForFile(m_activity, utils.getAppId(m_activity), new File(absolutePath)), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        m_activity.startActivity(intent);
                    } catch (Exception ex) {
                        showErrorMsg("Nessuna applicazione installata per visualizzare i file PDF, installa Acrobat Reader da Play Store");
                    }
                }
            }
        }.execute();
    }

    private PaginePagerAdapter m_adapter;
    /**
     * Maps each live page view to its position. Entries are added in instantiateItem only when an
     * image was produced and removed in destroyItem. pageImageViewForPosition uses it to find the
     * view a background render should update.
     */
    private Map<ZainetPageImageView, Integer> m_pageImagesMap = new HashMap<ZainetPageImageView, Integer>();

    /**
     * Each page object is its ZainetPageImageView. In side-by-side mode the count comes from the
     * last page's position plus one. For example, 6 pages give positions [0] [1,2] [3,4] [5],
     * which is 4, and 5 pages give [0] [1,2] [3,4], which is 3.
     */
    private class PaginePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if(useSideBySide()){
                return getPositionFromPageIndex(m_edizione.pagine.size()-1) + 1;
            }else{
                return m_edizione.pagine.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The tag is the position as a string, which getCurrentPageView searches for. The
            // view's own elements list receives the hot rects from getPageImageLowRes.
            ZainetPageImageView view = new ZainetPageImageView(container.getContext(), m_view);
            view.setTag(String.valueOf(position));

            view.setListener(ZainetPagesViewController.this);

            ZainetEdizionePagina pagina = m_edizione.pagine.get(position);
            Bitmap pageImg = getPageImageLowRes(position, view.getElements());
            if (null != pageImg) {
                // Images are fitted to m_view's measured size, which is why the adapter waits for
                // layout.
                view.setImage(pageImg, m_view.getMeasuredWidth(), m_view.getMeasuredHeight());
                m_pageImagesMap.put(view, position);
            }

            if (0 == position) {
                loadHighResPageImage();
            }

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Registers the view with the JazzyViewPager under its position.
            m_viewPager.setObjectForPosition(view, position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ZainetPageImageView view = (ZainetPageImageView) object;
            if (view.getDrawable() instanceof BitmapDrawable)
            {
                // riciclo bitmap
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // The view is emptied before the bitmap is recycled, so the view never holds a
                // recycled bitmap.
                view.setImageBitmap(null);
                bitmap.recycle();
            }
            // Removing the view from the map stops a background render from being directed at this
            // view through pageImageViewForPosition.
            m_pageImagesMap.remove(view);
            view.setListener(null);
            container.removeView((View) object);
        }
    }
    
    /**
     * The one tracked background render. Each new load cancels the previous task with
     * cancel(false), which does not interrupt it; the running task checks isCancelled itself.
     */
    private UpdatePageImageTask m_updatePageImageTask;

    /**
     * Renders pages off the main thread and publishes each result to the main thread, which sets
     * it on the target view. The view size is captured when the task is created. Low-res mode uses
     * getPageImageLowRes. Otherwise getPageImage is called with highResolution set to
     * m_highQuality.
     */
    private class UpdatePageImageTask extends AsyncTask<UpdatePageImageTaskInfo, UpdatePageImageTaskInfo, Void>
    {
        private int m_viewWidth;
        private int m_viewHeight;

        public UpdatePageImageTask(int w, int h){
            m_viewWidth = w;
            m_viewHeight = h;
        }

        @Override
        protected Void doInBackground(UpdatePageImageTaskInfo... params) {
            for(int i = 0; i < params.length; i++)
            {
                UpdatePageImageTaskInfo info = params[i];
                boolean ok = false;

                // retry up to three times on out of memory
                for(int j = 0; !ok && j < 3; j++)
                {
                    try {
                        // Locking on the controller serialises renders between task instances,
                        // since a cancelled task may still be rendering when the next one starts.
                        synchronized (ZainetPagesViewController.this) {
                            if (!isCancelled()) {
                                Log.v(TAG, "UpdatePageImageTask position " + info.position);
                                // The view is held weakly. When it has been collected, no render
                                // happens and the published item carries no image, which
                                // onProgressUpdate skips.
                                if(null != info.viewRef.get()) {
                                    if(m_lowRes) {
                                        info.pageImg = getPageImageLowRes(info.position, info.viewRef.get().getElements());
                                    } else {
                                        info.pageImg = getPageImage(info.position, info.viewRef.get().getElements(), m_highQuality);
                                    }
                                }
                            }

                            if (isCancelled()) {
                                Log.d(TAG, "UpdatePageImageTask position " + info.position + " CANCELED");
                            }
                            publishProgress(info);
                            Log.d(TAG, "UpdatePageImageTask position " + info.position + " done");
                        }
                        ok = true;

                    }catch (OutOfMemoryError err)
                    {
                        Log.d(TAG, "UpdatePageImageTask position " + info.position + " outOfMemoryError");
                        try{
                            info.pageImg = null;
                            Thread.sleep(1000);
                        }catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                    }catch (Exception e)
                    {
                        info.pageImg = null;
                        Log.d(TAG, "UpdatePageImageTask position " + info.position + " exception " + e);
                        ok = true;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(UpdatePageImageTaskInfo... values) {
            for(int i = 0; i < values.length; i++)
            {
                if(null != values[i].pageImg)
                {
                    try {
                        values[i].viewRef.get().reset();

                        // disable hardware acceleration for the layer
                        values[i].viewRef.get().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        values[i].viewRef.get().setImage(values[i].pageImg, m_viewWidth, m_viewHeight);
                    }catch (Exception e)
                    {
                        Log.d(TAG, "UpdatePageImageTask progress position " + values[i].position + " exception " + e);
                    }
                }
                // The references are cleared so the info object no longer keeps the view or the
                // bitmap alive after hand-off.
                values[i].viewRef = null;
                values[i].pageImg = null;
            }
        }

        private boolean m_highQuality;
        public void setHighQuality(boolean highQuality) {
            this.m_highQuality = highQuality;
        }

        public boolean isHighQuality() {
            return m_highQuality;
        }

        public boolean isLowRes() {
            return m_lowRes;
        }

        public void setLowRes(boolean lowRes) {
            this.m_lowRes = lowRes;
        }

        private boolean m_lowRes;
    }
    
    /**
     * One render request. The weak reference means a queued or running task does not keep a
     * destroyed page view alive.
     */
    private class UpdatePageImageTaskInfo
    {
        WeakReference<ZainetPageImageView> viewRef;
        int position;
        Bitmap pageImg;

        UpdatePageImageTaskInfo(ZainetPageImageView view, int position){
            viewRef = new WeakReference<>(view);
            this.position = position;
        }
    }

    /**
     * Linear scan of the live views. storedPos is unboxed for the comparison, so values are
     * compared, not Integer identity. Returns null when no live view has that position.
     */
    public ZainetPageImageView pageImageViewForPosition(int position){
        Iterator<ZainetPageImageView> views = m_pageImagesMap.keySet().iterator();
        while(views.hasNext()) {
            ZainetPageImageView view = views.next();
            Integer storedPos = m_pageImagesMap.get(view);
            if(storedPos == position){
                return view;
            }
        }
        return null;
    }

    // thread per caricare le pagine in memoria
    private Runnable m_loadHighResPageTask = new Runnable() {
        @Override
        public void run() {
            loadHighResPageImage();
        }
    };

    /**
     * Posted from onPageZoomed. The wrappers catch the InterruptedException the loaders declare
     * and print it.
     */
    private Runnable m_loadZoomedPageTask = new Runnable() {
        @Override
        public void run() {
            try {
                loadZoomedPageImage();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable m_loadLowResPageTask = new Runnable() {
        @Override
        public void run() {
            try {
                loadLowResPageImage();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cancels any current render and starts a low-res render of the current position, but only
     * when that position's view is in the map. With no view, the previous task is left running.
     */
    public void loadLowResPageImage() throws InterruptedException {
        Log.d(TAG, "Loading low res page image for position " + m_viewPager.getCurrentItem());

        ZainetPageImageView view = pageImageViewForPosition(m_viewPager.getCurrentItem());
        if(null != view)
        {
            if(null != m_updatePageImageTask)
            {
                m_updatePageImageTask.cancel(false);
                m_updatePageImageTask = null;
            }

            m_updatePageImageTask = new UpdatePageImageTask(m_view.getMeasuredWidth(), m_view.getMeasuredHeight());
            m_updatePageImageTask.setLowRes(true);
            m_updatePageImageTask.execute(new UpdatePageImageTaskInfo(view, m_viewPager.getCurrentItem()));
        }
    }

    /**
     * Same flow as loadLowResPageImage, but in high-quality mode, so the page is rendered with the
     * issue's full page images.
     */
    public void loadZoomedPageImage() throws InterruptedException {
        Log.d(TAG, "Loading zoomed page image for position " + m_viewPager.getCurrentItem());

        ZainetPageImageView view = pageImageViewForPosition(m_viewPager.getCurrentItem());
        if(null != view)
        {
            if(null != m_updatePageImageTask)
            {
                m_updatePageImageTask.cancel(false);
                m_updatePageImageTask = null;
            }

            m_updatePageImageTask = new UpdatePageImageTask(m_view.getMeasuredWidth(), m_view.getMeasuredHeight());
            m_updatePageImageTask.setHighQuality(true);
            m_updatePageImageTask.execute(new UpdatePageImageTaskInfo(view, m_viewPager.getCurrentItem()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A bitmap kept for one page index. getPageImage's single-page path looks here before loading.
     */
    private class ZainetPrefetchedItem {
        int pageIndex;
        Bitmap image;
    }
    private List<ZainetPrefetchedItem> m_prefetchedItems = new ArrayList<>();
    private Thread m_prefetchPagesTask;

    public void prefetchItemsForPageIndex(int pageIndex)
    {
    }

    /**
     * Returns the first item matching the page index, or null when there is none.
     */
    public Bitmap getPrefetchedPageAtIndex(int pageIndex){
        for(ZainetPrefetchedItem item : m_prefetchedItems)
        {
            if(item.pageIndex == pageIndex)
                return item.image;
        }

        return null;
    }

    /**
     * Overrides canScroll so that, for a page image view, horizontal scrollability equals its
     * zoomed state. The ViewPager leaves drags to a zoomed page for panning and turns pages only
     * when the page is not zoomed.
     */
    private class MyPager extends JazzyViewPager{
        public MyPager(Context context) {
            super(context);
        }

        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            if(v instanceof ZainetPageImageView)
            {
                return ((ZainetPageImageView)v).isZoomed();
            }

            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    /**
     * didTapOnPage is called only for taps that closed no popup. didChangePosition is called on
     * each page selection with the pager's current item.
     */
    public interface ZainetPagesViewControllerListener {
        void didTapOnPage();
        void didChangePosition(int position);
    }
}
