/*
 * Checks two utility rules under Robolectric: ClickUtil's fast-click window, driven by the shadow
 * system clock, and NetworkUtil's sorting of the active network into 2G or 3G. The test moves time
 * and swaps the active network itself, so each assertion sees exactly the state set just before
 * it.
 */
package com.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void secondClickWithinASecondIsFast() {
        Context context = RuntimeEnvironment.getApplication();
        // Moving the clock 5 seconds first puts a gap of well over a second before this click, so
        // it is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertFalse(ClickUtil.isFastClick(context));
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        // 900 ms after the accepted click is inside the one-second window, so this click counts as
        // fast.
        assertTrue(ClickUtil.isFastClick(context));
        // the window counts from the last accepted click, not from the rejected one
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // 900 + 200 = 1100 ms since the first accepted click, past one second, so this click is
        // accepted and restarts the window.
        assertFalse(ClickUtil.isFastClick(context));
        // Zero time has passed since the click just accepted, so an immediate repeat is fast.
        assertTrue(ClickUtil.isFastClick(context));
    }

    @Test
    public void mobileGenerationDecidesTheShelfDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // EDGE on a mobile network counts as 2G.
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(NetworkUtil.is2G(context));
        assertFalse(NetworkUtil.is3G(context));
        // HSPA counts as 3G and not as 2G.
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertFalse(NetworkUtil.is2G(context));
        assertTrue(NetworkUtil.is3G(context));
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // LTE falls in neither generation.
        assertFalse(NetworkUtil.is2G(context) || NetworkUtil.is3G(context));
        // wifi is neither, whatever its subtype
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(NetworkUtil.is2G(context) || NetworkUtil.is3G(context));
        // With no active network, is2G answers false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.is2G(context));
    }

    /**
     * Installs a connected NetworkInfo with the given type and subtype as the active network; each
     * call replaces the previous one.
     */
    private static void setNetwork(ConnectivityManager manager, int type, int subtype) {
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED));
    }
}
