/*
 * Runs each Volley request over HttpURLConnection and passes it through HttpDigestAuth.tryAuth, so
 * that a Digest 401 challenge is answered with this stack's credentials before the response is
 * read. executeRequest builds the connection from the request's URL, timeout and headers, hands it
 * to tryAuth, and turns whichever connection comes back into a Volley HttpResponse. The
 * credentials are fixed at construction and reused for every request.
 */
package com.valrafen.cyii.cyiiapp.Classes.Digest;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Volley stack that runs each request through HttpDigestAuth with the credentials it was made
 * with, so that the WinCC web service's Digest challenge is answered.
 */
public class HttpDigestStack extends BaseHttpStack {

    private final String username;
    private final String password;

    /**
     * Delegates with empty strings for both credentials, so tryAuth still computes a Digest answer
     * from them when challenged.
     */
    public HttpDigestStack() {
        this("", "");
    }

    public HttpDigestStack(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        // Request headers are copied first and additionalHeaders are put over them, so on a
        // duplicate name the additional value wins; setRequestProperty below then replaces the
        // value rather than appending it.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // tryAuth has already sent the request. It returns either this connection, with its
        // response ready to read, or a fresh authenticated one that sends when getResponseCode is
        // called below.
        connection = new HttpDigestAuth().tryAuth(connection, username, password);

        int status = connection.getResponseCode();
        List<Header> responseHeaders = new ArrayList<>();
        // HttpURLConnection lists the status line under a null key, and skipping it keeps only
        // named headers; each value of a multi-valued header becomes its own Header.
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    responseHeaders.add(new Header(field.getKey(), value));
                }
            }
        }
        // For statuses from 400 upward the body is taken from getErrorStream, because
        // getInputStream throws an IOException for such responses.
        return new HttpResponse(status, responseHeaders, connection.getContentLength(),
                status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }
}
