package com.evsano;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Title and icon a TabController shows in a controller's tab. Both are read when the tab is added.
 */
public class TabBarItem {
    private Context m_context;
    private String m_title;
    private int m_iconResId;

    public TabBarItem(Context context) {
        m_context = context;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setIcon(int resId) {
        m_iconResId = resId;
    }

    /**
     * Null when no icon was set.
     */
    public Drawable getIcon() {
        if(m_iconResId==0) return null;
        return m_context.getResources().getDrawable(m_iconResId);
    }
}
