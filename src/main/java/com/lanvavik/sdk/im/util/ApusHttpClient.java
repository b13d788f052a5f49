package com.lanvavik.sdk.im.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

/**
 * One Apache HttpClient per long operation, such as an upload; releaseConnection closes it.
 */
public class ApusHttpClient {
    /**
     * 0 means no timeout to RequestConfig; it holds until setTimeouts is called.
     */
    private int mConnectTimeout = 0;
    private int mSocketTimeout = 0;
    private CloseableHttpClient mClient = null;

    /**
     * Milliseconds, applied by the next execute only, not by a request already running.
     */
    public void setTimeouts(int connectTimeout, int socketTimeout) {
        mConnectTimeout = connectTimeout;
        mSocketTimeout = socketTimeout;
    }

    /**
     * Headers every SDK request carries; callers may remove or replace them afterwards.
     */
    public static void applyDefaults(HttpUriRequest request) {
        // setHeader replaces any earlier header of the same name.
        request.setHeader("User-Agent", UserAgentHelper.getUserAgent());
        request.setHeader("Accept-Encoding", "gzip");
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(mConnectTimeout)
                .setSocketTimeout(mSocketTimeout).build();
        // Plain sockets only: HttpClient's TLS factory clashes with the older org.apache.http
        // classes the Android runtime carries, and the hosts in im_global.prop are http
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
        // Each execute builds a new client and keeps only that one, so releaseConnection closes
        // just the latest.
        mClient = HttpClients.custom().setDefaultRequestConfig(config)
                .setConnectionManager(new BasicHttpClientConnectionManager(sockets)).build();
        // The body streams over this client's connection: read it fully before releaseConnection.
        return mClient.execute(request);
    }

    public void releaseConnection() {
        try {
            if (mClient != null) {
                mClient.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        // Cleared even when close threw, so a second call does nothing.
        mClient = null;
    }

    /**
     * Volley's response headers as Apache headers, one per line, so repeated Set-Cookie lines
     * all stay.
     */
    public static Header[] toHeaders(List<com.android.volley.Header> headers) {
        // Null in gives null out; an empty list gives an empty array.
        if (headers == null) {
            return null;
        }
        Header[] result = new Header[headers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new BasicHeader(headers.get(i).getName(), headers.get(i).getValue());
        }
        return result;
    }
}
