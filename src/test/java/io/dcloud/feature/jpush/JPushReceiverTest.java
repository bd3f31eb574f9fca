/*
 * Sends push SDK broadcasts to the app and checks what JPushService and JPushReceiver make of
 * them. Each event reaches the listening page as one callback script, and an opened notification
 * also relaunches HostEntryActivity. Events that arrive before a listener exists are kept and
 * handed over once. push builds an intent in the SDK's action namespace, sends it and idles the
 * main looper so the receiver has run before assertions. event cuts the JSON payload out of a
 * recorded script. Static service fields and the registration id outlive a test, so reset clears
 * them.
 */
package io.dcloud.feature.jpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import io.dcloud.HostEntryActivity;
import io.dcloud.common.adapter.ui.HostWebview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {
    /**
     * P is the SDK's action and extra prefix; ID and ALERT are the two extra keys the assertions
     * check most.
     */
    static final String P = "cn.jpush.android.", ID = P + "NOTIFICATION_ID", ALERT = P + "ALERT";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The page records every script, so page.scripts is the ordered list of delivered events.
     */
    HostWebview page = new HostWebview(Robolectric.buildActivity(Activity.class).get());

    @Before
    public void reset() {
        JPushService.webview = null;
        JPushService.pendingRegister = JPushService.pendingOpened = null;
        // getRegistrationID returns this field, so it is emptied along with the pending events.
        JPushInterface.sRegistrationId = "";
    }

    void listen() throws Exception {
        // Registers the page with callback id cb; later events go to it, and pending ones are
        // handed over.
        new JPushService().addEventListener(page, new JSONArray("[\"cb\"]"));
    }

    void push(String action, Object... extras) {
        // The intent is limited to the app's own package, so only its receiver gets it.
        Intent i = new Intent(P + "intent." + action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras alternate key and value. Integer values become int extras and every other value
        // is cast to String, so an odd count or another type throws.
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (int) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        app.sendBroadcast(i);
        // Broadcasts are delivered through the main looper; idling it runs onReceive before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject event(int n) throws Exception {
        String s = page.scripts.get(n);
        // Checks the exact wrapper around the payload; the object from the first { to the last }
        // is the event JSON.
        assertTrue(s.startsWith("window.__nativeCallback && window.__nativeCallback(\"cb\", 1, {"));
        assertTrue(s.endsWith("}, true);"));
        return new JSONObject(s.substring(s.indexOf('{'), s.lastIndexOf('}') + 1));
    }

    void assertOpened(JSONObject e) throws Exception {
        // Exact field order is event, title, alert, extras, and extras holds only the alert key,
        // so the title extra is not copied into extras.
        assertEquals("{\"event\":\"notificationOpened\",\"title\":\"T\",\"alert\":\"A\",\"extras\":{\"" + ALERT + "\":\"A\"}}", e.toString());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(HostEntryActivity.class.getName(), launch.getComponent().getClassName());
        // The launch carries exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());
    }

    @Test
    public void pushEventsReachTheListener() throws Exception {
        listen();
        JPushInterface.sRegistrationId = "reg1";
        push("REGISTRATION");
        // MESSAGE becomes the message field. EXTRA and the int NOTIFICATION_ID remain in extras,
        // and the assertions below expect exactly those two.
        push("MESSAGE_RECEIVED", P + "MESSAGE", "hi", P + "EXTRA", "{}", ID, 3);
        push("NOTIFICATION_RECEIVED", P + "NOTIFICATION_CONTENT_TITLE", "T", ALERT, "A", "k", "v");
        push("NOTIFICATION_OPENED", P + "NOTIFICATION_CONTENT_TITLE", "T", ALERT, "A");
        assertEquals("{\"event\":\"register\",\"registrationId\":\"reg1\"}", event(0).toString());
        JSONObject m = event(1);
        assertEquals("hi", m.getString("message"));
        assertEquals("{}", m.getJSONObject("extras").getString(P + "EXTRA"));
        // The id stays an Integer 3, not a string.
        assertEquals(3, m.getJSONObject("extras").get(ID));
        assertEquals(2, m.getJSONObject("extras").length());
        JSONObject r = event(2);
        assertEquals("notificationReceived", r.getString("event"));
        assertEquals("T", r.getString("title"));
        assertEquals("A", r.getString("alert"));
        assertEquals("v", r.getJSONObject("extras").getString("k"));
        // One script per broadcast, registration included.
        assertEquals(4, page.scripts.size());
        assertOpened(event(3));
    }

    @Test
    public void eventsBeforeTheListenerAreHandedOverOnce() throws Exception {
        JPushInterface.sRegistrationId = "reg1";
        push("REGISTRATION");
        // This notification arrives with no listener and is not kept; only the registration and
        // the opened notification are handed over.
        push("NOTIFICATION_RECEIVED", ALERT, "lost");
        push("NOTIFICATION_OPENED", P + "NOTIFICATION_CONTENT_TITLE", "T", ALERT, "A");
        assertTrue(page.scripts.isEmpty());
        listen();
        assertEquals("reg1", event(0).getString("registrationId"));
        assertOpened(event(1));
        // A second listen delivers nothing new, so pending events are cleared once they are handed
        // over.
        listen();
        assertEquals(2, page.scripts.size());
    }

    @Test
    public void unknownActionIsOnlyLogged() throws Exception {
        listen();
        // Called directly with an action outside the push namespace.
        new JPushReceiver().onReceive(app, new Intent("other"));
        assertTrue(page.scripts.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The unhandled-action line is the second entry under this tag, so one entry is logged
        // before it.
        assertEquals("Unhandled intent - other", ShadowLog.getLogsForTag("JPushReceiver").get(1).msg);
    }

    @Test
    public void parseExtrasDropsReservedKeysAndReadsTheIdAsInt() {
        // TITLE, MESSAGE, APPKEY and NOTIFICATION_CONTENT_TITLE are expected to be dropped from
        // the result.
        Intent i = new Intent().putExtra(P + "TITLE", "t").putExtra(P + "MESSAGE", "m").putExtra(P + "APPKEY", "k")
                .putExtra(P + "NOTIFICATION_CONTENT_TITLE", "c").putExtra(ALERT, "a").putExtra(ID, 7)
                .putExtra("s", "v").putExtra("n", 5L);
        Map<String, Object> want = new HashMap<>();
        want.put(ALERT, "a");
        want.put(ID, 7);
        want.put("s", "v");
        // A long extra keeps its key but with a null value, while the int id keeps its value.
        want.put("n", null);
        assertEquals(want, new JPushReceiver().parseExtras(i));
    }
}
