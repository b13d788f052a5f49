/*
 * Uploads one local file as a multipart POST through ApusHttpClient, authenticated by the current
 * account's session, and returns the response body bytes. Both uploadSingleFile overloads read the
 * session id, identity and device values from the current account and throw
 * SessionInvalidException when any of them is empty. They then hash the file, build the multipart
 * entity, strip Accept-Encoding headers and send the request. On status 200 they read the body and
 * decompress it according to its Content-Encoding. The first overload packs the form fields into
 * one base64 "params" part that is also signed into the cookie; the second sends each field as its
 * own part with a plain psu cookie.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.util.ApusHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UserBoundImagePoster {
    /**
     * Connect and socket timeouts in milliseconds, applied by createHttpClient through
     * setTimeouts.
     */
    public static final int CONNECT_TIMEOUT = 5000;
    public static final int SOCKET_TIMEOUT = 10000;
    public static final int DEFAULT_RETRY_TIMES = 3;
    public static final int DEFAULT_RETRY_MULTIPLIER = 1;

    /**
     * Used only to look up the current account whose session authenticates the upload.
     */
    private Context mContext = null;
    private static final String TAG = "upload";

    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    public UserBoundImagePoster(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns the decompressed body on status 200 and null on any other status or a missing status
     * line. Throws when a session value is empty, the file md5 is empty or the cookie cannot be
     * composed.
     */
    public byte[] uploadSingleFile(String url, String appId, String deviceId, String clientId, String lang, String appVersion, String mcc, String filePath) throws Exception {
        HttpPost postRequest = new HttpPost(url);
        // Passing true makes createHttpClient set an octet-stream Content-Type and Connection:
        // Close; the Content-Type is replaced further down once the multipart boundary is known.
        ApusHttpClient client = createHttpClient(postRequest, true);

        postRequest.setHeader("X-version", ImSessionHelper.buildClientParams());

        ApusAccountManager.Account userAccount = ApusAccountManager.Account.getCurrentAccount(mContext);
        String psid = ImSessionHelper.getSid(userAccount);
        String identity = ImSessionHelper.getIdentity(userAccount);
        String device = ImSessionHelper.getRandom(userAccount);

        // Jugement for apus_psid, identity, device
        if (!TextUtils.isEmpty(psid) && !TextUtils.isEmpty(identity) && !TextUtils.isEmpty(device)) {
            File f = new File(filePath);
            // The md5 of the file content is sent as file_sign inside the encoded params.
            String md5 = ImSessionHelper.md5File(f);
            if (TextUtils.isEmpty(md5)) {
                throw new Exception("Get the md5 of file:" + filePath + " failed");
            }

            // HashMap iteration order decides the field order in the encoded string, but the
            // encoded string is built only once. The same base64 value is both signed into the
            // cookie and sent as the params part, so the two always match.
            Map<String, String> params = new HashMap<String, String>();
            params.put("app_id", appId);
            params.put("android_id", deviceId);
            params.put("client_id", clientId);
            params.put("lang", lang);
            params.put("app_version", appVersion);
            params.put("mcc", mcc);
            params.put("file_sign", md5);

            // Produces key=value pairs joined and ended by '&'; for example {lang: "en"} becomes
            // "lang=en&".
            byte[] postFormBody = encodeParameters(params, "utf-8");
            // NO_WRAP keeps the base64 text on a single line, so the bytes passed to
            // buildAuthCookie are exactly the text sent in the params part.
            String base64value = new String(Base64.encode(postFormBody, Base64.NO_WRAP));

            // Generate cookie
           String cookie = ImSessionHelper.buildAuthCookie(identity, psid, device, base64value.getBytes());
            // An empty cookie means the signature could not be built, which is reported as an
            // invalid session rather than sending an unauthenticated upload.
            if (TextUtils.isEmpty(cookie)) {
                throw new SessionInvalidException("Compose cookie failed ");
            }

            postRequest.setHeader("Cookie", cookie);

            FileBody bin = new FileBody(f);
            StringBody stringBody = new StringBody(base64value, ContentType.TEXT_PLAIN);
            // The same random 16-character boundary is given to the builder and to the
            // Content-Type header, so the server can split the parts.
            String boundary = ImSessionHelper.randomString(16);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Two parts: the signed params text and the file itself under the name pic.
            HttpEntity reqEntity = builder.addPart("params", stringBody).addPart("pic", bin).setBoundary(boundary).build();

            // to disable gzip
            Header[] headers = postRequest.getHeaders("Accept-Encoding");
            // getHeaders returns every header with this name, and each one is removed so the
            // request carries none.
            if (headers != null) {
                for (int i = 0; i < headers.length; ++ i) {
                    postRequest.removeHeader(headers[i]);
                }
            }

            // Overrides the octet-stream type set in createHttpClient; the boundary must be the one
            // set on the builder so it matches the entity.
            postRequest.setHeader("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            postRequest.setEntity(reqEntity);

            // Send request
            HttpResponse response = client.execute(postRequest);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null && statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                byte[] buffer = null;
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] ibuffer = new byte[8192];
                    int n = 0;
                    if (null != instream) {
                        // Copies the stream in 8 KB chunks until read returns 0 or -1.
                        while (((n = instream.read(ibuffer)) > 0)) {
                            output.write(ibuffer, 0, n);
                        }
                    }
                    // buffer stays null when the response has no entity.
                    buffer = output.toByteArray(); // convert byte[]

                    instream.close();
                    output.close();
                }
                // The body is already in memory at this point, so the connection is released
                // before decompression.
                client.releaseConnection();

                // Zip
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The header value, for example "gzip", picks the ZipManager decompressor; without
                // the header the raw bytes are returned.
                if (contentEncoding != null) {
                    buffer = ZipManager.getInstance(contentEncoding.getValue()).decompress(buffer);
                }

                return buffer;
            }
            // For a non-200 status the connection is released and the method falls through to
            // return null.
            client.releaseConnection();
        } else {
            throw new SessionInvalidException("Can't find apus cookie ");
        }
        return null;
    }

    /**
     * Same flow and return rules as the other overload, but each field is its own text part,
     * source_app is added, and the cookie holds only the session id. Identity and device must
     * still be non-empty to pass the check.
     */
    public byte[] uploadSingleFile(String url, String appId, String deviceId, String clientId, String lang, String appVersion, String mcc, String sourceApp, String filePath) throws Exception {
        HttpPost postRequest = new HttpPost(url);
        ApusHttpClient client = createHttpClient(postRequest, true);

        postRequest.setHeader("X-version", ImSessionHelper.buildClientParams());

        ApusAccountManager.Account userAccount = ApusAccountManager.Account.getCurrentAccount(mContext);
        String psid = ImSessionHelper.getSid(userAccount);
        String identity = ImSessionHelper.getIdentity(userAccount);
        String device = ImSessionHelper.getRandom(userAccount);

        // Jugement for apus_psid, identity, device
        if (!TextUtils.isEmpty(psid) && !TextUtils.isEmpty(identity) && !TextUtils.isEmpty(device)) {
            File f = new File(filePath);
            String md5 = ImSessionHelper.md5File(f);
            if (TextUtils.isEmpty(md5)) {
                throw new Exception("Get the md5 of file:" + filePath + " failed");
            }

            // No signature is computed here; the server sees only the session id in the psu
            // cookie.
            String cookie = "psu=" + psid;
            postRequest.setHeader("Cookie", cookie);

            FileBody bin = new FileBody(f);
            String fileName = bin.getFilename();
            // extension after the last dot, used as the image subtype
            int pos = fileName.lastIndexOf(".") + 1;
            String ext = fileName.substring(pos);

            StringBody appIdBody = new StringBody(appId, ContentType.TEXT_PLAIN);
            StringBody deviceIdBody = new StringBody(deviceId, ContentType.TEXT_PLAIN);
            StringBody clientIdBody = new StringBody(clientId, ContentType.TEXT_PLAIN);
            StringBody langBody = new StringBody(lang, ContentType.TEXT_PLAIN);
            StringBody appVersionBody = new StringBody(appVersion, ContentType.TEXT_PLAIN);
            StringBody mccBody = new StringBody(mcc, ContentType.TEXT_PLAIN);
            StringBody fileSignBody = new StringBody(md5, ContentType.TEXT_PLAIN);
            StringBody sourceAppBody = new StringBody(sourceApp, ContentType.TEXT_PLAIN);
            String boundary = ImSessionHelper.randomString(16);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The part names here are the same field names that the first overload puts into its
            // encoded params.
            HttpEntity reqEntity = builder
                    .addPart("app_id", appIdBody)
                    .addPart("android_id", deviceIdBody)
                    .addPart("client_id", clientIdBody)
                    .addPart("lang", langBody)
                    .addPart("app_version", appVersionBody)
                    .addPart("mcc", mccBody)
                    .addPart("file_sign", fileSignBody)
                    .addPart("source_app", sourceAppBody)
                    .addPart("pic", bin)
                    .setContentType(ContentType.create("image/" + ext))
                    .setBoundary(boundary)
                    .build();

            // to disable gzip
            Header[] headers = postRequest.getHeaders("Accept-Encoding");
            if (headers != null) {
                for (int i = 0; i < headers.length; ++ i) {
                    postRequest.removeHeader(headers[i]);
                }
            }

            postRequest.setHeader("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            postRequest.setEntity(reqEntity);

            // Send request
            HttpResponse response = client.execute(postRequest);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null && statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                byte[] buffer = null;
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] ibuffer = new byte[8192];
                    int n = 0;
                    if (null != instream) {
                        while (((n = instream.read(ibuffer)) > 0)) {
                            output.write(ibuffer, 0, n);
                        }
                    }
                    buffer = output.toByteArray(); // convert byte[]

                    instream.close();
                    output.close();
                }
                client.releaseConnection();

                // Zip
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null) {
                    buffer = ZipManager.getInstance(contentEncoding.getValue()).decompress(buffer);
                }

                return buffer;
            }
            client.releaseConnection();
        } else {
            throw new SessionInvalidException("Can't find apus cookie ");
        }
        return null;
    }

    /**
     * Entries with a null value are skipped. The trailing '&' is kept. An unsupported charset name
     * is rethrown as an unchecked RuntimeException.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * With isLongOpt false, only the timeouts are set and the request's headers are left
     * untouched.
     */
    public static ApusHttpClient createHttpClient(HttpUriRequest httpRequest, boolean isLongOpt) {
        ApusHttpClient client = new ApusHttpClient();
        client.setTimeouts(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
        if (isLongOpt) {
            ApusHttpClient.applyDefaults(httpRequest);
            httpRequest.setHeader("Content-Type", "application/octet-stream");
            httpRequest.setHeader("Connection", "Close");
        }

        return client;
    }

}
