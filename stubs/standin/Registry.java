/*
 * Stand-in for the IoT platform's device registry (its REST API), which can't be had here.
 * An HTTPS server on 127.0.0.1:443 that answers GET and PUT on
 * /api/v0002/device/types/{type}/devices/{id} with {"typeId", "deviceId", "metadata"}; it holds
 * what registry.json seeds and what PUTs store, and answers 404 for an id it does not hold.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registry {

    private static final String PATH = "/api/v0002/device/types/";

    private final JSONObject types = new JSONObject();
    private HttpsServer server;
    private int failuresToServe = 0;

    /** Seeds the device types ("Mobile", "MqttDevice") from the data file's objects of the same names. */
    public Registry(JSONObject data) throws JSONException {
        for (String type : new String[] {"Mobile", "MqttDevice"}) {
            types.put(type, new JSONObject(data.getJSONObject(type).toString()));
        }
    }

    public void start(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        // The default provider here (Conscrypt under Robolectric) takes the app's SNI as it sends it.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next {@code count} requests are answered 500, as a platform in trouble would. */
    public synchronized void fail(int count) {
        failuresToServe = count;
    }

    public synchronized JSONObject metadata(String type, String id) throws JSONException {
        JSONObject devices = types.optJSONObject(type);
        return devices == null ? null : devices.optJSONObject(id);
    }

    /** Takes {@code id} out of the "Device" list of every account. */
    public synchronized void removeFromAccounts(String id) throws JSONException {
        JSONObject accounts = types.getJSONObject("Mobile");
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            JSONObject account = accounts.getJSONObject(it.next());
            if (account.has("Device")) {
                JSONArray kept = new JSONArray();
                JSONArray devices = account.getJSONArray("Device");
                for (int i = 0; i < devices.length(); i++) {
                    if (!id.equals(devices.getString(i))) {
                        kept.put(devices.get(i));
                    }
                }
                account.put("Device", kept);
            }
        }
    }

    /** Every unit id the registry holds. */
    public synchronized Iterator<String> unitIds() throws JSONException {
        return new JSONObject(types.getJSONObject("MqttDevice").toString()).keys();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            synchronized (this) {
                String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
                JSONObject devices = parts.length == 3 && "devices".equals(parts[1]) ? types.optJSONObject(parts[0]) : null;
                if (failuresToServe > 0) {
                    failuresToServe--;
                    status = 500;
                    reply = "{\"message\":\"Internal Server Error\"}";
                } else if (devices == null || !devices.has(parts[2])) {
                    status = 404;
                    reply = "{\"message\":\"Device not found\"}";
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    devices.put(parts[2], new JSONObject(read(exchange.getRequestBody())).getJSONObject("metadata"));
                    status = 200;
                    reply = device(parts[0], parts[2], devices);
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    status = 200;
                    reply = device(parts[0], parts[2], devices);
                } else {
                    status = 405;
                    reply = "{\"message\":\"Method not allowed\"}";
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        System.out.println("[registry] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String device(String type, String id, JSONObject devices) throws JSONException {
        return new JSONObject().put("typeId", type).put("deviceId", id).put("metadata", devices.get(id)).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
