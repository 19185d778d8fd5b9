/*
 * Home screen with a pull-to-refresh list of Parent products read from the shared bundle under
 * "main_list", a settings popup menu, a badge showing the number of pending downloads, and in-app
 * update. PullTask, CheckAppTask and UpdateApkTask all report to one Handler, keyed by TASK_PULL,
 * TASK_UPDATEAPK and TASK_CHECKAPK, which refreshes the list, drives the update progress dialog or
 * offers an update. Each task field holds the latest run, and an earlier run is cancelled before a
 * new one starts. A product cannot be opened while any of its downloads is still pending, and Back
 * exits the app through the ActivityManager.
 */
package com.zenderel.health;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.zenderel.adapter.DataAdapter;
import com.zenderel.bean.Download;
import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.cache.AsyncTask;
import com.zenderel.thread.CheckAppTask;
import com.zenderel.thread.DownloadTask;
import com.zenderel.thread.PullTask;
import com.zenderel.thread.UpdateApkTask;
import com.zenderel.view.PullToRefreshBase;
import com.zenderel.view.PullToRefreshListView;
import com.zenderel.view.SetRightMenu;

import java.util.ArrayList;

/**
 * 产品列表
 * @ClassName MainActivity
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = MainActivity.class.getName();
	private PullToRefreshListView list;
	private DataAdapter mAdapter;
	private Button set;//设置
	
	private SetRightMenu setmenu;//右上角菜单
	
	private TextView about,update,recomand,use,download,code;//设置菜单选项
	private TextView count;//下载任务数提示
	
	private CheckAppTask checkapk;//检测新版本
	private UpdateApkTask updateapk;//更新Apk
	private ProgressDialog pd;//更新对话框
	private PullTask pull;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//推送进程，0为API Key方式登录
		PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
		setContentView(R.layout.kgmain_activity);
		// init must run before the list setup below, because it binds list and the menu views.
		init();
		mAdapter = new DataAdapter(this);
		ArrayList<Parent> l = getApp().getBundle().getParcelableArrayList("main_list");
		mAdapter.setList(l);
		list.setPullLabel("滑动加载更多");
		list.setRefreshingLabel("加载中");
		list.setReleaseLabel("释放立即加载");
		list.getRefreshableView().setDividerHeight(6);
		list.getRefreshableView().setAdapter(mAdapter);
		list.getRefreshableView().setOnScrollListener(mAdapter.getOnScrollListener());
		list.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				//列表项点击时弹出产品详情界面
				Parent p = (Parent) mAdapter.getItem(position);
				// Each product's Subs are stored under the product's name, and down holds the
				// pending downloads. The loop stops at the first Sub whose Download is found in
				// down, using equals. For example, if down holds the second Sub's Download,
				// downloadFinish becomes false and only the toast is shown.
				ArrayList<Sub> list = getApp().getBundle().getParcelableArrayList(p.name);
				ArrayList<Download> down = getApp().getBundle().getParcelableArrayList("download_list");
				boolean downloadFinish = true;
				for(int i=0;i<list.size();i++){
					Download d = list.get(i).getDownload();
					if(down.contains(d)){
						downloadFinish = false;
						break;
					}
				}
				if(downloadFinish){
					Intent intent = new Intent();
					intent.putExtra("bean", p);
					intent.setClass(MainActivity.this, ProductActivity.class);
					startActivity(intent);
				}else
					Toast.makeText(MainActivity.this, "相关资源未下载完成，请等待...", Toast.LENGTH_SHORT).show();
			}
			
		});
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Pull-down refresh just closes the indicator at once; only pull-up loading
				// (onLoad) fetches data.
				list.onRefreshComplete();
			}

			@Override
			public void onLoad() {
				// Cancels any earlier PullTask before starting a new one on the thread pool.
				if(pull!=null)
					pull.cancel(true);
				pull = new PullTask(getApplicationContext(),mHandler);
				pull.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		});
	}
	
	/**
	 * Values of msg.what that the background tasks send to mHandler.
	 */
	public static final int TASK_PULL = 0;
	public static final int TASK_UPDATEAPK = 1;
	public static final int TASK_CHECKAPK = 2;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case TASK_PULL:
				// The list is reread from the bundle, where the pull task is expected to have
				// stored it, and then the loading indicator is closed.
				mAdapter.setList(getApp().getBundle().<Parent>getParcelableArrayList("main_list"));
				mAdapter.notifyDataSetChanged();
				list.onRefreshComplete();
				break;
			case TASK_UPDATEAPK:
				switch(msg.arg1){
				case 1://下载完成，安装
					if(pd!=null)
						pd.cancel();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the package installer on the file of the task that reported
					// completion; FLAG_ACTIVITY_NEW_TASK is added to the intent.
					intent.setDataAndType(Uri.fromFile(updateapk.getFile()), "application/vnd.android.package-archive");
					startActivity(intent);
					break;
				case -1://下载出错
					if(pd!=null)
						pd.cancel();
					Toast.makeText(MainActivity.this, "抱歉，下载出错！", Toast.LENGTH_SHORT).show();
					break;
				case 0://下载进度
					// arg2 carries the progress and obj an Integer maximum; updates are dropped
					// unless the dialog is showing.
					if(pd!=null&&pd.isShowing()){
						pd.setProgress(msg.arg2);
						pd.setMax((Integer)msg.obj);
					}
					break;
				}
				break;
			case TASK_CHECKAPK:
				switch(msg.arg1){
				case CheckAppTask.UPDATE_YES://发现新版本
					final String link = msg.obj.toString();
					String msgStr;
					// An arg2 of 1 asks plainly; any other value adds the warning about mobile
					// data.
					if(msg.arg2!=1){
						msgStr = "发现新版本，当前为手机网络，下载会消耗过多流量，是否继续？";
					}else{
						msgStr = "发现新版本，是否更新？";
					}
					createDialog("版本更新",msgStr,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							if(updateapk!=null)
								updateapk.cancel(true);
							// Any earlier UpdateApkTask is cancelled and a new one downloads link.
							// The progress dialog is created once, reused, and reset to 0 on each
							// run.
							updateapk = new UpdateApkTask(mHandler);
							updateapk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{link});
							if(pd==null){
								pd = new ProgressDialog(MainActivity.this);	
								pd.setTitle("版本更新");
								pd.setIndeterminate(false);
								pd.setCancelable(false);
								pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							}
							pd.setProgress(0);
							pd.show();
						}
						
					}).show();
					break;
				case CheckAppTask.UPDATE_NO://没有新版本
					Toast.makeText(MainActivity.this, "没有发现新版本！", Toast.LENGTH_SHORT).show();
					break;
				case CheckAppTask.UPDATE_NET://检测失败
					// An arg2 of -1 is reported as no network; any other failure is reported as
					// the server not responding.
					if(msg.arg2==-1){
						Toast.makeText(MainActivity.this, "网络不通常，无法检测更新！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MainActivity.this, "服务器未响应，无法检测更新！", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Builds a non-cancelable confirm dialog whose cancel button only closes it, but does not show
	 * it; callers must call show().
	 */
	private AlertDialog.Builder createDialog(String title,String msg,DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)    
		.setCancelable(false)
		.setPositiveButton("确认",listener)
		.setNegativeButton("取消",new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		return builder;
	}
	
	private void init(){
		list = (PullToRefreshListView) findViewById(R.id.main_list);
		// The popup menu is half the screen width, and its height wraps its content.
		setmenu = new SetRightMenu(this,(int) getApp().getDevice().getWidthPixels()/2, ViewGroup.LayoutParams.WRAP_CONTENT);
		update = (TextView) setmenu.getOption(R.id.update);
		about = (TextView) setmenu.getOption(R.id.about);
		download = (TextView) setmenu.getOption(R.id.download);
		recomand = (TextView) setmenu.getOption(R.id.recomand);
		use = (TextView) setmenu.getOption(R.id.usehelp);
		code = (TextView) setmenu.getOption(R.id.code);
		set = (Button) findViewById(R.id.set);
		count = (TextView) findViewById(R.id.main_count);
		set.setOnClickListener(this);
		update.setOnClickListener(this);
		about.setOnClickListener(this);
		download.setOnClickListener(this);
		recomand.setOnClickListener(this);
		use.setOnClickListener(this);
		code.setOnClickListener(this);
	}
	
	private void showMenu(){
		setmenu.setFocusable(true);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is the status bar height, so the menu is anchored at the top
		// right and pushed down by the status bar plus the set button's height.
		int statusBarHeight = frame.top;
		setmenu.showAtLocation(list, Gravity.TOP|Gravity.RIGHT, 0, statusBarHeight+set.getHeight());
		setmenu.setOutsideTouchable(true);
		setmenu.update();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getApp().getFetcher().setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
		Log.i(TAG, "隐藏提示图标");
		// Example: three pending entries show a badge of "3", while zero hides the badge.
		int sum = getApp().getBundle().getParcelableArrayList("download_list").size();
		if(sum==0){
			count.setVisibility(View.GONE);
		}else{
			count.setVisibility(View.VISIBLE);
			count .setText(""+sum);
		}
	}
	
	
    @Override
    public void onPause() {
        super.onPause();

        // While hidden, fetcher tasks exit early and the cache is flushed; onResume turns the
        // fetcher back on.
        getApp().getFetcher().setExitTasksEarly(true);
        getApp().getFetcher().flushCache();
    }
    
    
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.set:
			showMenu();
			break;
			
		case R.id.about:
			intent = new Intent();
			intent.setClass(this, CopyrightActivity.class);
			startActivity(intent);
			setmenu.dismiss();
			break;
			
		case R.id.update:
			// Starting a check cancels any earlier one, and each menu choice also dismisses the
			// popup.
			if(checkapk!=null)
				checkapk.cancel(true);
			checkapk = new CheckAppTask(this, mHandler);
			checkapk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			setmenu.dismiss();
			break;
			
		case R.id.download:
			intent = new Intent();
			intent.setClass(this, DownloadActivity.class);
			startActivity(intent);
			setmenu.dismiss();
			break;
			
		case R.id.usehelp:
			intent = new Intent();
			intent.setClass(this, UseHelpActivity.class);
			startActivity(intent);
			setmenu.dismiss();
			break;
		case R.id.recomand:
			intent = new Intent();
			intent.setClass(this, RecomandActivity.class);
			startActivity(intent);
			setmenu.dismiss();
			break;
		case R.id.code :
			intent = new Intent();
			intent.setClass(this, TwoCodeActivity.class);
			startActivity(intent);
			setmenu.dismiss();
			break;
		}
	}
	
	@Override
	public void onReceive(int msg, int code,Object obj) {
		switch(msg){
		case DownloadTask.DOWNLOAD_OK:
			mAdapter.notifyDataSetChanged();
			
			// Each finished download recomputes the badge the same way onResume does.
			int sum = getApp().getBundle().getParcelableArrayList("download_list").size();
			if(sum==0){
				count.setVisibility(View.GONE);
			}else{
				count.setVisibility(View.VISIBLE);
				count .setText(""+sum);
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// exit finishes the activities through the shared ActivityManager, and the event still
		// goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			exit();
		return super.onKeyDown(keyCode, event);
	}

}
