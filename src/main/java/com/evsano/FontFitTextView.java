package com.evsano;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line fitting TextView: the text size shrinks from the maximum, one pixel at a time,
 * until the text fits the width, but not below the minimum. Sizes are in pixels.
 */
public class FontFitTextView extends TextView {
    private float m_maxTextSize;
    private float m_minTextSize = 1;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_maxTextSize = getTextSize();
    }

    public void setMaxTextSize(float maxTextSize) {
        m_maxTextSize = maxTextSize;
        refitText(getText().toString(), getWidth());
    }

    public void setMinTextSize(float minTextSize) {
        m_minTextSize = minTextSize;
        refitText(getText().toString(), getWidth());
    }

    private void refitText(String text, int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        // Not laid out yet: onSizeChanged fits it later.
        if(available <= 0) return;

        Paint paint = new Paint(getPaint());
        float size = m_maxTextSize;
        paint.setTextSize(size);
        while(size > m_minTextSize && paint.measureText(text) > available) {
            size = Math.max(size - 1, m_minTextSize);
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w != oldw) refitText(getText().toString(), w);
    }
}
