/*
 * Base activity that keeps at most one loading dialog. showLoading reuses it or creates a
 * cancelable one and updates its text, and dismissLoading drops it, so the next show creates a new
 * dialog.
 */
package com.lanvavik.sdk.im.activity;

import android.support.v4.app.FragmentActivity;

public class SDKActivity extends FragmentActivity {
    private LoadingDialog mLoadingDialog;

    protected void dismissLoading() {
        DialogUtils.dismissDialog(mLoadingDialog);
        mLoadingDialog = null;
    }

    protected void showLoading(String msg) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, true);
        }

        mLoadingDialog.setMsg(msg);
        DialogUtils.showDialog(mLoadingDialog);
    }
}
