/*
 * Builds a section header row in code. A convertView is reused only when it is a LinearLayout that
 * already holds the title view; anything else is replaced by a new header. The row reports the
 * SECTION view type and is disabled, so it takes no clicks.
 */
package com.selretec.travelloadv3.views;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretec.travelload.R;

/**
 * Section header of a list: a title on the left and an optional title on the right. Not
 * clickable.
 */
public class SectionItem implements Item {

	protected String title;
	/**
	 * Hidden when null.
	 */
	protected String titleRight;

	public SectionItem(String title, String titleRight) {
		this.title = title;
		this.titleRight = titleRight;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		LinearLayout header = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
		if (header == null || header.findViewById(R.id.list_header_title) == null) {
			header = new LinearLayout(inflater.getContext());
			header.setBackgroundResource(R.color.event_list_header);
			// 8 dp converted to pixels for this screen. The vertical padding is half of it, 4 dp.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, inflater.getContext().getResources().getDisplayMetrics());
			header.setPadding(pad, pad / 2, pad, pad / 2);
			// Zero width with weight 1 lets the left title take all the space the right title
			// leaves over.
			header.addView(newText(header, R.id.list_header_title), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			header.addView(newText(header, R.id.list_header_title_right));
		}
		((TextView) header.findViewById(R.id.list_header_title)).setText(title);
		TextView right = (TextView) header.findViewById(R.id.list_header_title_right);
		right.setText(titleRight);
		// GONE rather than INVISIBLE, so a null right title gives its space back to the left
		// title.
		right.setVisibility(titleRight == null ? View.GONE : View.VISIBLE);
		return header;
	}

	private static TextView newText(ViewGroup parent, int id) {
		TextView tv = new TextView(parent.getContext());
		tv.setId(id);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextColor(parent.getResources().getColor(R.color.white));
		tv.setSingleLine(true);
		return tv;
	}

	@Override
	public int getViewType() {
		return ItemType.SECTION.ordinal();
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
