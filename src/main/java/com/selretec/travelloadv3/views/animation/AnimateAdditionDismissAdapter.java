package com.selretec.travelloadv3.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Wraps an adapter and animates rows in and out: dismissed rows shrink to nothing before the
 * callback removes their items, added rows grow from nothing after their items were inserted.
 * Everything else is the wrapped adapter's.
 *
 * @param <T> the type of the wrapped adapter's items
 */
public class AnimateAdditionDismissAdapter<T> extends BaseAdapter {

	private static final long DURATION = 250;

	/**
	 * Told when an animation has ended.
	 */
	public interface OnAddRemoveCallback {
		/**
		 * Remove the items at the positions, given in descending order.
		 */
		void onDismiss(AbsListView listView, int[] positions);

		/**
		 * The rows at the positions have grown in.
		 */
		void onAddition(AbsListView listView, int[] positions);
	}

	private final BaseAdapter decorated;
	private final OnAddRemoveCallback callback;
	private AbsListView listView;

	public AnimateAdditionDismissAdapter(BaseAdapter decorated, OnAddRemoveCallback callback) {
		this.decorated = decorated;
		this.callback = callback;
		decorated.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				AnimateAdditionDismissAdapter.super.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				AnimateAdditionDismissAdapter.super.notifyDataSetInvalidated();
			}
		});
	}

	public void setAbsListView(AbsListView listView) {
		this.listView = listView;
	}

	/**
	 * Shrinks the visible rows at the positions, then lets the callback remove them.
	 */
	public void animateDismiss(Collection<Integer> positions) {
		final int[] sorted = sortedDescending(positions);
		final List<View> views = visibleRows(sorted);
		if (views.isEmpty()) {
			callback.onDismiss(listView, sorted);
			return;
		}
		final int[] heights = new int[views.size()];
		for (int i = 0; i < views.size(); i++) {
			heights[i] = views.get(i).getHeight();
		}
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				for (int i = 0; i < views.size(); i++) {
					setHeight(views.get(i), (int) (heights[i] * fraction), fraction);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// recycled rows must come back in full size
				for (View view : views) {
					setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				}
				callback.onDismiss(listView, sorted);
			}
		});
		animator.start();
	}

	/**
	 * Shows the items already inserted at the positions, growing their rows from nothing.
	 */
	public void animateAddition(Collection<Integer> positions) {
		final int[] sorted = sortedDescending(positions);
		notifyDataSetChanged();
		if (listView == null || listView.getWindowToken() == null || !listView.isShown()) {
			callback.onAddition(listView, sorted);
			return;
		}
		// the new rows exist after the next layout
		listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				listView.getViewTreeObserver().removeOnPreDrawListener(this);
				growIn(visibleRows(sorted), sorted);
				return true;
			}
		});
	}

	private void growIn(final List<View> views, final int[] positions) {
		if (views.isEmpty()) {
			callback.onAddition(listView, positions);
			return;
		}
		final int[] heights = new int[views.size()];
		for (int i = 0; i < views.size(); i++) {
			heights[i] = views.get(i).getHeight();
			setHeight(views.get(i), 1, 0f);
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				for (int i = 0; i < views.size(); i++) {
					setHeight(views.get(i), Math.max(1, (int) (heights[i] * fraction)), fraction);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				for (View view : views) {
					setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				}
				callback.onAddition(listView, positions);
			}
		});
		animator.start();
	}

	private static void setHeight(View view, int height, float alpha) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			view.setLayoutParams(lp);
		}
		view.setAlpha(alpha);
	}

	private static int[] sortedDescending(Collection<Integer> positions) {
		List<Integer> list = new ArrayList<Integer>(positions);
		Collections.sort(list, Collections.reverseOrder());
		int[] sorted = new int[list.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = list.get(i);
		}
		return sorted;
	}

	private List<View> visibleRows(int[] positions) {
		List<View> views = new ArrayList<View>();
		if (listView != null) {
			for (int position : positions) {
				View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (position >= 0 && view != null) {
					views.add(view);
				}
			}
		}
		return views;
	}

	@Override
	public void notifyDataSetChanged() {
		// reaches this adapter's observers through the observer on the wrapped adapter
		decorated.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return decorated.getCount();
	}

	@Override
	public Object getItem(int position) {
		return decorated.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return decorated.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return decorated.getView(position, convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		return decorated.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return decorated.areAllItemsEnabled();
	}

	@Override
	public int getViewTypeCount() {
		return decorated.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return decorated.getItemViewType(position);
	}
}
