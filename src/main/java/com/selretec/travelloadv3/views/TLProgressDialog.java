package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Modal spinner shown while a task runs. It cannot be cancelled by the user; the task dismisses
 * it.
 */
public class TLProgressDialog extends AlertDialog {

	protected TLProgressDialog(Context context) {
		super(context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getContext());
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
		frame.setPadding(pad, pad, pad, pad);
		ProgressBar spinner = new ProgressBar(getContext());
		spinner.setIndeterminate(true);
		frame.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.CENTER));
		setView(frame);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates the dialog and shows it at once.
	 */
	public static AlertDialog show(Context context) {
		TLProgressDialog dialog = new TLProgressDialog(context);
		dialog.show();
		return dialog;
	}
}
