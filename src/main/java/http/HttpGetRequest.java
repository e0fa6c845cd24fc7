/*
 * Sends one HTTPS GET request. The constructor stores the URL and parameters, and addHeader
 * collects headers. execute then joins the parameters onto the URL, sends the request with
 * 10-second timeouts, and reads the whole body as UTF-8. It returns the status and body as an
 * HttpResponse and always releases the stream and connection.
 */
package http;

import logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final String url;

    private final Map<String, String> params;

    private final Map<String, String> headers;

    public HttpGetRequest(final String url, final Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<String, String>();
    }

    /**
     * Joins entries in the map's iteration order as key=value pairs separated by "&". A null value
     * becomes empty, so {a=1, b=null} gives "a=1&b=", and an empty map gives "".
     */
    private String buildQuery(final Map<String, String> data) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            if (first) {
                first = false;
                result.append(entry.getKey()).append("=").append((value == null ? "" : value));
            } else {
                result.append("&").append(entry.getKey()).append("=").append((value == null ? "" : value));
            }
        }
        return result.toString();
    }

    /**
     * An empty query leaves the URL untouched. A URL that already has "?" gets "&" added unless it
     * already ends in "&", so "x?y=2&" with a=1 becomes "x?y=2&a=1".
     */
    private String appendQuery(final String url, final Map<String, String> data) {
        String query = buildQuery(data);
        if (query.isEmpty()) {
            return url;
        }
        if (url.contains("?")) {
            return url + (!url.endsWith("&") ? "&" + query : query);
        }
        return url + "?" + query;
    }

    /**
     * Reads in 8192-char chunks until read returns -1. The stream is closed by execute, not here.
     */
    private String readStream(final InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] tmp = new char[8192];
        StringBuilder body = new StringBuilder();

        while (true) {
            int len = reader.read(tmp);
            if (len == -1) {
                break;
            }
            body.append(tmp, 0, len);
        }
        return body.toString();
    }

    /**
     * The URL must use https, because the opened connection is cast to HttpsURLConnection.
     */
    public HttpResponse execute() throws IOException {
        HttpsURLConnection connection = null;
        InputStream is = null;
        String body = null;
        try {
            String useUrl = appendQuery(url, params);
            AppLogger.getInstance().info(("GET Request URL: " + useUrl));
            connection = (HttpsURLConnection) (new URL(useUrl)).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            // Headers are added after the method is set and before connect, since request
            // properties cannot be changed once connected.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            connection.connect();
            int statusCode = connection.getResponseCode();
            // An error status has its body on the error stream.
            is = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream can be null, in which case the response body stays null.
            if (is != null) {
                body = readStream(is);
            }

            return new HttpResponse(statusCode, body);
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns this so calls can be chained. A repeated key replaces the earlier value.
     */
    public HttpGetRequest addHeader(final String key, final String value) {
        this.headers.put(key, value);
        return this;
    }

}
