/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator, for androidx's ViewPager: a view drawing
 * one dot per page of the pager, the current page's dot highlighted. It follows page changes and
 * adapter replacements.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one 4 dp dot per adapter page, two radii apart, centred in the view, with the current
 * page's dot darker. It follows page selection and adapter swaps through listeners added in
 * setViewPager. Its radius and colours are fixed and its styled XML attributes go unread, unlike
 * the library, which reads them.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
    private static final int PAGE_COLOR = 0xFFBBBBBB;
    private static final int CURRENT_PAGE_COLOR = 0xFF444444;

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_radius;
    private ViewPager m_viewPager;
    private int m_currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager view) {
        m_viewPager = view;
        m_viewPager.addOnPageChangeListener(this);
        m_viewPager.addOnAdapterChangeListener(this);
        m_currentPage = m_viewPager.getCurrentItem();
        invalidate();
    }

    private int getPageCount() {
        if (m_viewPager == null || m_viewPager.getAdapter() == null) return 0;
        return m_viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * m_radius + Math.max(count - 1, 0) * m_radius * 2);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * m_radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) return;

        // Dots are 2 radii wide with 2 radii between them, centred in the view.
        float step = 4 * m_radius;
        float contentWidth = count * step - 2 * m_radius;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2 + m_radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            m_paint.setColor(i == m_currentPage ? CURRENT_PAGE_COLOR : PAGE_COLOR);
            canvas.drawCircle(x + i * step, y, m_radius, m_paint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        m_currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
        m_currentPage = viewPager.getCurrentItem();
        // The page count may have changed, and with it the width wanted.
        requestLayout();
        invalidate();
    }
}
