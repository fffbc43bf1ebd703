/*
 * Shows a list of gallery pictures as swipeable, zoomable pages inside the view controller's view
 * and downloads their full images in the background. setItems wraps each GalleryItem in a GVItem,
 * refreshes the pager adapter and starts the download task. The adapter builds a PhotoView per
 * page and stores it in the GVItem, so a bitmap that arrives later goes straight into a page
 * already on screen. Starting a new download or unloading the view asks the previous task to stop.
 */
package com.evsano;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class GalleryViewerController extends ViewController
{
	/**
	 * Shared by the pager adapter and the download task; each GVItem pairs a picture with the page
	 * view last built for it, or null before its page exists.
	 */
	private ArrayList<GVItem> m_items = new ArrayList<GVItem>();
	private ViewPager m_viewPager;
	private GalleryPagerAdapter m_adapter;
	
	private AsyncTask<Void, Void, Void> m_updateImageTask;
	/**
	 * Read by the constructor for the pager and by instantiateItem for each page, so a change
	 * after construction only colours pages built afterwards.
	 */
	public int backGroundColor = Color.BLACK;
	
	private class GVItem
	{
		public GalleryItem info;
		public ImageView imageView;
	}

	public GalleryViewerController(MandraActivity activity)
	{
		super(activity);
				
		m_viewPager = new ViewPager(m_activity);
		m_viewPager.setBackgroundColor(backGroundColor);
		
		m_adapter = new GalleryPagerAdapter();
		m_viewPager.setAdapter(m_adapter);
		
		m_view.addView(m_viewPager);
        
	}
	
	public void setItems(ArrayList<GalleryItem> items)
	{
		m_items.clear();
		
		for(GalleryItem item:items)
		{
			// A fresh wrapper starts with no page view, while the bitmap stays on the shared
			// GalleryItem, so instantiateItem can show a bitmap already downloaded.
			GVItem it = new GVItem();
			it.info = item;
			m_items.add(it);
        }
        m_adapter.notifyDataSetChanged();

        updateItemsImages();
        
	}
	public void setPosition(int position)
	{
		m_viewPager.setCurrentItem(position);
	}
	
	@Override
	public void viewDidUnload()
	{
		// cancel(false) lets a download in progress finish; the loop then stops at its next
		// isCancelled check.
		if(m_updateImageTask!=null)
			m_updateImageTask.cancel(false);

		m_items.clear();
		
		super.viewDidUnload();
	}

	private void updateItemsImages()
	{
		if(m_updateImageTask!=null)
			m_updateImageTask.cancel(false);
		// Each loop walks its own copy, so setItems and viewDidUnload may change the list meanwhile.
		ArrayList<GVItem> items = new ArrayList<GVItem>(m_items);
		m_updateImageTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected void onPreExecute()
			{
			}
			
			@Override
			protected Void doInBackground(Void... params)
			{
				for(GVItem item : items)
				{
					// Checked once per item, so cancelling takes effect between downloads, not
					// during one.
					if(isCancelled())
						break;
					// Items with no imageUrl are skipped and never get a bitmap.
					if(utils.isNotBlank(item.info.imageUrl))
					{
						item.info.imageBitmap = utils.getBitmapFromUrl(item.info.imageUrl);
						m_activity.runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								// This makes the pager call getItemPosition, which keeps pages
								// whose GVItem is still in m_items.
								m_adapter.notifyDataSetChanged();
								try
								{
									// imageView is null while the item's page has not been built;
									// instantiateItem then sets the bitmap itself when it builds
									// the page.
									if(item.imageView!=null)
										item.imageView.setImageBitmap(item.info.imageBitmap);
								}catch(Exception e){}
								
							}
						});
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
			}
		};
		
		m_updateImageTask.execute();
	}
	
	private class GalleryPagerAdapter extends PagerAdapter
	{

		@Override
	    public int getCount()
		{
	        return m_items.size();
	    }

	    @Override
	    public View instantiateItem(ViewGroup container, int position)
	    {
	        PhotoView imageView = new PhotoView(container.getContext());
			imageView.setBackgroundColor(backGroundColor);
			GVItem item = m_items.get(position);
			// Lets the download task update this page directly and lets getItemPosition find the
			// item through the tag.
			item.imageView = imageView;
			imageView.setTag(item);
			if(item.info.imageBitmap!=null)
				imageView.setImageBitmap(item.info.imageBitmap);
	        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        return imageView;
	    }

	 
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object)
	    {
	        container.removeView((View) object);
	    }

	    @Override
	    public int getItemPosition(Object object)
	    {
	        // Pages of items that setItems replaced are built again.
	        int position = m_items.indexOf(((View) object).getTag());
	        return position == -1 ? POSITION_NONE : position;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object)
	    {
	        // instantiateItem returns the page view itself as the key object, so comparing
	        // identity is enough.
	        return view == object;
	    }
	}

}
