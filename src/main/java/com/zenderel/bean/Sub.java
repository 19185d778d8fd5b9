/*
 * A Parcelable entry with a name and a link that can also describe itself as a Download. It uses
 * the same pattern of matching writes and reads after the Bean state, rebuilt through CREATOR,
 * with name-based equality.
 */
package com.zenderel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenderel.iface.Bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Sub extends Bean {
	public String subName,parentName,updatetime,sublink;
	public int message,isUpdate;
	public int threeDType,isGai,isBlack,isCycle;

	
	@Override
	public Download getDownload() {
		// The download's id is simply this object's hashCode().
		Download down = new Download();
		down.id = hashCode();
		down.name = subName + ".dat";
		try {
			// URLEncoder uses form encoding, so spaces become '+'. For example, subName "red cap"
			// becomes "red+cap.dat", and the replace below turns it back into "red cap.dat"
			// appended to sublink. A literal '+' in the name becomes %2B and is kept, but any '+'
			// in sublink is also replaced.
			down.url = sublink +  URLEncoder.encode(down.name,"UTF-8");
			if(down.url.contains("+"))
				down.url = down.url.replace('+', ' ');
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support; if encoding failed, url would
			// stay unset and the Download is still returned.
			e.printStackTrace();
		}
		return down;
		}


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The writes must stay in step, in order and type, with the reads in Sub(Parcel); threeDType
    // sits between parentName and updatetime in both.
    super.writeToParcel(dest,flags);
    dest.writeString(this.subName);
    dest.writeString(this.parentName);
    dest.writeInt(this.threeDType);
    dest.writeString(this.updatetime);
    dest.writeString(this.sublink);
    dest.writeInt(this.isGai);
    dest.writeInt(this.isBlack);
    dest.writeInt(this.isCycle);
    dest.writeInt(this.message);
  }

  public Sub() {
  }

  private Sub(Parcel in) {
    super(in);
    this.subName = in.readString();
    this.parentName = in.readString();
    this.threeDType=in.readInt();
    this.updatetime = in.readString();
    this.sublink = in.readString();
    this.isGai = in.readInt();
    this.isBlack = in.readInt();
    this.isCycle = in.readInt();
    this.message = in.readInt();
  }

  public static final Parcelable.Creator<Sub> CREATOR = new Parcelable.Creator<Sub>() {
    public Sub createFromParcel(Parcel source) {
      return new Sub(source);
    }
    public Sub[] newArray(int size) {
      return new Sub[size];
    }
  };


	@Override
	public boolean equals(Object o) {
		if (super.equals(o)) {
			return true;
		} else {
			// When Bean's equals returns false, the argument is cast to Sub and the two subName
			// values are compared, so the argument must be a Sub with a non-null subName.
			return ((Sub)o).subName.equals(subName);
		}
	}
}
