/*
 * Single-method callback delivering two int values plus an arbitrary Object payload.
 */
package com.zenderel.iface;

/**
 * 线程执行状态返回接口
 */
public interface ThreadCallBack {
	public void onReceive(int msg, int code,Object obj);
}
