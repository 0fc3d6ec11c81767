/*
 * Shows a screen for buying and restoring a single in-app product and records ownership in three
 * places: the PurchaseRecord SharedPreferences file, the static isPurchaed flag and the Hawk key
 * noadsdata. onCreate binds the Play billing service directly and starts an IabHelper whose
 * successful setup triggers an inventory query that refreshes the stored flag. The buy button
 * launches the IabHelper purchase flow, whose result comes back through onActivityResult into
 * mPurchaseFinishedListener. The restore link skips IabHelper and asks the bound service for owned
 * items. Hawk and both SharedPreferences fields are set in onCreate before any listener can write
 * to them, and onDestroy releases the helper and the binding.
 */
package com.lanvetec.textstickers.wastickerapps;

import am.appwise.components.ni.NoInternetDialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.orhanobut.hawk.Hawk;
import com.lanvetec.textstickers.wastickerapps.util.IabHelper;
import com.lanvetec.textstickers.wastickerapps.util.IabResult;
import com.lanvetec.textstickers.wastickerapps.util.Inventory;
import com.lanvetec.textstickers.wastickerapps.util.Purchase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * Passed as the key argument to the IabHelper constructor in inAppBilling.
     */
    private static final String LICENSE_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final String TAG = "SmileyshowAE";
    /**
     * The one product id used by the inventory check, the purchase flow and the purchase
     * listener's SKU match; the restore handler does not compare against it.
     */
    public static final String ALL_SKU_STRING = "lanvetec.textstickers.textnoads.gallery";
    /**
     * Process-wide copy of the ownership flag, refreshed each time a listener or the restore
     * handler writes the preference; it stays false until one of them runs in this process.
     */
    public static boolean isPurchaed=false;
    /**
     * Static and assigned only in onCreate; the listeners dereference the editor and prefs
     * directly, so they depend on onCreate having reached that assignment first.
     */
    private static SharedPreferences.Editor smiley_editor;
    private static SharedPreferences smiley_pref;
    /**
     * Raw billing binder, set and cleared only by mServiceConn; it is null until the asynchronous
     * bind completes, which the restore handler checks before querying.
     */
    IInAppBillingService mService;
    /**
     * Created in inAppBilling, disposed and set to null in onDestroy, which is what the null check
     * in purchaseProduct guards against.
     */
    IabHelper mHelper;
    Context purchase_context;
    Button purchasebtn;
    TextView tv_restore;
    /**
     * Connection for the bindService call in onCreate; onServiceConnected arrives later, so a
     * restore tapped before then sees a null mService and shows the "Service Not connected"
     * dialog.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

        }
    };

    /**
     * Runs once IabHelper setup succeeds; a failed query changes nothing. If the SKU is owned with
     * state 0 it stores true, otherwise false. If the inventory has no purchase of the SKU nothing
     * is written, so an earlier stored true is kept.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            Boolean itemNekemp;
            itemNekemp = inventory.hasPurchase(ALL_SKU_STRING);
            if (itemNekemp.booleanValue()) {
                final Purchase purchase = inventory.getPurchase(ALL_SKU_STRING);
                // Purchase state 0 is the billing API's purchased state; any other value falls
                // through to storing false.
                int respons = purchase.getPurchaseState();

                if (purchase != null && respons == 0) {
                    smiley_editor.putBoolean(UtilsDp.st_catcode,
                            true);
                    smiley_editor.commit();
                    // Reads back the value just committed, so the default argument never takes
                    // effect here.
                    isPurchaed = smiley_pref.getBoolean(UtilsDp.st_catcode,
                            true);
                    Hawk.put("noadsdata","YES");

                    return;
                }
                smiley_editor.putBoolean(UtilsDp.st_catcode,
                        false);
                smiley_editor.commit();
                isPurchaed = smiley_pref.getBoolean(UtilsDp.st_catcode,
                        false);
            }

        }

    };
    /**
     * On success, ownership is recorded only when the SKU matches and the payload equals
     * UtilsDp.st_catcode ignoring case, the same value purchaseProduct sends; a successful result
     * for another SKU does nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            if (result.isSuccess()) {
                if (purchase.getSku().equals(ALL_SKU_STRING)) {
                    if (purchase.getDeveloperPayload().equalsIgnoreCase(UtilsDp.st_catcode)) {
                        smiley_editor.putBoolean(UtilsDp.st_catcode,
                                true);
                        smiley_editor.commit();
                        isPurchaed = smiley_pref.getBoolean(UtilsDp.st_catcode,
                                true);
                        Hawk.put("noadsdata","YES");
                    } else {
                        // Payload mismatch shows an error dialog and returns before the success
                        // dialog, leaving stored state unchanged.
                        final Dialog dl_error = new Dialog(PurchaseActivity.this);
                        dl_error.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dl_error.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dl_error.setCancelable(false);
                        dl_error.setContentView(R.layout.dl_error);

                        TextView tverror = dl_error.findViewById(R.id.tverror);
                        TextView errordes = dl_error.findViewById(R.id.errordes);

                        tverror.setText("Error");
                        errordes.setText("Error From Developer Payload.!");
                        Button thankyou = dl_error.findViewById(R.id.tryerror);
                        thankyou.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dl_error.cancel();
                            }
                        });
                        dl_error.show();
                        return;
                    }

                    // Reached only after the payload branch above has recorded ownership.
                    final Dialog success = new Dialog(PurchaseActivity.this);
                    success.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    success.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    success.setCancelable(false);
                    success.setContentView(R.layout.dl_success);

                    TextView tvsu = success.findViewById(R.id.tvsu);
                    TextView successdes = success.findViewById(R.id.successdes);

                    tvsu.setText("Awesome!");
                    successdes.setText("Your Purchase Has Been Done Successfully! ");
                    Button thankyou = success.findViewById(R.id.thankyou);
                    thankyou.setText("CONTINUE!");
                    thankyou.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            success.cancel();
                        }
                    });
                    success.show();
                }
            }
            // Response 1 is the billing user-cancel code and gets a try-again dialog; 7 is the
            // item-already-owned code and steers the user to restore. Any other failure code shows
            // nothing.
            if (result.isFailure()) {
                if (result.geterrorResponse() == 1) {

                    final Dialog usercancel = new Dialog(PurchaseActivity.this);
                    usercancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    usercancel.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    usercancel.setCancelable(false);
                    usercancel.setContentView(R.layout.dl_error);

                    TextView tverror = usercancel.findViewById(R.id.tverror);
                    TextView errordes = usercancel.findViewById(R.id.errordes);

                    tverror.setText("Oh No!");
                    errordes.setText("Your Purchase Couldn’t Be Done!");
                    Button thankyou = usercancel.findViewById(R.id.tryerror);
                    thankyou.setText("TRY AGAIN!");
                    thankyou.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            usercancel.cancel();
                        }
                    });
                    usercancel.show();

                }
                else if(result.geterrorResponse()==7)
                {
                    complain("");
                }
            }

        }
    };

    /**
     * Delegates straight to alert.
     */
    void complain(String message) {
        alert(message);

    }

    /**
     * Shows fixed HTML-colored title and body text pointing to the restore link; the null button
     * listener lets the button simply dismiss the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(PurchaseActivity.this);

        bld.setTitle(Html.fromHtml("<font color='#3F51B5'>Item Already Owned.</font>"));
        bld.setMessage(Html.fromHtml("<font color='#3F51B5'>\nPlease Click on Restore Previous Purchase."));


        bld.setPositiveButton("Thank You.", null);

        AlertDialog alertDialog = bld.create();
        alertDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Hides the action bar so the layout's own close icon is the way out.
        getSupportActionBar().hide();

        purchase_context = this;
        // Hawk has to be built here, before inAppBilling, because the inventory listener can call
        // Hawk.put as soon as setup finishes.
        Hawk.init(this).build();

        purchasebtn = findViewById(R.id.purchasebtn);
        tv_restore = findViewById(R.id.tv_restore);

        // Binds the Play billing service by action and package; flag 1 is BIND_AUTO_CREATE. A
        // thrown exception is only printed, leaving mService null and restore unavailable.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            bindService(serviceIntent, mServiceConn, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mode 0 is MODE_PRIVATE; these must be set before inAppBilling so the inventory listener
        // finds a non-null editor.
        smiley_pref = getApplicationContext().getSharedPreferences("PurchaseRecord", 0);
        smiley_editor = smiley_pref.edit();

        inAppBilling();

        purchasebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends UtilsDp.st_catcode as the payload, which mPurchaseFinishedListener later
                // compares against.
                purchaseProduct(ALL_SKU_STRING, UtilsDp.st_catcode);

            }
        });

        ImageView iv_close_dl = findViewById(R.id.iv_close_dl);
        iv_close_dl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView dots_1 = findViewById(R.id.dots_1);
        dots_1.setText(Html.fromHtml("&#8226;"));
        dots_1.setTextSize(22);

        TextView purchase_price = findViewById(R.id.purchase_price);
        // The price text is fixed here rather than read from the store.
        purchase_price.setText("$ 0.99");

        tv_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore checks run in order: network connectivity, then a bound service, then
                // the owned-items query; each failure shows its own error dialog.
                if (UtilsDp.isConnectingToInternet(purchase_context)) {
                    if (mService != null) {
                        try {
                            // 3 is the billing API version; the null continuation token asks for
                            // the first page of owned "inapp" items.
                            int i = 3;
                            Bundle ownedItems = mService.getPurchases(i,
                                    getPackageName(),
                                    "inapp",
                                    null);
                            int response = ownedItems.getInt("RESPONSE_CODE");
                            // 0 is the OK response; any other response code leaves the screen
                            // without a dialog.
                            if (response == 0) {
                                ArrayList<String> ownedSkus =
                                        ownedItems.getStringArrayList(
                                                "INAPP_PURCHASE_DATA_LIST");

                                int count = ownedSkus.size();
                                if (count != 0) {
                                    int check_pcount = 0;

                                    // Each owned item writes true under its own payload string as
                                    // the key, so an item bought with st_catcode sets the same key
                                    // the purchase listener uses; the SKU is not checked.
                                    // getString throws JSONException when the payload field is
                                    // missing, which the catch below prints, ending the loop
                                    // without a success dialog.
                                    for (String purchaseData : ownedSkus) {

                                        JSONObject jsnSignedData = new JSONObject(purchaseData);
                                        String developerPayload
                                                = jsnSignedData.getString("developerPayload");

                                        if (developerPayload != null) {
                                            smiley_editor.putBoolean(developerPayload,
                                                    true);
                                            smiley_editor.commit();
                                            isPurchaed = smiley_pref.getBoolean(developerPayload,
                                                    true);
                                            Hawk.put("noadsdata","YES");
                                            check_pcount++;
                                        } else {
                                            final Dialog dl_error = new Dialog(PurchaseActivity.this);
                                            dl_error.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dl_error.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            dl_error.setCancelable(false);
                                            dl_error.setContentView(R.layout.dl_error);

                                            TextView tverror = dl_error.findViewById(R.id.tverror);
                                            TextView errordes = dl_error.findViewById(R.id.errordes);

                                            tverror.setText("Error");
                                            errordes.setText("Error Purchase payload.");
                                            Button thankyou = dl_error.findViewById(R.id.tryerror);
                                            thankyou.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dl_error.cancel();
                                                }
                                            });
                                            dl_error.show();
                                        }
                                    }

                                    // One success dialog is shown however many items were
                                    // restored; for example two items give check_pcount 2 and
                                    // still a single dialog.
                                    if (check_pcount != 0) {
                                        final Dialog dl_sucess = new Dialog(PurchaseActivity.this);
                                        dl_sucess.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dl_sucess.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                        dl_sucess.setCancelable(false);
                                        dl_sucess.setContentView(R.layout.dl_success);

                                        TextView tvsu = dl_sucess.findViewById(R.id.tvsu);
                                        TextView successdes = dl_sucess.findViewById(R.id.successdes);

                                        tvsu.setText("Successfully Purchased!");
                                        successdes.setText("Your previously purchase has been restored successfully!");
                                        Button thankyou = dl_sucess.findViewById(R.id.thankyou);

                                        thankyou.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dl_sucess.cancel();
                                            }
                                        });
                                        dl_sucess.show();
                                    }
                                } else {

                                    // An OK response with an empty list means nothing to restore.
                                    final Dialog dl_error = new Dialog(PurchaseActivity.this);
                                    dl_error.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dl_error.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dl_error.setCancelable(false);
                                    dl_error.setContentView(R.layout.dl_error);

                                    TextView tverror = dl_error.findViewById(R.id.tverror);
                                    TextView errordes = dl_error.findViewById(R.id.errordes);

                                    tverror.setText("Error");
                                    errordes.setText("You do not have any purchase yet");
                                    Button thankyou = dl_error.findViewById(R.id.tryerror);
                                    thankyou.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dl_error.cancel();
                                        }
                                    });
                                    dl_error.show();
                                }

                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        final Dialog dl_error = new Dialog(PurchaseActivity.this);
                        dl_error.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dl_error.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dl_error.setCancelable(false);
                        dl_error.setContentView(R.layout.dl_error);

                        TextView tverror = dl_error.findViewById(R.id.tverror);
                        TextView errordes = dl_error.findViewById(R.id.errordes);

                        tverror.setText("Error");
                        errordes.setText("Service Not connected..!!");
                        Button thankyou = dl_error.findViewById(R.id.tryerror);
                        thankyou.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dl_error.cancel();
                            }
                        });
                        dl_error.show();
                    }
                } else {
                    final Dialog dl_error = new Dialog(PurchaseActivity.this);
                    dl_error.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dl_error.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dl_error.setCancelable(false);
                    dl_error.setContentView(R.layout.dl_error);

                    TextView tverror = dl_error.findViewById(R.id.tverror);
                    TextView errordes = dl_error.findViewById(R.id.errordes);

                    tverror.setText("Error");
                    errordes.setText("No Internet connection..!");
                    Button thankyou = dl_error.findViewById(R.id.tryerror);
                    thankyou.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dl_error.cancel();
                        }
                    });
                    dl_error.show();
                }
            }
        });

       // Builds a NoInternetDialog tied to this activity; the returned object is not kept.
       new NoInternetDialog.Builder(PurchaseActivity.this).build();


    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Setup is asynchronous; the inventory query starts only inside the success callback, and
     * IabAsyncInProgressException is printed, skipping the query.
     */
    private void inAppBilling() {
        mHelper = new IabHelper(this, LICENSE_KEY);
        // Turns on IabHelper's debug logging.
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Does nothing when mHelper is null, as after onDestroy. Request code 10000 is passed to the
     * flow, whose result returns through onActivityResult to mPurchaseFinishedListener.
     */
    public void purchaseProduct(String ProductName, String developerpayload) {
        if (mHelper != null) {
            try {
                // flagEndAsync is called before launching the flow and again in the
                // IllegalStateException handler below.
                mHelper.flagEndAsync();
                try {
                    mHelper.launchPurchaseFlow(this,
                            ProductName, 10000,
                            mPurchaseFinishedListener, developerpayload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } catch (IllegalStateException ex) {
                // Asks the user to retry rather than failing silently.
                Toast.makeText(this,
                        "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
                Log.e("NError", ex.getMessage() + "");
                mHelper.flagEndAsync();
            }
        }
    }

    /**
     * Disposes the helper before dropping the reference, then unbinds the connection bound in
     * onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) try {
            mHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        mHelper = null;
        unbindService(mServiceConn);
    }

    /**
     * IabHelper gets the first look at every result; only results it does not handle reach the
     * superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        if (!this.mHelper.handleActivityResult(requestCode,
                resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }
}
