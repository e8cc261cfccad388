/*
 * Runs the app against a local server holding two events for one user, waits until the itinerary
 * list fills, then taps the time boxes of event rows to check that only one row is open at a time,
 * that the open row survives a rebind, and that a second tap closes it. The second test shows the
 * time picker for 10:58 and checks the preselected buttons. It then checks that cancel delivers
 * nothing and that picking 14:30 yields the given date with that time.
 */
package com.selretec.travelloadv3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The itinerary rows open and close as the expandable adapter rules; the time picker's value. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	/** Lets the open/close animations end. */
	private static void animate() {
		// Advancing the main looper's clock by 500 ms runs the posted animation steps, so
		// visibilities read afterwards are final.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static View row(ListView list, int position) {
		// getChildAt counts only attached views, so the adapter position is shifted by the first
		// visible one; position 3 with first visible 1 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void tappingTheTimeOfAnEventOpensItsAddRowsAndClosesTheOneOpenBefore() throws Exception {
		LocalServer server = AppDriver.startServer();
		try {
			server.addUser("anna@example.org", "secret");
			server.addEvent("anna@example.org", "HOTEL", "Hotel Adlon", "2030-05-01 15:00", "2030-05-01 18:00");
			server.addEvent("anna@example.org", "EVENT", "Museum tour", "2030-05-01 19:00", "2030-05-01 21:00");
			AppDriver.storeUser("anna@example.org", "secret");
			MainActivity main = AppDriver.start(AppDriver.launcherIntent());
			ItineraryListFragment fragment = (ItineraryListFragment) main.getSupportFragmentManager().getFragments().get(0);
			// waitFor keeps asking until the lambda stops returning null, which happens once the
			// adapter is an ItineraryListAdapter with more than two items.
			ItineraryListAdapter adapter = AppDriver.waitFor(() -> fragment.getListAdapter() instanceof ItineraryListAdapter
					&& fragment.getListAdapter().getCount() > 2 ? (ItineraryListAdapter) fragment.getListAdapter() : null);
			ListView list = fragment.getListView();
			List<Integer> events = new ArrayList<Integer>();
			// Other item types sit between events, so adapter positions of EventItem rows are
			// collected and the first two are used.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof ItineraryListAdapter.EventItem) {
					events.add(i);
				}
			}
			int first = events.get(0);
			int second = events.get(1);
			// Lets the list lay out its children before row() looks them up.
			AppDriver.idle();

			row(list, first).findViewById(R.id.time_box).performClick();
			animate();
			assertTrue(adapter.isExpanded(first));
			assertEquals(View.VISIBLE, row(list, first).findViewById(R.id.content_top).getVisibility());
			assertEquals(View.VISIBLE, row(list, first).findViewById(R.id.content_bottom).getVisibility());

			// Opening the second row must close the first, since the adapter keeps one row open.
			row(list, second).findViewById(R.id.time_box).performClick();
			animate();
			assertFalse("one row open at a time", adapter.isExpanded(first));
			assertTrue(adapter.isExpanded(second));
			assertEquals(View.GONE, row(list, first).findViewById(R.id.content_top).getVisibility());

			// A rebind rebuilds row views, so the open state has to live in the adapter for this
			// to pass.
			adapter.notifyDataSetChanged();
			AppDriver.idle();
			assertTrue("kept over a rebind", adapter.isExpanded(second));
			assertEquals(View.VISIBLE, row(list, second).findViewById(R.id.content_bottom).getVisibility());

			row(list, second).findViewById(R.id.time_box).performClick();
			animate();
			assertFalse(adapter.isExpanded(second));
			assertEquals(View.GONE, row(list, second).findViewById(R.id.content_bottom).getVisibility());
		} finally {
			// In finally so a failed assertion does not leave the server running.
			AppDriver.stopServer(server);
		}
	}

	@Test
	public void timePickerStartsOnTheNearestStepAndGivesTheDateWithThePickedTime() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// At 10:58 the rounded minute must stay within hour 10 (step 55) rather than roll over to
		// 11:00.
		Calendar given = new GregorianCalendar(2030, Calendar.FEBRUARY, 3, 10, 58);
		// A one-element array lets the lambda store the result, since captured locals must be
		// effectively final.
		final Calendar[] picked = new Calendar[1];
		TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(R.string.time, given);
		dialog.setListener(cal -> picked[0] = cal);
		dialog.show(activity.getSupportFragmentManager(), "time");
		activity.getSupportFragmentManager().executePendingTransactions();
		AlertDialog shown = (AlertDialog) dialog.getDialog();

		assertTrue("58 min shows the last step of the hour", shown.findViewById(R.id.h10).isSelected());
		assertTrue(shown.findViewById(R.id.m55).isSelected());
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertNull("cancel gives no time", picked[0]);

		// A fresh dialog is built because cancel dismissed the first one.
		dialog = TimePickerDialogFragment.newInstance(R.string.time, given);
		dialog.setListener(cal -> picked[0] = cal);
		dialog.show(activity.getSupportFragmentManager(), "time");
		activity.getSupportFragmentManager().executePendingTransactions();
		shown = (AlertDialog) dialog.getDialog();
		shown.findViewById(R.id.h14).performClick();
		shown.findViewById(R.id.m30).performClick();
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(new GregorianCalendar(2030, Calendar.FEBRUARY, 3, 14, 30).getTime(), picked[0].getTime());
		// The given calendar still reads hour 10 after picking 14, so the picker does not change
		// the caller's object.
		assertEquals(10, given.get(Calendar.HOUR_OF_DAY));

		// 12 goes down to 10 and 13 up to 15, pinning where the step boundary lies.
		assertEquals(10, TimePickerView.getRoundedMinute(12));
		assertEquals(15, TimePickerView.getRoundedMinute(13));
	}
}
