/*
 * Base for parcelable entities. It reads and writes nothing, so each subclass's own Parcel reads
 * and writes define the whole format. getDownload gives null unless a subclass overrides it.
 */
package com.zenderel.iface;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenderel.bean.Download;

/**
 * 实体基类，可放入Bundle（不声明字段，子类字段由DBHelper反射建表）
 */
public abstract class Bean implements Parcelable {

	public Bean() {
	}

	/** 基类无内容可读，子类接着读取自己的字段 */
	protected Bean(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** 基类无内容可写，子类先调用再写自己的字段 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * 对应的下载资源，子件重写
	 */
	public Download getDownload() {
		return null;
	}
}
