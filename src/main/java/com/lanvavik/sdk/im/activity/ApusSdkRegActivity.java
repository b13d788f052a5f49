/*
 * Registration form for a new account. A tap on the submit button checks four fields in a fixed
 * order and stops at the first failure with that field's toast. Otherwise it shows the loading
 * dialog and calls UserApi.registerViaApus with the device ID, client id, source app, both
 * passwords and the nickname. Success persists the account and finishes with RESULT_OK, which
 * ApusSdkLoginActivity uses to close itself as well.
 */
package com.lanvavik.sdk.im.activity;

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

public class ApusSdkRegActivity extends SDKActivity implements View.OnClickListener {
    private CommonEditText etUserName;
    private CommonEditText etPassword;
    private CommonEditText etPassword2;
    private CommonEditText etNick;
    private UserApi mUserApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apus_reg_act);
        initViews();
    }

    private void initViews() {
        etUserName = (CommonEditText) findViewById(R.id.et_username);
        etPassword = (CommonEditText) findViewById(R.id.et_password);
        etPassword2 = (CommonEditText) findViewById(R.id.et_password2);
        etNick = (CommonEditText) findViewById(R.id.et_nick);
        findViewById(R.id.btn_apus_login).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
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
            String pwd2 = etPassword2.getText().toString();
            String showName = etNick.getText().toString();
            // Checks run in the order name, nickname, password, confirmation; for example, name
            // "ab" gives the name error even if the passwords also differ.
            if (paramInvalid(userName) || userName.length() < 3 || userName.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_name_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The nickname follows the same 3 to 64 character rule as the username.
            if (paramInvalid(showName) || showName.length() < 3 || showName.length() > 64) {
                Toast.makeText(this, getString(R.string.apus_reg_nick_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Passwords must have 6 to 32 characters, the same range the login screen uses.
            if (paramInvalid(pwd) || pwd.length() < 6 || pwd.length() > 32) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The confirmation must match exactly, including case, so "secret1" against "Secret1"
            // is rejected.
            if (paramInvalid(pwd2) || !pwd2.equals(pwd)) {
                Toast.makeText(this, getString(R.string.apus_reg_pwd2_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Shown before the request and dismissed in both callbacks.
            showLoading(getString(R.string.apus_loading));

            mUserApi.registerViaApus(androidId, cid, SdkManager.getConfig().getSourceApp(),
                    "1",
                    userName, pwd, pwd2, showName, new UserApi.ApusRegisterResponseWrapper(this) {

                        @Override
                        public void onResponseSuccess(int ret, String msg, ApusAccountManager.Account u, JSONObject rawResult,
                                                      Bundle options) {
                            // Persisted before RESULT_OK, so the login screen that finishes on
                            // that result leaves a stored account behind.
                            u.persist(ApusSdkRegActivity.this.getApplicationContext(), true);
                            Toast.makeText(mContext, ApusSdkRegActivity.this.getString(R.string.apus_reg_succ),
                                    Toast.LENGTH_SHORT).show();
                            dismissLoading();

                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(Exception e) {
                            dismissLoading();
                            // The toast appends the exception's string form to the failure text,
                            // and the form stays open for another try.
                            Toast.makeText(mContext, ApusSdkRegActivity.this.getString(R.string.apus_reg_fail) + e,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Returns true if any argument is null or empty.
     */
    private boolean paramInvalid(String... valueToInvalid) {
        for (String val : valueToInvalid) {
            if (TextUtils.isEmpty(val)) {
                return true;
            }
        }
        return false;
    }
}
