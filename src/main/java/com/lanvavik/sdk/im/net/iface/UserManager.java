package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.requests.user.LoginRequest;
import com.lanvavik.sdk.im.requests.user.RegisterRequest;
import com.lanvavik.sdk.im.requests.user.ThirdPartyRegisterRequest;
import com.lanvavik.sdk.im.requests.user.AuthCodeRegisterRequest;
import com.lanvavik.sdk.im.requests.user.UpdateExtraRequest;
import com.lanvavik.sdk.im.requests.user.UpdateInfoRequest;
import com.lanvavik.sdk.im.requests.user.GetExtraRequest;
import com.lanvavik.sdk.im.requests.user.GetInfoRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.user.ApusLoginResponse;
import com.lanvavik.sdk.im.responses.user.ApusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.FacebookRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.GooglePlusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * 用户相关接口类(登录/注册/用户信息获取与更新)
 */
public class UserManager {

    Context mContext = null;

    /**
     * 构造
     *
     * @param context Context
     */
    public UserManager(Context context) {
        this.mContext = context;
    }

    /**
     * 通过facebook登录
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param at       第三方登录授权码
     * @param src      用户的来源
     * @param needresp 是否需要服务器返回user的私钥信息，1表示返回，0表不返回
     * @param response FacebookRegistrationResponse
     */
    public void registerViaFacebook(String androidId, String clientid, String at, String src, String needresp, FacebookRegistrationResponse response) {
        // Only the authorization code is required. androidId, clientid and src are forwarded even
        // if empty.
        if (TextUtils.isEmpty(at)) {
            if (response != null) {
                response.onError(new InvalidParameterException("input params are invalid"));
            }
            return;
        }

        // An empty or null needresp defaults to "1", so by default the server is asked to return
        // the user's private key information.
        if (TextUtils.isEmpty(needresp)) {
            needresp = "1";
        }

        // This runs before queuing so the response object knows not to expect a certificate before
        // any callback can fire. Only the exact string "0" disables it. Any other value, such as
        // "2", leaves the certificate expected but is still sent to the server unchanged.
        if ("0".equals(needresp) && response != null) {
            response.setShouldReceiveCert(false);
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // The needresp sent here is the defaulted value, so the server and the response object
        // agree on whether a certificate comes back.
        ThirdPartyRegisterRequest request = new ThirdPartyRegisterRequest(mContext, androidId, clientid, at, src, needresp, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 通过google plus来登录
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param at       第三方登录授权码
     * @param src      用户的来源
     * @param needresp 是否需要服务器返回user的私钥信息，1表示返回，0表不返回
     * @param response GooglePlusRegistrationResponse
     */
    public void registerViaGooglePlus(String androidId, String clientid, String at, String src, String needresp, GooglePlusRegistrationResponse response) {
        // Google Plus sign-in requires a non-empty authorization code. Without one, onError is
        // called and nothing is queued.
        if (TextUtils.isEmpty(at)) {
            if (response != null) {
                response.onError(new InvalidParameterException("input params are invalid"));
            }
            return;
        }

        // The default is the same as for Facebook: a missing needresp becomes "1".
        if (TextUtils.isEmpty(needresp)) {
            needresp = "1";
        }

        // This must precede add(), because once queued the response may be delivered on another
        // thread.
        if ("0".equals(needresp) && response != null) {
            response.setShouldReceiveCert(false);
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // This request type differs from the Facebook path, which uses ThirdPartyRegisterRequest.
        AuthCodeRegisterRequest request = new AuthCodeRegisterRequest(mContext, androidId, clientid, at, src, needresp, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * APUS注册
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param needresp 是否需要服务器返回user的私钥信息，1表示返回，0表不返回
     * @param un       登录用户名
     * @param pwd      用户设置的登录密码
     * @param cpwd     确认密码，必须和pwd一致
     * @param nick     用户推荐昵称，可选
     * @param response ApusRegistrationResponse
     */
    public void registerViaApus(String androidId, String clientid, String src, String needresp, String un, String pwd, String cpwd, String nick, ApusRegistrationResponse response) {
        // No fields are validated locally, including whether pwd equals cpwd. Any mismatch is left
        // for the server to reject.
        if (TextUtils.isEmpty(needresp)) {
            needresp = "1";
        }

        // Only "0" turns off certificate handling. This is set before the request exists so
        // callbacks see the final setting.
        if ("0".equals(needresp) && response != null) {
            response.setShouldReceiveCert(false);
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        RegisterRequest request = new RegisterRequest(mContext, androidId, clientid, src, needresp, un, pwd, cpwd, nick, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * Apus登录
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param needresp 是否需要服务器返回user的私钥信息，1表示返回，0表不返回
     * @param un       登录用户名或手机号
     * @param pwd      登录密码
     * @param response ApusLoginResponse
     */
    public void loginViaApus(String androidId, String clientid, String src, String needresp, String un, String pwd, ApusLoginResponse response) {
        // needresp is defaulted and applied exactly as in the registration methods.
        if (TextUtils.isEmpty(needresp)) {
            needresp = "1";
        }

        if ("0".equals(needresp) && response != null) {
            response.setShouldReceiveCert(false);
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // un and pwd are forwarded without local checks. Empty credentials are still sent.
        LoginRequest request = new LoginRequest(mContext, androidId, clientid, src, needresp, un, pwd, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取用户信息
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param response UserInfoResponse
     */
    public void getUserInfo(String androidId, String clientid, String src, UserInfoResponse response) {
        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        GetInfoRequest request = new GetInfoRequest(mContext, androidId, clientid, src, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取用户相关信息
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param response UserExtraInfoResponse
     */
    public void getUserExtraInfo(String androidId, String clientid, String src, UserExtraInfoResponse response) {
        // The behaviour is the same as getUserInfo, only against the extra-info request.
        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        GetExtraRequest request = new GetExtraRequest(mContext, androidId, clientid, src, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 修改用户信息
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param values   需要修改的数据
     * @param response UpdateInfoResponse
     */
    public void updateUserInfo(String androidId, String clientid, String src, Map<String, String> values, UpdateInfoResponse response) {
        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // values goes to the request unchanged, so null or empty maps are not rejected here.
        UpdateInfoRequest request = new UpdateInfoRequest(mContext, androidId, clientid, src, values, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 修改用户相关信息
     *
     * @param androidId Android ID
     * @param clientid 服务器推送注册ID
     * @param src      用户的来源
     * @param values   需要修改的数据
     * @param response UpdateExtraInfoResponse
     */
    public void updateUserExtraInfo(String androidId, String clientid, String src, Map<String, String> values, UpdateExtraInfoResponse response) {
        ResponseListener rl = null;
        Response.ErrorListener el = null;
        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // As with updateUserInfo, values is passed through without validation.
        UpdateExtraRequest request = new UpdateExtraRequest(mContext, androidId, clientid, src, values, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }
}
