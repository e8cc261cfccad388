package com.selretec.travelloadv3.utils;

import android.os.AsyncTask;

/**
 * Similar to an {@link AsyncTask}, but all {@link Exception exceptions} that
 * may be thrown in {@link #doInBackground()} are caught and handed to
 * {@link #onPostExecute(Exception, Object)}. The stack trace of the
 * constructor call is appended to the caught exception.
 */
public abstract class ExceptionAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private Params[] params;
	protected Exception exception = null;
	protected final StackTraceElement[] constructorTrace;

	public ExceptionAsyncTask() {
		super();
		constructorTrace = new Throwable().getStackTrace();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			this.params = params;
			return doInBackground();
		} catch (Exception e) {
			exception = appendConstructorStackTrace(e);
			return null;
		}
	}

	protected abstract Result doInBackground() throws Exception;

	protected <E extends Exception> E appendConstructorStackTrace(E exception) {
		StackTraceElement[] s1 = exception.getStackTrace(), s2 = constructorTrace;

		StackTraceElement[] stackTrace = new StackTraceElement[s1.length
				+ s2.length];
		for (int i = 0; i < stackTrace.length; ++i)
			stackTrace[i] = i < s1.length ? s1[i] : s2[i - s1.length];
		exception.setStackTrace(stackTrace);

		return exception;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(Result result) {
		super.onPostExecute(result);
		onPostExecute(exception, result);
	}

	protected void onPostExecute(Exception exception, Result result) {
		if (exception != null) {
			exception.printStackTrace();
		}
	}

	public Params[] getParams() {
		return params;
	}
}
