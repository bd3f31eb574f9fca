/*
 * Contacts no payment service. startPay opens CallbackResultActivity with result 2, or with result
 * 1 when answerPaidForTest has armed an order id, which is used once.
 */
package com.torvivel.payment;

import android.app.Activity;
import android.content.Intent;

import com.torvivel.payment.sdk.callback.CallbackResultActivity;

/**
 * Stand-in for the payment SDK: no payment is made here, so it answers unpaid through
 * CallbackResultActivity. Only a test's own call to answerPaidForTest makes the next answer paid.
 */
public class KBZPay {
    private static String paidOrderId;

    public static void answerPaidForTest(String orderId) {
        paidOrderId = orderId;
    }

    public static void startPay(Activity activity, String orderInfo, String sign, String signType) {
        Intent intent = new Intent(activity, CallbackResultActivity.class);
        if (paidOrderId != null) {
            intent.putExtra("EXTRA_RESULT", 1);
            intent.putExtra("EXTRA_ORDER_ID", paidOrderId);
            paidOrderId = null;
        } else {
            intent.putExtra("EXTRA_RESULT", 2);
            intent.putExtra("EXTRA_FAIL_MSG", "not paid: no payment service here");
        }
        activity.startActivity(intent);
    }
}
