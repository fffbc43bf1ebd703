package com.evsano;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * What a controller shows in its NavigationController's bar: title, left button and right
 * buttons. A change made while the controller is stacked is shown at once.
 */
public class NavigationItem {
    private ViewController m_viewController;
    private String m_title;
    private View m_leftButton;
    private List<View> m_rightButtons = new ArrayList<View>();
    private boolean m_hidesBackButton;

    /**
     * Called from the ViewController constructor, before the subclass fields are set: it only
     * keeps the reference.
     */
    public NavigationItem(ViewController viewController) {
        m_viewController = viewController;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
        if(m_viewController.navigationController!=null) m_viewController.navigationController.refreshTitle();
    }

    public View getLeftButton() {
        return m_leftButton;
    }

    /**
     * A left button takes the place of the back button.
     */
    public void setLeftButton(View leftButton) {
        m_leftButton = leftButton;
        refreshNavigationBar();
    }

    public List<View> getRightButtons() {
        return m_rightButtons;
    }

    /**
     * Shown left to right in list order. Null clears them.
     */
    public void setRightButtons(List<View> rightButtons) {
        m_rightButtons = rightButtons!=null ? new ArrayList<View>(rightButtons) : new ArrayList<View>();
        refreshNavigationBar();
    }

    public boolean getHidesBackButton() {
        return m_hidesBackButton;
    }

    public void setHidesBackButton(boolean hidesBackButton) {
        m_hidesBackButton = hidesBackButton;
        refreshNavigationBar();
    }

    private void refreshNavigationBar() {
        if(m_viewController.navigationController!=null) m_viewController.navigationController.refreshNavigationBar();
    }
}
