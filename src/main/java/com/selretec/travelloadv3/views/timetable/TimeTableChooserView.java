/*
 * A timetable grid widget: a fixed header row of numbered flight columns, a left column of hour
 * labels, a left "Cal" column whose width toggles, and a main grid that scrolls both ways and
 * carries overlay views given to initTables. Scrolling either main scroll view drives the header
 * and both left columns through one shared listener, so all parts stay aligned. Every touch is
 * intercepted here and handed, translated, to the main scroll views, while a touch listener
 * forwards near-stationary taps into the calendar and main scroll views and a gesture detector
 * toggles the calendar width or reports taps on overlay views. initTables must run before
 * setRowColor, setCellHeight and the overlay getters, because they read children it creates.
 */
package com.selretec.travelloadv3.views.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.timetable.ViewsOverTableRelativeLayout.ViewLocation;

import java.util.List;

public class TimeTableChooserView extends FrameLayout {

	/**
	 * Passed to TextView.setTextSize(float), so it is in scaled pixels; it is shared by header,
	 * time and VerticalEventView text.
	 */
	private static final float TEXT_SIZE = 10f;
	/**
	 * Instance fields, so they are computed before init() runs in each constructor; cells are laid
	 * out CELL_WIDTH - 2 wide with a 2 px right margin, so the row background shows as grid lines.
	 */
	public final int CELL_WIDTH = (int) dipToPx(46);
	public final int CELL_HEIGHT = (int) dipToPx(35);

	/**
	 * The view displayed
	 */
	private View container;

	/**
	 * Holds the header table; it is only moved by the scroll listener registered in init, never
	 * scrolled directly.
	 */
	private ObservableHorizontalScrollView headerScrollX;

	private ObservableScrollView leftTimeScrollY;
	/**
	 * The calendar column scrolls vertically here and horizontally in leftCalInnerScrollX, whose
	 * layout width LeftCalWidthManager changes.
	 */
	private ObservableScrollView leftCalOuterScrollY;
	private HorizontalScrollView leftCalInnerScrollX;

	/**
	 * The two main scroll views are the ones touch input drives; their listener moves the header
	 * and both left columns.
	 */
	private ObservableScrollView mainOuterScrollY;
	private ObservableHorizontalScrollView mainInnerScrollX;

	/**
	 * When null, taps on overlay views are reported as not handled.
	 */
	private OnClickListener viewsOverTableOnclickListener;

	private ScaleGestureDetector scaleDetector;

	private float scaleFactor = 1.f;

	/**
	 * Pixel height used by scrollToCell to turn a cell count into a distance; clamped in
	 * initTables but only truncated in setCellHeight.
	 */
	int cellHeight = CELL_HEIGHT;

	/**
	 * Hour shown in the first time row; it must be set before initLeftTimeTable builds the labels.
	 */
	int timeOffset;

	private LeftCalWidthManager leftCalWidthManager;

	/**
	 * Fed every touch by onTouchEvent; its listener handles taps and flings for the calendar
	 * column and overlay views.
	 */
	private GestureDetector leftCalGestureDetector;

	public int getTimeOffset() {
		return timeOffset;
	}

	public TimeTableChooserView(Context context) {
		super(context);
		init();
	}

	public TimeTableChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeTableChooserView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The cast holds once initMainTable has made an overlay layout the only child of
	 * mainInnerScrollX.
	 */
	public ViewsOverTableRelativeLayout getMainViewsOverTableRelativeLayout() {
		// returning main steam-> inner scroll view -> ViewsOverTableRelativeLayout
		return (ViewsOverTableRelativeLayout) mainInnerScrollX.getChildAt(0);
	}

	/**
	 * Sets a row to a color
	 * 
	 * @param row
	 *            The row to color
	 */
	public void setRowColor(int row, int color) {
		// prevent NPE when coloring before lists are filled.
		TableLayout tableLayout = (TableLayout) getLeftCalViewsOverTableRelativelayout()
				.getChildAt(0);
		// Row indexes count data rows only, from 0; getChildAt returns null past the end, so an
		// out-of-range row is ignored.
		TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
		if (tableRow != null) {
			((LinearLayout) tableRow.getChildAt(0)).setBackgroundColor(color);
			// The main table is built with the same row count as the calendar table, so this row
			// exists whenever the calendar row does.
			TableLayout tableLayout2 = (TableLayout) getMainViewsOverTableRelativeLayout()
					.getChildAt(0);
			TableRow tableRow2 = (TableRow) tableLayout2.getChildAt(row);
			for (int i = 0; i < tableRow2.getChildCount(); i++) {
				((LinearLayout) tableRow2.getChildAt(i))
						.setBackgroundColor(color);
			}
		}
	}

