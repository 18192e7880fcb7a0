package galvabex.com.maxsmarthome;

import org.json.JSONObject;

/**
 * Receives the parsed JSON reply of each HTTPManager call, or its failure, with the call's CMD_
 * constant.
 */
public interface HTTPListener {

    void onHTTPJSONReceived(int cmd, JSONObject json);

    /**
     * A failure carries no detail beyond which call failed.
     */
    void onHTTPFailed(int cmd);
}
