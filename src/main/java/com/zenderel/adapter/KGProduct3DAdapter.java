/*
 * Shows Sub items, each as a main image (gai2) and, for subs whose isGai is 1, an extra image
 * (gai1). isSelect marks selected positions, isVisible decides whether the extra images show, and
 * the isGai flag picks between gai.png and wugai.png. setList, setDouble and setButton change this
 * state, and getView reads it when rows are drawn. Clicks go to OnSubClick with the Sub and its
 * position.
 */
package com.zenderel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Sub;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.health.R;

import java.util.ArrayList;
import java.util.List;

public class KGProduct3DAdapter extends BaseAdapter {

	private List<Sub> mList = new ArrayList<>();
	private LayoutInflater mInflater;
	/**
	 * One flag per position; null until setList runs, so setDouble, setButton and getView need
	 * setList first.
	 */
	private boolean[] isSelect;
	private boolean isGai = false;
	private Context mContext;
	private KGApplication mApp;
	private ImageFetcher mFetcher;
	private OnSubClick mClick;
	private boolean isVisible;
	
	public KGProduct3DAdapter(Context context) {
		this.mContext = context;
		this.mApp = (KGApplication) mContext.getApplicationContext();
		mInflater = LayoutInflater.from(mContext);
		mFetcher = mApp.getFetcher();
	}

	public interface OnSubClick {
		void onSubClick(Sub sub, int position);
		
		void onSubGai(Sub sub, int position, boolean isGai);
	}
	
	public void setOnSubClick(OnSubClick c) {
		this.mClick = c;
	}
	
	public void setList(List<Sub> list) {
		if (list != null)
			mList = list;
		// Each call resets the selection to the first item only; an empty list leaves nothing
		// selected.
		isSelect = new boolean[mList.size()];
		if (isSelect.length > 0)
			isSelect[0] = true;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Sub sub = mList.get(position);
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kgproduct_3d_item, null);
			vh = new ViewHolder();
			vh.gai1 = (ImageView) convertView.findViewById(R.id.kgproduct_gai1);
			vh.gai2 = (ImageView) convertView.findViewById(R.id.kgproduct_gai2);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// 每次重新设置监听，复用的视图才回报当前的项
		vh.gai1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mClick != null)
					mClick.onSubGai(sub, position, isGai);
			}
		});
		vh.gai2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mClick != null)
					mClick.onSubClick(sub, position);
			}
		});
		
		vh.gai2.setSelected(isSelect[position]);
		
		if (sub.isGai == 1 && isVisible) {
			vh.gai1.setVisibility(View.VISIBLE);
			Object[] data;
			if (isGai) {
				data = new Object[] { sub.subName + "/gai.png", mApp.getZipList().get(sub.subName) };
			} else {
				data = new Object[] { sub.subName + "/wugai.png", mApp.getZipList().get(sub.subName) };
			}
			mFetcher.loadImage(data, vh.gai1);
		} else {
			vh.gai1.setVisibility(View.GONE);
		}
		// The main image follows the position, not the Sub: position 0 loads parentName/set1.png.
		mFetcher.loadImage(new Object[] { sub.parentName + "/set" + (position + 1) + ".png", mApp.getZipList().get(sub.parentName) }, vh.gai2);
		return convertView;
	}
	
	public void recycle(int f, int l) {
	}

	public boolean isGai() {
		return this.isGai;
	}
	
	public boolean isVisible() {
		return this.isVisible;
	}
	
	/**
	 * Clears every selection, shows or hides the extra images, reselects position only when
	 * hiding, and flips isGai on each call. For example, from isGai false, setDouble(true, 2)
	 * leaves nothing selected and the extra images showing gai.png.
	 */
	public void setDouble(boolean visible, int position) {
		for (int i = 0; i < isSelect.length; i++) {
			isSelect[i] = false;
		}
		isVisible = visible;
		if (!isVisible)
			isSelect[position] = true;
		isGai = !isGai;
	}
	
	/**
	 * Selects just this position and returns to the default state, with the extra images hidden
	 * and isGai false; position must lie inside the list.
	 */
	public void setButton(int position) {
		for (int i = 0; i < isSelect.length; i++) {
			isSelect[i] = false;
		}
		isSelect[position] = true;
		isVisible = false;
		isGai = false;
	}

	public void setIsGai(boolean isGai) {
		this.isGai = isGai;
	}

	class ViewHolder {
		ImageView gai1, gai2;
	}
}
