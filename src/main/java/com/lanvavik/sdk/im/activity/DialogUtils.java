/*
 * Static helpers that show or dismiss a dialog. Both do nothing when the dialog is null or its
 * context is an Activity that is finishing, and both swallow any Throwable so the caller carries
 * on.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class DialogUtils {

    public static void showDialog(Dialog dialog) {
        if (dialog == null) return;

        try {
            Context context = dialog.getContext();
            // Skipped only when the context is an Activity that is finishing.
            if (null != context && context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            // A dialog that is already showing is left alone, so repeated calls don't show it
            // again.
            if (null != dialog && dialog.isShowing()) {
                return;
            }
            dialog.show();
        } catch (Throwable ignored) {
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog == null) return;

        try {
            Context context = dialog.getContext();
            // While the owning activity is finishing, the dialog is left for the window teardown.
            if (null != context && context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }

        } catch (Throwable ignored) {
        }
    }
}
