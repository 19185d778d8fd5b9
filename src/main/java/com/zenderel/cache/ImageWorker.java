/*
 * Loads bitmaps into ImageView controls through a two-level cache. loadImage checks the memory
 * cache on the calling thread; on a miss it starts a LoadTask on the shared pool. The task waits
 * while work is paused, then tries the disk cache, then the subclass's processBitmap, and stores
 * any result in both caches before showing it. Each view's tag holds the task it is waiting for,
 * so a new request can cancel a stale one and a finished task can skip a view that was reused.
 * setImageCache must be called before loadImage or any cache method, because mImageCache starts
 * null.
 */
package com.zenderel.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 图片加载基类：先查内存，再在后台查磁盘、最后由子类加载
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	/** 网络图片前缀 */
	public static final String HTTP_PREFIX = "http://";

	private ImageCache mImageCache;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageWorker(Context context) {
	}

	/**
	 * 子类在后台线程加载位图
	 * @param data 0为路径或URL，1为对应的zip包
	 */
	protected abstract Bitmap processBitmap(Object[] data);

	public void loadImage(Object[] data, ImageView imageView) {
		// data must be non-empty with a non-null first element; its string form is the key for
		// both caches.
		String key = data[0].toString();
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			// 内存命中，取消旧任务直接显示
			if (imageView.getTag() instanceof LoadTask) {
				((LoadTask) imageView.getTag()).cancel(true);
			}
			// Clearing the tag makes getImageView return null for any older task, so a late result
			// cannot overwrite this bitmap.
			imageView.setTag(null);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(key, imageView)) {
			LoadTask task = new LoadTask(data, imageView);
			imageView.setTag(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** 取消控件上加载其它图片的任务；同一图片仍在加载时返回false */
	private static boolean cancelPotentialWork(String key, ImageView imageView) {
		if (imageView.getTag() instanceof LoadTask) {
			LoadTask task = (LoadTask) imageView.getTag();
			// A running task for the same key is left alone and no duplicate is started, but a
			// finished task with that key does not block a new one.
			if (task.mKey.equals(key) && task.getStatus() != AsyncTask.Status.FINISHED) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public void initCache() {
		mImageCache.initDiskCache();
	}

	public void flushCache() {
		mImageCache.flush();
	}

	public void clearMemoryCache() {
		mImageCache.clearMemoryCache();
	}

	public void clearFastCache() {
		mImageCache.clearFastCache();
	}

	public void clearDiskCache() {
		mImageCache.clearDiskCache();
	}

	public void closeCache() {
		mImageCache.close();
	}

	/** 界面暂停时，未完成的任务不再加载 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes any waiting tasks so they see the exit flag and return null instead of
		// blocking.
		setPauseWork(false);
	}

	/** 暂停时后台任务等待（如列表快速滑动） */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every task waiting in doInBackground; they re-check the flag in their
				// loop.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * 后台加载任务，控件的tag为当前任务
	 */
	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private Object[] mData;
		private String mKey;
		private WeakReference<ImageView> mImageView;

		LoadTask(Object[] data, ImageView imageView) {
			mData = data;
			mKey = data[0].toString();
			mImageView = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// The loop re-checks after each wake-up. cancel(true) interrupts the thread, and
				// the caught InterruptedException lets isCancelled end the wait.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			// Skips all loading when the view has been reused for another request or has been
			// garbage collected.
			if (!isCancelled() && !mExitTasksEarly && getImageView() != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(mKey);
				if (bitmap == null) {
					bitmap = processBitmap(mData);
					if (bitmap != null) {
						mImageCache.addBitmapToDiskCache(mKey, bitmap);
					}
				}
				if (bitmap != null) {
					mImageCache.addBitmapToMemCache(mKey, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/** 控件仍等待本任务时返回它 */
		private ImageView getImageView() {
			ImageView imageView = mImageView.get();
			// Compares the tag by identity, so a view reassigned to a newer task, or cleared on a
			// memory hit, is not updated.
			return imageView != null && imageView.getTag() == this ? imageView : null;
		}
	}
}
