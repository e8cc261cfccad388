package com.selretec.travelloadv3.menu;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a menu resource into sliding menu items. The resource is a standard menu XML:
 *
 * <pre>
 * &lt;menu&gt;
 *   &lt;item android:id="@+id/menu_account" android:title="@string/login" android:icon="@drawable/menu_account"
 *         android:checkable="true" android:titleCondensed="@string/..."/&gt;
 *   &lt;item android:id="@+id/menu_calendar_header" android:title="@string/menu_calendar_header"&gt;
 *     &lt;menu&gt;
 *       &lt;item android:id="@+id/menu_calendar" android:title="..." android:checkable="true"/&gt;
 *     &lt;/menu&gt;
 *   &lt;/item&gt;
 *   &lt;group android:checkableBehavior="all"&gt; ...items... &lt;/group&gt;
 * &lt;/menu&gt;
 * </pre>
 *
 * An item with a sub menu becomes a {@link HeaderItem} holding the sub menu's items in subItems.
 * Headers start expanded unless they have android:checked="false". A checkable item
 * (android:checkable, or inside a group whose android:checkableBehavior is not "none") becomes a
 * {@link CheckItem}, any other item a {@link SlidingMenuItem}. android:id gives resid,
 * android:title the text, android:titleCondensed the second line, android:icon the icon;
 * android:checked and android:enabled are kept. A check item's prefName is its id name without "menu_", e.g.
 * menu_map_traffic gives "map_traffic". Groups only group; they add no row.
 */
public class TLSlidingMenuXMLParser {

	private static final String TAG = TLSlidingMenuXMLParser.class.getSimpleName();
	private static final String NS = "http://schemas.android.com/apk/res/android";

	/**
	 * The attributes of an item tag, kept until it is known whether the item has a sub menu.
	 */
	private static class ItemAttributes {
		int id;
		String title;
		String secondLine;
		int icon;
		boolean enabled;
		boolean checkable;
		boolean checked;
		boolean expand;
	}

	/**
	 * @return the rows in menu order, each expanded header followed by its subitems
	 */
	public List<Item> parseXml(int menuRes) {
		Resources res = TLApplication.getAppContext().getResources();
		List<Item> topItems = new ArrayList<Item>();
		XmlResourceParser parser = res.getXml(menuRes);
		try {
			// lists the items go to: the top list, then the subItems of the open headers
			LinkedList<List<Item>> targets = new LinkedList<List<Item>>();
			LinkedList<Boolean> checkableGroups = new LinkedList<Boolean>();
			checkableGroups.push(false);
			ItemAttributes pending = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG && "menu".equals(tag)) {
					if (targets.isEmpty()) {
						targets.push(topItems);
					} else if (pending != null) {
						HeaderItem header = new HeaderItem();
						header.resid = pending.id;
						header.text = pending.title;
						header.enabled = pending.enabled;
						header.expand = pending.expand;
						targets.peek().add(header);
						targets.push(header.subItems);
						pending = null;
					} else {
						targets.push(targets.peek());
					}
				} else if (event == XmlPullParser.START_TAG && "group".equals(tag)) {
					String behavior = parser.getAttributeValue(NS, "checkableBehavior");
					checkableGroups.push(behavior != null && !"none".equals(behavior));
				} else if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
					pending = readItem(res, parser, checkableGroups.peek());
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && pending != null) {
					targets.peek().add(leaf(res, pending));
					pending = null;
				} else if (event == XmlPullParser.END_TAG && "group".equals(tag)) {
					checkableGroups.pop();
				} else if (event == XmlPullParser.END_TAG && "menu".equals(tag)) {
					targets.pop();
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "parseXml", e);
		} catch (IOException e) {
			Log.e(TAG, "parseXml", e);
		} finally {
			parser.close();
		}

		List<Item> rows = new ArrayList<Item>();
		for (Item item : topItems) {
			rows.add(item);
			if (item.expand) {
				rows.addAll(item.subItems);
			}
		}
		return rows;
	}

	private static ItemAttributes readItem(Resources res, XmlResourceParser parser, boolean checkableGroup) {
		ItemAttributes a = new ItemAttributes();
		a.id = parser.getAttributeResourceValue(NS, "id", -1);
		a.title = readText(res, parser, "title");
		a.secondLine = readText(res, parser, "titleCondensed");
		a.icon = parser.getAttributeResourceValue(NS, "icon", 0);
		a.enabled = parser.getAttributeBooleanValue(NS, "enabled", true);
		a.checkable = parser.getAttributeBooleanValue(NS, "checkable", checkableGroup);
		a.checked = parser.getAttributeBooleanValue(NS, "checked", false);
		a.expand = parser.getAttributeBooleanValue(NS, "checked", true);
		return a;
	}

	private static String readText(Resources res, XmlResourceParser parser, String attribute) {
		int resId = parser.getAttributeResourceValue(NS, attribute, 0);
		return resId != 0 ? res.getString(resId) : parser.getAttributeValue(NS, attribute);
	}

	/**
	 * @return the CheckItem or SlidingMenuItem of an item without sub menu
	 */
	private static Item leaf(Resources res, ItemAttributes a) {
		if (a.checkable) {
			CheckItem check = new CheckItem();
			check.resid = a.id;
			check.enabled = a.enabled;
			check.text = a.title;
			check.secondLine = a.secondLine;
			check.icon = a.icon;
			check.checked = a.checked;
			check.prefName = a.id != -1 ? res.getResourceEntryName(a.id).replaceFirst("^menu_", "") : a.title;
			return check;
		}
		SlidingMenuItem entry = new SlidingMenuItem();
		entry.resid = a.id;
		entry.enabled = a.enabled;
		entry.text = a.title;
		entry.secondLine = a.secondLine;
		entry.icon = a.icon;
		return entry;
	}
}
