/*
 * Groups the session, crypto and request helpers used by the messaging SDK. Instance methods use
 * the stored Context to expire or end the current account's session and to run message and
 * connection sync. Static helpers read session fields from the current account, hash and checksum
 * data, and RSA-encrypt or decrypt with a Base64 X.509 public key. The login cookie path runs
 * parseLoginCookies, parseCookie, rsaDecrypt and parseSignedToken, while buildAuthCookie runs
 * crc32, md5, rsaEncrypt and URL encoding in the other direction. Nested types build multipart
 * form parts with default headers and send SDK broadcasts.
 */
package com.lanvavik.gcm.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.exception.NoAvailableUserException;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.util.HexUtil;
import com.lanvavik.sdk.im.util.KeyValueStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MinimalField;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

public class ImSessionHelper {
    /**
     * Used by every instance method to create the account, message and connection API objects and
     * to send broadcasts, so it must be set before any of them is called.
     */
    public Context context = null;

    public ImSessionHelper(Context context) {
        this.context = context;
    }

    /**
     * 把当前session 设置成过期状态
     */
    public void expireSession() {
        AccountApi accountApi = new AccountApi(context);
        ApusAccountManager.Account currentAccount = accountApi.getCurrentAccount();
        // Without a current account there is no session to expire, so the method does nothing.
        if (currentAccount == null) {
            return;
        }
        // The session is marked expired first and the logout runs second, so the account passes
        // through the expired state before it is logged out.
        accountApi.onSessionIdExpire();
        accountApi.onLogout();
    }

    public void syncMessages() {
        // The value -1 stands for "never synced". With it, the current time minus -1 exceeds any
        // non-negative interval, so a missing or malformed stored time always leads to a full
        // sync.
        long lastSyncTime = -1;

        // 执行消息的 sync
        MessageApi messageApi = new MessageApi(context);

        // The stored value is read here but not written in this method. Only a non-empty,
        // all-digit string is parsed. Anything else, such as "-5" or "12a", leaves lastSyncTime at
        // -1.
        String strLastSyncTime = KeyValueStore.getValue(context, "msg_last_sync_time");
        if (!TextUtils.isEmpty(strLastSyncTime) && TextUtils.isDigitsOnly(strLastSyncTime)) {
            lastSyncTime = Long.parseLong(strLastSyncTime);
        }

        // 与上次同步间隔超过半个小时才执行同步
        if (System.currentTimeMillis() - lastSyncTime
                > Constants.MessageSystem.MAX_MSG_SYNC_INTERVAL) {
            // Both arguments are null, and the call is made only when the interval check passes.
            // SdkBroadcaster.syncMessages makes the same call without that check.
            messageApi.syncAllMessageFromServer(null, null);
        }

        // 提交已读消息到服务器，失败时忽略
        try {
            // Failures are swallowed so that a failed read-state commit still lets the
            // unbound-connection sync below run.
            messageApi.commitReadMessageToServer();
        } catch (Exception e) {

        }

        ConnectionApi connectionApi = new ConnectionApi(context);
        connectionApi.syncAllUnbindConnections();
    }

    public void logoutAccount() {
        // 执行主动退出的处理
        AccountApi accountApi = new AccountApi(context);
        // Logs the account out locally before the broadcast, so receivers of the logout broadcast
        // see the account already logged out.
        accountApi.onLogout();
        SDKBroadcast.sendSDKBroadcast(context, "com.apus.user.logout", null);
    }


    /**
     * 获取当前用户的 SupaNo
     *
     * @throws NoAvailableUserException 当前用户没有 SupaNo 时抛出
     */
    public static String getSupaNo(Context context, String tag)
            throws NoAvailableUserException {
        Account account = Account.getCurrentAccount(context);
        // A missing account and an account with a null mSupaNo are handled the same way: both lead
        // to the exception.
        String userSupaNo = (account != null) ? account.mSupaNo : null;
        if (userSupaNo == null)
            throw new NoAvailableUserException("curren user doesn't have a supa no");
        return userSupaNo;
    }

    public static String getCurrentIdentity(Context context) {
        Account account = Account.getCurrentAccount(context);
        return getIdentity(account);
    }

    public static String getIdentity(Account account) {
        // Returns the identity only when mSessionStatus is exactly 1. A null account or any other
        // status gives null, and getSid and getRandom use the same rule.
        return (account != null && account.mSessionStatus == 1)
                ? account.mIdentity : null;
    }

