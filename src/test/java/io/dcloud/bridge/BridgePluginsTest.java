/*
 * Tests the payment and version plug-ins against a Robolectric host activity by comparing the
 * exact callback scripts each writes into a recording page. A payment runs
 * PaymentHelper.KpzPaySync, which starts CallbackResultActivity through KBZPay. That screen
 * finishes during create and leaves one callback per call in page.scripts: ERROR for unpaid, OK
 * for paid. Static fields in PaymentHelper and KBZPay outlive a test, so setUp clears them before
 * each one.
 */
package io.dcloud.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cnoft.mtchain.R;
import com.torvivel.payment.KBZPay;
import com.torvivel.payment.sdk.callback.CallbackResultActivity;

import io.dcloud.HostEntryActivity;
import io.dcloud.common.adapter.ui.HostWebview;
import io.dcloud.common.util.Deprecated_JSUtil;
import io.dcloud.common.util.JSUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgePluginsTest {
    /**
     * The order JSON passed as the second plug-in argument, after the callback id.
     */
    private static final String ORDER = "{\"mOrderInfo\":\"o=1\",\"mSign\":\"s\",\"mSignType\":\"SHA256\"}";
    private Activity activity;
    private HostWebview page;

    @Before
    public void setUp() {
        // Static state is reset first; answerPaidForTest(null) drops any paid answer that an
        // earlier test armed and did not use.
        PaymentHelper.webview = null;
        PaymentHelper.callBackId = null;
        KBZPay.answerPaidForTest(null);
        // setup() takes the activity through create, start and resume, so toasts and started
        // intents have a live activity.
        activity = Robolectric.buildActivity(HostEntryActivity.class).setup().get();
        page = new HostWebview(activity);
    }

    /**
     * Builds the exact expected script with the same JS helper, so tests compare whole strings
     * rather than parse them.
     */
    private String callback(String id, String msg, int status) {
        return Deprecated_JSUtil.execCallback(null, id, msg, status, false, false);
    }

    /**
     * Registers the package with the shadow PackageManager so the plug-in finds that app
     * installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Pays through the plug-in; the stand-in's answer comes back through the result screen. */
    private void payThroughResultScreen(String id) throws Exception {
        // Arguments are [callback id, order JSON].
        new PaymentHelper().KpzPaySync(page, new JSONArray().put(id).put(ORDER));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallbackResultActivity.class.getName(), started.getComponent().getClassName());
        // The result screen must finish during create alone, without being resumed or shown.
        assertTrue(Robolectric.buildActivity(CallbackResultActivity.class, started).create().get().isFinishing());
        // After answering, the helper must have let go of its page.
        assertNull(PaymentHelper.webview);
    }

    @Test
    public void getVersionAnswersManifestVersionCode() throws Exception {
        new NativeBridge().getVersion(page, new JSONArray().put("v1"));
        // Expects the version code as the message and OK as the status.
        assertEquals(Arrays.asList(callback("v1", "100", JSUtil.OK)), page.scripts);
    }

    @Test
    public void paymentAppAnswersUnpaidThenPaidWhenTestSaysSo() throws Exception {
        install(PaymentHelper.KPZ_PACKAGE_NAME);
        payThroughResultScreen("p1");
        // Arms one paid answer after p1, so p1 is answered unpaid and only p2 is answered paid.
        KBZPay.answerPaidForTest("order-7");
        payThroughResultScreen("p2");
        // Callbacks arrive in call order: ERROR for p1, OK for p2.
        assertEquals(Arrays.asList(callback("p1", "2222222222222222222222", JSUtil.ERROR),
                callback("p2", "111111111111111111111", JSUtil.OK)), page.scripts);
    }

    @Test
    public void storeAppAlsoStartsPayment() throws Exception {
        // Having only the store app installed is enough to start the payment.
        install(PaymentHelper.PLAY_PACKAGE_NAME);
        payThroughResultScreen("s1");
        assertEquals(Arrays.asList(callback("s1", "2222222222222222222222", JSUtil.ERROR)), page.scripts);
    }

    @Test
    public void withNeitherAppToastsAndAnswersError() throws Exception {
        new PaymentHelper().KpzPaySync(page, new JSONArray().put("n1").put(ORDER));
        // With neither package installed, a toast asks for the install and no activity is started.
        assertEquals(activity.getString(R.string.tip_install_play), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(callback("n1", "", JSUtil.ERROR)), page.scripts);
    }

    @Test
    public void noArgumentsAnswersError() throws Exception {
        install(PaymentHelper.KPZ_PACKAGE_NAME);
        // An empty argument array yields an ERROR callback with a null id, and nothing is started.
        new PaymentHelper().KpzPaySync(page, new JSONArray());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(callback(null, "", JSUtil.ERROR)), page.scripts);
    }
}
