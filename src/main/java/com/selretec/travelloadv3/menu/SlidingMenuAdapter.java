/*
 * Binds the menu's item list to list rows and picks a layout by item type: entry, header, check or
 * calendar. getView inflates a new row on each call and then fills it from the item, with a holder
 * that lives only for that call. The adapter keeps the caller's list reference, so changes the
 * owning fragment makes to that list appear after notifyDataSetChanged. isEnabled returns each
 * item's enabled flag, and disabled rows cannot be clicked.
 */
package com.selretec.travelloadv3.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;

import java.util.ArrayList;

public class SlidingMenuAdapter extends BaseAdapter {
	
	private static final String TAG = "SlidingMenu.SlidingMenuAdapter";
	private final Context ctx;
	private final ArrayList<Item> menuItems;
	private final LayoutInflater inflater;
	
	public SlidingMenuAdapter(Context context, ArrayList<Item> menuItems) {
		this.ctx = context;
		this.menuItems = menuItems;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed above.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return menuItems.get(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = menuItems.get(position);
		// convertView is overwritten, never reused, so a recycled row of another type is never
		// refilled with the wrong layout; each bind costs one inflation.
		ViewHolder holder = new ViewHolder();
		switch (item.getType()) {
		case ENTRY: 
			convertView = inflater.inflate(R.layout.sliding_menu_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.secondLine = (TextView) convertView.findViewById(R.id.slid_second_line);
			break;
		case HEADER:
			convertView = inflater.inflate(R.layout.sliding_menu_header, null);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			break;
		case CHECK:
			convertView = inflater.inflate(R.layout.sliding_menu_check, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.secondLine = (TextView) convertView.findViewById(R.id.slid_second_line);
			holder.check =  (ImageView) convertView.findViewById(R.id.slid_item_check);
			break;
		case CALENDAR:
			convertView = inflater.inflate(R.layout.sliding_menu_cal, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.check =  (ImageView) convertView.findViewById(R.id.slid_item_check);
			break;
		}
		// Fills the views the first switch looked up; each cast relies on getType matching the
		// item's class.
		switch (item.getType()) {
		case ENTRY: 
			SlidingMenuItem entry = ((SlidingMenuItem)item);
			holder.image.setImageResource(entry.icon);
			holder.text.setText(entry.text);
			setMenuSecondLine(holder, entry.secondLine);
			break;
		case HEADER:
			HeaderItem header = ((HeaderItem)item);
			holder.text.setText(header.text);
			break;
		case CHECK:
			CheckItem check = ((CheckItem)item);
			// Icon 0 means no icon: GONE removes the image's space so the text moves to the start
			// of the row.
			if(check.icon == 0)
			{
				holder.image.setVisibility(View.GONE);
			}
			else
			{
				holder.image.setImageResource(check.icon);	
			}
			holder.text.setText(check.text);
			// INVISIBLE rather than GONE keeps the checkmark's space, so text lines up in checked
			// and unchecked rows.
			holder.check.setVisibility(check.checked? View.VISIBLE: View.INVISIBLE);
			setMenuSecondLine(holder, check.secondLine);
			break;
		case CALENDAR:
			CalendarItem cal = ((CalendarItem)item);
			// mutate gives this drawable its own state, so the color filter tints only this circle
			// and not other drawables loaded from calendar_circle.
			Drawable circle = ctx.getResources().getDrawable(R.drawable.calendar_circle);
			circle = circle.mutate();
			// MULTIPLY scales the circle's pixels by cal.color, so white areas take the calendar
			// color.
			circle.setColorFilter(cal.color, PorterDuff.Mode.MULTIPLY);
			holder.image.setImageDrawable(circle);
			holder.text.setText(cal.text);
			holder.check.setVisibility(cal.checked? View.VISIBLE: View.INVISIBLE);
			break;
		}
		return convertView;
	}

	private void setMenuSecondLine(ViewHolder holder, String secondLine) {
		// A non-empty second line shrinks both texts to 14sp and shows it; null or empty hides it
		// with GONE and leaves the text size as inflated.
		if(secondLine !=null && secondLine.length()>0 ) {
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			holder.secondLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			holder.secondLine.setVisibility(View.VISIBLE);
			holder.secondLine.setText(secondLine);
		} else {
			holder.secondLine.setVisibility(View.GONE);
		}
	}


	/**
	 * Views looked up for one row; fields a type's layout does not use stay null, and the fill
	 * switch reads only the ones set for that type.
	 */
	class ViewHolder {
		ImageView image;
		ImageView background;
		TextView text;
		TextView secondLine;
		ImageView check;
	}
}
