/*
 * Builds the query string of device and app parameters sent with requests, using a lazily created
 * singleton. getCommonParams asks getSpecifiedParam for a fixed list of keys. getSpecifiedParam
 * first fills the cached package, signature and screen fields through getPackageInfo when pkg is
 * still empty, then appends one &name=value pair per key, and handleFirstParamLazy drops the
 * leading ampersand. The cached fields are shared instance state reused on later calls, while
 * version, network, locale and time are looked up afresh each time. The static network helpers
 * work without the instance.
 */
package com.lanvavik.sdk.im.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanvavik.gcm.component.ImSessionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 获取通用参数的工具类.
 *
 */
public class ParamUtil {
    private final static String TAG = "";

    /**
     * Filled once by getPackageInfo and reused on every later call; installSource and sigHash keep
     * an empty string if the package lookup throws.
     */
    private String installSource = "";
    private String sigHash = "";
    private String pkg = "";
    private int width = 0;
    private int heigth = 0;
    private int densityDpi = 0;

    /**
     * volatile lets the unsynchronized first check see a fully constructed instance written by
     * another thread.
     */
    private static volatile ParamUtil sInstance;

    /**
     * The null check is repeated inside the lock, so two threads arriving together share one
     * instance.
     */
    public static ParamUtil getInstance() {
        if (sInstance == null) {
            synchronized (ParamUtil.class) {
                if (sInstance == null) {
                    sInstance = new ParamUtil();
                }
            }
        }
        return sInstance;
    }

    private ParamUtil() {
    }

    /**
     * Constant names do not always match the query keys they produce: mode writes model,
     * country_code writes ccode, and both network and network_int write net.
     */
    enum ParamKey {
        version_code, version_name, mode, manufacturer, sdk, os, network,
        country_code, locale, sigHash, pkg, width, height, densityDpi, installSource, network_int,
        localTime, localZone,
    }

    /**
     * encode is false, so model, manufacturer and network type go out unescaped, and network_int
     * is not in the list. The result starts, for example, with versionCode=12&versionName=1.2 and
     * has no leading ampersand.
     */
    public String getCommonParams(Context context) {
        String param = getSpecifiedParam(context, false, ParamKey.version_code, ParamKey.version_name,
                ParamKey.mode, ParamKey.manufacturer, ParamKey.sdk, ParamKey.os,
                ParamKey.network, ParamKey.country_code, ParamKey.locale, ParamKey.sigHash,
                ParamKey.pkg, ParamKey.width, ParamKey.height, ParamKey.densityDpi, ParamKey.installSource, ParamKey.localTime, ParamKey.localZone);
        return handleFirstParamLazy(param, true);
    }

