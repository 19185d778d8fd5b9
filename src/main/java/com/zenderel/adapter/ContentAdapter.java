/*
 * Turns one Parent's seven counts into a pager of image pages, one ImageViewFragment per page.
 * setList expands the counts into numbered page names in title order, and getItem turns each name
 * into an image path under the Parent's name. getPosition and getIndex map between titles and page
 * positions, and the pager shows no pages until setList runs.
 */
package com.zenderel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Parent;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.fragment.ImageViewFragment;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = ContentAdapter.class.getName();
	private Parent mParent;
	/**
	 * Order matters: getList emits pages in this order and getIndex returns indexes into it, each
	 * title paired with the Parent count of the same rank.
	 */
	private String[] titles = new String[] { "用途", "设计", "工艺", "包装", "证书", "养护",
			"规格" };
	private List<String> mList = new ArrayList<>();
	private KGApplication mApp;
	private ImageFetcher mFetcher;

	public ContentAdapter(KGApplication app, FragmentManager fm, Parent p) {
		super(fm);
		mApp = app;
		mFetcher = mApp.getFetcher();
		mParent = p;
	}

	public void setList() {
		mList = getList(mParent);
	}

	public List<String> getList() {
		return this.mList;
	}

	public void clear() {
		mList.clear();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Fragment getItem(int position) {
		String file = mList.get(position);
		ImageViewFragment item = new ImageViewFragment();
		item.setFetcher(
				mApp,
				mFetcher,
				mParent.name + "/" + file + ".jpg");
		return item;
	}

	public int getPosition(String title) {
		Log.i(TAG, title);
		for (int i = 0; i < mList.size(); i++) {
			// Matches by substring, so the first page of a title wins; 0 comes back both for a
			// match at the first page and for no match at all.
			if (mList.get(i).contains(title))
				return i;
		}
		return 0;
	}

	public int getIndex(int pos) {
		for (int i = 0; i < titles.length; i++) {
			// Throws if pos is outside the page list; a page name containing no title maps to 0.
			if (mList.get(pos).contains(titles[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Counts of zero or less add no pages. Example: use=2, design=1 and the rest 0 give
	 * titles[0]+1, titles[0]+2, titles[1]+1, so position 2 loads the Parent name + "/" + titles[1]
	 * + "1.jpg".
	 */
	private ArrayList<String> getList(Parent p) {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 1; i <= mParent.use; i++) {
			list.add(titles[0] + i);
		}
		for (int i = 1; i <= mParent.design; i++) {
			list.add(titles[1] + i);
		}
		for (int i = 1; i <= mParent.craft; i++) {
			list.add(titles[2] + i);
		}
		for (int i = 1; i <= mParent.pack; i++) {
			list.add(titles[3] + i);
		}
		for (int i = 1; i <= mParent.certificate; i++) {
			list.add(titles[4] + i);
		}
		for (int i = 1; i <= mParent.care; i++) {
			list.add(titles[5] + i);
		}
		for (int i = 1; i <= mParent.specification; i++) {
			list.add(titles[6] + i);
		}
		return list;
	}
}
