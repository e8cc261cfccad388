/*
 * Decodes the text extra of an Intent as URL-safe Base64, then UTF-8, then JSON, and checks that
 * the object has the provider, id and resdate keys. Every failure, from a missing extra to
 * malformed JSON, lands in one catch. The catch logs it and passes one generic message to the
 * optional callback.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

public class TLImportHandler {
	private static final String TAG = TLImportHandler.class.getSimpleName();

	public static final String MIME_TYPE_JSON = "application/json";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_RESERVATION_ID = "id";
	public static final String KEY_RESERVATION_DATE = "resdate";

	private final Context context;
	private final Callback callback;

	public TLImportHandler(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void handleData(Intent intent) {
		try {
			if (!intent.hasExtra(Intent.EXTRA_TEXT)) {
				throw new IllegalArgumentException("No data found");
			}
			// URL_SAFE expects '-' and '_' in place of '+' and '/'. A string that does not decode
			// throws, and that goes to the generic error below.
			byte[] data = Base64.decode(intent.getExtras().getString(Intent.EXTRA_TEXT), Base64.URL_SAFE);
			String jsonString = new String(data, "utf-8");
			JSONObject json = new JSONObject(jsonString);

			validate(json);
		}
		catch (Exception e) {
			Log.e(TAG, "handleData", e);
			complain("Error while handling imported data");
		}
	}

	/**
	 * Keys are checked in this order, and only the first missing one is named. has() tests
	 * presence only, so a key holding JSON null still passes.
	 */
	private boolean validate(JSONObject json) throws IllegalArgumentException {
		if (!json.has(KEY_PROVIDER)) {
			throw new IllegalArgumentException("JSON must contain key: provider");
		}
		if (!json.has(KEY_RESERVATION_ID)) {
			throw new IllegalArgumentException("JSON must contain key: id");
		}
		if (!json.has(KEY_RESERVATION_DATE)) {
			throw new IllegalArgumentException("JSON must contain key: resdate");
		}
		return true;
	}

	private void complain(String message) {
		if (callback != null) {
			callback.onError(message);
		}
	}

	public interface Callback {
		void onError(String errorMsg);
	}
}
