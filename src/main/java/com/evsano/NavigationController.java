package com.evsano;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of controllers under a navigation bar. The bar shows the top controller's
 * NavigationItem: its title, its left button or else a back button (from the second controller
 * up), and its right buttons. The bar is hidden while the top controller hides it.
 * Every stacked view stays in the content frame; only the top one is visible.
 */
public class NavigationController extends ViewController {
    private static final int ANIMATION_DURATION = 250;

    private ArrayList<ViewController> m_viewControllers = new ArrayList<ViewController>();
    private ToolBar m_navigationBar;
    private LinearLayout m_leftButtons;
    private TextView m_titleLbl;
    private LinearLayout m_rightButtons;
    private FrameLayout m_contentView;
    private Button m_backBtn;

    public NavigationController(MandraActivity activity, ViewController rootViewController) {
        super(activity);

        m_navigationBar = new ToolBar(m_activity);
        m_navigationBar.setGravity(Gravity.CENTER_VERTICAL);
        m_navigationBar.setMinimumHeight(dips2px(44));

        m_leftButtons = new LinearLayout(m_activity);
        m_leftButtons.setGravity(Gravity.CENTER_VERTICAL);
        m_navigationBar.addView(m_leftButtons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        m_titleLbl = new TextView(m_activity);
        m_titleLbl.setGravity(Gravity.CENTER);
        m_titleLbl.setSingleLine(true);
        m_titleLbl.setTypeface(Typeface.DEFAULT_BOLD);
        m_titleLbl.setTextSize(18);
        // The title takes the width the buttons leave.
        m_navigationBar.addView(m_titleLbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        m_rightButtons = new LinearLayout(m_activity);
        m_rightButtons.setGravity(Gravity.CENTER_VERTICAL);
        m_navigationBar.addView(m_rightButtons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        m_backBtn = new Button(m_activity);
        m_backBtn.setText("Indietro");
        m_backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popViewController(true);
            }
        });

        m_contentView = new FrameLayout(m_activity);

        m_view.addView(m_navigationBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_view.addView(m_contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        pushViewController(rootViewController, false);
    }

    /**
     * Returns a copy in bottom-first order.
     */
    public List<ViewController> getViewControllers() {
        return new ArrayList<ViewController>(m_viewControllers);
    }

    public ViewController getCurrentViewController() {
        if(m_viewControllers.isEmpty()) return null;
        return m_viewControllers.get(m_viewControllers.size()-1);
    }

    /**
     * The previous top is hidden and stays loaded. The new one appears only while this controller
     * is visible; otherwise it appears with it.
     */
    public void pushViewController(ViewController viewController, boolean animated) {
        ViewController prev = getCurrentViewController();
        if(prev!=null) {
            if(isVisible()) prev.viewDidHide();
            prev.getView().setVisibility(View.GONE);
        }

        viewController.navigationController = this;
        m_viewControllers.add(viewController);
        View v = viewController.getView();
        if(v.getParent()!=null) ((ViewGroup) v.getParent()).removeView(v);
        m_contentView.addView(v, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        v.setVisibility(View.VISIBLE);
        if(animated && prev!=null) slideIn(v, 1.0f);

        refreshNavigationBar();
        if(isVisible()) viewController.viewDidAppear();
    }

    /**
     * The root is never popped. The popped controller is unloaded and leaves the stack.
     */
    public void popViewController(boolean animated) {
        if(m_viewControllers.size()<=1) return;

        ViewController vc = m_viewControllers.remove(m_viewControllers.size()-1);
        if(isVisible()) vc.viewDidHide();
        vc.viewDidUnload();
        vc.navigationController = null;
        m_contentView.removeView(vc.getView());

        ViewController top = getCurrentViewController();
        top.getView().setVisibility(View.VISIBLE);
        if(animated) slideIn(top.getView(), -1.0f);

        refreshNavigationBar();
        if(isVisible()) top.viewDidAppear();
    }

    private void slideIn(View v, float fromXDelta) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXDelta, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        a.setDuration(ANIMATION_DURATION);
        v.startAnimation(a);
    }

    /**
     * Shows the top controller's title in the bar.
     */
    public void refreshTitle() {
        ViewController top = getCurrentViewController();
        if(top==null) return;
        m_titleLbl.setText(top.getNavigationItem().getTitle());
    }

    /**
     * Rebuilds the bar from the top controller's NavigationItem.
     */
    void refreshNavigationBar() {
        ViewController top = getCurrentViewController();
        if(top==null) return;
        NavigationItem item = top.getNavigationItem();

        m_navigationBar.setVisibility(top.getHidesNavigationBar() ? View.GONE : View.VISIBLE);

        m_leftButtons.removeAllViews();
        if(item.getLeftButton()!=null) {
            addBarButton(m_leftButtons, item.getLeftButton());
        } else if(m_viewControllers.size()>1 && !item.getHidesBackButton()) {
            addBarButton(m_leftButtons, m_backBtn);
        }

        m_rightButtons.removeAllViews();
        for(View b : item.getRightButtons()) addBarButton(m_rightButtons, b);

        refreshTitle();
    }

    private void addBarButton(LinearLayout container, View button) {
        if(button.getParent()!=null) ((ViewGroup) button.getParent()).removeView(button);
        container.addView(button);
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        ViewController top = getCurrentViewController();
        if(top!=null) top.viewDidAppear();
    }

    @Override
    public void viewDidHide() {
        ViewController top = getCurrentViewController();
        if(top!=null) top.viewDidHide();
        super.viewDidHide();
    }

    @Override
    public void viewDidUnload() {
        // Top first, then down to the root, before this controller's own unload.
        for(int i=m_viewControllers.size()-1; i>=0; i--) {
            ViewController vc = m_viewControllers.get(i);
            vc.viewDidUnload();
            vc.navigationController = null;
        }
        m_viewControllers.clear();
        super.viewDidUnload();
    }

    /**
     * The top controller may consume back first; otherwise one controller above the root is
     * popped. At the root back is not consumed.
     */
    @Override
    public boolean handleBackPressed() {
        ViewController top = getCurrentViewController();
        if(top!=null && top.handleBackPressed()) return true;
        if(m_viewControllers.size()>1) {
            popViewController(true);
            return true;
        }
        return false;
    }

    /**
     * Every stacked controller is told, hidden ones included.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);

        for(ViewController viewController : m_viewControllers) {
            viewController.onOrientationChanged(orientation);
        }
    }
}
