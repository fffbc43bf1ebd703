/*
 * Shows a swipeable carousel of issue covers for one edition, loaded as JSON from a helper
 * service, or, in archive mode, from the issues already stored on the device. setEdizioneId resets
 * the list and pager and calls updateFromInet; its background task caches the reply and hands it
 * to updateFromJSON, which rebuilds m_numeri, refreshes the selected item and starts a cover-image
 * task. updateCurrentItem works out the open button label, the info labels and the download
 * progress from local availability, download state, purchase state and app settings. openBtnClick
 * acts on that same state: it opens the issue, cancels or starts a download, starts a purchase or
 * asks for login. Download, session and billing callbacks lead back into updateCurrentItem or
 * updateFromInet, and initialize registers the listeners that viewDidUnload removes.
 */
package com.dallerix.zainet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.NavigationController;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.WebBrowserController;
import com.evsano.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * One controller takes the callbacks of the downloader, the edition and main menus, the user
 * session, the freepass and login dialogs, billing and the pager. Each callback ends in a list
 * reload, a current-item refresh or a popup change below.
 */
public class ZainetElencoNumeriController
	extends
	ViewController
	implements ZainetDownloaderService.ZainetDownloaderListener,
	ZainetEdizioniMenuController.ZainetEdizioniMenuListener,
	ZainetUser.OnUserSessionChangedListener,
	ZainetMainMenuController.ZainetMainMenuListener,
	ZainetFreepassController.ZainetFreepassControllerDelegate,
	BillingProcessor.IBillingHandler,
	ViewPager.OnPageChangeListener,
	ZainetLoginController.ZainetLoginControllerDelegate
{
    /**
     * Normal mode fetches the list for the selected edition and sets up menus, billing and user
     * and download listeners in initialize.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * Archive mode lists only downloaded issues, taken from the manager's local data, and skips
     * the edition, billing and listener setup done for normal mode.
     */
    public static final int MODE_ARCHIVIO = 1;

    /**
     * Stored in m_afterLoginAction when openBtnClick falls through to login; the next list refresh
     * with a logged-in user replays openBtnClick once.
     */
    public static final int ACTION_OPENBTNCLICK = 1;

    /**
     * Read by initialize to pick the layout and setup branch, so it must be set before initialize
     * runs.
     */
    protected int m_mode = MODE_NORMAL;

    private ZainetBaseCustomEdizioniController m_edizioniController;
    private View m_edizioniView;
	private ViewPager m_copertineCarouselView;
	private CopertinePagerAdapter m_carouselAdapter;
	private TextView m_edizioneLbl;
	private ZainetNumeroItem m_currentItem;
	private View m_infoView;
	private Button m_openBtn;
	private TextView m_numeroLbl;
	private TextView m_nomeEdizioneLbl;
	private ProgressBar m_downloadProgress;
    private ViewGroup m_mainContentView;
    private View m_toolBar;
    private View m_bookshelfView;

	/**
	 * Backing list of the carousel: the adapter reads it by position, and each page is tagged with
	 * its index as a string so later code can find that page again.
	 */
	private ArrayList<ZainetNumeroItem> m_numeri = new ArrayList<ZainetNumeroItem>();
	
	/**
	 * Set only when updateFromJSON receives a non-null reply; viewDidAppear skips a reload while
	 * it is under 60 seconds old.
	 */
	private long lastUpdateTime = 0;
	private Button m_loginBtn;
	private ImageView m_logoEdizione;
	private TextView m_userNomeLbl;
	private Button m_deleteBtn;
	/**
	 * Zero means no pending action; otherwise holds ACTION_OPENBTNCLICK until a refresh after
	 * login consumes it.
	 */
	private int m_afterLoginAction = 0;
	/**
	 * Stays null when in-app purchases are disabled or the mode is archive, which makes
	 * updateFromJSON skip all purchase and price lookups.
	 */
	private BillingProcessor m_billingProcessor;
	private Set<String> m_productIdentifiers;
	private String m_edizioneNome;
	private ImageButton m_mainMenuBtn;
	private ZainetMainMenuController m_mainMenuController;
	private ZainetBannerView m_bannerView;
	private ZainetEdizioniMenuController m_edizioniMenuController;
    private PopupWindow m_edizioniPopup;
	/**
	 * Width that the pager was last rebuilt for; starting at 0 forces one rebuild as soon as the
	 * view gets a positive width.
	 */
	private int m_oldWidth = 0;
    private Button m_freepassBtn;
    private ImageView m_logonoedizioneView;
	private PopupWindow m_mainMenuPopup;
	private ProgressBar m_loader;
    private Button m_musiclineBtn;
    private ImageButton m_edizioniBtn;
    /**
     * True when the string resource equals "1"; then a bookshelf view replaces the edition popup
     * menu for choosing an edition.
     */
    private boolean m_useBookshelf;
    private String m_edizioneId;

    private ViewController m_popupViewController;
	private PopupWindow m_popupDialog;
	/**
	 * Time of the latest updateFromInet call, successful or not; viewDidAppear needs it to be over
	 * 10 seconds old before calling again.
	 */
	private long m_lastUpdateFromInetCall;

	public ZainetElencoNumeriController(MandraActivity activity) {
		super(activity);
        this.initialize();
	}

    public ZainetElencoNumeriController(MandraActivity activity, int mode) {
        super(activity);
        // Must precede initialize, which chooses the layout and the setup steps from m_mode.
        this.m_mode = mode;
        this.initialize();
    }

    @Override
    public void viewDidAppear() {
        if (this.m_mode == MODE_ARCHIVIO) {
            this.updateFromInet();
        } else {
            if (new Date().getTime()-lastUpdateTime > 60000) {
                if ((new Date().getTime()-this.m_lastUpdateFromInetCall) > 10000) {
                    this.updateFromInet();
                }
            }
        }
    }

    /**
     * Side padding with clipping off lets the neighbouring covers show beside the current one.
     * Example: a 1000 px wide view gets 300 px padding each side in landscape, leaving a 400 px
     * page, and 50 px each side in portrait. It needs the view's real width, so it is called from
     * onGlobalLayout.
     */
    private void updateViewPager() {
        if (m_copertineCarouselView == null) return;
        m_copertineCarouselView.setClipToPadding(false);
        if(this.m_activity.isLandscape()) {
            m_copertineCarouselView.setPadding((int)(m_view.getWidth()*0.3f), 0, (int)(m_view.getWidth()*0.3f), 0);
        } else {
            m_copertineCarouselView.setPadding((int)(m_view.getWidth()*0.05f), 0, (int)(m_view.getWidth()*0.05f), 0);
        }
    }

    public void initialize() {
        // The layout must be inflated before any findViewById below; the archive layout is shared
        // by phones and tablets, while normal mode has a separate tablet layout.
        if (this.m_mode == MODE_ARCHIVIO) {
            inflate(R.layout.zainet_archivio, m_view);
        } else {
            if (utils.isTablet(this.m_activity)) {
                inflate(R.layout.zainet_elenconumeri_tablet, m_view);
            } else {
                inflate(R.layout.zainet_elenconumeri, m_view);
            }
        }
        m_toolBar = m_view.findViewById(R.id.toolBar);
        m_edizioniView = m_view.findViewById(R.id.edizioniView);
        m_mainContentView = (ViewGroup)m_view.findViewById(R.id.mainContentView);
        m_logonoedizioneView = (ImageView)m_view.findViewById(R.id.noedizioneView);
        m_copertineCarouselView = (ViewPager)m_view.findViewById(R.id.copertineCarouselView);
        m_edizioneLbl = (TextView)m_view.findViewById(R.id.edizioneLbl);
        m_infoView = m_view.findViewById(R.id.infoView);
        m_openBtn = (Button)m_view.findViewById(R.id.openBtn);
        m_nomeEdizioneLbl = (TextView)m_view.findViewById(R.id.nomeEdizioneLbl);
        m_numeroLbl = (TextView)m_view.findViewById(R.id.numeroLbl);
        m_downloadProgress = (ProgressBar)m_view.findViewById(R.id.downloadProgress);
        m_logoEdizione = (ImageView)m_view.findViewById(R.id.logoEdizione);
        m_userNomeLbl = (TextView)m_view.findViewById(R.id.userNomeLbl);
        m_mainMenuBtn = (ImageButton)m_view.findViewById(R.id.menuBtn);
        m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
        m_edizioniBtn = (ImageButton)m_view.findViewById(R.id.edizioniBtn);

        // A first empty adapter is needed so the pager can take a listener; setEdizioneId and
        // onGlobalLayout replace it later.
        m_carouselAdapter = new CopertinePagerAdapter();
        m_copertineCarouselView.setAdapter(m_carouselAdapter);
        // Several views looked up here are optional, so each is null-checked before use; the close
        // button is hidden when present.
        Button closeBtn = (Button)m_view.findViewById(R.id.closeBtn);
        if (closeBtn != null) {
            closeBtn.setVisibility(View.GONE);
        }
        m_copertineCarouselView.addOnPageChangeListener(this);
		m_copertineCarouselView.setPageMargin(10);

		m_loginBtn = (Button)m_view.findViewById(R.id.loginBtn);
        m_freepassBtn = (Button)m_view.findViewById(R.id.freepassBtn);
        m_musiclineBtn = (Button)m_view.findViewById(R.id.musiclineBtn);

        // Kept invisible until updateCurrentItem finds a selected item.
        m_infoView.setVisibility(View.INVISIBLE);

		m_deleteBtn = (Button)m_view.findViewById(R.id.deleteBtn);
		m_bannerView = (ZainetBannerView)m_view.findViewById(R.id.bannerView);

		// Listeners
        m_openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZainetElencoNumeriController.this.openBtnClick();
            }
        });
		if (m_deleteBtn != null) {
			m_deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZainetElencoNumeriController.this.deleteBtnClick();
				}
			});	
		}
        if (m_loginBtn != null) {
            m_loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZainetElencoNumeriController.this.loginBtnClick();
                }
            });
        }
        if (m_freepassBtn != null) {
            m_freepassBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZainetElencoNumeriController.this.freepassBtnClick();
                }
            });
        }
        if (m_musiclineBtn != null) {
            m_musiclineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZainetElencoNumeriController.this.musicLineBtnClick();
                }
            });
        }

        if (m_edizioniBtn != null) {
            m_edizioniBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the bookshelf, this button clears the edition, which shows the
                    // bookshelf again; otherwise it toggles the edition popup.
                    if (m_useBookshelf) {
                        ZainetElencoNumeriController.this.setEdizioneId("");
                    } else {
                        if (m_edizioniPopup != null && m_edizioniPopup.isShowing()) {
                            ZainetElencoNumeriController.this.hideEdizioniMenu();
                        } else {
                            ZainetElencoNumeriController.this.showEdizioniMenu();
                        }
                    }
                }
            });
        }
        if (m_mainMenuBtn != null) {
            m_mainMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_mainMenuPopup != null && m_mainMenuPopup.isShowing()) {
                        ZainetElencoNumeriController.this.hideMainMenu();
                    } else {
                        ZainetElencoNumeriController.this.showMainMenuMenu();
                    }
                }
            });
        }

        // With download buttons hidden, the open button goes away and the adapter makes each cover
        // page itself clickable instead.
        if (ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
            m_openBtn.setVisibility(View.GONE);
        }

		// Subscriptions and the billing processor exist only in normal mode, but viewDidUnload
		// removes the listeners in both modes.
		if (m_mode == MODE_NORMAL) {
            this.updateEdizioniBtn();
			// Sottoscrivo a eventi utente
			ZainetUser.getInstance().addOnUserSessionChangedListener(this);

			// Sottoscrivo a eventi di download
			ZainetManager.getInstance().addDownloadListener(this);

			// Aggiorno info user logging
			this.updateUserInfo();

            m_edizioneLbl.setText("");
            m_logonoedizioneView.setBackgroundColor(Color.WHITE);
            m_logonoedizioneView.setImageBitmap(this.bitmapNamed("logo_noedizione"));

            // Apps recognised as the main app show the freepass button and, when login is enabled,
            // the login button; other apps hide freepass and hide login only when login is
            // disabled.
            if (ZainetManager.isZainetApp()) {
                if (m_musiclineBtn != null) m_musiclineBtn.setVisibility(View.GONE);
                if (m_loginBtn != null && ZainetManager.loginEnabled()) m_loginBtn.setVisibility(View.VISIBLE);
                if (m_freepassBtn != null) m_freepassBtn.setVisibility(View.VISIBLE);
            } else {
                if (m_musiclineBtn != null) m_musiclineBtn.setVisibility(View.GONE);
                if (m_loginBtn != null && !ZainetManager.loginEnabled()) m_loginBtn.setVisibility(View.GONE);
                if (m_freepassBtn != null) m_freepassBtn.setVisibility(View.GONE);
            }

            // Billing starts only when in-app purchases are enabled; purchase results arrive
            // through the IBillingHandler methods below.
            if (AppCustomization.getInstance().isIAPEnabled()) {
				// Inizializzo billing processor
				this.m_billingProcessor = BillingProcessor.newBillingProcessor(this.m_activity, AppCustomization.getBillingKey(), this);
                this.m_billingProcessor.initialize();
			}
			
			// popup viewcontroller
			m_edizioniMenuController = new ZainetEdizioniMenuController(this.m_activity);
			m_edizioniMenuController.setListener(this);
			
			m_mainMenuController = new ZainetMainMenuController(this.m_activity);
			m_mainMenuController.setListener(this);
		}
		
		// Imposto il toolbar
		m_toolBar.setBackgroundColor(getColor(R.color.zainet_toolbar_color));
			
		// Imposto il banner Home
		m_bannerView.setBannerType("app_home");
        // Imposto banner location
        if (this.m_mode == MODE_ARCHIVIO) {
            m_bannerView.setBannerLocation("archivio");
        } else {
            m_bannerView.setBannerLocation("edicola");
        }


        // Imposto edizione id:
        if (this.m_mode != MODE_ARCHIVIO) {
            // Archive mode never reaches this block, so it has no bookshelf and no starting
            // edition.
            this.m_useBookshelf = getString(R.string.zainet_use_bookshelf).equals("1");
            if (this.m_useBookshelf) {
                this.m_edizioniBtn.setImageBitmap(this.getBitmap(R.drawable.toolbaricon_bookshelf));

                // Setto il bookshelf
                this.m_edizioniController = AppCustomization.getInstance().getCustomEdizioniController(this.m_activity);
                this.addChildController(this.m_edizioniController);
                this.m_mainContentView.addView(this.m_edizioniController.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.m_mainContentView.bringChildToFront(m_edizioniController.getView());
                this.m_bookshelfView = m_edizioniController.getView();
                this.m_edizioniController.setListener(new ZainetBaseCustomEdizioniController.ZainetEdizioniControllerListener() {
                    @Override
                    public void onEdizioneClicked(String edizioneId) {
                        ZainetElencoNumeriController.this.setEdizioneId(edizioneId);
                    }
                });
            }
            // Restores the last chosen edition; a blank id shows the bookshelf and no-edition
            // logo, a non-blank one starts the first fetch. It runs after the bookshelf is built
            // so the blank case can show it.
            this.setEdizioneId(ZainetManager.getInstance().getLastEdizioneId());
		}

        if (m_loader != null) m_loader.setVisibility(View.GONE);
        // Paired with removeActivityResultListener in viewDidUnload.
        m_activity.addActivityResultListener(this);

	}

    /**
     * With fewer than two editions available there is nothing to switch to, so the button is
     * hidden; the list may change after updateFromInet refreshes it.
     */
    private void updateEdizioniBtn() {
        if (this.m_edizioniBtn != null) {
            if (ZainetManager.getInstance().getEdizioniDisponibili().size() < 2) {
                this.m_edizioniBtn.setVisibility(View.GONE);
            } else {
                this.m_edizioniBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public String getEdizioneId() {
        return m_edizioneId;
    }

    /**
     * Switches the shown edition: persists the id, empties the list, replaces the pager adapter
     * and, for a non-blank id, starts a fetch. The label falls back to the application name when
     * the manager has no edition with that id.
     */
    public void setEdizioneId(String id) {
        String edizioneNome = utils.getApplicationName(this.m_activity);

        ZainetEdizione edizione = ZainetManager.getInstance().getEdizioneById(id);
        if (edizione != null) {
            edizioneNome = edizione.getNome();
        }
        ZainetManager.getInstance().setLastEdizioneId(id);

        this.m_edizioneId = id;
        this.m_edizioneNome = "";

        // Clearing the list and setting a new adapter drops every page of the previous edition;
        // nulling m_currentItem makes the next updateCurrentItem treat the first item as a change
        // and animate it.
        m_numeri.clear();

        this.updateMusiclineBtn();

        m_carouselAdapter = new CopertinePagerAdapter();
        m_copertineCarouselView.setAdapter(m_carouselAdapter);
        m_currentItem = null;

        if (utils.isBlank(this.m_edizioneId)) {
            // The bookshelf view exists only in normal mode with the bookshelf flag set, which is
            // also when m_edizioniBtn is shown or hidden here.
            if (this.m_bookshelfView != null) {
                this.m_bookshelfView.setVisibility(View.VISIBLE);
                this.m_edizioniBtn.setVisibility(View.INVISIBLE);
                this.m_edizioniController.updateIfNeeded();
            }
            if (this.m_logonoedizioneView != null) this.m_logonoedizioneView.setVisibility(View.VISIBLE);
            m_edizioniView.setVisibility(View.GONE);
            m_logoEdizione.setImageBitmap(null);
            m_logoEdizione.setVisibility(View.GONE);
            m_edizioneLbl.setText(edizioneNome);
        } else {
            if (this.m_bookshelfView != null) {
                this.m_bookshelfView.setVisibility(View.GONE);
                this.m_edizioniBtn.setVisibility(View.VISIBLE);
            }
            if (this.m_logonoedizioneView != null) this.m_logonoedizioneView.setVisibility(View.GONE);
            m_edizioniView.setVisibility(View.VISIBLE);

            // Looks up a bitmap named after the edition, e.g. id "abc" gives "logoedizione_abc";
            // with no such bitmap the text label is shown instead of a logo.
            Bitmap logo = this.bitmapNamed("logoedizione_"+this.m_edizioneId);

            m_logoEdizione.setImageBitmap(logo);
            if (logo != null) {
                m_logoEdizione.setVisibility(View.VISIBLE);
                m_edizioneLbl.setText("");
                m_edizioneLbl.setVisibility(View.GONE);
            } else {
                m_logoEdizione.setVisibility(View.GONE);
                m_edizioneLbl.setText(edizioneNome);
                m_edizioneLbl.setVisibility(View.VISIBLE);
            }

            this.updateFromInet();
        }
    }

	public void updateFromInet() {
		Log.i(this.getClass().getName(), "updateFromInet");
		// Recorded before any early return, so a call with a blank edition still counts for the 10
		// s throttle in viewDidAppear.
		m_lastUpdateFromInetCall = new Date().getTime();
        if (m_mode == MODE_ARCHIVIO) {
            this.updateFromAllNumeriCache();
        } else {
            // No edition chosen means there is nothing to request; the bookshelf or no-edition
            // logo is on screen instead.
            if (utils.isBlank(this.m_edizioneId)) return;

            AsyncTask<Void, Void, JSONObjectEx> task = new AsyncTask<Void, Void, JSONObjectEx>() {
                private boolean m_edizioniDisponibiliUpdated;
                // Captured when the task is created, on the main thread, so onPostExecute can tell
                // whether the user switched edition while the request ran.
                private final String m_requestEdizioneId = ZainetElencoNumeriController.this.m_edizioneId;

                @Override
                protected JSONObjectEx doInBackground(Void... arg0) {
                    // Refreshes the edition list on the background thread; the returned flag lets
                    // onPostExecute update the edition button and menu on the main thread.
                    this.m_edizioniDisponibiliUpdated = ZainetManager.getInstance().updateEdizioniDisponibiliFromInet();

                    // Parametri
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("appid", utils.getAppId(m_activity));
                    parameters.put("featureversion", ZainetManager.FEATURE_VERSION);
                    // Sends credentials when logged in; otherwise sends the freepass only when one
                    // is stored, and neither when both are absent.
                    if (ZainetUser.getInstance().isLoggedIn()) {
                        parameters.put("username", ZainetUser.getInstance().getUsername());
                        parameters.put("password", ZainetUser.getInstance().getPassword());
                    } else {
                        if (utils.isNotBlank(ZainetManager.getInstance().getFreepass())) {
                            parameters.put("freepass", ZainetManager.getInstance().getFreepass());
                        }
                    }

                    // Eseguo la chiamata http
                    return utils.getJSON(constants.APP_HELPERURL + "getNumeri/"+m_requestEdizioneId, parameters);
                }

                @Override
                protected void onPostExecute(JSONObjectEx result) {
                    // The edition button and menu are updated only when the background refresh
                    // reported a change.
                    if (m_edizioniDisponibiliUpdated) {
                        ZainetElencoNumeriController.this.updateEdizioniBtn();
                        ZainetElencoNumeriController.this.m_edizioniMenuController.update();
                    }

                    // A successful response overwrites the requested edition's cache. A null
                    // response falls back to the last cached copy, which may also be null and then
                    // leaves the list empty. A reply for an edition no longer shown is only cached.
                    if (result != null) {
                        ZainetManager.getInstance().saveCachedNumeri(m_requestEdizioneId, result);
                    } else {
                        result = ZainetManager.getInstance().loadCachedNumeri(m_requestEdizioneId);
                    }
                    if (!m_requestEdizioneId.equals(ZainetElencoNumeriController.this.m_edizioneId)) return;
                    ZainetElencoNumeriController.this.updateFromJSON(result);


                    // Replays the open button after a login that openBtnClick asked for. The 500
                    // ms delay lets the rebuilt list and current item settle first, and resetting
                    // the flag stops a second replay.
                    if (m_afterLoginAction == ACTION_OPENBTNCLICK && ZainetUser.getInstance().isLoggedIn()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openBtnClick();
                            }
                        }, 500);
                        m_afterLoginAction = 0;
                    }
                }
            };
            task.execute();
        }
	}

	/**
	 * Rebuilds m_numeri from a getNumeri reply or cached copy; a null argument leaves an empty
	 * carousel. Each entry is parsed on its own, so an entry that throws is logged and skipped
	 * while the rest still load.
	 */
	public void updateFromJSON(JSONObjectEx json) {
		m_numeri.clear();
		
		if(json != null) {
			//Populate arraylist
			JSONArray numeri = null;
			
			// Only the label text changes here; its visibility stays as setEdizioneId left it,
			// hidden when a logo bitmap exists.
			this.m_edizioneNome = json.emptyOrString("edizione_nome");
			m_edizioneLbl.setText(this.m_edizioneNome);
			lastUpdateTime = new Date().getTime();

            numeri = json.optJSONArray("numeri");

			for (int i = 0; numeri != null && i < numeri.length(); ++i) {
				try {
					ZainetNumeroItem numero = new ZainetNumeroItem();
					numero.loadFromJSONObject(new JSONObjectEx(numeri.optJSONObject(i)));

					// Purchase checks run only for entries not already downloadable, with a
					// product id and a billing processor. The manager's record is asked first,
					// then Play's purchase state for products whose id does not contain
					// "copia_singola".
					if(!numero.downloadable && utils.isNotBlank(numero.androidProductId) && this.m_billingProcessor != null) {
						numero.downloadable = ZainetManager.getInstance().issuePurchased(numero);
						
						if(!numero.downloadable && !numero.androidProductId.contains("copia_singola")) {
							numero.downloadable = this.m_billingProcessor.isPurchased(numero.androidProductId);
						}
						
						 // The price arrives asynchronously and is stored on the item only; no
						 // refresh is triggered here, so the price label appears at the next
						 // updateCurrentItem call.
						 this.m_billingProcessor.getPurchaseListingDetailsAsync(numero.androidProductId,
								 new BillingProcessor.ISkuDetailsResponseListener() {
									
									@Override
									public void onSkuDetailsResponse(List<SkuDetails> products) {
										
										if(products.size() > 0) {
											SkuDetails p = products.get(0);
											if(p != null) {
												numero.prezzoStr = p.priceText;
											}
										}
									
									}
									
									@Override
									public void onSkuDetailsError(String error) {
										
									}
								});
					}
					
					// With multilanguage on, only entries whose language matches the active one
					// are kept. Example: active language "it" keeps an entry with lingua "it" and
					// drops one with "en".
					if(!AppCustomization.getInstance().isMultilanguage() || ZainetManager.getInstance().getActiveLanguage().equals(numero.lingua)) {
						m_numeri.add(numero);
					}

				} catch (Exception e)  {
					e.printStackTrace();
				}
			}
	
		}
		
		// The adapter is notified before updateCurrentItem reads the pager position; the cover
		// task then runs on a snapshot of the new list.
		m_carouselAdapter.notifyDataSetChanged();
		this.updateCurrentItem();

        // Update images async
        new updateImagesTask().execute();

	}

    /**
     * Replaces the list with the manager's downloaded issues; no network call is made, and covers
     * are still checked by the image task.
     */
    public void updateFromAllNumeriCache() {
        m_numeri = ZainetManager.getInstance().getAllDownloadedNumeri();

        m_carouselAdapter.notifyDataSetChanged();
        this.updateCurrentItem();
        new updateImagesTask().execute();
    }


    /**
     * Finds the page by its index tag when no view is passed. An item no longer in the list gives
     * index -1 and tag "-1", which matches no page, so nothing changes.
     */
    public void updateCarouselItem(ZainetNumeroItem item, View itemView) {
        if (itemView == null) {
            itemView = m_copertineCarouselView.findViewWithTag(String.valueOf(m_numeri.indexOf(item)));
        }
        if (itemView != null) {
            ImageView copertinaImg = (ImageView)itemView.findViewById(R.id.copertinaImg);
            ProgressBar loader = (ProgressBar)itemView.findViewById(R.id.loader);

            // Carico copertina in cache
            String fname = ZainetManager.getInstance().getCopertinaFilename(item.issueId);
            // A cover file on disk is decoded again on each call and replaces any bitmap already
            // held by the item.
            if ((new File(fname)).exists()) {
                item.copertinaImg = BitmapFactory.decodeFile(fname);
            }

            // Without a bitmap the page shows its spinner until the image task publishes one for
            // this item.
            if(item.copertinaImg != null) {
                copertinaImg.setImageBitmap(item.copertinaImg);
                loader.setVisibility(View.GONE);
            } else {
                loader.setVisibility(View.VISIBLE);
            }
        }
    }

	
	public void updateCurrentItem() {
		this.updateCurrentItem(false);
	}
	
	@SuppressLint("NewApi")
	public void updateCurrentItem(boolean forceAnimation) {

		ZainetNumeroItem oldCurrentItem = m_currentItem;
		
		int position = m_copertineCarouselView.getCurrentItem();
		try {
			// A position past the end of the list makes get throw; the catch treats that the same
			// as an empty list.
			if(position >= 0 && m_numeri.size() > 0) {
                m_currentItem = m_numeri.get(position);
            } else {
                m_currentItem = null;
            }
		} catch(Exception e) {
			e.printStackTrace();
			m_currentItem = null;
		}
			
		// Runs only when the selection changed or a rebuild forces it, and only on API 11 or
		// later, where setAlpha and animate exist. Every page is dimmed to 0.1, then the selected
		// page fades to full opacity after 300 ms over 200 ms.
		if((oldCurrentItem != m_currentItem || forceAnimation) && Build.VERSION.SDK_INT >= 11) {

			//Scurisco tutte le altre view
			for (int i = 0; i < m_copertineCarouselView.getChildCount(); i++) {
				m_copertineCarouselView.getChildAt(i).setAlpha(0.1f);
			}

			if(m_currentItem != null) {
				View itemView = m_copertineCarouselView.findViewWithTag(String.valueOf(position));
				if (itemView != null) {
					itemView.animate().setStartDelay(300).setDuration(200).alpha(1f);
				}
			}
		}
			
		if(m_currentItem!=null){
			m_openBtn.setVisibility(View.VISIBLE);
			m_infoView.setVisibility(View.VISIBLE);

			// Imposto i vari campi
			if(utils.isNotBlank(m_currentItem.numero)) {
				m_numeroLbl.setText("N. "+m_currentItem.numero);					
			}else {
				m_numeroLbl.setText("");
			}
			m_nomeEdizioneLbl.setText(m_currentItem.titolo);
			
			// Controllo se lo posso scaricare
			ZainetIssue issue = new ZainetIssue();

            // The progress bar is either removed from layout or kept invisible, so it holds its
            // space only when download buttons are shown.
            if (ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
                m_downloadProgress.setVisibility(View.GONE);
            } else {
                m_downloadProgress.setVisibility(View.INVISIBLE);
            }

            boolean available = issue.isAvailable(m_currentItem.issueId);
			// Button label order: available locally, then downloading, then downloadable, then
			// priced single copy, then login; with login disabled and no other case the button is
			// hidden.
			if(available) {
                // Change button name
                m_openBtn.setText("Leggi");
			} else {
                // Controllo se il pdf è in download
                if (ZainetManager.getInstance().isDownloading(m_currentItem)) {
                    m_openBtn.setText("Download in corso...");
                    if (!ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
                        m_downloadProgress.setVisibility(View.VISIBLE);
                    }
                    // Progress is stored as a fraction and shown as a percentage. Example: 0.456
                    // becomes round(45.6) = 46.
                    m_downloadProgress.setProgress((int)Math.round(ZainetManager.getInstance().getDownloadProgress(m_currentItem)*100));
                } else {
                    if (m_currentItem.downloadable) {
                        // Change button name
                        m_openBtn.setText("Scarica");
                    } else {
                        // The price label needs both the single-copy purchase setting and a price
                        // already filled in by the async lookup in updateFromJSON.
                        if (AppCustomization.getInstance().getEnableIAPCopiaSingola() && utils.isNotBlank(m_currentItem.prezzoStr)) {
                            m_openBtn.setText(m_currentItem.prezzoStr);
                        } else {
                            if (ZainetManager.loginEnabled()) {
                                m_openBtn.setText("Login");
                            } else {
                                m_openBtn.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
            // A not-available item for a logged-out user with single-copy purchase enabled forces
            // the button visible; otherwise the hide-download-buttons setting hides it.
            if (!available && !ZainetUser.getInstance().isLoggedIn() && AppCustomization.getInstance().getEnableIAPCopiaSingola()) {
                m_openBtn.setVisibility(View.VISIBLE);
            } else if (ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
                m_openBtn.setVisibility(View.INVISIBLE);
            }
		}else{
			m_infoView.setVisibility(View.INVISIBLE);
		}
		
	}

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        this.updateCurrentItem();
    }

    /**
     * Acts on the selected issue. The background step deletes a local copy whose version differs
     * from the listed one, so the main-thread step sees it as unavailable and offers a new
     * download. The spinner covers the time between the two steps.
     */
    public void openBtnClick() {

        if (m_currentItem==null) return;

        final ZainetIssue issue = new ZainetIssue();

        if (m_loader != null) m_loader.setVisibility(View.VISIBLE);

        (new SimpleAsyncTask() {

            @Override
            public void doInBackground() {
                issue.loadFromIssueId(m_currentItem.issueId);
                if (!issue.getVersione().equals(m_currentItem.getVersione())) {
                    // Cancello l'issue
                    ZainetManager.getInstance().deleteIssue(m_currentItem.issueId);
                }
            }

            public void doInMainThread() {
                if (m_loader != null) m_loader.setVisibility(View.GONE);
                // Available issues open; a running download offers to cancel; a downloadable issue
                // with a URL downloads; a single-copy product starts a purchase; anything else
                // requests login and arms the replay flag.
                if (issue.isAvailable(m_currentItem.issueId)) {
                    ZainetManager.getInstance().openIssue(m_currentItem.issueId, ZainetElencoNumeriController.this);
                } else {
                    if (ZainetManager.getInstance().isDownloading(m_currentItem)) {
                        // provo a cancellare
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Yes button clicked
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ZainetManager.getInstance().cancelDownloadIssue(m_currentItem);
                                    ZainetElencoNumeriController.this.updateCurrentItem();
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ZainetElencoNumeriController.this.m_activity);
                        builder.setMessage("Vuoi annullare il download di questo numero?").setPositiveButton("S\u00ec", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    } else {
                        if (m_currentItem.downloadable && utils.isNotBlank(m_currentItem.downloadUrl)) {
                            // With download buttons hidden, a progress downloader bound to this
                            // controller handles the download; otherwise the manager downloads and
                            // the refresh switches the label to the in-progress text.
                            if (ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
                                (new ZainetIssueProgressDownloader(ZainetElencoNumeriController.this)).download(m_currentItem);
                            } else {
                                ZainetManager.getInstance().downloadIssue(m_currentItem);
                                ZainetElencoNumeriController.this.updateCurrentItem();
                            }
                        } else {
                            if (AppCustomization.getInstance().getEnableIAPCopiaSingola() && utils.isNotBlank(m_currentItem.androidProductId)) {
                                acquistaCopia(m_currentItem.androidProductId);
                            } else {
                                m_afterLoginAction = ACTION_OPENBTNCLICK;
                                loginBtnClick();
                            }
                        }
                    }
                }
            }
        }).execute();
    }

	
	/**
	 * Shows an error message when the Play billing service is unavailable, then starts the
	 * purchase for the product; the outcome arrives in onProductPurchased or onBillingError.
	 */
	private void acquistaCopia(String androidProductId) {
		 if(!BillingProcessor.isIabServiceAvailable(this.m_activity)) {
		     showErrorMsg("Impossibile collegarsi al servizio acquisti di Google Play");
		 }
		
		 this.m_billingProcessor.purchase(this.m_activity, androidProductId);
	}
	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		
		if(m_view.getWidth() > 0 && m_view.getWidth() != m_oldWidth) {
			m_oldWidth = m_view.getWidth();

			int position = this.m_copertineCarouselView.getCurrentItem();
            this.updateViewPager();
			m_carouselAdapter = new CopertinePagerAdapter();
			this.m_copertineCarouselView.setAdapter(m_carouselAdapter);
			this.m_copertineCarouselView.setCurrentItem(position);
			
			// Aggiorno il tutto
            this.m_copertineCarouselView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCurrentItem(true);
                }
            }, 100);

		}
	}
	
	@Override
	public void onOrientationChanged(int newOrientation) {
		super.onOrientationChanged(newOrientation);
	}
	

	
    /**
     * Pages are built from m_numeri by position. getItemPosition is not overridden, so the default
     * POSITION_UNCHANGED keeps existing pages after notifyDataSetChanged; replacing the adapter,
     * as setEdizioneId, onGlobalLayout and deleteBtnClick do, rebuilds them all.
     */
    public class CopertinePagerAdapter extends PagerAdapter { 

    	@Override
    	public int getCount() { 
    		return ZainetElencoNumeriController.this.m_numeri.size();
    	} 

    	@Override
    	public boolean isViewFromObject(View view, Object object) { 
    		// Each page's view is also its key object, as returned by instantiateItem.
    		return view == ((View)object); 
    	} 

		@Override  
		public Object instantiateItem(ViewGroup container, final int position) { 
	    		ViewGroup mediaItemView = (ViewGroup) ZainetElencoNumeriController.this.inflate(R.layout.zainet_numerocarouselitem);

					
		    	// New pages start dimmed and only the selected one is faded in by
		    	// updateCurrentItem; the index tag is what findViewWithTag matches there and in
		    	// updateCarouselItem.
		    	mediaItemView.setAlpha(0.1f);
		    	final ZainetNumeroItem item = ZainetElencoNumeriController.this.m_numeri.get(position);
		    	mediaItemView.setTag(String.valueOf(position));
		    	updateCarouselItem(item, mediaItemView);

                // With download buttons hidden, tapping a cover opens the selected issue, which
                // works the same as the hidden open button.
                if (ZainetManager.getInstance().hideEdizioneDownloadButtons()) {
                    mediaItemView.setClickable(true);
                    mediaItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ZainetElencoNumeriController.this.openBtnClick();
                        }
                    });

                }

				container.addView(mediaItemView);


			return mediaItemView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    android.util.Log.d("Tag", "" + container.getChildCount());
		    container.removeView((View) object);
		} 
    }
    
	@Override
	public void onDownloadProgress(String issueId, double progress) {
		try {
			if(issueId.equals(this.m_currentItem.issueId)) {
				this.updateCurrentItem();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDownloadComplete(String issueId) {
		try {
			if(issueId.equals(this.m_currentItem.issueId)) {
				this.updateCurrentItem();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDownloadFailed(String issueId) {
		try {
			if(issueId.equals(this.m_currentItem.issueId)) {
				this.updateCurrentItem();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFinalizingDownload(String issueId) {

	}

	@Override
	public void viewDidUnload() {
		if(this.m_billingProcessor != null) {
			this.m_billingProcessor.release();
			this.m_billingProcessor = null;
		}

		this.m_activity.removeActivityResultListener(this);
		
		// Desottoscrivo eventi utente
		ZainetManager.getInstance().removeDownloadListener(this);
		ZainetUser.getInstance().removeOnUserSessionChangedListener(this);
		
		super.viewDidUnload();
	}

	@Override
	public void onBillingInitialized() {
		
	}

	/**
	 * Finds the listed item whose product id matches the purchased one (the last match wins) and
	 * reloads the list from cache. It then consumes the purchase; when that succeeds, it reports
	 * it to the manager in the background and calls openBtnClick for the selected item.
	 */
	@Override
	public void onProductPurchased(String arg0, PurchaseInfo arg1) {
		final ZainetNumeroItem item = null;
        ZainetNumeroItem finalItem = item;
        for (ZainetNumeroItem numeroItem : m_numeri) {
            if (numeroItem.androidProductId != null && numeroItem.androidProductId.equals(arg0)) {
                finalItem = numeroItem;
            }
        }

        this.refreshList();

		final ZainetNumeroItem finalItem1 = finalItem;
        m_billingProcessor.consumePurchaseAsync(arg0, new BillingProcessor.IPurchasesResponseListener() {

                @Override
                public void onPurchasesSuccess() {
                    (new SimpleAsyncTask() {
                        @Override
                        public void doInBackground() {
                            ZainetManager.getInstance().notifyPurchaseIssueSuccess(finalItem1);
                        }

                        @Override
                        public void doInMainThread() {

                        }
                    }).execute();
                    openBtnClick();
                }

                @Override
                public void onPurchasesError() {

                }
            });
	}

	@Override
	public void onBillingError(int arg0, Throwable arg1) {
		showErrorMsg("Impossibile connettersi al servizio Play Store");
	}

	@Override
	public void onPurchaseHistoryRestored() {
		
	}

    /**
     * Toggles the session: logged in means logout, also from the Facebook session when that one is
     * active, and the session listener then refreshes the screen; otherwise opens the login dialog
     * with this controller as its delegate.
     */
    public void loginBtnClick() {
        if (ZainetUser.getInstance().isLoggedIn()) {
            ZainetUser.getInstance().logout();

            if (App.getInstance().getFacebookUser().isLoggedIn()) {
                App.getInstance().getFacebookUser().logout();
            }
        } else {
            ZainetLoginController loginController = new ZainetLoginController(this.m_activity);
            loginController.setDelegate(this);

            // Requests a dialog 80% of the view wide and 380 dp high; showAsPopupDialog may shrink
            // it.
            this.showAsPopupDialog(loginController, (int)(m_view.getWidth() * 0.8), this.dips2px(380));
        }
    }

    public void freepassBtnClick() {
        ZainetFreepassController controller = new ZainetFreepassController(this.m_activity);
        controller.setDelegate(this);

        this.showAsPopupDialog(controller, (int)(m_view.getWidth() * 0.8), this.dips2px(300));
    }




    /**
     * On phones the popup covers the whole view. Otherwise each side is 80% of the view, capped by
     * the requested size. Example: view 1000x800 and request 800x300 give min(800, 800) = 800 wide
     * and min(640, 300) = 300 high.
     */
    public void showAsPopupDialog(ViewController viewController, int width, int height) {
        m_popupDialog = new PopupWindow(this.m_activity);
        m_popupDialog.setFocusable(true);
        if (utils.isPhone(this.m_activity)) {
            m_popupDialog.setWidth(m_view.getWidth());
            m_popupDialog.setHeight(m_view.getHeight());
        } else {
            int popupWidth = (int)Math.round(m_view.getWidth()*0.8);
            int popupHeight = (int)Math.round(m_view.getHeight()*0.8);
            if (popupWidth > width) {
                popupWidth = width;
            }
            if (popupHeight > height) {
                popupHeight = height;
            }
            m_popupDialog.setWidth(popupWidth);
            m_popupDialog.setHeight(popupHeight);
        }
        m_popupDialog.setOutsideTouchable(true);
        m_popupDialog.setBackgroundDrawable(new ColorDrawable());

        // The child controller is kept so dismissPopupDialog can unload it; it also gets the
        // window so it can dismiss itself.
        m_popupViewController = viewController;

        m_popupViewController.setPopupWindow(m_popupDialog);

        View contentView = this.inflate(R.layout.zainet_popup);
        ViewGroup popupContainer = (ViewGroup)contentView.findViewById(R.id.contentView);
        ImageButton modalCloseBtn = (ImageButton)contentView.findViewById(R.id.modalCloseBtn);
        modalCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZainetElencoNumeriController.this.dismissPopupDialog();
            }
        });
        popupContainer.addView(m_popupViewController.getView());

        m_popupDialog.setContentView(contentView);
        // A touch outside the popup dismisses it through dismissPopupDialog, the same path as the
        // close button, so the child controller is unloaded too.
        m_popupDialog.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ZainetElencoNumeriController.this.dismissPopupDialog();
                    return true;
                }
                return false;
            }
        });

        m_popupDialog.showAtLocation(m_view, Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing unless a popup is showing; otherwise dismisses it, unloads the child controller
     * and clears both fields so the next dialog starts fresh.
     */
    public void dismissPopupDialog() {
        if (m_popupDialog != null && m_popupDialog.isShowing()) {
            m_popupDialog.dismiss();
            m_popupDialog = null;
            if (m_popupViewController != null) {
                m_popupViewController.viewDidUnload();
                m_popupViewController = null;
            }
        }
    }

    @Override
    public void freepassActivated(String freepass) {
        // A reload is needed because the new freepass is sent as a request parameter when the user
        // is not logged in.
        this.updateFromInet();
        
        Toast.makeText(m_activity, "Il tuo freepass \u00e8 stato attivato", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserSessionChanged(ZainetUser user) {
        this.hideMainMenu();
        this.updateUserInfo();
        this.updateFromInet();
    }

	@Override
	protected void finalize() throws Throwable {
		if(this.m_billingProcessor != null) {
			this.m_billingProcessor.release();
		}
		
		super.finalize();
	}

	
	/**
	 * Logged in shows the full name and a logout label; logged out hides the name and picks the
	 * login label by app type, hiding the button only when login is disabled.
	 */
	public void updateUserInfo() {
		if (ZainetUser.getInstance().isLoggedIn()) {
			m_userNomeLbl.setText(ZainetUser.getInstance().getNome()+" "+ZainetUser.getInstance().getCognome());
			m_userNomeLbl.setVisibility(View.VISIBLE);
			if (m_loginBtn != null) {
				m_loginBtn.setText("Logout");
				m_loginBtn.setVisibility(View.VISIBLE);
			}
			
		} else {
			m_userNomeLbl.setVisibility(View.GONE);
			if (m_loginBtn != null) {
				String label;
				if (ZainetManager.isZainetApp()) {
					label = "Login abbonati";
				} else {
					label = "Login";
				}
				m_loginBtn.setText(label);
				if (!ZainetManager.loginEnabled()) {
					m_loginBtn.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Closes the main menu first so only one popup shows; the menu lists every edition except the
	 * current one and appears below the edition button.
	 */
	public void showEdizioniMenu() {
		this.hideMainMenu();
		this.m_edizioniMenuController.setExcludeEdizioneId(this.m_edizioneId);
		this.m_edizioniMenuController.update();
        m_edizioniPopup = new PopupWindow(this.m_activity);
        m_edizioniPopup.setFocusable(true);
        m_edizioniPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        m_edizioniPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        m_edizioniPopup.setOutsideTouchable(true);

        m_edizioniPopup.setContentView(this.m_edizioniMenuController.getView());
        m_edizioniPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ZainetElencoNumeriController.this.hideEdizioniMenu();
                    return true;
                }
                return false;
            }
        });

        m_edizioniPopup.showAsDropDown(m_edizioniBtn, 0, 0);
	}
	
	public void hideEdizioniMenu() {
		if (this.m_edizioniPopup != null && this.m_edizioniPopup.isShowing()) {
            this.m_edizioniPopup.dismiss();
        }
	}


	@Override
	public void didSelectEdizioneId(String edizioneId) {
		this.hideEdizioniMenu();
		this.setEdizioneId(edizioneId);
	}
	
	@Override
	public void onRecuperaPasswordRequested() {
		ZainetRecuperaPasswordController recuperaPasswordController = new ZainetRecuperaPasswordController(m_activity);
		this.showAsPopupDialog(recuperaPasswordController, (int)(m_view.getWidth() * 0.8), this.dips2px(300));
	}

	@Override
	public void didSelectGiornaliniScolastici() {
		this.hideEdizioniMenu();
	}
	
	/**
	 * Same logout-or-login toggle as loginBtnClick, but with the Facebook login dialog and no
	 * Facebook logout.
	 */
	private void annoGratisBtnClick() {
        if (ZainetUser.getInstance().isLoggedIn()) {
            ZainetUser.getInstance().logout();
        } else {
            ZainetLoginWithFBController loginWithFB = new ZainetLoginWithFBController(this.m_activity);
            this.showAsPopupDialog(loginWithFB, (int)(m_view.getWidth() * 0.8), this.dips2px(300));
        }
	}


	
	/**
	 * Closes the edition menu first and refreshes the main menu's items before showing it below
	 * the menu button.
	 */
	private void showMainMenuMenu() {
		this.hideEdizioniMenu();
		this.m_mainMenuController.update();
		m_mainMenuPopup = new PopupWindow(this.m_activity);
        m_mainMenuPopup.setFocusable(true);
        m_mainMenuPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        m_mainMenuPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        m_mainMenuPopup.setOutsideTouchable(true);

        m_mainMenuPopup.setContentView(this.m_mainMenuController.getView());
        m_mainMenuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ZainetElencoNumeriController.this.hideMainMenu();
                    return true;
                }
                return false;
            }
        });

        m_mainMenuPopup.showAsDropDown(m_mainMenuBtn, 0, 0);
	}

	private void hideMainMenu() {
		if (m_mainMenuPopup != null && m_mainMenuPopup.isShowing()) {
			m_mainMenuPopup.dismiss();
		}
	}
	
	/**
	 * Checks the connection first so the shared server error appears instead of an empty browser;
	 * the URL loads after the modal is shown.
	 */
	private void showPrivacy() {
		if (!ZainetManager.getInstance().testConnection()) {
			App.getInstance().showServerConnectionError();
			return;
		}

		WebBrowserController controller = new WebBrowserController(m_activity);

		controller.setHideToolBar(true);
        controller.setDisableTitleUpdate(true);

		controller.addCloseModalBarBtn();
		controller.setTitle("Privacy");
		this.showModalViewController(new NavigationController(m_activity, controller));
		controller.loadUrl(ZainetManager.getInstance().getPrivacyUrl());
		
	}	


	private void showFaq() {
		if (!ZainetManager.getInstance().testConnection()) {
			App.getInstance().showServerConnectionError();
			return;
		}

		WebBrowserController controller = new WebBrowserController(m_activity);

		controller.setHideToolBar(true);

		controller.addCloseModalBarBtn();
        controller.setDisableTitleUpdate(true);
		controller.setTitle("F.A.Q.");
		this.showModalViewController(new NavigationController(m_activity, controller));
		controller.loadUrl(ZainetManager.getInstance().getFAQUrl());
	}

	@Override
	public void didSelectMainMenuItemId(int itemId) {
		this.hideMainMenu();
		switch(itemId) {
			// Changing language needs no network call: reloading the cached reply filters the
			// entries again by the active language.
			case ZainetMainMenuController.MAINMENUITEM_CHOOSELANGUAGE: // aggiorna elenco
				this.refreshList();
				break;
			case ZainetMainMenuController.MAINMENUITEM_CONTATTACI: // mail redazione
				utils.mailTo(m_activity, getString(R.string.redazione_email));
				break;
			case ZainetMainMenuController.MAINMENUITEM_FAQ: // FAQ
				showFaq();
				break;
			case ZainetMainMenuController.MAINMENUITEM_PRIVACY: // privacy
				showPrivacy();
				break;
            case ZainetMainMenuController.MAINMENUITEM_AREA_ABBONATI: // login
                loginBtnClick();
                break;
            case ZainetMainMenuController.MAINMENUITEM_FREEPASS: // freepass
                freepassBtnClick();
                break;
            case ZainetMainMenuController.MAINMENUITEM_ANNOGRATIS: // anno gratis
                annoGratisBtnClick();
                break;
		}
	}
	
	/**
	 * Rebuilds the list from the cached reply of the current edition only; with no cache the
	 * carousel ends up empty.
	 */
	public void refreshList() {
		this.updateFromJSON(ZainetManager.getInstance().loadCachedNumeri(this.m_edizioneId));
	}
	
	/**
	 * After confirmation, deletes the selected issue's files and removes it from the list, then
	 * rebuilds the adapter at the same position. Nulling m_currentItem makes the refresh treat the
	 * next item as a new selection.
	 */
	public void deleteBtnClick() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Yes button clicked
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    int itemPosition = ZainetElencoNumeriController.this.m_copertineCarouselView.getCurrentItem();
                    ZainetManager.getInstance().deleteIssue(ZainetElencoNumeriController.this.m_currentItem.issueId);
                    ZainetElencoNumeriController.this.m_numeri.remove(ZainetElencoNumeriController.this.m_currentItem);
                    int position = ZainetElencoNumeriController.this.m_copertineCarouselView.getCurrentItem();

                    ZainetElencoNumeriController.this.m_carouselAdapter = new CopertinePagerAdapter();
                    ZainetElencoNumeriController.this.m_copertineCarouselView.setAdapter(ZainetElencoNumeriController.this.m_carouselAdapter);
                    ZainetElencoNumeriController.this.m_copertineCarouselView.setCurrentItem(position, false);
                    ZainetElencoNumeriController.this.m_currentItem = null;
                    ZainetElencoNumeriController.this.updateCurrentItem();

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setMessage("Vuoi cancellare questo numero dal dispositivo?").setPositiveButton("S\u00ec", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();


	}

    /**
     * Switches between the two named editions: the national edition leads to MusicLine, and any
     * other id leads back to the national one.
     */
    public void musicLineBtnClick() {
        if (this.getEdizioneId() != null && this.getEdizioneId().equals(ZainetManager.EDIZIONE_ZAINET_NAZIONALE)) {
            this.setEdizioneId(ZainetManager.EDIZIONE_MUSICLINE);
        } else {
            this.setEdizioneId(ZainetManager.EDIZIONE_ZAINET_NAZIONALE);
        }
    }

    /**
     * The label names the edition the button will switch to, matching musicLineBtnClick.
     */
    public void updateMusiclineBtn() {
        if (m_musiclineBtn != null) {
            if (this.getEdizioneId() != null && this.getEdizioneId().equals(ZainetManager.EDIZIONE_ZAINET_NAZIONALE)) {
                this.m_musiclineBtn.setText("MusicLine");
            } else {
                this.m_musiclineBtn.setText("Zai.Net");
            }
        }
    }

    /**
     * Keeps each cover file in step with the listed MD5. A file is downloaded only when it is
     * missing or its MD5 differs (case ignored), and a download whose MD5 is missing or wrong is
     * deleted. Only freshly downloaded covers are decoded and published; covers already matching
     * are shown from disk when their page is created.
     */
    private class updateImagesTask extends AsyncTask<Void, ZainetNumeroItem, Void> {
        // Taken on the main thread, so a reload of m_numeri does not race the loop.
        private final ArrayList<ZainetNumeroItem> m_items = new ArrayList<ZainetNumeroItem>(m_numeri);

        @Override
        protected Void doInBackground(Void... params) {
            for (int i=0; i < m_items.size(); i++) {
                ZainetNumeroItem numeroItem = m_items.get(i);
                if (!utils.isBlank(numeroItem.copertinaUrl)) {
                    String copertinaFilename = ZainetManager.getInstance().getCopertinaFilename(numeroItem.issueId);

                    File copertinaFile = new File(copertinaFilename);
                    boolean copertinaNeedDownload = true;
                    if (copertinaFile.isFile()) {
                        copertinaNeedDownload = !utils.MD5File(copertinaFilename).equalsIgnoreCase(numeroItem.copertinaCRC);
                    }
                    if (copertinaNeedDownload) {
                        // Scarico copertina in locale!
                        utils.downloadToFile(numeroItem.copertinaUrl, copertinaFilename);
                        String copertinaDownloadedCRC = utils.MD5File(copertinaFilename);
                        if (copertinaDownloadedCRC == null || !copertinaDownloadedCRC.equalsIgnoreCase(numeroItem.copertinaCRC)) {
                            // Cancello file
                            (new File(copertinaFilename)).delete();
                        }

                        // Se esiste il file di copertina lo carico!
                        if (copertinaFile.isFile()) {
                            // Carico copertina in cache
                            try {
                                Bitmap b = BitmapFactory.decodeFile(copertinaFilename);

                                numeroItem.copertinaImg = b;

                                // Scales to a fixed width, 800 px on tablets and 500 px on phones,
                                // keeping the aspect ratio. Example: 1000x1500 gives ratio 0.667,
                                // so a phone gets 500x750.
                                if (b != null) {
                                    int originalWidth = b.getWidth(), originalHeight = b.getHeight();
                                    double ratio = (double)originalWidth / (double)originalHeight;
                                    int dest;
                                    if (utils.isTablet(m_activity)) {
                                        dest = 800;
                                    } else {
                                        dest = 500;
                                    }

                                    double destHeight = ((double)dest / ratio);


                                    numeroItem.copertinaImg = Bitmap.createScaledBitmap(b, dest, (int)Math.floor(destHeight), true);
                                    b.recycle();
                                }
                                // Delivers the item to the main thread, where onProgressUpdate
                                // updates its page; a null bitmap still publishes and leaves the
                                // spinner showing.
                                publishProgress(numeroItem);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ZainetNumeroItem... items) {
            // Runs on the main thread; updateCarouselItem finds the page by the item's index tag
            // and skips pages the pager has not created.
            for (int i=0; i< items.length; i++) {
                ZainetElencoNumeriController.this.updateCarouselItem(items[i], null);
            }
        }
    }
}