	/**
	 * Enables or disables forwarding of touch events to the calendar and main
	 * scroll views.
	 * 
	 * @see ClickDispatcher
	 */
	public void setClickDispatcherEnabled(boolean enabled) {
		// Disabling clears whatever touch listener is set on this view, not only a
		// ClickDispatcher.
		if (enabled) {
			this.setOnTouchListener(new ClickDispatcher());
		} else {
			this.setOnTouchListener(null);
		}
	}

	private void init() {
		// Inflating with this view as root attaches the layout's children here and returns this
		// view, so container is this view itself.
		container = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.time_table_chooser_view, this);

		headerScrollX = (ObservableHorizontalScrollView) container
				.findViewById(R.id.headerScrollX);

		leftTimeScrollY = (ObservableScrollView) container
				.findViewById(R.id.leftTimeScrollY);
		leftCalOuterScrollY = (ObservableScrollView) container
				.findViewById(R.id.leftCalOuterScrollY);
		leftCalInnerScrollX = (HorizontalScrollView) container
				.findViewById(R.id.leftCalInnerScrollX);

		mainOuterScrollY = (ObservableScrollView) container
				.findViewById(R.id.mainOuterScrollY);
		mainInnerScrollX = (ObservableHorizontalScrollView) container
				.findViewById(R.id.mainInnerScrollX);

