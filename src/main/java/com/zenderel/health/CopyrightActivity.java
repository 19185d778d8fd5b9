/*
 * Shows five fixed pages, ids v1 to v5, in a vertically paging DirectionalViewPager and closes
 * when the back label is tapped. The application's fetcher is active while the screen is visible.
 * On pause the fetcher is told to exit tasks early and its cache is flushed.
 */
package com.zenderel.health;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenderel.adapter.CopyVerticalAdapter;
import com.zenderel.view.DirectionalViewPager;

import java.util.ArrayList;

public class CopyrightActivity extends BaseActivity implements View.OnClickListener{
	private CopyVerticalAdapter mAdapter;
	private DirectionalViewPager viewpager;
	private TextView back;//返回键
	private String[] id = {
			"v1",
			"v2",
			"v3",
			"v4",
			"v5"
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copyright);
		// Tasks are enabled both here and in onResume, undoing the shutdown that onPause performs.
		getApp().getFetcher().setExitTasksEarly(false);
		mAdapter = new CopyVerticalAdapter(getApp(),getSupportFragmentManager());
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<id.length;i++)
			list.add(id[i]);
		mAdapter.setList(list);
		viewpager = (DirectionalViewPager) findViewById(R.id.copyright_viewpager);
		viewpager.setAdapter(mAdapter);
		viewpager.setOrientation(DirectionalViewPager.VERTICAL);//纵向翻页
		
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getFetcher().setExitTasksEarly(false);
		// Redraws the pages on return, after the fetcher has been re-enabled.
		mAdapter.notifyDataSetChanged();
	}

    @Override
    public void onPause() {
        super.onPause();
        getApp().getFetcher().setExitTasksEarly(true);
        getApp().getFetcher().flushCache();
    }

	@Override
	public void onClick(View v) {
		finishActivity(this);
	}
}
