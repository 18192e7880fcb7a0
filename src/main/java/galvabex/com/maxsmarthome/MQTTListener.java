/*
 * Callbacks through which MQTTManager reports received JSON, connection, subscription and errors.
 */
package galvabex.com.maxsmarthome;

import org.json.JSONObject;

public interface MQTTListener {

    void onMQTTReceivedData(JSONObject object);
    void onMQTTConnected();
    void onMQTTSubscribed();
    void onMQTTConnectionError();
    void onMQTTPublishSucceed();
    void onMQTTPublishFailed();

}
