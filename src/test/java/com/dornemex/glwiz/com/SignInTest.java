/*
 * Drives glAuth through AppHost. Each test writes the app's files through FileHandler, then starts
 * or signs in against the loopback server. It then checks the javascript calls the app made into
 * its page and the files the app rewrote. Results that arrive later are polled with host.waitFor
 * instead of asserted at once.
 */
package com.dornemex.glwiz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** glAuth's rules: the server list, the stored device, the page's queries and a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The socket is closed before the URL is used, so nothing in the test listens on that port and
     * connecting to it fails.
     */
    private static String closedServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Stores six fields: writeServers(a, b) gives a,b,b,b,b,10.
     */
    private void writeServers(String first, String rest) {
        new FileHandler(Common.fileIPs, host.app).write(String.join(",", first, rest, rest, rest, rest, "10"));
    }

    @Test
    public void failedServerIsSkippedForTheNextOne() throws Exception {
        String base = host.server.getBaseUrl();
        writeServers(closedServer(), base);
        host.signIn();
        assertTrue(host.pageCalled("oPage.showAttempt(1)"));
        // The file is read back with ', ' separators, so five yes entries are expected, and the
        // closed server must no longer lead the rewritten list.
        assertEquals("yes,yes,yes,yes,yes".replace(",", ", "), new FileHandler(Common.fileIPStatus, host.app).read());
        assertTrue(new FileHandler(Common.fileIPs, host.app).read().startsWith(base + ", " + base));
    }

    @Test
    public void everyServerDownShowsTheConnectionError() throws Exception {
        String closed = closedServer();
        writeServers(closed, closed);
        host.start();
        // Every address refuses, so start is used instead of signIn and the error is awaited; the
        // page must also have been shown attempt 4.
        assertTrue(host.waitFor(() -> host.pageCalled("oPage.showConnectionError('Failed to connect.")));
        assertTrue(host.pageCalled("oPage.showAttempt(4)"));
    }

    @Test
    public void storedDeviceIsReusedUnderSixHoursAndCheckedAfter() throws Exception {
        FileHandler device = new FileHandler(Common.fileDev, host.app);
        String stored = "{\"resp\":{\"DevStored\":\"%d\",\"devicebox\":{\"deviceID\":\"150\",\"Settings\":{}}}}";
        // DevStored is in epoch milliseconds. 5 h back is 18,000,000 ms, inside six hours, so the
        // stored resp itself reaches the page.
        device.write(String.format(stored, System.currentTimeMillis() - 5 * 3600 * 1000L));
        new FileHandler(Common.fileKey, host.app).write("old-token");
        new FileHandler(Common.filePass, host.app).write("old-pw");
        host.signIn();
        assertTrue(host.pageCalled("onAuthResult({\"DevStored\""));
        assertTrue(new JSONObject(host.auth().getDevice()).getJSONObject("devicebox").getString("deviceID").equals("150"));

        host.auth().setSub("", "");
        // 7 h back, 25,200,000 ms, is past six hours, so the stored device is not handed on and an
        // Unknown device error is expected instead.
        device.write(String.format(stored, System.currentTimeMillis() - 7 * 3600 * 1000L));
        new FileHandler(Common.filePass, host.app).write("old-pw");
        assertTrue(host.waitFor(() -> host.pageCalled("onAuthResult({\"resp\":{\"Error\":\"Unknown device")));
    }

    @Test
    public void queryBecomesTheRequestWithKeysAndAction() throws Exception {
        Common.pk = "key";
        new FileHandler(Common.fileKey, host.app).write("token1");
        new FileHandler(Common.filePass, host.app).write("pw1");
        glAuth auth = new glAuth(host.app, new WebView(host.app));
        // f becomes action, and a name without = maps to an empty string; token comes from the key
        // file and APIKey from Common.pk.
        JSONObject request = auth.getJSONFromQuery("list.aspx?f=getList&id=5&empty");
        assertEquals("getList", request.getString("action"));
        assertEquals("5", request.getString("id"));
        assertEquals("", request.getString("empty"));
        assertEquals("token1", request.getString("token"));
        assertEquals("key", request.getString("APIKey"));
    }

    @Test
    public void lostConnectionReachesTheErrorCallbackAndRefreshesTheKeys() {
        host.signIn();
        host.server.stop();
        // With the server stopped, each call must reach its error callback. Common.pk is expected
        // to stay set after getCurrentIP but to be emptied after getList.
        host.auth().jsonCall("?f=getCurrentIP", "onIP", "onIPError");
        assertTrue(host.waitFor(() -> host.pageCalled("onIPError({\"Error\":\"Could not connect to http:")));
        assertFalse(Common.pk.isEmpty());
        host.auth().jsonCall("?f=getList", "onList", "onListError");
        assertTrue(host.waitFor(() -> Common.pk.isEmpty()));
        assertTrue(host.waitFor(() -> host.pageCalled("onListError({\"Error\":\"Could not connect to http:")));
    }
}
