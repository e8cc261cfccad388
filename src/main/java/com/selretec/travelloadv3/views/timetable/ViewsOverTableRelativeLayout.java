package com.selretec.travelloadv3.views.timetable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a TableLayout grid as its first child and lays further views over it. Their places are
 * given in cells: x counts columns, y counts rows, and the fractions are parts of a cell. The
 * pixel places are taken from the measured rows and cells, which may differ in height.
 */
public class ViewsOverTableRelativeLayout extends RelativeLayout {

	/**
	 * A view and its place over the grid, in cells.
	 */
	public static class ViewLocation {
		public View view;
		final float x;
		final float y;
		final float width;
		final float height;

		public ViewLocation(View view, float x, float y, float width, float height) {
			this.view = view;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The views over the grid, in the order added.
	 */
	public List<ViewLocation> viewsToDraw = new ArrayList<ViewLocation>();

	private boolean ignoreLayoutRequest;

	public ViewsOverTableRelativeLayout(Context context) {
		super(context);
	}

	public void addView(ViewLocation location) {
		viewsToDraw.add(location);
		addView(location.view, new LayoutParams(0, 0));
	}

	public void addView(View view, float x, float y, float width, float height) {
		addView(new ViewLocation(view, x, y, width, height));
	}

	/**
	 * Removes the views over the grid and keeps the grid.
	 */
	public void removeSubViews() {
		for (ViewLocation location : viewsToDraw) {
			removeView(location.view);
		}
		viewsToDraw.clear();
	}

	/**
	 * Skips the next layout request, e.g. while only a neighbour changes its width.
	 */
	public void setIgnoreLayoutRequest(boolean ignore) {
		ignoreLayoutRequest = ignore;
	}

	@Override
	public void requestLayout() {
		if (ignoreLayoutRequest) {
			ignoreLayoutRequest = false;
			return;
		}
		super.requestLayout();
	}

	/**
	 * Scales the drawn grid and views to a new cell width and total height without a new layout.
	 */
	public void scaleDrawingCache(int cellWidth, int totalHeight) {
		TableRow row = firstRow();
		if (row == null || row.getChildCount() == 0 || getHeight() == 0) {
			return;
		}
		setPivotX(0);
		setPivotY(0);
		setScaleX(cellWidth / (float) columnWidth(row.getChildAt(0)));
		setScaleY(totalHeight / (float) getHeight());
	}

	private TableLayout grid() {
		return getChildCount() > 0 && getChildAt(0) instanceof TableLayout ? (TableLayout) getChildAt(0) : null;
	}

	private TableRow firstRow() {
		TableLayout grid = grid();
		return grid != null && grid.getChildCount() > 0 ? (TableRow) grid.getChildAt(0) : null;
	}

	private static int columnWidth(View cell) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
		return cell.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	}

	/**
	 * @return the pixel offset of x columns from the grid's left edge
	 */
	private int toPixelX(TableRow row, float x) {
		int px = 0;
		int column = 0;
		int width = 0;
		while (column < row.getChildCount()) {
			width = columnWidth(row.getChildAt(column));
			if (column + 1 > x) {
				break;
			}
			px += width;
			column++;
		}
		return Math.round(px + (x - column) * width);
	}

	/**
	 * @return the pixel offset of y rows from the grid's top edge
	 */
	private int toPixelY(TableLayout grid, float y) {
		int px = grid.getPaddingTop();
		int row = 0;
		int height = 0;
		while (row < grid.getChildCount()) {
			height = grid.getChildAt(row).getMeasuredHeight();
			if (row + 1 > y) {
				break;
			}
			px += height;
			row++;
		}
		return Math.round(px + (y - row) * height);
	}

	/**
	 * @return left, top, right and bottom of a view over the grid, in pixels
	 */
	private int[] bounds(ViewLocation l) {
		TableLayout grid = grid();
		TableRow row = firstRow();
		if (row == null) {
			return new int[4];
		}
		int left = grid.getPaddingLeft();
		return new int[] { left + toPixelX(row, l.x), toPixelY(grid, l.y), left + toPixelX(row, l.x + l.width),
				toPixelY(grid, l.y + l.height) };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (ViewLocation l : viewsToDraw) {
			int[] b = bounds(l);
			l.view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, b[2] - b[0]), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, b[3] - b[1]), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (ViewLocation location : viewsToDraw) {
			int[] bounds = bounds(location);
			location.view.layout(bounds[0], bounds[1], bounds[0] + location.view.getMeasuredWidth(),
					bounds[1] + location.view.getMeasuredHeight());
		}
	}
}
