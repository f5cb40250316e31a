/*
 * Checks four device rules. The MAC comes from the eth0 sysfs file when that reads non-empty, and
 * otherwise from the Wi-Fi address without colons. readSysFile drops colons and newlines and reads
 * a missing file as empty. NetworkChangeReceiver prefers Wi-Fi over mobile over none. The page
 * bridge refuses a folder that climbs out of the downloads folder. Only the last test starts
 * MainActivity, though the rule runs the host setup before each test.
 */
package com.dornemex.glwiz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The device's rules: the MAC choice, the sysfs read, the network rebroadcast and the downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Taken from the rule, so system services and broadcasts share the rule's application.
     */
    private final Application app = host.app;

    @Test
    public void macIsEth0OrElseTheWifiAddressWithoutColons() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The expected value depends on the machine running the test: when its eth0 file holds an
        // address, that address wins.
        String eth0 = Common.readSysFile("/sys/class/net/eth0/address");
        assertEquals(eth0.isEmpty() ? "020000aabbcc" : eth0, Common.getMac(app));
    }

    @Test
    public void sysFileLosesColonsAndNewlinesOrReadsEmpty() throws Exception {
        File address = File.createTempFile("address", "");
        Files.write(address.toPath(), "aa:bb:cc:dd:ee:ff\n".getBytes());
        assertEquals("aabbccddeeff", Common.readSysFile(address.getPath()));
        // After deletion the same path checks that a missing file reads as an empty string.
        assertTrue(address.delete());
        assertEquals("", Common.readSysFile(address.getPath()));
    }

    /**
     * Sets both network types, delivers the connectivity broadcast straight to a new receiver, and
     * returns the newest broadcast's action, so each call reports only its own result.
     */
    private String rebroadcast(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void networkChangeSaysWifiFirstThenMobileThenNone() {
        // Wi-Fi wins even while mobile is also connected.
        assertEquals("CONNECTED_WIFI", rebroadcast(true, true));
        assertEquals("CONNECTED_MOBILE", rebroadcast(false, true));
        assertEquals("CONNECTED_NOT", rebroadcast(false, false));
    }

    @Test
    public void pathsOutsideDownloadsAreRefused() throws Exception {
        host.start();
        // The folder ".." would reach the storage root where this file sits, so the existence
        // check, the delete and the listing must all refuse it.
        File outside = new File(Environment.getExternalStorageDirectory(), "secret.mp4");
        assertTrue(outside.createNewFile());
        assertFalse(host.js().doesFileExist("secret", ".."));
        host.js().deleteFile("secret", "..");
        assertTrue(outside.exists());
        assertEquals("[]", host.js().getDownloadedFiles(".."));
    }
}
