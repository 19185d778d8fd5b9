/*
 * Shows a six-page help pager that swipes horizontally. The page ids go to CopyVerticalAdapter as
 * a list. The page listener records the selected page in index. The adapter's click listener
 * closes the screen only when that page is the last one.
 */
package com.zenderel.health;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenderel.adapter.CopyVerticalAdapter;
import com.zenderel.view.DirectionalViewPager;

import java.util.ArrayList;

public class UseHelpActivity extends BaseActivity {
	private DirectionalViewPager viewpager;
	private CopyVerticalAdapter mAdapter;
	/**
	 * One entry per help page; their order is the page order.
	 */
	private String[] id = { "h1", "h2", "h3", "h4", "h5", "h6" };
	/**
	 * Starts at 0, matching the pager's first page, and is updated only by onPageSelected.
	 */
	private int index;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usehelp);
		// Enabled here as well as in onResume, so fetcher tasks may run while the adapter is first
		// set up.
		getApp().getFetcher().setExitTasksEarly(false);
		mAdapter = new CopyVerticalAdapter(getApp(), getSupportFragmentManager());
		mAdapter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 5 is the index of the last of the six ids; on earlier pages a click does
				// nothing. This literal must follow any change to the length of id.
				if(index==5){
					finishActivity(UseHelpActivity.this);
				}
			}
		});
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < id.length; i++) {
			list.add(id[i]);
		}
		mAdapter.setList(list);
		viewpager = (DirectionalViewPager) findViewById(R.id.copyright_viewpager);
		viewpager.setAdapter(mAdapter);
		viewpager.setOrientation(DirectionalViewPager.HORIZONTAL);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				index=position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getFetcher().setExitTasksEarly(false);
		// Redraws the pages on return, since fetcher tasks were stopped during the pause.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		getApp().getFetcher().setExitTasksEarly(true);
		// Stops the fetcher's pending tasks and flushes its cache while hidden.
		getApp().getFetcher().flushCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
