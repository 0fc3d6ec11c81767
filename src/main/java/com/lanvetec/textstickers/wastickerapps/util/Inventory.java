/*
 * Holds verified purchases keyed by sku and is filled only through the package-private
 * addPurchase; a second purchase with the same sku replaces the first, and an unknown sku gives
 * null.
 */
package com.lanvetec.textstickers.wastickerapps.util;

import java.util.HashMap;
import java.util.Map;

/** The owned in-app items whose signature verified, by sku. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
