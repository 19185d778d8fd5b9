/*
 * Reuses ViewPager's horizontal paging to page vertically. In vertical mode each touch event's
 * coordinates are swapped and scaled before the base class sees them, then restored. Every layout
 * or scroll moves the child pages with translations so the horizontal strip appears stacked top to
 * bottom.
 */
package com.zenderel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可横向或纵向翻页的ViewPager：纵向时把触摸的x、y对调交给ViewPager，
 * 再把各页平移成上下排列
 * @ClassName DirectionalViewPager
 */
public class DirectionalViewPager extends ViewPager {

	private static final String TAG = DirectionalViewPager.class.getName();
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 0为横向，1为纵向 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
		// Any value other than VERTICAL behaves as horizontal here and in swap and placePages.
		setOverScrollMode(orientation == VERTICAL ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		placePages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!swap(ev))
			return super.onInterceptTouchEvent(ev);
		boolean r = super.onInterceptTouchEvent(ev);
		swap(ev);//还原，未拦截时还要交给子页
		return r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swap(ev))
			return super.onTouchEvent(ev);
		boolean r = super.onTouchEvent(ev);
		swap(ev);
		return r;
	}

	/** 纵向时按宽高比例对调x、y（再调一次即还原） */
	private boolean swap(MotionEvent ev) {
		int w = getWidth(), h = getHeight();
		// A zero size, as before the first layout, would divide by zero below.
		if (mOrientation != VERTICAL || w == 0 || h == 0)
			return false;
		// With w=400 and h=800, touch (100, 600) becomes (300, 200); a second call gives
		// (200*400/800, 300*800/400) = (100, 600), restoring the event.
		ev.setLocation(ev.getY() * w / h, ev.getX() * h / w);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placePages();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		placePages();
	}

	/** 纵向时把横排的各页平移为竖排 */
	private void placePages() {
		int w = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			float dx = 0, dy = 0;
			if (mOrientation == VERTICAL && w > 0) {
				// dx cancels the page's horizontal offset from the current scroll, and dy moves it
				// by the same fraction of the height. With w=400, h=800, scrollX 0 and no padding,
				// a page at left 400 gets dx=-400 and dy=800, so it sits directly below.
				dx = getScrollX() - v.getLeft() + getPaddingLeft();
				dy = -dx * getHeight() / w;
			}
			v.setTranslationX(dx);
			v.setTranslationY(dy);
		}
	}
}
