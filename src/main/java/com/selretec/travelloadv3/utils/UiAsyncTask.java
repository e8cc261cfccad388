package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selretec.travelloadv3.views.TLProgressDialog;

/**
 * Base class for AsyncTasks.<br>
 * <br>
 * Handles progress dialog (by subclass opt-in), context check and error
 * handling.
 */
public abstract class UiAsyncTask<Params, Progress, Result> extends ExceptionAsyncTask<Params, Progress, Result> {
	protected Activity activity;
	protected Fragment fragment;
	protected boolean showProgressDialog;

	private AlertDialog progressDialog;

	/**
	 * The activity is taken from the fragment now; it is null if the fragment is not attached yet,
	 * and then no progress dialog is shown.
	 */
	public UiAsyncTask(@NonNull Fragment fragment, boolean showProgressDialog) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.showProgressDialog = showProgressDialog;
	}

	public UiAsyncTask(@NonNull Activity activity, boolean showProgressDialog) {
		this.activity = activity;
		this.showProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// No dialog when already cancelled or without an activity; onPostExecute dismisses only a
		// dialog that was shown.
		if (!isCancelled() && showProgressDialog && activity != null)
			progressDialog = TLProgressDialog.show(activity);
	}
	
	@Override
	@SafeVarargs
	protected final void onProgressUpdate(Progress... values) {
		super.onProgressUpdate(values);
		// Progress is dropped once the fragment is detached or the activity is finishing.
		if (isContextValid()) {
			onProgressUpdate(fragment, activity, values);
		}
	}

	@SafeVarargs
	private final void onProgressUpdate(Fragment fragment, Activity activity, Progress... values) {
		// Subclasses receive only the first value, or null when none was published.
		onProgressUpdate(fragment, activity, (values == null || values.length == 0 ? null : values[0]));
	}

	protected void onProgressUpdate(Fragment fragment, Activity activity, Progress values) {
		// provide subclass with event
	}

	@Override
	protected final void onPostExecute(@Nullable Exception exception, @Nullable Result result) {
		// Dismissing can throw if the activity's window is already gone; that must not stop the
		// callbacks below.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Evaluated once so every callback sees the same answer. A failure takes precedence over
		// context validity, and onPostExecuteFinally runs in all three cases.
		boolean isContextValid = isContextValid();
		if (exception != null) {
			onPostExecuteFailure(exception, isContextValid, fragment, activity);
		}
		else if (!isContextValid) {
			// With an invalid context the result is not delivered to onPostExecuteSuccess;
			// subclasses get it together with an InvalidContextException.
			onPostExecuteSuccessInvalidContext(result, appendConstructorStackTrace(new InvalidContextException()));
		}
		else {
			onPostExecuteSuccess(result, fragment, activity);
		}
		onPostExecuteFinally(result, isContextValid, fragment, activity);
	}

	/**
	 * when context is valid (fragment active and/or activity active)
	 * 
	 * @param result
	 * @param fragment
	 * @param activity
	 */
	protected void onPostExecuteSuccess(@Nullable Result result, Fragment fragment, Activity activity) {
		// no special treatment
	}

	/**
	 * all cases of invalid context are wrapped in the same error
	 * 
	 * @see #isContextValid()
	 * @param result
	 * @param exception
	 */
	protected void onPostExecuteSuccessInvalidContext(@Nullable Result result, @NonNull InvalidContextException exception) {
		// no special treatment
	}

	/**
	 * normal exception (e.g. IOException)
	 * 
	 * @param exception
	 * @param isContextValid
	 * @param fragment
	 * @param activity
	 */
	protected void onPostExecuteFailure(@NonNull Exception exception, boolean isContextValid, Fragment fragment, Activity activity) {
		// Activity-only tasks pass a null fragment manager.
		ErrorUtils.handleExceptions(activity, fragment == null ? null : fragment.getFragmentManager(), "", exception);
	}

	/**
	 * always triggered (use methods which none of activity/fragment reference
	 * because 'invalid'
	 * 
	 * @param result
	 */
	protected void onPostExecuteFinally(@Nullable Result result, boolean isContextValid, Fragment fragment, Activity activity) {
		// no special treatment
	}

	/**
	 * A detached fragment makes the context invalid even while its activity is alive. Without a
	 * fragment, the task is valid only while the activity is non-null and not finishing.
	 */
	public boolean isContextValid() {
		if (fragment != null && !fragment.isAdded()) {
			Log.w(getClass().getSimpleName(), "Finished Task, but Fragment not valid (anymore): " + fragment);
			return false;
		}
		if (activity != null && !activity.isFinishing()) {
			return true;
		}
		Log.w(getClass().getSimpleName(), "Finished Task, but activity not valid (anymore): " + activity);
		return false;
	}

	@Override
	protected abstract Result doInBackground() throws Exception;

	static class InvalidContextException extends Exception {
	}
}
