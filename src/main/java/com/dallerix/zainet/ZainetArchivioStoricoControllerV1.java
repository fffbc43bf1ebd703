/*
 * Shows the archive as twelve month tiles; tapping one lists every archived issue dated in that
 * month, across all years, one row per issue with its cover. The constructor builds four rows of
 * three tiles, shows the grid and binds the tiles through reload. onMeseClicked sets
 * m_currMeseIndex, and reloadIssuesList filters the archive into m_currIssuesList, sets the
 * adapter and starts updateImages to fetch missing covers. The network refresh on appearance
 * follows the same ten-minute rule. List taps go through onItemClick to the password, open or
 * download decision.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ZainetArchivioStoricoControllerV1 extends ViewController implements AdapterView.OnItemClickListener, ZainetManager.ZainetEdizionePasswordListener {
    private final LinearLayout m_mesiView;
    private final ListView m_issueListView;
    private final Button m_backBtn;
    private final List<ViewGroup> m_itemViews;
    /**
     * Issues of the selected month in archive order; list positions index straight into it.
     */
    private List<ZainetIssue> m_currIssuesList;
    private List<BookshelfItem> m_items;
    private int m_currMeseIndex;
    private List<List<ZainetIssue>> m_meseIssuesList;
    private long m_lastupdatetime;
    private ZainetIssue m_issueToOpen;

    public ZainetArchivioStoricoControllerV1(MandraActivity act) {
        super(act);

        //init view-----------
        inflate(R.layout.archiviostorico_mesi,m_view);
        m_mesiView = (LinearLayout)m_view.findViewById(R.id.mesiView);
        m_issueListView = (ListView)m_view.findViewById(R.id.issuesListView);
        m_backBtn = (Button)m_view.findViewById(R.id.backBtn);

        // The controller itself handles row taps and maps the position to an issue in onItemClick.
        m_issueListView.setOnItemClickListener(this);

        m_backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMesi();
            }
        });

        //creo i mesi
        //creo le righe, 4 righe per 3 mesi, da assegnare ad ogni linear layout
        m_items = new ArrayList<BookshelfItem>();
        m_itemViews = new ArrayList<ViewGroup>();

        //creo le righe con mese per mese
        for(int y=0;y<4;y++){
            //addo righe di mesi
            ViewGroup r = (ViewGroup)inflate(R.layout.archiviostorico_bookshelf_row);
            // Four rows of three tiles give twelve entries, one for each month name used in
            // reload.
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item1));
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item2));
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item3));
            // A height of zero with weight 1 gives each of the four rows an equal share of the
            // height.
            r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1.0f));
            m_mesiView.addView(r);
        }

        showMesi();

        // Binds the month names and click handlers to the twelve tiles.
        reload();
    }

    public void reload(){
        m_meseIssuesList = new ArrayList<List<ZainetIssue>>();

        //costruisco la lista del calendario con i mesi
        String[] meseNamesArr = new String[]{"Gennaio","Febbraio","Marzo","Aprile","Maggio","Giugno","Luglio","Agosto","Settembre","Ottobre","Novembre","Dicembre"};
        m_items = new ArrayList<BookshelfItem>();
        for(int i=0;i<m_itemViews.size();i++) {
            ViewGroup row = m_itemViews.get(i);
            BookshelfItem item = new BookshelfItem();
            String meseStr = meseNamesArr[i];

            TextView meseLabel = (TextView) row.findViewById(R.id.caption);
            item.copertinaView = (ImageView) row.findViewById(R.id.copertinaView);

            meseLabel.setText(meseStr.toUpperCase());

            row.setTag(i);
            row.setClickable(true);
            row.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer mese = (Integer)v.getTag();
                    onMeseClicked(mese);
                }
            });
            item.view = row;
            m_items.add(item);
        }



    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        updateIfNeeded();
    }

    public void updateIfNeeded(){
        // Ten minutes in milliseconds; m_lastupdatetime starts at 0, so the first appearance
        // always fetches.
        if( (new Date().getTime() - m_lastupdatetime) > 10*60000){
            updateFromInet();
        }
    }

    public void updateFromInet(){
        new SimpleAsyncTask(){
            private boolean updated;

            @Override
            public void doInBackground() {
                //update from inet
                updated = ZainetManager.getInstance().updateIssuesArchiveFromInet();
            }

            @Override
            public void doInMainThread() {
                if(updated) {
                    m_lastupdatetime = new Date().getTime();
                    // Runs only on success and rebuilds the list for m_currMeseIndex, which is 0
                    // (January) until a tile is clicked.
                    reloadIssuesList();
                }
            }
        }.execute();
    }

    public void reloadIssuesList(){
        //calcolo la lista degli issues del mese meseIndex 0...11
        Calendar cal = new GregorianCalendar();

        //ottengo la lista delle date pubblicate
        List<ZainetIssue> issuesArchiveList = ZainetManager.getInstance().getIssuesArchive();

        m_currIssuesList = new ArrayList<ZainetIssue>();
        for(ZainetIssue iss:issuesArchiveList) {
            //verifico se l'issue è incluso nel mese cliccato
            cal.setTime(iss.data);
            int issmese = cal.get(Calendar.MONTH);
            // Only the month is compared, so March issues from different years all end up in one
            // list.
            if(issmese==m_currMeseIndex){
                m_currIssuesList.add(iss);
            }
        }

        m_issueListView.setAdapter(new MyListAdapter());

        // Started after the adapter is set, because progress updates read the adapter back from
        // the list view.
        updateImages();
    }

    public void updateImages(){
        new SimpleAsyncTask(){
            @Override
            public void doInBackground() {
                //me le scarico
                for(ZainetIssue issItem:m_currIssuesList) {
                    // Covers already loaded are skipped; each fetched cover triggers one progress
                    // update.
                    if(issItem.copertinaImg==null) {
                        issItem.copertinaImg = issItem.getCopertinaFromInet();
                        publishProgress(issItem);
                    }
                }

            }
            @Override
            public void doInMainThread() {
            }

            @Override
            protected void onProgressUpdate(Object... progObjs) {
                // Runs on the main thread once per published issue; the notification redraws the
                // rows, whose getView then reads the cached cover again.
                MyListAdapter adapter = (MyListAdapter) m_issueListView.getAdapter();
                adapter.notifyDataSetChanged();
            }

        }.execute();

    }

    public class MyListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return m_currIssuesList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ZainetIssue iss = m_currIssuesList.get(position);
            ViewGroup listitem;
            if(convertView!=null){
                listitem = (ViewGroup)convertView;
            }else{
                listitem = (ViewGroup)inflate(R.layout.archiviostorico_list_item);
            }
            TextView captionLabel = (TextView)listitem.findViewById(R.id.captionLbl);
            ImageView copertinaImg = (ImageView)listitem.findViewById(R.id.copertinaView);

            ZainetEdizione ediz = ZainetManager.getInstance().getEdizioneById(iss.edizioneId);
            // When the edition is known, the caption is its name plus " del " and an Italian date,
            // such as a name followed by " del 05 marzo 2021"; when getEdizioneById returns null,
            // only the date is shown.
            String nome =  (ediz!=null) ? ediz.getNome()+" del "+new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY).format(iss.data) : new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY).format(iss.data);
            captionLabel.setText(nome);

            // Reads the cover from the cache each time a row is bound and stores it on the issue,
            // so the row shows whatever cover has been cached by then.
            iss.copertinaImg = iss.getCachedCopertina();
            copertinaImg.setImageBitmap(iss.copertinaImg);

            return listitem;
        }
    }

    /**
     * Swaps the grid for the list and the back button, then loads the issues of that month.
     */
    public void onMeseClicked(int mese){
        m_currMeseIndex = mese;

        m_issueListView.setVisibility(View.VISIBLE);
        m_backBtn.setVisibility(View.VISIBLE);
        m_mesiView.setVisibility(View.INVISIBLE);

        reloadIssuesList();
    }

    public void showMesi(){
        m_backBtn.setVisibility(View.INVISIBLE);
        m_issueListView.setVisibility(View.INVISIBLE);
        m_mesiView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //apro l'issue
        ZainetIssue iss = m_currIssuesList.get(position);
        onIssueItemClick(iss);
    }

    /**
     * Checks run in order: a password prompt when the manager requires one, otherwise opening an
     * available issue, otherwise a download with progress.
     */
    public void onIssueItemClick(ZainetIssue iss){
        ZainetEdizione ediz = ZainetManager.getInstance().getEdizioneById(iss.edizioneId);
        if(ZainetManager.getInstance().shouldAskForEdizionePassword(ediz)){
            m_issueToOpen=iss;
            ZainetManager.getInstance().askForEdizionePassword(ediz,this);
        }
        else if(iss.isAvailable(iss.issueId)){
            ZainetManager.getInstance().openIssue(iss.issueId,this);
        }else{
            //mostro il download e richiedo il download
            //faccio fare il download (usando lo zainet downloader)
            ZainetIssueProgressDownloader downloader = new ZainetIssueProgressDownloader(this);
            downloader.download(iss);
        }
    }

    @Override
    public void onEdizionePasswordOk(ZainetEdizione ediz){
        // Resumes the held issue through the same decision once the password has been accepted.
        if(m_issueToOpen!=null){
            onIssueItemClick(m_issueToOpen);
        }
    }


    public class BookshelfItem{
        public ImageView copertinaView;
        public View view;
        public Bitmap copertina;
    }

}
