package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Stand-in for the host runtime's Deprecated_JSUtil: builds the script that answers a page's
 * callback and hands it to the webview.
 */
public class Deprecated_JSUtil {
    public static String execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
        String msg = isJson ? message : JSONObject.quote(message);
        String script = "window.__nativeCallback && window.__nativeCallback(" + JSONObject.quote(callbackId) + ", "
                + status + ", " + msg + ", " + keepCallback + ");";
        if (webview != null) {
            webview.executeScript(script);
        }
        return script;
    }
}
