/*
 * Supplies ImageWorker's background decoding step for one request. data[0] is either a URL
 * starting with HTTP_PREFIX, fetched over HttpURLConnection, or an entry path inside the ZipFile
 * passed as data[1]. Any caught failure, a missing zip or a missing entry leaves the result null.
 */
package com.zenderel.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context) {
		super(context);
	}

	/**
	 * The main process method, which will be called by ImageWorker in the background thread.
	 *
	 * @param data 0对应URL 1 对应开启的zip包文件
	 * @return The downloaded bitmap
	 */
	@Override
	protected Bitmap processBitmap(Object[] data) {
		Log.d(TAG, "加载新位图  - " + data[0].toString());
		Bitmap bitmap = null;
		if(data[0].toString().startsWith(ImageWorker.HTTP_PREFIX)){
			HttpURLConnection urlConnection = null;
			disableConnectionReuseIfNecessary();
			try {
				Log.d(TAG, "从网络加载位图 - " + data[0].toString());
				// 目录部分保持原样，只对文件名进行URL编码
				String urlStr=data[0].toString().substring(0,data[0].toString().lastIndexOf('/')+1);
				String fileName=data[0].toString().substring(data[0].toString().lastIndexOf('/')+1);
				fileName=URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");// 路径中的空格为%20
				URL url = new URL(urlStr+fileName); 
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream inStream = urlConnection.getInputStream(); 
				// decodeStream returns null when the bytes are not a decodable image.
				bitmap = BitmapFactory.decodeStream(inStream);
			} catch (final OutOfMemoryError e) {
				Log.e(TAG, "加载位图错误 - " + e);
			} catch (final MalformedURLException e) {
				Log.e(TAG, "processBitmap - URL格式错误  -" + e);
			} catch (final IOException e) {
				Log.e(TAG, "processBitmap - 读取网络流错误  -" + e);
			} catch (final NullPointerException e) {
				Log.e(TAG, "processBitmap - 数据流为空  -" + e);
			} finally {
				if (null != urlConnection) {
					// Runs on success and on every caught error.
					urlConnection.disconnect();
				}
			}

		}else{
			try {
				Log.i(TAG, "本地加载图片 - " + data);
				ZipFile zip = (ZipFile)data[1];//data[1] 为对应的ZIP包文件
				// A null zip or an absent entry returns null.
				if(zip!=null ){
					ZipEntry entry = zip.getEntry(data[0].toString());//data[0] 为ZIP文件的相对路径
					if(entry!=null) {
						InputStream in = zip.getInputStream(entry);
						try {
							bitmap  = BitmapFactory.decodeStream(in);
						} finally {
							// Closes the entry stream even if decoding throws.
							in.close();
						}
					}
				}
			}catch (final OutOfMemoryError e) {
				Log.e(TAG, "处理位图 - " + e);
			}   catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return bitmap;
	}

	/**
	 * Workaround for bug pre-Froyo.
	 */
	public static void disableConnectionReuseIfNecessary() {
		// HTTP connection reuse which was buggy pre-froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Turns off keep-alive globally on SDK levels below FROYO; newer levels are left
			// unchanged.
			System.setProperty("http.keepAlive", "false");
		}
	}

}
