/*
 * Stands for ActionBarPullToRefresh of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh),
 * an outside library no registry serves. A small replacement written from the app's callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point: from(activity) gives a SetupWizard that wires a PullToRefreshLayout.
 */
public final class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	/** Collects the settings and applies them in setup. */
	public static final class SetupWizard {
		private ViewGroup viewGroup;
		private int[] pullableIds;
		private OnRefreshListener listener;

		/** The layout is put into this group, and the group's children are moved into the layout. */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			this.viewGroup = viewGroup;
			return this;
		}

		/** Ids of the views (below the layout) that can be pulled. */
		public SetupWizard theseChildrenArePullable(int... viewIds) {
			pullableIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			if (viewGroup != null) {
				insert(layout, viewGroup);
			}
			layout.setPullToRefreshAttacher(new PullToRefreshLayout.Attacher(pullableIds, listener));
		}

		/** Moves the group's children into the layout and the layout into the group. */
		private static void insert(PullToRefreshLayout layout, ViewGroup group) {
			while (group.getChildCount() > 0) {
				View child = group.getChildAt(0);
				group.removeViewAt(0);
				layout.addView(child);
			}
			group.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}
