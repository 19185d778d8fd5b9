/*
 * Single-method callback that hands its implementer one int index value.
 */
package com.zenderel.iface;

/**
 * 切换Tab监听
 */
public interface OnTabChangeListener {
	void onTabChange(int index);
}
