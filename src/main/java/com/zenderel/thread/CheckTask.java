/*
 * Prepares local storage and the image cache, syncs the product catalogue from the server into the
 * database when a network is present, and then works out which product archives can be opened from
 * disk and which must be downloaded. Results go into the application's shared bundle: the parent
 * list, one list per parent name, the download list, and the network and download flags. The
 * opened archives are handed to the application as a map from sub name to ZipFile. The handler
 * gets an empty message once everything is stored, so readers of the bundle should wait for that
 * message.
 */
package com.zenderel.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Download;
import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.cache.ImageCache;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.db.DBHelper;
import com.zenderel.health.R;
import com.zenderel.iface.Bean;
import com.zenderel.util.KGFileUtil;
import com.zenderel.util.KGHttpConnection;
import com.zenderel.util.KGJsonUtil;
import com.zenderel.util.KGNetUtil;
import com.zenderel.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.tools.zip.ZipFile;

/**
 * 检查数据更新，并加载数据
 * @module CheckTask.java
 */
public class CheckTask extends AsyncTask<Void, Void, Bundle>
{
	private static final String TAG = CheckTask.class.getName();
	/**
	 * 上下文对象
	 */
	private Context mContext;
	private KGApplication app;
	private Handler mHandler;
	
	/**
	 * The context's application must be a KGApplication, because the cast here would otherwise
	 * throw ClassCastException.
	 */
	public CheckTask(Context context, Handler handler)
	{
		this.mContext = context;
		this.mHandler = handler;
		app = (KGApplication)context.getApplicationContext();
	}
	
	@Override
	protected Bundle doInBackground(Void... param)
	{
		// 创建文件
		KGFileUtil.createFolder(KGFileUtil.ROOT_PATH);
		KGFileUtil.createFolder(KGFileUtil.PRODUCT_PATH);
		
		//解压缓存
		ZipUtil zipUtils = new ZipUtil();        
		zipUtils.setBufSize(2048);
		
		File cache = new File(KGFileUtil.CACHE);
		KGFileUtil.deleteFile(cache);
		
		// The bundled cache.zip is copied out and unpacked when the cache folder is missing or
		// holds fewer than 11 entries.
		if (!cache.exists() || cache.list().length < 11) {
			KGFileUtil.writeFile("cache.zip", KGFileUtil.ROOT_PATH+"cache.zip", mContext);
			
			zipUtils.unZip(KGFileUtil.ROOT_PATH+"cache.zip", KGFileUtil.ROOT_PATH);
			
		}
		// 离线图片管理初始化
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				new File(KGFileUtil.CACHE));
		// A quarter of the memory the helper measures from the context is reserved for the
		// in-memory image cache.
		cacheParams.setMemCacheSizePercent(mContext, 0.25f);
		
		ImageFetcher imageFetcher = new ImageFetcher(mContext);
		imageFetcher.setImageCache(new ImageCache(cacheParams));
		imageFetcher.initCache();
		
		// Stored on the application so later screens reuse this one fetcher and its cache.
		app.setFetcher(imageFetcher);
		
		//获取主数据库
		DBHelper db = app.getDB();
		
