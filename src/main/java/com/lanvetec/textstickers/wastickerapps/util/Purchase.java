/*
 * Parses the purchase JSON once, in the constructor; malformed JSON throws JSONException, which
 * IabHelper reports as a bad response.
 */
package com.lanvetec.textstickers.wastickerapps.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the store's purchase JSON. */
public class Purchase {
    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing key does not throw: optString gives an empty string and optInt gives 0, so an
        // absent purchaseState reads the same as a present 0.
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
