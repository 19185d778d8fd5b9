/*
 * Shows Parent entries as full-width banner images, keeping one ImageView per position in images
 * instead of reusing convertView. The scroll listener it hands out pauses the ImageFetcher during
 * a fling and releases the bitmaps of rows that have scrolled out of view. getView reloads those
 * images when the rows come back.
 */
package com.zenderel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.KGDevice;
import com.zenderel.bean.Parent;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.health.R;

import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private KGDevice mDevice;
	private ArrayList<Parent> mList = new ArrayList<>();
	private KGApplication mApp;
	private ImageFetcher mFetcher;
	/**
	 * Indexed by list position and rebuilt empty by setList and addList, so the cached views are
	 * dropped whenever the list changes.
	 */
	private ImageView[] images;
	
	public DataAdapter(Context c) {
		mApp = (KGApplication) c.getApplicationContext();
		mDevice = mApp.getDevice();
		mFetcher = mApp.getFetcher();
		mInflater = LayoutInflater.from(c);
	}
	
	public void setList(ArrayList<Parent> list) {
		// A null list keeps the current entries but still drops the cached views.
		if (list != null) {
			mList = new ArrayList<Parent>(list);
		}
		images = new ImageView[mList.size()];
	}
	
	public void addList(ArrayList<Parent> list) {
		mList.addAll(list);
		images = new ImageView[mList.size()];
	}

	public void recycle(int f, int l) {
		for (int i = f; i < l; i++) {
			// Slots never shown are null and skipped; f is inclusive and l exclusive.
			if (images[i] != null) {
				Bitmap bitmap = images[i].getDrawingCache();
				if (bitmap != null) {
					bitmap.recycle();
				}
				images[i].setImageBitmap(null);
			}
		}
	}

	public void recycle() {
		if (images != null) {
			recycle(0, images.length);
		}
	}
	
	public OnScrollListener getOnScrollListener() {
		return scroll;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Parent p = mList.get(position);
		if(images[position] == null) {
			View v = mInflater.inflate(R.layout.imageview, parent, false);
			images[position] = (ImageView) v.findViewById(R.id.image_data);
			images[position].setBackgroundResource(R.drawable.default_back);
			images[position].getLayoutParams().width = (int) mDevice.getWidthPixels();
			// Integer division: a width of 1080 gives 1080 / 11 = 98, and 98 times 5 gives 490
			// pixels of height.
			images[position].getLayoutParams().height = (int) (images[position].getLayoutParams().width / 11 * 5);
			images[position].setScaleType(ScaleType.FIT_XY);
		}
		// Runs on every call, so a row whose bitmap was recycled gets its image again; the second
		// element is the app's zip entry for this Parent's name.
		mFetcher.loadImage(new Object[] { p.name + "/firstShowList4.jpg" , mApp.getZipList().get(p.name) }, images[position]);
		return images[position];
	}
	
	private OnScrollListener scroll = new OnScrollListener() {
		
		
		@Override
		public void onScrollStateChanged(AbsListView v, int s) {
			if (s == OnScrollListener.SCROLL_STATE_FLING)
				mFetcher.setPauseWork(true);
			else
				mFetcher.setPauseWork(false);
		}
		
		@Override
		public void onScroll(AbsListView v, int f, int c, int t) {
			// Frees the rows above and below the visible window: first 3, count 4, total 10
			// recycles 0-2 and 7-9.
			recycle(0, f);
			recycle(f + c, t);
		}
	};
}
