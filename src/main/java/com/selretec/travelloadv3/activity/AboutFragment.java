package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.Config;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the app version, the build, the server in use and the licences of the libraries.
 */
public class AboutFragment extends Fragment {

	private static final String TAG = AboutFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		((TextView) view.findViewById(R.id.versionNameTextView)).setText(getString(R.string.version, TLApplication.getAppVersion()));
		// Build number and date, then the server the app talks to (the same switch as in the profile).
		((TextView) view.findViewById(R.id.buildTextView)).setText(TLApplication.getBuildVersion() + " ("
				+ DateFormat.getDateFormat(getActivity()).format(TLApplication.getBuildDate()) + ")\n"
				+ getString(Config.TESTSERVER ? R.string.about_test_server : R.string.about_live_server));
		((TextView) view.findViewById(R.id.text)).setText(readLicenses());
		return view;
	}

	/**
	 * Returns the licence text of R.raw.license, or "" if it cannot be read.
	 */
	private String readLicenses() {
		try {
			InputStream in = getResources().openRawResource(R.raw.license);
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return text;
		} catch (Exception e) {
			Log.w(TAG, "license", e);
			return "";
		}
	}
}
