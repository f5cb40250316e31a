// Stand-in for the app's sign-in server (a sign-in service that can't be had here, not rebuilt):
// a small HTTP server on 127.0.0.1 that answers the JSON POSTs the app sends. getParams.aspx gives
// the server list and the API keys; authMobile.aspx registers a device or checks its tokens;
// ip.aspx gives the caller's address. Devices live in memory; their Settings come from
// settings.json beside this file.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each request body is parsed as JSON. getParams.aspx needs no keys, and its getKeys action hands
 * out apiKey and apiPassword, which are new random values for each server instance; ip.aspx and
 * authMobile.aspx refuse requests that don't echo both. Registering the same MAC and serial again
 * keeps the device ID but issues new keys and drops the old token. Unparsable requests still get
 * HTTP 200 with an Error field.
 */
public class SignInServer {
    private final HttpServer server;
    private final String apiKey = UUID.randomUUID().toString();
    private final String apiPassword = UUID.randomUUID().toString();
    private final Map<String, Integer> deviceIds = new HashMap<>();
    private final Map<String, Integer> devicesByToken = new HashMap<>();
    private final Map<Integer, String[]> keysByDevice = new HashMap<>();
    private final JSONObject settings;

    public SignInServer() throws Exception {
        settings = new JSONObject(read(SignInServer.class.getResourceAsStream("settings.json")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public String start() {
        server.start();
        return getBaseUrl();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath().toLowerCase();
            if (path.endsWith("/getparams.aspx")) {
                answer = getParams(request).toString();
            } else if (!apiKey.equals(request.optString("APIKey")) || !apiPassword.equals(request.optString("APIPassword"))) {
                answer = new JSONObject().put("Error", "Invalid API keys").toString();
            } else if (path.endsWith("/ip.aspx")) {
                answer = new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
            } else if (path.endsWith("/authmobile.aspx")) {
                answer = authMobile(request).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception ex) {
            answer = "{\"Error\":" + JSONObject.quote("Bad request: " + ex.getMessage()) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject getParams(JSONObject request) throws Exception {
        String action = request.optString("action");
        if (action.equals("refreshIPs")) {
            JSONArray servers = new JSONArray();
            for (int i = 0; i < 5; i++) {
                servers.put(getBaseUrl());
            }
            return new JSONObject().put("resp", servers.put("10"));
        }
        if (action.equals("getKeys")) {
            JSONObject keys = new JSONObject().put("APIKey", apiKey).put("APIPassword", apiPassword);
            return new JSONObject().put("resp", new JSONArray().put(keys));
        }
        return new JSONObject().put("Error", "Unknown action: " + action);
    }

    private synchronized JSONObject authMobile(JSONObject request) throws Exception {
        String action = request.optString("action");
        Integer deviceId;
        if (action.equals("checkNewDevice")) {
            String device = request.optString("macAddress") + "/" + request.optString("serialNumber");
            deviceId = deviceIds.get(device);
            if (deviceId == null) {
                // IDs count up from 101 in order of first registration, e.g. the third distinct
                // device gets 103.
                deviceId = 101 + deviceIds.size();
                deviceIds.put(device, deviceId);
            }
            String[] keys = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
            String[] oldKeys = keysByDevice.put(deviceId, keys);
            if (oldKeys != null) {
                devicesByToken.remove(oldKeys[0]);
            }
            devicesByToken.put(keys[0], deviceId);
        } else if (action.equals("checkTokens")) {
            deviceId = devicesByToken.get(request.optString("token"));
            if (deviceId == null || !keysByDevice.get(deviceId)[1].equals(request.optString("pw"))) {
                return new JSONObject().put("resp", new JSONObject().put("Error", "Unknown device, sign in again"));
            }
        } else {
            return new JSONObject().put("Error", "Unknown action: " + action);
        }
        String[] keys = keysByDevice.get(deviceId);
        JSONObject devicebox = new JSONObject().put("deviceID", "" + deviceId).put("Settings", settings);
        return new JSONObject().put("resp", new JSONObject()
                .put("Error", "")
                .put("keys", new JSONObject().put("token", keys[0]).put("pw", keys[1]))
                .put("devicebox", devicebox));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int numRead;
        while ((numRead = in.read(buf)) != -1) {
            body.write(buf, 0, numRead);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
