/*
 * Base for background tasks that optionally shows a progress dialog and hands progress and results
 * to the subclass only while its fragment or activity is still usable. onPreExecute shows the
 * dialog. onPostExecute receives the exception and result, dismisses the dialog, then makes
 * exactly one of three choices. If the context is invalid, it calls only onPostExecuteFinally. If
 * onException handles the exception, it calls onPostExecuteFinally. Otherwise it calls the
 * subclass onPostExecute and then onPostExecuteFinally.
 */
package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selretec.travelloadv3.views.TLProgressDialog;

@Deprecated
public abstract class SimpleAsyncTask<Params, Progress, Result> extends ExceptionAsyncTask<Params, Progress, Result> {

    private AlertDialog progressDialog;
    protected boolean showProgressDialog;
    protected Fragment fragment;
    protected Activity activity;

    public SimpleAsyncTask(Fragment fragment, boolean showProgressDialog) {
        super();
        this.fragment = fragment;
        // The activity is captured once, at construction. If the fragment is not yet attached,
        // activity stays null, so no dialog is shown and results are not delivered.
        this.activity = fragment.getActivity();
        this.showProgressDialog = showProgressDialog;
    }

    public SimpleAsyncTask(Activity activity, boolean showProgressDialog) {
        super();
        this.activity = activity;
        this.showProgressDialog = showProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


        // A dialog needs a non-null activity, and a cancelled task shows none.
        if (!isCancelled() && this.showProgressDialog && activity != null) {
            progressDialog = TLProgressDialog.show(activity);
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);

        if (isContextValid()) {
            onProgressUpdate(fragment, activity, values);
        }
    }

    protected void onProgressUpdate(Fragment fragment, Activity mActivity, Progress... values) {

    }

    @Override
    protected final void onPostExecute(Exception exception, Result result) {

        // hide progress dialog
        try {
            // A failing dismiss is printed and ignored, so the result is still dispatched.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isContextValid()) {
            onPostExecuteFinally(fragment, activity);
        } else if (exception != null && onException(exception, fragment, activity)) {
            onPostExecuteFinally(fragment, activity);
        } else {
            onPostExecute(result, fragment, activity);
            onPostExecuteFinally(fragment, activity);
        }
    }


    protected abstract void onPostExecute(Result result, Fragment mFragment, Activity mActivity);

    protected boolean onException(Exception e, Fragment mFragment, Activity mActivity) {

        return ErrorUtils.handleExceptions(mActivity, mFragment == null ? null : mFragment.getFragmentManager(), "", e);
    }

    protected void onPostExecuteFinally(Fragment fragment, Activity mActivity) {

    }

    /**
     * Invalid means the fragment is set but not added, or the activity is null or finishing.
     */
    public boolean isContextValid() {
        if (fragment != null && !fragment.isAdded()) {
            Log.w(this.getClass().getSimpleName(), "Finished Task, but Fragment not valid (anymore): " + fragment);
            return false;
        } else if (activity == null || activity.isFinishing()) {
            Log.w(this.getClass().getSimpleName(), "Finished Task, but activity not valid (anymore): " + activity);
            return false;
        }

        return true;
    }

}
