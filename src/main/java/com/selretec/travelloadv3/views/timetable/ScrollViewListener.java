package com.selretec.travelloadv3.views.timetable;

import android.widget.FrameLayout;

/**
 * Told when an {@link ObservableScrollView} or {@link ObservableHorizontalScrollView} scrolls.
 */
public interface ScrollViewListener {
	void onScrollChanged(FrameLayout scrollView, int x, int y, int oldx, int oldy);
}
