/*
 * Sends device REST requests to the IoT platform's API on a background AsyncTask and hands the
 * parsed JSON reply, or a failure, to mHTTPListener. Each public method stores a device id, a
 * command code and, for the two PUT commands, a JSON body in shared fields, then starts a new
 * SendHttpClass. The task copies those fields when it is constructed, builds the URL from the
 * command, adds Basic auth and writes the body for PUTs. It then reads the reply and parses it as
 * a JSONObject. Because every call overwrites the shared fields, they must be set before the task
 * is created.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPManager {

    String TAG = "german";

    /**
     * Command codes set by the public methods; each picks both the URL path and whether the
     * request is a GET or a PUT with a body.
     */
    public static final int CMD_GET_ACCOUNT_INFO = 0;
    public static final int CMD_GET_DEVICE_INFO = 1;
    public static final int CMD_ADD_MQTT_DEVICE = 2;
    public static final int CMD_ADD_USER_DATA = 3;

    /**
     * Set by the caller; while it is null, replies and failures are dropped without notice.
     */
    public HTTPListener mHTTPListener = null;

    /**
     * Request body for the PUT commands, rebuilt by addMQTTDevice and addUserData; the GET
     * commands leave it as it was.
     */
    private JSONObject _json;

    private String deviceId = "";
    /** Each background task takes the command, device and body as they are when its call is made. */
    private int httpPostCommand = 0;
    private Context context;

    private class SendHttpClass extends AsyncTask<String, Void, Void> {

        private final Context context;
        /**
         * Field initializers run inside new SendHttpClass(...), so these copies are taken on the
         * calling thread before execute(); a later call that overwrites the outer fields cannot
         * change this task's request.
         */
        private final int command = httpPostCommand;
        private final String device = deviceId;
        private final JSONObject body = _json;

        public SendHttpClass(Context c){
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

            Log.d(TAG, "onPreExecute: ");

        }

        /**
         * Runs off the main thread, so mHTTPListener is called on that background thread, not the
         * UI thread. Any failure, including a non-JSON reply, is printed and told to
         * onHTTPFailed.
         */
        protected Void doInBackground(String... params) {

            try
            {
                // Each command appends a device-type segment and the id; e.g. CMD_GET_DEVICE_INFO
                // with device "abc" ends the URL in "types/MqttDevice/devices/abc". Both account
                // commands use the Mobile type, and both device commands use MqttDevice.
                String url_str = "https://YOUR_ORG_ID.internetofthings.ibmcloud.com/api/v0002/device/types/";

                switch (command) {
                    case CMD_GET_ACCOUNT_INFO:
                        url_str += "Mobile/devices/" + device;
                        break;
                    case CMD_GET_DEVICE_INFO:
                        url_str += "MqttDevice/devices/" + device;
                        break;
                    case CMD_ADD_MQTT_DEVICE:
                        // put
                        url_str += "MqttDevice/devices/" + device;
                        break;
                    case CMD_ADD_USER_DATA:
                        url_str += "Mobile/devices/" + device;
                        break;
                }

                URL url = new URL(url_str);

                String baseAuthStr = "YOUR_API_KEY:YOUR_API_TOKEN";
                // NO_WRAP keeps the Base64 text on one line, since a line break inside the
                // Authorization header value would corrupt the header.
                byte[] authEncBytes = Base64.encode(baseAuthStr.getBytes(), Base64.NO_WRAP);
                String authStringEnc = new String(authEncBytes);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection(); //Opening Https connection

                switch (command) {
                    case CMD_GET_ACCOUNT_INFO:
                    case CMD_GET_DEVICE_INFO:
                        // No request method is set here, so HttpURLConnection uses its default,
                        // GET, and nothing is written.
                        connection.setUseCaches(false);
                        connection.setRequestProperty("User-Agent", "MyAgent");
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.addRequestProperty("Authorization", "Basic " + authStringEnc);
                        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        break;
                    case CMD_ADD_MQTT_DEVICE:
                    case CMD_ADD_USER_DATA:
                        connection.setDoOutput(true); // sets the method of connection to POST or not implicitly.
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        // Must come before getOutputStream below, which connects, because the
                        // method cannot be changed once connected; it replaces the POST that
                        // setDoOutput implies.
                        connection.setRequestMethod("PUT");
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.addRequestProperty("Authorization", "Basic " + authStringEnc);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");

                        // body has to be set by addMQTTDevice or addUserData first; if building it
                        // threw, this writes the previous request's body, or fails on null.
                        OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream());
                        streamWriter.write(body.toString());
                        streamWriter.flush();
                        streamWriter.close();

                        Log.d(TAG, "Sending JSON: \n" + body.toString());
                        break;
                }


                // For the GET commands this call opens the connection and sends the request; for
                // the PUT commands it completes the request whose body was written above.
                int responseCode = connection.getResponseCode();  //response code of the url

                Log.d(TAG, "\n" + "Sending request to URL : " + url);
                System.out.println("Response Code : " + responseCode); //printing the response code.

                StringBuilder output = new StringBuilder("Request URL " + url);
                output.append(System.getProperty("line.separator") + "Response Code " +
                        responseCode);
                output.append(System.getProperty("line.separator") + "Type POST");

                // For an error status getInputStream throws IOException, so a 4xx or 5xx reply is
                // told to onHTTPFailed.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                StringBuilder responseOutput = new StringBuilder();
                System.out.println("output =============== " + br);
                // readLine drops line breaks, which JSON treats as whitespace, so the joined text
                // parses the same.
                while ((line = br.readLine()) != null) {
                    responseOutput.append(line);
                }
                br.close();

                output.append(System.getProperty("line.separator") + "Response " + System.getProperty("line.separator") + System.getProperty("line.separator") + responseOutput.toString());

                // Throws if the body is empty or not a JSON object; the generic catch below then
                // tells onHTTPFailed.
                JSONObject httppostReply = new JSONObject(responseOutput.toString());

                // The snapshot command is passed back so a single listener can tell which request
                // this reply answers.
                if (mHTTPListener != null)
                    mHTTPListener.onHTTPJSONReceived(command, httppostReply);

            }
            catch (MalformedURLException e)
            {
                // MalformedURLException is an IOException, so it has to be caught before
                // IOException to compile; all three branches report the same way.
                e.printStackTrace();
                if (mHTTPListener != null) mHTTPListener.onHTTPFailed(command);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                if (mHTTPListener != null) mHTTPListener.onHTTPFailed(command);
            }
            catch (Exception e)
            {
                // Catches the JSONException from parsing and any runtime error raised while
                // building or sending the request.
                e.printStackTrace();
                if (mHTTPListener != null) mHTTPListener.onHTTPFailed(command);
            }

            // The AsyncTask result type is Void, so null is the only value to return.
            return null;
        }

        protected void onPostExecute() {

            Log.d(TAG, "onPostExecute: ");

        }
    }

    public HTTPManager(Context c) {
        this.context = c;
    }

    public void getAccountInfo(String strAccount) {

        // Both fields must be set before new SendHttpClass, whose field initializers copy them.
        deviceId = strAccount;
        httpPostCommand = CMD_GET_ACCOUNT_INFO;

        // execute() only queues the task; under AsyncTask's default serial executor, requests run
        // one after another in call order.
        new SendHttpClass(this.context).execute();
    }

    public void getDeviceInfo(String strDevice) {

        // Same sequence as getAccountInfo, but this command targets the MqttDevice type.
        deviceId = strDevice;
        httpPostCommand = CMD_GET_DEVICE_INFO;

        new SendHttpClass(this.context).execute();
    }

    public void addMQTTDevice(String strDevice, JSONObject metaJSON, String deviceName, String strHardware, String strGMT) {

        deviceId = strDevice;
        try {
            // Writes three keys into the caller's metaJSON itself, overwriting any existing
            // values; e.g. {"a":1} with name "Lamp" becomes
            // {"a":1,"Nickname":"Lamp","Hardware":…,"Timezone":…} and is sent as {"metadata":{…}}.
            metaJSON.put("Nickname", deviceName);
            metaJSON.put("Hardware", strHardware);
            metaJSON.put("Timezone", strGMT);

            _json = new JSONObject();
            _json.put("metadata", metaJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The command is set after the body, so the task created next copies both together.
        httpPostCommand = CMD_ADD_MQTT_DEVICE;

        new SendHttpClass(this.context).execute();
    }

    /**
     * Appends deviceAddress to the caller's "Device" array in place; an account without units
     * gets a new array holding just this one.
     */
    public void addUserData(String strDevice, JSONObject metaJSON, String deviceAddress) {

        deviceId = strDevice;
        try {
            // getJSONArray throws when "Device" holds a non-array value, and the catch then leaves
            // _json as it was. Duplicates are not checked: ["a"] plus "a" gives ["a","a"].
            JSONArray tempArray = metaJSON.has("Device") ? metaJSON.getJSONArray("Device") : new JSONArray();
            tempArray.put(deviceAddress);
            metaJSON.put("Device", tempArray);

            _json = new JSONObject();
            _json.put("metadata", metaJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpPostCommand = CMD_ADD_USER_DATA;

        new SendHttpClass(this.context).execute();

    }
}
