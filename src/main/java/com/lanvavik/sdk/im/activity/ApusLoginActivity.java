/*
 * Hosts a login fragment and passes its outcome to the shared account proxy. onCreate inflates the
 * layout and either creates the fragment with the device's Android ID and the configured client
 * id, or picks up the one the fragment manager restored. It then attaches a callback that shows
 * and hides the loading dialog inherited from SDKActivity around the Google and Facebook steps.
 * Success hands the account to AccountProxyImpl and finishes with RESULT_OK, while login failure
 * and the back key report fail or cancel to that same proxy.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.fragment.ILoginCallback;
import com.lanvavik.sdk.im.fragment.LoginFragment;
import com.lanvavik.usercenter.AccountProxyImpl;

public class ApusLoginActivity extends SDKActivity implements View.OnClickListener {

    private LoginFragment mLoginFragment;
    private TextView tvLoginText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apus_login_center_act);
        initViews();

        // A null bundle means first creation; after recreation the fragment manager has already
        // restored the fragment, so adding again would put a second one in R.id.fragment.
        if (savedInstanceState == null) {
            mLoginFragment = LoginFragment.newInstance(
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                    SdkManager.getConfig().getClientId());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, mLoginFragment)
                    .commit();
        } else {
            mLoginFragment = (LoginFragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        // Set after both branches so that a restored fragment also reports to this activity
        // instance.
        mLoginFragment.setLoginCallback(new ILoginCallback() {
            @Override
            public final void onPrePrepare(int type) {
                // Only Google shows a message at this stage; onPrepareFinish still dismisses,
                // which is harmless with no dialog because dismissal ignores null.
                if (type == Constants.UTYPE_GOOGLE) {
                    showLoading(getString(R.string.register_via_google_waiting));
                }
            }

            @Override
            public final void onPrepareFinish() {
                dismissLoading();
            }

            @Override
            public final void onPreRegister(int type) {
                // The early return keeps the Google check from running; types other than Facebook
                // and Google show no dialog.
                if (type == Constants.UTYPE_FACEBOOK) {
                    showLoading(getString(R.string.register_via_facebook));
                    return;
                }
                if (type == Constants.UTYPE_GOOGLE) {
                    showLoading(getString(R.string.register_via_google));
                }
            }

            @Override
            public final void onRegisterSuccess(ApusAccountManager.Account result) {
                dismissLoading();
                // A null account keeps the screen open so the user can retry, and the proxy is not
                // told.
                if (result == null) {
                    Toast.makeText(ApusLoginActivity.this, getString(R.string.register_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AccountProxyImpl.getInstance().callbackSuccess(result);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public final void onLoginFailed(int ret) {
                dismissLoading();
                AccountProxyImpl.getInstance().callbackFail(ret);
            }
        });
    }

    private void initViews() {
        findViewById(R.id.user_center_top_content).setOnClickListener(this);
    }

    /**
     * 打开页面
     */
    public static void startMeForResult(Activity from, Class activityClass, int requestCode) {
        // Launches whatever class is passed, not necessarily this one; the outcome reaches from's
        // onActivityResult under requestCode.
        Intent i = new Intent(from, activityClass);
        from.startActivityForResult(i, requestCode);
    }

    public static void startMe(Context context, Class activityClass) {
        Intent i = new Intent(context, activityClass);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Super finishes the activity first; cancel is then reported only on this back path, not
        // on other ways of closing.
        super.onBackPressed();

        AccountProxyImpl.getInstance().callbackCancel();
    }
}
