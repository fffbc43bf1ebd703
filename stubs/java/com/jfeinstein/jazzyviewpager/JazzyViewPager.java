/*
 * Stand-in for JazzyViewPager: an androidx ViewPager with a page transition effect. Standard
 * scrolls the pages as ViewPager does; FlipHorizontal keeps both pages in place and turns them
 * about their vertical axis. The effect finds the pages through setObjectForPosition.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {
    public enum TransitionEffect {
        Standard,
        FlipHorizontal
    }

    private TransitionEffect m_effect = TransitionEffect.Standard;
    private final HashMap<Integer, Object> m_objects = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        m_effect = effect;
        // Pages left turned by the previous effect are put back.
        for (Object object : m_objects.values()) {
            if (object instanceof View) resetPage((View) object);
        }
    }

    public void setObjectForPosition(Object object, int position) {
        m_objects.put(position, object);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (m_effect == TransitionEffect.FlipHorizontal) {
            View left = viewForPosition(position);
            View right = viewForPosition(position + 1);
            if (offset == 0) {
                if (left != null) resetPage(left);
                if (right != null) resetPage(right);
            } else {
                // The first half of the scroll turns the left page away, the second half turns
                // the right page in; each is moved back by the scroll so it stays in place.
                if (left != null) {
                    left.setTranslationX(offsetPixels);
                    left.setRotationY(180 * offset);
                    left.setVisibility(offset < 0.5f ? View.VISIBLE : View.INVISIBLE);
                }
                if (right != null) {
                    right.setTranslationX(offsetPixels - getWidth() - getPageMargin());
                    right.setRotationY(-180 * (1 - offset));
                    right.setVisibility(offset >= 0.5f ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private View viewForPosition(int position) {
        Object object = m_objects.get(position);
        return object instanceof View ? (View) object : null;
    }

    private void resetPage(View page) {
        page.setTranslationX(0);
        page.setRotationY(0);
        page.setVisibility(View.VISIBLE);
    }
}
