/*
 * An ImageButton that fades its image when disabled. It also offers a helper that darkens a
 * drawable with a gray multiply filter.
 */
package com.evsano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonEx extends ImageButton
{
	public ImageButtonEx(Context context)
	{
		super(context);
	}

	public ImageButtonEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ImageButtonEx(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		
		if (enabled == true)
		{
			// From Jelly Bean on, setImageAlpha fades only the image. Disabled uses 100 of 255
			// there, and 70 with setAlpha on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				setImageAlpha(255);
			}
			else
				setAlpha(255);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				setImageAlpha(100);
			}
			else
				setAlpha(70);
		}
	}
	
	/**
	 * mutate keeps the filter from spreading to other drawables that share the same state.
	 * Multiplying by 0x88 scales each channel by about 0.53, so white becomes 0x888888. The same
	 * mutated instance is returned.
	 */
	public static Drawable convertDrawableToGrayScale(Drawable drawable)
	{
	    if (drawable == null)
	        return null;
	    
	    drawable = drawable.mutate();
	    
	    drawable.setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
	    
	    return drawable;
	}
}
