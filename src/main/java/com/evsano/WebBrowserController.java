/*
 * A screen controller that shows a WebView under a toolbar with back, reload and forward buttons,
 * with a progress spinner centered over the page. The constructor builds the layout, routes all
 * three buttons to onClick and registers for activity pause and resume. A URL given to the
 * two-argument constructor is only loaded on the first viewDidAppear, unless a page was already
 * loaded. When a page finishes, the WebViewClient hides the spinner, copies a non-blank page title
 * to the navigation item unless that is disabled, and refreshes which buttons are enabled from the
 * WebView history. The WebView is paused and resumed both when the view hides or appears and when
 * the activity pauses or resumes.
 */
package com.evsano;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WebBrowserController extends ViewController
		implements MandraActivity.ActivityStateListener, View.OnClickListener {
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public WebBrowserController(MandraActivity a) {
		super(a);
		
		RelativeLayout contentLayout = new RelativeLayout(m_activity);
		
		
		m_progressBar = new ProgressBar(m_activity);
		
		RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		m_progressBar.setLayoutParams(progressBarLp);
		// Starts hidden; loadUrl shows it and onPageFinished hides it, each only while
		// m_showLoadingMsg is set.
		m_progressBar.setVisibility(View.INVISIBLE);
		
		// All three buttons are 40 dips square, converted to pixels for this screen.
		int btnSize = dips2px(40.0f);
		
		m_toolBar = new RelativeLayout(m_activity);
		m_toolBar.setBackground(ToolBar.appearance.BACKGROUND_DRAWABLE);
		LinearLayout.LayoutParams toolBarLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		m_toolBar.setLayoutParams(toolBarLp);
		
		// The back button has no alignment rule, so it sits at the toolbar's left; forward is
		// aligned right and reload is centered.
		RelativeLayout.LayoutParams backBtnLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
		// The buttons come from the public instantiate methods, so a subclass override replaces
		// them here.
		m_goBackBtn = instantiateBackBtn();
		m_goBackBtn.setLayoutParams(backBtnLp);
		m_toolBar.addView(m_goBackBtn);
		
		m_goForwardBtn = instantiateForwardBtn();
		RelativeLayout.LayoutParams forwardBtnLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
		forwardBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		m_goForwardBtn.setLayoutParams(forwardBtnLp);
		m_toolBar.addView(m_goForwardBtn);

		m_reloadBtn = instantiateReloadBtn();
		RelativeLayout.LayoutParams reloadBtnLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
		reloadBtnLp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		m_reloadBtn.setLayoutParams(reloadBtnLp);
		m_toolBar.addView(m_reloadBtn);
		
		
		// One listener serves all three buttons; onClick tells them apart by identity.
		m_goForwardBtn.setOnClickListener(this);
		m_goBackBtn.setOnClickListener(this);
		m_reloadBtn.setOnClickListener(this);
		
		m_webView = new WebView(m_activity);
		
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.getSettings().setLoadWithOverviewMode(true);
		m_webView.getSettings().setUseWideViewPort(true);
		m_webView.getSettings().setAllowFileAccess(true);
		m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		m_webView.getSettings().setSupportZoom(true);
		m_webView.getSettings().setBuiltInZoomControls(true);
		m_webView.getSettings().setAppCacheEnabled(true); 
		m_webView.getSettings().setDatabaseEnabled(true);
		m_webView.getSettings().setDomStorageEnabled(true);
		
		m_webView.setWebChromeClient(new WebChromeClient());
		
		// setDisplayZoomControls exists from API 11 on; this keeps pinch zoom while hiding the
		// on-screen zoom buttons.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			m_webView.getSettings().setDisplayZoomControls(false);
		}
		
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Defers to the controller's overridable method; false lets the WebView load the
				// URL itself.
				return WebBrowserController.this.shouldOverrideUrlLoading(url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if(m_showLoadingMsg) m_progressBar.setVisibility(View.INVISIBLE);
				if(!m_disableTitleUpdate) {
					if(utils.isNotBlank(view.getTitle())) {
						getNavigationItem().setTitle(view.getTitle());
					}	
				}
				// Going back or forward changes the history, so the enabled states are refreshed
				// once each page finishes.
				updateBtns();
			}
			
		};
		
		m_webView.setWebViewClient(webViewClient);
		
		contentLayout.addView(m_webView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentLayout.addView(m_progressBar);
		
		m_view.addView(m_toolBar);
		// Weight 1.0 lets the page area take all the height the toolbar leaves.
		m_view.addView(contentLayout,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		// Lets onActivityPause and onActivityResume reach the WebView; viewDidUnload removes this
		// listener.
		m_activity.addActivityStateListener(this);
		// A new WebView has no history, so back and forward start disabled.
		updateBtns();
	}
	

	public void setOverviewMode(boolean enable) {
		m_webView.getSettings().setLoadWithOverviewMode(enable);
	}
	public boolean getShowLoadingMsg() {
		return(m_showLoadingMsg);
	}
	public void setShowLoadingMsg(boolean show) {
		m_showLoadingMsg=show;
	}   

	public boolean isDisableTitleUpdate() {
		return m_disableTitleUpdate;
	}

	public void setDisableTitleUpdate(boolean disableTitleUpdate) {
		this.m_disableTitleUpdate = disableTitleUpdate;
	}

 

	public boolean isHideToolBar() {
		return m_hideToolBar;
	}


	/**
	 * Only visibility changes; GONE also frees the toolbar's space for the page.
	 */
	public void setHideToolBar(boolean hideToolBar) {
		this.m_hideToolBar = hideToolBar;
		if( m_hideToolBar) {
			if(m_toolBar!=null) m_toolBar.setVisibility(View.GONE);
		} else {
			if(m_toolBar!=null) m_toolBar.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void viewDidUnload() {
		// Pauses the WebView and clears the button listeners before the superclass unloads the
		// view.
		m_webView.onPause();
		m_activity.removeActivityStateListener(this);
		m_goForwardBtn.setOnClickListener(null);
		m_goBackBtn.setOnClickListener(null);
		m_reloadBtn.setOnClickListener(null);
		super.viewDidUnload();
		
	} 
	
	public View instantiateBackBtn() {
		ImageButtonEx btn = new ImageButtonEx(m_activity);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		btn.setImageResource(imageNamed("browser_back"));
		
		return btn;
	}

	public View instantiateForwardBtn() {
		ImageButtonEx btn = new ImageButtonEx(m_activity);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		btn.setImageResource(imageNamed("browser_forward"));
		
		return btn;
	}

	public View instantiateReloadBtn() {
		ImageButtonEx btn = new ImageButtonEx(m_activity);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		btn.setImageResource(imageNamed("browser_reload"));
		
		return btn;
	}

	/**
	 * The URL is only stored here; viewDidAppear loads it the first time the view appears.
	 */
	public WebBrowserController(MandraActivity a,String url) {
		this(a);
		m_initialUrl=url;
	}
	
	public void loadUrl(String url) {
		// Set before loading, so a later first viewDidAppear will not load m_initialUrl over this
		// page.
		m_initialized=true;
		// Show loading message
		if(m_showLoadingMsg) m_progressBar.setVisibility(View.VISIBLE);
		m_webView.loadUrl(url);
	}
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Resumes the page that viewDidHide paused.
		m_webView.onResume();
		// With a null m_initialUrl nothing loads; with a URL, the first appearance loads it and
		// later ones only resume the WebView.
		if(!m_initialized && utils.isNotBlank(m_initialUrl)) {
			loadUrl(m_initialUrl);
		}
	}
	
	
	@Override
	public void viewDidHide() {
		m_webView.onPause();
		super.viewDidHide();
	}

	public void loadHtml(String html) {
		// Does not set m_initialized, so if an initial URL is stored, the first viewDidAppear
		// still loads it over this HTML.
		m_webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
	}

	@Override
	public void onActivityPause() {
		m_webView.onPause();
	}

	@Override
	public void onActivityResume() {
		m_webView.onResume();
	}


	@Override
	public void onActivityDestroy() {
	} 
	
	@Override
	public void onClick(View view) {
		// Compares the clicked view by reference with the three stored buttons; any other view
		// does nothing.
		if(view==m_reloadBtn) {
			m_webView.reload();
		} else if(view==m_goBackBtn) {
			m_webView.goBack();
		} else if(view==m_goForwardBtn) {
			m_webView.goForward();
		}
	}	
	
	/**
	 * With no earlier history entry, back is disabled; with no later entry, forward is disabled.
	 */
	public void updateBtns() {
		if(m_goBackBtn!=null) m_goBackBtn.setEnabled(m_webView.canGoBack());
		if(m_goForwardBtn!=null) m_goForwardBtn.setEnabled(m_webView.canGoForward());
	}
	
	/**
	 * Subclasses can return true to keep the WebView from loading url.
	 */
	public boolean shouldOverrideUrlLoading(String url) {
		return(false);
	}

     
    /**
     * When true, onPageFinished leaves the navigation title unchanged.
     */
    public boolean m_disableTitleUpdate;
    protected boolean m_showLoadingMsg=true;
    protected boolean m_hideToolBar;

    protected ProgressBar m_progressBar;
    /**
     * Becomes true on the first loadUrl call, whether it comes from viewDidAppear or from a
     * caller.
     */
    protected boolean m_initialized;
    protected WebView m_webView;
    /**
     * Set only by the two-argument constructor.
     */
    protected String m_initialUrl;
    
    
    protected ViewGroup m_toolBar;
    
    private final View m_goBackBtn;
    private final View m_goForwardBtn;
    private final View m_reloadBtn; 
	
}
