/*
 * Forwards the MQTT client's events to the Connection stored under its handle. A lost link becomes
 * a DISCONNECTED status. Each arrived payload is appended to that connection's history, which
 * fires a "history" change to its listeners.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Hands what the client receives to the connection that the client handle names.
 */
public class MqttCallbackHandler implements MqttCallback {

    private final Context context;
    private final String clientHandle;

    public MqttCallbackHandler(Context context, String clientHandle) {
        this.context = context;
        this.clientHandle = clientHandle;
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.w("MqttCallbackHandler", "Connection lost", cause);
        Connections.getInstance(context).getConnection(clientHandle)
                .changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The payload bytes are decoded with the platform's default charset, and the topic is not
        // kept.
        Connections.getInstance(context).getConnection(clientHandle).addMessage(new String(message.getPayload()));
    }

    /**
     * Delivery confirmations are not tracked.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
