/*
 * Shows a single image in a full-size ImageView, loading it through an ImageFetcher. Normally
 * setFetcher supplies the fetcher, application and path before display, and it also stores the
 * path in the arguments. When the system recreates the page, setFetcher has not run, so
 * onCreateView takes the fetcher from the application and the path from those arguments. Paths
 * with a directory part are paired with the matching ZipFile from the application's zip list
 * before loading. Both view destruction and fragment destruction recycle the image.
 */
package com.zenderel.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.zenderel.app.KGApplication;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.health.R;

import org.apache.tools.zip.ZipFile;

public class ImageViewFragment extends Fragment {

	private ImageFetcher mFetcher;
	private String mPath;
	private ImageView mImage;
	private static final String TAG = ImageViewFragment.class.getName();
	private KGApplication mApp;
	private OnLongClickListener mLongClickListener;
	private OnClickListener mClickListener;

	public void setFetcher(KGApplication app, ImageFetcher fetcher, String path) {
		this.mFetcher = fetcher;
		this.mPath = path;
		this.mApp = app;
		Bundle args = new Bundle();
		args.putString("path", path);// 系统重建页面时由此取回路径
		setArguments(args);
	}
	
	/**
	 * Listeners are applied only in onCreateView, so they must be set before the view is created.
	 */
	public void setClickListener(OnClickListener listener) {
		this.mClickListener = listener;
	}
	
	public void setLongClickListener(OnLongClickListener listener) {
		this.mLongClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.imageview, container, false);
		mImage = (ImageView) v.findViewById(R.id.image_data);
		mImage.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mImage.setOnClickListener(mClickListener);
		mImage.setOnLongClickListener(mLongClickListener);
		if (mPath == null) {// 系统重建的页面未经setFetcher
			mApp = (KGApplication) getActivity().getApplication();
			mFetcher = mApp.getFetcher();
			mPath = getArguments().getString("path");
		}
		ZipFile zipFile = null;
		// For "a/b/c.png" the key looked up is "a/b"; a path without a slash loads with a null
		// zipFile.
		if (mPath.contains("/")) {
			zipFile = mApp.getZipList().get(
					mPath.substring(0, mPath.lastIndexOf("/")));
		}

		mFetcher.loadImage(new Object[] { mPath, zipFile }, mImage);
		Log.i(TAG, mPath);
		return v;
	}

	private void recycle() {
		if (mImage != null) {
			// Only the drawing-cache bitmap is recycled here; the displayed image is then detached
			// by setting a null bitmap.
			Bitmap bitmap = mImage.getDrawingCache();
			if (bitmap != null) {
				bitmap.recycle();
			}
			mImage.setImageBitmap(null);
		}
		Log.i(TAG, "回收");
	}

	@Override
	public void onDestroyView() {
		recycle();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		recycle();
		super.onDestroy();
	}
}
