/*
 * Shows a page bitmap through an image matrix that one finger pans once zoomed and two fingers
 * pinch-zoom, and sends touches on registered element rects to a listener. setImage fits and
 * centres the bitmap and records that fit as the lowest allowed zoom. The touch listener keeps a
 * mode (none, drag, zoom) and copies matrix into savedMatrix when a gesture starts. It rebuilds
 * matrix from that copy on every move. Hit tests map screen points back into bitmap pixels with
 * getRelativeCoords before searching m_elements, and every event ends by pushing matrix to the
 * view.
 */
package com.dallerix.zainet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Page view that shows its bitmap through its image matrix, so panning and pinch-zooming move and
 * scale the bitmap inside the view.
 * A touch that lands inside an element's rect goes to the listener as an element touch instead of
 * starting a drag.
 */
public class ZainetPageImageView extends ImageView {
	
	private static final String TAG = "Touch";
	
	// These matrices will be used for move and zoom
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a drag or pinch starts; each move rebuilds matrix from it, so
     * offsets and scale factors are measured from the gesture start and never pile up event by
     * event.
     */
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 state
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Set to DRAG or ZOOM by a down event, and back to NONE when any pointer lifts or the touch is
     * cancelled.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Screen point halfway between the two fingers at pinch start, used as the fixed point of the
     * scale.
     */
    PointF mid = new PointF();
    /**
     * Finger distance when the pinch began; the zoom factor on each move is the current distance
     * divided by this.
     */
    float oldDist = 1f;
	
	/**
	 * Fit scale from setImage; a pinch never goes below it, and isZoomed and getZoom compare
	 * against it.
	 */
	private float m_origScale;
	/**
	 * Copy of the fitted and centred matrix, restored when a pinch lands exactly on the fit scale
	 * so the page snaps back to the centre.
	 */
	private Matrix m_origMatrix;
	
	/**
	 * A down reports either onElementTouchStart or onPageTouchStart. An up on an element reports
	 * onElementClicked, and a short, still up on the page reports onPageTap. Any pointer up or
	 * cancel reports onPageTouchEnd, and onPageZoomed fires on each pinch move with enough finger
	 * spread.
	 */
	public static interface ZainetPageImageViewListener{
		public void onPageTouchStart(float x, float y);
		public void onPageTouchEnd();
		public void onElementTouchStart(ZainetPageElement el);
		public void onElementClicked(ZainetPageElement el);
		public void onPageTap();
		public void onPageZoomed(ZainetPageImageView view);
	}
	
	private ZainetPageImageViewListener m_listener = null;
		
	/**
	 * Set on ACTION_DOWN and cleared on every up or cancel, so a click is reported only for the
	 * gesture that started on the element.
	 */
	private ZainetPageElement m_activeElement = null;
	
	/**
	 * Wall-clock milliseconds of the last ACTION_DOWN, checked against the 200 ms tap limit.
	 */
	private long m_touchStartTime;
	
	/**
	 * rect is in bitmap pixels, because it is tested against points that getRelativeCoords has
	 * already unscaled and untranslated.
	 */
	public static class ZainetPageElement{
		public ZainetEdizionePagina pagina;
		public ZainetIssueOverlay overlay;
		public Rect rect;
	}
	
	private ArrayList<ZainetPageElement> m_elements = new ArrayList<ZainetPageElement>();
	
	public ZainetPageElement getActiveElement() {return m_activeElement;}

	/**
	 * Returns the live list, so adding or removing items here directly changes what touches hit.
	 */
	public ArrayList<ZainetPageElement> getElements() {return m_elements;}
	public ZainetPageImageViewListener getListener() {return m_listener;}
	public void setListener(ZainetPageImageViewListener listener) {m_listener = listener;}
	
