/*
 * Feeds a pager with ImageViewFragment pages, one per image path in a list the caller supplies,
 * and hands each new page the shared click listener.
 */
package com.zenderel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;

import com.zenderel.app.KGApplication;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.fragment.ImageViewFragment;

import java.util.ArrayList;
import java.util.List;

public class CopyVerticalAdapter extends FragmentStatePagerAdapter {

	private List<String> mList = new ArrayList<>();
	private KGApplication mApp;
	private ImageFetcher mFetcher;
	private View.OnClickListener mListener;// 交给每页的点击

	public CopyVerticalAdapter(KGApplication app, FragmentManager fm) {
		super(fm);
		mApp = app;
		mFetcher = mApp.getFetcher();
	}
	
	/**
	 * Keeps the caller's list object itself, so clear() also empties the caller's list.
	 */
	public void setList(List<String> list) {
		this.mList = list;
	}
	
	/**
	 * Only pages created after this call get the listener, since getItem passes it on when it
	 * builds a page.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
	
	public List<String> getList() { return this.mList; }

	public void clear() { mList.clear(); }
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	public int getIndex(int pos) {
		Log.i("页面索引  - ", mList.get(pos) + " " + (mList.get(pos).charAt(1) - 48));
		// Reads the second character as a digit: '0' is 48, so a name like "x3" gives 3; the name
		// needs at least two characters.
		return mList.get(pos).charAt(1) - 48;
	}

	@Override
	public Fragment getItem(int position) {
		ImageViewFragment item = new ImageViewFragment();
		item.setFetcher(mApp, mFetcher, mList.get(position));
		item.setClickListener(mListener);
		return item;
	}
}
