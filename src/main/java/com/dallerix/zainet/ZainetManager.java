/*
 * Holds the app-wide state and services for browsing, downloading and opening editions and issues,
 * reached through the lazily created singleton from getInstance. Edition and issue lists are
 * fetched from the helper web service and stored as JSON strings in shared preferences. They are
 * parsed on first use into in-memory caches, and the update methods set those caches back to null
 * so the next read parses the new data. Downloads go through a bound ZainetDownloaderService,
 * which is usable only after onAppStart has bound it and the connection callback has run.
 * Favourite pages live in a SQLite table, purchased issues and downloads in unique-list settings,
 * and registered listeners are told of archive and language changes.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;
import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.NavigationController;
import com.evsano.UniqueListSharedSettings;
import com.evsano.UniqueListSharedSettingsV2;
import com.evsano.ViewController;
import com.evsano.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the download listener of the bound service, registered in onServiceConnected, and as
 * an activity result listener; of these callbacks only onDownloadComplete does any work.
 */
public class ZainetManager implements ZainetDownloaderService.ZainetDownloaderListener, MandraActivity.activityResultListener {
	
	/**
	 * The single shared instance; it is created and read only inside the block in getInstance that
	 * is synchronized on mLock.
	 */
	private static ZainetManager mInstance;
	
	/**
	 * Cache of editions built by getEdizioniDisponibili; null means it must be rebuilt, which
	 * updateEdizioniDisponibiliFromInet forces after saving new data.
	 */
	private List<ZainetEdizione> m_edizioniDisponibili;
	
	//Data
	private ArrayList<LanguageChangedListener> m_languageChangedListeners		= new ArrayList<LanguageChangedListener>();
	/**
	 * Cache of every issue, parsed by getIssuesArchive; it is set back to null after
	 * updateIssuesArchiveFromInet stores fresh JSON.
	 */
	private List<ZainetIssue> m_issuesArchive;
	/**
	 * A HashSet, so registering a listener equal to one already present keeps a single entry, and
	 * that listener is notified once.
	 */
	private Set<UpdateListener> m_updateListeners								= new HashSet<UpdateListener>();
	
	//Shared settings
	private UniqueListSharedSettingsV2 m_downloadedIssues;
	
	//CONFIG: zainet defaults
	public static final String EDIZIONE_ZAINET_NAZIONALE = "3";
	
	/**
	 * Edition ids are strings compared with equals against edition and issue ids, so they must
	 * match the service's ids character for character.
	 */
	public static final String EDIZIONE_RASSEGNAROMAGNA_CORRIEREROMAGNA = "353";
	public static final String EDIZIONE_SETTESERE_RAVENNA = "203";
	public static final String EDIZIONE_SETTESERE_FAENZA = "213";
	public static final String EDIZIONE_SPRINTESPORT = "313";
	public static final String EDIZIONE_GUIDAORIENTAMENTO = "53";
	public static final String EDIZIONE_LOOKSMART = "33";
	public static final String EDIZIONE_ROMAGNACOOPERATIVA = "403";
	public static final String EDIZIONE_ROMAGNACOOPERATIVA_DEMO = "223";
	public static final String EDIZIONE_DEMO_MAGAZINE = "243";
	public static final String EDIZIONE_DEMO_TABLOID = "263";
	public static final String EDIZIONE_RASSEGNAROMAGNA_CARLINO= "333";
	public static final String EDIZIONE_RASSEGNAROMAGNA_LAVOCE = "363";
	public static final String EDIZIONE_LEGACOOPINFORMA = "273";
	public static final String EDIZIONE_MUSICLINE = "954";
	public static final String EDIZIONE_ITALIAGOL = "323";
	public static final String EDIZIONE_RASSEGNAROMAGNA_ALTRIGIORNALI = "373";
	public static final String EDIZIONE_ZAINET_SUPPLEMENTI = "672";
	public static final String EDIZIONE_DEMO_DCATALOGUE = "383";
	public static final String EDIZIONE_DEMO_DSOCIAL = "393";
	public static final String EDIZIONE_ZAINET_TECNICA_RADIOFONICA = "543";
	public static final String EDIZIONE_DCAT_TACCONI_DEMO = "413";
	public static final String EDIZIONE_DSOCIAL_TACCONI_DEMO = "423";
	public static final String EDIZIONE_LAVOCEDIMANTOVA = "433";

	//CMC
	public static final String EDIZIONE_CMC_PROFILO_AZIENDALE = "542";
	public static final String EDIZIONE_CMC_TRASPORTI = "443";
	public static final String EDIZIONE_CMC_OPERE_IDRAULICHE = "453";
	public static final String EDIZIONE_CMC_EDILIZIA = "463";
	public static final String EDIZIONE_CMC_ECOLOGIA_AMBIENTE = "473";
	public static final String EDIZIONE_CMC_OPERE_PORTUALI = "483";
	public static final String EDIZIONE_CMC_BILANCI = "503";
	public static final String EDIZIONE_CMC_LABETONIERA = "513";




	public static final String EDIZIONE_ZAINET_SPECIALI = "964";

	//End CONFIG
	
	
	public static final String FEATURE_VERSION = "3";
	
	public static final boolean USE_SIDEBYSIDE							= true;





	
	//Settings Keys
	static final Object mLock 		                         			= new Object();
	public static final String SETTINGS_FREEPASS 						= "zaimagazine_freepass";
	public static final String PREF_LINGUA								= "lingua";
	public static final String PREF_INFOTEXT_FONTSIZE					= "infotext_fontsize";
	public static final String PREF_EDIZIONI							= "edizioni";
	public static final String PREF_EDIZIONI_PASSWORDS					= "edizioni_passwords";
	public static final String PREF_LASTEDIZIONEID						= "last_edizioneid";
	public static final String PREF_ISSUES								= "issues";
	
