/*
 * Lists downloads, each row with a name, a progress bar, a size text and a start button that
 * reports the row's Download to the OnDownloadClick callback. Rows reuse their views through
 * ViewHolder. Each Download's state picks the button look and the text shown.
 */
package com.zenderel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenderel.bean.Download;
import com.zenderel.health.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Download> mList = new ArrayList<>();
	public OnDownloadClick mClick;
	
	public DownloadAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
	}
	
	public interface OnDownloadClick {
		public void onDownloadClick(Download d);
	}
	
	public void setOnDownloadClick(OnDownloadClick click) {
		this.mClick = click;
	}

	/**
	 * Keeps the caller's list object itself; null keeps the current list.
	 */
	public void setList(ArrayList<Download> list) {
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
		return mList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download_item, parent, false);
			vh = new ViewHolder();
			vh.btn = (Button) convertView.findViewById(R.id.download_start);
			vh.name = (TextView) convertView.findViewById(R.id.download_name);
			vh.pb = (ProgressBar) convertView.findViewById(R.id.download_pb);
			vh.length = (TextView) convertView.findViewById(R.id.download_text);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Guards against a position past the list; the reused view then comes back with its old
		// contents.
		if (position < mList.size()) {
			final Download d = mList.get(position);
			// Rebound on every call so a reused row reports the Download now at this position;
			// clicks are ignored while no callback is set.
			vh.btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mClick != null) 
						mClick.onDownloadClick(d);
				}
			});
			vh.name.setText(d.name);
			vh.pb.setMax(d.size);
			vh.pb.setProgress(d.length);
			vh.btn.setSelected(d.state == 1 || d.state == 3);
			vh.btn.setClickable(d.state != 4);
			switch (d.state) {
			case 0:
			case 1:
			case 2:
			case 5:
				// Bytes to megabytes; cutting at indexOf('.') + 2 keeps one decimal without
				// rounding, so 1572864 of 10485760 bytes shows "1.5/10.0M".
				String length = BigDecimal.valueOf((double)d.length / 1024 / 1024).toPlainString();// 不用科学计数法
				String size = BigDecimal.valueOf((double)d.size / 1024 / 1024).toPlainString();
				vh.length.setText(length.subSequence(0, length.indexOf('.') + 2) + "/" + size.subSequence(0, size.indexOf('.') + 2) + "M");
				break;
			case 3:
				vh.length.setText("等待中");
				break;
			case 4:
				vh.length.setText("解压中");
				break;
			// Any other state leaves the text as the reused row last had it.
			default:
				break;
			}
		}
		return convertView;
	}
	
	class ViewHolder {
		Button btn;
		TextView name;
		ProgressBar pb;
		TextView length;
	}
}