	Context context;
	View parentView;
	
	
	public ZainetPageImageView(Context context, View parentView) {
		super(context);
		
		super.setClickable(true);
		
		this.context = context;
		this.parentView = parentView;
		
		// MATRIX scale type makes the view draw the bitmap through the image matrix, which all
		// panning and zooming edit.
		setScaleType(ScaleType.MATRIX);
		// set the start translate location and add it to the matrix
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);
		
        
        this.setOnTouchListener(new OnTouchListener() {
            

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // dump touch event to log
                WrapMotionEvent wrapEvent = WrapMotionEvent.wrap(event);
                dumpEvent(wrapEvent);

                Point p;
                ZainetPageElement el;
                
                // Handle touch events here...
                switch (wrapEvent.getAction() & MotionEvent.ACTION_MASK) {
                
                

                case MotionEvent.ACTION_DOWN:
                	m_touchStartTime = new Date().getTime();
                    // lookup whether an overlay was hit
                	p = getRelativeCoords(wrapEvent.getX(), wrapEvent.getY());
                	el = findElementByPoint(p);
                	if (el !=null){
                		m_activeElement = el;
                		if (m_listener != null) m_listener.onElementTouchStart(el);
                	}
                	else {
                		m_activeElement = null;
                		savedMatrix.set(matrix);
	                    start.set(wrapEvent.getX(), wrapEvent.getY());
	                    Log.d(TAG, "mode=DRAG" ); // write to LogCat
	                    mode = DRAG;
	                    if (m_listener != null) m_listener.onPageTouchStart(wrapEvent.getX(), wrapEvent.getY());
	                    
                	}
                    break;
                case MotionEvent.ACTION_UP:
                	
                	long touchEndTime = new Date().getTime();
                	
                	if (m_activeElement != null){
	                	if (m_listener !=null) m_listener.onElementClicked(m_activeElement);
	                	m_activeElement = null;
	                }
                	else {
	                	// start is the point of the last page touch down. A release within 8 px of
	                	// it on both axes counts as a click, and also as a tap when under 200 ms.
	                	// Example: down at (100,100), up at (105,97) after 150 ms gives
	                	// performClick and onPageTap.
	                	double movedX = Math.abs(wrapEvent.getX() - start.x);
	                	double movedY = Math.abs(wrapEvent.getY() - start.y);
	                	if (movedX<8 && movedY<8){ 
		                	performClick();
		                	if (m_listener != null && (touchEndTime - m_touchStartTime) < 200){
		                		m_listener.onPageTap();
		                	}
	                	}
                	}
                	
                	// falls through: the touch ends like a pointer up
                case MotionEvent.ACTION_POINTER_UP:
                	// Lifting either finger of a pinch also ends the gesture: mode goes to NONE,
                	// so the remaining finger neither zooms nor pans until a new down.
                	m_activeElement = null;
                	mode = NONE;
                    Log.d(TAG, "mode=NONE" );
                    if (m_listener != null) m_listener.onPageTouchEnd();
                    break;
                case MotionEvent.ACTION_CANCEL:
                	m_activeElement = null;
                	mode = NONE;
                	if (m_listener != null) m_listener.onPageTouchEnd();
                	break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch starts only when the fingers are more than 10 px apart, which keeps
                    // oldDist from being tiny as a divisor; a closer pair leaves the mode as it
                    // was.
                    oldDist = spacing(wrapEvent);
                    Log.d(TAG, "oldDist=" + oldDist);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, wrapEvent);
                        mode = ZOOM;
                        Log.d(TAG, "mode=ZOOM" );
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mode == DRAG) { 
                    	// Panning is allowed only away from the fit scale. The offset is the total
                    	// finger travel since the down, applied to the saved matrix.
                    	if (isZoomed()){
	                        matrix.set(savedMatrix);
	                        // create the transformation in the matrix of points
	                        matrix.postTranslate(wrapEvent.getX() - start.x, wrapEvent.getY() - start.y);
                    	}
                    } else if (mode == ZOOM) {
                        float newDist = spacing(wrapEvent);
                        Log.d(TAG, "newDist=" + newDist);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            float scale = newDist / oldDist; // setting the
															 // scaling of the
															 // matrix...if
															 // scale > 1 means
															 // zoom in...if
															 // scale < 1 means
															 // zoom out
							if ((scale * getScale()) < m_origScale){
								// getScale() here is the saved scale, because matrix was just
								// reset to savedMatrix; the factor is clamped so the result lands
								// on the fit scale. Example: fit 0.4, saved 0.8, fingers going
								// from 200 px to 80 px give 0.4 × 0.8 = 0.32, so the factor
								// becomes 0.4 / 0.8 = 0.5 and the result is 0.4.
								scale = m_origScale / getScale();
							}
							
                            Log.d(TAG, "zoom scale: " + String.format("%.2f", scale));
                            matrix.postScale(scale, scale, mid.x, mid.y);
							
                            // Landing exactly on the fit scale drops the pinch translation and
                            // restores the centred layout.
                            if (getScale() == m_origScale){
                            	matrix.set(m_origMatrix);                             
                            }
                            if (m_listener != null) m_listener.onPageZoomed(ZainetPageImageView.this);
                        }
                    }
                    break;
                }

                ZainetPageImageView.this.setImageMatrix(matrix); // display the transformation on screen

                return true; // indicate event was handled
            }

            
        });
        
		
	}

	/**
	 * Fits the bitmap into width × height while keeping its aspect, using the smaller axis ratio,
	 * then centres the leftover space. Example: a 1000 × 2000 bitmap in 600 × 800 gives ratios 0.4
	 * and 0.6, so the scale is 0.4, the drawn size 400 × 800 and the shift (100, 0). Both steps
	 * are post-multiplied onto the current matrix, so a second call builds on the first unless
	 * reset() runs between them.
	 */
	public void setImage(Bitmap bitmap, int width, int height){
		
		super.setImageBitmap(bitmap);
        
        float viewZoomScale;
		
		if ((((float) height) / bitmap.getHeight()) < (((float) width) / bitmap.getWidth())){
			viewZoomScale = ((float) height) / bitmap.getHeight();
		}
		else{
			viewZoomScale = ((float) width) / bitmap.getWidth();
		}
		m_origScale = viewZoomScale;
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postScale(viewZoomScale, viewZoomScale);
		ZainetPageImageView.this.setImageMatrix(matrix);
		
		float deltaY = height - (bitmap.getHeight()*viewZoomScale);
		float deltaX = width - (bitmap.getWidth()*viewZoomScale);
		
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postTranslate(deltaX / 2, deltaY / 2);
		ZainetPageImageView.this.setImageMatrix(matrix);
		
		// A separate Matrix, so later edits to matrix leave this snapshot intact.
		m_origMatrix = new Matrix(matrix);
        		
	}
	
	
	/** Show an event in the LogCat view, for debugging */
	private void dumpEvent(WrapMotionEvent event) {
	    String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	        "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	    StringBuilder sb = new StringBuilder();
	    int action = event.getAction();
	    int actionCode = action & MotionEvent.ACTION_MASK;
	    // names is indexed by the masked action code; pointer events also log the bits above
	    // ACTION_POINTER_ID_SHIFT.
	    sb.append("event ACTION_" ).append(names[actionCode]);
	    if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	            || actionCode == MotionEvent.ACTION_POINTER_UP) {
	        sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	        sb.append(")" );
	    }
	    sb.append("[" );
	    for (int i = 0; i < event.getPointerCount(); i++) {
	        sb.append("#" ).append(i);
	        sb.append("(pid " ).append(event.getPointerId(i));
	        sb.append(")=" ).append((int) event.getX(i));
	        sb.append("," ).append((int) event.getY(i));
	        if (i + 1 < event.getPointerCount())
	            sb.append(";" );
	    }
	    sb.append("]" );
	    Log.d(TAG, sb.toString());
	}
	
	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
	    // Needs two pointers, and the single-pointer wrapper throws for index 1. Example: fingers
	    // at (0,0) and (30,40) are 50 px apart.
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float)Math.sqrt(x * x + y * y);
	}
	
	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	/**
	 * Wraps the MotionEvent; supports a single pointer only.
	 */
	public static class WrapMotionEvent {
	    protected MotionEvent event;

	    protected WrapMotionEvent(MotionEvent event) {
	        this.event = event;
	    }

	    /**
	     * EclairMotionEvent forwards pointer-index calls to the MotionEvent; if loading it fails
	     * with VerifyError, the fallback reports a single pointer only.
	     */
	    static public WrapMotionEvent wrap(MotionEvent event) {
	        try {
	            return new EclairMotionEvent(event);
	        } catch (VerifyError e) {
	            return new WrapMotionEvent(event);
	        }
	    }

	    public int getAction() {
	        return event.getAction();
	    }

	    public float getX() {
	        return event.getX();
	    }
	  
	    public float getX(int pointerIndex) {
	        // An index above 0 throws; otherwise the primary pointer's coordinate is returned.
	        verifyPointerIndex(pointerIndex);
	        return getX();
	    }
	    
	    public float getY() {
	        return event.getY();
	    }
	    public float getY(int pointerIndex) {
	        verifyPointerIndex(pointerIndex);
	        return getY();
	    }

	    public int getPointerCount() {
	        return 1;
	    }
	    
	    public int getPointerId(int pointerIndex) {
	        verifyPointerIndex(pointerIndex);
	        return 0;
	    }

	    private void verifyPointerIndex(int pointerIndex) {
	        if (pointerIndex > 0) {
	            throw new IllegalArgumentException(
	                "Invalid pointer index for Donut/Cupcake" );
	        }
	    }
	    
	}

	/**
	 * Wrapper for Eclair MotionEvent (Android v2).
	 */
	public static class EclairMotionEvent extends WrapMotionEvent {
	    protected EclairMotionEvent(MotionEvent event) {
	        super(event);
	    }

	    @Override
	    public float getX(int pointerIndex) {
	        return event.getX(pointerIndex);
	    }

	    @Override
	    public float getY(int pointerIndex) {
	        return event.getY(pointerIndex);
	    }

	    @Override
	    public int getPointerCount() {
	        return event.getPointerCount();
	    }
	    
	    @Override
	    public int getPointerId(int pointerIndex) {
	        return event.getPointerId(pointerIndex);
	    }
	}
	
	/**
	 * Inverts only the matrix's scale and translation, ignoring skew entries, to turn a view point
	 * into bitmap pixels rounded to integers. Example: scale 0.4, translation (100, 0) and touch
	 * (300, 200) give (500, 500).
	 */
	public Point getRelativeCoords(float x, float y){
		
		Point retVal = new Point();
		
        float[] mvalues = new float[9];
        matrix.getValues(mvalues);
        
        float transX = mvalues[Matrix.MTRANS_X];
        float transY = mvalues[Matrix.MTRANS_Y];
        
        float retX = (x-transX) / mvalues[Matrix.MSCALE_X];
        float retY = (y-transY) / mvalues[Matrix.MSCALE_Y];
        
        retVal.x = Math.round(retX);
        retVal.y = Math.round(retY);
        
        return retVal;
	
	}
	
	public ZainetPageElement findElementByPoint(Point p){
		
		// Returns the first match in list order, so overlapping elements resolve to the earlier
		// one; Rect.contains excludes the right and bottom edges.
		for(ZainetPageElement el : m_elements){
			if (el.rect.contains(p.x, p.y)) return el;
		}
		
		return null;
		
	}
	
	public float getScale(){
		float[] mvalues = new float[9];
        matrix.getValues(mvalues);
        // Only the X scale is read; every scaling in this class applies the same factor to both
        // axes.
        return mvalues[Matrix.MSCALE_X];
	}
	
	public void setScale(float scale){
		float[] mvalues = new float[9];
        matrix.getValues(mvalues);
        // Keeps the translation and does not call setImageMatrix itself.
        mvalues[Matrix.MSCALE_X] = scale;
        mvalues[Matrix.MSCALE_Y] = scale;
        matrix.setValues(mvalues);
	}
	
	/**
	 * The scale relative to the fit scale: 1 at fit, above 1 when zoomed in.
	 */
	public float getZoom(){
		// Example: fit 0.4 and current 0.8 give 2.
		return getScale() / m_origScale;
	}

	/**
	 * Returns true, if the page is zoomed. Returns false, if the page is displayed
	 * at the original scale.
	 */
	public boolean isZoomed(){
		// Exact float comparison; the pinch clamp and the m_origMatrix restore are what bring the
		// scale back to m_origScale exactly.
		return getScale() != m_origScale;
	}
	
	public void reset(){
		// Sets the identity without calling setImageMatrix, so a following setImage starts from a
		// clean matrix.
		matrix.reset();
	}
	
}
