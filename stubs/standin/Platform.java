/*
 * Stand-in for the IoT platform's messaging side and the MAX units behind it (a server that
 * commands other machines, and devices): the served Moquette broker on 127.0.0.1:8883 (TLS,
 * the stand-in certificate) and one MQTT client of the platform on it. The client answers
 * "Get Status" with each registry unit's status, applies unit commands to the state it holds
 * and publishes the new status, answers "Remove" by taking the unit out of every account and
 * publishing "Done", and logs every message it gets.
 */
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class Platform implements MqttCallback {

    private static final String STATUS_TOPIC = "iot-2/cmd/msg/fmt/json";

    private final Registry registry;
    private final Map<String, JSONObject> states = new HashMap<String, JSONObject>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Server broker = new Server();
    private MqttAsyncClient client;

    /** Each unit's state starts from the data file's "status" object for it. */
    public Platform(Registry registry, JSONObject status) throws JSONException {
        this.registry = registry;
        for (Iterator<String> it = status.keys(); it.hasNext(); ) {
            String id = it.next();
            states.put(id, status.getJSONObject(id));
        }
    }

    public void start(String keystore, String password) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", "8883");
        config.setProperty("jks_path", keystore);
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", password);
        config.setProperty("key_manager_password", password);
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(config));

        client = new MqttAsyncClient("ssl://127.0.0.1:8883", "a:platform", new MemoryPersistence());
        client.setCallback(this);
        client.connect(new MqttConnectOptions()).waitForCompletion(10000);
        client.subscribe("iot-2/evt/+/fmt/json", 1).waitForCompletion(10000);
    }

    public void stop() throws MqttException {
        client.disconnect().waitForCompletion(5000);
        broker.stopServer();
    }

    /** What the platform got so far, each as "topic payload". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String payload = new String(message.getPayload(), "UTF-8");
        received.add(topic + " " + payload);
        System.out.println("[platform] " + topic + " " + payload);
        JSONObject json = new JSONObject(payload);
        String msg = json.optString("msg");
        if (msg.equals("Get Status")) {
            for (Iterator<String> it = registry.unitIds(); it.hasNext(); ) {
                publishStatus(it.next());
            }
        } else if (msg.equals("Remove")) {
            registry.removeFromAccounts(json.getString("id"));
            publish("{\"msg\":\"Done\"}");
        } else if (json.has("id")) {
            apply(json.getString("id"), msg.split(" "));
        }
    }

    /** "Relay r ..", "Music n ..", "Set m": the unit takes the new value and reports its status. */
    private void apply(String id, String[] command) throws Exception {
        JSONObject state = state(id);
        if (command[0].equals("Relay")) {
            state.put("Relay", command[1].equals("1") ? "ON" : "OFF");
        } else if (command[0].equals("Music")) {
            state.put("Music", "ON");
            state.put("Music_No", Integer.parseInt(command[1]));
        } else if (command[0].equals("Set")) {
            state.put("Set", Integer.parseInt(command[1]));
        } else {
            return;
        }
        publishStatus(id);
    }

    private synchronized JSONObject state(String id) throws JSONException {
        if (!states.containsKey(id)) {
            states.put(id, new JSONObject().put("Stat", "Normal"));
        }
        return states.get(id);
    }

    private void publishStatus(String id) throws Exception {
        publish(new JSONObject(state(id).toString()).put("id", id).toString());
    }

    private void publish(String payload) throws MqttException {
        client.publish(STATUS_TOPIC, payload.getBytes(), 0, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("[platform] connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
