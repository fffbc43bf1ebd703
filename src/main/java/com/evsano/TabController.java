/*
 * Builds a TabHost inside the controller's view and shows one child ViewController per tab,
 * forwarding lifecycle events to the tab being shown. init creates the host with a vertical layout
 * holding the tab bar and a content frame, ordered by TabPosition. init must run before any tab is
 * added, because it creates the controller list. Each tab is tagged with its index in that list;
 * onTabChanged parses the tag back to pick m_currTab, hides the previous controller and shows the
 * new one. reloadTabs rebuilds every tab spec from the list, so the tags again match the indices
 * after a removal.
 */
package com.evsano;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class TabController extends ViewController implements android.widget.TabHost.OnTabChangeListener {
	
	public static enum TabPosition {
		TOP, BOTTOM
	}
	
	protected TabHost m_tabHost;
	protected TabWidget m_tabWidget;
	
	
	
	/**
	 * Read only by createTabRoot during init; the two-argument constructor sets it before init
	 * runs, and later changes do not move the bar.
	 */
	private TabPosition m_tabPosition = TabPosition.TOP;
	private LinearLayout m_tabRootView;
	private ArrayList<ViewController> m_viewControllers;
	
	/**
	 * Controller of the selected tab; null until the first onTabChanged and after that controller
	 * is removed. Back presses and visibility events go to it.
	 */
	private ViewController m_currTab;

	public void init() {
		
		// Built in code rather than from XML. setup() finds its children by the android.R.id.tabs
		// and tabcontent ids, so the root holding them must be added before setup runs.
		m_tabHost = new TabHost(m_activity, null);
		m_tabRootView = createTabRoot();
		
		m_tabHost.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_tabHost.addView(m_tabRootView);
		
		m_tabHost.setup();
		m_tabHost.setOnTabChangedListener(this);
		m_view.addView(m_tabHost);
		m_viewControllers = new ArrayList<ViewController>();
	}

	public void hideTabBar() {
		m_tabWidget.setVisibility(View.GONE);
	}

	public void showTabBar() {
		m_tabWidget.setVisibility(View.VISIBLE);
	}

	public TabController(MandraActivity activity) {
		super(activity);
		init();
	}
	
	public TabController(MandraActivity activity, TabPosition tabPosition) {
		super(activity);
		m_tabPosition = tabPosition;
		init();
	}
	
	private LinearLayout createTabRoot() {
		LinearLayout tabRoot = new LinearLayout(m_activity);
		tabRoot.setOrientation(LinearLayout.VERTICAL);
		tabRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// TOP adds the bar first and the content below it; BOTTOM reverses the order.
		if(m_tabPosition == TabPosition.TOP) {
			tabRoot.addView(createTabWidget());
			tabRoot.addView(createTabContent());
		} else if(m_tabPosition == TabPosition.BOTTOM) {
			tabRoot.addView(createTabContent());
			tabRoot.addView(createTabWidget());
		}
		
		return tabRoot;
	}

	private FrameLayout createTabContent() {
		FrameLayout tabContent = new FrameLayout(m_activity);
		tabContent.setId(android.R.id.tabcontent);
		LinearLayout.LayoutParams tabContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 gives the content all the height left over after the weight-0, wrap-content tab
		// bar.
		tabContentParams.weight = 1;
		tabContent.setLayoutParams(tabContentParams);

		return tabContent;
	}

	private TabWidget createTabWidget() {
		TabWidget tabWidget = new TabWidget(m_activity);
		tabWidget.setId(android.R.id.tabs);
		LinearLayout.LayoutParams tabWidgetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tabWidgetParams.weight = 0;
		tabWidget.setLayoutParams(tabWidgetParams);
		// 0 means no resource, keeping the default look; otherwise the same resource id is used as
		// both divider and bar background.
		if (getTabDividerDrawable() != 0) {
			tabWidget.setDividerDrawable(getTabDividerDrawable());
			tabWidget.setBackgroundResource(getTabDividerDrawable());
		}
		
		m_tabWidget = tabWidget;

		return tabWidget;
	}
	
	/**
	 * Subclasses override this to return a drawable resource id.
	 */
	public int getTabDividerDrawable() {
		return 0;
	}
	
	/**
	 * Call after changing ViewController title.
	 */
	public void refreshTitle() {
		
	}
	
	/**
	 * Returning null makes tabs fall back to a title or title-and-icon indicator; override this to
	 * supply a custom view.
	 */
	public View getIndicatorView(TabBarItem tabItem) {
		return null;
	}
	
	/**
	 * Adds new subview with the new tab title at the end of tab list 
	 */
	public void addTab(final ViewController viewController) {

		// The size before adding equals the new controller's index, and that index becomes the
		// tab's tag for onTabChanged.
		int idx = m_viewControllers.size();		
		m_viewControllers.add(viewController);
		viewController.tabController = this;
		
		final View screenView = viewController.getView();
		
		TabHost.TabSpec tabSpec = m_tabHost.newTabSpec(Integer.toString(idx));
		// The factory returns the controller's existing view each time rather than building a new
		// one.
		tabSpec.setContent(new TabHost.TabContentFactory() {
		    public View createTabContent(String tag) {
		    	return screenView;
		    }
		});

		// Indicator order: custom view if given, else title with icon when an icon exists, else
		// title alone.
		View indicatorView = getIndicatorView(viewController.getTabBarItem());
		if(indicatorView != null) {
			tabSpec.setIndicator(indicatorView);
		} else {
			if(viewController.getTabBarItem().getIcon() != null) { 
				tabSpec.setIndicator(viewController.getTabBarItem().getTitle(), viewController.getTabBarItem().getIcon() );			
			} else {			
				tabSpec.setIndicator(viewController.getTabBarItem().getTitle());
			}
		}
		
		m_tabHost.addTab(tabSpec);		
	}
	
	public void reloadTabs() {
		// Saves the selected index, clears and rebuilds every tab, then selects that same index in
		// the rebuilt list.
		int currTab = m_tabHost.getCurrentTab();
		m_tabHost.setCurrentTab(0);
		m_tabHost.clearAllTabs();
		
		for(ViewController viewController : m_viewControllers) {
			final View screenView = viewController.getView();
			
			// Tags are recomputed from list positions, so after a removal the later tabs shift
			// down, e.g. tag "2" becomes "1".
			TabHost.TabSpec tabSpec = m_tabHost.newTabSpec(Integer.toString(m_viewControllers.indexOf(viewController)));
			tabSpec.setContent(new TabHost.TabContentFactory() {
			    public View createTabContent(String tag) {
			    	return screenView;
			    }
			});
			View indicatorView = getIndicatorView(viewController.getTabBarItem());
			if(indicatorView != null) {
				tabSpec.setIndicator(indicatorView);
			} else {
				if(viewController.getTabBarItem().getIcon() != null) { 
					tabSpec.setIndicator(viewController.getTabBarItem().getTitle(), viewController.getTabBarItem().getIcon() );			
				} else {			
					tabSpec.setIndicator(viewController.getTabBarItem().getTitle());
				}
			}
			
			m_tabHost.addTab(tabSpec);					
		}		

		m_tabHost.setCurrentTab(currTab);
	}
	
	public boolean hasTab(ViewController viewController) {
		return m_viewControllers.contains(viewController);
	}
	
	public void removeTab(ViewController viewController) {
		// A controller not in the list is ignored.
		if(m_viewControllers.indexOf(viewController) != -1) {
			// The shown tab is let go, so nothing more reaches the unloaded controller.
			if(m_currTab == viewController) m_currTab = null;
			m_viewControllers.remove(viewController);
			viewController.tabController = null;
			// The removed controller is detached and unloaded before the tabs are rebuilt without
			// it.
			viewController.viewDidUnload();
			reloadTabs();				
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		if(m_currTab != null) {
			m_currTab.viewDidHide();
		}
		// The tag is the controller's index as text, e.g. "2" selects the third controller.
		int idx = Integer.parseInt(tabId);
		m_currTab = m_viewControllers.get(idx);
		m_currTab.viewDidAppear();
	}
	
	@Override
	public void viewDidUnload() {
		// Unloads and detaches each child before clearing the list, then unloads this controller
		// itself.
		for(ViewController viewController : m_viewControllers) {
			viewController.viewDidUnload();
			viewController.tabController = null;
		}
		m_viewControllers.clear();
		super.viewDidUnload();
	}
	
	@Override
	public void viewDidHide() {
		// The shown tab is hidden before this controller's own hide handling.
		if(m_currTab != null) {
			m_currTab.viewDidHide();
		}
		super.viewDidHide();
	}
	
	@Override
	public void viewDidAppear() {
		if(m_currTab != null) {
			m_currTab.viewDidAppear();
		}
		super.viewDidAppear();
	}	

	@Override
	public boolean handleBackPressed() {
		// Delegates to the shown tab; with none shown it returns false so the caller handles the
		// press.
		if(m_currTab != null) {
			return m_currTab.handleBackPressed();
		}
		return false;		
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		// Every tab receives the orientation change, not only the one shown.
		super.onOrientationChanged(orientation);

		for(ViewController viewController : m_viewControllers) {
			viewController.onOrientationChanged(orientation);
		}
	}
	
}
