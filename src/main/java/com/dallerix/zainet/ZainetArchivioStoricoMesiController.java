/*
 * Shows one year of the issue archive as a 12-slot month grid; tapping a month hides the grid and
 * lists that month's issues grouped by day, one button per issue. The year comes from the current
 * date at start or from a dialog listing the years found in the archive. When the view appears,
 * the archive is refreshed from the network at most once every ten minutes, and the day list is
 * rebuilt after a successful refresh or a month tap. Issue taps pass a password check first, then
 * open the issue if available or start a download.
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

public class ZainetArchivioStoricoMesiController extends ViewController implements ZainetManager.ZainetEdizionePasswordListener {

    private final LinearLayout m_mesiView;
    private final ListView m_issueListView;
    private final Button m_backBtn;
    private final Button m_annoBtn;
    /**
     * Rebuilt by reload(), one entry per month slot, in the same order as m_itemViews.
     */
    private List<BookshelfItem> m_items;
    /**
     * Calendar.MONTH value (0 = Gennaio) of the month whose issues are listed; set by
     * onMeseClicked from the slot index.
     */
    private int m_currAnno;
    private int m_currMeseIndex;
    /**
     * Day groups shown by MyListAdapter; null until reloadIssuesList first runs.
     */
    private List<DayItem> m_currDaysList;
    private List<Integer> m_anniList;
    private List<List<ZainetIssue>> m_meseIssuesList;
    /**
     * Epoch millis of the last successful network refresh; 0 at start, so the first updateIfNeeded
     * always refreshes.
     */
    private long m_lastupdatetime;
    /**
     * Issue waiting for a password prompt, replayed by onEdizionePasswordOk.
     */
    private ZainetIssue m_issueToOpen;
    /**
     * Twelve month slot views, filled row by row, so index i is month i.
     */
    private final List<ViewGroup> m_itemViews;
    private final TextView m_titleLbl;


    public ZainetArchivioStoricoMesiController(MandraActivity activity) {
        super(activity);

        inflate(R.layout.archiviostorico_mesi, m_view);

        m_mesiView = (LinearLayout) m_view.findViewById(R.id.mesiView);
        m_issueListView = (ListView) m_view.findViewById(R.id.issuesListView);
        m_backBtn = (Button) m_view.findViewById(R.id.backBtn);
        m_annoBtn = (Button) m_view.findViewById(R.id.annoBtn);
        m_titleLbl = (TextView) m_view.findViewById(R.id.titleLbl);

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

        m_items = new ArrayList<>();

        // 4 rows of 3 items: one slot per month
        m_itemViews = new ArrayList<>();
        // Four rows of three slots give exactly twelve entries, which reload() pairs with the
        // twelve month names by index.
        for (int i=0; i<4; i++){
            ViewGroup rowView = (ViewGroup)inflate(R.layout.archiviostorico_bookshelf_row);

            m_itemViews.add((ViewGroup)rowView.findViewById(R.id.item1));
            m_itemViews.add((ViewGroup)rowView.findViewById(R.id.item2));
            m_itemViews.add((ViewGroup)rowView.findViewById(R.id.item3));

            // Height 0 with weight 1 makes the four rows share the grid's height equally.
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            m_mesiView.addView(rowView);
        }

        // Starts on the month grid before any month is chosen.
        showMesi();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        setAnno(calendar.get(Calendar.YEAR));
    }

    /**
     * Retitles the screen and rebuilds the month slots; the day list is not rebuilt until a month
     * is tapped or a refresh succeeds.
     */
    public void setAnno(int anno) {
        m_currAnno = anno;

        m_titleLbl.setText("Archivio storico " + m_currAnno);

        reload();
    }

    public void reload() {

        m_meseIssuesList = new ArrayList<>();

        String[] nomiMesi = new String[] {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};

        m_items = new ArrayList<>();

        // Slot i gets the name nomiMesi[i] and tag i, and the click handler passes the tag on as
        // the month index, so slot, name and Calendar.MONTH must stay in the same order.
        for (int i=0; i<m_itemViews.size(); i++) {
            ViewGroup row = m_itemViews.get(i);

            BookshelfItem item = new BookshelfItem();

            String meseName = nomiMesi[i];

            TextView captionLbl = (TextView)row.findViewById(R.id.caption);

            item.copertinaView = (ImageView)row.findViewById(R.id.copertinaView);

            captionLbl.setText(meseName.toUpperCase());
            row.setTag(i);
            row.setClickable(true);
            row.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer meseIndex = (Integer) v.getTag();
                    onMeseClicked(meseIndex);
                }
            });

            item.view = row;
            m_items.add(item);
        }
    }

    /**
     * Returns each distinct year of the archive issues, as a string, in the order each year first
     * appears.
     */
    public List<String> getIssuesAnniList() {

        List<String> ret = new ArrayList<>();

        Calendar calendar = GregorianCalendar.getInstance();

        List<ZainetIssue> archiveIssues = ZainetManager.getInstance().getIssuesArchive();

        for (int i = 0; i < archiveIssues.size(); i++) {
            ZainetIssue issue = archiveIssues.get(i);
            calendar.setTime(issue.data);
            String anno = String.valueOf(calendar.get(Calendar.YEAR));
            if (!ret.contains(anno))
                ret.add(anno);
        }

        // With an empty archive, the current year is offered, so the dialog never has an empty
        // list.
        if (ret.size() ==0) {
            calendar.setTime(new Date());
            ret.add(String.valueOf(calendar.get(Calendar.YEAR)));
        }

        return ret;
    }

    public void annoBtnClick() {

        final List<String> anni = getIssuesAnniList();

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(m_activity);
        builderSingle.setTitle("Seleziona l'anno");
        builderSingle.setItems(anni.toArray(new String[anni.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same list the dialog shows, so the string is parsed back to
                // the chosen year.
                setAnno(Integer.valueOf(anni.get(which)));
            }
        });
        builderSingle.show();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        updateIfNeeded();
    }

    /**
     * The threshold is 10 * 60 * 1000 = 600000 ms; since the timestamp moves only on success, a
     * failed refresh is retried the next time the view appears.
     */
    public void updateIfNeeded() {

        Date now = new Date();

        if (now.getTime() - m_lastupdatetime > 10 * 60 * 1000) {
            updateFromInet();
        }
    }

    public void updateFromInet()
    {
        new SimpleAsyncTask(){

            private boolean updated;

            @Override
            public void doInBackground() {
                // The flag set by the background fetch is read when the task reaches
                // doInMainThread, where the timestamp and the list change only if the archive was
                // updated.
                updated = ZainetManager.getInstance().updateIssuesArchiveFromInet();
            }

            @Override
            public void doInMainThread() {

                if (updated) {
                    m_lastupdatetime = new Date().getTime();
                    reloadIssuesList();
                }
            }
        }.execute();
    }

    /**
     * Builds m_currDaysList for m_currAnno and m_currMeseIndex, then replaces the list adapter.
     */
    public void reloadIssuesList() {

        Calendar calendar = new GregorianCalendar();

        List<ZainetIssue> archiveIssues = ZainetManager.getInstance().getIssuesArchive();

        m_currDaysList = new ArrayList<>();

        DayItem lastDayItem = null;
        Date lastIssueDate = null;

        // group the issues of the current month by day
        for (int k = 0; k < archiveIssues.size(); k++) {
            ZainetIssue issue = archiveIssues.get(k);

            calendar.setTime(issue.data);

            if (calendar.get(Calendar.YEAR) == m_currAnno && calendar.get(Calendar.MONTH) ==  m_currMeseIndex) {
                // A new group starts whenever the yyyyMMdd day differs from the previous matching
                // issue, so only issues next to each other in archive order share a group; the
                // same day split by another day yields two groups.
                if (lastIssueDate == null || !new SimpleDateFormat("yyyyMMdd").format(issue.data).equals(new SimpleDateFormat("yyyyMMdd").format(lastIssueDate))) {
                    lastDayItem = new DayItem();
                    lastDayItem.data = issue.data;

                    m_currDaysList.add(lastDayItem);
                    lastIssueDate = issue.data;
                }

                // lastDayItem is never null here, since the first matching issue always creates a
                // group.
                lastDayItem.issues.add(issue);
            }
        }

        m_issueListView.setAdapter(new MyListAdapter());
    }

    /**
     * Swaps the grid and year button for the day list and back button, then filters the archive
     * for month mese.
     */
    public void onMeseClicked(int mese) {
        m_currMeseIndex = mese;

        m_issueListView.setVisibility(View.VISIBLE);
        m_backBtn.setVisibility(View.VISIBLE);

        m_mesiView.setVisibility(View.INVISIBLE);
        m_annoBtn.setVisibility(View.INVISIBLE);

        reloadIssuesList();
    }

    public void showMesi() {
        m_backBtn.setVisibility(View.INVISIBLE);
        m_issueListView.setVisibility(View.INVISIBLE);

        m_mesiView.setVisibility(View.VISIBLE);
        m_annoBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The password check comes first, so a protected edition prompts even when the issue is
     * already available; otherwise the issue opens if present, or a progress downloader fetches
     * it.
     */
    public void onIssueClicked(ZainetIssue issue) {

        ZainetEdizione edizione = ZainetManager.getInstance().getEdizioneById(issue.edizioneId);

        if (ZainetManager.getInstance().shouldAskForEdizionePassword(edizione)) {
            // Kept so that onEdizionePasswordOk can repeat this same click after the password is
            // accepted.
            m_issueToOpen = issue;
            ZainetManager.getInstance().askForEdizionePassword(edizione, this);
        } else if (issue.isAvailable(issue.issueId))
            ZainetManager.getInstance().openIssue(issue.issueId, this);
        else {
            ZainetIssueProgressDownloader downloader = new ZainetIssueProgressDownloader(this);
            downloader.download(issue);
        }
    }

    @Override
    public void onEdizionePasswordOk(ZainetEdizione edizione) {
        // Replays the pending issue click whatever edition the callback names.
        if (m_issueToOpen != null)
            onIssueClicked(m_issueToOpen);
    }

    public class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_currDaysList.size();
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

            // One list row per day group, not per issue.
            DayItem dayItem = m_currDaysList.get(position);

            if (convertView == null)
                convertView = inflate(R.layout.archiviostorico_dayrow);

            TextView dayNameLbl = (TextView)convertView.findViewById(R.id.dayNameLbl);
            TextView dayNumLbl = (TextView)convertView.findViewById(R.id.dayNumLbl);
            LinearLayout itemsView = (LinearLayout)convertView.findViewById(R.id.itemsView);

            // Recycled rows still hold the previous day's buttons, so they are cleared before new
            // ones are added.
            itemsView.removeAllViews();

            // Italian full weekday name and unpadded day of month, e.g. a group dated the 5th
            // gives "5" in dayNumLbl.
            dayNameLbl.setText(new SimpleDateFormat("EEEE", Locale.ITALY).format(dayItem.data));
            dayNumLbl.setText(new SimpleDateFormat("d", Locale.ITALY).format(dayItem.data));

            for (int k=0; k<dayItem.issues.size(); k++) {

                ZainetIssue zIssue = dayItem.issues.get(k);
                ZainetEdizione edizione = ZainetManager.getInstance().getEdizioneById(zIssue.edizioneId);

                Button btn = new Button(m_activity);
                btn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
                btn.setBackground(null);
                btn.setText(edizione.getNome());
                btn.setTextColor(Color.WHITE);
                btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                btn.setPadding(dips2px(4), dips2px(4), dips2px(4), dips2px(4));
                // The tag carries the issue so the shared click handler can read which one was
                // tapped.
                btn.setTag(zIssue);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZainetIssue issue = (ZainetIssue)v.getTag();
                        onIssueClicked(issue);
                    }
                });

                itemsView.addView(btn);
            }

            return convertView;
        }
    }

    /**
     * One day of the month: data holds the date of its first issue, issues the issues in archive
     * order.
     */
    private class DayItem {
        public Date data;
        public List<ZainetIssue> issues = new ArrayList<>();
    }

    /**
     * Pairs a month slot view with its cover image view.
     */
    public class BookshelfItem {
        public ImageView copertinaView;
        public Bitmap copertina;
        public View view;
    }
}
