/*
 * Turns a finger dragged around the view's center into a rotation angle, and onDraw rotates the
 * canvas by that angle before the image is drawn. On a down event the touch listener records the
 * finger's polar angle. On each move it adds the change in that angle to the knob's angle through
 * setAngle, which clamps to [minAngle, maxAngle] unless infinite mode is on, and then notifies the
 * listener. Rotation is relative to where the finger lands, so the knob never jumps to the touch
 * point.
 */
package com.evsano;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws a knob that rotates in response to user touch events.
 */
public class RotaryKnobView extends ImageView {

    public interface OnAngleChangedListener {
        void onAngleChanged(RotaryKnobView knob, float newAngle);
    }

    private OnAngleChangedListener angleChangedListener;

     /** current angle, in degrees */
    private float angle = 0f;

    /**
     * Finger's polar angle at the last down or move event; the next move's delta is measured from
     * it.
     */
    private float theta_old = 0.0f;
    private float angle_old = 0.0f;

    private float minAngle = 0.0f;
    private float maxAngle = 360.0f;
    /**
     * True by default, so the angle can grow past 360 or below 0 without limit until this is set
     * false.
     */
    private boolean infiniteMode = true;

    public RotaryKnobView(Context context) {
        super(context);
        initialize();
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Returns current angle, in degrees.
     */
    public float getAngle() {
        return angle;
    }


    /**
     * In bounded mode a value outside the range is pinned to the nearest bound, e.g. min 0, max
     * 270 and input 300 stores 270. invalidate() then makes onDraw repaint with the new rotation.
     */
    public void setAngle(float angle)
    {
        this.angle = angle;
        if(!infiniteMode)
        {
            if(this.angle < this.minAngle )
                this.angle = this.minAngle;
            if(this.angle > this.maxAngle)
                this.angle = this.maxAngle;
        }

        invalidate();
    }

    public OnAngleChangedListener getOnAngleChangedListener() {
        return angleChangedListener;
    }

    public void setOnAngleChangedListener(OnAngleChangedListener listener) {
        angleChangedListener = listener;
    }

    /**
     * Calculates the angle from the view's center to the point (x,y),
     * in degrees, in the range [0, 360).
     */
    private float getTheta(final float x, final float y) {
        // Offsets from the view's center, in pixels.
        final float dx = x - (float)getWidth() / 2.0f;
        final float dy = y - (float)getHeight() / 2.0f;
        final float len = (float) Math.sqrt(dx * dx + dy * dy);
        final float cos = dx / len;
        final float sin = dy / len;
        // atan2 gives (-180, 180] in screen coordinates where y grows downward, so a point right
        // of center gives 0 and a point below it gives 90.
        float theta = (float) Math.atan2(sin, cos) * (180f / (float) Math.PI);
        if(theta < 0)
            theta += 360;
        return theta;
    }

    public void initialize() {
        setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(final View v, final MotionEvent event) {
                float theta, delta_theta;

                // Always tracks the first pointer of the gesture.
                int pointerIndex = event.findPointerIndex(event.getPointerId(0));
                // getAction() is compared unmasked, so only these two actions are handled; up,
                // cancel and extra-pointer events do nothing but are still consumed.
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):

                        Log.i("rotary", "Pointer down");

                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);

                        // Resetting the reference on every new touch makes the rotation relative
                        // to where the finger lands.
                        theta_old = getTheta(x, y);
                        angle_old = angle;

                        break;
                    case (MotionEvent.ACTION_MOVE):

                        x = event.getX(pointerIndex);
                        y = event.getY(pointerIndex);

                        theta = getTheta(x, y);
                        delta_theta = theta - theta_old;

                        // If picture is spun more than 1/2 revolution in a move event,
                        // assume the intervening events occurred fast and accumulated.
                        // Adjust the delta backward to account properly for the rotation direction.
                        if (delta_theta > 180) {
                            // E.g. old 10, new 350 gives 340, corrected to -20, a small
                            // counter-clockwise step across the 0 line.
                            delta_theta -= 360;
                        } else if (delta_theta < -180) {
                            // E.g. old 350, new 10 gives -340, corrected to +20, a small clockwise
                            // step across the 0 line.
                            delta_theta += 360;
                        }

                        // Advancing the reference each move keeps every delta per event rather
                        // than cumulative since the touch began.
                        theta_old = theta;

                        setAngle(angle + delta_theta);

                        Log.i("knob", String.format("theta %2f  delta theta %.2f", theta, delta_theta));


                        if (angleChangedListener != null) {
                            // Receives the angle after clamping, and is called on every move even
                            // when clamping left the angle unchanged.
                            angleChangedListener.onAngleChanged(RotaryKnobView.this, angle);
                        }

                        break;
                }


                // Consuming every event keeps the move events of the gesture coming to this view.
                return true;
            }


        });
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rotates about the view's center before the image draws, so the drawable appears turned;
        // positive degrees turn clockwise on screen.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }


    public float getMinAngle() {
        return minAngle;
    }

    /**
     * Does not re-clamp the current angle; the bound applies from the next setAngle call.
     */
    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    public boolean isInfiniteMode() {
        return infiniteMode;
    }

    public void setInfiniteMode(boolean infiniteMode) {
        this.infiniteMode = infiniteMode;
    }
}
