/*
 * Walks the user through commissioning a MAX unit: it sends them to the system WiFi settings, and
 * on return reads the joined SSID to pick the unit's icon, hardware name and MAC. It then talks to
 * the unit over a TCPClient run by ConnectTask, where lines from the unit fill the access-point
 * list and drive a prompt and answer exchange that sends the chosen network name, its security
 * type, the typed key and a final "n". After "Setting finish", a 20 s timer connects MQTT with the
 * saved phone number and publishes "Remove". A "Done" reply starts an HTTP chain (getAccountInfo,
 * addUserData, getDeviceInfo, addMQTTDevice), each step started by the previous callback. The last
 * reply sets isCompletedSetup, which returnToHome polls from 30 s onward before opening
 * ControlMainActivity.
 */
package galvabex.com.maxsmarthome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, HTTPListener, MQTTListener  {

    /**
     * Pixels per design unit horizontally and vertically, set by layoutDesign before any
     * setRLPosition call; every position below is given in a 320×568 grid and multiplied by these.
     */
    private float fX, fY;
    private DrawerLayout drawerLayout;
    private RelativeLayout  rl_addmain;
    /**
     * Stays true until the user presses OK in showMessage; while true, onResume skips the SSID
     * check, so the first resume right after onCreate does nothing.
     */
    private boolean isFromDrawerPage = true;
    private CustomAPViewAdapter apViewAdapter;
    /**
     * Filled step by step in onProgressUpdate and shown by apViewAdapter; the two lists are read
     * by the same index, and iPos picks one entry from both.
     */
    private ArrayList<String> listAPName = new ArrayList<String>();
    private ArrayList<String> listAPSecurity = new ArrayList<String>();
    /**
     * Key typed in showInputDialog, held until the unit asks for the security key.
     */
    private String passCode = "";
    /**
     * Index of the tapped access point, used when sending its name and again when answering the
     * unit's security-type prompt.
     */
    private int iPos = 0;
    private EditText editMAXName;
    private TCPClient localMaxTcp;
    private ListView listAllAP;
    private ImageView img_MAX_unit;
    private HTTPManager mHttpManager;
    private MQTTManager mMqttManager;
    private JSONObject metaJSON;
    /**
     * Starting values only; onResume overwrites both from the joined SSID before ConnectTask
     * starts, and the later MQTT and HTTP calls use them.
     */
    private String addedDeviceMac = "D0D94FB00E23";
    private String addedDeviceHardware = "MAX Switch";
    private String mobileNum = "";
    /**
     * Set by the first MQTT message that has a "msg" key, so only that one message is ever
     * examined.
     */
    private boolean mqttSubscribeOnce = false;
    private ProgressDialog progress;
    /**
     * Set when the server answers addMQTTDevice; returnToHome polls it.
     */
    private boolean isCompletedSetup=false;


    /**
     * Runs 20 s after "Setting finish" and connects to the MQTT server using the saved phone
     * number.
     */
    private Runnable waitForWiFi = new Runnable() {
        public void run() {
            progress.setMessage("Registering MAX to the account");
            mMqttManager.connectMQTTServer(getApplicationContext(), mobileNum);
        }
    };


    /**
     * Posted 1 s after MQTT connects; publishes "Remove" for the added MAC on the server event
     * topic.
     */
    private Runnable removingMax = new Runnable() {
        public void run() {
            MQTTManager.sendMQTTMsg(addedDeviceMac, "Remove", "iot-2/evt/server/fmt/json");
        }
    };

    /**
     * First runs 30 s after "Setting finish"; until the HTTP chain completes, it reposts itself
     * every 500 ms, and it stops only on success or once the activity is finishing.
     */
    private Runnable returnToHome = new Runnable() {
        @Override
        public void run() {
            if(isCompletedSetup) {
                progress.setMessage("Commissioning successful");
                progress.dismiss();

                Intent intent = new Intent(getApplicationContext(), ControlMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
            else if (!isFinishing())
            {
                // setup not finished yet and the screen still open, check again shortly
                Handler mHandler = new Handler();
                mHandler.postDelayed(returnToHome, 500);
            }

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_add_device);
        layoutDesign();

        showMessage("Press OK to open WiFi setup page");

        isFromDrawerPage = true;
        mobileNum = loadLocalPhone();
        mHttpManager = new HTTPManager(this);
        mHttpManager.mHTTPListener = this;

        mMqttManager =new MQTTManager();
        // HTTP and MQTT replies come back through this activity's listener methods, which drive
        // the registration chain.
        mMqttManager.init(getApplicationContext());
        mMqttManager.mMQTTListener = this;
        progress = new ProgressDialog(this);
    }

    private void log(String strDebug) {
        Log.d("maxdebug", strDebug);
    }



    /**
     * OK opens the system WiFi settings and clears isFromDrawerPage, so the next onResume checks
     * which network was joined; Cancel leaves the flag as it is.
     */
    private void showMessage(String strMsg)
    {
        new AlertDialog.Builder(this)
                .setTitle("Connect MAX to Access Point")
                .setMessage(strMsg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        isFromDrawerPage = false;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * The title shows the given string, which the list click passes as the tapped network's name.
     * OK stores the key and sends that name to the unit, starting the prompt exchange handled in
     * onProgressUpdate; Cancel sends nothing, and the dialog cannot be dismissed by touching
     * outside it.
     */
    protected void showInputDialog(String strMAC) {

        // inflate the input_dialog view
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView txtTitle = (TextView) promptView.findViewById(R.id.textTitle);
        txtTitle.setText("Access Point: " + strMAC );

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        passCode = editText.getText().toString();
                        localMaxTcp.sendMessage(listAPName.get(iPos));
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Returns null when there is no active network, it is not connected, or WiFi reports an empty
     * SSID; otherwise it returns the SSID as WifiManager gives it, which for named networks is
     * wrapped in double quotes.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return ssid;
        }
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Offset from UTC in hours for the current moment, so daylight saving is included; e.g. +5:30
     * is 19,800,000 ms / 3,600,000 = 5.5, returned as "5.5", and UTC gives "0.0".
     */
    private String getGMT()
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz1 = cal.getTimeZone();

        double offsetFromUtc = (double) tz1.getOffset(cal.getTime().getTime()) /(1000*60*60);

        return String.valueOf(offsetFromUtc);
    }

    /**
     * Returns the literal "NULL" when no phone number was saved, and that string is then used as
     * is for the MQTT and HTTP calls.
     */
    private String loadLocalPhone() {
        SharedPreferences prefs = getSharedPreferences("SAVE_LOCAL", MODE_PRIVATE);
        return prefs.getString("PHONE", "NULL");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the progress dialog does not outlive this activity's window.
        progress.dismiss();
    }

    /**
     * Fits a 320:568 box onto the screen and derives fX and fY. For 1080×1920 the ratio 0.5625 is
     * below 0.5634, so width governs: the box is 1080×1917, fX = 1080/320 = 3.375 and fY =
     * 1917/568 ≈ 3.375. A wider 1200×1920 screen lets height govern: the box is 1081×1920 and both
     * factors are ≈ 3.38. Either way fX and fY come out equal.
     */
    private void layoutDesign() {

        final Display display = getWindowManager().getDefaultDisplay();

        final Point size = new Point();
        display.getSize(size);

        final int screenW = size.x;
        final int screenH = size.y;

        final float fscreen = (float) screenW / screenH;
        final float fDefault = 320f / 568f;

        Log.d("Maxdebug", "W: " + screenW + "  H:  " + screenH);

        RelativeLayout rl_home_adddevice = (RelativeLayout) findViewById(R.id.rl_home_adddevice);

        if (fscreen > fDefault) {

            setRLLayout(rl_home_adddevice, (int) (screenH * fDefault), screenH);

            fX = screenH * fDefault / 320;
            fY = (float) screenH / 568;
        } else {
            setRLLayout(rl_home_adddevice, screenW, (int) (screenW / fDefault));

            fX = (float) screenW / 320;
            fY = screenW / fDefault / 568;
        }


        final RelativeLayout rl_topbar, rl_maxicon, rl_newDevice_bar, rl_maxunit, rl_list_allap;
        final TextView txtAddName, txtChooseNetwork;

        rl_topbar=(RelativeLayout) findViewById(R.id.rl_topbar);
        rl_maxicon=(RelativeLayout) findViewById(R.id.rl_maxicon);

        rl_addmain = (RelativeLayout) findViewById(R.id.rl_adddevice_main);

        rl_newDevice_bar = (RelativeLayout) findViewById(R.id.rl_newdevice_bar);
        rl_maxunit= (RelativeLayout) findViewById(R.id.rl_max_unit);
        txtAddName = (TextView) findViewById(R.id.txt_added_name);
        editMAXName = (EditText) findViewById(R.id.edit_max_name);
        img_MAX_unit = (ImageView) findViewById(R.id.imgView_max_unit);
        txtChooseNetwork = (TextView) findViewById(R.id.txt_choose_network);

        rl_list_allap = (RelativeLayout) findViewById(R.id.rl_list_allap);
        listAllAP=(ListView) findViewById(R.id.list_allap);


        // Layout

        setRLPosition(rl_topbar, 0, 0, screenW / fX, 40);


        setRLPosition(rl_maxicon, 130, 15, 50, 15);


        setRLPosition(rl_addmain, 0, 40, screenW / fX, screenH / fY);
        setRLPosition(txtAddName, 20, 20, 150, 50);
        setRLPosition(rl_newDevice_bar, 0, 60, screenW / fX, 60);
        setRLPosition(rl_maxunit, 22, 70, 40, 40);
        setRLPosition(editMAXName, 78, 80, 280, 40);
        setRLPosition(txtChooseNetwork, 20, 140, 250, 50);
        setRLPosition(rl_list_allap, 0, 180, screenW / fX, 300);


        txtAddName.setText("NAME YOUR NEW MAX:");
        txtChooseNetwork.setText("CHOOSE A NETWORK TO CONNECT");

        // Built over listAPName and listAPSecurity, which onProgressUpdate appends to before
        // calling notifyDataSetChanged.
        apViewAdapter = new CustomAPViewAdapter(this, R.layout.item_apunits_layout, listAPName, listAPSecurity);


        listAllAP.setAdapter(apViewAdapter);

        listAllAP.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Saves the index before opening the dialog, because both the OK handler and the
                // later security-type answer read it.
                iPos = position;
                view.getFocusables(position);
                view.setSelected(true);

                showInputDialog(listAPName.get(iPos));

            }
        });


        editMAXName.setHint("Name your new MAX");
        editMAXName.setHintTextColor(Color.parseColor("#B0B0B0"));
        editMAXName.clearFocus();
        editMAXName.setTextSize(18);
        editMAXName.setSingleLine(true);

        // Returns false so normal touch handling still runs after the field is made focusable.
        editMAXName.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Any touch on the main panel hides the keyboard when some view has focus; returning false
        // leaves the event unconsumed.
        rl_addmain.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return false;
            }
        });


        final RelativeLayout rl_top_menu_btn = (RelativeLayout) findViewById(R.id.rl_topbarbtn);
        final ImageButton btnBarMenu = (ImageButton) findViewById(R.id.btnBarMenu);

        btnBarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);

                } else drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
            }
        });


        setRLPosition(rl_top_menu_btn, 10, 10, 22, 20);


        NavigationView mainNav = (NavigationView) findViewById(R.id.nav_view);
        mainNav.setNavigationItemSelectedListener(this);

        NavigationMenuView navMenuView = (NavigationMenuView) mainNav.getChildAt(0);
        navMenuView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));


        // Assigned after the menu button's listener is set, which works because the listener reads
        // it only on click.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final Menu menu = mainNav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            SpannableString mNewTitle = new SpannableString(item.getTitle());
            item.setTitle(mNewTitle);
        }

        Log.d("maxdebug", "Count of menu: " + menu.size());


        // Hidden until onResume confirms the phone joined a MAX network.
        rl_addmain.setVisibility(View.GONE);

    }

    /**
     * Only nav_home leaves this screen and only nav_help opens a web page; the other known items
     * just close the drawer, nav_code does nothing, and unknown ids return false so the item is
     * not shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:


                Intent intent = new Intent(this, ControlMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);

                break;

            case R.id.nav_add:
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                break;
            case R.id.nav_profile:
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);

                break;
            case R.id.nav_contact:
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                break;
            case R.id.nav_notify:

                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                break;
            case R.id.nav_schedule:
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                break;
            case R.id.nav_code:

                break;
            case R.id.nav_help:

                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.smarthome-vendor.example/")));
                drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Places a view at design-unit coordinates; with fX = fY = 3.375, (130, 15, 50, 15) becomes
     * margins of 438 and 50 and a size of 168×50 after truncation to int. The new params replace
     * the view's current ones, so rules set in the layout XML no longer apply.
     */
    private void setRLPosition(RelativeLayout rl, float iX, float iY, float iWidth, float iHeight)
    {
        final float left = iX * fX;
        final float top = iY * fY;
        final float width = iWidth * fX;
        final float height = iHeight * fY;


        RelativeLayout.LayoutParams  layoutParams =
                new RelativeLayout.LayoutParams((int) width, (int) height);
        layoutParams.setMargins((int) left, (int) top, 0, 0);

        rl.setLayoutParams(layoutParams);
    }

    /**
     * Same arithmetic for TextView and EditText targets.
     */
    private void setRLPosition(TextView rl, float iX, float iY, float iWidth, float iHeight)
    {
        final float left = iX * fX;
        final float top = iY * fY;
        final float width = iWidth * fX;
        final float height = iHeight * fY;


        RelativeLayout.LayoutParams  layoutParams =
                new RelativeLayout.LayoutParams((int) width, (int) height);
        layoutParams.setMargins((int) left, (int) top, 0, 0);

        rl.setLayoutParams(layoutParams);
    }

    /**
     * Edits the existing params in place, so other attributes stay; requestLayout applies the new
     * size.
     */
    private void setRLLayout(RelativeLayout rl, int iWidth, int iHeight){
        rl.getLayoutParams().height = iHeight;
        rl.getLayoutParams().width = iWidth;
        rl.requestLayout();
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * After the user has gone to WiFi settings, checks the joined SSID on each resume: a known MAX
     * prefix sets the icon and starts a new ConnectTask, while no SSID or an unknown one hides the
     * panel and offers the settings page again.
     */
    @Override
    public void onResume() {
        super.onResume();


        if(!isFromDrawerPage) {
            String strCurrentSSID = getCurrentSsid(getApplicationContext());

            rl_addmain.setVisibility(View.VISIBLE);

            if (strCurrentSSID != null) {
                // Switch and Safety units share the relay icon.
                if (strCurrentSSID.contains("MAX Switch -") || strCurrentSSID.contains("MAX Safety -")) {
                    img_MAX_unit.setBackgroundResource(R.drawable.img_list_relay);
                } else if (strCurrentSSID.contains("MAX Alert -")) {
                    img_MAX_unit.setBackgroundResource(R.drawable.img_list_alert);
                } else if (strCurrentSSID.contains("MAX M3 -")) {
                    img_MAX_unit.setBackgroundResource(R.drawable.img_list_m3);
                } else {
                    showMessage("Cannot find the MAX unit, please press OK to connect MAX in the WiFi setup page");
                    rl_addmain.setVisibility(View.GONE);
                }


                if (rl_addmain.getVisibility() == View.VISIBLE) {

                    // SSID is quoted: "<hardware> - <mac>"
                    String[] splitString = strCurrentSSID.split(" - ");
                    // For example, "\"MAX Alert - 1234\"" splits into "\"MAX Alert" and "1234\"";
                    // dropping the leading and trailing quote gives hardware "MAX Alert" and MAC
                    // "1234".
                    addedDeviceHardware = splitString[0].substring(1);
                    addedDeviceMac = splitString[1].substring(0, splitString[1].length() - 1);

                    log(addedDeviceHardware);
                    log(addedDeviceMac);

                    // Starts the TCP session with the unit; the string argument is not read by the
                    // task.
                    new ConnectTask().execute("");
                }

            } else {
                showMessage("Please select proper MAX product in the WiFi setup page");
                rl_addmain.setVisibility(View.GONE);
            }
        }

    }



    @Override
    public void onMQTTConnectionError() {

    }

    /**
     * Waits 1 s after connecting before publishing the remove message.
     */
    @Override
    public void onMQTTConnected() {

        Handler mHandler = new Handler();
        mHandler.postDelayed(removingMax, 1000);

    }

    @Override
    public void onMQTTSubscribed() {

    }

    @Override
    public void onMQTTPublishSucceed() {

    }

    @Override
    public void onMQTTPublishFailed() {

    }

    /**
     * Only the first message with a "msg" key is looked at, and the flag is set before the "Done"
     * check, so later messages are ignored whatever the first one held.
     */
    @Override
    public void onMQTTReceivedData(JSONObject jsonData) {

        Log.d("Maxdebug", "added page received:: " + jsonData.toString());


        if(jsonData.has("msg") && !mqttSubscribeOnce)
        {
            mqttSubscribeOnce = true;

                try {
                    if(jsonData.get("msg").toString().contains("Done"))
                    {
                        // Starts the HTTP chain: account info, then addUserData, then
                        // getDeviceInfo, then addMQTTDevice.
                        mHttpManager.getAccountInfo(mobileNum);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Each reply's "metadata" is kept and passed into the next request; if a reply lacks it, the
     * exception is logged and metaJSON keeps its earlier value, which is null before the first
     * success.
     */
    @Override
    public void onHTTPJSONReceived(int cmd, JSONObject json) {


        try
        {
            metaJSON = json.getJSONObject("metadata");
            log("meta from added page: " + metaJSON + "   AND   " + cmd);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }


        switch(cmd)
        {
            case HTTPManager.CMD_GET_ACCOUNT_INFO:

                    mHttpManager.addUserData(mobileNum, metaJSON, addedDeviceMac);
                break;


            case HTTPManager.CMD_GET_DEVICE_INFO:

                String editedName;

                // An empty name field registers the unit as "Default MAX".
                if(editMAXName.getText().toString().length() == 0)
                    editedName = "Default MAX";
                else
                    editedName = editMAXName.getText().toString();

                mHttpManager.addMQTTDevice(addedDeviceMac, metaJSON, editedName, "NL-Relay", getGMT());

                log("HIHI " + metaJSON.toString());

                break;

            case HTTPManager.CMD_ADD_MQTT_DEVICE:

                // Lets returnToHome open the home screen on its next poll.
                isCompletedSetup = true;

                break;

            case HTTPManager.CMD_ADD_USER_DATA:
                mHttpManager.getDeviceInfo(addedDeviceMac);

                break;

        }

    }

    /**
     * Any failed request dismisses the progress dialog and shows an error; no further request is
     * made, while returnToHome keeps polling as long as the screen is open.
     */
    @Override
    public void onHTTPFailed(int cmd) {

        // runOnUiThread runs the dialog work on the main thread, whichever thread reported the
        // failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                new AlertDialog.Builder(AddDeviceActivity.this)
                        .setTitle("Fail to Connect Server")
                        .setMessage("Please check the network connection")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }


    /**
     * Runs the TCPClient off the main thread; each message it receives goes through
     * publishProgress, so onProgressUpdate parses it and answers the unit's prompts on the UI
     * thread.
     */
    public class ConnectTask extends AsyncTask<String, String, TCPClient> {

        /**
         * The client is stored in localMaxTcp so the dialog and progress handlers can send on it;
         * the task returns null, so onPostExecute gets no client.
         */
        @Override
        protected TCPClient doInBackground(String... message) {


            // create the TCP client; each received line goes to onProgressUpdate
            localMaxTcp = new TCPClient(new TCPClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    publishProgress(message);
                }
            });
            localMaxTcp.run();

            return null;
        }

        /**
         * Matches each line by substring in this order, so a line holding several markers is
         * handled by the first matching branch only.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("maxdebug", "response " + values[0]);

            if (values[0].contains("SSID :")) {
                // Drops the first eight characters of the line and keeps the rest as the network
                // name.
                listAPName.add(values[0].substring(8));
            }
            else
            if (values[0].contains("SECURITY:")) {

                String strPrefix="Security Type ";

                // Checks for the digits 0, 1 and 2 in that order anywhere in the line; a line with
                // none of them yields just "Security Type ".
                if(values[0].contains("0"))
                    strPrefix += "Open";
                else
                if(values[0].contains("1"))
                    strPrefix += "WEP";
                else
                if(values[0].contains("2"))
                    strPrefix += "WPA/ WPA2";

                listAPSecurity.add(strPrefix);

                // The list refreshes only after a security line, so each name appears once the
                // security line after it arrives.
                apViewAdapter.notifyDataSetChanged();
            }
            else
            if (values[0].contains("Please select Router's Security Type")) {
                // Answers with the code matching the tapped network's label; a label matching none
                // of the three sends nothing.
                if(listAPSecurity.get(iPos).contains("Open"))
                    localMaxTcp.sendMessage("0");
                else
                if(listAPSecurity.get(iPos).contains("WEP"))
                    localMaxTcp.sendMessage("1");
                else
                if(listAPSecurity.get(iPos).contains("WPA"))
                    localMaxTcp.sendMessage("2");

            }
            else
            if (values[0].contains("Please enter Router's Security Key")) {
                    localMaxTcp.sendMessage(passCode);
            }
            else
            if (values[0].contains("Do you want to set another profile?")) {
                // Declines further profiles, so only one network is configured.
                localMaxTcp.sendMessage("n");
            }
            else
            if (values[0].contains("Setting finish")) {


                // Closes the link to the unit before the progress dialog and timers start.
                localMaxTcp.stopClient();


                progress.setMessage("Please wait, reconnecting WiFi");
                progress.show();

                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(getWindow().getAttributes().token, 0);

                Handler mHandler = new Handler();
                // The two timers run independently: MQTT connects at 20 s and home polling starts
                // at 30 s, then continues until registration completes.
                mHandler.postDelayed(waitForWiFi, 20000);


                Handler mHandlerReturnHome = new Handler();
                mHandlerReturnHome.postDelayed(returnToHome, 30000);

            }


        }



        /**
         * Only logs; the session's work is done in onProgressUpdate.
         */
        @Override
        protected void onPostExecute(TCPClient tcpClient) {
            super.onPostExecute(tcpClient);
            Log.d("maxdebug", "TCP onPostExecute: ");


        }
    }

}
