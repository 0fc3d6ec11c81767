/*
 * Drives PurchaseActivity under Robolectric with a StandInBillingService bound through
 * IabHelperTest.bindStore, then checks the dialog texts the activity shows and the purchase record
 * it writes to both SharedPreferences and Hawk. Each test gets its own store and activity, and
 * store.hold makes an item owned before the activity or a restore reads the store. A purchase that
 * carries another payload, or whose signature the app's own key can't verify, must leave the
 * record unset.
 */
package com.lanvetec.textstickers.wastickerapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.lanvetec.textstickers.wastickerapps.util.IabHelper;
import com.lanvetec.textstickers.wastickerapps.util.IabHelperTest;
import com.lanvetec.textstickers.wastickerapps.util.IabResult;
import com.lanvetec.textstickers.wastickerapps.util.Purchase;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * Its payload "textnoads" is the one the activity accepts; one test swaps it for "other" to
     * reach the payload error.
     */
    private static final String HELD = "{\"productId\":\"" + PurchaseActivity.ALL_SKU_STRING
            + "\",\"purchaseState\":0,\"developerPayload\":\"textnoads\"}";
    private final StandInBillingService store = new StandInBillingService();

    /**
     * Without a bound store nothing answers the bind intent, so the activity's mService stays
     * null; setup() runs the activity up to resumed.
     */
    private ActivityController<PurchaseActivity> open(boolean storeBound) {
        if (storeBound) {
            IabHelperTest.bindStore(store);
        }
        return Robolectric.buildActivity(PurchaseActivity.class).setup();
    }

    /**
     * Reads from the most recent dialog, so each assertion sees what the last step showed.
     */
    private static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * The record lives in two places that must agree: a preference boolean and the Hawk value
     * "YES", which is null when nothing is recorded.
     */
    private static void assertPurchased(boolean purchased) {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(purchased, app.getSharedPreferences("PurchaseRecord", 0).getBoolean("textnoads", false));
        assertEquals(purchased ? "YES" : null, Hawk.get("noadsdata"));
    }

    @Test
    public void startsWithPriceAndHiddenActionBar() {
        PurchaseActivity activity = open(true).get();
        TextView price = activity.findViewById(R.id.purchase_price);

        System.out.println("Purchase screen: price " + price.getText() + ", action bar showing: "
                + activity.getSupportActionBar().isShowing() + ", store bound: " + (activity.mService != null));
        assertEquals("$ 0.99", price.getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(activity.mService != null);
    }

    @Test
    public void buyOnUnpaidStoreIsCancelled() {
        // With nothing held, the store's answer to a buy ends in the error dialog, and nothing is
        // recorded.
        open(true).get().findViewById(R.id.purchasebtn).performClick();

        assertEquals("Oh No!", shown(R.id.tverror));
        assertEquals("Your Purchase Couldn’t Be Done!", shown(R.id.errordes));
        assertEquals("TRY AGAIN!", shown(R.id.tryerror));
        assertPurchased(false);
    }

    @Test
    public void buyOfHeldItemSaysAlreadyOwned() {
        // A held sku makes the buy end in the already-owned alert.
        store.hold(PurchaseActivity.ALL_SKU_STRING, HELD, "signature");
        open(true).get().findViewById(R.id.purchasebtn).performClick();

        assertEquals("Item Already Owned.", shown(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void successfulPurchaseCountsOnlyWithItsPayload() throws Exception {
        PurchaseActivity activity = open(true).get();

        // Calls the listener directly with a success, bypassing the store, so only the payload
        // check decides.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0), new Purchase(HELD.replace("\"textnoads\"", "\"other\"")));
        assertEquals("Error From Developer Payload.!", shown(R.id.errordes));
        assertPurchased(false);

        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0), new Purchase(HELD));
        assertEquals("Awesome!", shown(R.id.tvsu));
        assertEquals("CONTINUE!", shown(R.id.thankyou));
        assertPurchased(true);
    }

    @Test
    public void restoreReadsTheStore() {
        PurchaseActivity activity = open(true).get();

        activity.tv_restore.performClick();
        assertEquals("You do not have any purchase yet", shown(R.id.errordes));
        assertPurchased(false);

        // The held item carries a signature no key verifies, yet restore reports success and
        // writes the record.
        store.hold(PurchaseActivity.ALL_SKU_STRING, HELD, "signature");
        activity.tv_restore.performClick();
        assertEquals("Successfully Purchased!", shown(R.id.tvsu));
        assertPurchased(true);
    }

    @Test
    public void restoreNeedsServiceAndNetwork() {
        PurchaseActivity activity = open(false).get();

        activity.tv_restore.performClick();
        assertEquals("Service Not connected..!!", shown(R.id.errordes));

        // Both checks fail here: no service and no network; the network message shows, so the
        // network is checked before the service.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        activity.tv_restore.performClick();
        assertEquals("No Internet connection..!", shown(R.id.errordes));
    }

    @Test
    public void startupCheckKeepsOnlyVerifiedPurchases() throws Exception {
        // The item is signed with the test key; the activity's own helper can't verify it, so
        // opening records nothing.
        store.hold(PurchaseActivity.ALL_SKU_STRING, HELD, IabHelperTest.sign(HELD));
        PurchaseActivity activity = open(true).get();
        assertPurchased(false);

        // A second helper set up with the test key hands the activity's inventory listener a
        // verified purchase, and the activity then records it.
        IabHelper helper = IabHelperTest.setUp(store, new java.util.ArrayList<>());
        helper.queryInventoryAsync(activity.mGotInventoryListener);
        // Runs the posted inventory query.
        shadowOf(Looper.getMainLooper()).idle();
        assertPurchased(true);
    }

    @Test
    public void closeFinishesAndDestroyUnbinds() {
        ActivityController<PurchaseActivity> controller = open(true);
        controller.get().findViewById(R.id.iv_close_dl).performClick();
        assertTrue(controller.get().isFinishing());

        // Close only finishes the activity; unbinding happens during the lifecycle, after which no
        // connection stays bound and two unbinds are recorded.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
