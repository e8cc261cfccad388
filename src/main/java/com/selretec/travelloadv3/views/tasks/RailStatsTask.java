/*
 * Looks up rail status for an event in the background, stores it in the app database and passes it
 * to a callback. The request uses a train number in the summary if there is one, or else departure
 * and arrival locations and times. With neither, nothing is fetched or stored. One server error
 * code is shown to the user as an info message.
 */
package com.selretec.travelloadv3.views.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.parser.RailStatsParser;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

public class RailStatsTask extends SimpleAsyncTask<TLEvent, Void, RailStats> {

	private static final String TAG = "travelloadV3.RailStatsTask";

	private final FragmentManager fragmentManager;

	public interface RailStatsCallback {
		public void onRailStatsReceived(RailStats railStats);
	}
	private final RailStatsCallback callback;

	public RailStatsTask(Activity activity, FragmentManager fragmentManager, RailStatsCallback listener) {
		super(activity, true);
		this.fragmentManager = fragmentManager;
		this.callback = listener;
	}

	@Override
	protected RailStats doInBackground() throws Exception {

		final TLEvent event = getParams()[0];

		RailStatsParser parser = null;

		// train number in the summary
		if (Utils.containsDigit(event.sum)) {
			parser = new RailStatsParser(URLUtils.getRailStatus(event.sum, event.day.ymd));
		}

		// train from / to
		else if (event.hasEnoughDataForRailStats()) {
			parser = new RailStatsParser(URLUtils.getRailStatus(event.day.ymd, event.dlo, event.alo, event.dti, event.ati));
		}

		// not enough data
		else {
			// A null result also makes onPostExecute skip the callback.
			return null;
		}

		final RailStats railStats = parser.parseRailStats(event.dlo, event.alo, event.cid);

		// delete previous
		TLApplication.getDB().deleteRailStats(event.cid);

		// persist
		TLApplication.getDB().persistRailStats(railStats);

		return railStats;
	}

	@Override
	protected boolean onException(Exception e, Fragment fragment, Activity activity) {

		// Returning true marks this exception as handled here; any other exception returns false.
		if (e instanceof TLErrorException && "1002".equals(((TLErrorException) e).getCode())) {

			ErrorUtils.showInfo(fragmentManager, R.string.http_err_no_train);
			return true;
		}

		return false;
	}

	@Override
	protected void onPostExecute(RailStats result, Fragment fragment, Activity activity) {
		if (callback != null && result != null) {
			callback.onRailStatsReceived(result);
		}

	}
}
