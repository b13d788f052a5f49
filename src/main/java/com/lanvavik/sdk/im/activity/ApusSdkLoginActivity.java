/*
 * Username and password login screen. A tap on the login button checks the input, shows the
 * loading dialog and calls UserApi.loginViaApus with the device ID, client id, source app and
 * credentials. On success it persists the account and finishes with RESULT_OK, and on error it
 * stays open. The register link opens ApusSdkRegActivity for REQ_REG, and when that returns
 * RESULT_OK this screen also finishes with RESULT_OK, so its caller sees a single success.
 */
package com.lanvavik.sdk.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.usercenter.ui.CommonEditText;

import org.json.JSONObject;

public class ApusSdkLoginActivity extends SDKActivity implements View.OnClickListener {
    /**
     * Request code for the registration screen, matched again in onActivityResult.
     */
    public static final int REQ_REG = 1000;


    private CommonEditText etUserName;
    private CommonEditText etPassword;

    private UserApi mUserApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apus_login_act);
        initViews();
    }

    private void initViews() {

        etUserName = (CommonEditText) findViewById(R.id.et_username);
        etPassword = (CommonEditText) findViewById(R.id.et_password);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_apus_login).setOnClickListener(this);
        findViewById(R.id.tv_reg).setOnClickListener(this);
        // UserApi is given the application context rather than this activity.
        mUserApi = new UserApi(getApplicationContext());
        etUserName.getEditText().requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_apus_login) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String cid = SdkManager.getConfig().getClientId();
            String userName = etUserName.getText().toString();
            String pwd = etPassword.getText().toString();
            // paramInvalid catches empty input before the length test; names of 3 to 64 characters
            // pass, so "ab" is rejected and "abc" accepted.
            if (paramInvalid(userName) || userName.length() < 3 || userName.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Passwords must have 6 to 32 characters, so "12345" is rejected and "123456"
            // accepted.
            if (paramInvalid(pwd) || pwd.length() < 6 || pwd.length() > 32) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Shown before the request starts and dismissed in both response callbacks.
            showLoading(getString(R.string.apus_loading));

            mUserApi.loginViaApus(androidId, cid, SdkManager.getConfig().getSourceApp(),
                    "1",
                    userName, pwd, new UserApi.ApusLoginResponseWrapper(this) {

                        @Override
                        public void onResponseSuccess(int ret, String msg, ApusAccountManager.Account u, JSONObject rawResult,
                                                      Bundle options) {
                            // The account is persisted before the result is set, so it is stored
                            // by the time the caller sees RESULT_OK.
                            u.persist(ApusSdkLoginActivity.this.getApplicationContext(), true);
                            Toast.makeText(mContext, ApusSdkLoginActivity.this.getString(R.string.apus_login_succ),
                                    Toast.LENGTH_SHORT).show();
                            dismissLoading();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(Exception e) {
                            // The screen stays open for another try, and the exception itself is
                            // not shown.
                            dismissLoading();
                            Toast.makeText(mContext, ApusSdkLoginActivity.this.getString(R.string.apus_login_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        } else if (v.getId() == R.id.tv_reg) {
            //注册
            Intent i = new Intent(this, ApusSdkRegActivity.class);
            // The registration outcome comes back through onActivityResult with REQ_REG.
            startActivityForResult(i, REQ_REG);
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Returns true as soon as any argument is null or empty, and false when none are, including
     * when called with no arguments.
     */
    private boolean paramInvalid(String... valueToInvalid) {
        for (String val : valueToInvalid) {
            if (TextUtils.isEmpty(val)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_REG:
                // Any other result, such as leaving registration with back, keeps this login
                // screen open.
                if (resultCode == RESULT_OK) {
                    //注册成功,登录成功,直接退出
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
