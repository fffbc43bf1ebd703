/*
 * Shows a list of gallery entries as swipeable full-screen pages in a ViewPager, with a title that
 * counts the current position. Each GalleryItem is wrapped in a GVItem. The adapter fills in the
 * wrapper's image view and spinner when it builds a page and clears them when the page is
 * destroyed. Background loads use those references to push bitmaps into pages that are still
 * attached. init must run before setItems, because it creates the wrapper list and the adapter
 * that setItems notifies. Both constructors keep that order.
 */
package com.evsano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GalleryViewerControllerV2 extends ViewController implements ViewPager.OnPageChangeListener
{
	/**
	 * imageView and loader are set only while the item's page is attached. destroyItem sets them
	 * back to null, so code that reaches them from a background load checks for null first.
	 */
	protected class GVItem
	{
		public GalleryItem info;
		
		public TouchImageView imageView;
		public ProgressBar loader;
	}
	
	/**
	 * Only one refresh task is kept. updateItemsImages cancels the previous one before it starts
	 * the next.
	 */
	private AsyncTask<Void, GVItem, Void> m_updateImageTask;
	
	private ArrayList<GVItem> m_items;
	protected MyPager m_viewPager;
	private GalleryPagerAdapter m_adapter;
	private String m_title; 
	/**
	 * Read by init and instantiateItem. The field initializer runs before the constructor body, so
	 * the pager gets black. A later change affects only pages built afterwards.
	 */
	public int backGroundColor = Color.BLACK;
	
	public GalleryViewerControllerV2(MandraActivity activity)
	{
		super(activity);
		
		init();
	}
	
	public GalleryViewerControllerV2(MandraActivity activity, List<GalleryItem> items)
	{
		super(activity);
		
		init();
		setItems(items);
	}

	/**
	 * Each call builds a new list, pager and adapter and adds the new pager to m_view.
	 */
	public void init()
	{
		m_items = new ArrayList<GalleryViewerControllerV2.GVItem>();
		
		m_viewPager = new MyPager(m_activity);
		m_viewPager.setBackgroundColor(backGroundColor);
		m_adapter = new GalleryPagerAdapter();
		m_viewPager.setAdapter(m_adapter);
		m_viewPager.setOnPageChangeListener(this);
		
		m_view.addView(m_viewPager);
	}
	
	/**
	 * items must not be null, or the loop throws. Each new wrapper starts with no view or loader.
	 * The adapter is notified before the title is rebuilt, so the counter uses the new size.
	 */
	public void setItems(List<GalleryItem> items)
	{
		m_items.clear();
		for (GalleryItem item : items)
		{
			GVItem it = new GVItem();
			it.info = item;
			m_items.add(it);
		}
		m_adapter.notifyDataSetChanged();
		updateTitle();
	}
	
	/**
	 * The title is refreshed through onPageSelected when the page actually changes.
	 */
	public void setPosition(int position)
	{
		m_viewPager.setCurrentItem(position);
	}
	
	@Override
	public void viewDidUnload()
	{
		// cancel(false) does not interrupt the running load. The background loop stops at its next
		// isCancelled check.
		if (m_updateImageTask != null)
			m_updateImageTask.cancel(false);
		
		// With the list empty, the adapter reports a count of 0.
		m_items.clear();
		
		m_viewPager.setOnPageChangeListener(null);
		super.viewDidUnload();
	}
	
	/**
	 * Walks every wrapper in the background, loads a thumbnail for each entry that has an image
	 * URL and none yet, and pushes each result to its page if that page exists.
	 */
	private void updateItemsImages()
	{
		if (m_updateImageTask != null)
		{
			m_updateImageTask.cancel(false);
			
			try 
			{
				m_updateImageTask.get();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			} 
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}
		
		m_updateImageTask = new AsyncTask<Void, GVItem, Void>() 
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					for (int i = 0; i < m_items.size(); i++)
					{	
						GVItem item = m_items.get(i);
						
						if (isCancelled())
							break;
						
						// Items with no imageUrl are skipped and never published.
						if (utils.isNotBlank(item.info.imageUrl))
						{
							// A bitmap already stored on the GalleryItem is reused, so each
							// entry's thumbnail is fetched at most once across runs.
							if (item.info.imageBitmap == null)
								item.info.imageBitmap = utils.getBitmapFromUrl(item.info.getThumbUrl());
							
							publishProgress(item);
						}
					}
					return null;
				}
				
				@Override
				protected void onPreExecute()
				{
					
				}
				
				@Override
				protected void onPostExecute(Void result)
				{

				}
				
				@Override
				protected void onProgressUpdate(GVItem... items)
				{
					// Runs on the main thread for each published item. A page that has been
					// destroyed has a null imageView and is skipped.
					m_adapter.notifyDataSetChanged();
					for (int i = 0; i < items.length; i++)
					{
						GVItem item = items[i];
						
						if (item.imageView != null)
						{
							item.imageView.setImage(item.info.imageBitmap, m_view.getWidth(), m_view.getHeight());
							// The spinner is hidden only when a bitmap arrived. A failed thumbnail
							// load leaves it spinning until the page's own full-image load
							// finishes.
							if (item.info.imageBitmap != null)
							{
								if (item.loader != null)
									item.loader.setVisibility(View.GONE);
							}
						}
					}
				}
				
			}.execute();
	}
	
	@Override
	public void setTitle(String title)
	{
		m_title = title;
		updateTitle();
	}
	
	/**
	 * For example, title "Foto", page index 2 of 5 items gives "Foto - 3 di 5". Any exception
	 * while building the counter is swallowed, and whatever was built so far is still set.
	 */
	protected void updateTitle()
	{
		// With no title set the counter stands alone, as "1 di 10".
		String title = utils.emptyOrString(m_title);
		
		try
		{
			if (title.length() > 0)
				title += " - ";
			
			title += "" + (m_viewPager.getCurrentItem() + 1) + " di " + m_items.size();
		} 
		catch (Exception e){}
		
		super.setTitle(title);
	}
	
	@Override
	public void onPageScrollStateChanged(int state){}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
	
	@Override
	public void onPageSelected(int position) 
	{
		updateTitle();	
	}
	
	protected ArrayList<GVItem> getItems()
	{
		return m_items;
	}
	
	/**
	 * Builds a new page for each position on demand.
	 */
	private class GalleryPagerAdapter extends PagerAdapter
	{
		private List<View> recycledViews = new ArrayList<View>();
		
		@Override
        public int getCount()
        {
			return m_items.size();
        }
		
		/**
		 * Wraps a full-size zoomable image and a centred 100dp spinner in a FrameLayout and links
		 * both into the position's GVItem. It tags the layout with that GVItem so destroyItem and
		 * getItemPosition can find it. It then starts a background load of the image, and returns
		 * the layout itself as the page key.
		 */
		@Override
        public View instantiateItem(ViewGroup container, int position)
		{
			FrameLayout layout = new FrameLayout(m_activity);
			final TouchImageView imageView = new TouchImageView(container.getContext(), m_view);
			imageView.setBackgroundColor(backGroundColor);
			
			final GVItem item = m_items.get(position);
			item.imageView = imageView;
			layout.setTag(item);
			layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			final ProgressBar loader = new ProgressBar(m_activity);
			loader.setIndeterminate(true);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dips2px(100), dips2px(100), Gravity.CENTER);
			loader.setLayoutParams(lp);
			layout.addView(loader);
			
			item.loader = loader;
			
			
			SimpleAsyncTask task = new SimpleAsyncTask()
				{
					Bitmap image;
					
					@Override
					public void doInBackground()
					{
						// A bitmap already on the entry, for example a thumbnail from the refresh
						// task, is shown instead of downloading the full imageUrl.
						if (item.info.imageBitmap != null)
							image = item.info.imageBitmap;
						else
							image = utils.getBitmapFromUrl(item.info.imageUrl);
					}
	
					@Override
					public void doInMainThread()
					{
						// The spinner is hidden even if the download gave no bitmap.
						loader.setVisibility(View.GONE);
						imageView.setImage(image, m_view.getWidth(), m_view.getHeight());
					}
				};
			
			task.execute();
			
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return layout;
		}

		@Override
        public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The tag was set in instantiateItem. Dropping the view references lets background
			// updates skip this page.
			GVItem item = (GVItem) ((View) object).getTag();
	
			item.loader = null;
			item.imageView = null;
	
			container.removeView((View) object);
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// Pages of wrappers that setItems replaced are built again.
			int position = m_items.indexOf(((View) object).getTag());
			return position == -1 ? POSITION_NONE : position;
		}
	
		@Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the layout as its key, so identity comparison is enough.
            return (view == object);
        }
	}
	
	protected class MyPager extends ViewPager
	{
		public MyPager(Context context)
		{
			super(context);
		}
		
		// Lets a zoomed image consume horizontal drags instead of the pager
		@Override
		protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
		{
			if (v instanceof TouchImageView) {
	            TouchImageView imageView = (TouchImageView) v;
	            return imageView.isZoomed();
	        }
			
	        return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
