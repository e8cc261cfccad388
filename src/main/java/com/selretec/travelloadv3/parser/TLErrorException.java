package com.selretec.travelloadv3.parser;

import android.support.annotation.StringRes;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.ErrorUtils;

/**
 * An error reported by the server (an &lt;error code="..." message="..."/&gt; reply) or by the
 * app with its own negative code. The message is the server's text, never null.
 */
public class TLErrorException extends Exception {

	private final String code;
	private final String url;
	private int messageResource;

	public TLErrorException(String code, String message, String url) {
		this(code, message, url, null);
	}

	public TLErrorException(String code, String message, String url, Throwable cause) {
		super(message == null ? "" : message, cause);
		this.code = code;
		this.url = url;
	}

	/** The error code as sent, e.g. "1001". */
	public String getCode() {
		return code;
	}

	/**
	 * The text to show: the one set by {@link #setMessageResource(int)}, else the text of the code
	 * ({@link ErrorUtils#getMessageResource(String)}); server_err for a code that is not a number.
	 */
	public @StringRes int getMessageResource() {
		if (messageResource != 0) {
			return messageResource;
		}
		try {
			return ErrorUtils.getMessageResource(code);
		} catch (NumberFormatException e) {
			return R.string.server_err;
		}
	}

	public void setMessageResource(@StringRes int messageResource) {
		this.messageResource = messageResource;
	}

	@Override
	public String toString() {
		return "TLErrorException [code=" + code + ", message=" + getMessage() + ", url=" + url + "]";
	}
}
