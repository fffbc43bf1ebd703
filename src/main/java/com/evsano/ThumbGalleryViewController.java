/*
 * Shows GalleryItem thumbnails in an auto-fitting grid of 90dip square cells and loads missing
 * bitmaps from their URLs in the background. setItems refills the adapter from the list. getView
 * builds each cell and, when an item has no bitmap but has a URL and is not already loading,
 * starts a task that fetches the bitmap and then refreshes the grid. Clicks map the position back
 * to m_items and go to onThumbClick, which subclasses override.
 */
package com.evsano;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

public class ThumbGalleryViewController extends ViewController implements AdapterView.OnItemClickListener {

    protected GridView m_gridView;
    protected ArrayList<GalleryItem> m_items;
    protected NetworkGalleryAdapter m_adapter;

    public ArrayList<GalleryItem> getItems() {
        return m_items;
    }

    /**
     * The adapter is filled in list order, so a grid position indexes both the adapter and
     * m_items.
     */
    public void setItems(ArrayList<GalleryItem> items) {

        m_items = items;
        m_adapter.clear();
        for (GalleryItem item : m_items)
            m_adapter.add(item);
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onThumbClick(m_items.get(position), position);
    }

    public ThumbGalleryViewController(MandraActivity activity) {
        super(activity);

        m_gridView = new GridView(m_activity);
        m_adapter = new NetworkGalleryAdapter(m_activity);

        // Column width matches the 90dip cell; AUTO_FIT derives the column count from the grid
        // width, and spare space is spread evenly between columns.
        m_gridView.setColumnWidth(dips2px(90));
        m_gridView.setNumColumns(GridView.AUTO_FIT);
        m_gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);


        m_gridView.setAdapter(m_adapter);
        m_gridView.setOnItemClickListener(this);
        m_view.addView(m_gridView);
    }

    public void onThumbClick(GalleryItem item, int index) {
    }

    class NetworkGalleryAdapter extends ArrayAdapter<GalleryItem> {

        public NetworkGalleryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GalleryItem item = getItem(position);

            // A new ImageView is built on every call; convertView is not reused.
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new AbsListView.LayoutParams(dips2px(90), dips2px(90)));

            if (item.thumbBitmap != null) {
                view.setImageBitmap(item.thumbBitmap);
            } else if (item.thumbUrl != null && item.thumbUrl.length() > 0) {

                // The flag keeps repeated getView calls for the same item from starting a second
                // download while one is pending.
                if (!item.thumbLoading) {
                    item.thumbLoading = true;
                    Log.i("image", "downloaded thumb " + item.thumbUrl);
                    new AsyncTask<GalleryItem, Void, Void>() {
                        private GalleryItem m_item;

                        protected void onPostExecute(Void result) {
                            // Runs on the UI thread after the download, redrawing the cells, which
                            // now find thumbBitmap set.
                            m_adapter.notifyDataSetChanged();
                        }

                        @Override
                        protected Void doInBackground(GalleryItem... params) {
                            m_item = params[0];
                            // Runs off the UI thread and stores the bitmap directly on the shared
                            // item.
                            m_item.thumbBitmap = utils.getBitmapFromUrl(m_item.thumbUrl);
                            return null;
                        }
                    }.execute(item);
                }
            }
            return view;
        }
    }

}
