package com.selretec.travelloadv3.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for resources, views, text and files.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * True on layouts with a master and a detail pane side by side (resource bool dualpane).
	 */
	public static boolean isDualPane() {
		return TLApplication.getAppContext().getResources().getBoolean(R.bool.dualpane);
	}

	/**
	 * Takes a layout that was inserted into the group around the group's children out again: its
	 * children go back into the group, in their order. Does nothing unless it is the group's child.
	 */
	public static void removeInsertedLayout(ViewGroup group, ViewGroup inserted) {
		if (group != null && inserted.getParent() == group) {
			while (inserted.getChildCount() > 0) {
				View child = inserted.getChildAt(0);
				inserted.removeViewAt(0);
				group.addView(child);
			}
			group.removeView(inserted);
		}
	}

	/**
	 * Hides the soft keyboard shown for the window of view. A null view does nothing.
	 */
	public static void hideKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Colour value of a colour resource.
	 */
	public static int getColor(@ColorRes int colorResId) {
		return ContextCompat.getColor(TLApplication.getAppContext(), colorResId);
	}

	/**
	 * Converts density independent pixels to pixels of this screen.
	 */
	public static float dipToPx(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				TLApplication.getAppContext().getResources().getDisplayMetrics());
	}

	/**
	 * Like dipToPx, rounded to whole pixels.
	 */
	public static int toPx(int dip) {
		return Math.round(dipToPx(dip));
	}

	/**
	 * Turns the backslash escapes of server texts back into characters: "\n" (backslash, n)
	 * becomes a line break, likewise "\r", "\t", "\\", "\"" and "\'". Other backslashes stay.
	 * null gives null.
	 */
	public static String unescape(String text) {
		if (text == null || text.indexOf('\\') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < length) {
				char next = text.charAt(i + 1);
				switch (next) {
					case 'n': sb.append('\n'); i++; continue;
					case 'r': sb.append('\r'); i++; continue;
					case 't': sb.append('\t'); i++; continue;
					case '\\':
					case '"':
					case '\'': sb.append(next); i++; continue;
					default: break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Number of times c occurs in text (0 for null).
	 */
	public static int countOccurrences(String text, char c) {
		int count = 0;
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == c) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Parses an XML string into a DOM document. Document type declarations are refused and
	 * entities not expanded, as in ErrorUtils.checkXMLError.
	 */
	public static Document getXmlDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
			// Feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Language code of the app texts; see TLApplication.getAppLanguage().
	 */
	public static String getAppLanguage() {
		return TLApplication.getAppLanguage();
	}

	/**
	 * A sorted copy of the values.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> values) {
		List<T> list = new ArrayList<T>(values);
		Collections.sort(list);
		return list;
	}

	/**
	 * Logs every entry of the preferences (debug level).
	 */
	public static void logSharedPrefs(SharedPreferences prefs) {
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Log.d(TAG, entry.getKey() + " = " + entry.getValue());
		}
	}

	/**
	 * True when a Wi-Fi connection is up.
	 */
	public static boolean isWlanConnected() {
		ConnectivityManager cm = (ConnectivityManager) TLApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Shows the drawable without colour. The drawable is mutated, so other users of the same
	 * resource keep their colours.
	 */
	public static Drawable convertDrawableToGrayScale(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Drawable gray = drawable.mutate();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		gray.setColorFilter(new ColorMatrixColorFilter(matrix));
		return gray;
	}

	/**
	 * True when text holds at least one digit.
	 */
	public static boolean containsDigit(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (Character.isDigit(text.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the stream into the file dst and closes both.
	 */
	public static void copyFile(InputStream in, File dst) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			try {
				in.close();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Click on the forward hint: opens a mail to the import address (string forward_mail), to
	 * which the user forwards booking mails. Without a mail app the address is copied to the
	 * clipboard.
	 */
	public static class OnForwardMailClickListener implements View.OnClickListener {

		private final Fragment fragment;

		public OnForwardMailClickListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			if (!fragment.isAdded()) {
				return;
			}
			String mail = fragment.getString(R.string.forward_mail);
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null));
			try {
				fragment.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ClipboardManager clipboard = (ClipboardManager) fragment.getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(mail, mail));
				Toast.makeText(fragment.getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