    public static String getSid(Account account) {
        return (account != null && account.mSessionStatus == 1)
                ? account.mSid : null;
    }

    public static String getRandom(Account account) {
        return (account != null && account.mSessionStatus == 1)
                ? account.mRandom : null;
    }

    /**
     * 使用 RSA 公钥解密
     */
    public static String rsaDecrypt(String strEncryptedData, String strPublicKey) {
        String strRealData = null;
        byte[] bytesKeyData = null;

        try {
            // A null key returns null at once. Every other failure, such as bad Base64, a key that
            // is not RSA, or a failed unpadding, is caught below and also gives null.
            if (strPublicKey == null) {
                return null;
            }

            // 从公钥方法中获取公钥内容
            byte[] bytesEncryptedData = Base64.decode(strEncryptedData, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            bytesKeyData = Base64.decode(strPublicKey, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytesKeyData);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);

            // 生成公钥，并执行解密过程
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] bytesRealData = cipher.doFinal(bytesEncryptedData);
            // The decrypted bytes are read as UTF-8, so the plaintext must have been encoded that
            // way.
            strRealData = new String(bytesRealData, "utf-8");
        } catch (Exception ex) {
            strRealData = null;
        }

        return strRealData;
    }

    /**
     * 使用 RSA 公钥对消息进行加密
     */
    public static String rsaEncrypt(String strData, String strPublicKey) {
        String strEncryptedCookie = null;
        byte[] bytesKeyData = null;

        try {
            // Returns null for a null key. A null strData throws inside the try and also ends in
            // null.
            if (strPublicKey == null) {
                return null;
            }
            // 从公钥方法中获取公钥内容
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            bytesKeyData = Base64.decode(strPublicKey, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytesKeyData);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);

            // 生成公钥，并加密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes() uses the platform default charset. With PKCS#1 padding, the plaintext
            // must be at most the key size in bytes minus 11, for example 117 bytes for a 1024-bit
            // key. Longer input fails and returns null.
            byte[] bytesEncryptedCookie = cipher.doFinal(strData.getBytes());
            // NO_WRAP keeps the Base64 text on one line, so it can be URL-encoded into a single
            // cookie value.
            strEncryptedCookie = new String(Base64.encode(bytesEncryptedCookie, Base64.NO_WRAP));
        } catch (Exception ex) {
            strEncryptedCookie = null;
        }

        return strEncryptedCookie;
    }

    /**
     * 计算MD5
     */
    public static String md5(String data) {
        // Null input gives null rather than a hash of an empty string.
        if (data == null) {
            return null;
        }

        // The string is hashed as bytes in the platform default charset, so the same text can hash
        // differently under other encodings.
        byte[] bytesMD5 = digest("MD5", data.getBytes());
        return HexUtil.toHex(bytesMD5);
    }

    /**
     * 计算文件的md5
     */
    public static String md5File(File file) {
        // Returns null when the file cannot be opened or read, as reported by digestFile.
        byte[] bytesMD5 = digestFile("MD5", file);

        if (bytesMD5 == null) {
            return null;
        }

        return HexUtil.toHex(bytesMD5);
    }

    /**
     * 计算crc32
     */
    public static long crc32(byte[] data) {
        // A CRC32 value always lies between 0 and 2^32-1, so -1 cannot be a real checksum and
        // serves as the failure marker that buildAuthCookie tests with crcOfData < 0. A null array
        // throws and also yields -1.
        long crc = -1;

        try {
            CRC32 checkCrc = new CRC32();
            checkCrc.update(data);
            crc = checkCrc.getValue();
        } catch (Exception ex) {
            crc = -1;
        }

        return crc;
    }

    /**
     * Any failure, such as an unknown algorithm name or null data, returns null instead of
     * throwing.
     */
    public static byte[] digest(String method, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(method);
            digest.update(data);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens and closes the file itself, while digestStream only reads. The stream is closed in
     * finally, even when hashing fails. A missing file leaves digest null.
     */
    public static byte[] digestFile(String method, File file) {
        FileInputStream is = null;
        byte[] digest = null;
        try {
            is = new FileInputStream(file);
            digest = digestStream(method, is);
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                // ignore.
            }
        }
        return digest;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1. A read of 0 bytes adds nothing and loops
     * again. The stream is not closed here, so the caller owns it. Any exception returns null.
     */
    public static byte[] digestStream(String method, InputStream is) {
        byte data[] = new byte[1024];
        try {
            MessageDigest digest = MessageDigest.getInstance(method);

            while (true) {
                int size = is.read(data);

                if (size > 0) digest.update(data, 0, size);
                if (size == -1) break;
            }

            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判断当前网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            // Uses the application context for the system service. Any Throwable, including a null
            // ConnectivityManager, makes the method report no network.
            Context application = context.getApplicationContext();
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // Reports true only when an active network exists and says it is connected. A network
            // that is still connecting counts as unavailable.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * 获得随机字符串，长度固定为 16，参数 length 不起作用
     */
    public static String randomString(int length) {
        // Draws from 62 letters and digits with java.util.Random, so each character is one of
        // those 62.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        int index = -1;
        length = 16;

        StringBuffer sbRandom = new StringBuffer();
        for (int i = 0; i < length; i++) {
            index = random.nextInt(chars.length());
            sbRandom.append(chars.charAt(index));
        }

        return sbRandom.toString();
    }

    /**
     * 解析当前的request cookie，并返回 cookie name 和  value 的映射
     * <p/>
     * e.g. Set-cookie:name=john;age=20;a=22;
     */
    public static Map<String, String> parseCookie(String strCookie) {
        // Splits on ';' and then on '='. For example, "psu=abc;path=/;httponly" maps psu to abc
        // and path to /, and skips httponly because it has no '=' part.
        if (TextUtils.isEmpty(strCookie))
            return Collections.emptyMap();
        try {
            String[] array = strCookie.split(";");
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].length() != 0) {
                    // A value that itself contains '=', such as "a=b=c", splits into three parts
                    // and is skipped. Whitespace is not trimmed, so " path" keeps its leading
                    // space as part of the key.
                    String[] kvArray = array[i].split("=");
                    if (kvArray == null || kvArray.length != 2) {
                        continue;
                    }
                    // For a duplicate name, the later pair overwrites the earlier one.
                    map.put(kvArray[0], kvArray[1]);
                }
            }
            return map;
        } catch (Exception ex) {
            return Collections.emptyMap();
        }
    }

    /**
     * 从response 的headers 中分析并获取保存的 cookie 值。
     * <p/>
     * 分析的值包括保存“身份信息”的 psu 字段，以及对应的 servertime 字段
     * 其中，该“身份信息”会按照 :psu=123456-xxxxxxxxx;path=/;httponly; 的方式给出。
     * 此外，尚有其他内容，但非客户端所必须的信息，故不特别处理。
     */
    public static Map<String, String> parseLoginCookies(Header[] cookies, String signKey) {
        Header header = null;
        String cookie = null;
        String signedToken = null;
        Map<String, String> loginCookies = new HashMap<String, String>();
        Map<String, String> headerCookies = null;
        String psu = null, pms = null;

        // 从 Response 中找到服务器下发的 Cookies 字串
        if (cookies != null) {
            // Only headers named exactly "Set-Cookie" are read, and the name comparison is
            // case-sensitive. When several headers carry psu or pms, the last non-empty value
            // wins.
            for (int i = 0; i < cookies.length; i++) {
                header = cookies[i];
                if (header == null) continue;
                if (!"Set-Cookie".equals(header.getName())) continue;
                cookie = header.getValue();
                if (TextUtils.isEmpty(cookie)) continue;
                headerCookies = parseCookie(cookie);
                psu = headerCookies.get("psu");
                pms = headerCookies.get("pms");

                if (!TextUtils.isEmpty(psu)) {
                    loginCookies.put("psu", psu);
                }

                if (!TextUtils.isEmpty(pms)) {
                    loginCookies.put("pms", pms);
                }
            }
        }

        // 从所有找到的 cookie 中，通过解析签名串来鉴别当前的 session 状态
        pms = loginCookies.get("pms");
        psu = loginCookies.get("psu");

        // Both psu and pms are required. If either is missing, the method returns null instead of
        // a partial map.
        if (loginCookies.get("psu") == null || loginCookies.get("pms") == null) {
            // miss some elements in the server return cookies
            return null;
        }

        try {
            // pms arrives URL-encoded, so it is decoded back to Base64 before RSA decryption with
            // signKey.
            pms = URLDecoder.decode(pms, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        signedToken = ImSessionHelper.rsaDecrypt(pms, signKey);
        if (signedToken == null) return null;

        // The decrypted token must hold the MD5 of the decoded psu plus a server time. A mismatch
        // or a malformed token rejects the whole login.
        String[] outcome = ImSessionHelper.parseSignedToken(signedToken, psu);
        if (outcome == null) return null;

        // The returned map carries the URL-decoded psu, the validated servertime, and the pms as
        // it was received.
        loginCookies.put("servertime", outcome[1]);
        loginCookies.put("psu", outcome[0]);
        return loginCookies;
    }

    /**
     * 解析登陆操作后返回到 cookie 值
     * <p/>
     * 解密后的 pms 字段格式为：
     * md5(cookie)|servertime
     */
    public static String[] parseSignedToken(String signedCookie, String cookie) {
        // The pipe is escaped because split takes a regex. Extra fields after the second are
        // ignored, so "sig|123|x" still reads signature sig and time 123.
        String[] parts = signedCookie.split("\\|");
        String signature = null, servertime = null;
        if (parts == null || parts.length < 2) {
            return null;
        }

        signature = parts[0];
        servertime = parts[1];
        try {
            // The cookie is URL-decoded before hashing, so the signature must be the MD5 of the
            // decoded psu value.
            cookie = URLDecoder.decode(cookie, "utf-8");
        } catch (Exception e) {
            return null;
        }

        if (TextUtils.isEmpty(cookie)) {
            return null;
        }

        // Rejects the token unless the first field equals md5 of the decoded cookie and the time
        // field is all digits.
        if (!signature.equals(ImSessionHelper.md5(cookie))
                || !TextUtils.isDigitsOnly(servertime)) {
            // cookie is tempered
            return null;
        }

        return new String[]{cookie, servertime};
    }

    /**
     * 生成带校验信息的 cookie
     * <p/>
     * pmc 取值为 "1|(crc32(secret) ^ crc32(checkData))|md5(psu)"，
     * 经 RSA 公钥加密并转为 base64 格式后，再进行 url 编码。
     */
    public static String buildAuthCookie(String strPublicKey, String psu, String secret,
                                         byte[] checkData)
            throws AuthFailureError {
        // Missing psu or secret gives null without throwing. Failures to compute crc32 or md5
        // throw AuthFailureError instead.
        if (TextUtils.isEmpty(psu) || TextUtils.isEmpty(secret)) {
            return null;
        }

        // 计算出校验码
        long crcOfData = ImSessionHelper.crc32(checkData);
        // Only the -1 failure marker from crc32 can be negative here.
        if (crcOfData < 0) {
            throw new AuthFailureError("Unable to caculate crc32 checksum");
        }

        // 计算出原始内容
        String md5OfPsu = ImSessionHelper.md5(psu);
        if (md5OfPsu == null) {
            throw new AuthFailureError("Calculate md5 failed");
        }

        // 从种子计算出校验码
        long crcOfSecret = ImSessionHelper.crc32(secret.getBytes());
        if (crcOfSecret < 0) {
            throw new AuthFailureError("Unable to caculate crc32 checksum");
        }

        // 组装成校验码，并进行加密
        String strAuthData = "1|" + (crcOfSecret ^ crcOfData) + "|" + md5OfPsu;
        // Encryption failure, including a null or invalid key, turns the whole result into null.
        strAuthData = ImSessionHelper.rsaEncrypt(strAuthData, strPublicKey);
        if (strAuthData == null) {
            return null;
        }

        // 编码 cookie 字串
        String strUrlEncodedPsu = null, strUrlEncodedAuthData = null;
        try {
            // URL encoding turns the '+', '/' and '=' characters of the Base64 ciphertext into
            // %-escapes, so ';' and '=' stay usable as cookie separators.
            strUrlEncodedPsu = URLEncoder.encode(psu, "utf-8");
            strUrlEncodedAuthData = URLEncoder.encode(strAuthData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        if (TextUtils.isEmpty(strUrlEncodedPsu)
                || TextUtils.isEmpty(strUrlEncodedAuthData)) {
            return null;
        }

        // 生成 cookie 字串
        StringBuilder sbCookie = new StringBuilder();
        // Produces "psu=<encoded psu>;pmc=<encoded auth data>" with no trailing separator.
        sbCookie.append("psu");
        sbCookie.append("=");
        sbCookie.append(strUrlEncodedPsu);
        sbCookie.append(";");
        sbCookie.append("pmc");
        sbCookie.append("=");
        sbCookie.append(strUrlEncodedAuthData);

        return sbCookie.toString();
    }

    public static boolean isLong(String strLong) {
        boolean isLong = false;

        try {
            // Accepts an optional leading sign. Null, empty text, other non-digits and values
            // outside the long range all give false.
            Long.parseLong(strLong);
            isLong = true;
        } catch (Exception ex) {
            isLong = false;
        }

        return isLong;
    }

    /**
     * Returns the byte count, not the character count. For example, "a" is 1, "é" is 2 and "中" is
     * 3. Null or empty text gives 0.
     */
    public static int utf8Length(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int length = 0;
        try {
            length = str.getBytes("utf-8").length;
        } catch (Exception ex) {
            // Falls back to the platform default charset if UTF-8 encoding fails.
            length = str.getBytes().length;
        }
        return length;
    }

    /**
     * 创建客户端传给服务器的相关属性
     */
    public static String buildClientParams() {
        Map<String, String> params = new HashMap<String, String>();

        // Reads from SdkManager.getConfig(), so the SDK configuration must be set before this is
        // called. Null values are dropped later by encodeParams.
        params.put("app_id", SdkManager.getConfig().getAppId());
        params.put("app_version", SdkManager.getConfig().getBuild());
        params.put("client_type", String.valueOf(SdkManager.getConfig().getClientType()));
        params.put("mccode", SdkManager.getConfig().getMccCountryCode());

        if (Locale.getDefault() != null) {
            // Uses the Locale toString form, such as en_US.
            params.put("lang", Locale.getDefault().toString());
        }

        params.put("app_code", String.valueOf(SdkManager.getConfig().getVersionCode()));
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("os", String.valueOf(Build.VERSION.SDK_INT));
        // The version of SDK for communication with server
        params.put("sdk_version", String.valueOf(Constants.SDK_VERSION));
        // HashMap gives no fixed order, so the order of the key=value pairs in the result can
        // vary.
        String clientParams = encodeParams(params, "UTF-8");
        if (clientParams != null) {
            return stripNonPrintable(clientParams);
        }
        return null;
    }

    /**
     * 去除非可见的 ASCII 字符
     */
    public static String stripNonPrintable(String input) {
        // Keeps only characters from space through '~'. Any other character, including tabs and
        // line breaks, is dropped. The input must not be null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= ' ' && c <= '~') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes each non-null entry as key=value followed by ';'. For example, lang=en_US and model
     * "A B" give "lang=en_US;model=A+B;". An empty map gives "". An unsupported encoding is
     * rethrown unchecked.
     */
    public static String encodeParams(Map<String, String> paramsMap, String enc) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), enc));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), enc));
                encodedParams.append(';');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + enc, uee);
        }
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Returns the argument unchanged so that the check can be used inline in an assignment.
     */
    public static <T> T requireNonNull(final T argument, final String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return argument;
    }

    /**
     * A null argument and a blank argument get different messages. Only non-blank text is
     * returned.
     */
    public static <T extends CharSequence> T requireNotBlank(final T argument, final String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        if (isBlank(argument)) {
            throw new IllegalArgumentException(name + " may not be blank");
        }
        return argument;
    }

    public static boolean isEmpty(final CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }

    /**
     * Null, empty text and text made only of whitespace, as defined by Character.isWhitespace,
     * count as blank.
     */
    public static boolean isBlank(final CharSequence charSequence) {
        if (charSequence == null) {
            return true;
        }
        for (int i = 0; i < charSequence.length(); i++) {
            if (!Character.isWhitespace(charSequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static class FormBodyPart {

        public final org.apache.http.entity.mime.Header header;
        public final ContentBody body;

        /**
         * A null header is replaced by a new empty Header, so getHeader never returns null.
         */
        public FormBodyPart(final String name, final ContentBody body, final org.apache.http.entity.mime.Header header) {
            super();
            // Rejects a null name or body with IllegalArgumentException.
            requireNonNull(name, "Name");
            requireNonNull(body, "Body");
            this.body = body;
            this.header = header != null ? header : new org.apache.http.entity.mime.Header();
        }

        public ContentBody getBody() {
            return body;
        }

        public org.apache.http.entity.mime.Header getHeader() {
            return header;
        }

    }

    public static class FormBodyPartBuilder {
        /**
         * The name and body may be set through the constructor or directly, but build rejects a
         * blank name or a null body.
         */
        public String name;
        public ContentBody body;
        /**
         * Headers added here are copied on each build, and explicitly added headers take priority
         * over the generated defaults.
         */
        public final org.apache.http.entity.mime.Header headers;

        public enum ValidityState {
            INVALID(-1),
            NONE(0),
            VALID(1);

            private int value;

            private ValidityState(int val) {
                this.value = val;
            }

            public final int getValue() {
                return value;
            }
        }

        public FormBodyPartBuilder(final String name, final ContentBody body) {
            this();
            this.name = name;
            this.body = body;
        }

        public FormBodyPartBuilder() {
            headers = new org.apache.http.entity.mime.Header();
        }

        public FormBodyPart build() {
            if (isBlank(this.name)) {
                throw new IllegalStateException("Name is blank");
            }
            if (this.body == null) {
                throw new IllegalStateException("Content body is null");
            }

            // Copies the fields into a new Header so that later changes to the builder's headers
            // do not alter a part that was already built.
            org.apache.http.entity.mime.Header headerCopy = new org.apache.http.entity.mime.Header();
            for (MinimalField field : headers.getFields()) {
                headerCopy.addField(field);
            }
            String dispositionFieldName = "Content-Disposition";

            // Adds a default disposition only when none was set. For example, a name of "file" and
            // a filename of "a.png" give form-data; name="file"; filename="a.png".
            if (headerCopy.getField(dispositionFieldName) == null) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("form-data; name=\"");
                buffer.append(this.name);
                buffer.append("\"");
                if (this.body.getFilename() != null) {
                    buffer.append("; filename=\"");
                    buffer.append(this.body.getFilename());
                    buffer.append("\"");
                }
                headerCopy.addField(new MinimalField(dispositionFieldName, buffer.toString()));
            }

            String typeFieldName = "Content-Type";

            if (headerCopy.getField(typeFieldName) == null) {
                final ContentType contentType;
                // Only an AbstractContentBody can supply a full ContentType. Other bodies fall
                // back to the mime type plus charset.
                if (this.body instanceof AbstractContentBody) {
                    contentType = ((AbstractContentBody) body).getContentType();
                } else {
                    contentType = null;
                }
                if (contentType != null) {
                    headerCopy.addField(new MinimalField(typeFieldName, contentType.toString()));
                } else {
                    // For example, a mime type of text/plain with charset UTF-8 gives "text/plain;
                    // charset=UTF-8". Without a charset, only the mime type is written.
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(this.body.getMimeType());
                    if (this.body.getCharset() != null) {
                        buffer.append("; charset=");
                        buffer.append(this.body.getCharset());
                    }
                    headerCopy.addField(new MinimalField(typeFieldName, buffer.toString()));
                }
            }

            final String transferEncodingFieldName = "Content-Transfer-Encoding";

            // The transfer encoding comes from the body unless one was set explicitly.
            if (headerCopy.getField(transferEncodingFieldName) == null) {
                headerCopy.addField(new MinimalField(transferEncodingFieldName, this.body.getTransferEncoding()));
            }

            return new FormBodyPart(this.name,
                    this.body,
                    headerCopy);
        }
    }

    public static class SdkBroadcaster {
        public enum ColumnType {
            COL_FRIEND_FOLLOWER(0),
            COL_FRIEND_FOLLOWING(1);
            private int value;

            private ColumnType(int val) {
                this.value = val;
            }

            public final int getValue() {
                return value;
            }
        }

        /**
         * Each method below uses this context to create API objects or send broadcasts.
         */
        public Context context = null;

        public SdkBroadcaster(Context context) {
            super();
            this.context = context;
        }

        public void syncMessages() {
            MessageApi messageApi = new MessageApi(context);
            // Syncs every time it is called, with no interval check and no stored sync time read.
            messageApi.syncAllMessageFromServer(null, null);
        }

        public void broadcastPushMessage(DirectMessage message) {
            Bundle data = new Bundle();
            // The message travels as a Parcelable under "broadcast_key_extra", so receivers must
            // read it with that key.
            data.putParcelable("broadcast_key_extra", message);
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onpushmsg", data);
        }

        public void onConnectionLost() {
            AccountApi accountApi = new AccountApi(context);
            // Records the lost registration first, then notifies listeners of the lost connection.
            accountApi.onRegistrationIdLost();
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onconnlost", null);
        }

        public void onNewMessage() {
            SDKBroadcast.sendSDKBroadcast(context, "com.apus.msg.onnewmsg", null);
        }

    }
}
