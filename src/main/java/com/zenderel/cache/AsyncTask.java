/*
 * Adds nothing to the platform AsyncTask, so subclasses inherit its static THREAD_POOL_EXECUTOR
 * and Status.
 */
package com.zenderel.cache;

/**
 * 应用的异步任务基类，THREAD_POOL_EXECUTOR 即系统的线程池
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	private static final String TAG = "AsyncTask";
}
