/*
 * authorize POSTs a form body holding the channel name and socket id, reads the whole reply and
 * returns it as the realtime client's auth JSON. Only status 200 counts as success; any other
 * status throws with the status and body in the message. Any other failure is wrapped in
 * AuthorizationFailureException, and the connection is always disconnected. Headers must be set
 * before authorize runs.
 */
package com.beldavex.mobile.api;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Authorizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Authorises private realtime channels: posts the channel name and socket id to the auth URL with
 * the given headers and hands the server's auth JSON back to the realtime client.
 */
public class ApiRequest implements Authorizer {

    private final String url;
    /**
     * Empty by default, so authorize works without headers; setHeaders keeps the caller's map
     * itself, and a null map makes authorize fail with a wrapped NullPointerException.
     */
    private HashMap<String, String> headers = new HashMap<>();

    public ApiRequest(String url) {
        this.url = url;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public String authorize(String channelName, String socketId) throws AuthorizationFailureException {
        HttpURLConnection connection = null;
        try {
            // URLEncoder turns spaces into '+' and escapes reserved characters, e.g. "private-a b"
            // becomes "private-a+b".
            String body = "channel_name=" + URLEncoder.encode(channelName, "UTF-8")
                    + "&socket_id=" + URLEncoder.encode(socketId, "UTF-8");
            byte[] bytes = body.getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Set after Content-Type, so a caller's own Content-Type header replaces the form
            // type.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int status = connection.getResponseCode();
            // The error stream can be null when the server sent no body, hence the check below.
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
                in.close();
            }

            if (status != HttpURLConnection.HTTP_OK) {
                throw new AuthorizationFailureException("Unable to authorise channel " + channelName + " (" + status + "): " + response.toString("UTF-8"));
            }

            // Any status other than 200, including other 2xx codes, has already thrown above.
            return response.toString("UTF-8");
        } catch (AuthorizationFailureException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthorizationFailureException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
