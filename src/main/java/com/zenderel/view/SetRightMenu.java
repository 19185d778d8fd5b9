/*
 * A popup whose content is the kgset_view layout, sized by the caller. getOption finds a menu item
 * in that content by id, so the caller can attach listeners to it.
 */
package com.zenderel.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zenderel.health.R;

/**
 * 右上角设置菜单
 * @ClassName SetRightMenu
 */
public class SetRightMenu extends PopupWindow {

	private static final String TAG = SetRightMenu.class.getName();

	public SetRightMenu(Context context, int width, int height) {
		super(LayoutInflater.from(context).inflate(R.layout.kgset_view, null), width, height);
		//有背景点外部才能关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** 取菜单选项 */
	public View getOption(int id) {
		return getContentView().findViewById(id);
	}
}
