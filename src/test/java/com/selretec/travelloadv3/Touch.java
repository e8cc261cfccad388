package com.selretec.travelloadv3;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.items.Item;

/** Test helper: the user's touches on the started app that several tests share. */
public final class Touch {

	private Touch() {
	}

	/** Clicks the left-menu row, opening its header first when the row is folded away. */
	public static void leftMenu(MainActivity main, int resid) {
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		if (nav.getMenuItemPosition(resid) < 0) {
			for (Item header : nav.getAllItems()) {
				if (header.subItems.contains(nav.getItem(resid))) {
					nav.getListView().performItemClick(null, nav.getMenuItemPosition(header.resid), 0);
				}
			}
		}
		nav.getListView().performItemClick(null, nav.getMenuItemPosition(resid), 0);
		AppDriver.idle();
	}

	/** Pulls the master list down far enough to start a refresh. */
	public static void pull(MainActivity main) {
		View ptr = main.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 80, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
	}
}
