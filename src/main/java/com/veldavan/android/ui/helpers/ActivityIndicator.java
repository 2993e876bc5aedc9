package com.veldavan.android.ui.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog shown over a screen while a request runs. A message set with
 * setTemporalMessage is used for the next show only; later shows go back to the default message.
 */
public class ActivityIndicator {

    private static final String DEFAULT_MESSAGE = "Loading...";

    private Context context;
    private ProgressDialog dialog;
    private boolean cancelable = true;
    private String temporalMessage;

    public ActivityIndicator(Context context) {
        this.context = context;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setTemporalMessage(String message) {
        this.temporalMessage = message;
    }

    public void show() {
        // A finishing activity can no longer take a window, so nothing is shown then.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        String message = temporalMessage != null ? temporalMessage : DEFAULT_MESSAGE;
        // Cleared only after the finishing check, so a message set before a skipped show is kept
        // for the next show.
        temporalMessage = null;
        if (dialog == null) {
            // Built once and kept; later shows only change its message and cancelability.
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
        }
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // A second show while the dialog is up only updates the message.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        // Safe to call when show was never called or was skipped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
