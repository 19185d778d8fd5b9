/*
 * Single-method callback passing an int index together with an Android View.
 */
package com.zenderel.iface;

import android.view.View;

/**
 * 下面Tab栏点击监听
 */
public interface OnTabClickListener {
	void onTabClick(int index, View v);
}
