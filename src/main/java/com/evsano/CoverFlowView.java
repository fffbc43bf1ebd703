/*
 * Renders a horizontal cover-flow strip of bitmap tiles with OpenGL ES 1.x fixed-function calls,
 * and draws each tile with a dimmed, mirrored copy below it. Touch input moves a fractional scroll
 * position, m_offset, measured in items. A tap in the central square reports the centred item to a
 * listener. A drag followed by release starts a friction-slowed glide, which a Handler runnable
 * advances every 30 ms and which ends on a whole index. The renderer reads m_offset on each frame.
 * Because the render mode is when-dirty, every change to position or scale calls requestRender.
 */
package com.evsano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CoverFlowView extends GLSurfaceView {

	public static class CoverFlowItem {

		public Bitmap getImage() {
			return m_image;
		}

		public void setImage(Bitmap image) {
			m_image = image;
		}

		public boolean isBouncing() {
			return m_bouncing;
		}

		/**
		 * Enabling while already bouncing returns early, so the start time is not reset and no
		 * second runnable is posted. Disabling removes pending posts and restores a scale of 1
		 * only when the runnable was marked running.
		 */
		public void setBouncing(boolean bouncing) {

			if (bouncing && m_bouncing) return;

			m_bouncing = bouncing;

			if (m_bouncing) {
				m_bouncingStartTime = System.currentTimeMillis() / 1000.0;
				m_handler.post(m_bouncingAnimationRunnable);
				m_bouncingAnimationRunnable.isRunning = true;
			} else {
				if (m_bouncingAnimationRunnable.isRunning) {
					m_handler.removeCallbacks(m_bouncingAnimationRunnable);
					m_bouncingAnimationRunnable.isRunning = false;
					m_extraScale = 1.0f;
				}
			}
		}

		private void driveBounceAnimation() {
			
			// Elapsed tenths of a second modulo 10 give a step from 0 to 9, so the pulse repeats
			// every second. Example: 1.37 s gives 13, then step 3, so sin(1.884) ≈ 0.95 and the
			// scale is ≈ 1.095. The scale stays within 0.9 to 1.1.
			int timePart = (int) ((System.currentTimeMillis()/1000.0 - m_bouncingStartTime)*10.0) % 10;
			m_extraScale = 1.0 + Math.sin(timePart / 10.0 * 6.28)*0.1;
			
			// An item not yet added to a view still updates its scale, but nothing is redrawn.
			if (m_parentView != null) {
				m_parentView.requestRender();
			}
					
		}

		protected Bitmap m_image;
		private boolean m_bouncing;
		private double m_extraScale = 1.0;
		private double m_bouncingStartTime;
		/**
		 * Reposts itself every 10 ms on the shared static handler. Clearing isRunning stops it at
		 * its next run, even if a post is still queued.
		 */
		private TimerRunnable m_bouncingAnimationRunnable = new TimerRunnable() {
			 
			public void run() {
				if (isRunning == false) return;
				// A view off its window keeps the run in its own queue until it is attached again.
				if (m_parentView != null && !m_parentView.isAttachedToWindow()) {
					m_parentView.post(this);
					return;
				}
				driveBounceAnimation();
				
				m_handler.postDelayed(this, 10);				
			}		
			
		};

		private CoverFlowView m_parentView;

		public CoverFlowView getParentView() {
			return m_parentView;
		}

		public void setParentView(CoverFlowView parentView) {
			m_parentView = parentView;
		}

		public double getExtraScale() {
			return m_extraScale;
		}

		public void setExtraScale(double extraScale) {
			m_extraScale = extraScale;
		}

		double xOffset;
		double yOffset;
		double zOffset;

		/**
		 * GL texture name. A value of 0 means not uploaded yet, and drawItem then uploads the
		 * image on the GL thread.
		 */
		public int texture;
	}
	
	public static interface OnCoverClickListener {
		
		public void onCoverClicked(CoverFlowView coverFlow, CoverFlowItem clickedItem);
		
	}

	public CoverFlowView(Context context) {
		super(context);
		initialize();
	}

	public CoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private int m_backingWidth;
	private int m_backingHeight;
	
	private CFRenderer m_renderer;
	private ArrayList<CoverFlowItem> m_items;
	/**
	 * Scroll position in item units, where a whole value centres that item. In finite mode it is
	 * clamped to [0, count - 1]. In infinite mode it is unbounded, and getNormalizedOffset wraps
	 * it.
	 */
	private double m_offset;
	private double m_startOff;
	private double m_startSpeed;
	private double m_startTime;
	private boolean m_infiniteMode;
	/**
	 * Touch x mapped from -5 to 5 across the view width, so a full-width drag moves the strip by
	 * ten items.
	 */
	private double m_startPos;
	/**
	 * Stays true until the finger moves past the drag threshold, which marks the gesture as a tap.
	 */
	private boolean m_touchFlag;
	private Point m_startTouch;
	private OnCoverClickListener m_onCoverClickListener;
	
	/**
	 * Position sampled at most every 0.2 s, used for the speed at release.
	 */
	private double m_lastPos;	

	private int[] m_viewFramebuffer = new int[1];
	private int[] m_viewRenderbuffer = new int[1];		

	public class CFRenderer implements GLSurfaceView.Renderer {
		public void onDrawFrame(GL10 gl) {
			// Scales the projection so tiles keep their shape. On an 800x480 surface the ratio is
			// 1.667, and x is multiplied by 0.6.
			float aspectRatio = (float)m_backingWidth / (float)m_backingHeight;			

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		
			// The background sets its own vertex pointer and identity matrices, so the tile
			// pointers and projection must be set after it.
			if (m_backgroundImage != null) {
				drawBackground(gl);
			}		
			
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GVerticesB);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GTexturesB);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();			
			
			if (aspectRatio > 1f) {
				gl.glScalef(1f/aspectRatio, 1, 1);
			} else {
				gl.glScalef(1, aspectRatio, 1);
			}

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// One list for the whole frame, though setItems may swap it meanwhile.
			ArrayList<CoverFlowItem> items = m_items;
			int count = items.size();

			double offset = getNormalizedOffset();
			// Nearest item, rounding half up. For example, an offset of 2.6 gives a centre of 3
			// and a start of 0.
			int center = (int) Math.floor(0.5 + offset);
			int start = center - VISTILES;

			// Depth testing is off, so overlap depends on draw order: the left tiles go far to
			// near, then the right tiles far to near, and the centre is drawn last.
			if (!m_infiniteMode && (start < 0)) {
				start = 0;
			}

			/*
			 * Draw the backTiles
			 */
			for (int i = start; i < center; i++) {							
				
				//  Find the real item index 
				int itemIndex;
				
				// In infinite mode, negative positions wrap to the end of the list. With 10 items,
				// i = -1 names item 9.
				if (i < 0) {
					itemIndex = count + i;					
				} else {				
					itemIndex = Math.abs(i);
				}
				
				double relativeOffset = i - offset;

				if (relativeOffset < -count + 1) {
					relativeOffset += count;
				}

				if (relativeOffset >= count) {
					relativeOffset -= count;
				}

				// Drops indices that still fall outside the list, for example count + i below 0
				// when there are fewer items than VISTILES.
				if (itemIndex >= 0 && itemIndex < count) {
					drawItem(gl, items.get(itemIndex), relativeOffset);
				}				
			}

			/*
			 * Draw the front tiles
			 */
			int end = center + VISTILES;

			if (!m_infiniteMode && (end >= count)) {
				end = count - 1;
			}

			if (count > 0) {
				for (int i = end; i >= center; i--) {
					// The modulo wraps positions past the end in infinite mode. With 10 items and
					// offset 8.7, the centre is 9 and the end is 12. Position 12 becomes item 2 at
					// 2 - 8.7 + 10 = 3.3.
					int itemIndex = Math.abs(i % count);
					
					double relativeOffset = itemIndex - offset;

					if (i > count - 1) {
						relativeOffset += count;
					}

					if (itemIndex >= 0 && itemIndex < count) {
						drawItem(gl, items.get(itemIndex), relativeOffset);
					}				
				}
			}
		}

		/**
		 * Copies the rows bottom to top into a native-order buffer, optionally swapping the red
		 * and blue channels, and then uploads the buffer as RGBA with linear filtering. It needs a
		 * current GL context.
		 */
		protected int loadTexture(GL10 gl, Bitmap bitmap, boolean dataIsBGRA) {

			int textureID;

			ByteBuffer buf = ByteBuffer.allocateDirect(bitmap.getHeight()
					* bitmap.getWidth() * 4);
			buf.order(ByteOrder.nativeOrder());

			IntBuffer pixels = buf.asIntBuffer();

			for (int y = bitmap.getHeight() - 1; y > -1; y--) {
				for (int x = 0; x < bitmap.getWidth(); x++) {
					if (dataIsBGRA) {
						// swap the red and blue channels
						int bgra = bitmap.getPixel(x, y);
						int alpha = (bgra & 0xFF000000) >> 24;
						int red = (bgra & 0x00FF0000) >> 16;
						int green = (bgra & 0x0000FF00) >> 8;
						int blue = (bgra & 0x000000FF);
						pixels.put(alpha << 24 | blue << 16 | green << 8 | red);
					} else {
						pixels.put(bitmap.getPixel(x,  y));
					}				
				}
			}

			pixels.position(0);
			buf.position(0);			

			int[] textureIds = new int[1];
			gl.glGenTextures(1, textureIds, 0);
			textureID = textureIds[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), 
					bitmap.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);			

			return textureID;
		}
		
		/**
		 * GLUtils.texImage2D uploads the bitmap in a format taken from the bitmap itself. Linear
		 * filtering is used with no mipmaps. The caller keeps the returned name so the upload
		 * happens once.
		 */
		public int imageToTexture(GL10 gl, Bitmap image) {
			int[] textures = new int[1];

			gl.glGenTextures(1, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);			
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
			
			return textures[0];
		}
		
		/**
		 * R starts as identity. Because glMultMatrixf reads column-major, R[3] sits in the bottom
		 * row and makes w depend on x, so one vertical edge of a side tile is drawn larger than
		 * the other. R[0] narrows the tile.
		 */
		private void drawItem(GL10 gl, CoverFlowItem item, double relativeOffset) {

			float[] R = new float[16];

			// An item without an image leaves an empty slot in the strip.
			if (item.getImage() == null) {
				return;
			}
			
			if (item.texture  == 0) {
				item.texture = imageToTexture(gl, item.getImage()); 
			}
			
			R[10] = 1;
			R[15] = 1;
			R[0] = 1;
			R[5] = 1;

			// Example: relativeOffset = 2 gives zoffx 1.0 and xPosition 0.8, clamped to 0.4. The tile
			// moves right by 1.4 and scales to .45 * 0.6 = 0.27.
			double zoffx = (relativeOffset * SPREADIMAGE);
			double xPosition = relativeOffset * FLANKSPREAD; 

			if (xPosition < -FLANKSPREAD) {
				xPosition = -FLANKSPREAD;
			} else if (xPosition > FLANKSPREAD) {
				xPosition = FLANKSPREAD;
			}

			R[3] = (float) -xPosition;
			R[0] = (float) (1f - Math.abs(xPosition));
			
			double scale = .45*(1f - Math.abs(xPosition));
			// The bounce factor multiplies the position-based scale.
			scale *= item.getExtraScale();

			gl.glPushMatrix();

			gl.glBindTexture(GL10.GL_TEXTURE_2D, item.texture);

			gl.glTranslatef((float)(zoffx + (xPosition * 1)), 0f, 0.0f);
			gl.glScalef((float)scale, (float)scale, 1.0f);

			gl.glMultMatrixf(makeFloatBuffer(R));		

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// The quad spans ±1.3 in scaled units, so moving it down 2.6 and flipping y places the
			// mirror image directly under the tile. The half-grey colour with alpha 0.5 dims it
			// through the blending enabled in onSurfaceCreated.
			gl.glTranslatef(0, -2.6f, 0);
			gl.glScalef(1, -1, 1);
			gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);					
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);			
			// Restores full colour so the next tile is not drawn dimmed.
			gl.glColor4f(1f, 1f, 1f, 1f);
			gl.glPopMatrix();
		}

		 
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			m_backingWidth = width;
	    	m_backingHeight = height;
			gl.glViewport(0, 0, width, height);
		}

		 
		/**
		 * Runs whenever the context is created, including after it is lost.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_BLEND);

			// A new context holds none of the earlier textures, so every image is uploaded again.
			for (int i = 0; i < m_items.size(); i++) {
				m_items.get(i).texture = 0;
			}
			// Zeroes the background texture so it is also uploaded again.
			reset();
		}

		public boolean createFrameBuffer() {
		    // generate a frame buffer and a render buffer
		    // we need one color buffer to be attached to the frame buffer object
		    
		    GLES20.glGenFramebuffers(1, m_viewFramebuffer, 0);
		    GLES20.glGenRenderbuffers(1, m_viewRenderbuffer, 0);   
		   
		    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_viewFramebuffer[0]);
		    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_viewRenderbuffer[0]);
		    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
		                                    GLES20.GL_RENDERBUFFER, m_viewRenderbuffer[0]);
		    
		    // On failure, logs the status and returns false, leaving the generated names in the
		    // arrays.
		    if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
		    	Log.i("opengl","failed to make complete framebuffer object "
		               + String.valueOf(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)));		    
		        return false;
		    }
		    
		    return true;
		}		
		
		public void destroyFrameBuffer()
		{
		    GLES20.glDeleteFramebuffers(1, m_viewFramebuffer, 0);
		    GLES20.glDeleteRenderbuffers(1, m_viewRenderbuffer, 0);
		}		

		public void drawBackground(GL10 gl) {

			if (m_backgroundImage == null) return;
			
			if (m_backgroundTexture == 0) {
				m_backgroundTexture = imageToTexture(gl, m_backgroundImage);
			}

			// Identity matrices make the quad from -1 to 1 fill the viewport whatever the aspect
			// ratio.
			if (m_backgroundTexture != 0) {
				
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();				
				
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				
				gl.glPushMatrix();			
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_backgroundTexture);
				
				float vertices[] = {
					-1, -1,
					1, -1,
					-1, 1,
					1, 1
				};
				
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GTexturesB);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glPopMatrix();
			}
		}
		
	}

	public final int TEXTURESIZE = 256;
	public final int MAXTILES = 48;
	/**
	 * Number of tiles drawn on each side of the centre.
	 */
	public final int VISTILES = 3;
	/**
	 * SPREADIMAGE sets how far apart tiles are placed, and FLANKSPREAD caps the tilt, narrowing
	 * and shift of side tiles; drawItem uses both.
	 */
	public float SPREADIMAGE = 0.5f;
	public float FLANKSPREAD = 0.4f;

	/**
	 * Static, so all views and items share it. Each initialize replaces it with a handler bound to
	 * the calling thread's looper.
	 */
	private static Handler m_handler;

	/**
	 * FRICTION is the glide's deceleration in items per second squared. MAXSPEED caps the release
	 * speed in items per second.
	 */
	public float FRICTION = 40;
	public float MAXSPEED = 4;

	/**
	 * GL pointer calls need a direct, native-order buffer. The position is reset to 0 so GL reads
	 * from the first element.
	 */
	protected static FloatBuffer makeFloatBuffer(float[] arr) {
		
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

	protected static IntBuffer makeIntBuffer(int[] arr) {
		
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ip = bb.asIntBuffer();
		ip.put(arr);
		ip.position(0);
		return ip;
	}

	/**
	 * Four xyz vertices of a square of side 2.6, in triangle-strip order: bottom-left,
	 * bottom-right, top-left, top-right.
	 */
	private final float[] GVertices = { -1.3f, -1.3f, 0.0f, 1.3f, -1.3f,
			0.0f, -1.3f, 1.3f, 0.0f, 1.3f, 1.3f, 0.0f, };

	private FloatBuffer GVerticesB = makeFloatBuffer(GVertices);

	/**
	 * t = 1 at the bottom vertices, so the bitmap's first row appears at the top of the quad.
	 */
	private final float[] GTextures = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f,
			1.0f, 0.0f };
	
	private FloatBuffer GTexturesB = makeFloatBuffer(GTextures);

	public void initialize() {
		
		m_items = new ArrayList<CoverFlowItem>();

		m_renderer = new CFRenderer();
		// The renderer must be set before setRenderMode, since GLSurfaceView creates its render
		// thread in setRenderer.
		setRenderer(m_renderer);
		
		m_handler = new Handler();

		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public void reset() {		
		m_backgroundTexture = 0;		
	}	

	/**
	 * Wraps the offset into [0, count). Example: with 5 items and offset -1.3, floor(-0.26) is -1,
	 * giving -1.3 + 5 = 3.7.
	 */
	private double getNormalizedOffset() {
		int count = m_items.size();
		
		if (count == 0) return 0.0;
		
		double d = m_offset / count;		
		return m_offset - count*Math.floor(d);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only down, up and move are handled. Other actions, such as cancel, are consumed with no
		// effect. Returning true keeps the gesture's later events coming here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onTouchesBegan(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			onTouchesEnded(event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			onTouchesMoved(event);
		}

		return true;
	}

	private final void onTouchesBegan(MotionEvent event) {

		int pointerID = event.getPointerId(0);
		int pointerIndex = event.findPointerIndex(pointerID);		
		m_startPos = 10f * (event.getX(pointerIndex) / getWidth()) - 5f;
		m_startOff = m_offset;
		m_touchFlag = true;
		m_startTouch = new Point((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
		m_startTime = System.currentTimeMillis()/1000.0;
		m_lastPos = m_startPos;

		// A new touch stops any glide and snaps the offset to a whole index.
		endAnimation();

	}

	private final void onTouchesEnded(MotionEvent event) {
		int pointerID = event.getPointerId(0);
		int pointerIndex = event.findPointerIndex(pointerID);
		
		Rect clickableRect = new Rect(0, 0, getWidth(), getHeight());
		
		Point p = new Point((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
		double pos = (float) p.x / getWidth() * 10f - 5f;

		if (m_touchFlag) {
			
			// The tap area is a centered square with side height / 1.5. A 800x480 view
			// gives a 320 square from (240, 80), in the view's own coordinates like the touch.
			double clickableSize = clickableRect.height() / 1.5;			
			clickableRect.left += (int)((clickableRect.width() - clickableSize)/2);
			clickableRect.top += (int)((clickableRect.height() - clickableSize)/2);
			clickableRect.right = clickableRect.left + (int)(clickableSize);
			clickableRect.bottom = clickableRect.top + (int)(clickableSize);
			
			if (clickableRect.contains(p.x, p.y)) {
				
				// Adding 0.01 lets a value just under a whole number pick that number, so 2.995
				// gives item 3. After endAnimation the offset is already whole.
				int tileIndex = (int) Math.floor(getNormalizedOffset() + 0.01);				

				if (m_onCoverClickListener != null && !m_items.isEmpty()) {
					m_onCoverClickListener.onCoverClicked(this, m_items.get(tileIndex));
				}				
			}			
		} else {

			// The glide starts where the drag ended: the total drag distance is added to the
			// offset saved at touch start.
			m_startOff += m_startPos - pos;
			m_offset = m_startOff;

			double nTime = System.currentTimeMillis()/1000.0;
			double nDelta = nTime - m_startTime;
			double speed = (m_lastPos - pos) / nDelta;

			if (speed > MAXSPEED) {
				speed = MAXSPEED;
			} else if (speed < -MAXSPEED) {
				speed = -MAXSPEED;
			}

			startAnimation(speed);
		}
	}

	private final void onTouchesMoved(MotionEvent event) {
		
		int pointerID = event.getPointerId(0);
		int pointerIndex = event.findPointerIndex(pointerID);
		
		Rect clickableRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
		Point p = new Point((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));

		double pos = (float) p.x / clickableRect.width() * 10f - 5f;

		if (m_touchFlag) {
			int dx = Math.abs(p.x - m_startTouch.x);
			int dy = Math.abs(p.y - m_startTouch.y);
			
			// Moves below utils.dips2px(context, 10f) pixels on both axes are ignored, so jitter
			// during a tap does not scroll.
			if ((dx >= utils.dips2px(getContext(), 10f)) || (dy >= utils.dips2px(getContext(), 10f))) {
				m_touchFlag = false;
			} else {
				return;
			}			
		}
		
		// Index of the last item, which is the upper clamp in finite mode.
		int count = m_items.size() - 1;

		m_offset = m_startOff + (m_startPos - pos);

		if (!m_infiniteMode) {
			if (m_offset > count) {
				m_offset = count;
			}

			if (m_offset < 0) {
				m_offset = 0;
			}
		}
		
		requestRender();

		double nTime = System.currentTimeMillis()/1000.0;
		// Restarts the speed sample every 0.2 s, so a release uses only the recent motion.
		if ((nTime - m_startTime) > 0.2) {			
			m_startTime = nTime;
			m_lastPos = pos;
		}		
	}

	private TimerRunnable m_animationRunnable = new TimerRunnable() {
		 
		public void run() {
			if (isRunning == false) return;
			driveAnimation();
			
			m_handler.postDelayed(this, 30);
		}		
	};

	private double m_runDelta;
	private Bitmap m_backgroundImage;
	private int m_backgroundTexture;

	/**
	 * Acts only while a glide runs. It rounds the offset half up, clamps it in finite mode,
	 * redraws, and stops the runnable.
	 */
	private void endAnimation() {

		if (m_animationRunnable.isRunning) {
			int count = m_items.size() - 1;

			m_offset = Math.floor(m_offset + 0.5);

			if (!m_infiniteMode) {
				if (m_offset > count) {
					m_offset = count;
				}

				if (m_offset < 0) {
					m_offset = 0;
				}
			}
			
			requestRender();

			m_animationRunnable.isRunning = false;
			m_handler.removeCallbacks(m_animationRunnable);
		}
	}

	/**
	 * Rounds the distance v²/(2F) to the nearest whole final index, then computes the start speed
	 * that stops exactly there. Example: start 2.6 at speed 4 moves 0.2, so the final index is
	 * floor(3.3) = 3. The distance becomes 0.4, the speed √32 ≈ 5.66, and the run lasts 0.141 s.
	 */
	public void startAnimation(double speed) {
		
		if (m_animationRunnable.isRunning) {
			endAnimation();
		}

		double runDistance = (speed * speed) / (2f * FRICTION);

		if (speed < 0) {
			runDistance = -runDistance;
		}

		double finalPos = Math.floor(m_startOff + runDistance + 0.5);
		double modRunDistance = Math.abs(finalPos - m_startOff);

		m_startSpeed = Math.sqrt((2f * modRunDistance * FRICTION));

		if (finalPos < m_startOff) {
			m_startSpeed = -m_startSpeed;
		}

		m_runDelta = Math.abs(m_startSpeed / FRICTION);
		m_startTime = System.currentTimeMillis()/1000.0;
		
		m_handler.post(m_animationRunnable);
		m_animationRunnable.isRunning = true;
	}

	private void driveAnimation() {
		double runTime = (System.currentTimeMillis()/1000.0) - m_startTime;

		// Once the run time reaches the end, endAnimation snaps to the target, which removes any
		// rounding error left by the last tick.
		if (runTime >= m_runDelta) {
			endAnimation();
		} else {
			updateAnimationAtTime(runTime);
		}
		
	}

	private void updateAnimationAtTime(double time) {

		int count = m_items.size() - 1;

		if (time > m_runDelta) {
			time = m_runDelta;
		}

		// Uniform deceleration: the distance is v·t − F·t²/2, which reaches v²/(2F) at t = v/F. In
		// the example, 5.66 × 0.141 − 40 × 0.0199 / 2 ≈ 0.4.
		double runDist = (Math.abs(m_startSpeed) * time) - (FRICTION * time * time) / 2f;
		
		if (m_startSpeed < 0) {
			runDist = -runDist;
		}

		m_offset = m_startOff + runDist;
		
		if (!m_infiniteMode) {

			if (m_offset > count) {
				m_offset = count;
			}

			if (m_offset < 0) {
				m_offset = 0;
			}
		}
		
		requestRender();
	}

	public ArrayList<CoverFlowItem> getItems() {
		return m_items;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it appear on the next frame. It requests
	 * no redraw.
	 */
	public void setItems(ArrayList<CoverFlowItem> items) {
		for (CoverFlowItem item : items) {
			item.setParentView(this);
		}
		m_items = items;
	}
	
	/**
	 * Clears the texture so the image is uploaded in this view's context. It requests no redraw.
	 */
	public void add(CoverFlowItem item) {
		item.setParentView(this);
		item.texture = 0;
		m_items.add(item);
	}
	
	public int size() {
		return m_items.size();
	}
	
	public Bitmap getBackgroundImage() {
		return m_backgroundImage;
	}

	public void setBackgroundImage(Bitmap backgroundImage) {
		m_backgroundImage = backgroundImage;
	}

	public boolean isInfiniteMode() {
		return m_infiniteMode;
	}
	
	public void setInfiniteMode(boolean value) {
		m_infiniteMode = value;
	}

	public OnCoverClickListener getOnCoverClickListener() {
		return m_onCoverClickListener;
	}

	public void setOnCoverClickListener(OnCoverClickListener onCoverClickListener) {
		m_onCoverClickListener = onCoverClickListener;
	}
	
	/**
	 * The index is not clamped, and a running glide is not stopped. In infinite mode the frame
	 * wraps the index.
	 */
	public void setItemIndex(int index) {
		m_offset = index;
		requestRender();
	}
	
}
