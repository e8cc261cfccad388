/*
 * Stands for PullToRefreshLayout of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), an
 * outside library no registry serves. A small replacement written from the app's callers: a vertical
 * drag on a pullable child that is scrolled to its top, past a threshold, starts a refresh and calls
 * the listener; a progress bar at the top shows while refreshing. The app calls
 * setPullToRefreshAttacher(null) to free the layout, so that method is public here, and
 * setRefreshing/setRefreshComplete do nothing once the layout is freed.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Wraps the pullable views and turns a pull from their top into a refresh.
 */
public class PullToRefreshLayout extends FrameLayout {

	/** How far (in dp) a pull must go to start a refresh. */
	public static final int PULL_DISTANCE_DP = 80;

	private Attacher attacher;
	private boolean refreshing;

	/** The pullable view under the current gesture, or null when no pull is tracked. */
	private View pulledView;
	private float startY;
	private boolean pulling;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	/**
	 * Sets what the layout works with; null frees it: the progress bar goes, the listener and the
	 * pullable views are dropped and the refreshing state ends.
	 */
	public void setPullToRefreshAttacher(Attacher attacher) {
		if (this.attacher != null) {
			removeView(this.attacher.header);
		}
		this.attacher = attacher;
		refreshing = false;
		pulledView = null;
		if (attacher != null) {
			attacher.header = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			attacher.header.setIndeterminate(true);
			attacher.header.setVisibility(GONE);
			addView(attacher.header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
	}

	/** Shows or hides the refreshing state; does nothing without an attacher. */
	public void setRefreshing(boolean refreshing) {
		if (attacher != null) {
			this.refreshing = refreshing;
			attacher.header.setVisibility(refreshing ? VISIBLE : GONE);
		}
	}

	/** Ends the refreshing state; does nothing without an attacher. */
	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return pulling || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return trackPull(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Follows one gesture. It starts on a pullable view at its top, becomes a pull once it moves
	 * down by the touch slop, and starts the refresh at PULL_DISTANCE_DP.
	 *
	 * @return true while the gesture is followed
	 */
	private boolean trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pulling = false;
				startY = ev.getY();
				pulledView = canPull() ? findPullable((int) ev.getX(), (int) ev.getY()) : null;
				return pulledView != null;
			case MotionEvent.ACTION_MOVE:
				if (pulledView == null) {
					return false;
				}
				float dy = ev.getY() - startY;
				if (dy > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					pulling = true;
				}
				if (dy >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density && canPull()) {
					View pulled = pulledView;
					pulledView = null;
					setRefreshing(true);
					attacher.listener.onRefreshStarted(pulled);
				}
				return true;
			default:
				boolean followed = pulledView != null || pulling;
				pulledView = null;
				pulling = false;
				return followed;
		}
	}

	private boolean canPull() {
		return attacher != null && attacher.listener != null && isEnabled() && !refreshing;
	}

	/** The shown pullable view under the point (layout coordinates) that is scrolled to its top. */
	private View findPullable(int x, int y) {
		if (attacher.pullableIds == null) {
			return null;
		}
		Rect rect = new Rect();
		for (int id : attacher.pullableIds) {
			View view = findViewById(id);
			if (view != null && view != this && view.isShown()) {
				view.getDrawingRect(rect);
				offsetDescendantRectToMyCoords(view, rect);
				if (rect.contains(x, y) && !view.canScrollVertically(-1)) {
					return view;
				}
			}
		}
		return null;
	}

	/** What setup hands to the layout: the listener, the pullable view ids and the progress bar. */
	public static class Attacher {
		final int[] pullableIds;
		final OnRefreshListener listener;
		ProgressBar header;

		Attacher(int[] pullableIds, OnRefreshListener listener) {
			this.pullableIds = pullableIds;
			this.listener = listener;
		}
	}
}
