/*
 * Gives pressed-state feedback to a view: it tints on ACTION_DOWN and restores on ACTION_UP or
 * ACTION_CANCEL. The target is either the view given at construction, held weakly, or the view
 * that was touched. ImageViews get a color filter on the image. TextViews with compound drawables
 * get the filter on those drawables. Any other view has its background changed, using a snapshot
 * of the original background taken on the first DOWN.
 */
package com.evsano;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class GenericButtonHighlighterOnTouchListener implements View.OnTouchListener 
{
	protected Drawable m_originalBackground;
    /**
     * Held weakly so the listener does not keep the view alive. Once the view is collected,
     * onTouch does nothing and returns false.
     */
    protected WeakReference<View> m_viewToHiglightRef;
    private int m_highlightColor;

    public GenericButtonHighlighterOnTouchListener()
    {
    	m_originalBackground = null;
    	m_viewToHiglightRef = null;
        initialize();
    }

    public GenericButtonHighlighterOnTouchListener(View viewToHiglight)
    {
    	m_originalBackground = null;

        m_viewToHiglightRef = new WeakReference<View>(viewToHiglight);

        initialize();
    }

    protected void initialize() {
        // Semi-transparent gray, with alpha 155 of 255. Used only by the ImageView and TextView
        // branches.
        m_highlightColor = Color.argb(155, 185, 185, 185);
    }

    @Override
    public boolean onTouch(View originalView, MotionEvent event)
    {
        View view = m_viewToHiglightRef != null ? m_viewToHiglightRef.get() : originalView;
        if (view == null)
        	return false;
        
        // The snapshot is taken once and then kept. If the view has no background, the null access
        // throws and is swallowed, so the snapshot stays null and the next DOWN tries again.
        if (event.getAction() == MotionEvent.ACTION_DOWN && m_originalBackground == null)
        {
			try
			{
				m_originalBackground = view.getBackground().getConstantState().newDrawable();
			}
			catch (Exception err) 
			{
				
			}
        }

        boolean specialHandlerFound = false;
        
        // Only DOWN, and UP or CANCEL, change the image filter.
        if (view instanceof ImageView)
        {
        	if (event.getAction() == MotionEvent.ACTION_DOWN)
        	{
        		((ImageView)view).setColorFilter(m_highlightColor);
        		specialHandlerFound = true;
        	}
        	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        	{
        		((ImageView)view).setColorFilter(0);
        		specialHandlerFound = true;
        	}
        }
        else if (view instanceof TextView)
        {
        	// A TextView without any compound drawable leaves specialHandlerFound false and falls
        	// through to the background handling below.
        	Drawable[] compoundDrawables = ((TextView)view).getCompoundDrawables();
        	for (Drawable d : compoundDrawables)
        	{
        		if (d != null)
        		{
        			if (event.getAction() == MotionEvent.ACTION_DOWN)
        			{
        				d.setColorFilter(m_highlightColor, PorterDuff.Mode.SRC_ATOP);
        				specialHandlerFound = true;
        			}
        			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        			{
        				d.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        				specialHandlerFound = true;
        			}
        		}
        	}
        }
        
        // There are three cases. A color background is replaced by light gray and restored to the
        // saved color. Any other saved drawable gets a multiply filter that is cleared on release.
        // With no snapshot, the background is set to gray and removed on release.
        if (view != null && specialHandlerFound == false)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (m_originalBackground instanceof ColorDrawable)
                {
                    view.setBackgroundColor(0xffd6d6d6);
                }
                else if (m_originalBackground != null)
                {
                    @SuppressWarnings("deprecation")
					Drawable background = view.getBackground();
                    background.setColorFilter(0xffd6d6d6, PorterDuff.Mode.MULTIPLY);
                }
                else
                {
                    view.setBackgroundColor(0xffd6d6d6);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
            	if (m_originalBackground instanceof ColorDrawable)
                {
            		view.setBackgroundColor(((ColorDrawable)m_originalBackground).getColor());
                }
                else if (m_originalBackground != null) 
                {
                    @SuppressWarnings("deprecation")
					Drawable background = view.getBackground();
                    background.setColorFilter(null);
                }
                else
                {
                	view.setBackgroundDrawable(null);
                }
            }
        }

        // Returning false leaves the event unconsumed, so click and other touch handlers still
        // receive it.
        return false;
    }

    public int getHighlightColor()
    {
        return m_highlightColor;
    }

    /**
     * Takes effect on the next DOWN. The background fallback always uses its fixed gray instead.
     */
    public void setHighlightColor(int value)
    {
        m_highlightColor = value;
    }
}
