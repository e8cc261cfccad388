/*
 * Passes every scroll change on to one listener, after the base class has handled it. Without a
 * listener it scrolls like a plain HorizontalScrollView.
 */
package com.selretec.travelloadv3.views.timetable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll position to a {@link ScrollViewListener}.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	/**
	 * There is at most one listener. Setting another replaces it, and null stops the reports.
	 */
	private ScrollViewListener scrollViewListener;

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base handling runs before the listener hears of the change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
