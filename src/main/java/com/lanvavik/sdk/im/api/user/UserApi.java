/*
 * Wraps a UserManager for account registration, login and profile calls, and uploads avatar files.
 * Registration and login take device, client and app identifiers from the caller. The profile
 * calls read the device ANDROID_ID, and take the client id and source app from
 * SdkManager.getConfig(). They stop early through checkSDK when no configuration exists. Each
 * nested wrapper turns a raw success callback into an Account, fills its random value and session
 * identity from the extra bundle or the current account, and hands it to onResponseSuccess.
 */
package com.lanvavik.sdk.im.api.user;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.IConfiguration;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.common.UserBoundImagePoster;
import com.lanvavik.sdk.im.exception.ParseResponseException;
import com.lanvavik.sdk.im.net.iface.UserManager;
import com.lanvavik.sdk.im.response.BaseJsonResponse;
import com.lanvavik.sdk.im.responses.user.ApusLoginResponse;
import com.lanvavik.sdk.im.responses.user.ApusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.FacebookRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.GooglePlusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each instance holds a context and its own UserManager built from it; every call goes through
 * that manager and reports back through the response object passed in.
 */
public class UserApi {

    private UserManager mUserMgr;
    private Context mContext;

    /**
     * The context serves two purposes: device-id and property lookups here, and building the
     * UserManager that carries out the requests.
     */
    public UserApi(Context context) {
        mContext = context;
        mUserMgr = new UserManager(mContext);
    }

    /**
     * Subclass this and implement onResponseSuccess to receive a parsed Account for Facebook
     * sign-up; the other three wrappers repeat this logic, differing only in base class and user
     * type.
     */
    public static abstract class FacebookRegisterResponseWrapper extends FacebookRegistrationResponse {

        public FacebookRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int code, String msg, Map<String, String> map_cookies, JSONObject data, Bundle extra) {
            // Only code 0 tries to build an Account; any other code goes straight to
            // onResponseSuccess with a null account, so implementers must handle a null account.
            if (code == 0) {
                Account account = Account.parseAccount(mContext, data, map_cookies,
                        Constants.UTYPE_FACEBOOK);
                // When the "cr" extra is present it becomes the account's mRandom; otherwise
                // mRandom is left as parseAccount returned it.
                if (account != null && extra.getString("cr") != null) {
                    account.mRandom = extra.getString("cr");
                }
                if (account != null) {
                    // The session identity comes first from the "extra_sid" extra, then from the
                    // stored current account's mIdentity; if both are missing, mIdentity is set to
                    // null, replacing whatever parseAccount put there.
                    String sid = extra.getString("extra_sid");
                    if (sid == null) {
                        Account current = Account.getCurrentAccount(mContext);
                        if (current != null && current.mIdentity != null) {
                            sid = current.mIdentity;
                        }
                    }
                    account.mIdentity = sid;
                    onResponseSuccess(code, msg, account, data, extra);
                } else {
                    // A null parse result is reported through onError instead, and
                    // onResponseSuccess is not called for that response.
                    onError(new ParseResponseException("error pasre account : " + data));
                }
            } else {
                onResponseSuccess(code, msg, null, data, extra);
            }
        }

