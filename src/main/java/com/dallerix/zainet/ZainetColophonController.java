/*
 * Shows the bundled colophon page in a web view with no navigation bar or toolbar. Any link
 * followed from the page opens in a new browser controller pushed on the navigation stack, and
 * returning true keeps the colophon itself in place.
 */
package com.dallerix.zainet;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsano.MandraActivity;
import com.evsano.WebBrowserController;

public class ZainetColophonController extends WebBrowserController  {

	public ZainetColophonController(MandraActivity activity) {
		super(activity);
		
        setHidesNavigationBar(true);        
        setHideToolBar(true);        
        m_webView.getSettings().setLoadWithOverviewMode(false);
        
    	m_urlToLoad = "file:///android_asset/colophon.html";
    	
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {    	            		               		
        		WebBrowserController ctrl = new WebBrowserController(m_activity);        		
        		navigationController.pushViewController(ctrl, true);
        		ctrl.loadUrl(url);
        		
                return true;
            }
        });        
                
        setShowLoadingMsg(false);    
    }

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		// The page is loaded again each time the view appears.
		loadUrl(m_urlToLoad);
	}
	
	private String m_urlToLoad;
}
