/*
 * Caches bitmaps at three levels: an LRU memory cache sized in bytes, a map of soft references
 * that takes bitmaps the LRU evicts, and a directory of PNG files. A memory lookup falls back to
 * the soft map and moves a hit back into the LRU. The disk level works only between initDiskCache
 * and close. ImageCacheParams supplies the directory and the memory budget, which the constructor
 * reads once.
 */
package com.zenderel.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片缓存：内存(LRU)、软引用、磁盘目录
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private ImageCacheParams mParams;
	private LruCache<String, Bitmap> mMemoryCache;
	/** 从LRU中移出的位图，以软引用保存 */
	private Map<String, SoftReference<Bitmap>> mFastCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/** 磁盘缓存目录，init后可用，close后不用 */
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		mParams = params;
		// sizeOf makes the limit a byte budget. For example, a 512x512 ARGB_8888 bitmap counts
		// 1,048,576 bytes, so the default 4 MB holds four of them.
		mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// evicted is true for size-limit removals and for evictAll, so clearMemoryCache
				// moves every bitmap into mFastCache. Replacing a key through put does not.
				if (evicted) {
					mFastCache.put(key, new SoftReference<Bitmap>(oldValue));
				}
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			// 再找软引用，找到放回LRU
			SoftReference<Bitmap> ref = mFastCache.remove(key);
			bitmap = ref == null ? null : ref.get();
			if (bitmap != null) {
				mMemoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/** 磁盘文件名为URL编码后的key */
	private File getCacheFile(String key) {
		File dir = mDiskCacheDir;
		if (dir == null) {
			return null;
		}
		try {
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = getCacheFile(key);
		if (file != null && file.exists()) {
			// decodeFile gives null for a file it cannot decode, which callers see the same as a
			// miss.
			return BitmapFactory.decodeFile(file.getPath());
		}
		return null;
	}

	/** 文件不存在时以PNG写入 */
	public void addBitmapToDiskCache(String key, Bitmap bitmap) {
		File file = getCacheFile(key);
		// An existing file is never overwritten, so the first bitmap stored for a key stays on
		// disk.
		if (file == null || file.exists()) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "写入磁盘缓存错误 - " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must run before any disk read or write, because until then getCacheFile returns null. The
	 * directory is created if it is missing.
	 */
	public void initDiskCache() {
		File dir = mParams.mDiskCacheDir;
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mDiskCacheDir = dir;
	}

	/** 每个文件写入时已关闭，无需刷新 */
	public void flush() {
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	public void clearFastCache() {
		mFastCache.clear();
	}

	public void clearDiskCache() {
		// Deletes through the params directory, so this works even after close.
		KGFileUtil.deleteFile(mParams.mDiskCacheDir);
	}

	public void close() {
		mDiskCacheDir = null;
	}

	/**
	 * 缓存参数
	 */
	public static class ImageCacheParams {
		private File mDiskCacheDir;
		private int mMemCacheSize = 1024 * 1024 * 4;// 默认4M

		public ImageCacheParams(File diskCacheDir) {
			mDiskCacheDir = diskCacheDir;
		}

		/** 按应用可用内存的比例设定内存缓存大小 */
		public void setMemCacheSizePercent(Context context, float percent) {
			// getMemoryClass is the per-app heap limit in megabytes. For example, percent 0.25
			// with a 64 MB class gives round(0.25*64*1024*1024) = 16,777,216 bytes. Call this
			// before constructing the ImageCache, since the constructor reads the size only once.
			int memClass = ((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			mMemCacheSize = Math.round(percent * memClass * 1024 * 1024);
		}
	}
}
