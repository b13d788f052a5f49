/*
 * Keeps login accounts as rows behind a content provider and moves them through login,
 * push-binding and logout states. parseAccount turns a login response JSON and its cookies into an
 * Account. persist then demotes any current account, inserts the new one and records its row id in
 * mLocalId. getCurrentAccount reads back the first row in ON_GCM_SESSION or ON_SESSION, and the
 * status, session and profile methods rewrite that row by id. Instance update methods need
 * mLocalId set first, by persist or readFromCursor.
 */
package com.lanvavik.sdk.im.api.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApusAccountManager {
    /**
     * The status and session update methods write only to the stored row, never to these fields,
     * so an object can hold stale values until it is read again.
     */
    public static class Account {
        /**
         * 账户状态：未初始化
         */
        public static final int ACCOUNT_STATUS_NONE = 0;

        /**
         * 服务端存在合法session，且与GCM推送关联
         */
        public static final int ACCOUNT_STATUS_ON_GCM_SESSION = 1;

        /**
         * 服务器不存在session，但本地有登录信息，且与GCM推送关联
         */
        public static final int ACCOUNT_STATUS_ON_LOGOUT_SESSION = 2;

        /**
         * 服务端存在合法session，但未与GCM推送关联
         */
        public static final int ACCOUNT_STATUS_ON_SESSION = 4;

        /**
         * -1 means the object has no stored row. persist and readFromCursor set it, and the
         * row-update methods return false while it is negative.
         */
        public long mLocalId = -1;              ///< 本地数据ID
        public String mSupaNo = null;            ///< 用户ID
        public int mLoginType = Constants.UTYPE_UNKNOWN; ///< 登陆类型
        public int mGender = Constants.GENDER_UNKNOWN; ///< 性别
        public String mAccountName = null;       ///< 登录名
        public String mNickName = null;           ///< 昵称
        public String mPictureUrl = null;           ///< 头像地址
        public String mPicturePath = null;           ///< 头像路径
        public String mAccessToken = null;           ///< 登录token
        public long mBirthday = -1;           ///< 出生日期
        public int mAccountStatus = ACCOUNT_STATUS_NONE; ///< 状态
        /**
         * 1 marks an active session (parseAccount, enableSession) and 2 an ended one
         * (disableSession), so the default 2 means no session.
         */
        public int mSessionStatus = 2;        ///< 状态
        public String mSid = null;               ///< SESSION_ID
        public String mSessionPath = null;          ///< SESSION_PATH
        public String mSessionDomain = null;        ///< SESSION_DOMAIN
        public String mEmail = null;               ///< 电子邮件地址
        public String mCountryCode = null;         ///< 国家代码
        public String mMobile = null;                ///< 用户手机号
        public String mIdentity = null;             ///< 用户身份标示
        public long mServerTime = -1;           ///< 服务器时间戳
        public String mRandom = null;                ///< 随机数

        /**
         * 获取当前账户对象
         *
         * @param context 上下文环境
         * @return 账号对象
         */
        public static Account getCurrentAccount(Context context) {
            Account account = null;
            // Only ON_GCM_SESSION and ON_SESSION count as current. Rows in NONE or
            // ON_LOGOUT_SESSION stay stored but are never returned here.
            String selection = "ac_status=" + Account.ACCOUNT_STATUS_ON_GCM_SESSION +
                    " or ac_status=" + Account.ACCOUNT_STATUS_ON_SESSION;
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI,
                    null, selection, null, null);
            if (cursor != null) {
                // If several rows match, only the first one the provider returns is used. The
                // result is null when the cursor is null or empty.
                if (cursor.moveToFirst()) {
                    account = readFromCursor(cursor);
                }
                cursor.close();
            }

            return account;
        }

        public static Account parseAccount(Context context, JSONObject json,
                Map<String, String> cookies,
                int loginType) {
            try {
                Account account = new Account();
                // data and supa_no are required: getString throws when either is missing, and the
                // catch below turns any such failure into a null result.
                JSONObject data = json.getJSONObject("data");
                String supaNo = data.getString("supa_no");
                String accessToken = null;
                // Google and Facebook logins must carry access_token; other login types keep it
                // null.
                switch (loginType) {
                    case Constants.UTYPE_GOOGLE:
                    case Constants.UTYPE_FACEBOOK:
                        accessToken = data.getString("access_token");
                        break;
                }

                // optString yields an empty string rather than null for a missing key, so the
                // nickname, country code and mobile set from it are never null.
                String name = data.optString("nickname");
                String email = null;
                String accountName = null;
                switch (loginType) {
                    case Constants.UTYPE_GOOGLE:
                        // For Google the email doubles as the login name. Other types leave the
                        // login name null and take the email only when the key exists.
                        accountName = email = data.optString("email");
                        break;
                    default:
                        if (data.has("email")) {
                            email = data.optString("email");
                        }
                        break;
                }

                String pictureUrl = null;
                if (data.has("upic")) {
                    pictureUrl = data.optString("upic");
                }
                int gender = Constants.GENDER_UNKNOWN;
                if (data.has("sex")) {
                    // sex arrives as a string. A non-numeric value throws, making the whole parse
                    // return null, while a number other than the three known genders falls back to
                    // unknown.
                    int sex = Integer.parseInt(data.optString("sex"));
                    switch (sex) {
                        case Constants.GENDER_UNKNOWN:
                        case Constants.GENDER_MALE:
                        case Constants.GENDER_FEMALE:
                            gender = sex;
                            break;
                        default:
                            gender = Constants.GENDER_UNKNOWN;
                            break;
                    }
                }
                account.mSupaNo = supaNo;
                account.mNickName = name;
                account.mEmail = email;
                account.mGender = gender;
                account.mPictureUrl = pictureUrl;
                // The psu cookie becomes the session id. A servertime cookie must be a decimal
                // long, or parsing fails and null is returned.
                if (cookies != null) {
                    account.mSid = cookies.get("psu");
                    if (cookies.get("servertime") != null) {
                        account.mServerTime = Long.parseLong(cookies.get("servertime"));
                    }
                }
                account.mLoginType = loginType;
                // A parsed account starts as a live session without push binding. Its mLocalId
                // stays -1 until persist stores it.
                account.mAccountStatus = Account.ACCOUNT_STATUS_ON_SESSION;
                account.mSessionStatus = 1;
                account.mAccountName = accountName;
                account.mAccessToken = accessToken;
                account.mCountryCode = data.optString("country_code");
                account.mMobile = data.optString("mobile");
                return account;
            } catch (final Exception e) {
                return null;
            }
        }

        /**
         * Only profile and status fields are written; the session id, server time and local id are
         * left out. A null field leaves its key absent, since put with a null value removes the
         * key.
         */
        public String toJson() {
            try {
                JSONObject result = new JSONObject();
                result.put("supa_no", mSupaNo);
                result.put("access_token", mAccessToken);
                result.put("nickname", mNickName);
                result.put("email", mEmail);
                result.put("upic", mPictureUrl);
                result.put("sex", mGender);
                result.put("country_code", mCountryCode);
                result.put("mobile", mMobile);
                result.put("login_type", mLoginType);
                result.put("ac_status", mAccountStatus);
                result.put("ac_session_status", mSessionStatus);
                return result.toString();
            } catch (final Exception e) {
                return null;
            }
        }

        public boolean persist(Context context, boolean needHandleCurrentAccount) {
            Account currentAccount = Account.getCurrentAccount(context);
            // The previous current account is demoted first, as on logout: ON_GCM_SESSION goes to
            // ON_LOGOUT_SESSION and ON_SESSION goes to NONE. The demotion is not undone if the
            // insert below fails.
            if (currentAccount != null) {
                if (currentAccount.mAccountStatus == Account.ACCOUNT_STATUS_ON_GCM_SESSION) {
                    currentAccount
                            .setAccountStatus(context, Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION,
                                    Account.ACCOUNT_STATUS_ON_GCM_SESSION);
                } else if (currentAccount.mAccountStatus == Account.ACCOUNT_STATUS_ON_SESSION) {
                    currentAccount
                            .setAccountStatus(context, Account.ACCOUNT_STATUS_NONE,
                                    Account.ACCOUNT_STATUS_ON_SESSION);
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("ac_supa_no", mSupaNo);
            contentValues.put("ac_login_type", mLoginType);
            contentValues.put("ac_gender", mGender);
            contentValues.put("ac_name", mAccountName);
            contentValues.put("ac_nickname", mNickName);
            contentValues.put("ac_picture_url", mPictureUrl);
            contentValues.put("ac_accesstoken", mAccessToken);
            contentValues.put("ac_birth", mBirthday);
            contentValues.put("ac_status", mAccountStatus);
            contentValues.put("ac_session_status", mSessionStatus);
            contentValues.put("ac_sid", mSid);
            contentValues.put("ac_path", mSessionPath);
            contentValues.put("ac_domain", mSessionDomain);
            contentValues.put("ac_email", mEmail);
            contentValues.put("ac_cn", mCountryCode);
            contentValues.put("ac_mobile", mMobile);
            contentValues.put("ac_identity", mIdentity);
            contentValues.put("ac_servertime", mServerTime);
            contentValues.put("ac_random", mRandom);
            // The new row's ac_status comes from mAccountStatus, so a parsed account (ON_SESSION)
            // becomes the one getCurrentAccount returns.
            Uri uri = context.getContentResolver()
                    .insert(DbProvider.CONTENT_ACCOUNT_URI, contentValues);
            if (uri == null) {
                return false;
            } else {
                List<String> segments = uri.getPathSegments();
                if (segments == null || segments.size() < 2) {
                    return false;
                }
                // The row id is the second path segment of the returned URI. For example, a path
                // account/12 splits into [account, 12] and gives 12.
                mLocalId = Long.parseLong(segments.get(1));
                return true;
            }
        }

        /**
         * Reads the row the cursor points at without moving it; the caller positions the cursor
         * and closes it.
         */
        public static Account readFromCursor(Cursor cursor) {
            final Account account = new Account();
            account.mSupaNo = cursor.getString(cursor.getColumnIndex("ac_supa_no"));
            account.mLoginType = cursor.getInt(cursor.getColumnIndex("ac_login_type"));
            account.mGender = cursor.getInt(cursor.getColumnIndex("ac_gender"));
            account.mAccountName = cursor.getString(cursor.getColumnIndex("ac_name"));
            account.mNickName = cursor.getString(cursor.getColumnIndex("ac_nickname"));
            account.mPictureUrl = cursor.getString(cursor.getColumnIndex("ac_picture_url"));
            account.mAccessToken = cursor.getString(cursor.getColumnIndex("ac_accesstoken"));
            account.mBirthday = cursor.getLong(cursor.getColumnIndex("ac_birth"));
            account.mAccountStatus = cursor.getInt(cursor.getColumnIndex("ac_status"));
            account.mSessionStatus = cursor.getInt(cursor.getColumnIndex("ac_session_status"));
            account.mSid = cursor.getString(cursor.getColumnIndex("ac_sid"));
            account.mSessionPath = cursor.getString(cursor.getColumnIndex("ac_path"));
            account.mSessionDomain = cursor.getString(cursor.getColumnIndex("ac_domain"));
            account.mEmail = cursor.getString(cursor.getColumnIndex("ac_email"));
            account.mLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
            account.mCountryCode = cursor.getString(cursor.getColumnIndex("ac_cn"));
            account.mMobile = cursor.getString(cursor.getColumnIndex("ac_mobile"));
            account.mIdentity = cursor.getString(cursor.getColumnIndex("ac_identity"));
            account.mServerTime = cursor.getLong(cursor.getColumnIndex("ac_servertime"));
            account.mRandom = cursor.getString(cursor.getColumnIndex("ac_random"));
            return account;
        }

        /**
         * Works as a compare-and-set: the update applies only while the row's ac_status still
         * equals status, and a negative status drops that guard. For example, onLogout on row 5 in
         * ON_GCM_SESSION passes newStatus 2 and status 1, giving the filter _id=5 and ac_status=1.
         * A newStatus outside the four constants changes nothing. mAccountStatus in memory is not
         * updated, and the result is false on every path.
         */
        public boolean setAccountStatus(Context context, int newStatus, int status) {
            if (mLocalId < 0) {
                return false;
            }
            switch (newStatus) {
                case ACCOUNT_STATUS_NONE:
                case ACCOUNT_STATUS_ON_LOGOUT_SESSION:
                case ACCOUNT_STATUS_ON_GCM_SESSION:
                case ACCOUNT_STATUS_ON_SESSION:
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ac_status", newStatus);
                    if (status >= 0) {
                        String where = "_id=" + mLocalId + " and " + "ac_status" + "=" + status;
                        context.getContentResolver()
                                .update(DbProvider.CONTENT_ACCOUNT_URI, contentValues, where, null);
                    } else {
                        String where = "_id=" + mLocalId;
                        context.getContentResolver()
                                .update(DbProvider.CONTENT_ACCOUNT_URI, contentValues, where, null);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Copies email, nickname, picture URL and mobile onto the stored current row, writing only
         * the values that differ; TextUtils.equals treats two nulls as equal. The target is the
         * stored row's id, not this object's, so an unpersisted parsed account can refresh it.
         * Returns true only when a row changed.
         */
        public boolean updateCurrentAccount(Context context) {
            Account account = getCurrentAccount(context);
            if (account == null || account.mLocalId < 0) {
                return false;
            }
            ContentValues contentValues = new ContentValues();
            if (!TextUtils.equals(mEmail, account.mEmail)) {
                contentValues.put("ac_email", mEmail);
            }
            if (!TextUtils.equals(mNickName, account.mNickName)) {
                contentValues.put("ac_nickname", mNickName);
            }
            if (!TextUtils.equals(mPictureUrl, account.mPictureUrl)) {
                contentValues.put("ac_picture_url", mPictureUrl);
            }
            if (!TextUtils.equals(mMobile, account.mMobile)) {
                contentValues.put("ac_mobile", mMobile);
            }
            int affectedCount = 0;
            if (contentValues.size() > 0) {
                String where = "_id=" + account.mLocalId;
                affectedCount = context.getContentResolver().update(DbProvider.CONTENT_ACCOUNT_URI,
                        contentValues, where, null);
            }
            if (affectedCount > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Stores the session id and server time as given and marks the session active (1). It
         * returns true once mLocalId is set, whether or not a row matched.
         */
        public boolean enableSession(Context context, String serverTime, String sid) {
            if (mLocalId < 0) {
                return false;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("ac_sid", sid);
            contentValues.put("ac_session_status", 1);
            contentValues.put("ac_servertime", serverTime);
            String where = "_id=" + mLocalId;
            context.getContentResolver()
                    .update(DbProvider.CONTENT_ACCOUNT_URI, contentValues, where, null);
            return true;
        }

        /**
         * Marks the session ended (2) and leaves ac_status alone, so the account still counts as
         * current.
         */
        public boolean disableSession(Context context) {
            if (mLocalId < 0) {
                return false;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("ac_session_status", 2);
            String where = "_id=" + mLocalId;
            context.getContentResolver()
                    .update(DbProvider.CONTENT_ACCOUNT_URI, contentValues, where, null);
            return true;
        }
    }
}
