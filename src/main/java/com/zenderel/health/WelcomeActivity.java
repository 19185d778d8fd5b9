/*
 * Shows a splash screen, starts a background check, and when the handler fires decides from the
 * shared application bundle whether to download resource packages, offer an update, or go straight
 * to MainActivity. The choice depends on connectivity, on net (1 means wifi) and on downloadType:
 * with type 1, refusing or having no network ends the app through exit(), while with type 0 the
 * user can skip to MainActivity. Accepted downloads start through getApp().download_start(true),
 * and progress arrives in onReceive, which updates the bar and text and opens MainActivity once
 * the pending list is empty.
 */
package com.zenderel.health;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.app.ActivityManager;
import com.zenderel.bean.Download;
import com.zenderel.cache.AsyncTask;
import com.zenderel.thread.CheckTask;
import com.zenderel.thread.DownloadTask;

@SuppressLint("HandlerLeak")
public class WelcomeActivity extends BaseActivity {

	private static final String TAG = WelcomeActivity.class.getName();
	private ProgressBar wel_pb;
	private TextView wel_msg;
	/**
	 * Total pending resources, captured when the check result arrives; it stays fixed during the
	 * download so onReceive can work out the current resource index.
	 */
	private int count = 0;
	/**
	 * downloading is set by the first download callback and changes what the back key does; show
	 * keeps repeated download errors from stacking several dialogs.
	 */
	private boolean downloading = false, show = false;
	/**
	 * Taken just before the check task starts, so the handler can log how long the check took.
	 */
	private long start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		wel_pb = (ProgressBar) findViewById(R.id.wel_pb);
		wel_msg = (TextView) findViewById(R.id.wel_msg);
		// Progress widgets stay hidden unless the user accepts a download.
		wel_pb.setVisibility(View.GONE);
		wel_msg.setVisibility(View.GONE);
		// 获取activity引用
		getApp().setCurReq(this);
		start = System.currentTimeMillis();
		Log.i(TAG, "Start thread");
		// The check runs on the thread pool executor; its result reaches mHandler, which was
		// created on the main thread, so UI work in handleMessage runs there.
		new CheckTask(getApplicationContext(), mHandler)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The message contents are ignored: every input comes from the application bundle, which must
	 * hold download_list, net, downloadType and isHaveNet when this runs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long end = System.currentTimeMillis();
			Log.i(TAG, "Time:" + (end - start));
			count = getApp().getBundle().getParcelableArrayList("download_list").size();
			int net = getApp().getBundle().getInt("net");
			int downloadType = getApp().getBundle().getInt("downloadType");
			boolean isHaveNet = getApp().getBundle().getBoolean("isHaveNet");
			if (isHaveNet) {// 有网络
				if (net == 1) {// wifi
					// With downloadType 1 and pending items, declining calls exit() instead of
					// opening MainActivity.
					if(count > 0 && downloadType == 1){
						new AlertDialog.Builder(WelcomeActivity.this).setTitle("下载")
								.setMessage("有资源包需要下载，是否下载？").setCancelable(false)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadStart();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										exit();
									}
								}).show();
						// The dialog decides the next step; with nothing pending or any other
						// downloadType value, control falls through to activityStart.
						return;
					}else if(count > 0 && downloadType == 0){
						new AlertDialog.Builder(WelcomeActivity.this).setTitle("更新")
								.setMessage("有资源包需要更新，是否下载？").setCancelable(false)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadStart();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										activityStart();
									}
								}).show();
						return;
					}else{
						activityStart();
					}
				} else {// 手机网络
					if(count > 0 && downloadType == 1){
						new AlertDialog.Builder(WelcomeActivity.this).setTitle("下载")
								.setMessage("有资源包需要下载，当前为手机网络，下载会消耗大量流量，是否下载？")
								.setCancelable(false)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadStart();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										exit();
									}
								}).show();
						return;
					}else if(count > 0 && downloadType == 0){
						new AlertDialog.Builder(WelcomeActivity.this).setTitle("更新")
								.setMessage("有资源包需要更新，当前为手机网络，更新会消耗大量流量，是否下载？")
								.setCancelable(false)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadStart();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										activityStart();
									}
								}).show();
						return;
					}else{
						activityStart();
					}
				}
			} else {
				// Without network, type 1 offers only a confirm button that exits; every other
				// case shows a toast and continues to MainActivity.
				if(count > 0 && downloadType == 1){
					new AlertDialog.Builder(WelcomeActivity.this).setTitle("提示")
							.setMessage("当前网络不通畅，无法进行资源下载！").setCancelable(false)
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									exit();
								}
							}).show();
					return;
				}else if(count > 0 && downloadType == 0){
					Toast.makeText(WelcomeActivity.this, "网络不通畅，无法检测资源更新！",
							Toast.LENGTH_SHORT).show();
					activityStart();
				}else{
					Toast.makeText(WelcomeActivity.this, "网络不通畅，无法检测资源更新！",
							Toast.LENGTH_SHORT).show();
					activityStart();
				}
			}
		}

	};

	private void downloadStart() {
		wel_pb.setVisibility(View.VISIBLE);
		wel_msg.setVisibility(View.VISIBLE);
		// Text starts at the first resource; onReceive rewrites it as each resource finishes.
		wel_msg.setText("正在下载第1个资源，共" + count + "个...");
		getApp().download_start(true);
	}
	
	private void activityStart(){
		wel_pb.setVisibility(View.GONE);
		wel_msg.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing the splash through the app's ActivityManager means back from MainActivity does
		// not return here.
		ActivityManager.getActivityManager().finishActivity(WelcomeActivity.this);
	}

	@Override
	public void onReceive(int msg, int code, Object obj) {
		// Any download callback marks a download in progress, which switches the back key to the
		// hide-or-exit dialog.
		downloading = true;
		switch (msg) {
		case DownloadTask.DOWNLOAD_ING:// 下载中
			if (obj != null) {
				Download d = (Download) obj;
				// Max and progress are reset from each event's Download, so the bar tracks the
				// current resource rather than the whole batch.
				wel_pb.setMax(d.size);
				wel_pb.setProgress(d.length);
			}
			break;
		case DownloadTask.DOWNLOAD_OK:// 单个资源下载结束
			// num is how many entries remain, e.g. count 3 and num 2 gives "第2个": 3 - 2 + 1 = 2.
			int num = getApp().getBundle().getParcelableArrayList("download_list").size();
			if (num != 0) {
				wel_msg.setText("正在下载第" + (count - num + 1) + "个资源，共" + count + "个...");
			}
			// An empty list means all resources finished, so MainActivity opens, as in
			// activityStart but without hiding the widgets.
			if (num == 0) {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				ActivityManager.getActivityManager().finishActivity(WelcomeActivity.this);
			}
			break;
		case DownloadTask.DOWNLOAD_ERROR:// 下载错误
			if (!show) {
				new AlertDialog.Builder(WelcomeActivity.this).setTitle("提示")
						.setMessage("抱歉，下载错误！").setCancelable(false)
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								exit();
							}
						}).show();
				show = true;
			}
			break;
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a download asks whether to hide the app or quit; otherwise the default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && downloading) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this).setTitle(
					"退出").setMessage("应用正在下载资源,是否隐藏到后台继续下载？").setCancelable(true);
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Launching the home screen in a new task moves the app to the background
					// without finishing this activity.
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					exit();
				}
			});
			builder.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