    /**
     * 获取应用包信息的一些通用信息(签名，渠道，分辨率，包名)
     */
    private void getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        // pkg is set before the try, so even when the signature lookup fails pkg is non-empty and
        // getSpecifiedParam will not call this method again.
        pkg = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null
                    && packageInfo.signatures.length > 0) {
                // Only the first signature is hashed, as hex of its MD5 digest. An empty signature
                // leaves sigHash null, which the builder later appends as the text null.
                byte[] signatureValue = packageInfo.signatures[0].toByteArray();
                if (signatureValue == null || signatureValue.length == 0)
                    sigHash = null;
                else
                    sigHash = HexUtil.toHex(ImSessionHelper.digest("MD5",
                            signatureValue));
            }
            // Inside the try, so a failed package lookup leaves installSource as an empty string;
            // a null installer name is appended as the text null.
            installSource = pm.getInstallerPackageName(pkg);
        } catch (Exception e) {

        }
        // Screen size is read once, in the orientation current at the first call, and is not
        // refreshed afterwards.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        heigth = displayMetrics.heightPixels;
        densityDpi = displayMetrics.densityDpi;
    }

    /**
     * 获取本地化语言地区
     */
    private String getLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        } else {
            // For example, English in the United States gives en_us; a locale with no country
            // gives a trailing underscore, as in en_.
            return (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * 获取应用版本名称.
     *
     * @return 应用版本名称或空白字符串
     */
    private String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 获取网络接入类型
     */
    private String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return "";
        else {
            // Gives the platform's type name for the active network, for example WIFI or MOBILE,
            // and an empty string when nothing is connected.
            return info.getTypeName();
        }
    }

    /**
     * removeAmp为true时，如果开头为&则去掉开头的&；removeAmp为false时，如果开头不为&则在开头加上&。参数为空时原样返回
     *
     * @param param      待被格式化的参数串
     * @param removeAmp  是否去掉开头的&
     * @return 格式化后的参数串
     */
    private String handleFirstParamLazy(String param, boolean removeAmp) {
        // Null or empty input, as judged by ImSessionHelper.isEmpty, is returned unchanged.
        // Examples: ("&a=1", true) gives "a=1"; ("a=1", false) gives "&a=1"; ("a=1", true) stays
        // "a=1".
        if (ImSessionHelper.isEmpty(param))
            return param;
        if (removeAmp && param.startsWith("&"))
            return param.substring(1);
        else if (!removeAmp && !param.startsWith("&"))
            return "&" + param;
        return param;
    }

    public static String getEncoded(String str) {
        try {
            // Uses UTF-8 form encoding, so a space becomes + and other reserved characters become
            // percent escapes; null is returned only if the charset is rejected.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    private String getSpecifiedParam(Context context, boolean encode, ParamKey... keys) {
        // Returns an empty string for no keys or a null context, before touching the cached
        // fields.
        if (keys == null || keys.length == 0)
            return "";
        if (context == null) {
            return "";
        }
        Context applicationContext = context.getApplicationContext();
        StringBuilder commonParams = new StringBuilder(256);
        // The cached fields are filled lazily here; because pkg becomes non-empty on the first
        // pass, later calls skip the package and screen lookup.
        if (ImSessionHelper.isEmpty(pkg))
            getPackageInfo(context);
        // Each case appends its own leading ampersand, so any non-empty result starts with &, and
        // a key passed twice is written twice.
        for (ParamKey key : keys) {
            switch (key) {
                case version_code:
                    commonParams.append("&versionCode=");
                    // If the package cannot be found, the key is still written with an empty
                    // value.
                    try {
                        int versionCode = applicationContext.getPackageManager().getPackageInfo(
                                applicationContext.getPackageName(), 0).versionCode;
                        commonParams.append(String.valueOf(versionCode));
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                    break;
                case version_name:
                    commonParams.append("&versionName=");
                    commonParams.append(getVersionName(applicationContext));
                    break;
                case mode:
                    commonParams.append("&model=");
                    // String.valueOf turns a null field into the text null rather than throwing,
                    // and lower-casing uses English rules so the result does not depend on the
                    // device locale.
                    String model = String.valueOf(Build.MODEL).toLowerCase(
                            Locale.ENGLISH);
                    if (encode) {
                        model = getEncoded(model);
                    }
                    commonParams.append(model);
                    break;
                case manufacturer:
                    commonParams.append("&manufacturer=");
                    String manufacturer = String.valueOf(Build.MANUFACTURER)
                            .toLowerCase(Locale.ENGLISH);
                    if (encode) {
                        manufacturer = getEncoded(manufacturer);
                    }
                    commonParams.append(manufacturer);
                    break;
                case sdk:
                    commonParams.append("&sdk=");
                    commonParams.append(String.valueOf(Build.VERSION.SDK_INT));
                    break;
                case os:
                    commonParams.append("&os=");
                    commonParams.append(String.valueOf(Build.VERSION.RELEASE));
                    break;
                case network:
                    commonParams.append("&net=");
                    String netType = getNetType(applicationContext);
                    if (encode) {
                        netType = getEncoded(netType);
                    }
                    commonParams.append(netType);
                    break;
                case country_code:
                    commonParams.append("&ccode=");
                    // getMccCountryCode gives the SIM operator code, mobile country code followed
                    // by network code; a null result is appended as the text null.
                    commonParams.append(getMccCountryCode(applicationContext));
                    break;
                case locale:
                    commonParams.append("&locale=");
                    commonParams.append(getLocale());
                    break;
                case sigHash:
                    commonParams.append("&sigHash=");
                    commonParams.append(sigHash);
                    break;
                case pkg:
                    commonParams.append("&packageName=");
                    commonParams.append(pkg);
                    break;
                case width:
                    commonParams.append("&screenWidth=");
                    commonParams.append(width);
                    break;
                case height:
                    commonParams.append("&screenHeight=");
                    commonParams.append(heigth);
                    break;
                case densityDpi:
                    commonParams.append("&screenDpi=");
                    commonParams.append(densityDpi);
                    break;
                case installSource:
                    commonParams.append("&installSource=");
                    commonParams.append(installSource);
                    break;
                case network_int:
                    // Reuses the net key, but with the numeric code from getConnectionType instead
                    // of the type name.
                    commonParams.append("&net=");
                    commonParams.append(getConnectionType(applicationContext));
                    break;
                case localTime:
                    commonParams.append("&localTime=");
                    // This uses the default time zone, with ASCII digits whatever the locale; for
                    // example, 2:05:09 pm on 3 March 2024 gives 20240303140509.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    commonParams.append(sdf.format(new Date()));
                    break;
                case localZone:
                    commonParams.append("&localZone=");
                    // getRawOffset ignores daylight saving. The milliseconds are divided down to
                    // minutes, so UTC+8 gives 28800000 / 1000 / 60 = 480 and UTC-5 gives -300.
                    commonParams.append(TimeZone.getDefault().getRawOffset() / 1000 / 60);//时差分钟
                    break;
            }
        }
        return commonParams.toString();
    }

    private String getMccCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Exceptions, including a missing telephony service, are logged and give null.
            return tm.getSimOperator();
        } catch (final Exception e) {
            Log.e("SimUtils", "[catched]", e);
        }
        return null;
    }

    /**
     * 判断是否有wifi网络
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            // A failure to query Wi-Fi is logged and treated as not connected.
            networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
            Log.e("NetworkUtil", "", e);
        }
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }
    /**
     * Returns 9 for connected Wi-Fi, which is checked first so it wins over mobile data. Otherwise
     * it returns 1, 2 or 3 for the mobile network types grouped below, and 0 with no telephony
     * service or for any type not listed.
     */
    public static byte getConnectionType(Context context) {
        if (isWifiConnected(context)) {
            return 9;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return 0;
        }
        //联网类型
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: // gprs网络
            case TelephonyManager.NETWORK_TYPE_EDGE: // edge网络
            case TelephonyManager.NETWORK_TYPE_CDMA: // 网络类型为CDMA
            case TelephonyManager.NETWORK_TYPE_IDEN: // iDen 网络
                return 1;

            case TelephonyManager.NETWORK_TYPE_UMTS: // UMTS 网络
            case TelephonyManager.NETWORK_TYPE_EVDO_0: //EVDO_0 电信的3G标准技术
            case TelephonyManager.NETWORK_TYPE_EVDO_A: //  EVDO_A 电信的3G标准技术
            case TelephonyManager.NETWORK_TYPE_1xRTT: //1XRTT 网络 ，是CDMA一个演变版，被称为2.5G网络，是2G向3G的一个过渡
            case TelephonyManager.NETWORK_TYPE_HSDPA: // WCDMA的一个增强版
            case TelephonyManager.NETWORK_TYPE_HSUPA: // WCDMA的另外一个升级版，也即3.5G
            case TelephonyManager.NETWORK_TYPE_HSPA: // HSPA 技术，是WCDMA网络的一种升级，即3.5G
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // EVDO_B 网络
            case TelephonyManager.NETWORK_TYPE_EHRPD: // EHRPD 网络
            case TelephonyManager.NETWORK_TYPE_HSPAP: // HSPAP 网络
                return 2;

            case TelephonyManager.NETWORK_TYPE_LTE: // LTE (Long-Term Evolution，长期演进), 被认为是“准4G”技术
                return 3;
        }

        return 0;
    }
}
