/*
 * Drives the download queue built by CheckTask, taking its commands on the given looper and
 * running at most one DownloadTask at a time. DOWNLOAD_START reads "download_list" from the
 * application bundle, can mark every entry as waiting (state 3), and then starts the first waiting
 * entry with a positive size. Results from the running task come back to the inner handler, which
 * drops the finished task, starts the next one, and forwards the message to the application's
 * handler together with the number of entries left.
 */
package com.zenderel.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Download;
import com.zenderel.cache.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 执行下载
 * @module DownloadHandler.java
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class DownloadHandler extends Handler
{
	
	private static final String TAG = DownloadHandler.class.getName();
	// 启动下载
	public static final int DOWNLOAD_START = 0;
	// 暂停下载
	public static final int DOWNLOAD_PAUSE = 1;
	
	private KGApplication mApp;
	// Running tasks, keyed by Download.id; the START loop keeps at most one entry here.
	private HashMap<Integer, DownloadTask> mDownloadList = new HashMap<Integer, DownloadTask>();
	
	private ArrayList<Download> mList;
	
	public DownloadHandler(KGApplication app, Looper looper)
	{
		super(looper);
		mApp = app;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg)
	{		
		switch (msg.what)
		{
		case DOWNLOAD_START:
			//获取下载列表
			mList = mApp.getBundle().getParcelableArrayList("download_list");
			// obj must be a Boolean; a null obj throws NullPointerException when it is unboxed.
			final boolean all = (Boolean)msg.obj;

			post(new Runnable(){

				@Override
				public void run() {
					if (all)
					{
						Log.i(TAG, "list == null "+(mList == null));
						// 全部设为等待下载（状态3）
						for (int i = 0; i < mList.size(); i++)
						{
							// State 3 marks an entry as waiting, which is the only state next()
							// will start.
							mList.get(i).state = 3;
						}
					}
					
					// 同时只启动1个下载
					while (mDownloadList.size() < 1)
					{
						if(!next()){
							break;
						}
					}
					mApp.getHandler().obtainMessage(DOWNLOAD_START).sendToTarget();
					
					// Removes any copies of this runnable still queued.
					removeCallbacks(this);
				}
			});
			
			break;
			
		case DOWNLOAD_PAUSE:
			
			post(new Runnable(){

				@Override
				public void run() {
					// 暂停正在下载（状态2）
					for (int i = 0; i < mList.size(); i++)
					{
						Download d = mList.get(i);
						// Pausing touches only entries in state 2 that also have a running task in
						// the map.
						DownloadTask download = mDownloadList.get(d.id);
						if (d.state == 2 && download != null)
						{
							download.pause();
							Log.i(TAG, "暂停下载 - "+d.name+" - "+download.cancel(true));
						}
					}
					
					mApp.getHandler().obtainMessage(DOWNLOAD_PAUSE).sendToTarget();
					removeCallbacks(this);
				}
				
			});
			
			break;
		
		default:
			break;
		}
	}
	
	// Created with the no-argument constructor, so it is bound to the looper of the thread that
	// builds this DownloadHandler.
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Download download = (Download)msg.obj;
			switch (msg.what)
			{
			// 下载错误
			case DownloadTask.DOWNLOAD_ERROR:
				mDownloadList.remove(download.id);
				next();
				break;
				
			// 下载完成
			case DownloadTask.DOWNLOAD_OK:
				mDownloadList.remove(download.id);
				mList.remove(download);
				next();
				break;
				
			// 暂停下载
			case DownloadTask.DOWNLOAD_PAUSE:
				mDownloadList.remove(download.id);
				next();
				break;

			default:
				break;
			}

			// arg2 carries the number of entries still in the list, or 0 before any START has
			// loaded it.
			mApp.getHandler().obtainMessage(msg.what, msg.arg1, 
					mList == null ? 0 : mList.size(), msg.obj).sendToTarget();
		}
		
	};
	
	// 启动下一个等待中（状态3）的下载
	private boolean next()
	{
		for (int i = 0; i < mList.size(); i++)
		{
			Download d = mList.get(i);
			if (d.state != 3)
			{
				continue;
			}
			DownloadTask download = new DownloadTask(mApp, mHandler, d);
			// An entry whose size is 0 or below, for example -1 when the server sent no length,
			// stays in state 3 and is passed over.
			if (d.size > 0)
			{
				d.state = 1;
				mDownloadList.put(d.id, download);
				download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}
		}
		return false;
	}
}
