/*
 * Backs a grid of recommended products. setList swaps in the backing list, and getView binds one
 * item per row: the name goes into a TextView and the image is requested from the shared
 * ImageFetcher using the item's url. Rows are reused through a ViewHolder kept in the view's tag,
 * and positions double as item ids.
 */
package com.zenderel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenderel.bean.Recomand;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.health.R;

import java.util.ArrayList;

/**
 * 推荐产品列表
 */
public class RecomandAdapter extends BaseAdapter {
	private static final String TAG = "RecomandAdapter";

	private LayoutInflater mInflater;
	private ImageFetcher mFetcher;
	private ArrayList<Recomand> mList = new ArrayList<Recomand>();

	public RecomandAdapter(ImageFetcher fetcher, Context c) {
		mFetcher = fetcher;
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * A null list is ignored, so the adapter keeps its previous list, which is empty at first. The
	 * given list is kept as is. This method does not notify the view, so the caller must call
	 * notifyDataSetChanged to redraw.
	 */
	public void setList(ArrayList<Recomand> list) {
		if (list != null) {
			mList = list;
		}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// convertView is null only when there is no recycled row. The row is then inflated once
		// and its child views are cached in the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item, parent, false);
			vh = new ViewHolder();
			vh.image = (ImageView) convertView.findViewById(R.id.rImage);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		Recomand r = mList.get(position);
		vh.name.setText(r.name);
		// 网络图片
		mFetcher.loadImage(new Object[] { r.url, null }, vh.image);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name;
	}
}
