/*
 * Shows one year's archive as a grid of twelve month tiles. Tapping a tile switches to a list of
 * that month's issues, grouped by publication day. The constructor builds the tile rows, shows the
 * grid and selects the current year. setAnno relabels the screen and rebinds the tiles, while
 * onMeseClicked swaps to the list. reloadIssuesList then filters ZainetManager's archive by
 * m_currAnno and m_currMeseIndex into DayItem groups, which MyListAdapter reads. Each time the
 * view appears, the archive is refreshed from the network at most once every ten minutes, and
 * tapping an issue leads to a password prompt, opening the issue, or downloading it.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class ZainetArchivioStoricoCalendarioController extends ViewController implements ZainetManager.ZainetEdizionePasswordListener {
    private final ViewGroup m_mesiView;
    private final TextView m_currAnnoLbl;
    private final LinearLayout m_mesiContentView;
    private final ListView m_issueListView;
    private final Button m_backBtn;
    private final Button m_annoBtn;
    private final TextView m_titleLbl;
    /**
     * Month tiles in row order, so index 0 is the first tile of the top row; a tile's position is
     * also the month index passed to onMeseClicked.
     */
    private final List<ViewGroup> m_itemViews;
    /**
     * One DayItem per distinct publication day of the selected month; it is null until
     * reloadIssuesList first runs, and the adapter reads it.
     */
    private List<DayItem> m_currDaysList;
    private List<BookshelfItem> m_items;
    /**
     * Zero-based like Calendar.MONTH, so 0 is January; it stays 0 until a tile is clicked.
     */
    private int m_currMeseIndex;
    private int m_currAnno;
    private List<List<ZainetIssue>> m_meseIssuesList;
    /**
     * Epoch milliseconds of the last successful network update; because it starts at 0, the first
     * updateIfNeeded call always fetches.
     */
    private long m_lastupdatetime;
    private List<Integer> m_anniList;
    /**
     * Issue held while a password prompt is open, so onEdizionePasswordOk can resume it.
     */
    private ZainetIssue m_issueToOpen;

    public ZainetArchivioStoricoCalendarioController(MandraActivity act) {
        super(act);

        //init view-----------
        inflate(R.layout.archiviostorico_calendario,m_view);
        m_mesiView = (ViewGroup)m_view.findViewById(R.id.mesiView);
        m_currAnnoLbl = (TextView)m_view.findViewById(R.id.currAnnoLbl);
        m_mesiContentView = (LinearLayout)m_view.findViewById(R.id.mesiContentView);
        m_issueListView = (ListView)m_view.findViewById(R.id.issuesListView);
        m_backBtn = (Button)m_view.findViewById(R.id.backBtn);
        m_annoBtn = (Button)m_view.findViewById(R.id.annoBtn);
        m_titleLbl = (TextView)m_view.findViewById(R.id.titleLbl);

        m_backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMesi();
            }
        });
        m_annoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                annoBtnClick();
            }
        });

        m_items = new ArrayList<BookshelfItem>();
        m_itemViews = new ArrayList<ViewGroup>();

        //creo le righe con mese per mese
        for(int y=0;y<3;y++){
            //addo righe di mesi
            ViewGroup r = (ViewGroup)inflate(R.layout.archiviostorico_calendario_bookshelf_row);
            // Three rows of four tiles give twelve entries, matching the twelve month names that
            // reload indexes by position.
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item1));
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item2));
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item3));
            m_itemViews.add((ViewGroup)r.findViewById(R.id.item4));
            // A height of zero with weight 1 splits the month area's height evenly among the three
            // rows.
            r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1.0f));
            m_mesiContentView.addView(r);
        }

        // Start on the month grid, with the list and the back button hidden.
        showMesi();

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());
        // setAnno also calls reload, so the tiles get their labels and click handlers here.
        setAnno(cal.get(Calendar.YEAR));

    }

    /**
     * Updates the title and the year label, then rebinds the month tiles; it does not rebuild the
     * day list, which only reloadIssuesList refreshes.
     */
    public void setAnno(int anno){
        m_currAnno = anno;
        m_titleLbl.setText("Archivio storico "+m_currAnno);
        m_currAnnoLbl.setText(String.valueOf(m_currAnno));
        reload();
    }

    public void reload(){
        m_meseIssuesList = new ArrayList<List<ZainetIssue>>();

        //costruisco la lista del calendario con i mesi
        String[] meseNamesArr = new String[]{"Gennaio","Febbraio","Marzo","Aprile","Maggio","Giugno","Luglio","Agosto","Settembre","Ottobre","Novembre","Dicembre"};
        m_items = new ArrayList<BookshelfItem>();
        // Pairs tile i with month name i; more than twelve tiles would run past the end of the
        // name array.
        for(int i=0;i<m_itemViews.size();i++) {
            ViewGroup row = m_itemViews.get(i);
            BookshelfItem item = new BookshelfItem();
            String meseStr = meseNamesArr[i];

            TextView meseLabel = (TextView) row.findViewById(R.id.caption);
            item.copertinaView = (ImageView) row.findViewById(R.id.copertinaView);

            meseLabel.setText(meseStr.toUpperCase());

            // The tag carries the tile's month index to the click handler, which reads it back
            // from the view instead of capturing the loop variable.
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

    public class BookshelfItem{
        public ImageView copertinaView;
        public View view;
        public Bitmap copertina;
    }

    /**
     * Returns distinct years as strings, in the order first met in the archive: issues from 2021,
     * 2021 and 2020 give ["2021","2020"]. An empty archive yields only the current year, so the
     * picker always has at least one entry.
     */
    public List<String> getIssuesAnniList(){
        Calendar calendarCurrDate  = GregorianCalendar.getInstance();
        List<String> ret = new ArrayList<String>();

        for(ZainetIssue iss:ZainetManager.getInstance().getIssuesArchive()){
            calendarCurrDate.setTime(iss.data);
            String anno = String.valueOf(calendarCurrDate.get(Calendar.YEAR));
            if(!ret.contains(anno)){
                ret.add(anno);
            }
        }
        if(ret.size()==0){
            //in caso di lista vuota
            calendarCurrDate.setTime(new Date());
            ret.add(String.valueOf(calendarCurrDate.get(Calendar.YEAR)));
        }
        return ret;
    }

    public void annoBtnClick(){
        final List<String> anni = getIssuesAnniList();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle("Seleziona l'anno");
        // Dialog rows follow the list order, so which indexes straight back into anni and the
        // chosen string is parsed into the year.
        builder.setItems(anni.toArray(new String[anni.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAnno(Integer.valueOf(anni.get(which)));
            }
        });
        builder.show();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        updateIfNeeded();
    }

    public void updateIfNeeded(){
        // 10*60000 ms is ten minutes; for example, appearing 4 minutes after the last successful
        // update does nothing.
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
                // On failure the timestamp is left unchanged, so the next appearance retries. On
                // success the list is rebuilt for the current year and month index even while the
                // month grid is on screen.
                if(updated) {
                    m_lastupdatetime = new Date().getTime();
                    reloadIssuesList();
                }
            }
        }.execute();
    }

    private class DayItem{
        public List<ZainetIssue> issues=new ArrayList<ZainetIssue>();
        public Date data;
    }

    public void reloadIssuesList(){
        Calendar cal = new GregorianCalendar();

        //ottengo la lista delle date pubblicate
        List<ZainetIssue> issuesArchiveList = ZainetManager.getInstance().getIssuesArchive();

        m_currDaysList = new ArrayList<DayItem>();
        Date currGiornoIssue =null;
        DayItem currDayItem = null;
        for(ZainetIssue iss:issuesArchiveList) {
            //verifico se l'issue è nell'anno corrente
            //verifico se l'issue è incluso nel mese cliccato
            cal.setTime(iss.data);
            int issanno = cal.get(Calendar.YEAR);
            int issmese = cal.get(Calendar.MONTH);
            // Both year and month must match, so issues from the same month of another year are
            // excluded.
            if(issanno==m_currAnno && issmese==m_currMeseIndex){
                //ok, aggiungo
                if(currGiornoIssue==null || !(new SimpleDateFormat("yyyyMMdd").format(iss.data).equals(new SimpleDateFormat("yyyyMMdd").format(currGiornoIssue)))){
                    //aggiungo un currGiornoIssue
                    currDayItem = new DayItem();
                    currDayItem.data=iss.data;
                    m_currDaysList.add(currDayItem);
                    currGiornoIssue=iss.data;
                }
                currDayItem.issues.add(iss);
            }

        }


        // A new adapter makes the list redraw from the freshly built m_currDaysList.
        m_issueListView.setAdapter(new MyListAdapter());

    }



    public class MyListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // An empty month still reports one row, so getView can show the no-publications
            // message.
            return m_currDaysList.size()==0 ? 1 : m_currDaysList.size();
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
            if(m_currDaysList.size()==0){
                //ritorno una custom view con il messaggio di mese vuoto
                TextView t = new TextView(m_activity);
                t.setText("non sono state effettuate pubblicazioni in questo mese");
                int pad = dips2px(10);
                t.setPadding(pad,dips2px(50),pad,pad);
                t.setGravity(Gravity.CENTER);
                t.setTextSize(14);
                t.setTextColor(Color.WHITE);
                return t;
            }

            DayItem currDayItem = m_currDaysList.get(position);
            ViewGroup listitem;
            if(convertView!=null){
                listitem = (ViewGroup)convertView;
            }else{
                listitem = (ViewGroup)inflate(R.layout.archiviostorico_dayrow);
            }
            TextView dayNameLabel = (TextView)listitem.findViewById(R.id.dayNameLbl);
            TextView dayNumLabel = (TextView)listitem.findViewById(R.id.dayNumLbl);
            ViewGroup issuesView = (ViewGroup)listitem.findViewById(R.id.itemsView);

            // A recycled row still holds the buttons of the day it showed before, so they are
            // cleared before this day's buttons are added.
            issuesView.removeAllViews();
            // EEEE with Locale.ITALY gives the full Italian weekday name; d gives the day number
            // without a leading zero, for example 5 rather than 05.
            dayNameLabel.setText(new SimpleDateFormat("EEEE", Locale.ITALY).format(currDayItem.data));
            dayNumLabel.setText(new SimpleDateFormat("d",Locale.ITALY).format(currDayItem.data));

            for(ZainetIssue iss:currDayItem.issues){
                ZainetEdizione ediz = ZainetManager.getInstance().getEdizioneById(iss.edizioneId);
                Button btn = new Button(m_activity);
                btn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
                btn.setBackground(null);
                btn.setText(ediz.getNome());
                btn.setTextColor(Color.WHITE);
                btn.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                int pad=dips2px(4);
                btn.setPadding(pad,pad,pad,pad);
                // The tag lets the click listener recover which issue this button stands for.
                btn.setTag(iss);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZainetIssue iss = (ZainetIssue)v.getTag();
                        onIssueClicked(iss);
                    }
                });
                issuesView.addView(btn);
            }

            return listitem;
        }
    }

    /**
     * Hides the grid and the year button and shows the list and the back button, the reverse of
     * showMesi, then loads that month.
     */
    public void onMeseClicked(int mese){
        m_currMeseIndex = mese;
        m_issueListView.setVisibility(View.VISIBLE);
        m_backBtn.setVisibility(View.VISIBLE);
        m_mesiView.setVisibility(View.INVISIBLE);
        m_annoBtn.setVisibility(View.INVISIBLE);

        reloadIssuesList();
    }

    public void showMesi(){
        m_backBtn.setVisibility(View.INVISIBLE);
        m_issueListView.setVisibility(View.INVISIBLE);
        m_mesiView.setVisibility(View.VISIBLE);
        m_annoBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in order: a password prompt when the manager requires one, otherwise opening the
     * issue if it is already available, otherwise a download with progress.
     */
    public void onIssueClicked(ZainetIssue iss){
        ZainetEdizione ediz = ZainetManager.getInstance().getEdizioneById(iss.edizioneId);
        if(ZainetManager.getInstance().shouldAskForEdizionePassword(ediz)){
            m_issueToOpen=iss;
            ZainetManager.getInstance().askForEdizionePassword(ediz,this);
        }
        else if(iss.isAvailable(iss.issueId)){
            ZainetManager.getInstance().openIssue(iss.issueId,this);
        }else{
            //faccio fare il download (usando lo zainet downloader)
            ZainetIssueProgressDownloader downloader = new ZainetIssueProgressDownloader(this);
            downloader.download(iss);
        }
    }

    @Override
    public void onEdizionePasswordOk(ZainetEdizione ediz){
        // Re-runs the same decision with the held issue, so the availability check still chooses
        // between opening and downloading.
        if(m_issueToOpen!=null){
            onIssueClicked(m_issueToOpen);
        }
    }

}
