/*
 * Downloads the file at params[0] on the background thread and saves it under
 * KGFileUtil.ROOT_PATH, named after the last path segment. Each outcome goes to the Handler as a
 * TASK_UPDATEAPK message. While downloading, arg1 is 0, arg2 is the byte count and obj is the
 * total. arg1 is 1 when the download finishes and -1 on an I/O error. getFile returns the target
 * file once doInBackground has set it.
 */
package com.zenderel.thread;

import android.os.Handler;
import android.util.Log;

import com.zenderel.cache.AsyncTask;
import com.zenderel.health.MainActivity;
import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk
 */
public class UpdateApkTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = UpdateApkTask.class.getName();
	private Handler mHandler;
	private File mFile;

	public UpdateApkTask(Handler handler) {
		mHandler = handler;
	}

	/** 下载到的文件 */
	public File getFile() {
		return mFile;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(params[0]);
			String path = url.getPath();
			// For example, the path /files/app.apk gives app.apk, which is appended to ROOT_PATH
			// without adding a separator.
			mFile = new File(KGFileUtil.ROOT_PATH + path.substring(path.lastIndexOf('/') + 1));
			mFile.getParentFile().mkdirs();
			conn = (HttpURLConnection) url.openConnection();
			in = conn.getInputStream();
			// getContentLength is -1 when the server sends no length. The value is boxed so it can
			// travel in the message's obj.
			Integer total = conn.getContentLength();
			out = new FileOutputStream(mFile);
			byte[] buf = new byte[8192];
			int len, count = 0;
			// isCancelled is checked before each read, so a cancel stops after the current chunk,
			// and the check below then skips the completion message.
			while (!isCancelled() && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
				// 下载进度
				mHandler.obtainMessage(MainActivity.TASK_UPDATEAPK, 0, count, total).sendToTarget();
			}
			out.flush();
			if (!isCancelled()) {
				// 下载完成
				mHandler.obtainMessage(MainActivity.TASK_UPDATEAPK, 1, 0).sendToTarget();
			}
		} catch (IOException e) {
			Log.e(TAG, "下载新版本错误 - " + e);
			mHandler.obtainMessage(MainActivity.TASK_UPDATEAPK, -1, 0).sendToTarget();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
