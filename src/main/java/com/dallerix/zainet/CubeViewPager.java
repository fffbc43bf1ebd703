/*
 * ViewPager whose page-change animation length can be scaled. Both constructors use reflection to
 * replace ViewPager's private scroller with a ScrollerCustomDuration that reuses the pager's own
 * static interpolator. setScrollDurationFactor passes the factor on to that scroller, and
 * startScroll multiplies every requested duration by it.
 */
package com.dallerix.zainet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class CubeViewPager extends ViewPager {
    /**
     * Remains null if the reflective swap throws, so setScrollDurationFactor depends on the swap
     * having succeeded.
     */
    private ScrollerCustomDuration mScroller = null;

    public CubeViewPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public CubeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    // Replaces ViewPager's private scroller via reflection so the scroll duration can be scaled
    private void postInitViewPager() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // sInterpolator is a static field, which is why it is read with get(null).
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator)interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        mScroller.setScrollDurationFactor(scrollFactor);
    }

    public class ScrollerCustomDuration extends Scroller {
        /**
         * A factor of 1 keeps ViewPager's own durations unchanged.
         */
        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, android.graphics.Interpolator interpolator, boolean flywheel) {
            super(context, (android.view.animation.Interpolator)interpolator, flywheel);
        }

        public ScrollerCustomDuration(Context context) {
            super(context);
        }

        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, a factor of 2.5 turns a 250 ms request into 625 ms; the int cast
            // truncates, so 0.5 × 251 = 125.5 becomes 125.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
