/*
 * Robolectric test of the app's network reporting: a wifi state broadcast, the enabled and
 * connected checks, the wifi and DHCP server addresses, and binding the process to the wifi
 * network. It sets state through the WifiManager and ConnectivityManager shadows and reads it back
 * through NutsActivityContainer and the engine's record.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network state and addresses. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void wifiStateAndAddressesReachTheEngine() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo));
        // A connected wifi NetworkInfo in the broadcast is expected to reach the engine as
        // nutsNetworkStateChanged(1, 0).
        assertTrue(Launch.engineGot("nutsNetworkStateChanged(1, 0)"));
        wifi.setWifiEnabled(false);
        assertFalse(NutsActivityContainer.isWiFiEnabled());
        wifi.setWifiEnabled(true);
        assertTrue(NutsActivityContainer.isWiFiEnabled());

        shadowOf(connectivity).setActiveNetworkInfo(wifiInfo);
        // The connected checks go by the type of the active network, which is wifi here and mobile
        // after the next swap.
        assertTrue(NutsActivityContainer.isWiFiInternetConnected());
        assertFalse(NutsActivityContainer.isMobileInternetConnected());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NutsActivityContainer.isMobileInternetConnected());

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x2A01A8C0; // 192.168.1.42, least significant byte first
        // Read the same way, least significant byte first, this is 192.168.1.1.
        dhcp.serverAddress = 0x0101A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("192.168.1.42", NutsActivityContainer.getWiFiIpAddress());
        assertEquals("192.168.1.1", NutsActivityContainer.getDhcpIpAddress());

        Network network = ShadowNetwork.newInstance(7);
        // Clearing first leaves network 7 as the only wifi network, so binding can pick only that
        // one; false must unbind the process.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(network, wifiInfo);
        activity.bindNetworkToWiFi(true);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        activity.bindNetworkToWiFi(false);
        assertEquals(null, connectivity.getBoundNetworkForProcess());
    }
}
