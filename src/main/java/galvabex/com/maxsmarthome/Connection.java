package galvabex.com.maxsmarthome;

import android.content.Context;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * One MQTT connection: its client, its status and the messages it received. Status and message
 * changes are told to the registered listeners as "connectionStatus" and "history" properties.
 */
public class Connection {

    public enum ConnectionStatus { CONNECTED, SUBCRIBE, DISCONNECTED, ERROR }

    private final String clientHandle;
    private final MqttAndroidClient client;
    private MqttConnectOptions connectOptions;
    /**
     * Every connection starts DISCONNECTED until a listener or the callback handler reports a
     * change.
     */
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private final ArrayList<String> history = new ArrayList<String>();
    /**
     * Listeners run on whichever thread changes the status or adds a message.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public Connection(String clientHandle, String clientId, String host, int port, Context context,
                      MqttAndroidClient client, boolean ssl) {
        this.clientHandle = clientHandle;
        this.client = client;
    }

    public String handle() {
        return clientHandle;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * PropertyChangeSupport fires only when the old and new values differ, so setting the same
     * status twice tells no one.
     */
    public void changeConnectionStatus(ConnectionStatus newStatus) {
        ConnectionStatus oldStatus = status;
        status = newStatus;
        changes.firePropertyChange("connectionStatus", oldStatus, newStatus);
    }

    /** Keeps a received payload and tells the listeners that the history changed. */
    public void addMessage(String payload) {
        history.add(payload);
        // With a null old value the event always fires, even for a repeated payload; listeners
        // read the payload from the new value.
        changes.firePropertyChange("history", null, payload);
    }

    /** The latest payload received, or null before any. */
    public String updatedMessage() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /**
     * Returns the live list, not a copy, and changes made through it fire no event.
     */
    public ArrayList<String> history() {
        return history;
    }
}
