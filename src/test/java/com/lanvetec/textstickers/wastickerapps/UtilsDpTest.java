/*
 * Checks that UtilsDp.isConnectingToInternet counts only a network in the CONNECTED state: with
 * mobile CONNECTING and wifi DISCONNECTED it answers false, and it answers true once wifi turns
 * CONNECTED.
 */
package com.lanvetec.textstickers.wastickerapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsDpTest {

    @Test
    public void onlyAConnectedNetworkCounts() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The shadow keeps one NetworkInfo per type, so the later wifi call replaces the
        // DISCONNECTED entry instead of adding a third network.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A connecting network alone is not enough; if CONNECTING counted, this would already be
        // true.
        assertFalse(UtilsDp.isConnectingToInternet(context));

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Mobile is still CONNECTING, so a single connected type is enough.
        assertTrue(UtilsDp.isConnectingToInternet(context));
    }
}
