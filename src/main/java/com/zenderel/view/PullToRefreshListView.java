/*
 * Uses a plain ListView as the pullable content and decides pull readiness from the positions of
 * its child views. A list with no adapter or no items counts as being at both edges, so it can be
 * pulled either way.
 */
package com.zenderel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的列表（不给ListView加头尾，位置即适配器位置）
 * @ClassName PullToRefreshListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private static final String TAG = PullToRefreshListView.class.getName();

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		if (isEmpty(lv))
			return true;
		View first = lv.getChildAt(0);
		// Ready only when position 0 is the first row and its top is not above the top padding,
		// that is, the list is not scrolled even by one pixel.
		return lv.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= lv.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		if (isEmpty(lv))
			return true;
		int last = lv.getLastVisiblePosition();
		//最后一项完整可见
		View v = lv.getChildAt(last - lv.getFirstVisiblePosition());
		// Needs the adapter's last item to be visible and its bottom to sit inside the height
		// minus the bottom padding.
		return last >= lv.getAdapter().getCount() - 1 && v != null && v.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	private boolean isEmpty(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a == null || a.getCount() == 0;
	}
}
