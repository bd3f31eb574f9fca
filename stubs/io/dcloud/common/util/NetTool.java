package io.dcloud.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the host runtime's NetTool: an HTTP connection that leaves redirects to its caller.
 */
public class NetTool {
    public static HttpURLConnection createConnection(URL url, String method, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
