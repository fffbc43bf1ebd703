/*
 * Shows one edition's issues as paged shelves of covers. Choosing an edition, whether from the
 * dropdown, the custom edition grid or the default string resource, goes through setEdizioneId.
 * setEdizioneId resets state and calls updateFromInet, which fetches the issue list off the main
 * thread, caches it and falls back to the cache when the request fails. updateFromJSON turns the
 * reply into m_numeri, reloadBookshelves lays those issues out as grid pages for the pager, and
 * updateImagesTask fills in the covers. Tapping an issue checks its version, then opens it, offers
 * to cancel its download, starts a download or asks for login. Menus and the login, freepass and
 * info screens appear as popups that report back through the delegate interfaces this class
 * implements.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.evsano.BitmapUtils;
import com.evsano.FontFitTextView;
import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.NavigationController;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.WebBrowserController;
import com.evsano.utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Registers with the user and language singletons in initialize and unregisters in viewDidUnload.
 * The menu controllers and popup controllers call back into this class through the implemented
 * listener interfaces.
 */
public class ZainetElencoNumeriBookshelfController extends ViewController implements ZainetEdizioniMenuController.ZainetEdizioniMenuListener,
        ZainetUser.OnUserSessionChangedListener, ZainetMainMenuController.ZainetMainMenuListener, ZainetFreepassController.ZainetFreepassControllerDelegate, ZainetManager.LanguageChangedListener,
        ZainetLoginController.ZainetLoginControllerDelegate {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ARCHIVIO = 1;

    private View m_toolBar;
    private ViewGroup m_mainContentView;
    private ImageView m_logonoedizioneView;
    protected TextView m_edizioneLbl;
    private TextView m_nomeEdizioneLbl;
    private TextView m_numeroLbl;
    private ProgressBar m_loader;
    private ImageView m_logoEdizione;
    private TextView m_userNomeLbl;
    private View m_edizioniView;
    /**
     * Issues for the current edition, in reply order, after the language filter. Entry j is shown
     * in grid cell j by reloadBookshelves.
     */
    protected ArrayList<ZainetNumeroItem> m_numeri = new ArrayList<>();
    protected CubeViewPager m_pager;

    protected String m_edizioneId;
    protected String m_edizioneNome;
    private ImageButton m_mainMenuBtn;
    private ImageButton m_edizioniBtn;
    private Button m_loginBtn;
    private Button m_freepassBtn;
    private Button m_annoGratisBtn;
    private Button m_deleteBtn;
    private ZainetMainMenuController m_mainMenuController;
    private ZainetEdizioniMenuController m_edizioniMenuController;
    private PopupWindow m_edizioniPopup;
    private PopupWindow m_mainMenuPopup;
    private PopupWindow m_popupDialog;
    private ViewController m_popupViewController;
    private ZainetBannerView m_bannerView;
    private CirclePageIndicator m_pageIndicator;
    /**
     * Set only when a non-null reply is applied in updateFromJSON, so it stays 0 until the first
     * list is shown and viewDidAppear then always sees it as stale.
     */
    private long lastUpdateTime = 0;
    /**
     * One vertical LinearLayout per page. BookshelfPagerAdapter reads pages from this list by
     * position, so it must be rebuilt before a new adapter is set.
     */
    private List<View> m_bookshelfViews = new ArrayList<>();
    private List<View> m_bookshelfItemsViews;
    /**
     * One entry per grid cell across all pages, including empty cells whose numero is null.
     * updateImagesTask copies this list to find the cover views to fill.
     */
    private List<BookshelfItem> m_bookshelfItems = new ArrayList<>();
    /**
     * View of the custom edition grid, set only when m_useBookshelf is on. While it is null,
     * setEdizioneId skips showing or hiding the grid.
     */
    private View m_bookshelfView;
    private ZainetBaseCustomEdizioniController m_edizioniController;
    private boolean m_useBookshelf;
    /**
     * Time of the latest updateFromInet call. setEdizioneId resets it to 0, so the 10-second check
     * in viewDidAppear never holds back the next refresh after an edition change.
     */
    protected long m_lastUpdateFromInetCall;

    /**
     * initialize runs inside the constructor, so every view field is bound before any other method
     * can be called.
     */
    public ZainetElencoNumeriBookshelfController(MandraActivity activity) {
        super(activity);
        initialize();
    }

    @Override
    public void viewDidAppear() {
        // Se sono passati piu di 60 secondi dall'ultimo refresh, refresh!
        if( (new Date().getTime()-lastUpdateTime)>60000 && new Date().getTime()-m_lastUpdateFromInetCall>10000)
            updateFromInet();
    }

    /**
     * Binds the views, wires the buttons, applies the app-flavour rules, builds both menu
     * controllers and, if enabled, embeds the custom edition grid. It ends with setEdizioneId on
     * the default edition, which starts the first load. The grid must be embedded before that
     * call, because setEdizioneId shows or hides it.
     */
    public void initialize() {
        inflate(R.layout.zainet_elenconumeri_bookshelf, m_view);
        m_toolBar = m_view.findViewById(R.id.toolBar);
        m_edizioniView = m_view.findViewById(R.id.edizioniView);
        m_mainContentView = (ViewGroup)m_view.findViewById(R.id.mainContentView);
        m_logonoedizioneView = (ImageView)m_view.findViewById(R.id.noedizioneView);
        m_edizioneLbl = (TextView)m_view.findViewById(R.id.edizioneLbl);
        m_nomeEdizioneLbl = (TextView)m_view.findViewById(R.id.nomeEdizioneLbl);
        m_numeroLbl = (TextView)m_view.findViewById(R.id.numeroLbl);
        m_logoEdizione = (ImageView)m_view.findViewById(R.id.logoEdizione);
        m_userNomeLbl = (TextView)m_view.findViewById(R.id.userNomeLbl);
        m_mainMenuBtn = (ImageButton)m_view.findViewById(R.id.menuBtn);
        m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
        m_pageIndicator = (CirclePageIndicator)m_view.findViewById(R.id.pageindicator);

        m_edizioniBtn = (ImageButton)m_view.findViewById(R.id.edizioniBtn);
        m_pager = (CubeViewPager)m_view.findViewById(R.id.bookshelfPager);
        // The pager gets an adapter here because the page indicator is attached to it a few steps
        // later and reads it at that point.
        m_pager.setAdapter(new BookshelfPagerAdapter());
        m_loginBtn = (Button)m_view.findViewById(R.id.loginBtn);
        m_freepassBtn = (Button)m_view.findViewById(R.id.freepassBtn);
        m_annoGratisBtn = (Button)m_view.findViewById(R.id.musiclineBtn);
        m_deleteBtn = (Button)m_view.findViewById(R.id.deleteBtn);
        m_bannerView = (ZainetBannerView)m_view.findViewById(R.id.bannerView);

        m_pageIndicator.setViewPager(m_pager);
        m_pageIndicator.setVisibility(View.INVISIBLE);

        // Each button may be missing from the layout, in which case findViewById gives null, so
        // every button use is null-checked.
        if(m_loginBtn != null) {
            m_loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginBtnClick();
                }
            });
        }

        if(m_freepassBtn != null) {
            m_freepassBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    freepassBtnClick();
                }
            });
        }

        if(m_annoGratisBtn != null) {
            m_annoGratisBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    annoGratisBtnClick();
                }
            });
        }

        if(m_edizioniBtn != null) {
            m_edizioniBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any controller pushed on top is popped first. In bookshelf mode a blank id
                    // sends the user back to the edition grid; otherwise the edition dropdown is
                    // toggled.
                    if(navigationController != null)
                        navigationController.popViewController(true);
                    if(m_useBookshelf) {
                        setEdizioneId("");
                    } else {
                        if (m_edizioniPopup != null && m_edizioniPopup.isShowing())
                            hideEdizioniMenu();
                        else
                            showEdizioniMenu();
                    }
                }
            });
        }
        if(m_mainMenuBtn != null) {
            m_mainMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_mainMenuPopup != null && m_mainMenuPopup.isShowing())
                        hideMainMenu();
                    else
                        showMainMenuMenu();
                }
            });
        }
        if(m_loader != null)
            m_loader.setVisibility(View.GONE);
        // With only one edition available there is nothing to switch to, so the button is hidden.
        if(m_edizioniBtn != null) {
            if (ZainetManager.getInstance().getEdizioniDisponibili().size() < 2)
                m_edizioniBtn.setVisibility(View.GONE);
        }

        // Paired with removeOnUserSessionChangedListener in viewDidUnload.
        ZainetUser.getInstance().addOnUserSessionChangedListener(this);
        updateUserInfo();

        m_edizioneLbl.setText("");

        m_logonoedizioneView.setBackgroundColor(Color.WHITE);
        m_logonoedizioneView.setImageBitmap(bitmapNamed("logo_noedizione"));

        // These rules run after updateUserInfo, so they override its initial choices. The
        // Setteserequi flavour always shows the login button. Other flavours that are not Zainet
        // hide all three buttons. The Zainet flavour keeps whatever updateUserInfo set.
        if(ZainetManager.isSetteserequiApp()) {
            if (m_annoGratisBtn != null)
                m_annoGratisBtn.setVisibility(View.GONE);
            if (m_loginBtn != null)
                m_loginBtn.setVisibility(View.VISIBLE);
            if (m_freepassBtn != null)
                m_freepassBtn.setVisibility(View.GONE);
        } else {
            if(!ZainetManager.isZainetApp()) {
                if (m_annoGratisBtn != null)
                    m_annoGratisBtn.setVisibility(View.GONE);
                if (m_loginBtn != null)
                    m_loginBtn.setVisibility(View.GONE);
                if (m_freepassBtn != null)
                    m_freepassBtn.setVisibility(View.GONE);
            }
        }
        m_edizioniMenuController = new ZainetEdizioniMenuController(m_activity);
        m_edizioniMenuController.setListener(this);
        m_mainMenuController = new ZainetMainMenuController(m_activity);
        m_mainMenuController.setListener(this);

        m_toolBar.setBackgroundColor(getColor(R.color.zainet_toolbar_color));

        m_bannerView.setVisibility(View.GONE);
        m_bannerView.setBannerType("app_home");
        m_bannerView.setBannerLocation("edicola");

        // Only the exact value "1" turns on bookshelf mode; a blank or any other value leaves it
        // off.
        m_useBookshelf = getString(R.string.zainet_use_bookshelf).equals("1");
        if(m_useBookshelf) {
            if(m_edizioniBtn != null)
                m_edizioniBtn.setImageBitmap(getBitmap(R.drawable.toolbaricon_bookshelf));

            // The custom edition controller is added as a child, laid over the main content at
            // full size and brought to the front, so it covers the shelf pager while it is
            // visible.
            m_edizioniController = AppCustomization.getInstance().getCustomEdizioniController((m_activity));
            addChildController(m_edizioniController);
            m_mainContentView.addView(m_edizioniController.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            m_mainContentView.bringChildToFront(m_edizioniController.getView());
            m_bookshelfView = m_edizioniController.getView();

            m_edizioniController.setListener(new ZainetBaseCustomEdizioniController.ZainetEdizioniControllerListener() {
                @Override
                public void onEdizioneClicked(String edizioneId) {
                    setEdizioneId(edizioneId);
                }
            });
        }
        // A blank default id leaves the edition grid or the no-edition logo on screen and sends no
        // request.
        setEdizioneId(getString(R.string.zainet_main_edizioneid));
        ZainetManager.getInstance().addLanguageChangedListener(this);
    }

    public String getEdizioneId() {
        return m_edizioneId;
    }

    /**
     * Resets the name, the issue list and the request time for the new edition. A blank id shows
     * the edition grid and the app name and sends no request. A non-blank id shows the edition
     * header and then fetches that edition's issues.
     */
    public void setEdizioneId(String edizioneId) {
        m_lastUpdateFromInetCall = 0;
        m_edizioneId = edizioneId;
        m_edizioneNome = "";
        m_numeri.clear();
        m_pager.setAdapter(new BookshelfPagerAdapter());
        m_numeri.clear();
        // m_numeri is empty at this point, so reloadBookshelves builds a single page of invisible
        // cells and the previous edition's covers disappear at once.
        reloadBookshelves();
        if(utils.isBlank(edizioneId)) {
            if(m_bookshelfView != null) {
                m_bookshelfView.setVisibility(View.VISIBLE);
                if(m_edizioniBtn != null)
                    m_edizioniBtn.setVisibility(View.INVISIBLE);
                // m_edizioniController is never null here, because it is assigned in initialize
                // together with m_bookshelfView.
                m_edizioniController.updateIfNeeded();
            }
            if(m_logonoedizioneView != null)
                m_logonoedizioneView.setVisibility(View.VISIBLE);
            m_edizioniView.setVisibility(View.GONE);
            m_logoEdizione.setImageBitmap(null);
            m_logoEdizione.setVisibility(View.GONE);
            m_edizioneLbl.setText(utils.getApplicationName(m_activity));
        } else {
            if(m_bookshelfView != null) {
                m_bookshelfView.setVisibility(View.GONE);
                if(m_edizioniBtn != null)
                    m_edizioniBtn.setVisibility(View.VISIBLE);
            }
            if(m_logonoedizioneView != null)
                m_logonoedizioneView.setVisibility(View.GONE);
            m_edizioniView.setVisibility(View.VISIBLE);
            // The logo is looked up by the name "logoedizione_" plus the edition id. When no such
            // image exists the bitmap is null and the text label is shown instead; updateFromJSON
            // later fills that label with the name.
            Bitmap bitmap = bitmapNamed("logoedizione_"+this.m_edizioneId);
            m_logoEdizione.setImageBitmap(bitmap);
            if(bitmap != null) {
                m_logoEdizione.setVisibility(View.VISIBLE);
                m_edizioneLbl.setText("");
                m_edizioneLbl.setVisibility(View.GONE);
            } else {
                m_logoEdizione.setVisibility(View.GONE);
                m_edizioneLbl.setText("");
                m_edizioneLbl.setVisibility(View.VISIBLE);
            }
            updateFromInet();
        }
    }

    public void updateFromInet() {
        Log.i(getClass().getName(), "updateFromInet");
        // The call time is recorded before the blank check, so a blank edition still counts as a
        // recent call. The loader shows only while a request runs.
        m_lastUpdateFromInetCall = new Date().getTime();
        if(utils.isBlank(m_edizioneId))
            return;
        if(m_loader != null)
            m_loader.setVisibility(View.VISIBLE);
        // m_requestEdizioneId is captured when the task is created on the main thread. A later
        // setEdizioneId therefore cannot change which edition is fetched or cached, and the
        // stale-reply check below can compare the two ids.
        new AsyncTask<Void, Void, JSONObjectEx>() {
            private final String m_requestEdizioneId = m_edizioneId;
            @Override
            protected JSONObjectEx doInBackground(Void... params) {
                // Logged-in users send their username and password. Otherwise a non-blank freepass
                // is sent. With neither, only the app id and feature version go out.
                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("appid", utils.getAppId(m_activity));
                requestParams.put("featureversion", ZainetManager.FEATURE_VERSION);
                if(ZainetUser.getInstance().isLoggedIn()) {
                    requestParams.put("username", ZainetUser.getInstance().getUsername());
                    requestParams.put("password", ZainetUser.getInstance().getPassword());
                } else {
                    if(utils.isNotBlank(ZainetManager.getInstance().getFreepass()))
                        requestParams.put("freepass", ZainetManager.getInstance().getFreepass());
                }
                // The URL is APP_HELPERURL followed by "getNumeri/" and the edition id.
                return utils.getJSON(constants.APP_HELPERURL + "getNumeri/"+m_requestEdizioneId, requestParams);
            }

            @Override
            protected void onPostExecute(JSONObjectEx jsonObject) {
                // A null result means the request failed: the cached copy for the requested
                // edition is shown instead. A non-null result always replaces that cache first. A
                // reply for an edition no longer shown is only cached.
                try {
                    // Save into cache
                    if(jsonObject != null) {
                        ZainetManager.getInstance().saveCachedNumeri(m_requestEdizioneId, jsonObject);
                    } else {
                        // In the case it is null reload last saved data
                        jsonObject = ZainetManager.getInstance().loadCachedNumeri(m_requestEdizioneId);
                    }
                    if(!m_requestEdizioneId.equals(m_edizioneId))
                        return;

                    // This also runs when both the request and the cache gave null. updateFromJSON
                    // then empties the list and only runs the cover passes.
                    updateFromJSON(jsonObject);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Empties m_numeri and, for a non-null reply, sets the edition name, rebuilds the issue list
     * and redraws the shelves. For a null reply the list is emptied but the shelves are not
     * rebuilt, so the cells already on screen stay as they are. The cover passes run in both
     * cases.
     */
    public void updateFromJSON(JSONObjectEx json) {
        m_numeri.clear();
        if(json != null) {
            ZainetEdizione edizione = ZainetManager.getInstance().getEdizioneById(m_edizioneId);
            if(edizione != null) {
                // A known edition's own name takes priority. Otherwise the reply's "edizione_nome"
                // is used, unless a string resource "ed_" plus the id exists and is non-blank, in
                // which case that resource replaces it.
                m_edizioneNome = edizione.getNome();
            } else {
                m_edizioneNome = json.emptyOrString("edizione_nome");
                String customNome = getString("ed_"+getEdizioneId());
                if(utils.isNotBlank(customNome))
                    m_edizioneNome = customNome;
            }
            m_edizioneLbl.setText(m_edizioneNome);
            lastUpdateTime = new Date().getTime();
            JSONArray numeri = json.optJSONArray("numeri");
            // The null test is part of the loop condition, so a reply without a "numeri" array
            // adds no issues.
            for (int i = 0; numeri != null && i < numeri.length(); i++) {
                try {
                    ZainetNumeroItem numero = new ZainetNumeroItem();
                    // Each entry is parsed inside its own try, so one bad entry is skipped and the
                    // rest still load.
                    numero.loadFromJSONObject(new JSONObjectEx(numeri.optJSONObject(i)));
                    boolean okForLanguage = true;
                    // Issues are filtered by the active language only in multilanguage builds;
                    // otherwise every parsed issue is kept.
                    if(AppCustomization.getInstance().isMultilanguage()) {
                        okForLanguage = numero.isOkForLanguage(ZainetManager.getInstance().getActiveLanguage());
                    }

                    if(okForLanguage)
                        m_numeri.add(numero);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            reloadBookshelves();
        }
        // Two cover passes run: one now, and one 500 ms later posted through a Handler. Each pass
        // copies m_bookshelfItems when it is created. Covers already stored on an issue are
        // published again without a new download. Each pass hides the loader when it ends.
        new updateImagesTask().execute();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new updateImagesTask().execute();
            }
        }, 500);
    }

    /**
     * Runs over a copy of m_bookshelfItems off the main thread; each item is published once its
     * cover is known, even if the cover was already cached on the issue.
     */
    private class updateImagesTask extends AsyncTask<Void, BookshelfItem, Void> {
        // Taken on the main thread, so a rebuild of the shelves does not race the loop.
        private final List<BookshelfItem> m_items = new ArrayList<>(m_bookshelfItems);

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                for (BookshelfItem item : m_items) {
                    ZainetNumeroItem numero = item.numero;
                    if(numero == null)
                        continue;
                    Bitmap bitmap = null;
                    // A download happens only for issues without a stored cover. The result is
                    // resized to 200 by 400 dp converted to pixels and stored on the issue, so
                    // later passes reuse it.
                    if(numero.copertinaImg == null) {
                        bitmap = numero.getCopertinaFromInet();
                    }
                    if(bitmap != null)
                        numero.copertinaImg = BitmapUtils.resizeBitmap(bitmap, dips2px(200), dips2px(400), false);
                    // Published even when no cover was found; onProgressUpdate then leaves that
                    // cell unchanged.
                    publishProgress(item);
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(BookshelfItem ... items) {
            for (int i = 0; i < items.length; i++) {
                if(items[i] != null) {
                    BookshelfItem item = items[i];
                    try {
                        ZainetNumeroItem numero = item.numero;
                        if (numero != null) {
                            if (numero.copertinaImg != null) {
                                item.getCopertinaView().setImageBitmap(numero.copertinaImg);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(m_loader != null)
                m_loader.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies the cached list for the current edition without a network call, so the language
     * filter runs again on the same data.
     */
    public void refreshList() {
        updateFromJSON(ZainetManager.getInstance().loadCachedNumeri(m_edizioneId));
    }

    /**
     * Builds pages of nrows by ncols cells and gives cell j the issue m_numeri[j]. On a phone a
     * page holds 3×2=6 cells, so 13 issues give ceil(13/6)=3 pages and 18 cells, of which 5 are
     * invisible. A tablet page holds 4×3=12 cells. With 0 issues, ceil gives 0 and the count is
     * raised to 1.
     */
    public void reloadBookshelves() {
        clearBookshelves();
        Integer captionColor = null;
        String colorString = getString(R.string.zainet_bookshelf_caption_color);
        // A blank resource keeps the layout's caption color; otherwise the string is parsed with
        // Color.parseColor and applied to every filled caption.
        if(!utils.isBlank(colorString))
            captionColor = Color.parseColor(colorString);
        int nrows = utils.isTablet(m_activity) ? 4 : 3;
        int ncols = utils.isTablet(m_activity) ? 3 : 2;
        int nitensperbookshelf = nrows*ncols;
        List<View> itemViews = new ArrayList<>();
        int nitems = m_numeri.size();
        // The float division is needed for the ceiling; integer division would drop the last
        // partial page.
        int nbookshelfs = (int)Math.ceil(nitems/(float)nitensperbookshelf);
        if(nbookshelfs < 1)
            nbookshelfs = 1;

        for(int i=0; i<nbookshelfs; i++) {
            LinearLayout bookshelf = new LinearLayout(m_activity);
            bookshelf.setOrientation(LinearLayout.VERTICAL);

            for(int j=0; j<nrows; j++) {
                // Each row gets height 0 and weight 1, so all rows share the page height equally.
                ViewGroup row = (ViewGroup) inflate(R.layout.bookshelf_row);
                itemViews.add((ViewGroup)row.findViewById(R.id.item1));
                if(ncols >= 2)
                    itemViews.add((ViewGroup)row.findViewById(R.id.item2));
                // With fewer than three columns the third cell is removed from the row and is
                // never added to itemViews.
                if(ncols >= 3)
                    itemViews.add((ViewGroup)row.findViewById(R.id.item3));
                else {
                    ViewGroup parent = (ViewGroup)row.findViewById(R.id.item3).getParent();
                    parent.removeView(row.findViewById(R.id.item3));
                }
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                bookshelf.addView(row);
            }
            m_bookshelfViews.add(bookshelf);
        }

        // itemViews is in page, row, column order, so cell index j matches issue index j. On a
        // phone, j=7 is page 1 (7/6), row 0 and column 1.
        for(int j=0; j<itemViews.size(); j++) {
            ZainetNumeroItem numero = null;
            if(j<m_numeri.size())
                numero = m_numeri.get(j);
            View v = itemViews.get(j);
            v.setBackgroundColor(Color.TRANSPARENT);
            ImageView copertinaView;
            TextView captionView;

            BookshelfItem bookshelfItem = new BookshelfItem();
            if(numero != null) {
                FontFitTextView _captionView = (FontFitTextView) v.findViewById(R.id.caption);
                final ImageView _copertinaView = (ImageView) v.findViewById(R.id.copertinaView);
                _captionView.setMaxTextSize(dips2px(14));
                _captionView.setMinTextSize(8);

                bookshelfItem.setCopertinaView(_copertinaView);
                bookshelfItem.view = v;

                captionView = _captionView;
                copertinaView = _copertinaView;
                if(captionColor != null)
                    captionView.setTextColor(captionColor);


                copertinaView.setImageBitmap(null);

                if (numero != null) {
                    captionView.setText(numero.titolo);
                    // The issue is stored as the view's tag, and the click handler reads it back
                    // from the clicked view.
                    v.setTag(numero);
                    v.setClickable(true);
                    v.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener(v));
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onNumeroClick((ZainetNumeroItem)view.getTag());
                        }
                    });
                }
            } else {
                // Cells without an issue become INVISIBLE rather than GONE, so the grid keeps its
                // spacing.
                v.setVisibility(View.INVISIBLE);
            }
            bookshelfItem.numero = numero;

            // Every cell gets an item, filled or not; updateImagesTask skips the ones whose numero
            // is null.
            m_bookshelfItems.add(bookshelfItem);
        }
        if(nbookshelfs > 1)
            m_pageIndicator.setVisibility(View.VISIBLE);
        else
            m_pageIndicator.setVisibility(View.INVISIBLE);
        // A fresh adapter makes the pager read the new page count and pages.
        m_pager.setAdapter(new BookshelfPagerAdapter());
    }

    /**
     * The background step refreshes the issue's info from the network, loads it, and deletes the
     * local copy when its version differs from the listed one. On the main thread the issue is
     * opened if available. If it is downloading, the user is asked whether to cancel. Otherwise a
     * downloadable issue with a URL is downloaded, or login is offered when enabled; if none of
     * these apply, nothing happens.
     */
    public void onNumeroClick(final ZainetNumeroItem numero) {
        if(numero == null)
            return;
        if(m_loader != null)
            m_loader.setVisibility(View.VISIBLE);

        final ZainetIssue issue = new ZainetIssue();
        new SimpleAsyncTask() {
            @Override
            public void doInBackground() {
                issue.updateInfoFromInet(numero.issueId);
                issue.loadFromIssueId(numero.issueId);
                // The deletion runs before isAvailable is checked on the main thread, so the
                // availability check sees the state left after any deletion.
                if(!issue.getVersione().equals(numero.getVersione())) {
                    ZainetManager.getInstance().deleteIssue(numero.issueId);
                }
            }

            @Override
            public void doInMainThread() {
                if(m_loader != null)
                    m_loader.setVisibility(View.GONE);
                if(issue.isAvailable(numero.issueId)) {
                    ZainetManager.getInstance().openIssue(numero.issueId, ZainetElencoNumeriBookshelfController.this);
                } else {
                    if(ZainetManager.getInstance().isDownloading(numero)) {
                        DialogInterface.OnClickListener delConfirmationHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button cancels the download; the negative one
                                // just closes the dialog.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ZainetManager.getInstance().cancelDownloadIssue(numero);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                        builder.setMessage("Vuoi annullare il download di questo numero?").setPositiveButton("Sì", delConfirmationHandler)
                                .setNegativeButton("No", delConfirmationHandler).show();
                    } else {
                        if(numero.downloadable && utils.isNotBlank(numero.downloadUrl)) {
                            ZainetIssueProgressDownloader downloader = new ZainetIssueProgressDownloader(ZainetElencoNumeriBookshelfController.this);
                            downloader.download(numero);
                        } else if(ZainetManager.loginEnabled()) {
                            loginBtnClick();
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d("", "ZainetElencoNumeriController finalize");
        super.finalize();
    }

    @Override
    public void viewDidUnload() {
        ZainetUser.getInstance().removeOnUserSessionChangedListener(this);
        ZainetManager.getInstance().removeLanguageChangedListener(this);
        if(m_edizioniMenuController != null)
            m_edizioniMenuController.setListener(null);
        if(m_mainMenuController != null)
            m_mainMenuController.setListener(null);
        m_edizioniMenuController = null;
        m_mainMenuController = null;
        m_bookshelfView = null;
        clearBookshelves();
        m_view.removeAllViews();
        m_pager.removeAllViews();
        m_pager.setAdapter(null);
        m_pager = null;
        m_numeri.clear();
        super.viewDidUnload();
    }

    /**
     * Pages are the views in m_bookshelfViews, matched to pager positions by index and compared by
     * identity in isViewFromObject.
     */
    class BookshelfPagerAdapter extends PagerAdapter {
        BookshelfPagerAdapter() {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = m_bookshelfViews.get(position);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // A page may still sit in a container from an earlier adapter. A view can have only
            // one parent, so it is detached before being added.
            if(view.getParent() != null)
                ((ViewGroup)view.getParent()).removeView(view);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return(m_bookshelfViews.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return(view == (View)o);
        }
    }

    /**
     * One grid cell. numero is null for an empty cell. The cover view is held weakly, so this list
     * does not keep the views alive.
     */
    public class BookshelfItem {
        public ZainetNumeroItem numero;
        public Bitmap copertina;
        public View view;

        private WeakReference<ImageView> m_copertinaViewRef;

        public ImageView getCopertinaView() {
            if(m_copertinaViewRef != null)
                return m_copertinaViewRef.get();
            return null;
        }

        public void setCopertinaView(ImageView v) {
            m_copertinaViewRef = new WeakReference<>(v);
        }
    }

    /**
     * Detaches every page from its container and removes each cell's click listener before both
     * lists are emptied.
     */
    public void clearBookshelves() {
        if(m_bookshelfViews != null) {
            for(View v : m_bookshelfViews) {
                if(v.getParent() != null)
                    ((ViewGroup)v.getParent()).removeView(v);
            }
        }
        m_bookshelfViews.clear();
        for(BookshelfItem item : m_bookshelfItems) {
            if(item.view != null) {
                item.view.setOnClickListener(null);
            }
        }
        m_bookshelfItems.clear();
    }

    /**
     * Logged in: shows the user's full name, turns the login button into Logout and, in the Zainet
     * flavour, hides the anno-gratis button. Logged out: hides the name, shows anno-gratis in
     * Zainet, labels the login button "Login abbonati" and hides it in other flavours. Any
     * exception is swallowed.
     */
    public void updateUserInfo() {
        try {
            if (ZainetUser.getInstance().isLoggedIn()) {
                m_userNomeLbl.setText(ZainetUser.getInstance().getNome() + " " + ZainetUser.getInstance().getCognome());
                m_userNomeLbl.setVisibility(View.VISIBLE);
                if (ZainetManager.isZainetApp()) {
                    if (m_annoGratisBtn != null) {
                        m_annoGratisBtn.setVisibility(View.GONE);
                    }
                }
                if (m_loginBtn != null) {
                    m_loginBtn.setText("Logout");
                    m_loginBtn.setVisibility(View.VISIBLE);
                }
            } else {
                m_userNomeLbl.setVisibility(View.GONE);
                if (ZainetManager.isZainetApp()) {
                    if (m_annoGratisBtn != null) {
                        m_annoGratisBtn.setVisibility(View.VISIBLE);
                    }
                }
                if (m_loginBtn != null) {
                    m_loginBtn.setText("Login abbonati");
                    if (!ZainetManager.isZainetApp())
                        m_loginBtn.setVisibility(View.GONE);
                }
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Closes the main menu first, so only one dropdown is open at a time, and leaves the current
     * edition out of the list. A new popup is built on every call; an outside touch closes it and
     * is consumed.
     */
    public void showEdizioniMenu() {
        hideMainMenu();
        m_edizioniMenuController.setExcludeEdizioneId(m_edizioneId);
        m_edizioniMenuController.update();

        m_edizioniPopup = new PopupWindow(m_activity);
        m_edizioniPopup.setFocusable(true);
        m_edizioniPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        m_edizioniPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        m_edizioniPopup.setOutsideTouchable(true); //Outside Touchable
        m_edizioniPopup.setContentView(m_edizioniMenuController.getView());
        m_edizioniPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hideEdizioniMenu();
                    return true;
                }
                return false;
            }
        });

        m_edizioniPopup.showAsDropDown(m_edizioniBtn, 0, 0);
    }

    public void hideEdizioniMenu() {
        if(m_edizioniPopup != null && m_edizioniPopup.isShowing()) {
            m_edizioniPopup.dismiss();
        }
    }

    @Override
    public void didSelectEdizioneId(String edizioneId) {
        hideEdizioniMenu();
        setEdizioneId(edizioneId);
    }

    @Override
    public void didSelectGiornaliniScolastici() {
        hideEdizioniMenu();
    }

    public void loginBtnClick() {
        // Acts as a toggle. Logging out also logs out the Facebook user when that user is logged
        // in. Logging in opens the login popup, with this class as its delegate.
        if(ZainetUser.getInstance().isLoggedIn()) {
            ZainetUser.getInstance().logout();
            if(App.getInstance().getFacebookUser().isLoggedIn())
                App.getInstance().getFacebookUser().logout();
        } else {
            ZainetLoginController loginController = new ZainetLoginController(m_activity);
            loginController.setDelegate(this);
            showAsPopupDialog(loginController, (int)(m_view.getWidth()*0.8), dips2px(380));
        }
    }

    @Override
    public void onRecuperaPasswordRequested() {
        ZainetRecuperaPasswordController recuperaPasswordController = new ZainetRecuperaPasswordController(m_activity);
        showAsPopupDialog(recuperaPasswordController, (int)(m_view.getWidth()*0.8), dips2px(300));
    }

    /**
     * This class is the delegate, so freepassActivated is called back here.
     */
    public void freepassBtnClick() {
        ZainetFreepassController freepassController = new ZainetFreepassController(m_activity);
        freepassController.setDelegate(this);
        showAsPopupDialog(freepassController, (int)(m_view.getWidth()*0.8), dips2px(300));
    }

    /**
     * Another toggle: logging out when logged in, otherwise opening the Facebook login popup.
     */
    private void annoGratisBtnClick() {
        if(ZainetUser.getInstance().isLoggedIn()) {
            ZainetUser.getInstance().logout();
        } else {
            ZainetLoginWithFBController loginController = new ZainetLoginWithFBController(m_activity);
            showAsPopupDialog(loginController, (int)(m_view.getWidth()*0.8), dips2px(300));
        }
    }

    /**
     * On phones the popup covers all of m_view. Elsewhere each side is 80% of the view, capped by
     * the preferred size: for a 1000×800 view with preferences 800×380, w=min(800,800)=800 and
     * h=min(640,380)=380. The popup takes over the controller, which dismissPopupDialog unloads.
     */
    public void showAsPopupDialog(ViewController viewController, int prefWidth, int prefHeight) {
        m_popupDialog = new PopupWindow(m_activity);
        m_popupDialog.setFocusable(true);
        if(utils.isPhone(m_activity)) {
            m_popupDialog.setWidth(m_view.getWidth());
            m_popupDialog.setHeight(m_view.getHeight());
        } else {
            int w = (int)Math.round(m_view.getWidth()*0.8);
            int h = (int)Math.round(m_view.getHeight()*0.8);
            if(w > prefWidth)
                w = prefWidth;
            if(h > prefHeight)
                h = prefHeight;
            m_popupDialog.setWidth(w);
            m_popupDialog.setHeight(h);
        }
        m_popupDialog.setOutsideTouchable(true); //Outside Touchable
        m_popupDialog.setBackgroundDrawable(new ColorDrawable());

        m_popupViewController = viewController;
        m_popupViewController.setPopupWindow(m_popupDialog);

        View popupView = inflate(R.layout.zainet_popup);
        ViewGroup contentView = (ViewGroup)popupView.findViewById(R.id.contentView);
        ImageButton modalCloseBtn = (ImageButton)popupView.findViewById(R.id.modalCloseBtn);
        modalCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupDialog();
            }
        });

        contentView.addView(viewController.getView());
        m_popupDialog.setContentView(popupView);
        m_popupDialog.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismissPopupDialog();
                    return true;
                }
                return false;
            }
        });
        m_popupDialog.showAtLocation(m_view, Gravity.CENTER, 0, 0);
    }

    /**
     * Only a popup that is still showing is dismissed, and only then is its controller unloaded
     * and both references cleared.
     */
    public void dismissPopupDialog() {
        if(m_popupDialog != null && m_popupDialog.isShowing()) {
            m_popupDialog.dismiss();
            m_popupDialog = null;
            if(m_popupViewController != null) {
                m_popupViewController.viewDidUnload();
                m_popupViewController = null;
            }
        }
    }

    @Override
    public void onUserSessionChanged(ZainetUser user) {
        hideMainMenu();
        updateUserInfo();
        updateFromInet();
    }

    /**
     * Works like showEdizioniMenu, but for the main menu, and closes the edition dropdown first.
     */
    private void showMainMenuMenu() {
        hideEdizioniMenu();
        m_mainMenuController.update();

        m_mainMenuPopup = new PopupWindow(m_activity);
        m_mainMenuPopup.setFocusable(true);
        m_mainMenuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        m_mainMenuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        m_mainMenuPopup.setOutsideTouchable(true); //Outside Touchable
        m_mainMenuPopup.setContentView(m_mainMenuController.getView());
        m_mainMenuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hideMainMenu();
                    return true;
                }
                return false;
            }
        });

        m_mainMenuPopup.showAsDropDown(m_mainMenuBtn, 0, 0);
    }

    private void hideMainMenu() {
        if(m_mainMenuPopup != null && m_mainMenuPopup.isShowing()) {
            m_mainMenuPopup.dismiss();
        }
    }

    @Override
    public void didSelectMainMenuItemId(int itemId) {
        hideMainMenu();
        switch (itemId)
        {
            case ZainetMainMenuController.MAINMENUITEM_CONTATTACI:
            {
                utils.mailTo(m_activity, getString(R.string.redazione_email));
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_FREEPASS:
            {
                freepassBtnClick();
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_AREA_ABBONATI:
            {
                loginBtnClick();
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_FAQ:
            {
                showFaq();
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_PRIVACY:
            {
                showPrivacy();
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_ANNOGRATIS:
            {
                annoGratisBtnClick();
                break;
            }
            case ZainetMainMenuController.MAINMENUITEM_CHOOSELANGUAGE:
            {
                // Re-filters the cached list for the active language without a network call.
                refreshList();
                break;
            }
        }
    }

    private void showPrivacy() {
        // Without a connection only the error is shown and no browser is created. Otherwise the
        // modal is shown first and the URL is loaded into it afterwards.
        if(!ZainetManager.getInstance().testConnection()) {
            App.getInstance().showServerConnectionError();
            return;
        }
        WebBrowserController privacyBrowser = new WebBrowserController(m_activity);
        privacyBrowser.setHideToolBar(true);
        privacyBrowser.setDisableTitleUpdate(true);
        privacyBrowser.addCloseModalBarBtn();
        privacyBrowser.setTitle("Privacy");
        NavigationController navigationController = new NavigationController(m_activity, privacyBrowser);

        showModalViewController(navigationController);
        privacyBrowser.loadUrl(ZainetManager.getInstance().getPrivacyUrl());
    }

    private void showFaq() {
        // Same steps as showPrivacy, with the FAQ URL and title.
        if(!ZainetManager.getInstance().testConnection()) {
            App.getInstance().showServerConnectionError();
            return;
        }
        WebBrowserController faqBrowser = new WebBrowserController(m_activity);
        faqBrowser.setHideToolBar(true);
        faqBrowser.addCloseModalBarBtn();
        faqBrowser.setDisableTitleUpdate(true);
        faqBrowser.setTitle("F.A.Q.");
        NavigationController navigationController = new NavigationController(m_activity, faqBrowser);

        showModalViewController(navigationController);
        faqBrowser.loadUrl(ZainetManager.getInstance().getFAQUrl());
    }

    @Override
    public void freepassActivated(String freepass) {
        updateFromInet();
        Toast.makeText(m_activity, "Il tuo freepass è stato attivato", Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnLanguageChanged(String language) {
        refreshList();
    }
}
