/*
 * Maps the outcome of an MQTT connect, subscribe or publish onto the Connection stored under the
 * client handle. On success, a connect sets CONNECTED and a subscribe sets SUBCRIBE, and each is
 * fired to that connection's listeners as a "connectionStatus" change. A successful publish only
 * logs its arguments. Any failure logs and sets ERROR.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Turns the result of a connect, subscribe or publish into the status of the connection that
 * the client handle names.
 */
public class ActionListener implements IMqttActionListener {

    public enum Action { CONNECT, SUBSCRIBE, PUBLISH }

    private final Context context;
    private final Action action;
    private final String clientHandle;
    private final String[] args;

    public ActionListener(Context context, Action action, String clientHandle, String[] args) {
        this.context = context;
        this.action = action;
        this.clientHandle = clientHandle;
        this.args = args;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // The connection is looked up when the callback runs, so it must already be added to
        // Connections under the same handle given here.
        Connection connection = Connections.getInstance(context).getConnection(clientHandle);
        switch (action) {
            case CONNECT:
                connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
                break;
            case SUBSCRIBE:
                connection.changeConnectionStatus(Connection.ConnectionStatus.SUBCRIBE);
                break;
            case PUBLISH:
                Log.d("ActionListener", "Published " + Arrays.toString(args));
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // Arrays.toString prints "null" when no arguments were given. The log is written before
        // the status change, so the cause is already logged when listeners see ERROR.
        Log.e("ActionListener", action + " failed " + Arrays.toString(args), exception);
        Connections.getInstance(context).getConnection(clientHandle)
                .changeConnectionStatus(Connection.ConnectionStatus.ERROR);
    }
}
