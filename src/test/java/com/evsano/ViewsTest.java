/*
 * Robolectric tests of the com.evsano views and controllers, each hosted in a MandraActivity built
 * fresh by setUp. They cover the cover flow (taps, drags, a GL frame drawn while its list changes,
 * the bounce that pauses off-window), the rotary knob, the map fragment's layout callback, and the
 * galleries that load images from a LocalServer. touch() sends one MotionEvent at a time.
 * showsImages() checks that a pager or grid has exactly the given number of image children, each
 * with a drawable, and it is polled through AppHost.waitFor while the loaders run on other
 * threads.
 */
package com.evsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import host.AppHost;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private MandraActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window for
        // setContentView and for fragment transactions.
        activity = Robolectric.buildActivity(MandraActivity.class).setup().get();
    }

    @Test
    public void coverFlowTapOnTheCentreCoverReportsItAndADragMovesTheCovers() {
        CoverFlowView flow = new CoverFlowView(activity);
        for (int i = 0; i < 5; i++) {
            CoverFlowView.CoverFlowItem item = new CoverFlowView.CoverFlowItem();
            item.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            flow.add(item);
        }
        // The touch handling depends on this 800x480 size; its centre is at 400,240.
        flow.layout(0, 0, 800, 480);
        List<CoverFlowView.CoverFlowItem> clicked = new ArrayList<>();
        flow.setOnCoverClickListener((view, item) -> clicked.add(item));

        // With index 3, item 3 is the centre cover.
        flow.setItemIndex(3);
        touch(flow, MotionEvent.ACTION_DOWN, 400, 240);
        touch(flow, MotionEvent.ACTION_UP, 400, 240);
        // A tap near the top-left corner is away from the centre cover and reports nothing, which
        // is why only one click is counted.
        touch(flow, MotionEvent.ACTION_DOWN, 100, 40);
        touch(flow, MotionEvent.ACTION_UP, 100, 40);
        assertEquals(1, clicked.size());
        assertSame(flow.getItems().get(3), clicked.get(0));

        // A drag 160 px to the right, a fifth of the width, goes back two covers.
        touch(flow, MotionEvent.ACTION_DOWN, 400, 240);
        // Two moves of 80 px each make up the 160 px drag.
        touch(flow, MotionEvent.ACTION_MOVE, 480, 240);
        touch(flow, MotionEvent.ACTION_MOVE, 560, 240);
        touch(flow, MotionEvent.ACTION_UP, 560, 240);
        // Idling one second lets the movement settle before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(flow, MotionEvent.ACTION_DOWN, 400, 240);
        // The centre tap now reports item 1, which is 3 minus the two covers of the drag.
        touch(flow, MotionEvent.ACTION_UP, 400, 240);
        assertEquals(2, clicked.size());
        assertSame(flow.getItems().get(1), clicked.get(1));

        // A flow with no covers must ignore a centre tap without throwing.
        CoverFlowView empty = new CoverFlowView(activity);
        empty.layout(0, 0, 800, 480);
        empty.setOnCoverClickListener((view, item) -> clicked.add(item));
        touch(empty, MotionEvent.ACTION_DOWN, 400, 240);
        touch(empty, MotionEvent.ACTION_UP, 400, 240);
        assertEquals(2, clicked.size());
    }

    @Test
    public void coverFlowFrameKeepsToOneListAndANewSurfaceUploadsTheCoversAgain() {
        CoverFlowView flow = new CoverFlowView(activity);
        for (int i = 0; i < 5; i++) {
            CoverFlowView.CoverFlowItem item = new CoverFlowView.CoverFlowItem();
            item.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            flow.add(item);
            // Non-zero texture ids are set after add() so the covers look as if they were already
            // uploaded.
            item.texture = i + 1;
        }
        flow.setItemIndex(2);
        // A GL that does nothing; the list is swapped for a shorter one while the frame is drawn.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glDrawArrays")) flow.setItems(new ArrayList<>(flow.getItems().subList(0, 1)));
            return null;
        });
        // CFRenderer is an inner class, so it is built on this flow with flow.new.
        CoverFlowView.CFRenderer renderer = flow.new CFRenderer();
        // The frame must finish even though the list shrank to one cover during the draw call.
        renderer.onDrawFrame(gl);
        assertEquals(1, flow.size());

        // A new surface sets the remaining cover's texture back to 0, so it is uploaded again.
        renderer.onSurfaceCreated(gl, null);
        assertEquals(0, flow.getItems().get(0).texture);
    }

    @Test
    public void coverFlowBounceRestsWhileTheViewIsOffItsWindow() {
        int[] renders = {0};
        // Overriding requestRender counts the frames the bounce asks for, with no GL thread.
        CoverFlowView flow = new CoverFlowView(activity) {
            @Override
            public void requestRender() {
                renders[0]++;
            }
        };
        CoverFlowView.CoverFlowItem item = new CoverFlowView.CoverFlowItem();
        flow.add(item);
        activity.setContentView(flow);
        // Bouncing starts while the flow is in the activity's window.
        item.setBouncing(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(renders[0] > 0);

        // Replacing the content takes the flow off its window.
        activity.setContentView(new View(activity));
        // The first idle lets any frame already scheduled run; from then on the count must stay
        // the same over the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int rendered = renders[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(rendered, renders[0]);

        // Putting the flow back in the window must make the bounce ask for frames again.
        activity.setContentView(flow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(renders[0] > rendered);
    }

    @Test
    public void rotaryKnobFollowsTheFingerAndStopsAtItsLimit() {
        RotaryKnobView knob = new RotaryKnobView(activity);
        // A 200x200 knob has its centre at 100,100.
        knob.layout(0, 0, 200, 200);
        List<Float> angles = new ArrayList<>();
        knob.setOnAngleChangedListener((view, angle) -> angles.add(angle));

        // Down at the right edge, then a move to the bottom edge: with y growing downwards, that
        // is a 90 degree turn.
        touch(knob, MotionEvent.ACTION_DOWN, 200, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(90f, knob.getAngle(), 0.01f);

        // Bounded mode with a 120 degree limit.
        knob.setInfiniteMode(false);
        knob.setMaxAngle(120f);
        // The left edge would be 180 degrees, so the angle stops at 120.
        touch(knob, MotionEvent.ACTION_MOVE, 0, 100);
        assertEquals(120f, knob.getAngle(), 0.01f);
        // One callback for each move, the second one at the limit.
        assertEquals(2, angles.size());
        assertEquals(120f, angles.get(1), 0.01f);
    }

    @Test
    public void mapFragmentTellsItsListenerWhenLaidOut() {
        // Without Google Play services the map shows its "won't run" notice; the layout around
        // it is what GMapV2Fragment reports.
        FrameLayout container = new FrameLayout(activity);
        // The fragment transaction needs the container to have an id.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        GMapV2Fragment map = GMapV2Fragment.newInstance();
        List<GMapV2Fragment> ready = new ArrayList<>();
        map.setOnMapLayoutReadyListener(ready::add);
        // commitNow adds the fragment before the call returns.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), map).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map.getView());
        assertEquals(1, ready.size());
        // A later layout pass must not report again.
        map.getView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.size());
    }

    @Test
    public void galleriesShowTheImagesAndThumbsTheServerSends() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // One 40x30 PNG answers on all four paths.
            byte[] png = LocalServer.png(40, 30);
            server.answer("/foto1.png", 200, png).answer("/foto2.png", 200, png)
                    .answer("/thumb1.png", 200, png).answer("/thumb2.png", 200, png);
            ArrayList<GalleryItem> photos = new ArrayList<>();
            photos.add(new GalleryItem(server.url("/foto1.png"), server.url("/thumb1.png")));
            photos.add(new GalleryItem(server.url("/foto2.png"), server.url("/thumb2.png")));

            GalleryViewerController viewer = new GalleryViewerController(activity);
            activity.setRootViewController(viewer);
            viewer.setItems(photos);
            // The position is set before any image has loaded.
            viewer.setPosition(1);
            ViewPager pager = (ViewPager) viewer.getView().getChildAt(0);
            // With two items, both pages are present in the pager and each must get its drawable.
            assertTrue(AppHost.waitFor(() -> showsImages(pager, 2), 10000));
            assertEquals(1, pager.getCurrentItem());
            assertTrue(pager.getChildAt(0) instanceof PhotoView);

            List<Integer> tapped = new ArrayList<>();
            // The override records the index a thumbnail tap reports.
            ThumbGalleryViewController thumbs = new ThumbGalleryViewController(activity) {
                @Override
                public void onThumbClick(GalleryItem item, int index) {
                    tapped.add(index);
                }
            };
            viewer.showModalViewController(thumbs);
            thumbs.setItems(photos);
            GridView grid = (GridView) thumbs.getView().getChildAt(0);
            assertTrue(AppHost.waitFor(() -> showsImages(grid, 2), 10000));
            // A tap on the second cell must report index 1.
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            assertEquals(Arrays.asList(1), tapped);
            // Each image is fetched exactly once, even though pages and thumbnails are shown and
            // tapped.
            assertEquals(1, server.hits("/thumb1.png"));
            assertEquals(1, server.hits("/foto2.png"));
        }
    }

    @Test
    public void galleryTakesNewItemsWhileItsLoaderRunsAndSkipsAnItemWithoutUrl() throws Exception {
        // Exceptions on any thread are collected here instead of ending the run; the previous
        // handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The server holds back the answer for "/lenta.png" until the gate is released.
        CountDownLatch gate = new CountDownLatch(1);
        try (LocalServer server = new LocalServer()) {
            byte[] png = LocalServer.png(40, 30);
            server.answer("/foto.png", 200, png).answer("/lenta.png", 200, png).hold("/lenta.png", gate);
            GalleryViewerController viewer = new GalleryViewerController(activity);
            activity.setRootViewController(viewer);
            ViewPager pager = (ViewPager) viewer.getView().getChildAt(0);
            // The first item has no URL and must be skipped; the other two point at the held
            // image.
            viewer.setItems(new ArrayList<>(Arrays.asList(new GalleryItem(), new GalleryItem(server.url("/lenta.png"), null),
                    new GalleryItem(server.url("/lenta.png"), null))));
            // Waits until the loader's request is in and held at the gate.
            assertTrue(AppHost.waitFor(() -> server.hits("/lenta.png") == 1, 10000));

            // The first loader's download ends while the list is being refilled.
            pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Only the first change releases the gate; later refills pass through
                    // untouched.
                    if (gate.getCount() == 0) return;
                    gate.countDown();
                    try {
                        // The sleep keeps the list refill in progress while the released download
                        // completes.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            GalleryItem photo = new GalleryItem(server.url("/foto.png"), null);
            // The new list replaces the old one while the first loader is still ending.
            viewer.setItems(new ArrayList<>(Arrays.asList(photo, photo, photo)));
            assertTrue(AppHost.waitFor(() -> showsImages(pager, 2), 10000));
            // No thread may have thrown during the refill.
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void galleryV2BuildsItsPagesAgainForAShorterList() {
        List<GalleryItem> photos = new ArrayList<>();
        // These images need not load; only the pages built are checked.
        for (int i = 0; i < 3; i++) photos.add(new GalleryItem("http://127.0.0.1:9/foto" + i + ".png", null));
        GalleryViewerControllerV2 gallery = new GalleryViewerControllerV2(activity, photos);
        activity.setRootViewController(gallery);
        shadowOf(Looper.getMainLooper()).idle();
        // Three items give two children, the current page and the next one.
        assertEquals(2, gallery.m_viewPager.getChildCount());

        // A one-item list must make the pager build its pages again.
        gallery.setItems(photos.subList(2, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.m_viewPager.getChildCount());
        // The only page is the parent of the new item's image view, so no page of the old list was
        // kept.
        assertSame(gallery.m_viewPager.getChildAt(0), gallery.getItems().get(0).imageView.getParent());
    }

    private static boolean showsImages(ViewGroup group, int count) {
        // The child count must match exactly, so a pager or grid that is still filling fails the
        // check.
        if (group.getChildCount() != count) return false;
        for (int i = 0; i < count; i++) {
            if (((ImageView) group.getChildAt(i)).getDrawable() == null) return false;
        }
        return true;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event whose down time and event time are the same moment; it is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
