package com.lorlalix.handymen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The registration pager. Its pages slide up and down instead of sideways. The pages are moved
 * only by code (setCurrentItem after each step's checks), so a swipe does not change the page.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		super(context);
		init();
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	// Touches go to the page's own views; swiping never skips a step
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	private class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {
			// Undo the sideways offset of the page and move it by the same fraction vertically
			view.setTranslationX(view.getWidth() * -position);
			view.setTranslationY(view.getHeight() * position);
		}
	}
}
