/*
 * Holds app-wide shared objects (device info, database helper, image fetcher, open zip files, an
 * empty Bundle and the current ThreadCallBack) and wires threads together. onCreate builds a
 * main-thread Handler that forwards messages to the current callback, then starts a daemon
 * download thread whose DownloadHandler receives start and pause requests. onTerminate clears the
 * bundle, wipes and closes the image caches and closes each stored zip.
 */
package com.zenderel.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.zenderel.bean.KGDevice;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.db.DBHelper;
import com.zenderel.iface.ThreadCallBack;
import com.zenderel.thread.DownloadHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.tools.zip.ZipFile;

@SuppressLint("HandlerLeak")
public class KGApplication extends FrontiaApplication {
	private static final String TAG = KGApplication.class.getName();
	
	private Handler mHandler;
	/**
	 * The second argument is the thread priority, 3; the thread and its looper only exist after
	 * onCreate starts it.
	 */
	private HandlerThread download = new HandlerThread("download", 3);//下载线程
	private DownloadHandler downloadHandler;

	private KGDevice mDevice;

	private Bundle mBundle;//空bundle

	private ImageFetcher mImageFetcher;

	private DBHelper mDb;

	private HashMap<String, ZipFile> zipList;// 存储zip包Map

	public HashMap<String, ZipFile> getZipList() {
		return zipList;
	}

	public void setZipList(HashMap<String, ZipFile> zipList) {
		this.zipList = zipList;
	}
	

	public DBHelper getDB(){
		return mDb;
	}


	/**
	 * The null check drops requests made before onCreate has created the handler; the flag travels
	 * as the message object, with both int arguments 0.
	 */
	public void download_start(boolean all) {
		if (downloadHandler != null)
			downloadHandler.obtainMessage(DownloadHandler.DOWNLOAD_START, 0, 0, all).sendToTarget();
	}


	public void download_pause() {
		if (downloadHandler != null)
			downloadHandler.obtainMessage(DownloadHandler.DOWNLOAD_PAUSE).sendToTarget();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		createHandler();
		mDevice = new KGDevice(this);
		mDb=new DBHelper(this);
		download.setDaemon(true);
		download.start();
		// getLooper needs the thread started first, so start must precede this line.
		downloadHandler = new DownloadHandler(this,download.getLooper());
		Log.i(TAG, "Application create");
	}


	public KGDevice getDevice() {
		// Created lazily if it is still null.
		return null == mDevice ? (mDevice = new KGDevice(this)) : mDevice;
	}


	public Bundle getBundle() {
		return null == mBundle ? (mBundle = new Bundle()) : mBundle;
	}

	/**
	 * 设置图片加载类
	 */
	public void setFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}

	/**
	 * 获得图片加载类Fetcher
	 */
	public ImageFetcher getFetcher() {
		return mImageFetcher;
	}

	/**
	 * 创建线程通信Handler
	 */
	private void createHandler() {
		// Built inside onCreate, so it binds to the main thread's looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages are silently dropped while no callback is registered; only what, arg2
				// and obj are forwarded, arg1 is ignored.
				if (KGApplication.this.getCurReq() != null)
					KGApplication.this.getCurReq().onReceive(msg.what, msg.arg2, msg.obj);
			}
		};
	}

	@Override
	public void onTerminate() {
		if (mBundle != null) {
			mBundle.clear();
		}
		if (mImageFetcher != null) {
			mImageFetcher.clearMemoryCache();
			mImageFetcher.clearFastCache();
			mImageFetcher.clearDiskCache();
			mImageFetcher.closeCache();
		}
		if (zipList != null) {
			// A failed close is only printed, so the remaining zips are still closed.
			Iterator<String> zipIterator = zipList.keySet().iterator();
			while (zipIterator.hasNext()) {
				String name = zipIterator.next();
				ZipFile zip = zipList.get(name);
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
		super.onTerminate();
	}

	/**
	 * 返回Application中Handler 用于与UI线程通信
	 */
	public Handler getHandler() {
		return mHandler;
	}

	public ThreadCallBack getCurReq() {
		return mCurReq;
	}

	public void setCurReq(ThreadCallBack curReq) {
		this.mCurReq = curReq;
	}

	private ThreadCallBack mCurReq;

}
