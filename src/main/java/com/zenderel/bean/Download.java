/*
 * A download record whose fields mirror the Download table's columns, passed between components as
 * a Parcelable. writeToParcel and the private Parcel constructor must keep the same field order:
 * id, name, url, size, length, state. Records with the same name are equal, so collections treat
 * them as one package.
 */
package com.zenderel.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 下载资源（字段即Download表的列，不要添加其它字段）
 */
public class Download implements Parcelable {
	public int id;
	public String name, url;
	/** 总大小、已下载长度、状态 */
	public int size, length, state;

	public Download() {
	}

	private Download(Parcel in) {
		id = in.readInt();
		name = in.readString();
		url = in.readString();
		size = in.readInt();
		length = in.readInt();
		state = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeInt(size);
		dest.writeInt(length);
		dest.writeInt(state);
	}

	public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
		public Download createFromParcel(Parcel in) {
			return new Download(in);
		}
		public Download[] newArray(int size) {
			return new Download[size];
		}
	};

	/** 同名即同一资源包 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Download && TextUtils.equals(name, ((Download) o).name);
	}

	@Override
	public int hashCode() {
		// Hashes only name, matching equals. A null name hashes to 0, and two null names are equal
		// through TextUtils.equals.
		return name == null ? 0 : name.hashCode();
	}
}
