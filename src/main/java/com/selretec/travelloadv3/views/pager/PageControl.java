/*
 * Draws a horizontal row of dot images, one per page, with the current page's dot filled and the
 * rest empty. Changing the page count rebuilds the row and resets the selection to page 0.
 * Selecting a page recolours the dots, which it finds by their index tags.
 */
package com.selretec.travelloadv3.views.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selretec.travelload.R;

public class PageControl extends LinearLayout {

	private static final String TAG = "travelload.PageControl";

	private Context context;
	private int numberOfPages;
	private int currentPage;

	public PageControl(Context context, int numberOfPages) {
		super(context);
		this.context = context;
		setNumberOfPages(numberOfPages);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Built from XML with two dots; the current page comes from the first PageControl
		// styleable attribute, defaulting to 0.
		setNumberOfPages(2);


		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PageControl, 0, 0);
		int current = array.getInt(0, 0);
		array.recycle();
		setCurrentPage(current);
	}

	private void init() {
		setOrientation(HORIZONTAL);
		removeAllViews();

		ImageView imgView;

		for (int i = 0; i < numberOfPages; i++) {
			imgView = new ImageView(context);
			imgView.setImageResource(R.drawable.circle_empty);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 2, 2, 2);
			imgView.setLayoutParams(params);
			// setCurrentPage looks up this Integer tag, and findViewWithTag matches by equals, so
			// the boxed int used there finds it.
			imgView.setTag(Integer.valueOf(i));
			addView(imgView);
		}

		setCurrentPage(0);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
		init();
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;

		ImageView imgView;
		// For 3 pages and currentPage 1, dots 0 and 2 get the empty image and dot 1 the filled
		// one; a value outside 0 to numberOfPages-1 leaves every dot empty.
		for (int i = 0; i < numberOfPages; i++) {
			imgView = (ImageView) this.findViewWithTag(i);
			if (imgView != null) {
				imgView.setImageResource(R.drawable.circle_empty);
				if (i == currentPage) {
					imgView.setImageResource(R.drawable.circle_filled);
				}
			}
		}
	}

}
