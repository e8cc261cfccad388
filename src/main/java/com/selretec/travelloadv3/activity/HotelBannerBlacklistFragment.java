/*
 * Shows the user's hotel banner blacklist as rows and lets the user remove a city after
 * confirming. Creating the view starts UpdateBlackListTask with no city, and confirming a removal
 * starts it with that city. Either way the task asks User for the resulting set on a background
 * thread and stores it in blacklist, and then ViewHolder.updateViews brings the rows in line with
 * it. The task field holds the latest run, so updateProgress can show or hide the spinner by its
 * status.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HotelBannerBlacklistFragment extends Fragment
{
	private ViewHolder viewHolder = new ViewHolder();

	/**
	 * Written by the background task and read on the UI thread in updateViews; it is a fixed-size
	 * list from Arrays.asList, so it must be copied before entries are removed.
	 */
	public List<String> blacklist;

	/**
	 * Holds the latest started task; updateProgress reads its status, so each new task is stored
	 * here before updateProgress is called.
	 */
	private AsyncTask<?, ?, ?> task;

	public static HotelBannerBlacklistFragment newInstance()
	{
		HotelBannerBlacklistFragment fragment = new HotelBannerBlacklistFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_hotelbanner_blacklist,
				container, false);

		viewHolder.findViews(view);
		viewHolder.initViews();

		// Update blacklist
		task = new UpdateBlackListTask(null).execute();
		viewHolder.updateProgress();
		return view;
	}

	class ViewHolder
	{
		private View invite;
		private ViewGroup emailList;
		private ViewGroup root;
		private ProgressBar progress;

		private void findViews(View view)
		{
			root = (ViewGroup) view.findViewById(R.id.root);
			invite = view.findViewById(R.id.invite);
			progress = (ProgressBar) view.findViewById(R.id.progressBar);
		}

		private void initViews()
		{
			// Hidden at first; updateProgress only reveals it if a task is still running after a
			// second.
			progress.setVisibility(View.GONE);
		}

		private void updateViews()
		{
			if (isAdded())
			{
				// Copied because cities that already have a row are struck off this list, and the
				// list from Arrays.asList cannot shrink.
				List<String> cities = new ArrayList<String>(blacklist);

				int i;
				// Walks the children backwards so removeViewAt does not shift indexes still to be
				// visited; only rows tagged with a String are touched, so the leading children
				// stay. A row whose city is still listed is kept, one whose city is gone is
				// removed.
				for (i = root.getChildCount() - 1; i >= 0; i--)
				{
					View item = root.getChildAt(i);
					Object item_tag = item.getTag();
					if (item_tag != null && item_tag instanceof String)
					{
						if (cities.contains(item_tag))
						{
							cities.remove(item_tag);
						}
						else
						{
							root.removeViewAt(i);
						}
					}
				}
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				// Each remaining city gets a new row inserted at index 2, after the first two
				// children; iterating backwards keeps list order. Example: list [A, B, C] with a
				// row for B present leaves [A, C], giving rows A, C, B.
				for (i = cities.size() - 1; i >= 0; i--)
				{
					String city = cities.get(i);

					View item = inflater.inflate(
							R.layout.item_hotelbanner_blacklist, null);

					((TextView) item.findViewById(R.id.text)).setText(city);

					item.setOnClickListener(new OnCityClickListener(city));
					item.setTag(city);

					root.addView(item, 2);
				}
				updateProgress();
			}
		}

		/**
		 * Runs two delayed checks on the UI thread: at 600 ms the spinner is hidden if the task is
		 * done or absent, and at 1000 ms it is shown if the task still runs. Tasks that end within
		 * a second never show it, and updateViews calls this again so the spinner hides after a
		 * run.
		 */
		void updateProgress()
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (task == null
							|| task.getStatus() == AsyncTask.Status.FINISHED)
					{
						progress.setVisibility(View.GONE);
					}
				}
			}, 600);

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (task != null
							&& task.getStatus() != AsyncTask.Status.FINISHED)
					{
						progress.setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}

	private final class OnCityClickListener implements View.OnClickListener
	{
		private String city;

		public OnCityClickListener(String city)
		{
			this.city = city;
		}

		@Override
		public void onClick(View v)
		{
			// Asks for confirmation; only the yes button starts a removal.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(getText(R.string.are_you_sure));
			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Replaces the tracked task before updateProgress so the spinner
							// follows the removal run.
							task = new UpdateBlackListTask(city).execute();
							viewHolder.updateProgress();
						}
					});

			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Canceled.
						}
					});

			alert.show();
		}
	}

	private class UpdateBlackListTask extends SimpleAsyncTask<Void, Void, Void>
	{
		private String removeCity;

		public UpdateBlackListTask(String removeCity)
		{
			super(HotelBannerBlacklistFragment.this, false);
			this.removeCity = removeCity;
		}

		@Override
		protected Void doInBackground() throws Exception
		{
			// Runs off the UI thread; removeCity is null for the initial load. The returned set is
			// copied into an array-backed list in the set's iteration order.
			Set<String> blacklistSet = User.getInstance()
					.removeFromBannerBlacklist(removeCity);
			blacklist = Arrays.asList(blacklistSet
					.toArray(new String[blacklistSet.size()]));
			return null;
		}

		@Override
		protected void onPostExecute(Void result, Fragment fragment,
				Activity activity)
		{
			// Back on the UI thread, rebuilds the rows from the new blacklist; updateViews does
			// nothing once the fragment is no longer added.
			viewHolder.updateViews();
		}
	}
}
