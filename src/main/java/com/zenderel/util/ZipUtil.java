/*
 * Extracts every entry of a zip file into a destination directory, reading the archive
 * sequentially as a stream. Folders are created as needed, entries that resolve outside the
 * directory are skipped, and I/O errors are logged rather than thrown.
 */
package com.zenderel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具
 */
public class ZipUtil {
	private static final String TAG = "ZipUtil";
	/**
	 * Read buffer size for unZip; set it before calling unZip, since the buffer is allocated once
	 * per call.
	 */
	private int mBufSize = 1024;

	public void setBufSize(int bufSize) {
		mBufSize = bufSize;
	}

	/**
	 * 解压到目录，从文件开头顺序读取
	 * @param zipPath zip文件
	 * @param destDir 目标目录
	 */
	public void unZip(String zipPath, String destDir) {
		ZipInputStream zis = null;
		try {
			File dest = new File(destDir);
			// The trailing separator stops a sibling such as "dest2" from passing the prefix test
			// for "dest".
			String base = dest.getCanonicalPath() + File.separator;
			// 文件名按UTF-8解码
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			byte[] buf = new byte[mBufSize];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				// An entry such as "../x" resolves outside dest and is logged and skipped.
				if (!file.getCanonicalPath().startsWith(base)) {
					Log.e(TAG, "无效的文件名 - " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Entries may arrive without their directory entries, so the parent is created for
				// each file.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the archive.
					while ((len = zis.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "解压错误 - " + e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
