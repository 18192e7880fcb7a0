/*
 * Holds one process-wide map from client handles to Connection objects. Callbacks such as
 * ActionListener and MqttCallbackHandler find their connection here by its handle.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Keeps the app's MQTT connections by their client handle (a null handle is a valid key).
 */
public class Connections {

    private static Connections instance = null;

    private final Map<String, Connection> connections = new HashMap<String, Connection>();

    private Connections() {
    }

    /**
     * The instance is created on the first request. The method is synchronized, so two threads
     * asking at once get the same instance.
     */
    public static synchronized Connections getInstance(Context context) {
        if (instance == null) {
            instance = new Connections();
        }
        return instance;
    }

    public MqttAndroidClient createClient(Context context, String serverURI, String clientId) {
        return new MqttAndroidClient(context, serverURI, clientId);
    }

    public void addConnection(Connection connection) {
        // A later connection with the same handle replaces the earlier one.
        connections.put(connection.handle(), connection);
    }

    /**
     * Returns null for a handle that was never added.
     */
    public Connection getConnection(String handle) {
        return connections.get(handle);
    }
}
