/*
 * Each create call builds a new ProgressDialog with the loading text, which the caller then shows
 * and dismisses.
 */
package com.mivorio.dev283381.app337041;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** The screens' dialog 0: a spinner while something loads. */
public final class DialogFactory {
    /**
     * No instances; create is static.
     */
    private DialogFactory() {
    }

    public static Dialog create(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
