package com.lorlalix.handymen.refreshableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lorlalix.handymen.refreshablehelper.RefreshableHelper;

/**
 * A ListView that refreshes when it is pulled down from its top. The helper's header view sits in
 * a list header whose height follows the pull (half the finger's travel). Below the normal height
 * the state stays normal (33), then it is pulling (34) and from the arrived height on it is
 * arrived (35). Letting go when arrived holds the header at the refreshing height and reports
 * refreshing (36), where the screen loads its data; onCompleteRefresh closes the header again.
 */
public class RefreshableListView extends ListView {

	public static final int STATE_REFRESH_NORMAL = 33;
	public static final int STATE_REFRESH_NOT_ARRIVED = 34;
	public static final int STATE_REFRESH_ARRIVED = 35;
	public static final int STATE_REFRESHING = 36;

	private RefreshableHelper refreshableHelper;
	private View refreshHeaderView;
	private FrameLayout headerHolder;
	private int headerHeight = 0;

	private int originRefreshHeight;
	private int refreshNormalHeight;
	private int refreshingHeight;
	private int refreshArrivedStateHeight;
	private int refreshState = STATE_REFRESH_NORMAL;

	private float startY = -1;
	private boolean pulling = false;

	public RefreshableListView(Context context) {
		super(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRefreshableHelper(RefreshableHelper refreshableHelper) {
		this.refreshableHelper = refreshableHelper;
		refreshHeaderView = refreshableHelper.onInitRefreshHeaderView();
		if (refreshHeaderView == null) {
			return;
		}

		// The holder is as tall as the pull; the header view keeps its own height at its bottom
		headerHolder = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				setMeasuredDimension(getMeasuredWidth(), headerHeight);
			}
		};
		headerHolder.addView(refreshHeaderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		addHeaderView(headerHolder, null, false);

		// The header's own height, measured at the screen's width
		refreshHeaderView.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		originRefreshHeight = refreshHeaderView.getMeasuredHeight();

		if (refreshableHelper.onInitRefreshHeight(originRefreshHeight)) {
			refreshNormalHeight = 0;
			refreshingHeight = originRefreshHeight;
			refreshArrivedStateHeight = originRefreshHeight;
		}
	}

	public int getOriginRefreshHeight() {
		return originRefreshHeight;
	}

	// Below this height a pull stays in the normal state
	public void setRefreshNormalHeight(int refreshNormalHeight) {
		this.refreshNormalHeight = refreshNormalHeight;
	}

	// The height the header keeps while refreshing
	public void setRefreshingHeight(int refreshingHeight) {
		this.refreshingHeight = refreshingHeight;
	}

	// From this height on, letting go starts a refresh
	public void setRefreshArrivedStateHeight(int refreshArrivedStateHeight) {
		this.refreshArrivedStateHeight = refreshArrivedStateHeight;
	}

	public void onCompleteRefresh() {
		if (headerHolder == null) {
			return;
		}
		setHeaderHeight(0);
		changeState(STATE_REFRESH_NORMAL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerHolder == null || refreshState == STATE_REFRESHING) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0) {
				// The list may reach its top during this touch
				if (isAtTop()) {
					startY = ev.getY();
				}
				break;
			}
			int height = (int) ((ev.getY() - startY) / 2);
			if (height > 0 || pulling) {
				if (!pulling) {
					// The list itself stops following this touch
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				setHeaderHeight(Math.max(height, 0));
				if (headerHeight >= refreshArrivedStateHeight) {
					changeState(STATE_REFRESH_ARRIVED);
				} else if (headerHeight >= refreshNormalHeight) {
					changeState(STATE_REFRESH_NOT_ARRIVED);
				} else {
					changeState(STATE_REFRESH_NORMAL);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (pulling) {
				pulling = false;
				if (refreshState == STATE_REFRESH_ARRIVED) {
					setHeaderHeight(refreshingHeight);
					changeState(STATE_REFRESHING);
				} else {
					setHeaderHeight(0);
					changeState(STATE_REFRESH_NORMAL);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void setHeaderHeight(int height) {
		if (height != headerHeight) {
			headerHeight = height;
			headerHolder.requestLayout();
		}
	}

	private void changeState(int state) {
		if (state != refreshState) {
			refreshState = state;
			refreshableHelper.onRefreshStateChanged(refreshHeaderView, state);
		}
	}
}
