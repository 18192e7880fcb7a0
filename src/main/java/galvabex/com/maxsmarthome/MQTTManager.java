/*
 * Connects to the MQTT broker with a Paho Android client and registers the Connection in the
 * shared Connections registry. ChangeListener watches that connection's property changes. On
 * CONNECTED it subscribes to the command topic, and each new history message is parsed as JSON and
 * forwarded to mMQTTListener. The connection, context and topics are static so the static send
 * methods can publish. init and connectMQTTServer therefore have to run before any send.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;
import android.text.Spanned;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTManager {
    /**
     * Static so the static send methods can publish; it stays null until connectMQTTServer runs,
     * so sends must come after that call.
     */
    private static Connection connection = null;

    private boolean isTest = true;
    private ChangeListener changeListener = new ChangeListener();
    ArrayAdapter<Spanned> receivedDataArray = null;
    private static String clientHandle = null;

    /**
     * Used by sendRawMQTT and by the subscribe in ChangeListener to build ActionListeners, so init
     * has to set it first.
     */
    private static Context context = null;
    /**
     * Topics kept for ChangeListener; set only after connect() is called without throwing, and
     * cleared to null if it threw.
     */
    private static String subcribe = null;
    private static String publish = null;
    public MQTTListener mMQTTListener = null;

    private final static String TAG = "KINNNNNN";

    private static String currentUUID = null;

    public void init(Context c) {
        context = c;
    }

    public String getMQTTuuid() {
        return currentUUID;
    }

    /**
     * Connects to the IBM IoT broker over TLS on port 8883, authenticating with token auth and
     * using clientMobile as both the client id suffix and the password.
     */
    public void connectMQTTServer(Context c, String clientMobile) {

        MqttConnectOptions conOpt = new MqttConnectOptions();

        String server = "YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com";
        String clientId = "d:YOUR_ORG_ID:Mobile:" + clientMobile;
        String username = "use-token-auth";
        String password = clientMobile;
        // These locals shadow the static fields, which take their topics below.
        String subcribe = "iot-2/cmd/msg/fmt/json";
        String publish = "iot-2/evt/group/fmt/json";
        int port = 8883;
        // Paho reads both the connection timeout and the keep-alive interval in seconds.
        int timeout = 1000;
        int keepalive = 10;
        // cleanSession false asks the broker to keep this client's subscriptions and queued
        // messages across reconnects.
        boolean cleanSession = false;
        boolean ssl = true;
        String scheme = "ssl://";
        String url = scheme + server + ":" + port;

        // The client comes from the shared Connections registry and is wrapped in a Connection
        // that tracks status and history.
        MqttAndroidClient mqttClient = Connections.getInstance(c).createClient(c, url, clientId);

        connection = new Connection(clientHandle, clientId, server, port, c, mqttClient, ssl);
        // Registered before connect() so that status changes raised while connecting reach
        // ChangeListener.
        connection.registerChangeListener(changeListener);

        String[] actionArgs = new String[1];
        actionArgs[0] = clientId;
        conOpt.setCleanSession(cleanSession);
        conOpt.setConnectionTimeout(timeout);
        conOpt.setKeepAliveInterval(keepalive);
        conOpt.setUserName(username);
        conOpt.setPassword(password.toCharArray());

        mqttClient.setCallback(new MqttCallbackHandler(c, clientHandle));
        mqttClient.setTraceCallback(new MqttTraceCallback());
        connection.addConnectionOptions(conOpt);

        // Added to the registry before connecting, so other code can look it up through
        // Connections.
        Connections.getInstance(c).addConnection(connection);

        try {
            // connect() is asynchronous and returns at once; the ActionListener reports the
            // outcome, and only an immediate failure lands in the catch.
            mqttClient.connect(conOpt, null, new ActionListener(c, ActionListener.Action.CONNECT, clientHandle, null));
            MQTTManager.subcribe = subcribe;
            MQTTManager.publish = publish;
        } catch (MqttException e) {
            Log.e(this.getClass().getCanonicalName(), "MqttException Occured", e);

            MQTTManager.subcribe = null;
            MQTTManager.publish = null;
        }
    }

    /**
     * Builds the JSON by plain concatenation, so a quote or backslash in sDeviceId or sCmd yields
     * invalid JSON. An empty sDeviceId leaves out the "id" key, e.g. ("", "On") gives {"msg":"On"}.
     */
    public static void sendMQTTMsg(String sDeviceId, String sCmd, String sTopic) {

        String str_data;

        if (sDeviceId.length() > 0) {
            str_data = "{\"id\":\"" + sDeviceId + "\",\"msg\":\"" + sCmd + "\"}";
        } else {
            str_data = "{\"msg\":\"" + sCmd + "\"}";
        }

        Log.d("german", str_data);

        sendRawMQTT(str_data, sTopic);
    }

    public static void sendRawMQTT(String message, String topic) {

        // QoS 1 asks for at-least-once delivery, so a receiver may see a message twice; with
        // retained false, the broker does not store it for later subscribers.
        int qos = 1;
        Boolean retained = false;

        String[] args = new String[2];
        args[0] = message;
        // E.g. topic "t" gives args[1] = "t;qos:1;retained:false", which the ActionListener
        // receives along with the payload.
        args[1] = topic + ";qos:" + qos + ";retained:" + retained;

        Log.e(TAG, "TTTTOPIC!!!!!!!: " + topic);

        // A publish that throws is dropped with no log and no listener call.
        try {
            connection.getClient().publish(topic, message.getBytes(), qos, retained.booleanValue(),
                    null, new ActionListener(context, ActionListener.Action.PUBLISH, clientHandle, args));
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }
    }

    public static void sendRawMQTT(byte[] data, String topic) {

        int qos = 1;
        Boolean retained = false;

        String[] args = new String[2];
        args[0] = data.toString();
        args[1] = topic + ";qos:" + qos + ";retained:" + retained;

        try {
            connection.getClient().publish(topic, data, qos, retained.booleanValue(),
                    null, new ActionListener(context, ActionListener.Action.PUBLISH, clientHandle, args));
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }
    }

    private class ChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {

            // Only two property names are handled: "history" forwards the latest message, and
            // "connectionStatus" drives the steps below; any other change is ignored.
            if (!event.getPropertyName().equals("connectionStatus")) {
                if (event.getPropertyName().equals("history")) {

                    try {
                        // The newest message must be a JSON object; anything else is only logged,
                        // and the listener is not called.
                        JSONObject jsonReceived = new JSONObject(connection.updatedMessage());

                        if (mMQTTListener != null) {
                            Log.d("German", "MQTT data update received:: " + connection.updatedMessage());
                            mMQTTListener.onMQTTReceivedData(jsonReceived);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("German", "json exception in MQTTmanager " + connection.updatedMessage());
                    }

                    return;
                } else
                    return;
            }

            Log.d("German", "changed??...." + event.getNewValue());

            // On CONNECTED the listener is told first, then the command topic is subscribed at QoS
            // 0, at-most-once delivery.
            if (event.getNewValue().equals(Connection.ConnectionStatus.CONNECTED)) {

                if (mMQTTListener != null)
                    mMQTTListener.onMQTTConnected();

                String topic = subcribe;
                int qos = 0;
                try {
                    String[] actionArgs = new String[1];
                    actionArgs[0] = topic;
                    // The subscribe result arrives through the ActionListener, with the topic as
                    // its argument.
                    connection.getClient().subscribe(topic, qos, null, new ActionListener(context, ActionListener.Action.SUBSCRIBE, clientHandle, actionArgs));

                    Log.e("KINNNNNNN", "SSSSUBSCRIBE!!!!!: " + topic);

                } catch (MqttSecurityException e) {
                    Log.e(this.getClass().getCanonicalName(), "Failed to subscribe to" + topic + " the client with the handle " + clientHandle, e);
                } catch (MqttException e) {
                    Log.e(this.getClass().getCanonicalName(), "Failed to subscribe to" + topic + " the client with the handle " + clientHandle, e);
                }
            } else if (event.getNewValue().equals(Connection.ConnectionStatus.SUBCRIBE)) {

                // Tells the listener that the subscription is in place.
                if (mMQTTListener != null)
                    mMQTTListener.onMQTTSubscribed();

                String topic = "iot-2/evt/" + currentUUID + "/fmt/json";
                String message = "{\"msg\":\"Get Status\"}";

                int qos = 0;
                Boolean retained = false;

                String[] args = new String[2];
                args[0] = message;
                args[1] = topic + ";qos:" + qos + ";retained:" + retained;

                Log.d("German", "NO PUBLISH SIN");

            } else if (event.getNewValue().equals(Connection.ConnectionStatus.ERROR)) {
                // Any other status value leads to no action.
                if (mMQTTListener != null)
                    mMQTTListener.onMQTTConnectionError();
            }
        }
    }
}
