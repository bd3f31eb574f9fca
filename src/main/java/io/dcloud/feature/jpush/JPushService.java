/*
 * All state is static, so every instance and every static callback shares one listener: the
 * webview and callbackId from the latest addEventListener, which replaces any earlier one. Before
 * a listener exists, only the latest register event and the latest opened notification are kept. A
 * message or received notification sent then is dropped.
 */
package io.dcloud.feature.jpush;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.Deprecated_JSUtil;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The push plug-in: the page registers one listener with addEventListener([callbackId]) and gets
 * every push event as {"event", ...}, with the callback kept. A registration id or an opened
 * notification that came before the listener is handed over when it registers.
 */
public class JPushService extends StandardFeature {
    public static String receivedTitle;
    public static String receivedAlert;
    public static Map<String, Object> receivedExtras;
    public static String openedTitle;
    public static String openedAlert;
    public static Map<String, Object> openedExtras;

    public static IWebview webview;
    /**
     * The first element of addEventListener's array. Every later event goes to this same id.
     */
    public static String callbackId;
    public static JSONObject pendingRegister;
    public static JSONObject pendingOpened;

    public void addEventListener(IWebview pWebview, JSONArray array) throws JSONException {
        webview = pWebview;
        callbackId = array.getString(0);
        // A pending register is delivered before a pending opened notification, and each is
        // cleared once sent.
        if (pendingRegister != null) {
            send(pendingRegister);
            pendingRegister = null;
        }
        if (pendingOpened != null) {
            send(pendingOpened);
            pendingOpened = null;
        }
    }

    public static void onRegister(String id) {
        JSONObject json = event("register", "registrationId", id);
        if (!send(json)) {
            // Replaces any register event that is already pending.
            pendingRegister = json;
        }
    }

    public static void onMessageReceived(String message, Map<String, Object> extras) {
        // send's result is ignored here, so a message that arrives with no listener is lost.
        send(event("message", "message", message, "extras", new JSONObject(extras)));
    }

    public static void onNotificationReceived(String title, String alert, Map<String, Object> extras) {
        send(notification("notificationReceived", title, alert, extras));
    }

    public static void onNotificationOpened(String title, String alert, Map<String, Object> extras) {
        JSONObject json = notification("notificationOpened", title, alert, extras);
        if (!send(json)) {
            pendingOpened = json;
        }
    }

    private static JSONObject notification(String name, String title, String alert, Map<String, Object> extras) {
        return event(name, "title", title, "alert", alert, "extras", new JSONObject(extras));
    }

    private static JSONObject event(String name, Object... keyValues) {
        try {
            JSONObject json = new JSONObject().put("event", name);
            // keyValues alternates key and value. event("register", "registrationId", "r1") gives
            // {"event":"register","registrationId":"r1"}.
            for (int i = 0; i < keyValues.length; i += 2) {
                // putOpt leaves out a pair whose value is null, so a notification with no title
                // has no "title" key.
                json.putOpt((String) keyValues[i], keyValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked so the callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * False when no listener is registered yet.
     */
    private static boolean send(JSONObject json) {
        if (webview == null) {
            return false;
        }
        Deprecated_JSUtil.execCallback(webview, callbackId, json.toString(), JSUtil.OK, true, true);
        return true;
    }
}
