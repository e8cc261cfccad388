/*
 * Host fill-in for the Robolectric runs: Robolectric's own TabHost and TabSpec shadows keep tabs
 * apart from the views and find the tab widget only through the activity, so a tab host set up
 * before its view is attached fails (flight status). With these empty shadows the real TabHost runs.
 */
package com.selretec.travelloadv3.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Registered for every run in robolectric.properties, with {@link Spec}. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets the real TabHost.TabSpec run. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
