package com.selretec.travelloadv3.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter whose rows open and close. Each row is built from a row layout with a title
 * container, a content container and optionally a second content container. The contents are
 * hidden until the row is expanded; a tap on the title (or only on its action view, if one is set)
 * expands or collapses the row with a height animation. The expanded rows are kept by item, so
 * they stay expanded over notifyDataSetChanged. A row whose expanding is not enabled leaves its taps
 * to the list. The row view carries the tag of its title view.
 *
 * @param <T> the type of the items
 */
public abstract class ExpandableListItemAdapter<T> extends BaseAdapter {

	private static final long DURATION = 250;

	private final Context context;
	private final int rowLayoutResId;
	private final int titleParentResId;
	private final int contentParentResId;
	private int secondContentParentResId;
	private int actionViewResId;
	private int limit;
	private final List<T> items = new ArrayList<T>();
	/**
	 * Oldest first.
	 */
	private final List<T> expandedItems = new ArrayList<T>();
	private AbsListView absListView;

	private final View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startAnimation(v);
		}
	};

	/**
	 * The views of a row; kept in the row under the title container's id.
	 */
	private static class RowHolder {
		int position = -1;
		ViewGroup row;
		ViewGroup title;
		ViewGroup content;
		ViewGroup content2;
		ValueAnimator animator;
	}

	public ExpandableListItemAdapter(Context context, int rowLayoutResId, int titleParentResId, int contentParentResId) {
		this.context = context;
		this.rowLayoutResId = rowLayoutResId;
		this.titleParentResId = titleParentResId;
		this.contentParentResId = contentParentResId;
	}

	public ExpandableListItemAdapter(Context context, int rowLayoutResId, int titleParentResId, int contentParentResId, List<T> items) {
		this(context, rowLayoutResId, titleParentResId, contentParentResId);
		this.items.addAll(items);
	}

	/**
	 * Sets the container of a second content, opened and closed with the first.
	 */
	public void setSecondContentView(int secondContentParentResId) {
		this.secondContentParentResId = secondContentParentResId;
	}

	/**
	 * Only taps on this view of the title open and close the row; 0 for the whole title.
	 */
	public void setActionViewResId(int actionViewResId) {
		this.actionViewResId = actionViewResId;
	}

	/**
	 * At most this many rows are open; opening one more closes the one opened first. 0 for no
	 * limit.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setAbsListView(AbsListView absListView) {
		this.absListView = absListView;
	}

	public void addAll(Collection<? extends T> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isExpanded(int position) {
		return position >= 0 && position < items.size() && expandedItems.contains(items.get(position));
	}

	public abstract View getTitleView(int position, View convertView, ViewGroup parent);

	public abstract View getContentView(int position, View convertView, ViewGroup parent);

	/**
	 * @return the view for the second content container, or null for none
	 */
	public View getContentView2(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public boolean isExpandingEnabled(int position) {
		return true;
	}

	/**
	 * Called before a row opens or closes.
	 *
	 * @return false to leave the row as it is
	 */
	public boolean onAnimationStart(int position, Long itemId, ViewGroup rowView, ViewGroup titleView, ViewGroup contentView,
			ViewGroup secondContentView) {
		return true;
	}

	/**
	 * Called when a row has opened or closed.
	 */
	public void onAnimationEnd(int position, Long itemId, ViewGroup rowView, ViewGroup titleView, ViewGroup contentView,
			ViewGroup secondContentView) {
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = convertView == null ? null : (RowHolder) convertView.getTag(titleParentResId);
		if (holder == null) {
			holder = new RowHolder();
			holder.row = (ViewGroup) LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
			holder.title = (ViewGroup) holder.row.findViewById(titleParentResId);
			holder.content = (ViewGroup) holder.row.findViewById(contentParentResId);
			if (secondContentParentResId != 0) {
				holder.content2 = (ViewGroup) holder.row.findViewById(secondContentParentResId);
			}
			holder.row.setTag(titleParentResId, holder);
		}
		// a row bound again to its own position keeps its running animation
		if (holder.position != position) {
			ValueAnimator running = holder.animator;
			holder.animator = null;
			if (running != null) {
				running.cancel();
			}
		}
		holder.position = position;

		// the contents and their state first: the title may start an animation
		fill(holder.content, getContentView(position, childOf(holder.content), holder.content));
		if (holder.content2 != null) {
			fill(holder.content2, getContentView2(position, childOf(holder.content2), holder.content2));
		}
		if (holder.animator == null) {
			boolean expanded = isExpanded(position);
			for (ViewGroup content : contents(holder)) {
				content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				content.setVisibility(expanded ? View.VISIBLE : View.GONE);
			}
		}

		View title = getTitleView(position, childOf(holder.title), holder.title);
		fill(holder.title, title);
		holder.row.setTag(title.getTag());

		View action = actionViewResId != 0 ? holder.title.findViewById(actionViewResId) : holder.title;
		if (action != null) {
			if (isExpandingEnabled(position)) {
				action.setOnClickListener(toggleListener);
			} else {
				action.setOnClickListener(null);
				action.setClickable(false);
			}
		}
		return holder.row;
	}

	private static View childOf(ViewGroup parent) {
		return parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
	}

	private static void fill(ViewGroup parent, View child) {
		if (child != childOf(parent)) {
			parent.removeAllViews();
			if (child != null) {
				parent.addView(child);
			}
		}
	}

	private static List<ViewGroup> contents(RowHolder holder) {
		List<ViewGroup> contents = new ArrayList<ViewGroup>();
		contents.add(holder.content);
		if (holder.content2 != null) {
			contents.add(holder.content2);
		}
		return contents;
	}

	/**
	 * Opens or closes the row that holds the view, as a tap on its title does.
	 */
	public void startAnimation(View viewInRow) {
		for (View v = viewInRow; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getTag(titleParentResId) instanceof RowHolder) {
				toggle((RowHolder) v.getTag(titleParentResId));
				return;
			}
		}
	}

	private void toggle(RowHolder holder) {
		int position = holder.position;
		if (position < 0 || position >= items.size() || !isExpandingEnabled(position)
				|| !onAnimationStart(position, getItemId(position), holder.row, holder.title, holder.content, holder.content2)) {
			return;
		}
		T item = items.get(position);
		if (expandedItems.remove(item)) {
			animate(holder, false);
			return;
		}
		while (limit > 0 && expandedItems.size() >= limit) {
			RowHolder open = visibleRow(expandedItems.remove(0));
			if (open != null) {
				animate(open, false);
			}
		}
		expandedItems.add(item);
		animate(holder, true);
	}

	private RowHolder visibleRow(T item) {
		if (absListView != null) {
			for (int i = 0; i < absListView.getChildCount(); i++) {
				Object tag = absListView.getChildAt(i).getTag(titleParentResId);
				if (tag instanceof RowHolder) {
					int position = ((RowHolder) tag).position;
					if (position >= 0 && position < items.size() && items.get(position) == item) {
						return (RowHolder) tag;
					}
				}
			}
		}
		return null;
	}

	private void animate(final RowHolder holder, final boolean expand) {
		ValueAnimator running = holder.animator;
		holder.animator = null;
		if (running != null) {
			running.cancel();
		}
		final List<ViewGroup> contents = contents(holder);
		final int[] from = new int[contents.size()];
		final int[] to = new int[contents.size()];
		// a row in its first layout has no width yet: then the list's width counts
		int rowWidth = holder.row.getWidth() > 0 ? holder.row.getWidth() : absListView != null ? absListView.getWidth() : 0;
		int width = rowWidth > 0 ? View.MeasureSpec.makeMeasureSpec(rowWidth, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < contents.size(); i++) {
			ViewGroup content = contents.get(i);
			if (expand) {
				content.setVisibility(View.VISIBLE);
				content.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				to[i] = content.getMeasuredHeight();
			} else {
				from[i] = content.getHeight();
			}
			content.getLayoutParams().height = from[i];
			content.requestLayout();
		}
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				for (int i = 0; i < contents.size(); i++) {
					contents.get(i).getLayoutParams().height = (int) (from[i] + (to[i] - from[i]) * fraction);
					contents.get(i).requestLayout();
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// a cancelled animation leaves the row to its new binding
				if (holder.animator != animator) {
					return;
				}
				holder.animator = null;
				for (ViewGroup content : contents) {
					content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					content.setVisibility(expand ? View.VISIBLE : View.GONE);
				}
				int position = holder.position;
				ExpandableListItemAdapter.this.onAnimationEnd(position, getItemId(position), holder.row, holder.title, holder.content,
						holder.content2);
			}
		});
		holder.animator = animator;
		animator.start();
	}
}
