/*
 * Stand-in for MagicProgressWidget's MagicProgressCircle: a view drawing a progress ring, the
 * percent given as a fraction (0 to 1). setSmoothPercent animates to the new value.
 */
package com.liulishuo.magicprogresswidget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey full ring and a blue arc from the top, sweeping 360 times the fraction. Its stroke
 * and colours are fixed and its XML attributes go unread, unlike the library, which reads them.
 */
public class MagicProgressCircle extends View {
    private static final int RING_COLOR = 0x33000000;
    private static final int PROGRESS_COLOR = 0xFF2196F3;

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_rect = new RectF();
    private float m_percent;
    private ValueAnimator m_animator;

    public MagicProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setPercent(float percent) {
        if (m_animator != null) m_animator.cancel();
        m_percent = percent;
        invalidate();
    }

    public void setSmoothPercent(float percent) {
        if (m_animator != null) m_animator.cancel();
        m_animator = ValueAnimator.ofFloat(m_percent, percent);
        m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                m_percent = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        m_animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float inset = m_paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        m_rect.set(left + inset, top + inset, left + size - inset, top + size - inset);

        m_paint.setColor(RING_COLOR);
        canvas.drawArc(m_rect, 0, 360, false, m_paint);
        m_paint.setColor(PROGRESS_COLOR);
        canvas.drawArc(m_rect, -90, 360 * m_percent, false, m_paint);
    }
}
