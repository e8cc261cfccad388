/*
 * Shows a swipeable gallery of images loaded from file paths passed in the fragment arguments, and
 * when an event id is given lets the delete menu action remove the shown image. onCreateView sets
 * up an ImageSwitcher with fade animations and routes its touches through a GestureDetector whose
 * fling handler moves index by one and loads that path. index is shared by the fling handler and
 * the delete action, so delete acts on the image on screen.
 */
package com.selretec.travelloadv3.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.BitmapUtils;

import java.util.ArrayList;

public class ImageGalleryFragment extends Fragment implements ViewSwitcher.ViewFactory
{
	private static final String ARG_PATHS = "paths";
	private static final String ARG_CID = "cid";

	private static final String TAG = ImageGalleryFragment.class
			.getSimpleName();

	/**
	 * Only horizontal travel counts: more than 120 px with horizontal speed above 200 px/s moves
	 * one image. Example: a drag from x 500 to x 300 at -800 px/s covers 200 px leftward, so index
	 * drops by one if it is above 0. The ends are clamped, with no wrap-around.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			{
				if (index > 0)
				{
					Log.v(TAG, "showPrevious: " + (index - 1));
					imageSwitcher.setImageDrawable(BitmapUtils
							.loadDrawableFromPath(paths.get(--index)));

				}
			}
			else if (((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			{
				if (index < paths.size() - 1)
				{
					Log.v(TAG, "showNext: " + (index + 1));
					imageSwitcher.setImageDrawable(BitmapUtils
							.loadDrawableFromPath(paths.get(++index)));
				}
			}

			return false;
		}
	}

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	ArrayList<String> paths;

	private ImageSwitcher imageSwitcher;

	/**
	 * Position in paths of the image on screen; starts at the first path.
	 */
	private int index = 0;

	private String eventCid;

	/**
	 * Both values travel in the argument bundle; eventCid may be null, which turns the delete
	 * action off.
	 */
	public static ImageGalleryFragment newInstance(ArrayList<String> paths,
			String eventCid)
	{
		ImageGalleryFragment fragment = new ImageGalleryFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_PATHS, paths);
		args.putString(ARG_CID, eventCid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_gallery, container,
				false);

		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.switcher);
		// setFactory comes before any setImageDrawable, since the switcher gets its child
		// ImageViews from makeView.
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_out));

		final GestureDetector gestureDetector = new GestureDetector(
				getActivity(), new GestureListener());
		// Returns the inverse of the detector's result, so the down event the detector does not
		// claim is consumed here, which keeps the later move and up events, and so the fling,
		// coming to this listener.
		imageSwitcher.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return !gestureDetector.onTouchEvent(event);
			}
		});

		paths = (ArrayList<String>) getArguments().getSerializable(ARG_PATHS);
		eventCid = getArguments().getString(ARG_CID);
		// Requires at least one path, since the first image is loaded at index 0.
		Drawable drawable = BitmapUtils.loadDrawableFromPath(paths.get(index));
		imageSwitcher.setImageDrawable(drawable);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// With an event id, deletes the file at the current index, removes the event's image
		// record and leaves the gallery at once; without one the action does nothing here.
		if (item.getItemId() == R.id.action_delete)
		{
			// Delete from the filesystem
			if (eventCid != null)
			{
				BitmapUtils.deleteImage(paths.get(index));
				// Remove from event
				TLApplication.getDB().removeEventImage(eventCid);

				getFragmentManager().popBackStackImmediate();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the ImageSwitcher to build its child views: transparent, with the image fitted
	 * inside and filling the switcher.
	 */
	public View makeView()
	{
		ImageView i = new ImageView(getActivity());
		i.setBackgroundColor(0x00000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}
}
