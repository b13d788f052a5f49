/*
 * Collects the constant keys, request paths, enum-like codes and limits the SDK shares, grouped by
 * subsystem in nested classes. Nearly all of them are compile-time constants. The one method,
 * MessageSystem.getAppId, reads the app id from the configuration installed through
 * SdkManager.init, so its result depends on whether init has run with a configuration.
 */
package com.lanvavik.sdk.im;

public class Constants {
    public static final String HEADER_VERSION = "X-version";
    public static final String HEADER_PSU = "psu";

    /**
     * Account-kind codes. UTYPE_UNKNOWN is negative, so it cannot collide with any of the positive
     * known kinds.
     */
    public static final int UTYPE_OFFICIAL = 1;
    public static final int UTYPE_GOOGLE = 2;
    public static final int UTYPE_FACEBOOK = 3;
    public static final int UTYPE_TWITTER = 4;
    public static final int UTYPE_UNKNOWN = -1;

    /**
     * Gender codes, with zero meaning not known.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static final String KEY_SESSION = "status_key_session";
    public static final String KEY_CONNECTION = "status_key_conn";
    public static final String KEY_SP = "status_key_sp";
    public static final String KEY_USEOBSOLETE_COOKIE = "status_key_use_obsolete_cookie";
    /**
     * Suffixes that are appended to the app package name to form provider authorities. SdkManager
     * builds the message authority from its own copy of the same literal, so the two values must
     * change together.
     */
    public static final String MESSAGEPROIVDER_AUTH = ".message.db";
    public static final String ACCOUNTPROVIDER_AUTH = ".account.db";

    public static final int MESSAGE_DATA = 1;
    public static final int ACCOUNT_DATA = 2;

    public static final int SDK_VERSION = 11;

    public static final String KEY_CLIENT_ID = "client_id";

    public static class UserSystem {
        /**
         * Relative request paths, written without a leading slash.
         */
        public static final String REGISTRATION_URL = "user/register";
        public static final String GETINFO_URL = "user/getinfo";
        public static final String UPDATEINFO_URL = "user/updateinfo";
        public static final String APUS_LOGIN_URL = "sdk/login";
        public static final String APUS_CODE_URL = "user/code";
        public static final String UPDATEEXTRA_URL = "user/updateextra";
        public static final String GETEXTRA_URL = "user/getextra";

        public static final int APPID = 10000;

        /**
         * Response field names. The same three strings recur in MessageSystem, PushSystem and
         * RelationSystem under slightly different constant names.
         */
        public static final String RESPONSE_ERRORCODE = "error_code";
        public static final String RESPONSE_ERRORMSG = "error_msg";
        public static final String RESPONSE_LOGID = "logid";

        public static final String NEED_NO_KEY = "0";
        public static final String NEED_KEY = "1";
    }

    public static class GCM {
        public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    }

    public static class MessageSystem {
        public static final String BINDCONN_URL = "msg/bindconn";
        public static final String UNBINDCONN_URL = "msg/unbindconn";
        public static final String SENDMSG_URL = "msg/send";
        public static final String MARKMSG_URL = "msg/markmsg";
        public static final String QUERYMSG_URL = "msg/receive";
        public static final String SP_GCM = "gcm";
        public static final String PLATFORM_ANDROID = "android";

        public static final String RESPOSNE_ERRORNO = "error_code";
        public static final String RESPONSE_DESP = "error_msg";
        public static final String RESPONSE_LOGID = "logid";
        /**
         * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000, computed in int and then
         * widened to long.
         */
        public static final long MAX_MSG_SYNC_INTERVAL = 30 * 60 * 1000;

        public static final String KEY_LAST_SYNC_TIME = "msg_last_sync_time";
        /**
         * Send timeout in seconds: a sending message expires this long after its local time.
         */
        public static final int SENDTIMEOUT = 60;

        /**
         * Returns the configured app id as an int, or 0 when no configuration has been installed.
         * A non-numeric id makes Integer.parseInt throw NumberFormatException, which is not caught
         * here; for example "1000" yields 1000, while "abc" throws.
         */
        public static int getAppId() {
            IConfiguration config = SdkManager.getConfig();
            String appId = config == null ? "0" : config.getAppId();
            return Integer.parseInt(appId);
        }
    }

    public static class PushSystem {
        /**
         * These push keys and paths mirror MessageSystem but name broadcast endpoints instead of
         * message ones.
         */
        public static final String KEY_PUSH_SERVER_TIME = "push_server_time";
        public static final String KEY_PUSH_LAST_SYNC_TIME = "push_last_sync_time";
        public static final String BINDCONN_URL = "broadcast/binddevice";
        public static final String UNBINDCONN_URL = "broadcast/unbinddevice";
        public static final String QUERYMSG_URL = "broadcast/receive";
        public static final String SP_GCM = "gcm";
        public static final String PLATFORM_ANDROID = "android";

        public static final String RESPOSNE_ERRORNO = "error_code";
        public static final String RESPONSE_DESP = "error_msg";
        public static final String RESPONSE_LOGID = "logid";
    }

    public static class RelationSystem {
        public static final String FRIEND_ADD = "friend/add";
        public static final String FRIEND_DELETE = "friend/delete";
        public static final String FRIEND_INFO = "friend/info";
        public static final String FRIEND_ACCEPT = "friend/accept";
        public static final String FRIEND_REFUSE = "friend/refuse";
        public static final String FRIEND_FRIEND = "friend/friend";
        public static final String FRIEND_FOLLOWING = "friend/following";
        public static final String FRIEND_FOLLOWER = "friend/follower";
        public static final String FRIEND_CONFIRM_WAIT_ME = "friend/confirm_wait_me";
        public static final String FRIEND_CONFIRM_WAIT_HIM = "friend/confirm_wait_him";
        public static final String GET_STRANGER_INFO = "friend/find";

        public static final String RESPONSE_ERRORCODE = "error_code";
        public static final String RESPONSE_ERRORMSG = "error_msg";
        public static final String RESPONSE_LOGID = "logid";
    }
}
