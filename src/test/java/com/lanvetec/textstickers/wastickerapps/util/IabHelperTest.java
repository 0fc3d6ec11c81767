/*
 * Exercises IabHelper under Robolectric against a StandInBillingService, with an RSA key pair made
 * once per class load so that purchase data can be signed and verified. Its static helpers are
 * shared with PurchaseActivityTest. setUp binds the store, starts setup and runs the main looper,
 * so the setup result is the first entry in the results list before a test continues. The tests
 * cover signature checks on purchase results, the one-operation rule, and setup with no store.
 */
package com.lanvetec.textstickers.wastickerapps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /** A key pair of the test's own: the app's own key is a placeholder that verifies nothing. */
    public static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024 bits keeps generation fast; verifyPurchase accepts any RSA key size.
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            // A failure here stops the class from loading, so every test in it fails.
            throw new AssertionError(e);
        }
    }

    public static String publicKey() {
        // getEncoded gives the X.509 form that verifyPurchase decodes; android.util.Base64.DEFAULT
        // reads this standard encoding.
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    public static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        // getBytes() matches the conversion in verifyPurchase, so the same string gives the same
        // bytes on both sides.
        signer.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Has the host hand store out for the billing service's bind intent. */
    public static void bindStore(StandInBillingService store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // With no registration, setup reports IABHELPER_SERVICE_UNAVAILABLE, as
        // setupWithoutStoreFails checks.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
    }

    /** Sets a helper up on store, or on nothing when store is null. */
    public static IabHelper setUp(StandInBillingService store, List<IabResult> results) {
        if (store != null) {
            bindStore(store);
        }
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), publicKey());
        helper.startSetup(results::add);
        // Running the looper delivers onServiceConnected, which adds the setup result.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    private static Intent storeAnswer(String purchaseData, String signature) {
        // The extras handleActivityResult reads, with the store's code set to success.
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void purchaseCountsOnlyWhenItsSignatureVerifies() throws Exception {
        List<IabResult> results = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        IabHelper helper = setUp(new StandInBillingService(), results);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store answers this buy with code 1, so the listener fires at once with a null
        // purchase and the slot is released. The request code and listener stay stored, so the
        // results below still reach the listener.
        helper.launchPurchaseFlow(activity, "sku", 10000, (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        }, "payload");
        String json = "{\"productId\":\"sku\",\"purchaseState\":0,\"developerPayload\":\"payload\"}";

        assertTrue(helper.handleActivityResult(10000, Activity.RESULT_OK, storeAnswer(json, sign(json))));
        // A signature over "{}" doesn't match the JSON, which gives a verification failure.
        assertTrue(helper.handleActivityResult(10000, Activity.RESULT_OK, storeAnswer(json, sign("{}"))));
        // A different request code returns false without calling the listener. The count is then
        // 4: setup, the launch answer, one success and one verification failure.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, storeAnswer(json, sign(json))));

        assertEquals(4, results.size());
        assertEquals(1, results.get(1).geterrorResponse());
        assertTrue(results.get(2).isSuccess());
        assertEquals("payload", purchases.get(1).getDeveloperPayload());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(3).geterrorResponse());
    }

    @Test
    public void secondOperationIsRefusedWhileOneRuns() throws Exception {
        List<IabResult> results = new ArrayList<>();
        IabHelper helper = setUp(new StandInBillingService(), results);
        // The query is only posted, so the slot stays held until the looper runs it.
        helper.queryInventoryAsync((result, inventory) -> results.add(result));

        // Refused before act is touched, so a null activity is fine here.
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> helper.launchPurchaseFlow(null, "sku", 10000, (result, purchase) -> results.add(result), ""));
        assertThrows(IabHelper.IabAsyncInProgressException.class, helper::dispose);
        // Running the posted query releases the slot, and dispose then goes through.
        shadowOf(Looper.getMainLooper()).idle();
        helper.dispose();
        // The setup result plus a successful query on an empty store.
        assertEquals(2, results.size());
        assertTrue(results.get(1).isSuccess());
    }

    @Test
    public void setupWithoutStoreFails() {
        List<IabResult> results = new ArrayList<>();
        IabHelper helper = setUp(null, results);

        assertEquals(IabHelper.IABHELPER_SERVICE_UNAVAILABLE, results.get(0).geterrorResponse());
        // Setup failed, so mService is null and the call throws IllegalStateException before any
        // slot check.
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync((result, inventory) -> { }));
    }
}