		// detect pinch-zoom for vertical scaling
		scaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleListener());

		leftCalWidthManager = new LeftCalWidthManager();
		leftCalGestureDetector = new GestureDetector(getContext(),
				leftCalWidthManager);

		// Touch forwarding is on by default; the listener sees each event before onTouchEvent
		// because it returns false.
		setClickDispatcherEnabled(true);

		ScrollViewListener syncer = new ScrollViewListener() {
			@Override
			public void onScrollChanged(FrameLayout scrollView, int x, int y,
					int oldx, int oldy) {
				// Reads both main positions instead of the callback arguments, because either main
				// view may fire; e.g. after mainInnerScrollX moves to x = 120 the header goes to
				// 120 and the left columns take the current vertical offset.
				int headerScrollTo = mainInnerScrollX.getScrollX();
				int leftScrollTo = mainOuterScrollY.getScrollY();
				headerScrollX.scrollTo(headerScrollTo, 0);
				TimeTableChooserView.this.leftTimeScrollY
						.scrollTo(0, leftScrollTo);
				TimeTableChooserView.this.leftCalOuterScrollY.scrollTo(0,
						leftScrollTo);
			}
		};
		mainOuterScrollY.setScrollViewListener(syncer);
		mainInnerScrollX.setScrollViewListener(syncer);
	}

	/**
	 * Initializes the {@link TimeTableChooserView}
	 * 
	 * @param width
	 *            Total number of columns, including the two fixed "Time" and
	 *            "Cal" columns
	 * @param height
	 *            Total number of rows, including the fixed header row
	 * @param cellHeight
	 *            the height of a cell - limited to 2/3 to 2 times the default
	 *            cell height
	 * @param timeOffset
	 * @param flightViewList 
	 */
	public void initTables(int width, int height, int cellHeight,
			int timeOffset, List<ViewLocation> flightViewList) {

		// Clamped to [2/3, 2] times CELL_HEIGHT; with CELL_HEIGHT = 70 px, 200 becomes 140 and 20
		// becomes 46.
		this.cellHeight = Math
				.max((int) (CELL_HEIGHT * 2f / 3f),
						Math.min((int) (CELL_HEIGHT * 2f), cellHeight));
		this.timeOffset = timeOffset;

		// Width minus 2 drops the time and calendar columns and height minus 1 drops the header
		// row; the tables must exist before setCellSize reads them.
		initHeaderTopLeft();
		initHeaderTable(width - 2);
		initLeftTimeTable(height - 1);
		initLeftCalTable(height - 1);

		initMainTable(width - 2, height - 1);

		setCellSize(CELL_WIDTH, this.cellHeight, true);

		// Overlays go into the fresh layout from initMainTable, after the table, so earlier
		// overlays are dropped on each call and new ones are drawn above the grid.
		for (ViewLocation l : flightViewList) {
			getMainViewsOverTableRelativeLayout().addView(l);
		}

	}

	private void initHeaderTopLeft() {
		// The inflated header row must already have at least two children; the first two are
		// replaced in place by the "Time" and "Cal" cells.
		TableRow tr = (TableRow) container.findViewById(R.id.headerRow);
		tr.setBackgroundColor(Color.rgb(122, 122, 122));

		// One LayoutParams object is shared by both cells; setCellSize never resizes header cells.
		TableRow.LayoutParams llp = new TableRow.LayoutParams(CELL_WIDTH - 2,
				CELL_HEIGHT);
		llp.setMargins(0, 0, 2, 0);

		LinearLayout cell = new LinearLayout(getContext());
		cell.setBackgroundColor(Color.rgb(93, 93, 93));
		cell.setLayoutParams(llp);
		TextView tv = new TextView(getContext());
		tv.setText(R.string.time);
		tv.setTextColor(Color.LTGRAY);
		tv.setTextSize(TEXT_SIZE);
		tv.setPadding(4, 4, 4, 3);
		cell.addView(tv);
		tr.removeViewAt(0);
		tr.addView(cell, 0);

		LinearLayout cell2 = new LinearLayout(getContext());
		cell2.setBackgroundColor(Color.rgb(93, 93, 93));
		cell2.setLayoutParams(llp);
		TextView tv2 = new TextView(getContext());
		tv2.setText("Cal");
		tv2.setTextColor(Color.LTGRAY);
		tv2.setTextSize(TEXT_SIZE);
		tv2.setPadding(4, 4, 4, 3);
		cell2.addView(tv2);
		tr.removeViewAt(1);
		tr.addView(cell2, 1);
	}

	private void initHeaderTable(int width) {
		TableRow.LayoutParams llp = new TableRow.LayoutParams(CELL_WIDTH - 2,
				CELL_HEIGHT);
		llp.setMargins(0, 0, 2, 0);

		TableLayout table = new TableLayout(getContext());

		TableRow tr = new TableRow(getContext());
		tr.setBackgroundColor(Color.rgb(122, 122, 122));
		tr.setPadding(0, 0, 0, 2);
		for (int w = 0; w < width; w++) {
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(93, 93, 93));
			cell.setLayoutParams(llp);
			TextView tv = new TextView(getContext());
			// Labels are numbered from 1, so column w reads "Flug w+1".
			tv.setText("Flug " + (w + 1));
			tv.setTextColor(Color.LTGRAY);
			tv.setTextSize(TEXT_SIZE);
			tv.setPadding(4, 4, 4, 3);
			cell.addView(tv);
			tr.addView(cell);
		}
		table.addView(tr);
		headerScrollX.removeAllViews();
		headerScrollX.addView(table);
	}

	/**
	 * Each hour label is (row + timeOffset) % 24, e.g. offset 22 gives 22:00, 23:00, 0:00, 1:00;
	 * cells get their size later from setCellSize.
	 */
	private void initLeftTimeTable(int height) {
		TableLayout table = new TableLayout(getContext());

		for (int h = 0; h < height; h++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(122, 122, 122));
			tr.setPadding(0, 0, 0, 2);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(93, 93, 93));
			TextView tv = new TextView(getContext());
			tv.setText(((h + timeOffset) % 24) + ":00");
			tv.setTextColor(Color.LTGRAY);
			tv.setTextSize(TEXT_SIZE);
			tv.setPadding(4, 2, 4, 2);
			cell.addView(tv);
			tr.addView(cell);
			table.addView(tr);
		}
		leftTimeScrollY.removeAllViews();
		leftTimeScrollY.addView(table);
	}

	/**
	 * One empty cell per row, wrapped in an overlay layout so views can be laid over the calendar
	 * column like the main grid.
	 */
	private void initLeftCalTable(int height) {
		TableLayout tableLayout = new TableLayout(getContext());

		for (int h = 0; h < height; h++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(188, 188, 188));
			tr.setPadding(0, 0, 0, 2);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(237, 237, 237));
			tr.addView(cell);
			tableLayout.addView(tr);
		}

		ViewsOverTableRelativeLayout viewsOverTableRelativeLayout = new ViewsOverTableRelativeLayout(
				getContext());

		viewsOverTableRelativeLayout.addView(tableLayout);
		// LayoutParams here is FrameLayout's, which matches the HorizontalScrollView parent; it
		// requests right gravity inside it.
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.RIGHT;

		viewsOverTableRelativeLayout.setLayoutParams(p);

		leftCalInnerScrollX.removeAllViews();
		leftCalInnerScrollX.addView(viewsOverTableRelativeLayout);
	}

	/**
	 * Builds height rows of width bare cells; the table is the overlay layout's first child, which
	 * setCellSize and setRowColor read by index 0.
	 */
	private void initMainTable(int width, int height) {
		TableLayout tableLayout = new TableLayout(getContext());

		for (int h = 0; h < height; h++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(188, 188, 188));
			tr.setPadding(0, 0, 0, 2);
			for (int w = 0; w < width; w++) {
				LinearLayout cell = new LinearLayout(getContext());
				cell.setBackgroundColor(Color.rgb(237, 237, 237));
				tr.addView(cell);
			}
			tableLayout.addView(tr);
		}

		// Removing all views also discards the previous overlay layout and the flight views added
		// to it.
		mainInnerScrollX.removeAllViews();

		ViewsOverTableRelativeLayout viewsOverTableRelativeLayout = new ViewsOverTableRelativeLayout(getContext());
		viewsOverTableRelativeLayout.addView(tableLayout);
		mainInnerScrollX.addView(viewsOverTableRelativeLayout);
	}

	/**
	 * Adjust cell height depending on the cell sizeFactor. Floating point
	 * cellHeights are distributed in a way so that the decimals always add up
	 * to an integer, which prevents ugly rounding errors.
	 * 
	 * @param newCellHeight
	 *            The desired cell height.
	 */
	public void setCellHeight(float newCellHeight) {
		// Only the truncated height is kept for scrollToCell (40.5 stores 40), while the
		// fractional value sizes the rows; no clamp applies here beyond setCellSize's 15 dp floor.
		cellHeight = (int) newCellHeight;
		this.setCellSize(CELL_WIDTH, newCellHeight, true);
	}

	/**
	 * Adjusts cell sizes for time, main and calendar tables
	 * 
	 * @param cellWidth
	 *            width of a cell
	 * @param newCellHeight
	 *            height of a cell
	 */
	private void setCellSize(int cellWidth, float newCellHeight, boolean bothTables) {
		// Every caller passes true, so the time, main and calendar tables resize together; the
		// calendar cells always get 4 * CELL_WIDTH, whatever width the column shows.
		newCellHeight = Math.max(newCellHeight, dipToPx(15));
		setCellSize((TableLayout) leftTimeScrollY.getChildAt(0), cellWidth,
				newCellHeight);
		if (bothTables) {
			setCellSize((TableLayout) ((RelativeLayout) mainInnerScrollX.getChildAt(0)).getChildAt(0),
					cellWidth,
					newCellHeight);
			
			setCellSize((TableLayout) getLeftCalViewsOverTableRelativelayout().getChildAt(0), CELL_WIDTH * 4,
					newCellHeight);
		} else {
			// Without bothTables only the time table is resized and both overlays scale their
			// drawing cache to its current height.
			getMainViewsOverTableRelativeLayout().scaleDrawingCache (cellWidth, leftTimeScrollY.getChildAt(0).getHeight());
			getLeftCalViewsOverTableRelativelayout().scaleDrawingCache(CELL_WIDTH * 4, leftTimeScrollY.getChildAt(0).getHeight());
		}
	}

	private void setCellSize(TableLayout table, int cellWidth,
			float newCellHeight) {
		// Two shared params: floor height and floor + 1, each with the 2 px right margin that
		// draws the column line.
		TableRow.LayoutParams llpFloor = new TableRow.LayoutParams(
				cellWidth - 2, (int) newCellHeight);
		llpFloor.setMargins(0, 0, 2, 0);

		TableRow.LayoutParams llpCeiling = new TableRow.LayoutParams(
				cellWidth - 2, (int) newCellHeight + 1);
		llpCeiling.setMargins(0, 0, 2, 0);

		// rows up to (row count * fractional part) get the ceiling height,
		// the remaining rows the floor height
		float subDec = newCellHeight - (int) newCellHeight;

		for (int rowCount = 0; rowCount < table.getChildCount(); rowCount++) {
			View child = table.getChildAt(rowCount);
			if (child instanceof TableRow) {
				TableRow tr = (TableRow) child;
				for (int i = 0; i < tr.getChildCount(); i++) {
					LinearLayout cell = (LinearLayout) tr.getChildAt(i);
					// Rows whose index is at most rowCount * fraction get the taller height; e.g.
					// 10 rows at 40.25: 10 * 0.25 = 2.5, so rows 0 to 2 get 41 px and rows 3 to 9
					// get 40 px.
					if (table.getChildCount() * subDec < rowCount) {
						cell.setLayoutParams(llpFloor);
					} else {
						cell.setLayoutParams(llpCeiling);
					}
				}

			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// The parent receives a copy, so the original event stays free to be translated for the
		// scroll views below.
		super.onInterceptTouchEvent(MotionEvent.obtain(ev));

		// forward the event, translated to the main table's coordinates, to
		// the main scroll views
		if (leftCalWidthManager.allowsMainScrollToLeft()) {
			// The main scroll views get their own intercept call with the translated event, so
			// they record the gesture start even though this view takes every event.
			mainInnerScrollX
					.onInterceptTouchEvent(getOffsetMotionEvent(ev, mainOuterScrollY));
		}

		mainOuterScrollY.onInterceptTouchEvent(getOffsetMotionEvent(ev,
				mainOuterScrollY));
		// Returning true claims each gesture, so all further events go to the touch listener and
		// onTouchEvent here.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(MotionEvent.obtain(ev));

		// same as with onInterceptTouch
		if (leftCalWidthManager.allowsMainScrollToLeft()) {
			try {
				// Exceptions from the horizontal scroll view are swallowed so the vertical one and
				// the detectors below still get the event.
				mainInnerScrollX.onTouchEvent(getOffsetMotionEvent(ev,
						mainOuterScrollY));
			} catch (IllegalArgumentException e) {
				// ignored
			}
		}

		mainOuterScrollY.onTouchEvent(getOffsetMotionEvent(ev,
				mainOuterScrollY));

		// The scale detector gets a copy, while the gesture detector gets the original,
		// untranslated event, so raw-coordinate hit tests in its listener work.
		scaleDetector.onTouchEvent(MotionEvent.obtain(ev));

		leftCalGestureDetector.onTouchEvent(ev);
		return true;
	}

	/**
	 * Translates MotionEvent coordinates to new view coordinates so that they
	 * can be processed with the correct values.
	 * 
	 * @param ev
	 *            the MotionEvent to be translated
	 * @param view
	 *            the scrollviews which scrolling was so far prevented by
	 *            intercepting the event in onInterceptTouchEvent
	 * @return the translated MotionEvent
	 */
	private MotionEvent getOffsetMotionEvent(MotionEvent ev, View view) {
		// Moves the point into the view's frame, e.g. with the view at (92, 70) and this view at
		// (0, 0), (100, 80) becomes (8, 10).
		int dx = -view.getLeft() - this.getLeft();
		int dy = -view.getTop() - this.getTop();

		// keep the translated coordinates positive
		if (ev.getX() + dx < 0) {
			// A point left of the view is pinned to x = 1, e.g. x = 50 gives dx = -49; y is
			// handled the same way.
			dx = (int) (-ev.getX() + 1);
		}

		if (ev.getY() + dy < 0) {
			dy = (int) (-ev.getY() + 1);
		}
		// Works on a copy, so the caller's event is never shifted.
		ev = MotionEvent.obtain(ev);
		ev.offsetLocation(dx, dy);
		return ev;
	}

	/**
	 * Determines the location of a view on screen and checks if a touch event
	 * lies inside the borders of the view
	 * 
	 * @param x
	 *            x-coordinate of the touch event
	 * @param y
	 *            y-coordinate of the touch event
	 * @param view
	 *            view to check if (x,y) lies inside of the views border
	 * @return true if (x,y) lies inside the view, false otherwise
	 */
	private boolean isPointInsideView(float x, float y, View view) {
		int location[] = new int[2];
		// Compares screen coordinates, so callers pass getRawX/getRawY; the strict comparisons
		// exclude the edge pixels.
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		return (x > viewX && x < (viewX + view.getWidth()) && y > viewY && y < (viewY + view
				.getHeight()));
	}

	private float dipToPx(int dip) {
		return Utils.dipToPx(dip);
	}

	/**
	 * Listener for pinch-zoom gestures; scaling is currently not applied.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		static final boolean ACTIVATE_ZOOMING = false;

		private float newCellHeight;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning true marks each scale step as handled; no size changes follow.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	/**
	 * Transmits the MotionEvents intercepted by one of the children to their
	 * corresponding Scrollviews and therefore triggers onClick and onTouch
	 * events
	 */
	private final class ClickDispatcher implements OnTouchListener {

		// start position of a touch event; used to prevent sending a click
		// event while a scroll is in progress
		private float startX;
		private float startY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only DOWN, and MOVE or UP within 60 px of the start on both axes, are forwarded;
			// e.g. from (100, 100) a move to (150, 130) is passed on, one to (170, 100) is not.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
				dispatch(event);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE
					&& sameSpot(event)) {
				dispatch(event);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& sameSpot(event)) {
				dispatch(event);
			}
			// Returns false so onTouchEvent still runs for every event.
			return false;
		}

		private void dispatch(MotionEvent event) {
			try {
				// Each scroll view gets its own translated copy, and a point inside both views is
				// sent to both.
				if (isPointInsideView(event.getRawX(), event.getRawY(),
						leftCalOuterScrollY)) {
					MotionEvent newEvent = MotionEvent.obtain(event);
					newEvent.offsetLocation(-leftCalOuterScrollY.getLeft()
							- TimeTableChooserView.this.getLeft(),
							-leftCalOuterScrollY.getTop()
									- TimeTableChooserView.this.getTop());
					leftCalOuterScrollY.dispatchTouchEvent(newEvent);
				}
				if (isPointInsideView(event.getRawX(), event.getRawY(),
						mainOuterScrollY)) {
					MotionEvent newEvent = MotionEvent.obtain(event);
					newEvent.offsetLocation(-mainOuterScrollY.getLeft()
							- TimeTableChooserView.this.getLeft(),
							-mainOuterScrollY.getTop()
									- TimeTableChooserView.this.getTop());
					mainOuterScrollY.dispatchTouchEvent(newEvent);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		private boolean sameSpot(MotionEvent event) {
			return (Math.abs(startX - event.getX()) < 60 && Math.abs(startY
					- event.getY()) < 60);
		}
	}

	private class LeftCalWidthManager implements GestureDetector.OnGestureListener {

		/**
		 * 0 means the width was never set, so the first call skips the main overlay, which may not
		 * exist yet.
		 */
		int oldLeftCalWidth = 0;

		public LeftCalWidthManager() {
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// onTouchEvent ignores the detector's result, so this value does not stop tap or fling
			// detection.
			return false;
		}

		public boolean allowsMainScrollToLeft() {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// Calendar taps toggle between one and four cell widths; from the initial 0 the first
			// tap gives one width.
			boolean handled = true;
			if (isPointInsideView(event.getRawX(), event.getRawY(),
					leftCalOuterScrollY)) {
				if (oldLeftCalWidth == CELL_WIDTH) {
					setLeftCalWidth(4 * CELL_WIDTH);
				} else {
					setLeftCalWidth(CELL_WIDTH);
				}
			} else if (viewsOverTableOnclickListener != null
					&& getMainViewsOverTableRelativeLayout().viewsToDraw != null) {
				// The first overlay view containing the raw point gets the click; later
				// overlapping views are not checked.
				for (ViewLocation v : getMainViewsOverTableRelativeLayout().viewsToDraw) {
					View view = v.view;
					if (isPointInsideView(event.getRawX(), event.getRawY(),
							view)) {
						viewsOverTableOnclickListener.onClick(view);
						return true;
					}
				}
				handled = false;
			} else
				handled = false;

			return handled;
		}

		private void setLeftCalWidth(int width) {
			// Clamped to [CELL_WIDTH, 4 * CELL_WIDTH], e.g. a request of 10 px yields CELL_WIDTH;
			// an unchanged width does nothing.
			width = Math.max(CELL_WIDTH, Math.min(4 * CELL_WIDTH, width));
			if (oldLeftCalWidth != width) {
				if(oldLeftCalWidth != 0)
					getMainViewsOverTableRelativeLayout().setIgnoreLayoutRequest(true);
				Log.v("TTCV", "setting new left cal width: " + width);
				oldLeftCalWidth = width;
				// Editing the existing layout params takes effect only with the requestLayout call
				// that follows.
				leftCalInnerScrollX.getLayoutParams().width= width;
				leftCalInnerScrollX.requestLayout();
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Only while the calendar column is collapsed (at most CELL_WIDTH + 3 px), a leftward
			// swipe (negative velocityX) becomes a positive fling that moves the main grid toward
			// later columns.
			if (leftCalOuterScrollY.getWidth() <= (CELL_WIDTH + 3)
					&& velocityX < 0) {
				mainInnerScrollX.fling((int) -velocityX);
			}
			return false;
		}
	}

	/**
	 * The cast holds once initLeftCalTable has made an overlay layout the only child.
	 */
	public ViewsOverTableRelativeLayout getLeftCalViewsOverTableRelativelayout() {
		return (ViewsOverTableRelativeLayout) leftCalInnerScrollX.getChildAt(0);
	}

	/**
	 * A vertical stack of text segments on the rectangle_round background, tagged with a flight
	 * index for callers.
	 */
	public static class VerticalEventView extends LinearLayout {
		private int flightIndex;

		public VerticalEventView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public VerticalEventView(Context context) {
			super(context);
			init();
		}

		private void init() {
			this.setOrientation(LinearLayout.VERTICAL);

			this.setBackgroundResource(R.drawable.rectangle_round);
		}

		public void addSegment(String text, float weight) {
			TextView textView = new TextView(getContext());
			textView.setText(text);
			textView.setTextSize(TEXT_SIZE);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Segments alternate: even indexes use white text on the view's own background, odd
			// ones the main color on white.
			if (this.getChildCount() % 2 == 0) {
				textView.setTextColor(Color.WHITE);
			} else {
				textView.setTextColor(getResources().getColor(R.color.main));
				textView.setBackgroundColor(Color.WHITE);
			}
			// LayoutParams here is LinearLayout's inherited class; the weight splits spare height
			// between segments by ratio.
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = weight;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			this.addView(textView, layoutParams);
		}

		public void setColor(int color) {
			((GradientDrawable) this.getBackground()).setColor(color);
		}

		public int getFlightIndex() {
			return flightIndex;
		}

		public void setFlightIndex(int flightIndex) {
			this.flightIndex = flightIndex;
		}
	}

	/**
	 * Sets the listener notified when a view over the main table is tapped.
	 * 
	 * @param onClickListener
	 */
	public void setViewsOverTableOnClickListener(OnClickListener onClickListener) {
		this.viewsOverTableOnclickListener = onClickListener;
	}

	public void scrollToCell(final float scrollToCell) {
		// Converts a fractional cell count to pixels, e.g. cellHeight 70 and 2.5 gives 175.
		final int scrollTo = (int) (cellHeight * scrollToCell);
		Log.i(getClass().getSimpleName(), "scroll to " + scrollTo);
		mainOuterScrollY.post(new Runnable() {

			@Override
			public void run() {
				// scrollBy adds to the current offset, and posting runs it after work already
				// queued on the UI thread.
				mainOuterScrollY.scrollBy(0, scrollTo);

			}
		});
	}

	public void setLeftCalWidth(int leftCalWidth) {
		// Goes through the manager's clamping and change check, so it is safe to call before
		// initTables only while no width has been set yet.
		leftCalWidthManager.setLeftCalWidth(leftCalWidth);
		
	}
}
