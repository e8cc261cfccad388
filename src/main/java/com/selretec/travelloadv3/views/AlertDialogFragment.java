/*
 * Shows a non-cancelable alert built from values stored in the fragment's argument Bundle, and
 * reports the button pressed to an optional Handler as MSG_POSITIVE or MSG_NEGATIVE. newInstance
 * creates the Bundle and fills in defaults, the setters overwrite entries in it, and
 * onCreateDialog reads them back when the dialog is built. The setters must therefore run after
 * newInstance and before the dialog is shown.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = "travelloadV3.AlertDialogFragment";
    public static final int MSG_POSITIVE = 0;
    public static final int MSG_NEGATIVE = 1;

    private static final String ARG_TWO_BUTTON = "two_button";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ICON = "icon";

    /**
     * Receives MSG_POSITIVE or MSG_NEGATIVE as empty messages; when null, a click only dismisses
     * the dialog.
     */
    private Handler handler;


    public static AlertDialogFragment newInstance(Handler positiveHandler, boolean twobutton) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_TWO_BUTTON, twobutton);
        AlertDialogFragment dlg = new AlertDialogFragment();
        dlg.setArguments(args);
        // init must follow setArguments, since every setter writes into getArguments().
        dlg.init();
        dlg.handler = positiveHandler;

        return dlg;
    }

    private void init() {
        // Defaults are an empty message and the error string as the title; no icon is stored, so
        // ARG_ICON reads back as 0.
        setMessage("");
        setTitle(R.string.error);
    }

    public void setMessage(String msg) {
        getArguments().putString(ARG_MESSAGE, msg);
    }

    /**
     * The text is resolved through the application context at once, so the Bundle holds the
     * string, not the resource id.
     */
    public void setMessage(int resId) {
        setMessage(TLApplication.getAppContext().getString(resId));
    }

    public void setTitle(String msg) {
        getArguments().putString(ARG_TITLE, msg);
    }

    public void setTitle(int resId) {
        setTitle(TLApplication.getAppContext().getString(resId));
    }

    public void setIcon(int resId) {
        getArguments().putInt(ARG_ICON, resId);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString(ARG_MESSAGE));
        builder.setTitle(getArguments().getString(ARG_TITLE));
        // getInt gives 0 when setIcon was never called.
        builder.setIcon(getArguments().getInt(ARG_ICON));
        // The back key and taps outside do not close it, so pressing a button is the user's only
        // way to close the dialog.
        builder.setCancelable(false);


        builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_POSITIVE);
                }

                dialog.dismiss();
            }
        });

        // The cancel button exists only for two-button dialogs; otherwise MSG_NEGATIVE is never
        // sent.
        if (getArguments().getBoolean(ARG_TWO_BUTTON)) {
            builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_NEGATIVE);
                    }

                    dialog.dismiss();
                }
            });
        }


        return builder.create();
    }

}
