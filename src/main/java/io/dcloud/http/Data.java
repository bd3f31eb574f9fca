/*
 * The fields are public, so whatever fills them sets them directly; the getters only read them
 * back.
 */
package io.dcloud.http;

/**
 * The payment data the page sends: {"mOrderInfo": ..., "mSign": ..., "mSignType": ...}.
 */
public class Data {
    public String mOrderInfo;
    public String mSign;
    public String mSignType;

    public String getmOrderInfo() {
        return mOrderInfo;
    }

    public String getmSign() {
        return mSign;
    }

    public String getmSignType() {
        return mSignType;
    }
}
