/*
 * Reads the screen's display metrics from the given Context once, in the constructor, and derives
 * a grid layout from them: a column count chosen by density band, each column's width and a 4:3
 * height, and pixel sizes multiplied by density. Nothing changes after construction, and the
 * getters only return the stored values.
 */
package com.zenderel.bean;

import android.content.Context;

import com.zenderel.iface.Bean;

/**
 * 设备实体类
 */
public class KGDevice extends Bean {

	private Context mContext;


	/** 屏幕像素密度 */
	private float density;

	/** 实际像素尺寸 */
	private float heightPixels, widthPixels;
	/** 默认的列数量 */
	private int columnCount, columnWidth, columnHeight;
	/** 像素尺寸乘以密度 */
	private int width, height;

	public KGDevice(Context context) {
		mContext = context;
		// 获取屏幕像素密度
		density = mContext.getResources().getDisplayMetrics().density;
		// 获取实际像素尺寸
		heightPixels = mContext.getResources().getDisplayMetrics().heightPixels;
		widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;

		// Higher density gives fewer columns: up to 0.5 gives 5, and each further 0.5 step drops
		// one, down to 1 above 2 up to 2.5; any other value, such as above 2.5, falls back to 2.
		if (density > 0 && density <= 0.5) {
			columnCount = 5;
		} else if (0.5 < density && density <= 1) {
			columnCount = 4;
		} else if (1 < density && density <= 1.5) {
			columnCount = 3;
		} else if (1.5 < density && density <= 2) {
			columnCount = 2;
		} else if (2 < density && density <= 2.5) {
			columnCount = 1;
		} else {// 其他密度
			columnCount = 2;
		}
		columnWidth = (int) (widthPixels / columnCount);
		// columnWidth is an int, so dividing by 4 truncates before multiplying by 3; for example,
		// 1080 pixels over 2 columns gives 540, then 540/4 = 135 and a height of 405.
		columnHeight = (int) (columnWidth / 4 * 3);

		// Adding 0.5f before the int cast rounds a positive product to the nearest whole number,
		// for example 720 × 1.5 = 1080.0 gives 1080.
		width= (int) (widthPixels * density + 0.5f);
		height = (int) (heightPixels * density + 0.5f);
	}

	public float getDensity() {
		return density;
	}

	public float getHeightPixels() {
		return heightPixels;
	}

	public float getWidthPixels() {
		return widthPixels;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	public int getColumnHeight() {
		return columnHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
