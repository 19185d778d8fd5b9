/*
 * Shows the pages of one Parent bean in a horizontally paging DirectionalViewPager and keeps it in
 * step with the host activity's tabs. A tapped tab's text picks the page through
 * ContentAdapter.getPosition, and a swiped page is reported back as the adapter's tab index. The
 * adapter is built in onCreate but the pager only in onCreateView, so the first jump to the
 * starting title waits for GetDataTask, which is started in onActivityCreated.
 */
package com.zenderel.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenderel.adapter.ContentAdapter;
import com.zenderel.bean.Parent;
import com.zenderel.health.R;
import com.zenderel.iface.OnTabChangeListener;
import com.zenderel.iface.OnTabClickListener;
import com.zenderel.thread.DownloadTask;
import com.zenderel.view.DirectionalViewPager;

public class ProductContentFragment extends BaseFragment implements OnTabClickListener{

	private DirectionalViewPager vp;
	private ContentAdapter mAdapter;
	private Parent mParent;
	private String title;
	
	private OnTabChangeListener mTabChange;
	public void setOnTabChangeListener(OnTabChangeListener l){
		mTabChange = l;
	}

	@Override
	public void onTabClick(int index, View view) {
		title = ((TextView)view).getText().toString();
		// Clicks that arrive before onCreate are ignored, but the title is still kept for
		// GetDataTask to use.
		if(mAdapter!=null)
			vp.setCurrentItem(mAdapter.getPosition(title));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent  = getArguments().getParcelable("bean");
		mAdapter = new ContentAdapter(getApp(),getFragmentManager(),mParent);
		title = getArguments().getString("title");
		// The host activity must implement OnTabChangeListener, or this cast throws
		// ClassCastException.
		setOnTabChangeListener((OnTabChangeListener)getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vp = (DirectionalViewPager) inflater.inflate(R.layout.content, container, false);
		vp.setAdapter(mAdapter);
		vp.setOrientation(DirectionalViewPager.HORIZONTAL);//横向翻页
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				if(null!=mTabChange)
					mTabChange.onTabChange(mAdapter.getIndex(position));
			}
			
		});
		return vp;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void onReceive(int msg, int code, Object obj) {
		switch(msg){
		case DownloadTask.DOWNLOAD_OK:
			// Only DOWNLOAD_OK redraws the pages; other messages are ignored.
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try{
				// The background work is only a 100 ms pause, and the returned empty array is not
				// used.
				Thread.sleep(100);
			}catch(InterruptedException e){}
			return new String[]{};
		}

		@Override
		protected void onPostExecute(String[] result) {
			mAdapter.setList();
			// Notifying before setCurrentItem lets the pager see the reloaded pages before it
			// jumps to title.
			mAdapter.notifyDataSetChanged();
			vp.setCurrentItem(mAdapter.getPosition(title));
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new GetDataTask().execute();

	}

}
