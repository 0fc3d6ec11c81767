/*
 * Binds the store's billing service in startSetup and reports, through the setup listener, the
 * store's answer to isBillingSupported once the connection arrives, or reports at once if binding
 * fails. After setup, queryInventoryAsync and launchPurchaseFlow each claim the one in-progress
 * slot through flagStartAsync. The inventory query releases it at the end of its posted run. A
 * purchase flow releases it on its own failure, or else when handleActivityResult gets the
 * matching request code. Both paths accept a purchase only after verifyPurchase checks it against
 * the key given to the constructor, and dispose unbinds only when no operation holds the slot.
 */
package com.lanvetec.textstickers.wastickerapps.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3, in-app items): setup, the owned items,
 * the purchase flow. Purchases count only when their signature verifies with the app's public key.
 */
public class IabHelper {
    /**
     * Codes 0 and 1 come from the store; the negative codes are the helper's own, so they stay
     * apart from the store's codes used here.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_SERVICE_UNAVAILABLE = -1005;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /**
     * The application context is used, so the helper holds no Activity; the same context binds and
     * unbinds the service.
     */
    private final Context mContext;
    /**
     * Every verifyPurchase call gets this key; a null or empty key makes every purchase fail
     * verification.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Set when the connection arrives and cleared on disconnect or dispose; checkSetupDone tests
     * only this field.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose unbinds the same connection; it is null when binding failed, so dispose
     * then skips unbinding.
     */
    private ServiceConnection mServiceConn;
    /**
     * A single slot: at most one operation runs, and mAsyncOperation names it in the exception
     * messages.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * Until launchPurchaseFlow sets it, this is 0, so handleActivityResult takes a result with
     * request code 0 as its own.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation is asked for while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and reports whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Android delivers these callbacks on the main thread, so the setup listener fires later,
        // not inside startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null interface still gets reported with a code.
                int response = IABHELPER_SERVICE_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Setup finished: " + response);
                listener.onIabSetupFinished(new IabResult(response));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // On failure the listener is called synchronously, inside startSetup, and the connection
        // is dropped so that dispose won't unbind something never bound.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE));
        }
    }

    /** Reads the owned in-app items, keeps those whose signature verifies, and reports them on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The setup check comes before the slot is claimed, so a helper that was never set up
        // throws IllegalStateException and leaves the slot free.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The work is posted to the main looper, so the listener never fires inside this call; the
        // remote call itself runs on the main thread once the looper runs the task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                int response;
                try {
                    // A null continuation token asks for the first batch.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Data and signature lists are paired by index, and the loop runs only on a 0
                    // response. Example: with two items where the second one's signature fails,
                    // the inventory holds one item and the response stays 0.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                        if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(data.get(i)));
                        } else {
                            logDebug("Purchase signature verification failed: " + data.get(i));
                        }
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException | RuntimeException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The slot is released before the listener runs, so the listener may start the
                // next operation.
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(response), inventory);
            }
        });
    }

    /** Asks the store for a buy intent and starts it; the store's answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // The request code and listener are stored before the store is asked, so
        // handleActivityResult can match the answer later, even after a failure here.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        int response;
        try {
            // extraData travels with the purchase and comes back as its developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // On success the slot stays held until handleActivityResult sees the matching
                // request code.
                return;
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        logDebug("Purchase flow failed: " + response);
        // A failure is reported synchronously with a null purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    /** Returns false for another request code; else reports the store's answer to the purchase flow's listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller, and the slot stays held.
        if (requestCode != mRequestCode) {
            return false;
        }
        // Any result with the matching code releases the slot, even one that carries no data.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE);
        } else {
            // A missing RESPONSE_CODE reads as 0, and then only the result code and the signature
            // decide.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // A non-zero store code wins over the result code. Example: the user backs out, giving
            // RESULT_CANCELED with response 0, which is reported as 1 (user canceled).
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED);
            } else if (!verifyPurchase(mSignatureBase64, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED);
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE);
                }
            }
        }
        logDebug("Purchase finished: " + result.geterrorResponse());
        // After dispose the listener is null; the result is still taken and true is returned.
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Public, so a caller can release the slot, which a started purchase flow otherwise holds
     * until handleActivityResult matches.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /** Unbinds the billing service; refused while an operation is still running. */
    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
        }
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // Clearing mService makes any later operation fail checkSetupDone with
        // IllegalStateException.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** SHA1withRSA signature of signedData, checked with an X.509 RSA public key in base64. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which is caught below and returns
            // false.
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key must be X.509-encoded; any other encoding throws InvalidKeySpecException and
            // gives false.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // These bytes must equal the bytes that were signed, since both sides call getBytes()
            // on the same string.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (mService == null) {
            throw new IllegalStateException("IabHelper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * A second claim before flagEndAsync throws, naming both operations; nothing changes in that
     * case.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
