/*
 * Lists the download entries stored in the application's shared bundle under "download_list" and
 * lets the user start or pause each one. Tapping an entry in state 1 or 3 acts at once. Any other
 * state first checks the network: with no network it shows a toast, and on mobile data it asks for
 * confirmation. download flips the entry's state and asks the application to start or pause
 * downloading, and results come back through onReceive, which refreshes the list.
 */
package com.zenderel.health;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.adapter.DownloadAdapter;
import com.zenderel.bean.Download;
import com.zenderel.thread.DownloadTask;
import com.zenderel.util.KGNetUtil;

import java.util.ArrayList;

/**
 * 下载管理
 * @ClassName DownloadActivity
 */
@SuppressLint("HandlerLeak")
public class DownloadActivity extends BaseActivity implements View.OnClickListener,DownloadAdapter.OnDownloadClick {

	private static final String TAG = "DownloadActivity";
	
	private DownloadAdapter mAdapter;//下载适配器
	private ListView lv;//下载列表
	private TextView back;//返回键
	/**
	 * Set once the error toast has been shown, so repeated DOWNLOAD_ERROR messages do not stack
	 * toasts; a new tap clears it.
	 */
	private boolean isShow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		ArrayList<Download> list = getApp().getBundle().getParcelableArrayList("download_list");
		mAdapter = new DownloadAdapter(this);
		mAdapter.setList(list);
		mAdapter.setOnDownloadClick(this);
		lv = (ListView) findViewById(R.id.download_list);
		lv.setAdapter(mAdapter);
		isShow = false;//不影响上次收到消息给出的提示
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		finishActivity(this);
	}

	@Override
	public void onDownloadClick(final Download d) {
		//状态1、3直接处理，其余状态先检测网络
		switch (d.state){
		case 1:
		case 3:
			download(d);
			break;
		default :
			switch(KGNetUtil.checkNet(this)){
			case -1://无网络
				Toast.makeText(this, "网络不通畅，无法进行下载！", Toast.LENGTH_SHORT).show();
				break;
				
			case 4:
			case 5://手机网络
				new AlertDialog.Builder(this)    
				.setTitle("提示")   
				.setMessage("当前网络为手机网络，下载会消耗过多流量，确定要下载？")    
				.setCancelable(false)
				.setPositiveButton("确认",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								download(d);
							}
						}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();
						break;
			default:
				download(d);
			}
			break;
		}
		
	}
	
	private void download(Download d){
		Log.i(TAG, d.name+" - "+d.state);
		isShow = false;//有新的点击，自动刷新出提示即可
		//状态0、2、5时开始下载，其余状态暂停
		if(d.state==0||d.state==2||d.state==5){
			d.state = 3;
			getApp().download_start(false);
		}else{
			d.state = 2;
			getApp().download_pause();
		}
	}
	public void onReceive(int msg, int code, Object obj) {
		switch(msg){
		case DownloadTask.DOWNLOAD_ERROR:
			if(!isShow){
				Toast.makeText(this, "下载错误，请重试！", Toast.LENGTH_SHORT).show();
			}
			isShow = true;
			break;
		}
		// Every message, not only errors, refreshes the list, so state changes made elsewhere also
		// appear.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
