/*
 * Base class for screens. Each controller owns a vertical LinearLayout with a unique id, a
 * NavigationItem and a TabBarItem, and learns of its containers through the public
 * navigationController, tabController and splitViewController fields set from outside. Lifecycle
 * calls (appear, hide, unload, orientation change) pass down to the children registered with
 * addChildController. The controller listens to its own view's attach and layout changes and
 * funnels both into the overridable onGlobalLayout hook until viewDidUnload removes those
 * listeners. The remaining methods help with resources, dialogs, the keyboard, logging and
 * dismissal.
 */
package com.evsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ViewController implements MandraActivity.activityResultListener, View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    protected MandraActivity m_activity;
    protected LinearLayout m_view;
    public  NavigationController navigationController;
    public  TabController tabController;
    public  SplitViewController splitViewController;
    /**
     * Children receive viewDidAppear, viewDidHide, viewDidUnload and onOrientationChanged in the
     * order they were added. A controller added twice receives each call twice.
     */
    private ArrayList<ViewController> m_childViewControllers;
    private String m_title;
    private boolean m_hidesNavigationBar;

    private NavigationItem m_navigationItem;
    private TabBarItem m_tabBarItem;

    private boolean m_visible;

    public PopupWindow getPopupWindow() {
        return m_popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        m_popupWindow = popupWindow;
    }

    private PopupWindow m_popupWindow;

    public NavigationItem getNavigationItem() {
        return m_navigationItem;
    }

    public void setNavigationItem(NavigationItem navigationItem) {
        m_navigationItem = navigationItem;
    }

    public String getTitle() {
        return m_title;
    }

    public FragmentManager getFragmentManager() {
        return m_activity.getSupportFragmentManager();
    }

    /**
     * Removes the listeners the constructor added, so onGlobalLayout stops firing, then unloads
     * every child. For popups, dismiss calls this after viewDidHide.
     */
    public void viewDidUnload() {
        m_view.removeOnLayoutChangeListener(this);
        m_view.removeOnAttachStateChangeListener(this);

        for(ViewController vc : m_childViewControllers) vc.viewDidUnload();
    }

    public void viewDidAppear() {
        m_visible=true;
        for(ViewController vc : m_childViewControllers) vc.viewDidAppear();
    }

    public void viewDidHide() {
        m_visible=false;
        for(ViewController vc : m_childViewControllers) vc.viewDidHide();
    }

    public float px2dips(int px) {
        // Divides by the display density; at density 2.0, 30 px gives 15.0 dips.
        return px/m_activity.getResources().getDisplayMetrics().density;

    }

    public int dips2px(float dips) {
        // Rounds to the nearest pixel; 10.5 dips at density 1.5 is 15.75 and becomes 16.
        return Math.round(m_activity.getResources().getDisplayMetrics().density * dips);
    }

    /**
     * Requires both the navigation item and the tab bar item to be non-null. The containers are
     * refreshed only when set.
     */
    public void setTitle(String title) {
        m_title = title;
        m_navigationItem.setTitle(title);
        m_tabBarItem.setTitle(title);
        if(navigationController!=null) navigationController.refreshTitle();
        if(tabController!=null) tabController.refreshTitle();
    }

    /**
     * With updateNavigationBar false, only the stored title changes, and both items keep showing
     * the old text.
     */
    public void setTitle(String title, boolean updateNavigationBar) {
        if(updateNavigationBar)
            setTitle(title);
        else
            m_title = title;
    }

    /**
     * Shared by all controllers and counted down from Integer.MAX_VALUE, so the first id is
     * 2147483647 and the next is 2147483646.
     */
    private static int VIEWIDSEQ=Integer.MAX_VALUE;
    public static int newViewId() {
        return VIEWIDSEQ--;
    }

    public ViewController(MandraActivity activity) {
        m_activity = activity;
        m_childViewControllers = new ArrayList<ViewController>();
        m_navigationItem=new NavigationItem(this);
        m_tabBarItem = new TabBarItem(m_activity);
        m_view=new LinearLayout(activity);
        m_view.setOrientation(LinearLayout.VERTICAL);
        m_view.setId(ViewController.newViewId());

        // These listeners drive onGlobalLayout and are removed again in viewDidUnload.
        m_view.addOnAttachStateChangeListener(this);
        m_view.addOnLayoutChangeListener(this);
    }

    public LinearLayout getView() {
        return m_view;
    }

    public MandraActivity getActivity() {
        return m_activity;
    }

    public int imageNamed(String name) {
        int imageId = 0;

        name = "drawable/" + name;

        // getIdentifier returns 0 when no drawable has that name, so callers get 0 rather than an
        // exception.
        imageId = m_activity.getResources().getIdentifier(name,
                null, m_activity.getPackageName());

        return imageId;
    }

    public Drawable getDrawable(int imageId) {
        return m_activity.getResources().getDrawable(imageId);
    }

    public Bitmap bitmapNamed(String name) {
        return BitmapFactory.decodeResource(m_activity.getResources(), imageNamed(name));
    }

    public TabBarItem getTabBarItem() {
        return m_tabBarItem;
    }

    public void  setTabBarItem(TabBarItem tabBarItem) {
        m_tabBarItem = tabBarItem;
    }

    public boolean getHidesNavigationBar() {
        return m_hidesNavigationBar;
    }

    public void setHidesNavigationBar(boolean hidesNavigationBar) {
        m_hidesNavigationBar = hidesNavigationBar;
    }

    public void showModalViewController(ViewController viewController) {
        m_activity.showModalViewController(viewController);
    }

    public void dismissModalViewController() {
        m_activity.dismissModalViewController();
    }

    public Bitmap getBitmap(int id) {
        return BitmapFactory.decodeResource(m_activity.getResources(), id);
    }

    public void addChildController(ViewController viewController) {
        m_childViewControllers.add(viewController);
    }

    public void removeChildController(ViewController viewController) {
        m_childViewControllers.remove(viewController);
    }

    public boolean isVisible() {
        return m_visible;
    }

    public void onOrientationChanged(int newOrientation) {
        for(ViewController vc : m_childViewControllers) vc.onOrientationChanged(newOrientation);
    }

    public void hideVirtualKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when nothing has focus. The resulting exception is caught
            // and printed, and the keyboard stays as it is.
            imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getColor(int id) {
        return m_activity.getResources().getColor(id);
    }

    public String getString(int resourceId) {
        return m_activity.getString(resourceId);
    }

    /**
     * Looks up a string resource by name. When no such resource exists the id is 0, the lookup
     * throws, and the catch makes the method return null.
     */
    public String getString(String resourceId) {
        String text=null;

        try {
            final Resources resources = m_activity.getResources();
            int resId = resources.getIdentifier(resourceId, "string", m_activity.getPackageName());
            text=getString(resId);
        } catch (Exception ex) {
            //nn faccio niente
        }

        return text;
    }

    public View inflate(int resource) {
        LayoutInflater inflater = m_activity.getLayoutInflater();
        // With a null root the inflated view is returned unattached, and layout params declared on
        // its root element are not applied.
        return inflater.inflate(resource,null);
    }

    public View inflate(int resource, ViewGroup root) {
        LayoutInflater inflater = m_activity.getLayoutInflater();
        // With a non-null root the inflated layout is attached to root, and root itself is
        // returned.
        return inflater.inflate(resource,root);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false means the result was not handled here; subclasses override this to claim
        // it.
        return false;
    }

    /**
     * Picks one way to close. A popup is dismissed, then hidden and unloaded. Otherwise the
     * controller is popped with animation if it is the top of a navigation stack holding more than
     * one controller. Otherwise the modal is dismissed, but only if this is the activity's current
     * controller; in any other position nothing happens.
     */
    public void dismiss() {
        if(m_popupWindow!=null) {
            m_popupWindow.dismiss();
            viewDidHide();
            viewDidUnload();
        } else {
            if(navigationController!=null && navigationController.getViewControllers().size() > 1 && navigationController.getCurrentViewController()==this) {
                navigationController.popViewController(true);
            } else {
                if(m_activity.getCurrentViewController()==this) {
                    dismissModalViewController();
                }
            }
        }
    }
    public void addCloseModalBarBtn() {
        addCloseModalBarBtn("Chiudi");
    }

    /**
     * The button always calls dismissModalViewController, however the controller is shown, and
     * replaces any left button of the navigation item.
     */
    public void addCloseModalBarBtn(String sBtnTxt) {
        Button b = new Button(m_activity);
        b.setText(sBtnTxt);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissModalViewController();
            }
        });
        getNavigationItem().setLeftButton(b);
    }

    public void showErrorMsg(String msg) {
        // showErrorMsg and showMsg build the same dialog, with a single OK button that only closes
        // it.
        AlertDialog.Builder b=new AlertDialog.Builder(m_activity);
        b.setMessage(msg)
        .setNeutralButton("OK",null)
        .show();
    }

    public void showMsg(String msg) {
        AlertDialog.Builder b=new AlertDialog.Builder(m_activity);
        b.setMessage(msg)
        .setNeutralButton("OK",null)
        .show();
    }

    public Bitmap getViewBitmap() {
        return utils.getBitmapFromView(m_view);
    }

    public boolean handleBackPressed() {
        // false means the back press was not consumed; subclasses return true to stop the default
        // handling.
        return false;
    }

    public void logD(String txt) {
        // The tag is the canonical name of the runtime class, so subclasses log under their own
        // name.
        Log.d(getClass().getCanonicalName(),txt);
    }

    public void logW(String txt) {
        Log.w(getClass().getCanonicalName(),txt);
    }

    public void logE(String txt) {
        Log.e(getClass().getCanonicalName(),txt);
    }

    public void logI(String txt) {
        Log.i(getClass().getCanonicalName(),txt);
    }
    // called when the view is attached to a window or its layout changes
    public void onGlobalLayout() {};

    @Override
    public void onViewAttachedToWindow(View v) {
        // Runs on attach and again on every layout change, so an override may be called many times
        // and has to tolerate repeats.
        onGlobalLayout();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onGlobalLayout();
    }

    public boolean getNeedsLayout() {
        return m_needsLayout;
    }

    public void setNeedsLayout(boolean needsLayout) {
        m_needsLayout = needsLayout;
    }

    /**
     * The flag is only stored and returned here; nothing in this class reads it.
     */
    private boolean m_needsLayout;

}
