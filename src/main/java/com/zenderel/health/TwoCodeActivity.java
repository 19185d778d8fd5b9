/*
 * Shows the code layout and closes itself either from the back label or from the hardware back
 * key, both through the inherited finishActivity.
 */
package com.zenderel.health;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 二维码
 */
public class TwoCodeActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = TwoCodeActivity.class.getName();
	private TextView mBack;// 返回键

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code);
		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key still reaches super.onKeyDown after finishActivity, so the default back
		// handling runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
