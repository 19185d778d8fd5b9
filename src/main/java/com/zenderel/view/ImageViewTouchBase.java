/*
 * An ImageView that passes each touch to an optional GestureDetector and counts taps itself. A
 * press close in time and place to the previous tap marks a double, which getDouble reports.
 * setClick lets the owner reset the count. Every touch event is consumed.
 */
package com.zenderel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 3D展示图：触摸交给手势监听，并记录单击、双击
 * @ClassName ImageViewTouchBase
 */
public class ImageViewTouchBase extends ImageView {

	private static final String TAG = ImageViewTouchBase.class.getName();

	private GestureDetector mDetector;
	private int mClick;//点击次数，2为双击
	private long mUpTime = -1;//上次单击抬起的时间
	private float mUpX, mUpY, mDownX, mDownY;
	private boolean mTap;//本次是否为点击（未移动）
	private int mTouchSlop, mDoubleSlop;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mDoubleSlop = vc.getScaledDoubleTapSlop();
	}

	public void setGestureDetector(GestureDetector detector) {
		mDetector = detector;
	}

	/** 本次点击是否为双击的第二击 */
	public boolean getDouble() {
		return mClick == 2;
	}

	public void setClick(int click) {
		mClick = click;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//上次单击后在时限内、在附近按下即为双击，双击后重新计数
			float dx = x - mUpX, dy = y - mUpY;
			// A double needs four things: the last sequence was a first tap (mClick 1), it ended
			// without moving (mUpTime >= 0), this press comes within the double-tap timeout, and
			// it lands within mDoubleSlop. Distances are compared squared to avoid a square root.
			// Because a double leaves mClick at 2, a third quick tap counts as a new first tap.
			if (mClick == 1 && mUpTime >= 0 && event.getEventTime() - mUpTime <= ViewConfiguration.getDoubleTapTimeout()
					&& dx * dx + dy * dy <= mDoubleSlop * mDoubleSlop)
				mClick = 2;
			else
				mClick = 1;
			mDownX = x;
			mDownY = y;
			mTap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)
				mTap = false;
			break;
		case MotionEvent.ACTION_UP:
			// A tap that moved beyond mTouchSlop stores -1, so a drag can never be the first half
			// of a double.
			mUpTime = mTap ? event.getEventTime() : -1;
			mUpX = x;
			mUpY = y;
			break;
		}
		if (mDetector != null)
			mDetector.onTouchEvent(event);
		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}
}
