/*
 * Keeps one process-wide list of open activities so they can be finished together. Activities
 * register with addActivity, and finishActivity removes and finishes one. exit finishes the rest,
 * newest first, and then empties the list.
 */
package com.zenderel.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * 管理已打开的界面，用于统一退出
 */
public class ActivityManager {
	private static final String TAG = ActivityManager.class.getName();
	private static ActivityManager mInstance;
	private ArrayList<Activity> mActivitys = new ArrayList<Activity>();

	private ActivityManager() {
	}

	/**
	 * Creates the single instance lazily; synchronized stops two threads from each creating one on
	 * first use.
	 */
	public static synchronized ActivityManager getActivityManager() {
		if (mInstance == null) {
			mInstance = new ActivityManager();
		}
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivitys.add(activity);
	}

	/** 关闭界面并移除 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			mActivitys.remove(activity);
			activity.finish();
		}
	}

	/** 关闭所有界面 */
	public void exit(Context context) {
		// Walking from the last index finishes the most recently added activity first. The list is
		// cleared after the loop, not inside it, so the indices stay valid.
		for (int i = mActivitys.size() - 1; i >= 0; i--) {
			mActivitys.get(i).finish();
		}
		mActivitys.clear();
	}
}
