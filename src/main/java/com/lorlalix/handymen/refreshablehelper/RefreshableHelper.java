package com.lorlalix.handymen.refreshablehelper;

import android.view.View;

/**
 * What a RefreshableListView asks of the screen that uses it: the pull-to-refresh header, its
 * heights and the reaction to each refresh state.
 */
public interface RefreshableHelper {

	/**
	 * The header view shown above the list while it is pulled or refreshing.
	 */
	View onInitRefreshHeaderView();

	/**
	 * Called once the header has been measured. The helper may set the list's heights here;
	 * returning true makes the list use its defaults instead.
	 */
	boolean onInitRefreshHeight(int originRefreshHeight);

	/**
	 * States: 33 normal, 34 pulled but not far enough, 35 far enough to refresh on release,
	 * 36 refreshing (the screen loads its data and then calls onCompleteRefresh).
	 */
	void onRefreshStateChanged(View refreshView, int refreshState);
}