		boolean isHaveNet = false;
		//检测网络，获取网络状况
		int netType = KGNetUtil.checkNet(mContext);
		Log.i(TAG, "网络 - "+netType);
		// A value of -1 means no connection: the server sync and size probes are skipped, and
		// archives are opened only from what is already on disk.
		if(-1 != netType){
			isHaveNet = true;
			Cursor cursor = db.getReadableDatabase().rawQuery(
					mContext.getString(R.string.sql_check_data), null);
			int parent_count = 0;
			// parent_count is the first column of the check query's first row; if the query
			// returns no row, the whole server sync is skipped.
			if(cursor.moveToFirst()){
				parent_count = cursor.getInt(0);
				cursor.close();
				//请求网络
				KGHttpConnection connection = new KGHttpConnection();
				// Asks the server for the first 15 products, starting at offset 0.
				String strJson = connection.getData("http://products.example/index.php/App/Product/index", new String[][]{
						new String[]{"totalNum", "0"}, new String[]{"getNum", "15"   }, new String[]{"from", "android"}
				});
				if(null != strJson){
					JSONObject json = JSONObject.fromObject(strJson);
					int type = json.getInt("type");
					String info = json.getString("info");
					Log.i(TAG, "type - " + type + " info - " + info);
					// Only a response whose type is 200 changes the database; any other type is
					// just logged.
					if(200==type){
						//获取产品数据
						JSONArray array = json.getJSONArray("data");
						db.getWritableDatabase().beginTransaction();
						//全部更新
						if(parent_count < 1){
							db.delete(null, null, Parent.class.getSimpleName());
							db.delete(null, null, Sub.class.getSimpleName());
							
							for(int i=0; i<array.size(); i++) {
								JSONObject parent_json = array.getJSONObject(i);
								
								Parent parent = KGJsonUtil.getParent(parent_json);
								
								boolean add = db.add(parent, Parent.class);
								Log.i(TAG, "添加套装 - " + add + " name - " + parent.name + " isBalck - " + parent.isBlack + " isUpdate - " + parent.isUpdate);
								
								String subListValue = parent_json.getString("subList");
								
								// Sub items are parsed only when subList holds a JSON array, that
								// is, a non-empty string starting with '['.
								if(subListValue !=null && !subListValue.equals("") && subListValue.charAt(0)=='[')
								{
									JSONArray sub_array =parent_json.getJSONArray("subList");
									for(int j=0; j<sub_array.size(); j++) {
										Sub sub = KGJsonUtil.getSub(sub_array.getJSONObject(j));
										
										add = db.add(sub, Sub.class);
										Log.i(TAG, "添加子件 - " + add + " subName - " + sub.subName + " isBalck - " + sub.isBlack + " isUpdate - " + sub.isUpdate);
									}
								}
							}
						}else{
							//局部更新
							ArrayList<Parent>parentList = new ArrayList<Parent>();
							ArrayList<Sub>subList = new ArrayList<Sub>();
							for(int i=0; i<array.size(); i++) {
								JSONObject parent_json = array.getJSONObject(i);
								
								Parent parent = KGJsonUtil.getParent(parent_json);
								//套装列表
								parentList.add(parent);
								
								String subListValue = parent_json.getString("subList");
								
								if(subListValue !=null && !subListValue.equals("") && subListValue.charAt(0)=='[')
								{
									JSONArray sub_array =parent_json.getJSONArray("subList");
									for(int j=0; j<sub_array.size(); j++) {
										Sub sub = KGJsonUtil.getSub(sub_array.getJSONObject(j));
										//子件列表
										subList.add(sub);
									}
								}
							}
							
							// Each parent already stored keeps its row and gets the server's
							// updatetime; a new name is inserted as it came.
							for(int i =0;i<parentList.size();i++){
								Parent parent = parentList.get(i);
								Parent p = db.query(mContext.getResources().getString(R.string.sql_query_parent_by_name, 
										parent.name),parent);
								//原来就有此产品
								if(null !=p){
									// For example, stored "t1" against server "t2" sets isUpdate
									// to 1, which later forces a fresh download of that archive.
									if(!p.updatetime.equals(parent.updatetime)){
										p.isUpdate = 1;
									}
									p.updatetime = parent.updatetime;
									// Name and id are passed as the columns that identify the row
									// to update.
									boolean update = db.update(p, new String[]{"name","id"}, "Parent");
									Log.i(TAG, "修改套装 - " + update + " "+ p.updatetime + " - " + p.name);
								}
								//没有该产品，添加
								else{
									boolean add = db.add(parent,Parent.class);
									Log.i(TAG, "添加新产品 - " + parent.name+" - " + add);
								}
							}
							//保存子列表
							for(int i =0;i<subList.size();i++){
								Sub sub = subList.get(i);
								// Subs are looked up by both sub name and parent name, so the same
								// sub name under two parents stays as two rows.
								Sub s = db.query(mContext.getResources().getString(R.string.sql_query_sub_by_name, 
										sub.subName,sub.parentName),sub);
								//原来就有此产品
								if(null !=s){
									if(!s.updatetime.equals(sub.updatetime)){
										s.isUpdate = 1;
									}
									s.updatetime = sub.updatetime;
									boolean update = db.update(s, new String[]{"parentName","subName"}, "Sub");
									Log.i(TAG, "修改子件 - " + update + " "+ s.updatetime + " - " + s.subName);
								}
								//没有该产品，添加
								else{
									boolean add = db.add(sub,Sub.class);
									Log.i(TAG, "添加新产品子件 - " + sub.subName+" - " + add);
								}
							}
						}
						// Marks the merged inserts and updates as committed together.
						db.getReadableDatabase().setTransactionSuccessful();
						db.getReadableDatabase().endTransaction();
					}
				}
			}
		}
		//主列表
		ArrayList<Bean> main_list = db.query(mContext.getResources().getString(R.string.sql_query_parent), Parent.class);
		
		for(int i=0;i<main_list.size();i++){
			Parent p = (Parent)main_list.get(i);
			Log.i(TAG, "主列表: name- " + p.name+" isUpdate- " + p.isUpdate+" isBlack- " + p.isBlack);
		}
		app.getBundle().putParcelableArrayList("main_list", main_list);
		
		//保存子列表
		ArrayList<Sub> subList = new ArrayList<Sub>();
		
