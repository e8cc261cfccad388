/*
 * Hosts a WebView from the fragment_webview layout with JavaScript, DOM storage and zoom enabled.
 * The loading flag is set when a page starts and cleared when it finishes. That flag decides
 * whether the reload/stop button stops or reloads, which icon it shows and whether the progress
 * bar is visible. The page history survives recreation through saveState and restoreState, and the
 * URL from the arguments is loaded only when nothing can be restored. The WebView follows the
 * fragment's resume, pause and view destruction.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.OnBackPressedListener;

import java.io.Serializable;

/**
 * Shows a web page (FAQ, check-in, flight status, weather forecast, hotel booking) with forward
 * and reload/stop buttons. Back goes back in the page history first. A copy list
 * ({titles[], values[]}, e.g. {{"Flight: XY 123"}, {"XY 123"}}) lets the user copy one of the
 * values to the clipboard, e.g. to fill in a check-in form.
 */
public class WebFragment extends Fragment implements OnBackPressedListener {

	private static final String ARG_URL = "url";
	private static final String ARG_COPY = "copy";

	private WebView webView;
	private ImageButton reloadStop;
	private ProgressBar progress;
	/**
	 * Tracks whether a page is loading; only setLoading writes it.
	 */
	private boolean loading;

	/**
	 * @param copyList a String[][] {titles, values} of copyable values, or null
	 */
	public static WebFragment newInstance(String url, Serializable copyList) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putSerializable(ARG_COPY, copyList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebView) view.findViewById(R.id.webView1);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		reloadStop = (ImageButton) view.findViewById(R.id.button_reload_stop);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Links open inside this view, so the copy button stays at hand.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setLoading(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				setLoading(false);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The WebChromeClient reports progress from 0 to 100.
				progress.setProgress(newProgress);
			}
		});

		view.findViewById(R.id.button_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		reloadStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loading) {
					webView.stopLoading();
					// The flag and icon are reset here at once rather than left to the client
					// callbacks.
					setLoading(false);
				} else {
					webView.reload();
				}
			}
		});
		setupCopyButton(view.findViewById(R.id.button_copy));

		// restoreState returns null when the bundle holds no saved history. A fresh start and a
		// failed restore therefore both load the URL.
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
			// Set before loadUrl so the stop icon shows even before onPageStarted arrives.
			setLoading(true);
			webView.loadUrl(getArguments().getString(ARG_URL));
		}
		return view;
	}

	private void setupCopyButton(View copyButton) {
		final String[][] copyList = (String[][]) getArguments().getSerializable(ARG_COPY);
		// Needs a titles row and a values row, and is hidden when there are no titles. The dialog
		// lists the titles and copies the value at the same index, e.g. tapping the first title
		// copies copyList[1][0].
		if (copyList == null || copyList.length < 2 || copyList[0].length == 0) {
			copyButton.setVisibility(View.GONE);
			return;
		}
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.copy_to_clipboard)
						.setItems(copyList[0], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copy(copyList[0][which], copyList[1][which]);
							}
						}).show();
			}
		});
	}

	private void copy(String title, String value) {
		// The clip label is the title and the clip text is the value. The toast shows the copied
		// value.
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(title, value));
		Toast.makeText(getActivity(), getString(R.string.copied, value), Toast.LENGTH_SHORT).show();
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		// The views are skipped when reloadStop is null, which is the case after onDestroyView
		// cleared it. The flag is still stored.
		if (reloadStop != null) {
			reloadStop.setImageResource(loading ? R.drawable.menu_stop : R.drawable.menu_reload);
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when the back press was used for the page history, false to let the host
		// handle it.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back/forward list into the fragment's own state bundle, which onCreateView
			// later passes to restoreState.
			webView.saveState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The WebView is destroyed with the view. The fields are cleared, so a later onBackPressed
		// or onSaveInstanceState finds null and skips the WebView.
		webView.destroy();
		webView = null;
		reloadStop = null;
		super.onDestroyView();
	}
}
