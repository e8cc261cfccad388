/*
 * Checks that TLSlidingMenuXMLParser turns each of the two sliding-menu resources into one flat
 * list of rows. Each test parses one resource, then checks row count, row classes, order and the
 * fields taken from the resource. The position helper finds a row by its resource id, so most
 * checks do not depend on fixed indexes. Fixed indexes are used only where the order itself is
 * under test. Robolectric runs the tests so that resources, strings and the application context
 * resolve.
 */
package com.selretec.travelloadv3.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two sliding menus as the parser reads them from their menu resources. */
@RunWith(RobolectricTestRunner.class)
public class TLSlidingMenuXMLParserTest {

	/**
	 * Linear search over resid that returns the first match, so a duplicated id would resolve to
	 * its earliest row. A missing id fails the test with the id in the message, instead of
	 * returning -1 and causing an index error later.
	 */
	private static int position(List<Item> rows, int id) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).resid == id) {
				return i;
			}
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void navigationMenuHasHeadersFollowedByTheirRowsOfTheRightKind() {
		List<Item> rows = new TLSlidingMenuXMLParser().parseXml(R.menu.sliding_menu);

		// The header's sub-items are also part of the flat list, which is why the count includes
		// them.
		assertEquals(23, rows.size());
		CheckItem account = (CheckItem) rows.get(0);
		assertEquals(R.id.menu_account, account.resid);
		assertEquals(TLApplication.getAppContext().getString(R.string.menu_account), account.text);
		assertEquals(TLApplication.getAppContext().getString(R.string.menu_not_registered), account.secondLine);
		assertEquals(R.drawable.menu_account, account.icon);

		int tools = position(rows, R.id.menu_tools_header);
		HeaderItem header = (HeaderItem) rows.get(tools);
		assertTrue(header.expand);
		assertEquals(7, header.subItems.size());
		// Sub-items follow their header directly: with seven sub-items, subList(tools + 1, tools +
		// 8) spans exactly those seven rows, and equals compares them in order.
		assertEquals(header.subItems, rows.subList(tools + 1, tools + 8));
		assertEquals(R.id.menu_map, rows.get(tools + 1).resid);

		assertTrue(rows.get(position(rows, R.id.menu_weather)) instanceof CheckItem);
		assertTrue(rows.get(position(rows, R.id.menu_named_range_new)) instanceof SlidingMenuItem);
		assertTrue(rows.get(position(rows, R.id.menu_faq)) instanceof SlidingMenuItem);
		// The empty-calendars row is parsed as disabled, while ordinary rows such as demo stay
		// enabled.
		assertFalse(rows.get(position(rows, R.id.menu_user_calendars_empty)).enabled);
		assertTrue(rows.get(position(rows, R.id.menu_demo)).enabled);
	}

	@Test
	public void mapMenuRowsAreChecksNamedByTheirIdWithTheirDefaults() {
		List<Item> rows = new TLSlidingMenuXMLParser().parseXml(R.menu.sliding_map_menu);

		List<String> names = new ArrayList<String>();
		for (Item row : rows) {
			names.add(((CheckItem) row).prefName);
		}
		// Each row's prefName is taken from its id; the ten names must come out in resource order.
		assertEquals(Arrays.asList("flight", "rail", "drive", "car", "hotel", "restaurant", "generic", "favourite", "map_satellite",
				"map_traffic"), names);
		// Default check states: the first row starts checked and the last, at index 9, unchecked.
		assertTrue(((CheckItem) rows.get(0)).checked);
		assertFalse(((CheckItem) rows.get(9)).checked);
	}
}
