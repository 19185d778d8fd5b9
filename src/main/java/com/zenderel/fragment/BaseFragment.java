/*
 * Captures the KGApplication when the fragment is created and passes itself to the application's
 * setCurReq on every resume; onReceive is an empty default that subclasses can override to handle
 * callbacks.
 */
package com.zenderel.fragment;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenderel.app.KGApplication;
import com.zenderel.iface.ThreadCallBack;

public class BaseFragment extends Fragment implements ThreadCallBack{
	private static final String TAG = BaseFragment.class.getName();
	private KGApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application application = getActivity().getApplication();
		// app stays null when the application is of another type.
		if (application instanceof KGApplication) {
			app = (KGApplication) application;
		}
		Log.i(TAG, "Create Fragment");
	}

	public KGApplication getApp() {
		return app;
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().setCurReq(this);
	}

	@Override
	public void onReceive(int msg,int code, Object obj) {
		
	}

}
