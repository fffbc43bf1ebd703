/*
 * A horizontal LinearLayout with a 20dip minimum height and 2dip padding on every side. When a
 * background drawable is set on the shared static appearance, it is applied as the bar's
 * background. Every constructor runs initialize, which applies these settings.
 */
package com.evsano;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToolBar extends LinearLayout {

    public static class Appearance {
        public Drawable BACKGROUND_DRAWABLE = null;
    }

    /**
     * Static, so one Appearance is shared by every toolbar; BACKGROUND_DRAWABLE must be set before
     * a toolbar is built, because it is read only in initialize.
     */
    public static Appearance appearance = new Appearance();

    public Drawable getBackgoundDrawable() {
        return appearance.BACKGROUND_DRAWABLE;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @SuppressLint("NewApi")
    public ToolBar(Context context) {
        super(context);
        initialize();
    }

    @SuppressLint("NewApi")
    private void initialize() {
        setMinimumHeight(utils.dips2px(getContext(), 20));
        setOrientation(HORIZONTAL);
        int p = utils.dips2px(getContext(), 2);
        setPadding(p, p, p, p);

        if (getBackgoundDrawable() != null) {
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(getBackgoundDrawable());
            } else {
                setBackgroundDrawable(getBackgoundDrawable());
            }
        }
    }
}
