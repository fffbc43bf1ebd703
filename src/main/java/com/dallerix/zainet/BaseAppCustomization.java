/*
 * Reads build-wide settings and assembles the main tab bar and menu for the app. Flags come from
 * utils.getString under the ZAINET_* keys, and a flag counts as on only for "1", or for some keys
 * also "true". One instance is created when the class loads. Its constructor registers it as a
 * ZainetUser session listener, so later session changes add or remove the contributions tab.
 * initializeMainController must run before onUserSessionChanged, addYoujeansController or
 * removeYoujeansController, because those use m_mainController, which is set only there.
 */
package com.dallerix.zainet;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;

import com.evsano.MandraActivity;
import com.evsano.NavigationController;
import com.evsano.ViewController;
import com.evsano.WebBrowserController;
import com.evsano.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe che contiene le customizzazioni fatte per tutte le istanze linkeditoriali di zainet.
 */
public abstract class BaseAppCustomization implements ZainetUser.OnUserSessionChangedListener
{
    /**
     * Created eagerly at class initialization, which is also when the constructor registers the
     * session listener.
     */
    private static AppCustomization m_instance = new AppCustomization();

    /**
     * Setting keys looked up through utils.getString; values are compared as strings.
     */
    public static final String ZAINET_3DPAGETURN = "zainet_3dpageturn";
    public static final String ZAINET_NOPRIVACY = "zainet_noprivacy";
    public static final String ZAINET_COLOPHONURL = "zainet_colophonurl";
    public static final String ZAINET_COLOPHONTITLE = "zainet_colophontitle";
    public static final String ZAINET_ENABLE_IAP_COPIASINGOLA = "zainet_enable_iap_copiasingola";
    public static final String ZAINET_VIEWER_BGCOLOR = "zainet_viewer_bgcolor";
    public static final String ZAINET_IAP_KEY = "zainet_iap_key";
    public static final String ZAINET_ENABLE_LOGIN = "zainet_enable_login";
    public static final String ZAINET_DISABLE_PAGE_SHARE = "zainet_disable_page_share";
    public static final String ZAINET_ALWAYS_ALLOW_ROTATION = "zainet_always_allow_rotation";

    protected ZainetMainController m_mainController;
    /**
     * Null means no contributions controller is held; addYoujeansController relies on this to
     * avoid adding a second tab.
     */
    protected YouJeansController m_youjeansVC;

    public BaseAppCustomization() {
        ZainetUser.getInstance().addOnUserSessionChangedListener(this);
    }

    public static AppCustomization getInstance()
    {
        return m_instance;
    }

