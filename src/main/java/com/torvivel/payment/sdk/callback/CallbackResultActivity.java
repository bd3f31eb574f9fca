/*
 * Receives the payment app's result intent and reports it once to the JavaScript callback whose
 * webview and id PaymentHelper.goPay stored in shared static fields. It then clears those fields.
 * A result of 1 fires the OK callback. Any other value fires the ERROR callback, including a
 * missing extra, which defaults to 0.
 */
package com.torvivel.payment.sdk.callback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import io.dcloud.bridge.PaymentHelper;
import io.dcloud.common.util.Deprecated_JSUtil;
import io.dcloud.common.util.JSUtil;

public class CallbackResultActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        int result = data.getIntExtra("EXTRA_RESULT", 0);
        // Forward the payment outcome to the pending JS callback, then clear it
        if (result == 1) {
            String orderId = data.getStringExtra("EXTRA_ORDER_ID");
            Log.d("KBZPay", orderId);
            // The payload is a fixed string, not the order id read above, so the page learns only
            // success or failure.
            Deprecated_JSUtil.execCallback(PaymentHelper.webview, PaymentHelper.callBackId, "111111111111111111111", JSUtil.OK, false, false);
            Log.d("KBZPay", "pay success!");
        } else {
            String reason = data.getStringExtra("EXTRA_FAIL_MSG");
            Deprecated_JSUtil.execCallback(PaymentHelper.webview, PaymentHelper.callBackId, "2222222222222222222222", JSUtil.ERROR, false, false);
            Log.d("KBZPay", "pay fail, fail reason = " + reason);
        }
        finish();

        // The fields are cleared after finish(), so a later result arriving before another goPay
        // call finds both fields null.
        PaymentHelper.webview = null;
        PaymentHelper.callBackId = null;
    }
}
