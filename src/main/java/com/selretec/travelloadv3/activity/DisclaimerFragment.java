/*
 * Shows the disclaimer text followed by a contact mail line, with the mail addresses and web
 * addresses in it made tappable.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selretec.travelload.R;

/**
 * The legal notice: the disclaimer text with the provider's mail address as a link.
 */
public class DisclaimerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_disclaimer, container, false);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(getString(R.string.disc_text) + "\n\n" + getString(R.string.disc_mail));
		// This runs after setText because Linkify scans the text the view already holds.
		Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		return view;
	}
}