	/**
	 * These package checks let one build of the code choose its editions and behaviour from the
	 * package it is installed under. Most compare for equality; isSprinteSportApp matches a
	 * substring and isConadApp a prefix.
	 */
	public static boolean isZainetApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.zainet");
	 }
	
	public static boolean isRomagnaCooperativaApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.laromagnacooperativa");
	 }
	
	public static boolean isRomagnaCooperativaDemoApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.laromagnacooperativa_demo");
	 }
	
	public static boolean isSetteserequiApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.setteserequi");
	 }
	
	public static boolean isLegaCoopInformaApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.legacoopinforma");
	 }
	
	public static boolean isSprinteSportApp()
	 {
		 return App.getInstance().getPackageName().contains("sprintesport");
	 }
	
	public static boolean isLaSesiaApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.lasesia");
	 }
	
	public static boolean isLinkeditorDemoApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.linkeditordemo");
	 }
	
	public static boolean isConadApp()
	 {
		 return App.getInstance().getPackageName().startsWith("com.dallerix.rassegneconad");
	 }
	
	public static boolean isCMCApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.cmc");
	 }
	
	private static boolean isDCatTacconiDemoApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.dcat.tacconi");
	 }
	
	public static boolean isDPressTacconiDemoApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.dpress.tacconi");
	 }
	
	public static boolean isDSocialTacconiDemoApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.dsocial.tacconi");
	 }
	
	public static boolean isVeganItalyApp()
	 {
		 return App.getInstance().getPackageName().equals("com.dallerix.veganitaly");
	 }
	
	/**
	 * Both URLs add os=android and the app id as query parameters to the helper base URL.
	 */
	public String getFAQUrl()
	{
		return constants.APP_HELPERURL + "appFAQ?os=android&appid=" + utils.getAppId(m_context);
	}
	
	public String getPrivacyUrl()
	{
		return constants.APP_HELPERURL + "appPrivacy?os=android&appid=" + utils.getAppId(m_context);
	}
	
	private Context m_context;
	
	private BillingProcessor m_billingProcessor;
	private UniqueListSharedSettingsV2 m_purchasedIssuesGuids;

	public UniqueListSharedSettingsV2 getDownloadedIssues()
	{
		return m_downloadedIssues;
	}
	
	@Override
	public void onDownloadComplete(String issue_id)
	{
		updateUndownloadedIssuesNotification();
	}
	
	/**
	 * A blank guid returns false before any lookup, so issues without a guid never count as
	 * purchased. Otherwise the result is true only when the guid is in the purchased list that
	 * notifyPurchaseIssueSuccess adds to.
	 */
	public boolean issuePurchased(ZainetIssue issue)
	{
		if(!utils.isNotBlank(issue.guid)) 						return false;
		if(!m_purchasedIssuesGuids.contains(issue.guid)) 		return false;
		else													return true;
	}
	
    /**
     * Private, so getInstance is the only way to build it. It opens the downloaded and purchased
     * lists kept under the Zainet preferences name and at once tries to log in with saved
     * credentials.
     */
    private ZainetManager(Context context)
	{
		m_context = context;
		
		m_downloadedIssues = new UniqueListSharedSettingsV2(m_context, "Zainet", "donwloadedIssues");
		m_purchasedIssuesGuids = new UniqueListSharedSettingsV2(m_context, "Zainet", "purchased_issues_guids");
		doAutoLogin();
		
	}

	/**
	 * Removes this object from the current activity's result listeners when it is garbage
	 * collected, if an activity is still present.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if(App.getActivity() != null) App.getActivity().removeActivityResultListener(this);
	}
	
	//Paginepreferite
	public PaginePreferiteList getPaginePreferite()
	{
		// Reads every row of the preferiti table; the cursor is closed before returning so it does
		// not stay open.
		PaginePreferiteList ret = new PaginePreferiteList();
		SQLiteDatabase db = DataDb.getInstance().getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from preferiti", null);
		while(cursor.moveToNext() == true)
		{
			ZainetPaginePreferiteItem item = new ZainetPaginePreferiteItem();
			item.loadFromCursor(cursor);
			ret.add(item);
		}
		
		cursor.close();
		return ret;
	}
	
	public PaginePreferiteList getPaginePreferiteByIssueid(String issueid)
	{
		PaginePreferiteList ret = new PaginePreferiteList();
		SQLiteDatabase db = DataDb.getInstance().getReadableDatabase();
		// Parameter binding keeps issueid out of the SQL text, and the rows come back sorted by
		// pageindex ascending.
		Cursor cursor = db.rawQuery("select * from preferiti where issueid=? order by pageindex", new String[] { issueid });
		while(cursor.moveToNext() == true)
		{
			ZainetPaginePreferiteItem item = new ZainetPaginePreferiteItem();
			item.loadFromCursor(cursor);
			ret.add(item);
		}
		
		cursor.close();
		return ret;
	}

	public void onAppStart()
	{
		// Binding is asynchronous: m_downloaderService stays unset until
		// mConnection.onServiceConnected runs, so code that uses the service must wait for that.
		// The flag check avoids a second bind while already bound.
		if(!m_downloaderServiceBound)
		{
			//Download service
			Intent intent = new Intent(m_context, ZainetDownloaderService.class); 
			m_context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Builds the instance lazily with the application object as context, locking on mLock so two
	 * threads cannot each create one.
	 */
	static ZainetManager getInstance()
	{
		 synchronized (mLock)
		 {
             if (mInstance == null)
             {
                 mInstance = new ZainetManager(App.getInstance());
             }
             return mInstance;
         }
	}
	
	public boolean isPaginaPreferita(String issueid, int pageIndex)
	{
		SQLiteDatabase db = DataDb.getInstance().getReadableDatabase();
		// Only the row count matters; the page index is bound as text, so page 4 becomes "4".
		Cursor cursor = db.rawQuery("select * from preferiti where issueid=? and pageindex=? order by pageindex", new String[] { issueid, String.valueOf(pageIndex) });
		boolean ret = cursor.getCount() > 0;
		cursor.close();
		return ret;
	}
	
	public void addPaginaPreferita(String issueid, int pageIndex)
	{
		// The check comes first so that this method inserts any issue and page pair at most once.
		if(isPaginaPreferita(issueid, pageIndex) == false)
		{
			ContentValues values = new ContentValues();
			values.put("issueid", issueid);
			values.put("pageindex", pageIndex);
			SQLiteDatabase db = DataDb.getInstance().getWritableDatabase();
			db.insert("preferiti", null, values);
		}
	}
	
	public void removePaginaPreferita(ZainetPaginePreferiteItem item)
	{
		SQLiteDatabase db = DataDb.getInstance().getReadableDatabase();
		// Deletes every row that matches both the item's issue id and its page index.
		db.execSQL("delete from preferiti where issueid=? and pageindex=?", new String[] { item.issueid, String.valueOf(item.pageIndex) });
	}
	
	public void doAutoLogin()
	{
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		
		// Login runs only when both the username and password keys exist; if either key is
		// missing, login is skipped entirely.
		boolean hasValues = true;
		if(preferences.contains("username") == false) hasValues = false;
		if(preferences.contains("password") == false) hasValues = false;
		if(hasValues)
		{
			String username = preferences.getString("username", "");
			String password = preferences.getString("password", "");
			ZainetUser user = ZainetUser.getInstance();
			user.login(username, password);
		}
	}
	
	public boolean testConnection()
	{
		// Returns true only when the response, after trimming whitespace, is exactly OK; a null
		// response yields false.
		String resp = utils.simplePOST(constants.APP_HELPERURL + "testconnection", null);
		if(resp == null)return false;
		if(resp.trim().equals("OK"))		return true;
		else								return false;
	}
	
	public String getIssuePath(String issueid)
	{
		return getIssuePath(issueid, false);
	}
	
	public String getIssuePath(String issueid, boolean create_if_needed)
	{
		// Issue files live under the app's external files directory in issues/<id>, so id 42 gives
		// a path ending in issues/42.
		String path = utils.appendPath(m_context.getExternalFilesDir(null).getAbsolutePath(), "issues/" + issueid);
		if(create_if_needed == false)
		{
			return path;
		}else
		{
			File dir = new File(path);
			// mkdirs also creates any missing parent folders.
			if(dir.exists() == false) dir.mkdirs();
			return path;
		}
	}
	
	public String getCopertinaFilename(String localImageUrl)
	{
		// Covers go in a copertine folder inside the external cache directory, which is created
		// when absent; the file name gets .jpg appended.
		String dir = utils.appendPath(m_context.getExternalCacheDir().getAbsolutePath(), "copertine");
	    File copertineDir = new File(dir);
	    if(copertineDir.isDirectory() == false) copertineDir.mkdirs();
		return utils.appendPath(dir, localImageUrl + ".jpg");
	}
	
	public void downloadIssue(ZainetIssue issue)
	{
		// Forces issue_format=pdf on the download URL and then queues the download under the
		// issueId. The service must already be connected.
		String finalurl = utils.urlSetParam(issue.downloadUrl, "issue_format", "pdf"); 
		m_downloaderService.download(issue.issueId, finalurl);
	}
	
	public void onAppStop()
	{
		// unbindService can throw; the exception is swallowed, and in that case the flag stays
		// true.
		if(m_downloaderServiceBound)
		{
			//Download service
			try{
				m_context.unbindService(mConnection);
				m_downloaderServiceBound = false;
			}catch(Exception ex)
			{
			}
		}
	}
	
	public ZainetDownloaderService.ZainetDownloadInfo getDownloadInfo(ZainetNumeroItem item)
	{
		// This method and the listener and cancel methods below use m_downloaderService directly,
		// so they need the service to be connected first.
		return m_downloaderService.getDownloadInfo(item.issueId);
	}
	
	public void addDownloadListener(ZainetDownloaderService.ZainetDownloaderListener listener)
	{
		m_downloaderService.addListener(listener);
	}
	
	public void removeDownloadListener(ZainetDownloaderService.ZainetDownloaderListener listener)
	{
		m_downloaderService.removeListener(listener);
	}
	
	public boolean isDownloading(ZainetIssue issue)
	{
		// Before the service connects, no issue counts as downloading and progress reads 0.
		if(m_downloaderService != null) return m_downloaderService.isInQueue(issue.issueId);
		else									return false;
	}
	
	public double getDownloadProgress(ZainetNumeroItem item)
	{
		if(m_downloaderService != null)	{ return m_downloaderService.getDownloadInfo(item.issueId).percentDownloaded;}
		else									{ return 0; }
	}
	
	public void cancelDownloadIssue(ZainetNumeroItem item)
	{
		m_downloaderService.cancelDownload(item.issueId);
	}
	
	public void cancelDownloadIssue(ZainetIssue issue)
	{
		m_downloaderService.cancelDownload(issue.issueId);
	}

	public JSONObjectEx loadCachedNumeri(String edizioneId)
	{
		// Returns null when the stored text for this edition cannot be parsed as JSON; the
		// exception is logged.
		JSONObjectEx ret = null;
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		try {
			ret = new JSONObjectEx(preferences.getString("numeri_" + edizioneId, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void saveCachedNumeri(String edizioneId, JSONObjectEx obj)
	{
		// Records the edition id in the list of editions with cached numbers, which
		// getAllDownloadedNumeri later walks, then stores the JSON under numeri_<id>.
		UniqueListSharedSettingsV2 items = new UniqueListSharedSettingsV2(m_context, "Zainet", PREF_EDIZIONI);
		items.add(edizioneId);
		
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("numeri_" + edizioneId, obj.toString());
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	public void deleteIssue(String issueid)
	{
		File file = new File(getIssuePath(issueid));
	    // Removes the whole issue folder recursively through utils.rmdir, and only when the folder
	    // exists.
	    if(file.exists()) utils.rmdir(file);
	}
	
	public void saveCachedEdizioni(JSONArray array)
	{
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("appedizioni", array.toString());
		editor.commit();
	}

	public JSONArray getCachedEdizioni()
	{
		// Returns null when nothing parsable is stored under appedizioni.
		JSONArray array = null;
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		try {
			array = new JSONArray(preferences.getString("appedizioni", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	
	/**
	 * Walks every edition recorded by saveCachedNumeri and parses each cached numero. It keeps
	 * only those whose issue is available on the device, then sorts the result newest first.
	 */
	public ArrayList<ZainetNumeroItem> getAllDownloadedNumeri()
	{
		ArrayList<ZainetNumeroItem> ret = new ArrayList<ZainetNumeroItem>();
		
		// One ZainetIssue instance is reused just to call isAvailable for each item's issue id.
		ZainetIssue issue = new ZainetIssue();
		
		//Scorri le edizioni possibili
		UniqueListSharedSettingsV2 items = new UniqueListSharedSettingsV2(m_context, "Zainet", PREF_EDIZIONI);
		List<String> edizioni_ids = items.getItems();
		for(String edizioneid: edizioni_ids)
		{
			//Prendi il json corrispondente
			JSONObjectEx cachedNumeriData = loadCachedNumeri(edizioneid);
			if(cachedNumeriData != null)
			{
				JSONArray cachedarray = cachedNumeriData.optJSONArray("numeri");
		        for(int i=0; i < cachedarray.length(); i++) 
		        {
		            try {
		            	ZainetNumeroItem item = new ZainetNumeroItem();
		            	// A bad entry logs its exception and is skipped; the rest of the array is
		            	// still read.
		            	item.loadFromJSONObject(new JSONObjectEx(cachedarray.optJSONObject(i)));
		            	
		            	if(issue.isAvailable(item.issueId) == true)
		            	{
		            		ret.add(item);
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
		           
		        }
			}
		}
		
		// Sorts by date descending: if object2 is newer, diff is positive and returning 1 places
		// object1 after it. Returning only the sign, instead of casting the long difference to
		// int, avoids overflow on large gaps. If either date cannot be read, the pair is treated
		// as equal.
		Collections.sort(ret, new Comparator<ZainetNumeroItem> ()
		{
			@Override
			public int compare(ZainetNumeroItem object1, ZainetNumeroItem object2) 
	        {
				long diff = 0;
				
				try {
					diff = object2.data.getTime() - object1.data.getTime();
				} catch (Exception e) {
					diff = 0;
					e.printStackTrace();
				}
				
                if (diff > 0)            return 1;
                else if (diff < 0)        return -1;
                else                    return 0;
	        }
		} );
		
		return ret;
	}
	
	public String getFreepass()
	{
		// Returns null when no freepass has been saved.
		return m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE).getString(SETTINGS_FREEPASS, null);
	}
	
	public void setFreepass(String savename)
	{
		SharedPreferences preferences = m_context.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SETTINGS_FREEPASS, savename);
		editor.commit();
	}

	public static interface ZainetEdizionePasswordListener
	{
		void onEdizionePasswordOk(ZainetEdizione edizione);
	}
	
	public ZainetBanner getBanner(ZainetBannerParams params, ZainetBanner excludeBanner)
	{
		return getBanner(params, excludeBanner, false);
	}

	public ZainetBanner getBanner(ZainetBannerParams params, ZainetBanner excludeBanner, boolean test_mode)
	{
		// Only parameters that are set are sent. For example, params with only tipo and pageIndex
		// 3 send appid, tipo and pageindex=3.
		Map<String,String> args = new HashMap<String,String>();
		args.put("appid", utils.getAppId(m_context));
		if(excludeBanner != null && utils.isNotBlank(excludeBanner.id)) args.put("excludeBannerId", excludeBanner.id);
		if(params.tipo != null) args.put("tipo", params.tipo);
		if(params.location != null) args.put("location", params.location);
		if(params.pageIndex != null) args.put("pageindex", params.pageIndex.toString());
		if(params.issueGuid != null) args.put("issue_guid", params.issueGuid);
		if(params.specificToPage == true) args.put("specifictopage", "1");
		if(test_mode == true) args.put("testmode", "1");
		
		JSONObjectEx resp = utils.getJSON(constants.APP_HELPERURL + "getAppBanner", args);
		
		// Returns null both when the request gives no response and when the response has no banner
		// object.
		if(resp != null)
		{
			JSONObjectEx rawbanner = resp.optJSONObjectEx("banner");
			if(rawbanner != null)
			{
				ZainetBanner banner = new ZainetBanner();
				banner.loadFromJSONObject(rawbanner);
				return banner;
			}
		}
		
		return null;
	}

	public void openLink(ZainetLink link)
	{
		// Only web targets with a non-blank URL open anything; other target types are ignored. The
		// browser is wrapped in a NavigationController and shown modally from the root controller,
		// and the page is loaded after it is shown.
		if(link.targetType.equals("web"))
		{
			if(utils.isNotBlank(link.targetUrl))
			{
				ZainetWebBrowserController webviewController = new ZainetWebBrowserController(App.getActivity());
				webviewController.addCloseModalBarBtn();
				NavigationController nav = new NavigationController(App.getActivity(), webviewController);
    
				//Mostra il browser come modale
				App.getActivity().getRootViewController().showModalViewController(nav);
    
				//Carica la pagina del link
				webviewController.loadUrl(link.targetUrl);
			}
		}
	}

	/**
	 * Builds the edition list once and caches it until updateEdizioniDisponibiliFromInet sets it
	 * back to null.
	 */
	public List<ZainetEdizione> getEdizioniDisponibili()
	{
		if(m_edizioniDisponibili == null)
		{
			m_edizioniDisponibili = new ArrayList<ZainetEdizione>();
			
			//Zainet ha le edizioni fisse, le altre app le leggono dalle preferenze salvate dal web service
			if(isZainetApp() == true)
			{
				// For this package the three editions are fixed, and the stored JSON is not read.
				m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ZAINET_NAZIONALE, "Zainet Medialab", false, R.drawable.menuicon_zainet));			
				m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ZAINET_SUPPLEMENTI, "Supplementi", true,  R.drawable.menuicon_giornaliscolastici));
				m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ZAINET_SPECIALI, "Speciali", true, R.drawable.menuicon_speciali));
			}else
			{
				// Other packages read the editions saved by updateEdizioniDisponibiliFromInet. An
				// entry that fails to parse is skipped, and a failure of the whole string leaves
				// the list empty.
				String edizioniJsonString = App.getActivity().getStringPreference("zainet", PREF_EDIZIONI, null);
				if(edizioniJsonString != null)
				{
					try {
						JSONArray edizioniJsonArray = new JSONArray(edizioniJsonString);
						
						m_edizioniDisponibili = new ArrayList<ZainetEdizione>();
						for (int i = 0; i < edizioniJsonArray .length(); i++) 
					    {
						    try {
						    	ZainetEdizione edizione = new ZainetEdizione();
								edizione.loadFromJSONObject(new JSONObjectEx(edizioniJsonArray.optJSONObject(i)));
								m_edizioniDisponibili.add(edizione);
							} catch (Exception e) {
								e.printStackTrace();
							}
				        }
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					
			}
				
						
			//Edizioni preconfigurate per le app derivate
			if(m_edizioniDisponibili.isEmpty())
			{
				// If the stored data gave nothing, falls back to a built-in list chosen by the
				// first package check that matches. A package matching none leaves the list empty,
				// and because it is not null that empty list stays cached.
				m_edizioniDisponibili = new ArrayList<ZainetEdizione>();
				
				if(isRomagnaCooperativaDemoApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ROMAGNACOOPERATIVA_DEMO, "La Romagna Cooperativa", false, 0));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ZAINET_NAZIONALE, "Zainet Medialab", false, R.drawable.menuicon_zainet));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_LOOKSMART, "Looksmart", true, R.drawable.menuicon_looksmart));
				}else
				if(isRomagnaCooperativaApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ROMAGNACOOPERATIVA, "La Romagna Cooperativa", false, 0));
				}else
				if(isSetteserequiApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_SETTESERE_RAVENNA, "Setteserequi", false, 0));
				}else
				if(isLegaCoopInformaApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_LEGACOOPINFORMA, "LegaCoop Informa", false, 0));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_ZAINET_NAZIONALE, "Zainet Medialab", false, R.drawable.menuicon_zainet));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_LOOKSMART, "Looksmart", true, R.drawable.menuicon_looksmart));
				}else
				if(isSprinteSportApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_SPRINTESPORT, "Sprint & Sport", false, 0));
				}else
				if(isLinkeditorDemoApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_DEMO_MAGAZINE, "Demo Magazine", false, R.drawable.menuicon_zainet));					
				}else
				if(isConadApp() == true)
				{					
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_CORRIEREROMAGNA, "Rassegna \"Il Corriere di Romagna\"", false, 0));					
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_CARLINO, "Rassegna \"Il resto del Carlino\"", false, 0));										
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_LAVOCE, "Rassegna \"La Voce\"", false, 0));					
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_ALTRIGIORNALI, "Rassegna altri giornali", false, 0));					
				}else
				if(isDCatTacconiDemoApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_DCAT_TACCONI_DEMO, "D-Catalogue", false, 0));
				}else
				if(isDPressTacconiDemoApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_CORRIEREROMAGNA, "Rassegna \"Il Corriere di Romagna\"", false, 0));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_CARLINO, "Rassegna \"Il resto del Carlino\"", false, 0));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_LAVOCE, "Rassegna \"La Voce\"", false, 0));
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_RASSEGNAROMAGNA_ALTRIGIORNALI, "Rassegna altri giornali", false, 0));
				}else
				if(isDSocialTacconiDemoApp() == true)
				{
					m_edizioniDisponibili.add(new ZainetEdizione(EDIZIONE_DSOCIAL_TACCONI_DEMO, "D-Social", false, 0));
				}
			}
		}
		
		return m_edizioniDisponibili;
	}
	
	public boolean isEdizioneDisponibile(String edizioneId)
	{
		// Compares ids with a null guard, so an edition without an id never matches.
		List<ZainetEdizione> edizioni = getEdizioniDisponibili();
		for(ZainetEdizione edizione:edizioni)
		{
			if(edizione.getEdizioneId() != null && edizione.getEdizioneId().equals(edizioneId))		return true;
		}
		
		return false;
	}
	
	public boolean updateEdizioniDisponibiliFromInet()
	{
		boolean ret = false;
		// The Zainet package keeps fixed editions, so it skips the request and returns false.
		if(isZainetApp() == false)
		{
			//Aggiorna le edizioni
			Map<String,String> args = new HashMap<String,String>();
			args.put("appid", utils.getAppId(m_context));
			JSONObject resp = utils.getJSON(constants.APP_HELPERURL + "getAppEdizioni", args);

			if(resp != null)
			{
				if(resp.has("edizioni") == true)
				{
					try {
						// Saves the edizioni array as a string and clears the cache so the next
						// getEdizioniDisponibili parses it again; only this path returns true.
						App.getActivity().setStringPreference("zainet", PREF_EDIZIONI, resp.optJSONArray("edizioni").toString());
						ret = true;
						m_edizioniDisponibili = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Any exception during the search, such as an edition with a null id, ends it and returns
	 * null.
	 */
	public ZainetEdizione getEdizioneById(String edizioneId)
	{
		try
		{
			List<ZainetEdizione> edizioni = getEdizioniDisponibili();
			for(ZainetEdizione edizione:edizioni)
			{
				if(edizione.getEdizioneId().equals(edizioneId))		return edizione;
			}
		}catch(Exception ex)
		{
		}

		return null;
	}
	
	public List<ZainetIssue> getEdizioneIssues(String edizioneId)
	{
		// Filters the whole archive by edition id, keeping archive order.
		List<ZainetIssue> ret = new ArrayList<ZainetIssue>();
		List<ZainetIssue> all = getIssuesArchive();
		for(ZainetIssue item: all)
		{
			try {
				if(item.edizioneId != null && item.edizioneId.equals(edizioneId)) 	ret.add(item);
			} catch (Exception e) {
			}
		}

		return ret;
	}
	
	public ZainetIssue getIssueByIssueId(String issue_id)
	{
		List<ZainetIssue> all = getIssuesArchive();
		for(ZainetIssue item: all)
		{
			// A linear search: the first issue with an equal id wins, and null is returned when
			// none matches.
			if(item.issueId.equals(issue_id))												return item;
		}
	
		return null;
	}

	public List<ZainetIssue> getIssuesArchive()
	{
		if(m_issuesArchive == null)
		{
			m_issuesArchive = new ArrayList<ZainetIssue>();
			//Questo array deve contenere tutte le issues disponibili
			//Preleva le issues
			String issuesJsonString = App.getActivity().getStringPreference("zainet", PREF_ISSUES, "[]");
			try {
				JSONArray arrayIssues = new JSONArray(issuesJsonString);
				for (int i = 0; i < arrayIssues .length(); i++) 
			    {
				    try {
				    	ZainetIssue issue = new ZainetIssue();
				    	issue.loadFromJSONObject(new JSONObjectEx(arrayIssues.optJSONObject(i)));
				    	m_issuesArchive.add(issue);
					} catch (Exception e) {
					}
		        }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return m_issuesArchive;
	}
	
	/**
	 * Fetches the full archive for this app id, stores it, refreshes the badge, notifies listeners
	 * on the UI thread and clears the cache. Returns true only when the response had an issues key
	 * and the save did not throw.
	 */
	public boolean updateIssuesArchiveFromInet()
	{
		boolean ret = false;
		Map<String,String> args = new HashMap<String,String>();
		args.put("appid", utils.getAppId(m_context));
		JSONObject resp = utils.getJSON(constants.APP_HELPERURL + "getAppIssuesArchive", args);
		
		if(resp != null)
		{
			if(resp.has("issues") == true)
			{
				try {
					m_context.getSharedPreferences("zainet", Context.MODE_PRIVATE).edit().putString(PREF_ISSUES, resp.optJSONArray("issues").toString()).commit();
					
					ret = true;
					updateUndownloadedIssuesNotification();
					
					try
					{
						// Listeners run later on the UI thread. Each call is wrapped so one
						// failing listener does not stop the rest, and a failure to post the task
						// is ignored.
						App.getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								//Notifica gli update listeners
								Iterator<UpdateListener> it = m_updateListeners.iterator();
								while(it.hasNext())
								{
									UpdateListener listener = it.next();
									try
									{
										listener.OnIssuesArchiveUpdated();
									}catch(Exception ex)
									{
										
									}
								}
							}
							
						});
					}catch(Exception ex)
					{
						
					}
					
					// Cleared after storing so the next getIssuesArchive rebuilds the list from
					// the new JSON.
					m_issuesArchive = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
	
	public void saveEdizionePassword(String password)
	{
		// Holds the passwords the user entered correctly, kept in a unique list under the
		// lowercase zainet preferences name.
		UniqueListSharedSettings items = new UniqueListSharedSettings(m_context, "zainet", PREF_EDIZIONI_PASSWORDS);
		items.add(password);
	}
	
	public List<String> getEdizioniUsedPasswords()
	{
		UniqueListSharedSettings items = new UniqueListSharedSettings(m_context, "zainet", PREF_EDIZIONI_PASSWORDS);
		return items.getItems();
	}

	public void clearEdizioniUsedPasswords()
	{
		UniqueListSharedSettings items = new UniqueListSharedSettings(m_context, "zainet", PREF_EDIZIONI_PASSWORDS);
		items.clear();
	}
	
	/**
	 * This flag and the next two read build resources and are on only when the string is exactly
	 * 1.
	 */
	public boolean useArchivioStorico()
	{
		if(m_context.getString(R.string.zainet_archiviostorico) != null && m_context.getString(R.string.zainet_archiviostorico).equals("1"))
		{
			return true;
		}else
		{
			return false;
		}
	}

	public boolean dcatalogueMode()
	{
		if(m_context.getString(R.string.zainet_dcataloguemode) != null && m_context.getString(R.string.zainet_dcataloguemode).equals("1"))
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public boolean hideEdizioneDownloadButtons()
	{
		if(m_context.getString(R.string.zainet_nodownloadbutton) != null && m_context.getString(R.string.zainet_nodownloadbutton).equals("1"))
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	/**
	 * Returns true only when the edition has a password hash that none of the saved passwords
	 * matches; a null edition or a blank hash gives false. The comparison is on the MD5 of each
	 * saved password, ignoring case. A saved password that matches is saved again, and the search
	 * stops there.
	 */
	public boolean shouldAskForEdizionePassword(ZainetEdizione edizione)
	{
		boolean ret = true;
		if(edizione != null && utils.isNotBlank(edizione.password_md5))
		{
			ret = false;
			
			//Verifica se la password era gia' stata inserita
			Iterator<String> it = getInstance().getEdizioniUsedPasswords().iterator();
			while(it.hasNext())
			{
				String tmp = it.next();
				if(utils.MD5(tmp).equalsIgnoreCase(edizione.password_md5) == true)
				{
					getInstance().saveEdizionePassword(tmp);
					ret = true;
					break;
				}
			}
		}

		return !ret;
	}
	
	/**
	 * Shows a modal password prompt built on the activity. The listener gets the edition only when
	 * the MD5 of the typed text matches password_md5, ignoring case. The password is saved first,
	 * so later calls to shouldAskForEdizionePassword return false; wrong input shows an error
	 * message instead.
	 */
	public void askForEdizionePassword(final ZainetEdizione edizione, final ZainetEdizionePasswordListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
	    builder.setTitle(m_context.getString(R.string.enter_password));

	    // Set up the input
	    final EditText input = new EditText(m_context);
	    
	    
	    LinearLayout linearLayout = new LinearLayout(m_context);
		// Adds 6 dp of padding around the field, converted to pixels for the device.
		int padding = utils.dips2px(m_context, 6);
		linearLayout.setPadding(padding, padding, padding, padding);
	    
	    linearLayout.addView(input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    builder.setView(linearLayout);
	    
	    // Set up the input
	    input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

	    // Set up the buttons
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        { 
	        	String value = input.getText().toString();
	        	
	        	if(utils.MD5(value).equalsIgnoreCase(edizione.password_md5))
	        	{
	        		//Save the valid password
	        		getInstance().saveEdizionePassword(value);
	        		listener.onEdizionePasswordOk(edizione);
	        	}else
	        	{
	        		App.showErrorMsg(m_context.getString(R.string.error_invalid_password));
	        	}
	        }
	    });
	    builder.setNegativeButton(m_context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        dialog.cancel();
	        }
	    });

	    AlertDialog dialog = builder.create();
	    // Asks for the soft keyboard to be shown as the dialog opens, so the user can type at
	    // once.
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    dialog.show();
	
	}
	
	/**
	 * Refreshes the issue's info from the network, loads it by id and updates its extra files, in
	 * that order, before showing the viewer modally on vc.
	 */
	public void openIssue(String issue_id, ViewController vc)
	{
		ZainetIssue issue = new ZainetIssue();
		
		//Prova a vedere se ci sono titoli da aggiornare
		issue.updateInfoFromInet(issue_id);
		issue.loadFromIssueId(issue_id);
		issue.updateExtraFiles();
		vc.showModalViewController(new ZainetMagazineViewerController(App.getActivity(), issue));
	}
	
	public static interface UpdateListener
	{
		abstract public void OnIssuesArchiveUpdated();
	}

	//Interface
    public static interface LanguageChangedListener
    {
    	void OnLanguageChanged(String newlanguage);
    }
    
    //Language
    public String getActiveLanguage()
    {
    	// Italian (it) is the default when no language has been chosen.
    	String lang = App.getActivity().getStringPreference("zainet", PREF_LINGUA, null);
    	return (lang == null) ? "it" : lang;
    }

    /**
     * Stores the code, sets it as the default locale and applies it to the app resources every
     * time. Listeners are notified only when the code differs from the stored one; a listener's
     * exception is logged and the rest still run.
     */
    public void setActiveLanguage(String language)
    {
    	String oldLanguage = getActiveLanguage();
    	App.getActivity().setStringPreference("zainet", PREF_LINGUA, language);

    	Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        m_context.getApplicationContext().getResources().updateConfiguration(config, null);
        
        if(!language.equals(oldLanguage) )
        {
        	//Notifica
        	Iterator<LanguageChangedListener> it = m_languageChangedListeners.iterator();
        	while(it.hasNext())
        	{
        		LanguageChangedListener listener = it.next();
        		try
        		{
        			listener.OnLanguageChanged(language);
        		}catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
        	}
        }
    }
    
    /**
     * The list allows duplicates, so a listener added twice is notified twice.
     */
    public void addLanguageChangedListener(LanguageChangedListener listener)
    {
    	m_languageChangedListeners.add(listener);
    }
    
    /**
     * Matches by identity and removes only the first match. Breaking right after remove keeps the
     * iterator from advancing over a list that has changed.
     */
    public void removeLanguageChangedListener(LanguageChangedListener listener)
    {
    	Iterator<LanguageChangedListener> it = m_languageChangedListeners.iterator();
    	while(it.hasNext())
    	{
    		LanguageChangedListener registered = it.next();
    		if(registered == listener)
    		{
    			m_languageChangedListeners.remove(registered);
    			break;
    		}
    	}
    }
    
    public float getFullscreenInfotextFontSize()
    {
    	// 22 is returned when no font size is stored.
    	return App.getActivity().getFloatPreference("zainet", PREF_INFOTEXT_FONTSIZE, 22);
    }
    
    public void setFullscreenInfotextFontSize(float fontSize)
    {
    	App.getActivity().setFloatPreference("zainet", PREF_INFOTEXT_FONTSIZE, fontSize);
    }


    
    //last open edizioneId
    public void setLastEdizioneId(String edizioneId)
    {
    	App.getActivity().setStringPreference("zainet", PREF_LASTEDIZIONEID, edizioneId);
    }
    
    public String getDefaultEdizioneId()
    {
    	return m_context.getResources().getString(R.string.zainet_main_edizioneid);
    }
    
    /**
     * Falls back to the resource default when nothing is stored or when the stored edition is no
     * longer in the available list.
     */
    public String getLastEdizioneId()
    {
    	String edizioneId = App.getActivity().getStringPreference("zainet", PREF_LASTEDIZIONEID, getDefaultEdizioneId());
    	
    	//Verifica se la edizione e' ancora nella lista
    	boolean contains = isEdizioneDisponibile(edizioneId);
    	if(!contains) return getDefaultEdizioneId();
    	
    	return edizioneId;
    }

    
    //Downloader service
	private ZainetDownloaderService m_downloaderService;
	/**
	 * Set in onServiceConnected and cleared on unbind or disconnect; onAppStart reads it to avoid
	 * binding twice.
	 */
	boolean m_downloaderServiceBound = false;
    
	//Download service
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast requires the service to hand back its ZainetDownloaderBinder. The manager then
        // registers itself, so completed downloads refresh the badge.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to ZainetDownloaderService: get the service instance and listen to its downloads
            ZainetDownloaderService.ZainetDownloaderBinder binder = (ZainetDownloaderService.ZainetDownloaderBinder) service;
            m_downloaderService = binder.getService();
            m_downloaderServiceBound = true;
            m_downloaderService.addListener(ZainetManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            m_downloaderServiceBound = false;
        }
    };

    /**
     * Collects issues of the edition, in archive order, that are newer than max_days and not yet
     * available. The walk stops at the first issue that has no date, is too old or is already
     * available, so only the leading run of issues counts.
     */
    public List<ZainetIssue> getUndownloadedIssuesForEdizioneIdWithMaxDays(String edizioneId, int max_days)
	{
    	List<ZainetIssue> ret = new ArrayList<ZainetIssue>();

    	// The long literal makes the product a long; 7 days gives 604,800,000 ms.
    	long max_delta_ms = max_days * 86400000L;
    	
    	Date now = new Date();
    	
    	//Trova quali sono le edizioni nuove
    	List<ZainetIssue> all = getEdizioneIssues(edizioneId);
    	for(ZainetIssue issue:all)
    	{
    		if(issue.getData() != null)
    		{
    			long age = now.getTime() - issue.getData().getTime();
    			if(age < max_delta_ms)
    			{
    				//Si ferma al primo numero gia' disponibile
    				if(!issue.isAvailable())
    				{
    					ret.add(issue);
    				}else break;
    			}else break;
    		}else break;
    	}
    	
    	return ret;
	}
    
    public void addOnUpdateListener(UpdateListener listener)
	{
		m_updateListeners.add(listener);
	}
	
	public void removeOnUpdateListener(UpdateListener listener)
	{
		m_updateListeners.remove(listener);
	}
	
	/**
	 * The badge count comes from AppCustomization; this runs after each completed download and
	 * each archive update.
	 */
	public void updateUndownloadedIssuesNotification()
	{
		App.updateBadgeWithCount(AppCustomization.getInstance().getAppIconBadgeCounter());
	}

	public static boolean loginEnabled()
	{
		return AppCustomization.getInstance().isLoginEnabled();
	}
	
	/**
	 * Renders one PDF page with MuPDF into a new ARGB_8888 bitmap that fits within desiredSizeX by
	 * desiredSizeY and keeps the page's aspect ratio. Returns null if opening or rendering throws
	 * before the bitmap is created.
	 */
	public static Bitmap getPDFPageImage(String path, int pageIndex, int desiredSizeX, int desiredSizeY)
	{
		Bitmap bm = null;
		
		long startTime = new Date().getTime();
		
		try
		{
			MuPDFCore muPDFCore = null;
		    muPDFCore = new MuPDFCore(path);
		   
		    muPDFCore.countPages();
		    PointF size = muPDFCore.getPageSize(pageIndex);
		    
		    //calcola le dimensioni scalate rispetto alle desired
		    double imageAspect = ((double)size.x / (double)size.y);
		    // Fits the height first and rounds: a 600x800 page in a 300x300 box gives width 225
		    // and height 300. If the width overflows, it is clamped and the height recomputed: an
		    // 800x600 page gives 400 first, then 300x225.
		    int tmpWidth = (int) ((double)desiredSizeY * imageAspect + 0.5);
		    int tmpHeight = desiredSizeY;
		    if(tmpWidth > desiredSizeX)
		    {
		    	//Ricorrigi la height
		    	tmpWidth = desiredSizeX;
		    	tmpHeight = (int) ((double)tmpWidth / imageAspect + 0.5);
		    }
			
			int userWidth = tmpWidth;
		    int userHeight = tmpHeight;
		    int desiredX = userWidth;
		    int desiredY = userHeight;
		    
		    try
		    {
		    	Cookie cookie = new Cookie();
				bm = Bitmap.createBitmap(userWidth, userHeight, Bitmap.Config.ARGB_8888);
			    // Draws the whole page at the bitmap size with no offset, using a fresh Cookie.
			    // The core is released after the draw and the elapsed time is logged.
			    muPDFCore.drawPage(bm,  pageIndex, userWidth, userHeight, 0, 0, desiredX, desiredY, cookie);
			    muPDFCore.onDestroy();
			    Log.v("ZainetManager", "loaded " + path + " page index " + pageIndex + " at " + userWidth + "x" + userHeight + " in " + (new Date().getTime() - startTime) + " milliseconds");
		    }catch (Exception ex) {
		    	ex.printStackTrace();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
	    return bm;
	}

	/**
	 * Stores the guid locally first, so issuePurchased returns true at once even if the report to
	 * the service fails; the response, if any, is only logged.
	 */
	public void notifyPurchaseIssueSuccess(ZainetNumeroItem issue)
	{
		m_purchasedIssuesGuids.add(issue.guid);
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("type", "copia");
		args.put("product_name", issue.getTitolo());
		args.put("app_id", utils.getAppId(m_context));
		args.put("device_id", utils.getDeviceID(m_context));
		args.put("device_os", "android");
		args.put("device_kind", utils.isTablet(m_context) ? "tablet" : "phone");
		args.put("device_manufacturer", android.os.Build.MANUFACTURER);
		args.put("device_os_version", android.os.Build.VERSION.RELEASE);
		args.put("device_model", android.os.Build.MODEL);
		args.put("android_productid", issue.androidProductId);
		args.put("issue_guid", issue.guid);
		
		String resp = utils.simplePOST(constants.APP_HELPERURL + "iap_purchase_success", args);
		if(resp != null) Log.d("ZainetManager", resp);
	}

	/**
	 * Fills the caller's map with app and device identifiers and versions, overwriting any entries
	 * that already use these keys.
	 */
	public static void addDeviceInfo(Map map)
	{
		map.put("appid", utils.getAppId(App.getContext()));
		map.put("deviceid", utils.getDeviceID(App.getContext()));
		map.put("os", "android");
		map.put("os_version", android.os.Build.VERSION.RELEASE);
		map.put("appid", utils.getAppId(App.getContext()));
		map.put("app_version", utils.getAppVersionName(App.getContext()));
		map.put("device_kind", utils.isTablet(App.getContext()) ? "tablet" : "phone");
		map.put("device_model", android.os.Build.MODEL);
		map.put("device_manufacturer", android.os.Build.MANUFACTURER);
	}

	/**
	 * Always returns false; activity results are never handled here.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/**
	 * Failures, the finalizing step and progress updates are all ignored here.
	 */
	@Override
	public void onDownloadFailed(String issueId) {
		
	}

	@Override
	public void onFinalizingDownload(String issue_id) {
		
	}

	@Override
	public void onDownloadProgress(String issueId, double percent) {
		
	}
}
