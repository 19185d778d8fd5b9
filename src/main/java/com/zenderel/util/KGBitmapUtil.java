/*
 * Decodes bitmaps stored inside the resource zip packages that KGApplication keeps open. The
 * Activity overload looks up the package by folder name in getZipList and reads the frame
 * 3D/<name> under that folder through the ZipFile overload. That overload returns null when the
 * zip or the entry is missing or when decoding fails.
 */
package com.zenderel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenderel.app.KGApplication;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 从资源包读取位图
 */
public final class KGBitmapUtil {
	private static final String TAG = "KGBitmapUtil";

	/**
	 * 读取zip包中 name/path 的位图
	 */
	public static Bitmap getBitmap(ZipFile zip, String name, String path) {
		if (zip == null) {
			return null;
		}
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			// Entries are looked up as name/path. For example, name NAME with path 3D/N1_01.jpg
			// gives NAME/3D/N1_01.jpg.
			ZipEntry entry = zip.getEntry(name + "/" + path);
			if (entry != null) {
				in = zip.getInputStream(entry);
				bitmap = BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			Log.e(TAG, "读取位图错误 - " + e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "读取位图错误 - " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * 读取3D帧
	 * @param mkdir 文件夹，如 "NAME/"
	 * @param name 帧文件名，如 "N1_01.jpg"
	 */
	public static Bitmap getBitmap(Activity activity, String mkdir, String name) {
		// Strips one trailing slash, so NAME/ becomes NAME. The result is used both as the map key
		// and as the entry prefix.
		String subName = mkdir.endsWith("/") ? mkdir.substring(0, mkdir.length() - 1) : mkdir;
		ZipFile zip = ((KGApplication) activity.getApplication()).getZipList().get(subName);
		return getBitmap(zip, subName, "3D/" + name);
	}
}
