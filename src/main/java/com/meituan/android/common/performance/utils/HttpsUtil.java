/*
 * Makes blocking HTTP calls: get and post both go through request, which sets up the connection
 * and writes a JSON body when one is given. It then records the status code in the caller's Status
 * and reads the body from the matching stream. Callers run it off the main thread and check
 * Status.mCode, because an error status does not throw.
 */
package com.meituan.android.common.performance.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET and POST over http or https (an https url opens an HttpsURLConnection checked
 * against the default trust store). The HTTP status of the last request is left in Status.mCode
 * and the response body is returned, also for an error status.
 */
public class HttpsUtil {

    private static final String TAG = "HttpsUtil";
    /**
     * Applied separately to the connect and the read, so one request can wait about 30 seconds in
     * total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Checked on each request and independent of LogUtil. When set, it logs the full url and
     * response through android.util.Log.
     */
    private static volatile boolean sDebug = false;

    public static class Status {
        /**
         * Written only when a Status is passed and a response code arrives. If the request throws
         * before that, it keeps its old value.
         */
        public int mCode;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static String get(String url, Status status) throws IOException {
        return request("GET", url, null, status);
    }

    public static String post(String url, String json, Status status) throws IOException {
        return request("POST", url, json, status);
    }

    private static String request(String method, String url, String body, Status status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            // GET passes a null body, so no output stream is opened.
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length mode sends a Content-Length header instead of chunking, so the
                // bytes written must match data.length exactly.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            // Reading the code sends the request if it has not gone yet and waits for the status
            // line.
            int code = connection.getResponseCode();
            if (status != null) {
                status.mCode = code;
            }
            // For a 4xx or 5xx status, getInputStream throws, so the error stream is read instead.
            // It can be null, and then "" is returned.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = in == null ? "" : read(in);
            if (sDebug) {
                Log.d(TAG, method + " " + url + " -> " + code + " " + response);
            }
            return response;
        } finally {
            // Runs in the finally block, so the connection is released on success and on exception
            // alike.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even if a read fails halfway.
            in.close();
        }
    }
}
