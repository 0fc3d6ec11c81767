/*
 * Holds static settings shared across the app, such as category codes, purchase and ad identifiers
 * and three image size pairs, plus one helper that reports whether any network the system lists is
 * currently connected.
 */
package com.lanvetec.textstickers.wastickerapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilsDp {

    public static String st_catcode = "textnoads";
    public static final String NoAds= "noadsdata";

    public static final String inapppurchasekey = "YOUR_IN_APP_BILLING_PUBLIC_KEY";

    /**
     * Three height and width pairs keyed by 320, 480 and 600, each pair square, for example 150 by
     * 150 for 480.
     */
    public static int PImageHeight320 = 100, PImageWidth320 = 100, PImageHeight480 = 150, PImageWidth480 = 150, PImageHeight600 = 200, PImageWidth600 = 200;

    public static final String PACKPRICE = "0.99", ALL_SKU_STRING = "lanvetec.textstickers.textnoads.gallery";

    public static final String BANNER_PLACEMENT_ID = "YOUR_BANNER_PLACEMENT_ID";
    public static final String Interstitial_PLACEMENT_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID";


    /**
     * Returns true at the first entry from getAllNetworkInfo in CONNECTED state; a missing
     * ConnectivityManager, a null array or an empty array all fall through to false.
     */
    public static boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }
}
