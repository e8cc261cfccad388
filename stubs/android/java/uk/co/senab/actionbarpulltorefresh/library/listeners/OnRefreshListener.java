/*
 * Stands for OnRefreshListener of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), an
 * outside library no registry serves. Written from the app's callers.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user pulls a pullable view down far enough to refresh.
 */
public interface OnRefreshListener {
	/** @param view the pullable view that was pulled */
	void onRefreshStarted(View view);
}
