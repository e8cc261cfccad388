package com.selretec.travelloadv3.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selretec.travelload.R;

/**
 * Shows a text such as the terms or the privacy policy. The text is fetched once and cached by
 * {@link MoreFragment}; HTML markup is rendered and its links can be clicked.
 */
public class TextFragment extends Fragment {

	private static final String ARG_TEXT = "text";

	public static TextFragment newInstance(String text) {
		TextFragment fragment = new TextFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms, container, false);
		TextView textView = (TextView) view.findViewById(R.id.text);
		String text = getArguments().getString(ARG_TEXT);
		if (text == null) {
			text = "";
		}
		if (text.matches("(?s).*<[a-zA-Z/][^>]*>.*")) {
			textView.setText(Html.fromHtml(text));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			textView.setText(text);
			Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		return view;
	}
}
