package com.selretec.travelloadv3.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.selretec.travelload.R;

/**
 * The help screen (layout fragment_help_overlay). Its buttons (button1, button2) and its close
 * text (textView9) are reported to the callback by view id.
 */
public class HelpLayout extends RelativeLayout {

	/**
	 * Told which of the help screen's buttons was clicked.
	 */
	public interface HelpOverlayCallback {
		void onHelpButtonClick(int viewId);
	}

	private HelpOverlayCallback callback;

	public HelpLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.fragment_help_overlay, this, true);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onHelpButtonClick(v.getId());
				}
			}
		};
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.textView9 }) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(listener);
			}
		}
	}

	public void setCallback(HelpOverlayCallback callback) {
		this.callback = callback;
	}
}