		// For every parent a Sub is built that copies the parent's own fields, so the parent's
		// archive is downloaded and opened alongside its children.
		ArrayList<Bean> temp = db.query(mContext.getResources().getString(R.string.sql_query_parent), Parent.class);
		for(int i=0;i<temp.size();i++){
			Parent p = (Parent)temp.get(i);
			Sub sub = new Sub();
			sub.isGai = p.isGai;
			sub.isUpdate = p.isUpdate;
			sub.parentName = p.name;
			sub.sublink = p.selfLink;
			sub.subName = p.name;
			sub.threeDType = p.threeDType;
			sub.updatetime = p.updatetime;
			sub.isBlack = p.isBlack;
			sub.isCycle = p.isCycle;
			sub.message = p.message;
			
			//将子商品列表加入bundle
			ArrayList<Bean> list = db.query(mContext.getString(R.string.sql_query_sub_by_parentname, sub.parentName), Sub.class);
			// The parent's pseudo-sub goes to index 0, so it comes first in the list stored under
			// the parent's name.
			list.add(0,sub);
			app.getBundle().putParcelableArrayList(sub.parentName, list);
			//子列表
			for(int j=0;j<list.size();j++){
				// Duplicates are dropped with contains, which relies on Sub's equality, so a sub
				// listed under several parents is handled once.
				if(!subList.contains(list.get(j))){
					subList.add((Sub)list.get(j));
				}
			}
		}
		
		HashMap<String, ZipFile>zipList = new HashMap<String, ZipFile>();
		
		ArrayList<Download> download = new ArrayList<Download>();
		HttpURLConnection conn = null;
		int downloadType = 0;
		for(int i =0;i<subList.size();i++){
			Sub sub = subList.get(i);
			//本地文件地址
			File zip = new File(KGFileUtil.PRODUCT_PATH + sub.subName + ".dat");
			// The resolved path must stay under PRODUCT_PATH; a name such as "../x" resolves
			// outside that folder and is skipped.
			if (!isInsideFolder(new File(KGFileUtil.PRODUCT_PATH), zip)) {
				Log.e(TAG, "无效的文件名 - " + sub.subName);
				continue;
			}
			Log.i(TAG, "下载列表: parentName- " + sub.parentName+" subName- " + sub.subName+" isUpdate- " + sub.isUpdate+" isBlack- " + sub.isBlack);
			Download d = sub.getDownload();
			//执行请求
			if(isHaveNet)
			{
				// The request only reads the server's Content-Length; on any error d.size keeps
				// the value getDownload gave it.
				try {
					conn =  (HttpURLConnection) new URL(d.url).openConnection();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						//获取文件大小                         
						d.size = conn.getContentLength();
						Log.i(TAG, d.name + " - " + d.size);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if(conn!=null){
						conn.disconnect();
					}
				}
			}
			// length records how many bytes are already on disk, which is where a resumed download
			// would continue from.
			d.length = (int)zip.length();
			//有网络。文件存在、文件无更新、文件长度相等不再下载，直接解压
			if(isHaveNet && zip.exists() && zip.length()==d.size && sub.isUpdate==0){
				try {
					Log.d(TAG, KGFileUtil.PRODUCT_PATH + sub.subName + ".dat");
					zipList.put(sub.subName, new ZipFile(KGFileUtil.PRODUCT_PATH + sub.subName + ".dat", "UTF-8"));
				} catch (IOException e) {
					d.length = 0;
					download.add(d);
					downloadType = 1;
					e.printStackTrace();
					Log.e(TAG, "加载压缩文件错误 - " + e.toString());
				}
			}
			//无网络，文件存在
			else if(!isHaveNet && zip.exists()){
				try {
					Log.d(TAG, KGFileUtil.PRODUCT_PATH + sub.subName + ".dat");
					zipList.put(sub.subName, new ZipFile(KGFileUtil.PRODUCT_PATH + sub.subName + ".dat", "UTF-8"));
				} catch (IOException e) {
					d.length = 0;
					download.add(d);
					downloadType = 1;
					e.printStackTrace();
					Log.e(TAG, "加载压缩文件错误 - " + e.toString());
				}
			}
			//文件不存在或更新（文件存在却没有下载记录时是完整的旧包，不能续传）
			else{
				// The download restarts from byte 0 when the item was updated, when the local file
				// is larger than the server copy, or when a file exists with no download record;
				// quotes in the name are doubled for the SQL literal, so "a'b" becomes "a''b".
				if(sub.isUpdate==1||d.size<zip.length()||(zip.exists()&&null==db.query(
						mContext.getString(R.string.sql_query_download_by_name, d.name.replace("'", "''")), d))){
					d.length = 0;
                }else{
                	// Otherwise the partial file is resumed, and downloadType 1 flags that the
                	// queue contains work to continue.
                	downloadType = 1;
                }
				download.add(d);
			}
		}
		// All entries are written to the shared bundle before the message below is sent.
		app.setZipList(zipList);
		//需要下载的产品列表
		app.getBundle().putParcelableArrayList("download_list", download);
		app.getBundle().putBoolean("isHaveNet", isHaveNet);
		app.getBundle().putInt("downloadType", downloadType);
		//网络情况
		app.getBundle().putInt("net", netType);
		// Notifies the caller's handler before the task returns, so it is sent from the background
		// thread.
		mHandler.obtainMessage().sendToTarget();
		return app.getBundle();
	}
	
	/**
	 * The separator is appended so that a sibling such as "/product2" does not count as inside
	 * "/product"; any IOException from resolving a path is treated as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