        public abstract void onResponseSuccess(int code, String msg, Account account, JSONObject data, Bundle extra);

    }

    /**
     * All identifiers are passed through unchanged; unlike the profile calls, nothing checks for
     * an SDK configuration first.
     */
    public void registerViaFacebook(String androidId, String clientId, String accessToken, String sourceApp, String keyNeed, FacebookRegisterResponseWrapper response) {
        mUserMgr.registerViaFacebook(androidId, clientId, accessToken, sourceApp, keyNeed, response);
    }

    /**
     * Same flow as the Facebook wrapper, but accounts are parsed with Constants.UTYPE_GOOGLE.
     */
    public static abstract class GooglePlusRegisterResponseWrapper extends GooglePlusRegistrationResponse {

        public GooglePlusRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int code, String msg, Map<String, String> map_cookies, JSONObject data, Bundle extra) {
            if (code == 0) {
                Account account = Account.parseAccount(mContext, data, map_cookies,
                        Constants.UTYPE_GOOGLE);
                if (account != null && extra.getString("cr") != null) {
                    account.mRandom = extra.getString("cr");
                }
                if (account != null) {
                    String sid = extra.getString("extra_sid");
                    if (sid == null) {
                        Account current = Account.getCurrentAccount(mContext);
                        if (current != null && current.mIdentity != null) {
                            sid = current.mIdentity;
                        }
                    }
                    account.mIdentity = sid;
                    onResponseSuccess(code, msg, account, data, extra);
                } else {
                    onError(new ParseResponseException("error pasre account : " + data));
                }
            } else {
                onResponseSuccess(code, msg, null, data, extra);
            }
        }

        public abstract void onResponseSuccess(int code, String msg, Account account, JSONObject data, Bundle extra);

    }

    /**
     * authCode is forwarded in the position the Facebook call uses for the access token.
     */
    public void registerViaGooglePuls(String androidId, String clientId, String authCode, String sourceApp, String keyNeed,
                                      GooglePlusRegisterResponseWrapper response) {
        mUserMgr.registerViaGooglePlus(androidId, clientId, authCode, sourceApp, keyNeed, response);
    }

    /**
     * Same flow again, tagging the account with Constants.UTYPE_OFFICIAL, which the login wrapper
     * also uses.
     */
    public static abstract class ApusRegisterResponseWrapper extends ApusRegistrationResponse {

        public ApusRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int code, String msg, Map<String, String> map_cookies, JSONObject data, Bundle extra) {
            if (code == 0) {
                Account account = Account.parseAccount(mContext, data, map_cookies,
                        Constants.UTYPE_OFFICIAL);
                if (account != null && extra.getString("cr") != null) {
                    account.mRandom = extra.getString("cr");
                }
                if (account != null) {
                    String sid = extra.getString("extra_sid");
                    if (sid == null) {
                        Account current = Account.getCurrentAccount(mContext);
                        if (current != null && current.mIdentity != null) {
                            sid = current.mIdentity;
                        }
                    }
                    account.mIdentity = sid;
                    onResponseSuccess(code, msg, account, data, extra);
                } else {
                    onError(new ParseResponseException("error pasre account : " + data));
                }
            } else {
                onResponseSuccess(code, msg, null, data, extra);
            }
        }

        public abstract void onResponseSuccess(int code, String msg, Account account, JSONObject data, Bundle extra);

    }

    /**
     * The password and its confirmation are both forwarded exactly as given; this method does not
     * compare them.
     */
    public void registerViaApus(String androidId, String clientId, String sourceApp, String keyNeed, String userName,
                                String password, String confirmPassword, String nickname,
                                ApusRegisterResponseWrapper response) {
        mUserMgr.registerViaApus(androidId, clientId, sourceApp, keyNeed, userName, password, confirmPassword, nickname, response);
    }

    /**
     * Parses the login result exactly as ApusRegisterResponseWrapper does, including the
     * UTYPE_OFFICIAL type, so login and registration produce accounts of the same type.
     */
    public static abstract class ApusLoginResponseWrapper extends ApusLoginResponse {

        public ApusLoginResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int code, String msg, Map<String, String> map_cookies, JSONObject data, Bundle extra) {
            if (code == 0) {
                Account account = Account.parseAccount(mContext, data, map_cookies,
                        Constants.UTYPE_OFFICIAL);
                if (account != null && extra.getString("cr") != null) {
                    account.mRandom = extra.getString("cr");
                }
                if (account != null) {
                    String sid = extra.getString("extra_sid");
                    if (sid == null) {
                        Account current = Account.getCurrentAccount(mContext);
                        if (current != null && current.mIdentity != null) {
                            sid = current.mIdentity;
                        }
                    }
                    account.mIdentity = sid;
                    onResponseSuccess(code, msg, account, data, extra);
                } else {
                    onError(new ParseResponseException("error pasre account : " + data));
                }
            } else {
                onResponseSuccess(code, msg, null, data, extra);
            }
        }

        public abstract void onResponseSuccess(int code, String msg, Account account, JSONObject data, Bundle extra);
    }

    public void loginViaApus(final String androidId, final String clientId, final String sourceApp,
                             final String keyNeed, final String userName, final String password,
                             ApusLoginResponseWrapper wrap) {
        mUserMgr.loginViaApus(androidId, clientId, sourceApp, keyNeed, userName, password, wrap);
    }

    /**
     * Fetches the profile for this device: ANDROID_ID identifies the device, and the client id and
     * source app come from the current configuration. The other three profile methods build the
     * same three values in the same order.
     */
    public void getUserInfo(final UserInfoResponse wrap) {
        if (!checkSDK(wrap)) {
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUserMgr.getUserInfo(deviceId, SdkManager.getConfig().getClientId(), SdkManager.getConfig()
            .getSourceApp(), wrap);
    }

    public void getUserExtraInfo(final UserExtraInfoResponse wrap) {
        if (!checkSDK(wrap)) {
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUserMgr.getUserExtraInfo(deviceId, SdkManager.getConfig().getClientId(), SdkManager.getConfig()
            .getSourceApp(), wrap);
    }

    /**
     * params is forwarded to the manager unchanged, along with the device id and the two
     * configuration values.
     */
    public void updateUserInfo(final Map<String, String> params, final UpdateInfoResponse wrap) {
        if (!checkSDK(wrap)) {
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUserMgr.updateUserInfo(deviceId, SdkManager.getConfig().getClientId(), SdkManager.getConfig()
            .getSourceApp(), params, wrap);
    }

    public void updateUserExtraInfo(final Map<String, String> params, final UpdateExtraInfoResponse wrap) {
        if (!checkSDK(wrap)) {
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUserMgr.updateUserExtraInfo(deviceId, SdkManager.getConfig().getClientId(), SdkManager.getConfig()
            .getSourceApp(), params, wrap);
    }

    /**
     * Returns the poster's result bytes directly instead of through a callback. It returns null
     * when the SDK has no configuration or the path is null or empty, and it throws for a missing
     * or badly sized file.
     */
    public byte[] uploadAvatar(String path) throws Exception {
        IConfiguration config = SdkManager.getConfig();
        if (config == null) {
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // Accepted sizes lie strictly between 0 and 4 * 1024 * 1024 = 4194304 bytes: an empty file
        // and a file of exactly 4194304 bytes both throw, while 4194303 bytes passes.
        if (!file.exists() || !(file.length() > 0 && file.length() < 1024 * 1024 * 4)) {
            throw new Exception("file does not exist or size > 4M");
        }

        // The device ANDROID_ID is what gets sent in the poster's uid argument position.
        String uid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String host = ImSdkProp.getInstance(mContext).getUserServerHost();
        String api = ImSdkProp.getInstance(mContext).get("upload_path");
        // The upload URL is the user server host followed directly by the "upload_path" property;
        // no separator is added here.
        String url = host + api;
        // lang stays empty only when there is no default locale; otherwise it is the locale's
        // toString form, such as en_US.
        String lang = "";
        if (Locale.getDefault() != null) {
            lang = Locale.getDefault().toString();
        }
        UserBoundImagePoster poster = new UserBoundImagePoster(mContext);
        return poster.uploadSingleFile(url, config.getAppId(), uid, config.getClientId(),
            lang, String.valueOf(config.getVersionCode()), config.getMccCountryCode(), config.getSourceApp(), path);
    }

    /**
     * If no configuration is set, returns false and reports "SDK is not initialized" to wrap when
     * wrap is non-null. Callers must return at once on false, because they go on to read values
     * from the configuration.
     */
    private boolean checkSDK(BaseJsonResponse wrap) {
        if (SdkManager.getConfig() == null) {
            if (wrap != null) {
                wrap.onError(new Exception("SDK is not initialized"));
            }
            return false;
        }
        return true;
    }
}
