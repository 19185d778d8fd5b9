/*
 * Static helpers for app storage. SharedPreferences wrappers always open the named file in private
 * mode. Other helpers copy a bundled asset to a path and extract files from a zip into
 * PRODUCT_PATH/<name>/. One reads an "x,y" pair from an extracted config.txt. The rest create a
 * folder, test for existence, or delete recursively. Failures are logged through printStackTrace
 * and mapped to false or default results instead of being thrown.
 */
package com.zenderel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public final class KGFileUtil {
	private static final String TAG = "KGFileUtil";

	/** 工程根目录 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/ZendeRelHealth/";
	/** 3D产品目录 */
	public static final String PRODUCT_PATH = ROOT_PATH + "Product/";
	/** 缓存目录 */
	public static final String CACHE = ROOT_PATH + "cache/";

	/**
	 * 取得SharedPreference的编辑器，准备写入
	 * 
	 * @param fileName
	 *            SharedPreference的文件名
	 * @param context
	 * @return
	 */
	public static SharedPreferences.Editor getEditor(String fileName, Context context) {
		// Changes made through the returned editor are persisted only once the caller calls commit
		// or apply.
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
	}

	/**
	 * 取得SharedPreference
	 * 
	 * @param fileName
	 *            SharedPreference的文件名
	 * @param context
	 * @return
	 */
	public static SharedPreferences getSpf(String fileName, Context context) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * 保存SharedPreferences
	 * 
	 * @param fileName
	 *            SharedPreference的文件名
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * @param context
	 * @return
	 */
	public static boolean saveValue(String fileName, String key, String value, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the returned flag tells whether the value reached disk.
		return editor.commit();
	}

	/**
	 * 移除一个值
	 * 
	 * @param fileName
	 * @param key
	 * @param context
	 * @return
	 */
	public static boolean removeValue(String fileName, String key, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		// Removing a key that is not present still commits and normally returns true.
		return editor.commit();
	}

	/**
	 * 读取全局的XML值
	 * 
	 * @param fileName
	 * @param key
	 * @param defValue 默认值
	 * @return
	 */
	public static String getValue(String fileName, String key, Context context, String defValue) {
		// The default survives any exception. For example, getString throws ClassCastException
		// when the key holds a non-string value, and the catch then returns defValue.
		String value = defValue;
		SharedPreferences srp;
		try {
			srp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			value = srp.getString(key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获取该SharedPreferences下所有的值
	 * 
	 * @param context
	 * @return
	 */
	public static List<String> getAllValue(String fileName, Context context) {
		List<String> list = new ArrayList<String>();
		SharedPreferences srp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Only the values are returned and the keys are dropped. Their order follows the map's
		// iteration order, not the order they were saved in.
		Map<String, String> map = (Map<String, String>) srp.getAll();
		Iterator<String> i = map.keySet().iterator();
		while (i.hasNext()) {
			list.add(map.get(i.next()));
		}
		return list;
	}

	/**
	 * 将文件写入存储卡
	 * 
	 * @param fileName 文件名
	 * @param path 存储位置
	 * @param context
	 */
	public static void writeFile(String fileName, String path, Context context) {
		Log.i(TAG, "Write music file:" + fileName);
		InputStream fis = null;
		FileOutputStream fos = null;
		BufferedOutputStream stream = null;
		try {
			// fileName is a path relative to the APK assets root, and path is the full destination
			// path.
			fis = context.getResources().getAssets().open(fileName);

			File file = new File(path);
			// 覆盖原有内容
			file.createNewFile();
			fos = new FileOutputStream(file);
			stream = new BufferedOutputStream(fos);
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = fis.read(buffer)) != -1) {
				stream.write(buffer, 0, len);
			}
			stream.flush();
			Log.i(TAG, "Write music file is OK");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					// Closing the buffered stream also closes fos, so the second close is a no-op.
					stream.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Extracts the zip entry "<name>/<music>" to PRODUCT_PATH/<name>/<music> only when that file
	 * is absent, creating directories first. For example, name "A" and music "b.mp3" read entry
	 * "A/b.mp3". Returns whether the file exists afterwards, so an already present file gives true
	 * without touching the zip.
	 */
	public static boolean getMusic(ZipFile zip, String name, String music) {
		boolean isOK = false;
		try {
			File m = new File(PRODUCT_PATH + name + "/" + music);
			if (!m.exists()) {// 文件不存在，才进行保存
				File parent = m.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				ZipEntry entry = zip.getEntry(name + "/" + music);
				// With no such entry nothing is written, and the result is false unless the file
				// was already there.
				if (entry != null) {
					byte[] buffer = new byte[1024];

					InputStream inputStream = zip.getInputStream(entry);
					FileOutputStream fileOut = new FileOutputStream(m);
					int read = 0;
					while ((read = inputStream.read(buffer)) > 0) {
						fileOut.write(buffer, 0, read);
					}
					if (fileOut != null) {
						fileOut.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
			// Any exception skips this line, leaving isOK false even if a partial file was
			// written.
			isOK = m.exists();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	/**
	 * Returns the two integers from the first line of config.txt, extracting it from the zip first
	 * if absent. "320,480" gives {320, 480} and "1,2,3" gives {1, 2}. A missing file, empty line,
	 * a line without a comma, or non-numeric text such as " 320,480" leaves {0, 0} through the
	 * catch blocks.
	 */
	public static int[] getXY(ZipFile zip, String name) {
		int[] XY = new int[2];
		BufferedReader br = null;
		try {
			File txt = new File(PRODUCT_PATH + name + "/config.txt");
			if (!txt.exists()) {// 文件不存在，才进行保存
				File parent = txt.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				ZipEntry entry = zip.getEntry(name + "/config.txt");
				if (entry != null) {
					byte[] buffer = new byte[1024];

					InputStream inputStream = zip.getInputStream(entry);
					FileOutputStream fileOut = new FileOutputStream(txt);
					int read = 0;
					while ((read = inputStream.read(buffer)) > 0) {
						fileOut.write(buffer, 0, read);
					}
					if (fileOut != null) {
						fileOut.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
			// If the file was absent and the zip has no entry, this throws FileNotFoundException,
			// which is caught and yields {0, 0}.
			FileReader fr = new FileReader(txt);
			br = new BufferedReader(fr);
			String s = br.readLine();
			if (s != null && !s.equals("") && s.contains(",")) {
				String[] xy = s.split(",");
				// A NumberFormatException here leaves both slots 0, because XY[1] is only set
				// after XY[0] parses.
				XY[0] = Integer.parseInt(xy[0]);
				XY[1] = Integer.parseInt(xy[1]);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return XY;
	}

	/**
	 * 创建文件夹
	 * 
	 * @param path 要创建的路径
	 * @return 如果已存在或生成新的，返回true
	 */
	public static boolean createFolder(String path) {
		// mkdir creates only the last path level, so a path whose parent is missing returns false.
		// Any existing path, including a regular file, returns true.
		boolean isCreateOK = false;
		File file = new File(path);
		if (!file.exists()) {
			Log.i(TAG, "Create Folder:" + path);
			isCreateOK = file.mkdir();
		} else {
			Log.i(TAG, "Folder is exist:" + path);
			isCreateOK = file.exists();
		}
		return isCreateOK;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param path 文件路径
	 * @return true is exist，otherwise not exist。
	 */
	public static boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete fails on a
	 * non-empty directory. listFiles returns null for unreadable directories, which is skipped,
	 * and every delete result is ignored.
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] f = file.listFiles();
			if (f != null) {
				for (int i = 0; i < f.length; i++) {
					deleteFile(f[i]);
				}
			}
		}
		file.delete();// 目录在子项删除后再删除
	}
}
