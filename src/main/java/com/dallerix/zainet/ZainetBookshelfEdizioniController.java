/*
 * Shows the available editions as a bookshelf grid of three slots per row, with four rows on a
 * tablet and three otherwise, filled from the edition list held by ZainetManager. The constructor
 * inflates the rows and collects every slot view in m_itemViews in row order, then reload maps
 * edition i onto slot i and rebuilds m_items to match. updateFromInet refreshes the list in the
 * background, reloads on the main thread if anything changed, and then starts a second task that
 * loads covers from cache or network. Each cover is handed back to the main thread and matched to
 * its slot by edition id. updateIfNeeded repeats the refresh at most once every ten minutes.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZainetBookshelfEdizioniController extends ZainetBaseCustomEdizioniController {
		
	public class BookshelfItem {
		public ZainetEdizione edizione;
		public View view;
		public ImageView copertinaView;
		public Bitmap copertina;		
	}
	
	public ZainetBookshelfEdizioniController(MandraActivity activity) {
		super(activity);
				
		// Three or four rows of three slots give 12 slots on a tablet and 9 otherwise; editions
		// past that count get no slot.
		int rows = utils.isTablet(m_activity) ? 4 : 3;
		m_itemViews = new ArrayList<ViewGroup>();
		
	    for(int i = 0; i < rows; i++) {
	    	ViewGroup row = (ViewGroup)inflate(R.layout.bookshelf_row);
	    	
	    	ViewGroup v1 = (ViewGroup)row.findViewById(R.id.item1);
	    	ViewGroup v2 = (ViewGroup)row.findViewById(R.id.item2);
	    	ViewGroup v3 = (ViewGroup)row.findViewById(R.id.item3);
	    	m_itemViews.add(v1);
	    	m_itemViews.add(v2);
	    	m_itemViews.add(v3);
	    	
	    	// Height 0 with weight 1 gives every row an equal share of the parent's free space.
	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
	    	row.setLayoutParams(params);

	    	m_view.addView(row);
	    }
	    
		// The list already held is shown at once, and the network refresh then updates it
		// asynchronously.
		reload();		
        updateFromInet();
	}

	
	public void reload() {
		String col = getString(R.string.zainet_bookshelf_caption_color);
		// An empty colour resource leaves the caption colour from the layout.
		Integer captionColor = (utils.isBlank(col)) ? null : Color.parseColor(col);
		
		// m_edizioni is replaced on every reload, and the cover task iterates whichever list is
		// current when it runs.
		m_edizioni = ZainetManager.getInstance().getEdizioniDisponibili(); 
		m_items = new ArrayList<BookshelfItem>();

		int i = 0;
		for(final ViewGroup v: m_itemViews) {
			BookshelfItem item = new BookshelfItem();
			// Slot i gets edition i; with 5 editions on a 9-slot phone, slots 5 to 8 get null and
			// are hidden.
			final ZainetEdizione edizione = (i < m_edizioni.size()) ? m_edizioni.get(i) : null;

			if (edizione != null) {				
				ZainetIssue last = edizione.getLastIssue();
				
				TextView caption = (TextView)v.findViewById(R.id.caption);				
				item.copertinaView = (ImageView)v.findViewById(R.id.copertinaView);
								
				if (captionColor != null)
					caption.setTextColor(captionColor);
				
				// A slot hidden by an earlier reload shows again, without the cover it had then.
				v.setVisibility(View.VISIBLE);
				item.copertinaView.setImageBitmap(null);
				if (last != null) {
					// The cached cover is read once and kept on the issue, so later reloads reuse
					// it.
					if (last.copertinaImg == null) 
						last.copertinaImg = last.getCachedCopertina();					
					
					if (last.copertinaImg != null) 
						item.copertinaView.setImageBitmap(last.copertinaImg);
				}
								
				caption.setText(edizione.getNome());						
								
            	v.setTag(edizione);
            	v.setClickable(true);
            	v.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
            	
            	v.setOnClickListener(new View.OnClickListener() {								
					@Override
					public void onClick(View _v) {
						onEdizioneClicked(edizione);									
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the slot's space, so the filled slots stay at
				// their grid positions.
				v.setVisibility(View.INVISIBLE);
			}
			
			// An item is added for every slot, including empty ones, so m_items stays one to one
			// with m_itemViews.
			item.edizione = edizione;
			item.view = v;			
			m_items.add(item);
			i++;
		}		
	}
	
	
	@Override
	public void onEdizioneClicked(ZainetEdizione edizione) {
		// When a password is needed, the edition is remembered and this controller is passed as
		// the callback; the listener is not called here.
		if (ZainetManager.getInstance().shouldAskForEdizionePassword(edizione)) {
			m_edizioneClicked = edizione;
			ZainetManager.getInstance().askForEdizionePassword(edizione,this);
		} else if (m_listener != null) { 
			m_listener.onEdizioneClicked(edizione.getEdizioneId());
		}
	}
	

	@Override
	public void updateIfNeeded() {		
        // 600000 ms is ten minutes since updateFromInet last started.
        if (new Date().getTime()-m_lastupdatetime > 600000) 
        	updateFromInet();
	}
	
    public void updateFromInet() {    	
    	// The time is stamped at the start, so a failed refresh also waits the full ten minutes
    	// before updateIfNeeded retries.
    	m_lastupdatetime = new Date().getTime();
    	
    	new SimpleAsyncTask() {
        	private boolean updated = false;
    	    	   
			@Override public void doInBackground() { updated = ZainetManager.getInstance().updateEdizioniDisponibiliFromInet(); }

			@Override public void doInMainThread() {
				// reload touches views, so it runs here on the main thread, and only when the
				// manager reports a change.
				if (updated) reload();
				
				new SimpleAsyncTask() {
					@Override public void doInBackground() {
						for(ZainetEdizione ed: m_edizioni) {
							if (ed.getLastIssue() != null) {
								Bitmap img = ed.getLastIssue().getCachedCopertina();
								
								// The cache is tried before the network; a null result is still
								// stored and published, and onProgressUpdate skips it.
								if (img == null) img = ed.getLastIssue().getCopertinaFromInet();
								ed.getLastIssue().copertinaImg = img;
								// Each cover is published as soon as it is ready, instead of after
								// the whole loop.
								publishProgress(ed);
							}
						}						
					}
					
					@Override protected void onProgressUpdate(Object...values ) {
						ZainetEdizione ed = (ZainetEdizione)values[0];
						
						try {
							// Slots are looked up by id rather than by position, and any error
							// while setting this one cover is ignored.
							BookshelfItem item = getItemByEdizioneId(ed.getEdizioneId());
							if (ed != null && ed.getLastIssue() != null && ed.getLastIssue().copertinaImg != null)
								item.copertinaView.setImageBitmap(ed.getLastIssue().copertinaImg);
						} catch (Exception e) { }
					}
					
					@Override public void doInMainThread() {}
					
				}.execute();					
			}        		
    	}.execute(); 	                                                                                                
    }	
	
	/**
	 * Linear search returning the first match, or null when no slot shows that edition id.
	 */
	private BookshelfItem getItemByEdizioneId(String id) {
		for(BookshelfItem item: m_items) 
			if (item.edizione != null && item.edizione.getEdizioneId().equals(id))
				return item;
					
		return null;
	}
	
	
    /**
     * Entries whose "edizioneid" matches no slot, or that have no "lastissue", are skipped.
     */
    public void updateFromJSONArray(JSONArray edizioni) {
    	
    	if (edizioni == null) return;
    	
		for(int i = 0; i < edizioni.length(); i++) {
			try {
				JSONObjectEx obj = new JSONObjectEx(edizioni.optJSONObject(i));		
				BookshelfItem item = getItemByEdizioneId(obj.optString("edizioneid"));
				
				if (item != null) {
					JSONObjectEx last = obj.optJSONObjectEx("lastissue");
					
					if (last != null) {
						String issueid = last.optString("issueid",""); 
						String copertina_url = last.optString("copertina","");
						String copertina_crc = last.optString("copertina_crc","");
						
						String copertina_filename = ZainetManager.getInstance().getCopertinaFilename(issueid);
						
						File file = new File(copertina_filename);
						boolean shouldDownloadCopertina = false;
						
						// The cover is downloaded only when a URL is given and the file is
						// missing, or a checksum is given that differs from the file's MD5; with
						// the file present and no checksum, the file on disk is kept.
						if (utils.isNotBlank(copertina_url)) {
							if (!file.exists())
								shouldDownloadCopertina = true;
							else if (!utils.isBlank(copertina_crc))
								shouldDownloadCopertina = !utils.MD5File(copertina_filename).equalsIgnoreCase(copertina_crc);
						} 					
												
						if (shouldDownloadCopertina) utils.downloadToFile(copertina_url, copertina_filename);				
					
						// The bitmap is decoded from the file whether or not it was just
						// downloaded.
						item.copertina = BitmapFactory.decodeFile(copertina_filename);
					}
				}										
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	}
	
	private List<ZainetEdizione> m_edizioni;
	private long m_lastupdatetime = 0;
	private List<BookshelfItem> m_items = new ArrayList<BookshelfItem>();
	private final List<ViewGroup> m_itemViews;
}