    public void setRequestedOrientation(Activity activity)
    {
        // Phones are locked to sensor portrait unless the rotation key is exactly "1"; a missing
        // key defaults to "", so phones lock, while tablets are never locked here.
        if(!utils.getString(App.getInstance(),ZAINET_ALWAYS_ALLOW_ROTATION, "").equals("1") && !utils.isTablet(activity))
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public boolean  isLoginEnabled()
    {
        // The value is null-checked before comparing; only "1" or "true" enable login, so "yes" or
        // "TRUE" leave it off.
        return utils.getString(App.getInstance(), ZAINET_ENABLE_LOGIN)!=null && (utils.getString(App.getInstance(), ZAINET_ENABLE_LOGIN).equals("1") || utils.getString(App.getInstance(), ZAINET_ENABLE_LOGIN).equals("true")) ;
    }

    public void onActivityDestroy()
    {
        // Only drops the reference and does not remove the tab, so the next addYoujeansController
        // builds a new controller.
        m_youjeansVC = null;
    }

    public ZainetBaseCustomEdizioniController getCustomEdizioniController(MandraActivity activity)
    {
        // Factory hook; subclasses can override it to supply a different editions controller.
        return new ZainetBookshelfEdizioniController(activity);
    }

    public ViewController getElencoNumeriController(MandraActivity activity)
    {
        return new ZainetElencoNumeriController(activity);
    }

    public boolean getEnableIAPCopiaSingola ()
    {
        // Same rule as isLoginEnabled: only "1" or "true" turn the flag on.
        return utils.getString(App.getInstance(), ZAINET_ENABLE_IAP_COPIASINGOLA)!=null && (utils.getString(App.getInstance(), ZAINET_ENABLE_IAP_COPIASINGOLA).equals("1") || utils.getString(App.getInstance(), ZAINET_ENABLE_IAP_COPIASINGOLA).equals("true")) ;
    }

    public boolean isIAPEnabled()
    {
        // In-app purchases are enabled only through the single-copy flag.
        return getEnableIAPCopiaSingola();
    }

    public String getColophonUrl ()
    {
        return utils.getString(App.getInstance(), ZAINET_COLOPHONURL);
    }

    public boolean hidePrivacy ()
    {
        // Only "1" hides privacy; a missing key yields "", so the privacy entry is shown.
        return utils.getString(App.getInstance(), ZAINET_NOPRIVACY, "").equals("1");
    }

    public String getColophonTitle ()
    {
        // Falls back to "Info" when no title is configured.
        return utils.getString(App.getInstance(), ZAINET_COLOPHONTITLE, "Info");
    }

    public boolean enable3DPageTurn ()
    {
        return utils.getString(App.getInstance(), ZAINET_3DPAGETURN, "").equals("1");
    }

    public int getViewerBackgroundColor ()
    {
        // Returns 0 when no colour is configured.
        return utils.getColor(App.getInstance(), ZAINET_VIEWER_BGCOLOR, 0);
    }

    /**
     * Tabs appear in the order of the addTab calls: the issue list, then the archive, then an
     * optional info tab, then an optional collaboration tab, then possibly the contributions tab.
     */
    public void initializeMainController(ZainetMainController mainController)
    {
        // Goes through AppCustomization.getInstance() so an override of getElencoNumeriController
        // in the subclass takes effect.
        ViewController elencoNumeriController = AppCustomization.getInstance().getElencoNumeriController(mainController.getActivity());
        elencoNumeriController.setTitle(mainController.getString(R.string.tabedicola_caption));
        elencoNumeriController.getTabBarItem().setIcon(R.drawable.toolbaricon_edicola);

        mainController.addTab(elencoNumeriController);

        // The calendar-style archive is used when the manager reports a historic archive;
        // otherwise the plain archive is used, and both get the same title and icon.
        if(ZainetManager.getInstance().useArchivioStorico())
        {
            ZainetArchivioStoricoCalendarioController archivioController = new ZainetArchivioStoricoCalendarioController(mainController.getActivity());
            archivioController.setTitle("Archivio");
            archivioController.getTabBarItem().setIcon(R.drawable.toolbaricon_myzainet);
            mainController.addTab(archivioController);
        }
        else
        {
            ZainetArchivioController archivioController = new ZainetArchivioController(mainController.getActivity());
            archivioController.setTitle("Archivio");
            archivioController.getTabBarItem().setIcon(R.drawable.toolbaricon_myzainet);
            mainController.addTab(archivioController);
        }

        NavigationController nvc = null;
        WebBrowserController controller = null;

        // The first matching build check chooses the info controller. The configured colophon URL
        // is used only when no specific build matched, and if nothing applies the controller stays
        // null and no info tab is added.
        if( ZainetManager.isZainetApp() ||
                ZainetManager.isLinkeditorDemoApp())
        {
            controller = new ZainetColophonController(mainController.getActivity());
        }

        else if (ZainetManager.isRomagnaCooperativaApp() || ZainetManager.isRomagnaCooperativaDemoApp())
        {
            controller = new ZainetWebBrowserController(mainController.getActivity());
            ((ZainetWebBrowserController)controller).loadUrl("http://www.coop-customer.example/area-comunicazione/");
        }
        else if (ZainetManager.isSetteserequiApp())
        {
            controller = new ZainetWebBrowserController(mainController.getActivity());
            ((ZainetWebBrowserController)controller).loadUrl("https://www.facebook.com/examplepage");
        }
        else if (ZainetManager.isSprinteSportApp())
        {
            controller = new ZainetWebBrowserController(mainController.getActivity());
            ((ZainetWebBrowserController)controller).loadUrl("http://www.sport-customer.example/wp/about");
        }
        else if (ZainetManager.isVeganItalyApp())
        {
            controller = new ZainetWebBrowserController(mainController.getActivity());
            ((ZainetWebBrowserController)controller).loadUrl("http://www.food-customer.example/#chisiamo");
        }
        else if (getColophonUrl() != null)
        {
            controller = new ZainetWebBrowserController(mainController.getActivity());
            ((ZainetWebBrowserController)controller).loadUrl(getColophonUrl());
        }
        if(controller != null)
        {
            // The browser controller is wrapped in a NavigationController so the tab gets the
            // configured colophon title and the info icon.
            nvc = new NavigationController(mainController.getActivity(), controller);
            nvc.setTitle(getColophonTitle());
            nvc.getTabBarItem().setIcon(R.drawable.toolbaricon_info);
            mainController.addTab(nvc);
        }

        if(ZainetManager.isZainetApp())
        {
            ZainetCollaboraController collaboraController = new ZainetCollaboraController(mainController.getActivity());
            collaboraController.setTitle("Collabora");
            collaboraController.getTabBarItem().setIcon(R.drawable.tabicon_collabora);
            mainController.addTab(collaboraController);
        }

        // Stored before the contributions check because addYoujeansController adds its tab to
        // m_mainController.
        m_mainController = mainController;

        // The hasTab check here, together with the null check in addYoujeansController, keeps the
        // contributions tab from being added twice.
        if(ZainetUser.getInstance().canSendContributi() && !m_mainController.hasTab(m_youjeansVC))
        {
            addYoujeansController();
        }
    }

    public View getSplashScreen()
    {
        // Built on App.getActivity(), so setActivity must already have run.
        ImageView result = new ImageView(App.getActivity());
        result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        result.setBackgroundColor(App.getActivity().getResources().getColor(R.color.splash_background));
        result.setImageResource(R.drawable.splash);
        return result;
    }

    public String []getAllowedLanguages()
    {
        // An empty array makes isMultilanguage return false; a subclass returns a non-empty array
        // to turn on the language menu entry.
        return new String[0];
    }

    public boolean isMultilanguage()
    {
        String [] langs = getAllowedLanguages();
        if(langs.length>0)
        {
            return true;
        }
        return false;
    }

    public boolean enablePageShare()
    {
        // Page sharing stays on unless the disable key is exactly "1".
        return utils.getString(App.getInstance(), ZAINET_DISABLE_PAGE_SHARE, "").equals("1") == false;
    }

    public List<ZainetMainMenuController.ZainetMainMenuItem> getMainMenuItems()
    {
        List<ZainetMainMenuController.ZainetMainMenuItem> menuItems = new ArrayList<>();

        // Login-related entries appear only on phones. A logged-out user sees up to three of them,
        // while a logged-in user sees just Logout.
        if (utils.isPhone(App.getActivity()))
        {
            if (ZainetUser.getInstance().isLoggedIn() == false)
            {
                if( ZainetManager.isZainetApp())
                {
                    menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_facebook, "1 anno gratis", ZainetMainMenuController.MAINMENUITEM_ANNOGRATIS));
                }
                if(ZainetManager.loginEnabled())
                {
                    menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_abbonati, "Login abbonati", ZainetMainMenuController.MAINMENUITEM_AREA_ABBONATI));
                }
                if(ZainetManager.isZainetApp())
                {
                    menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_freepass, "Freepass", ZainetMainMenuController.MAINMENUITEM_FREEPASS));
                }
            }
            else
            {
                // Logout reuses the login entry's action id, so whatever handles that id must
                // decide by the current login state.
                menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_abbonati, "Logout", ZainetMainMenuController.MAINMENUITEM_AREA_ABBONATI));
            }
        }

        // Contact and FAQ entries are added in every case, after any login entries.
        menuItems.add( new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_contattaci, "Contattaci", ZainetMainMenuController.MAINMENUITEM_CONTATTACI));
        menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_faq, "FAQ", ZainetMainMenuController.MAINMENUITEM_FAQ));

        if(!AppCustomization.getInstance().hidePrivacy())
        {
            menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_privacy, "Privacy", ZainetMainMenuController.MAINMENUITEM_PRIVACY));
        }

        if( ZainetManager.isDPressTacconiDemoApp() )
        {
            menuItems.add(new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.menuicon_abbonati, "Dimentica password edizioni", ZainetMainMenuController.MAINMENUITEM_DIMENTICAEDIZIONIPASSWORD));
        }

        AppCustomization.getInstance().isIAPEnabled();

        if (AppCustomization.getInstance().isMultilanguage())
        {
            // The label comes from string resources through App.getContext(), so it follows the
            // app's locale.
            menuItems.add( new ZainetMainMenuController.ZainetMainMenuItem(R.drawable.flag, App.getContext().getString(R.string.change_language), ZainetMainMenuController.MAINMENUITEM_CHOOSELANGUAGE));
        }

        return menuItems;
    }

    public static String getBillingKey()
    {
        return utils.getString(App.getInstance(), ZAINET_IAP_KEY);
    }

    public void addYoujeansController()
    {
        // While a controller is held, repeat calls do nothing.
        if( m_youjeansVC == null )
        {
            m_youjeansVC = new YouJeansController(App.getActivity());
            m_mainController.addTab(m_youjeansVC);
        }
    }

    public void removeYoujeansController()
    {
        // Removes the tab and then clears the reference, so a later add creates a fresh
        // controller.
        m_mainController.removeTab(m_youjeansVC);
        m_youjeansVC = null;
    }

    public boolean backgroundUpdates()
    {
        // Default for subclasses to override; the base returns false.
        return false;
    }

    public int getAppIconBadgeCounter()
    {
        // Default for subclasses to override; the base returns 0.
        return 0;
    }

    /**
     * Keeps the contributions tab in step with the session. It adds the tab when the user can send
     * contributions and no tab is present, and removes it when the user cannot and one is present.
     * The user argument is not used; the ZainetUser singleton is read instead.
     */
    @Override
    public void onUserSessionChanged(ZainetUser user)
    {
        if(ZainetUser.getInstance().canSendContributi() && !m_mainController.hasTab(m_youjeansVC))
        {
            addYoujeansController();
        }
        else if(!ZainetUser.getInstance().canSendContributi() && m_mainController.hasTab(m_youjeansVC))
        {
            removeYoujeansController();
        }
    }

}
