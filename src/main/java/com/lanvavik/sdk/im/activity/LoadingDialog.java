/*
 * Full-screen dialog made from the loading_progress layout with the dialog style. The one-argument
 * constructor makes it non-cancelable, and setMsg replaces the text of its content view.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvavik.sdk.im.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context, R.style.dialog);

        this.setContentView(R.layout.loading_progress);
        // Passing the flag as its own mask changes only that bit and leaves the other window flags
        // as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A touch outside never closes it; the back key closes it only when cancelable is true.
        setCanceledOnTouchOutside(false);
        setCancelable(cancelable);

        // The window fills the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void setMsg(String msg) {
        // The view is looked up on each call and is found because the content view is set in the
        // constructor.
        TextView tvContent = (TextView) findViewById(R.id.content);
        tvContent.setText(msg);
    }

    /**
     * The int is treated as a string resource id, not as text.
     */
    public void setMsg(int resId) {
        TextView tvContent = (TextView) findViewById(R.id.content);
        tvContent.setText(resId);
    }
}
