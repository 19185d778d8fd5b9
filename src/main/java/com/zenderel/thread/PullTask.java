/*
 * Loads the next page of parent items in the background and appends them to the "main_list" list
 * that the application keeps in its shared Bundle. It asks the server first, using the current
 * list size as the offset, and stores each new parent and its sub items in the database. Sub items
 * are also cached in the Bundle under the parent's name. When offline, or when the server answers
 * with a non-200 type, it takes one parent from the database instead. It then signals the handler
 * so the screen can refresh.
 */
package com.zenderel.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.health.MainActivity;
import com.zenderel.health.R;
import com.zenderel.iface.Bean;
import com.zenderel.util.KGHttpConnection;
import com.zenderel.util.KGJsonUtil;
import com.zenderel.util.KGNetUtil;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PullTask extends AsyncTask<Void, Void, Bundle> {
	private Handler mHandler;
	private Context mContext;
	private KGApplication app;

	public PullTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		app = (KGApplication) context.getApplicationContext();
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		// This list is the shared application list and is changed in place on the background
		// thread, so every add below is seen by other users of the Bundle.
		ArrayList<Bean> main_list = app.getBundle().getParcelableArrayList(
				"main_list");
		// The current count is the paging offset. For example, with 10 items loaded the server
		// call is update(10, 1), and the offline path reads the row at index 10.
		int totalNum = main_list.size();
		KGHttpConnection conn = new KGHttpConnection();
		int netState = KGNetUtil.checkNet(mContext);
		if (netState != -1) {// 有网络
			JSONObject json = conn.update(totalNum, 1);
			if (!json.isNullObject()) {
				int type = json.getInt("type");
				if (type == 200) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.size(); i++) {
						JSONObject parent_json = array.getJSONObject(i);
						Parent parent = KGJsonUtil.getParent(parent_json);

						// Subs are stored and cached only when the parent insert succeeds. The
						// parent is still appended to main_list either way.
						boolean addParent = app.getDB().add(parent, Parent.class);
						if (addParent) {
							ArrayList<Sub> subList = new ArrayList<Sub>();
							// 没有子件时 subList 不是数组
							JSONArray sub_array = parent_json.get("subList") instanceof JSONArray
									? parent_json.getJSONArray("subList") : new JSONArray();
							// All sub inserts run in one transaction, which is marked successful
							// only if the loop finishes without throwing; otherwise endTransaction
							// rolls them back.
							app.getDB().getReadableDatabase().beginTransaction();
							try {
								for (int j = 0; j < sub_array.size(); j++) {
									JSONObject sub_json = sub_array.getJSONObject(j);
									Sub sub = KGJsonUtil.getSub(sub_json);

									boolean addSub = app.getDB().add(sub, Sub.class);

									if (addSub) {
										subList.add(sub);
									}
								}
								app.getDB().getReadableDatabase().setTransactionSuccessful();
							} finally {
								app.getDB().getReadableDatabase().endTransaction();
							}

							// A synthetic Sub copied from the parent's own fields is always
							// appended last. Even a parent with no subList gets a one-element
							// list.
							Sub sub = new Sub();
							sub.isGai = parent.isGai;
							sub.isUpdate = parent.isUpdate;
							sub.parentName = parent.name;
							sub.sublink = parent.selfLink;
							sub.subName = parent.name;
							sub.threeDType = parent.threeDType;
							sub.updatetime = parent.updatetime;
							sub.isBlack = parent.isBlack;
							subList.add(sub);
							app.getBundle().putParcelableArrayList(
									sub.parentName, subList);
						}
						main_list.add(parent);
					}
					mHandler.obtainMessage(MainActivity.TASK_PULL).sendToTarget();
				} else {// 服务器未返回数据时从数据库读取
					ArrayList<Bean> list = app.getDB().query(mContext.getString(R.string.sql_query_parent), Parent.class);
					// This adds at most one parent per pull. If the query returns 15 rows and 10
					// are shown, row 10 (the 11th) is added; with 10 or fewer rows nothing is
					// added.
					if (list.size() > totalNum) {
						main_list.add(list.get(totalNum));
					}
					mHandler.obtainMessage(MainActivity.TASK_PULL).sendToTarget();
				}
			} else {
				// A null JSON response sends a message with the default what value of 0 rather
				// than TASK_PULL.
				mHandler.obtainMessage().sendToTarget();
			}
		} else {
			// 网络断开连接时
			ArrayList<Bean> list = app.getDB().query(mContext.getString(R.string.sql_query_parent), Parent.class);
			if (list.size() > totalNum) {
				main_list.add(list.get(totalNum));
			}
			mHandler.obtainMessage(MainActivity.TASK_PULL).sendToTarget();
		}

		return null;
	}

}
