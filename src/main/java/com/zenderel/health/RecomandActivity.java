/*
 * Shows recommended products in a grid. RecomandTask loads them on a pool thread and reports back
 * through mHandler with one of three result codes. On success the list replaces the adapter's
 * data. Tapping an item with a non-empty link opens it in an ACTION_VIEW activity. The back view
 * finishes the screen.
 */
package com.zenderel.health;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.adapter.RecomandAdapter;
import com.zenderel.bean.Recomand;
import com.zenderel.cache.AsyncTask;
import com.zenderel.thread.RecomandTask;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class RecomandActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG=RecomandActivity.class.getName();
	private TextView back;
	private RecomandAdapter mAdapter;
	private GridView grid;
	private RecomandTask recomand;
	/**
	 * Created while the activity is built on the main thread, so handleMessage also runs there and
	 * may update the adapter and show toasts.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RecomandTask.RECOMAND_YES:
				// 推荐成功!
				mAdapter.setList((ArrayList<Recomand>) msg.obj);
				mAdapter.notifyDataSetChanged();
				break;
			case RecomandTask.RECOMAND_NO:
				// 无可以推荐产品
				Toast.makeText(RecomandActivity.this, "没有推荐产品", Toast.LENGTH_SHORT)
						.show();
				break;
			case RecomandTask.RECOMAND_NET:
				// 网络有问题，加载失败！
				Toast.makeText(RecomandActivity.this,
						"网络不通畅，无法获得产品推荐！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recomand);
		back = (TextView) findViewById(R.id.back);
		grid = (GridView) findViewById(R.id.recomand_grid);
		// A transparent selector hides the grid's press highlight.
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new RecomandAdapter(getApp().getFetcher(), this);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos,
					long id) {
				Recomand r=(Recomand) mAdapter.getItem(pos); 
				Log.i(TAG, String.valueOf(r.link));
				// Items with a null or empty link show a toast instead of starting an intent.
				if (r.link == null || r.link.equals("")) {
					Toast.makeText(RecomandActivity.this, "抱歉，无法获取推荐信息！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(r.link);
					intent.setData(content_url);
					startActivity(intent);
				}

			}
		});
		back.setOnClickListener(this);
		if (recomand != null) {
			recomand.cancel(true);
		}
		recomand = new RecomandTask(this, mHandler);
		// Runs on the thread-pool executor, so this load does not wait behind other tasks on a
		// serial queue.
		recomand.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getFetcher().setExitTasksEarly(false);
		// Redraws the items on return, since fetcher tasks were stopped during the pause.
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
		// Only the back view registers this listener, so any click here closes the screen.
		finishActivity(this);
	}
}
