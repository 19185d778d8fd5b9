/*
 * A Parcelable data holder with public fields. writeToParcel and the private Parcel constructor
 * handle the fields in the same order, each after the Bean superclass state, and CREATOR rebuilds
 * instances through that constructor. Equality also accepts two objects with equal names.
 */
package com.zenderel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenderel.iface.Bean;

public class Parent extends Bean {
	public String name,pGroup,updatetime,selfLink;
	public int message,isUpdate,id,use,design,
	craft,pack,care,specification,certificate,
	isBlack,isSplit,isFanZhuan,isCycle,isGai,
	threeDType;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass state is written first because the Parcel constructor calls super(in)
		// first. A Parcel carries no field names, so the writes here must keep exactly the same
		// order and types as the reads below, or every later value lands in the wrong field.
		super.writeToParcel(dest,flags);
		dest.writeString(name);
		dest.writeString(pGroup);
		dest.writeString(updatetime);
		dest.writeInt(threeDType);
		dest.writeString(selfLink);
		dest.writeInt(id);
		dest.writeInt(isGai);
		dest.writeInt(use);
		dest.writeInt(design);
		dest.writeInt(craft);
		dest.writeInt(pack);
		dest.writeInt(care);
		dest.writeInt(specification);
		dest.writeInt(certificate);
		dest.writeInt(isBlack);
		dest.writeInt(isSplit);
		dest.writeInt(isFanZhuan);
		dest.writeInt(isCycle);
		dest.writeInt(message);
	}

	public Parent() {
		super();
	}

	private Parent(Parcel in) {
		super(in);
		name = in.readString();
		pGroup = in.readString();
		updatetime = in.readString();
		threeDType=in.readInt();
		selfLink = in.readString();
		id = in.readInt();
		isGai = in.readInt();
		use = in.readInt();
		design = in.readInt();
		craft = in.readInt();
		pack = in.readInt();
		care = in.readInt();
		specification = in.readInt();
		certificate = in.readInt();
		isBlack = in.readInt();
		isSplit = in.readInt();
		isFanZhuan = in.readInt();
		isCycle = in.readInt();
		message = in.readInt();
	}

	/**
	 * 实现Parcelable的自动建造类
	 */
	public static final Parcelable.Creator<Parent> CREATOR = new Parcelable.Creator<Parent>() {
		public Parent createFromParcel(Parcel in) {
			return new Parent(in);
		}  
		public Parent[] newArray(int size) {
			return new Parent[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		// When Bean's equals returns false, the argument is cast to Parent and its name compared,
		// so callers must pass a Parent whose name is not null.
		if(super.equals(o)) return true;
		else{
			return ((Parent)o).name.equals(this.name);
		}
	}

}
