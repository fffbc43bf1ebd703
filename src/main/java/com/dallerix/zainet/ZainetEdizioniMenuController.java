/*
 * Shows the available editions in a list and reports taps to a listener. update rebuilds the rows
 * from ZainetManager's available editions and skips the excluded id. In two app variants it also
 * puts a return-to-home row first. The adapter renders the same list, so a tap's position indexes
 * it directly.
 */
package com.dallerix.zainet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsano.MandraActivity;
import com.evsano.ViewController;

import java.util.ArrayList;

public class ZainetEdizioniMenuController extends ViewController implements AdapterView.OnItemClickListener
{
    /**
     * Values for a row's type field; update only creates ITEMTYPE_EDIZIONE rows.
     */
    public static final int ITEMTYPE_EDIZIONE = 0;
    public static final int ITEMTYPE_GIORNALINI = 1;

    static class ZainetEdizioniMenuItem
    {
        public int imageRes;
        public String caption;
        public String edizioneId;
        public int type;
        public boolean free;

        public ZainetEdizioniMenuItem(int imageRes, String caption, String edizioneId, int type, boolean free)
        {
            this.imageRes = imageRes;
            this.caption = caption;
            this.edizioneId = edizioneId;
            this.type = type;
            this.free = free;
        }
    }

    public interface ZainetEdizioniMenuListener
    {
        public void didSelectEdizioneId(String edizioneId);
        public void didSelectGiornaliniScolastici();
    }

    private ArrayList<ZainetEdizioniMenuItem> m_items = new ArrayList<ZainetEdizioniMenuItem>();
    private ZainetEdizioniMenuListener m_listener;

    private ListView m_listView;
    private EdizioniMenuAdapter m_adapter;
    /**
     * Read only in update, so a change has no visible effect until the next update call.
     */
    public String m_excludeEdizioneId;

    public ZainetEdizioniMenuController(MandraActivity activity)
    {
        super(activity);

        // The list is built in code and added to the controller's root view, filling it in both
        // directions.
        m_listView = new ListView(m_activity);

        m_adapter = new EdizioniMenuAdapter();
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);

        m_view.addView(m_listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

    }


    public String getExcludeEdizioneId() {
        return m_excludeEdizioneId;
    }

    public void setExcludeEdizioneId(String aExcludeEdizioneId) {
        m_excludeEdizioneId = aExcludeEdizioneId;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes m_items directly because the adapter serves that same list. Every row,
        // the return row included, reports through didSelectEdizioneId.
        ZainetEdizioniMenuItem item = m_items.get(position);
        if (m_listener != null) {
            m_listener.didSelectEdizioneId(item.edizioneId);
        }
    }



    public ZainetEdizioniMenuListener getListener() {
        return m_listener;
    }

    public void setListener(ZainetEdizioniMenuListener aListener) {
        m_listener = aListener;
    }


    private void addEdizioneItem(String edizioneId, String edizioneCaption, boolean edizioneGratuita, int image)
    {
        // A null exclusion keeps every edition; with exclusion "3", the edition with id "3" is
        // left out.
        if (m_excludeEdizioneId == null || !m_excludeEdizioneId.equals(edizioneId)) {
            m_items.add(new ZainetEdizioniMenuItem(image, edizioneCaption, edizioneId, ITEMTYPE_EDIZIONE, edizioneGratuita));
        }
    }

    public void update()
    {
        // Cleared first so that repeated calls rebuild the list rather than append to it.
        m_items.clear();

        if (ZainetManager.isConadApp()
        || ZainetManager.isDPressTacconiDemoApp())
        {
            // Image 0 makes getView show no icon for this row.
            addEdizioneItem("","Torna alla schermata principale",false, 0);
        }


        for (ZainetEdizione edizione : ZainetManager.getInstance().getEdizioniDisponibili())
        {
            addEdizioneItem(edizione.getEdizioneId(), edizione.getNome(),edizione.isGratuita(),edizione.getImageResource());
        }

        // Redraws the list from the rebuilt items.
        m_adapter.notifyDataSetChanged();
    }

    public class EdizioniMenuAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public ZainetEdizioniMenuItem getItem(int position) {
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are resolved by position instead.
            return 0;
        }


        @Override
        public View getView(int currentPosition, View convertView, ViewGroup computedParent)
        {


            ZainetEdizioniMenuItem item = m_items.get(currentPosition);
            // Rows are recycled, so every view below is set on each call. This overwrites values
            // left by the previous row, including setting a null bitmap for image 0.
            if (convertView == null)
            {
                convertView = inflate(R.layout.zainet_edizionimenuitem);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.iconView);
            // Tints every icon with the toolbar color.
            imageView.setColorFilter(getColor(R.color.zainet_toolbar_color));
            TextView captionLabel = (TextView)convertView.findViewById(R.id.captionLbl);
            View freeLabel = convertView.findViewById(R.id.freeLbl);

            if (item.imageRes == 0)
                imageView.setImageBitmap(null);
            else
                imageView.setImageResource(item.imageRes);

            captionLabel.setText(item.caption);
            // INVISIBLE hides the free label but keeps its space in the row layout.
            if (!item.free)
                freeLabel.setVisibility(View.INVISIBLE);
            else
                freeLabel.setVisibility(View.VISIBLE);


            convertView.setTag(item);

            return convertView;
        }
    }


}
