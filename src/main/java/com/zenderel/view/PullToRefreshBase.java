/*
 * A vertical LinearLayout that places a scrolling view between a header and a footer, which a pull
 * down at the top or a pull up at the bottom reveals. onInterceptTouchEvent takes over the gesture
 * once startDrag sees a mostly vertical move past the touch slop. onTouchEvent then calls pull on
 * each move, and on release either starts refreshing or resets. mState runs from reset through
 * pull and release to refreshing, and returns to reset only through onRefreshComplete or a short
 * release. Subclasses supply the view and the two edge checks.
 */
package com.zenderel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderel.health.R;

/**
 * 下拉刷新、上拉加载的基类：头部、可刷新的控件、底部纵向排列
 * @ClassName PullToRefreshBase
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final String TAG = PullToRefreshBase.class.getName();
	private static final int STATE_RESET = 0;//初始
	private static final int STATE_PULL = 1;//拉动中，未过界
	private static final int STATE_RELEASE = 2;//已过界，松开即刷新
	private static final int STATE_REFRESHING = 3;//刷新中
	private static final int MODE_DOWN = 1;//顶部下拉
	private static final int MODE_UP = 2;//底部上拉
	/**
	 * Converted to pixels in the constructor. For example, 60 dp at density 2.0 gives a mThreshold
	 * of 120 px.
	 */
	private static final int THRESHOLD_DP = 60;//过界距离

	private T mRefreshableView;
	private View mHeader, mFooter;
	/**
	 * The base top and bottom padding that reset and refreshing restore on both views. It is read
	 * from the header, which has the same layout as the footer.
	 */
	private int mPadding;//头部原有的内边距
	private String mPullLabel, mReleaseLabel, mRefreshingLabel;
	private OnRefreshListener mListener;
	private int mState = STATE_RESET;
	/**
	 * Set by startDrag and kept after the drag ends. It is 0 before the first drag, and showLabel,
	 * pull and refreshing treat every value other than MODE_DOWN as the footer.
	 */
	private int mMode;
	private boolean mDragging;
	private float mDownX, mDownY;
	private int mTouchSlop, mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		// The footer is inflated from the header layout, so both have the image, progress and text
		// views that reset, refreshing and showLabel look up by id.
		mFooter = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mPadding = mHeader.getPaddingTop();
		// Runs from this constructor before any subclass field initializers, so
		// createRefreshableView must not rely on the subclass's own fields.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Height 0 with weight 1 gives the wrapped view all the space left by the header and
		// footer.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		reset();
	}

	/** 创建可刷新的控件 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 是否已到顶部，可下拉 */
	protected abstract boolean isReadyForPullDown();

	/** 是否已到底部，可上拉 */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setPullLabel(String label) {
		mPullLabel = label;
		if (mState == STATE_PULL)
			showLabel(label);
	}

	public void setReleaseLabel(String label) {
		mReleaseLabel = label;
		if (mState == STATE_RELEASE)
			showLabel(label);
	}

	public void setRefreshingLabel(String label) {
		mRefreshingLabel = label;
		if (mState == STATE_REFRESHING)
			showLabel(label);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** 刷新或加载完成，收起头部和底部 */
	public void onRefreshComplete() {
		reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && startDrag(ev))
				pull(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returns true only once a drag has started. From then on the children stop receiving this
		// gesture and onTouchEvent gets the rest.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// Claims the gesture only when no refresh is running and an edge is reached. Returning
			// false here means the rest of this gesture is not sent to this method.
			return mState != STATE_REFRESHING && (isReadyForPullDown() || isReadyForPullUp());
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev))
				pull(ev.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mDragging)
				return false;
			mDragging = false;
			// Only an UP in the release state starts a refresh. A CANCEL, or an UP below the
			// threshold, springs back through reset.
			if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP)
				refreshing();
			else
				reset();
			return true;
		}
		return false;
	}

	/** 在顶部下拉或在底部上拉超过滑动阈值时开始拉动 */
	private boolean startDrag(MotionEvent ev) {
		if (mState == STATE_REFRESHING)
			return false;
		float dy = ev.getY() - mDownY;
		// Vertical travel must exceed both the slop and the horizontal travel. With a slop of 16,
		// dy 30 and dx 10 start a drag, but dy 30 and dx 40 does not.
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mDownX))
			return false;
		// The direction must match a ready edge. When both edges are ready, as with an empty list,
		// the sign of dy decides.
		if (dy > 0 && isReadyForPullDown())
			mMode = MODE_DOWN;
		else if (dy < 0 && isReadyForPullUp())
			mMode = MODE_UP;
		else
			return false;
		mDragging = true;
		return true;
	}

	/** 拉动中，按距离显示头部或底部 */
	private void pull(float y) {
		// Distance is measured from the down point in the pull direction and clamped at 0, so
		// moving back past the start leaves the view at its base padding.
		int d = (int) (mMode == MODE_DOWN ? y - mDownY : mDownY - y);
		if (d < 0)
			d = 0;
		View v = mMode == MODE_DOWN ? mHeader : mFooter;
		v.setVisibility(View.VISIBLE);
		if (mMode == MODE_DOWN)
			v.setPadding(v.getPaddingLeft(), mPadding + d / 2, v.getPaddingRight(), mPadding);
		else
			v.setPadding(v.getPaddingLeft(), mPadding, v.getPaddingRight(), mPadding + d / 2);
		mState = d > mThreshold ? STATE_RELEASE : STATE_PULL;
		showLabel(mState == STATE_RELEASE ? mReleaseLabel : mPullLabel);
	}

	/** 松开后进入刷新状态并回调 */
	private void refreshing() {
		// Until onRefreshComplete is called, the state stays refreshing, and startDrag and the
		// down handler refuse new drags.
		mState = STATE_REFRESHING;
		View v = mMode == MODE_DOWN ? mHeader : mFooter;
		v.setPadding(v.getPaddingLeft(), mPadding, v.getPaddingRight(), mPadding);
		// The arrow image is swapped for the progress view while refreshing; reset swaps them
		// back.
		v.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		v.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		showLabel(mRefreshingLabel);
		if (mListener != null) {
			if (mMode == MODE_DOWN)
				mListener.onRefresh();
			else
				mListener.onLoad();
		}
	}

	/** 回到初始状态 */
	private void reset() {
		// Shared by the constructor and onRefreshComplete. It hides both views, restores their
		// padding and shows the arrow again.
		mState = STATE_RESET;
		mDragging = false;
		View[] views = { mHeader, mFooter };
		for (View v : views) {
			v.setVisibility(View.GONE);
			v.setPadding(v.getPaddingLeft(), mPadding, v.getPaddingRight(), mPadding);
			v.findViewById(R.id.pull_to_refresh_image).setVisibility(View.VISIBLE);
			v.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
		}
	}

	private void showLabel(String label) {
		// The label goes to the view that mMode selects, so it follows the last pull direction.
		View v = mMode == MODE_DOWN ? mHeader : mFooter;
		((TextView) v.findViewById(R.id.pull_to_refresh_text)).setText(label);
	}

	/** 下拉刷新、上拉加载的回调 */
	public static interface OnRefreshListener {
		void onRefresh();

		void onLoad();
	}
}
