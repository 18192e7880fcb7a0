/*
 * Builds a home-control screen, loads the user's device list over HTTPS from a REST API, then
 * sends and receives device commands over MQTT. onCreate shows a progress dialog, reads the stored
 * phone number, scales every view to a 320 by 568 design grid and starts GetHttpClass. That task
 * chains itself: the first request reads the phone's own record for device ids and home/away
 * security lists, and each later request turns one device record into an ItemMAX in max_array.
 * When the chain passes the last id, connectMQTTServer runs; ChangeListener then subscribes, asks
 * for device status and folds incoming messages into max_array. Button taps and picker changes
 * edit the selected entry, which the static index iCurrentItem names, and publish JSON commands.
 * Security choices are written back with PutHttpClass, and onPause/onResume clear and reload the
 * list.
 */
package galvabex.com.maxsmarthome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.text.SpannableString;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Progress dialog
    private ProgressDialog progress;

    /**
     * The application context, set in onCreate; passed to PutHttpClass, to the retry task in
     * showMessage and to the ActionListener built in sendRawMQTT.
     */
    private Context context;
    /**
     * These containers are placed by setRLPosition in design units, so their final pixel sizes
     * depend on fX and fY.
     */
    private RelativeLayout rl_home_control,rl_controlmain,rl_topbar,rl_maxicon,rl_list_maxunits;
    private RelativeLayout rl_btn_flag,rl_btn_clock,rl_btn_timer,rl_btn_music,rl_btn_light;
    private RelativeLayout rl_btn_home,rl_btn_away,rl_picker_song;
    private RelativeLayout rl_centre_button,rl_centre_ring,rl_centre_idle;
    // Flags
    private static final int GLOBAL_SELECT = -1;
    /**
     * iGlobalState holds one of these three values; the GLOBAL_SELECT value above is not an arm
     * state but iCurrentItem's marker for no selected unit.
     */
    private static final int GLOBAL_HOME = 100;
    private static final int GLOBAL_AWAY = 101;
    private static final int GLOBAL_NONE = 102;
    /**
     * iModeState says which centre panel is open: MODE_LIGHT for the motion toggle, MODE_MUSIC for
     * the song picker on speaker units or the outlet toggle on relay units, MODE_NONE for the idle
     * ring.
     */
    private static final int MODE_MUSIC = 103;
    private static final int MODE_LIGHT = 104;
    private static final int MODE_NONE = 105;

    // Click Button
    private final int TAG_HOME = 10;
    /**
     * layoutDesign stores these as view tags and btnClickEvent and updateGUI switch on them;
     * TAG_CLOCK and TAG_FLAG reach cases that do nothing.
     */
    private final int TAG_AWAY = 11;
    private final int TAG_LIGHT = 12;
    private final int TAG_MUSIC = 13;
    private final int TAG_CENTRE = 14;
    private final int TAG_FLAG = 15;
    private final int TAG_CLOCK = 16;

    // OnScreen Value
    private static int iGlobalState = GLOBAL_NONE;
    /**
     * These are static, so they are shared by every instance of the activity and keep their values
     * when the activity is recreated within the same process.
     */
    private static int iModeState = MODE_NONE;
    /**
     * Index into max_array of the selected unit, or GLOBAL_SELECT (-1) when no unit is selected;
     * the light and music handlers check it against the list size before use.
     */
    private static int iCurrentItem = GLOBAL_SELECT;

    // Button view
    private ImageButton btnAwayArm,btnHomeArm,btnFlag,btnClock,btnLight,btnMusic,btnCentre;
    /**
     * Label on the centre button; its text and colour mirror the motion mode or the relay state of
     * the selected unit.
     */
    private TextView txtBtnCentre;
    // Left Menu
    private DrawerLayout drawerLayout;


    // MAX List table
    private ArrayList<ItemMAX> max_array = new ArrayList<ItemMAX>();
    /**
     * max_array is the adapter's backing list, so code that changes it calls reloadAllData to
     * redraw the rows.
     */
    private ListView listMaxTable;
    private CustomScrollViewAdapter scrollviewAdapter;

    // Center Ring
    private ImageView ivCentreRing;
    private NumberPicker pickerSong;
    /**
     * Pixels per design unit across and down, set once in layoutDesign before the first
     * setRLPosition call, which reads them.
     */
    private float fX,fY;

    /**
     * Stays null until connectMQTTServer runs; onResume and onPause test it to decide whether
     * there is a connection to reattach or detach.
     */
    private Connection connection = null; // the connection used for publishing and receiving
    /**
     * Registered on the connection when it is created and again in onResume, and removed in
     * onPause.
     */
    private ControlMainActivity.ChangeListener changeListener = new ControlMainActivity.ChangeListener(); // listen for connection changes
    /**
     * A named reference to the activity for use inside the inner listener, where this means the
     * listener.
     */
    private ControlMainActivity clientConnections = this;
    /**
     * Built in connectMQTTServer as the server URI followed by the client id, and passed to each
     * ActionListener and to the callback handler.
     */
    private String clientHandle = null;

    // Http settings

    private FragmentActivity myFragmentContext;
    /**
     * Replaced in onCreate by the stored phone number; it is the last part of the MQTT client id,
     * the MQTT password and the device id in the REST path of the phone record.
     */
    private String sMobileId = "85200000000";
    /**
     * The full phone record from the first GET; PutHttpClass copies its metadata so a PUT keeps
     * the keys it does not change.
     */
    private JSONObject jsonHttpList;
    private ArrayList<String> deviceid_array = new ArrayList<String>();
    /**
     * Position in the GET chain: -1 fetches the phone record, 0 to size-1 fetches that entry of
     * deviceid_array, and a value equal to the size ends the chain. For two ids the chain runs -1,
     * 0, 1, 2.
     */
    private int iHttpState = -1;
    private final int HTTP_STATE_FINISHED = 200;
    private final int HTTP_STATE_ERROR = 201;

    /**
     * JSON arrays of device ids whose home or away motion alarm is on; read from the phone record,
     * rebuilt in SendSelectedHomeAwayMax and sent back by PutHttpClass.
     */
    private JSONArray securityHomeArray,securityAwayArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide Title Bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide Status Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The title and full-screen window features set above have to be requested before the
        // content view is set.
        setContentView(R.layout.activity_control_main);

        // Initialize Preogress Loading

        progress=new ProgressDialog(this);
        progress.setMessage("Loading");
        // onCreate already runs on the UI thread, so runOnUiThread runs this at once rather than
        // queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });

        this.context = getApplicationContext();
        // Load Local Phone Number
        sMobileId = loadLocalPhone();
        // Start Layout Initialize
        this.layoutDesign();

        // Get Http parameters from the server
        CookieManager cookieManager = new CookieManager();
        // Installs a process-wide cookie store, so cookies the server sets on one
        // HttpURLConnection request go out with the next GET and with the PUT.
        CookieHandler.setDefault( cookieManager );

        // Starts the GET chain with iHttpState at -1, unless a previous instance left the
        // static-free field elsewhere; this instance's field starts at -1.
        new GetHttpClass(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fits a 320 by 568 design into the screen with aspect ratio kept, then sets fX and fY so
     * design units map to pixels.
     */
    private void layoutDesign()
    {
        // Design layout in fix ratio
        final WindowManager windowmanager = getWindowManager() ;
        final Display mDisplay = windowmanager.getDefaultDisplay() ;
        Point p = new Point() ;
        mDisplay.getSize(p) ;
        int screenW = p.x;
        int screenH = p.y;
        // The design aspect ratio, 320 divided by 568.
        float fDefault = 0.5633803f;
        float fscreen = (float)screenW /screenH;
        Log.d("Tracer","W: " + screenW + "  H:  " + screenH);
        // Layout mapping and design
        rl_home_control = (RelativeLayout) findViewById(R.id.rl_home_control);
        // A screen wider than the design is filled by height; a narrower one is filled by width.
        // Example: 1080 by 1920 gives 0.5625, below 0.5634, so the box is 1080 by 1917 and fX = fY
        // = 3.375. A 1200 by 1920 screen takes the first branch: the box is 1081 by 1920 and fX =
        // fY = about 3.38.
        if(fscreen > fDefault)
        {
            setRLLayout(rl_home_control,(int) (screenH * fDefault), screenH);
            fX = (float) (screenH * fDefault / 320.0);
            fY = (float) (screenH / 568.0);
        }
        else {
            setRLLayout(rl_home_control, screenW, (int) (screenW / fDefault));
            fX = (float) (screenW / 320.0);
            fY = (float) (screenW / fDefault / 568.0);
        }
        rl_topbar = (RelativeLayout) findViewById(R.id.rl_topbar);
        rl_maxicon = (RelativeLayout) findViewById(R.id.rl_maxicon);
        rl_controlmain = (RelativeLayout) findViewById(R.id.rl_controlmain);

        rl_btn_flag = (RelativeLayout) findViewById(R.id.rl_btn_flag);
        rl_btn_clock = (RelativeLayout) findViewById(R.id.rl_btn_clock);
        rl_btn_timer = (RelativeLayout) findViewById(R.id.rl_btn_timer);
        rl_btn_home = (RelativeLayout) findViewById(R.id.rl_btn_home);
        rl_btn_away = (RelativeLayout) findViewById(R.id.rl_btn_away);
        rl_btn_music = (RelativeLayout) findViewById(R.id.rl_btn_music);
        rl_btn_light = (RelativeLayout) findViewById(R.id.rl_btn_light);
        rl_centre_button = (RelativeLayout) findViewById(R.id.rl_center_button);
        rl_centre_ring = (RelativeLayout) findViewById(R.id.rl_centre_ring);
        rl_centre_idle = (RelativeLayout) findViewById(R.id.rl_center_idle);
        rl_picker_song = (RelativeLayout) findViewById(R.id.rl_picker_song);
        rl_list_maxunits = (RelativeLayout) findViewById(R.id.rl_list_maxunits);
        // Redesign RL View
        setRLPosition(rl_topbar, 0, 0, screenW/fX , 40);
        setRLPosition(rl_maxicon, 130, 15, 50, 15);
        setRLPosition(rl_controlmain, 0, 40, screenW/fX , screenH/fY);
        setRLPosition(rl_btn_flag, 270, 10, 40, 46);
        setRLPosition(rl_btn_clock, 10, 245 , 44,40);
        setRLPosition(rl_btn_timer, 272, 245, 35, 46);
        // The four 120-unit mode buttons form a 2 by 2 grid from (38,32): home and light on top,
        // away and music below; the grid's shared corner is at (158,152).
        setRLPosition(rl_btn_home, 38, 32, 120, 120);
        setRLPosition(rl_btn_away, 38, 152, 120, 120);
        setRLPosition(rl_btn_music, 158, 152, 120, 120);
        setRLPosition(rl_btn_light, 158, 32, 120, 120);
        // The centre button, ring, idle panel and song picker are each centred near (158,152), the
        // corner shared by the four mode buttons; for example 121 + 75/2 = 158.5 and 115 + 75/2 =
        // 152.5.
        setRLPosition(rl_centre_button, 121, 115, 75 , 75 );
        setRLPosition(rl_centre_ring, 81, 75, 155 , 155 );
        setRLPosition(rl_centre_idle, 89, 84, 140 , 140 );
        setRLPosition(rl_picker_song, 89, 106, 140 , 94 );
        setRLPosition(rl_list_maxunits, 0, 300, screenW/fX , 230);

        // Setup Button Listener
        btnAwayArm = (ImageButton) findViewById(R.id.btn_img_away);
        btnHomeArm = (ImageButton) findViewById(R.id.btn_img_home);
        btnMusic = (ImageButton) findViewById(R.id.btn_img_music);
        btnLight = (ImageButton) findViewById(R.id.btn_img_light);
        btnClock = (ImageButton) findViewById(R.id.btn_img_clock);
        btnFlag = (ImageButton) findViewById(R.id.btn_img_flag);
        btnCentre = (ImageButton) findViewById(R.id.btn_img_centre);
        pickerSong = (NumberPicker) findViewById(R.id.picker_song);

        ivCentreRing = (ImageView) findViewById(R.id.img_centre_ring);
        txtBtnCentre = (TextView) findViewById(R.id.txt_centre_button);

        // These tags are boxed Integers; btnClickEvent and updateGUI read them back to tell the
        // buttons apart, since all share one listener.
        btnAwayArm.setTag(TAG_AWAY);
        btnHomeArm.setTag(TAG_HOME);
        btnMusic.setTag(TAG_MUSIC);
        btnLight.setTag(TAG_LIGHT);
        btnClock.setTag(TAG_CLOCK);
        btnFlag.setTag(TAG_FLAG);
        btnCentre.setTag(TAG_CENTRE);

        btnAwayArm.setOnClickListener(btnClickEvent);
        btnHomeArm.setOnClickListener(btnClickEvent);
        btnMusic.setOnClickListener(btnClickEvent);
        btnLight.setOnClickListener(btnClickEvent);
        btnClock.setOnClickListener(btnClickEvent);
        btnFlag.setOnClickListener(btnClickEvent);
        btnCentre.setOnClickListener(btnClickEvent);

        // Device list
        listMaxTable = (ListView) findViewById(R.id.list_maxunits);
        // The adapter holds the same max_array list, so entries added by the GET chain appear
        // after notifyDataSetChanged.
        scrollviewAdapter = new CustomScrollViewAdapter(this, R.layout.item_maxunits_layout, max_array);
        listMaxTable.setAdapter(scrollviewAdapter);
        // Row taps only log the position; selection and mode changes reach this activity through
        // the public Send methods.
        listMaxTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Tracer", "Get Song: " + position);
            }
        });
        // Hides the centre panels and greys or sets the light and music icons; max_array is still
        // empty here, while iCurrentItem may keep a value from an earlier instance.
        resetGUI();
        // Indices 0 to 5 match the six names below; setDisplayedValues needs an array at least as
        // long as the value range, so these two must change together.
        pickerSong.setMaxValue(5);
        pickerSong.setMinValue(0);
        pickerSong.setValue(0);
        pickerSong.setDisplayedValues(new String[]{"Flute", "Ocean", "Creek", "Lullaby", "Spa", "Thunder" });
        // Stops the picker's inner text field from taking focus, so tapping it scrolls the wheel
        // instead of opening the keyboard.
        pickerSong.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerSong.setWrapSelectorWheel(false);
        // Colour 0 is fully transparent, which hides the selection divider lines.
        setDividerColor(pickerSong,0);
        setNumberPickerTextColor(pickerSong, Color.WHITE);
        // Add a change listener
        pickerSong.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker view, int oldValue,int newValue) {
                // Publishes only when the wheel lands on a number different from the stored one.
                // Example: turning to index 2 on unit d1 sends {"id":"d1","msg":"Music 2 200"} on
                // the event topic.
                ItemMAX currentMax = max_array.get(iCurrentItem);
                if (newValue != currentMax.currentMusicNumber)
                {
                    String current_id = currentMax.sDeviceId;
                    // The stored entry is updated before publishing, so later code sees music on
                    // and the new number.
                    currentMax.currentMusicStatus = 1;
                    currentMax.currentMusicNumber = newValue;
                    max_array.set(iCurrentItem,currentMax);
                    String str_music = "Music " + currentMax.currentMusicNumber + " 200";
                    sendMQTTMsg(current_id,str_music, "iot-2/evt/msg/fmt/json");
                }

            }

        });

        // Left menu Layout mapping and design
        RelativeLayout rl_top_menu_btn = (RelativeLayout) findViewById(R.id.rl_topbarbtn);

        // Menu Button
        ImageButton btnBarMenu = (ImageButton) findViewById(R.id.btnBarMenu);
        // The drawer is assigned later in this method; the button can only be tapped after
        // layoutDesign returns, by which time it is set.
        btnBarMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
        // The menu button container is placed 10 units from the top left corner.
        setRLPosition(rl_top_menu_btn, 10, 10, 22, 20);

        NavigationView mainNav = (NavigationView)findViewById(R.id.nav_view);
        mainNav.setNavigationItemSelectedListener(this);
        // The first child of NavigationView is its menu list, which gets a vertical divider
        // between entries.
        NavigationMenuView navMenuView = (NavigationMenuView) mainNav.getChildAt(0);
        navMenuView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final Menu m = mainNav.getMenu();
        // Each menu title is wrapped in a SpannableString with no spans added, so the visible text
        // stays the same.
        for (int i=0;i<m.size();i++) {
            MenuItem item = m.getItem(i);
            SpannableString mNewTitle = new SpannableString(item.getTitle());
            item.setTitle(mNewTitle);
        }
        Log.d("tracer", "Count of menu: " + m.size());

    }

    /**
     * Returns true for the listed ids so the item counts as handled; any other id returns false.
     * Most entries just close the drawer; nav_code leaves it open.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.nav_home:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_add:

                // Opens the add-device screen with no transition animation, then closes the drawer
                // behind it.
                Intent intent = new Intent(this, AddDeviceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_profile:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_contact:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_notify:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_schedule:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_code:

                break;
            case R.id.nav_help:
                // Sends a VIEW intent for a web page, which the system hands to a browser app.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example/")));
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            default:
                return false;
        }

        return true;
    }

    // GUI setup
    public void resetGUI()
    {
        // The idle panel ends up visible; the centre button and the song picker are hidden.
        rl_centre_button.setVisibility(View.GONE);
        rl_centre_idle.setVisibility(View.GONE);
        rl_picker_song.setVisibility(View.GONE);
        rl_centre_idle.setVisibility(View.VISIBLE);
        rl_centre_ring.setBackgroundResource(R.drawable.img_centre);
        ivCentreRing.setBackgroundResource(R.drawable.img_centre);
        // Drops the highlighted state from every row, so no row stays marked as selected after the
        // reset.
        for (int ii=0;ii<max_array.size();ii++)
        {
            ItemMAX itemMax = max_array.get(ii);
            if(itemMax.iStatus == ItemMAX.DEVICE_SELECTED_CONNECTED)
            {
                itemMax.iStatus = ItemMAX.DEVICE_CONNECTED;
                max_array.set(ii,itemMax);
            }
        }
        // With no unit selected the light and music buttons show their disabled images.
        if (iCurrentItem == GLOBAL_SELECT)
        {
            btnLight.setBackgroundResource(R.drawable.img_light_no);
            btnMusic.setBackgroundResource(R.drawable.img_music_no);
        }
        else {
            // The music icon follows the unit type: relay image for relay units, music image for
            // V3 and speaker units, disabled otherwise. The light icon is enabled even when the
            // index is past the list end.
            if(max_array.size()>iCurrentItem) {
                ItemMAX tempMax = max_array.get(iCurrentItem);
                if( tempMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY )
                {
                    btnMusic.setBackgroundResource(R.drawable.img_realy);
                }
                else if( tempMax.iDeviceType == ItemMAX.DEVICE_MAX_V3|| tempMax.iDeviceType == ItemMAX.DEVICE_MAX_SPEAKER )
                {
                    btnMusic.setBackgroundResource(R.drawable.img_music);
                }
                else {
                    btnMusic.setBackgroundResource(R.drawable.img_music_no);
                }
            }

            btnLight.setBackgroundResource(R.drawable.img_light);

        }
        // Puts the picker back to the first song and closes any open mode panel.
        pickerSong.setValue(0);
        iModeState = MODE_NONE;
    }
    public void SendMuteMax(int posMax,ItemMAX item)
    {
        // Selects the unit at posMax without calling resetGUI, so the screen's panels are left as
        // they are.
        iCurrentItem = posMax;
        ItemMAX currentMax = max_array.get(iCurrentItem);
        String current_id = currentMax.sDeviceId;
        // Relay units get their current outlet value resent, for example "Relay 1 00 9"; V3 and
        // speaker units get number and volume, so number 2 at volume 5 gives "Music 2 500". Other
        // unit types send nothing.
        if( currentMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY )
        {
            String str_relay = "Relay "+ currentMax.currentRelay +" 00 9";
            sendMQTTMsg(current_id, str_relay, "iot-2/evt/msg/fmt/json");
        }
        else if( currentMax.iDeviceType == ItemMAX.DEVICE_MAX_V3 || currentMax.iDeviceType == ItemMAX.DEVICE_MAX_SPEAKER )
        {
            String str_music = "Music "+ currentMax.currentMusicNumber +" "+ currentMax.currentMusicVolume +"00";
            sendMQTTMsg(current_id, str_music, "iot-2/evt/msg/fmt/json");

        }
        max_array.set(iCurrentItem,currentMax);
    }
    public void SendSelectedMax(int posMax,ItemMAX item) {
        // Saved first because resetGUI turns DEVICE_SELECTED_CONNECTED back into DEVICE_CONNECTED
        // for every row.
        int currentItemStatus = item.iStatus;
        // Tapping the selected row again clears the selection; tapping another row selects it.
        // Example: with row 2 selected, tapping row 2 sets -1 and its highlight is lost in
        // resetGUI; tapping row 3 selects 3 and its saved status is restored below.
        if (iCurrentItem == posMax) {
            iCurrentItem = GLOBAL_SELECT;
        } else {
            iCurrentItem = posMax;
        }
        resetGUI();
        if (iCurrentItem == posMax)
        {
            item.iStatus = currentItemStatus;
            max_array.set(posMax, item);
        }
        reloadAllData();
    }
    public void SendSelectedHomeAwayMax(int position,ItemMAX item)
    {
        // Stores the edited item first so the scan below sees its new home/away flags.
        max_array.set(position,item);
        // Both arrays are rebuilt from scratch on each call, so a unit whose flag was turned off
        // drops out of the list sent to the server.
        securityAwayArray = new JSONArray(new ArrayList());
        securityHomeArray = new JSONArray(new ArrayList());
        int iAway = 0;
        int iHome = 0;
        for(int ii=0;ii<max_array.size();ii++)
        {
            ItemMAX tempItem = max_array.get(ii);
            if(tempItem.currentAwayMode == ItemMAX.MOTION_AWAY_ON)
            {
                try {
                    // The separate counters keep positions consecutive, so put(index, value)
                    // appends; a gap would make the JSON array pad with nulls.
                    securityAwayArray.put(iAway,tempItem.sDeviceId);
                    iAway++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(tempItem.currentHomeMode == ItemMAX.MOTION_HOME_ON)
            {
                try {
                    securityHomeArray.put(iHome,tempItem.sDeviceId);
                    iHome++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The PUT runs in the background; the list is redrawn at once without waiting for its
        // result.
        new PutHttpClass(context).execute();
        reloadAllData();
    }

    /**
     * Converts design units to pixels and places the view by its top and left margins. Example:
     * (38, 32, 120, 120) with fX = fY = 3.375 gives margins 128 and 108 px and a 405 by 405 px
     * box.
     */
    private void setRLPosition(RelativeLayout rl,float iX,float iY,float iWidth,float iHeight)
    {
        iX = iX*fX;
        iY = iY*fY;
        iWidth = iWidth*fX;
        iHeight = iHeight*fY;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams ( (int)iWidth ,  (int) iHeight );
        layoutParams.setMargins( (int) iX ,  (int) iY , 0 ,  0 );
        rl.setLayoutParams(layoutParams);
    }
    private void setRLLayout(RelativeLayout rl,int iWidth,int iHeight)
    {
        // Edits the view's existing layout params in place, so the view must already have params
        // from inflation; requestLayout then applies the new size.
        rl.getLayoutParams().height = iHeight;
        rl.getLayoutParams().width = iWidth;
        rl.requestLayout();
    }
    private void setDividerColor(NumberPicker picker, int color) {

        // Searches NumberPicker's own declared fields for the private divider drawable by name; if
        // none matches, nothing changes.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first field with the matching name.
                break;
            }
        }
    }
    /**
     * Sets both the wheel's private paint, which draws the scrolling values, and the inner
     * EditText, which shows the current value. Returns true once both are set and false if there
     * is no EditText child or reflection fails, since the exceptions are swallowed and the loop
     * goes on.
     */
    private boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);

            if(child instanceof EditText){
                try{
                    java.lang.reflect.Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // Redraws so the wheel paints with the new colour at once.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(IllegalAccessException e){
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }

    // Button Behavior Event Listner
    private View.OnClickListener btnClickEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            // The tag was stored as an Integer in layoutDesign; the cast unboxes it to pick the
            // case.
            switch ( (int) v.getTag() )
            {
                // Home toggles: tapping it while home-armed disarms, otherwise it arms home, also
                // when away was armed, without a separate disarm first.
                case TAG_HOME:
                    if(iGlobalState == GLOBAL_HOME)
                    {
                        iGlobalState = GLOBAL_NONE;
                        // An empty device id makes sendMQTTMsg build a message with no id, sent on
                        // the group topic for all units.
                        sendMQTTMsg("","Security Disarm", "iot-2/evt/group/fmt/json");
                        scrollviewAdapter.setMode(ItemMAX.MODE_NONE);
                    }
                    else
                    {
                        iGlobalState = GLOBAL_HOME;
                        sendMQTTMsg("","Security Arm", "iot-2/evt/group/fmt/json");
                        scrollviewAdapter.setMode(ItemMAX.MODE_HOME);
                    }
                    // updateGUI sets both arm buttons, so the away button loses its highlight when
                    // home is armed.
                    updateGUI(v,iGlobalState);
                    break;
                case TAG_AWAY:
                    if(iGlobalState == GLOBAL_AWAY)
                    {
                        iGlobalState = GLOBAL_NONE;
                        sendMQTTMsg("","Security Disarm", "iot-2/evt/group/fmt/json");
                        scrollviewAdapter.setMode(ItemMAX.MODE_NONE);
                    }
                    else
                    {
                        iGlobalState = GLOBAL_AWAY;
                        sendMQTTMsg("", "Security Away", "iot-2/evt/group/fmt/json");
                        scrollviewAdapter.setMode(ItemMAX.MODE_AWAY);
                    }
                    updateGUI(v, iGlobalState);
                    break;
                case TAG_LIGHT:
                    // Light mode needs a selected unit that is still in the list; otherwise the
                    // tap is ignored.
                    if(iCurrentItem != GLOBAL_SELECT&& max_array.size()>iCurrentItem) {

                        ItemMAX currentLightMax = max_array.get(iCurrentItem);
                        if (iModeState == MODE_LIGHT) {
                            iModeState = MODE_NONE;
                            btnLight.setBackgroundResource(R.drawable.img_light);
                            ivCentreRing.setBackgroundResource(R.drawable.img_centre);
                            rl_centre_button.setVisibility(View.GONE);
                            rl_centre_idle.setVisibility(View.VISIBLE);
                        }
                        else {
                            iModeState = MODE_LIGHT;
                            btnLight.setBackgroundResource(R.drawable.img_light_selected);
                            ivCentreRing.setBackgroundResource(R.drawable.img_centre_color);
                            rl_centre_button.setVisibility(View.VISIBLE);
                            rl_centre_idle.setVisibility(View.GONE);
                            // The centre button label shows the selected unit's stored motion mode
                            // when the panel opens; TAG_CENTRE toggles it.
                            if (currentLightMax.currentMode == ItemMAX.LIGHTMODE_MOTION) {
                                txtBtnCentre.setText("Motion Activated On");
                                txtBtnCentre.setTextColor(Color.GRAY);
                                btnCentre.setBackgroundResource(R.drawable.img_centre_button_on);
                            } else {
                                txtBtnCentre.setText("Motion Activated Off");
                                txtBtnCentre.setTextColor(Color.WHITE);
                                btnCentre.setBackgroundResource(R.drawable.img_centre_button_off);

                            }

                        }
                        // Light and music panels share the centre, so opening or closing light
                        // mode hides the picker and puts the music icon back to its unselected
                        // image for the unit type.
                        rl_picker_song.setVisibility(View.GONE);
                        btnMusic.setBackgroundResource(currentLightMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY ? R.drawable.img_realy
                                : currentLightMax.iDeviceType == ItemMAX.DEVICE_MAX_V3 || currentLightMax.iDeviceType == ItemMAX.DEVICE_MAX_SPEAKER ? R.drawable.img_music : R.drawable.img_music_no);
                    }
                    break;
                case TAG_MUSIC:
                    if(iCurrentItem != GLOBAL_SELECT&& max_array.size()>iCurrentItem)
                    {
                        ItemMAX currentMusicMax = max_array.get(iCurrentItem);
                        // V3 and speaker units use the song picker, which opens on the unit's
                        // stored song number.
                        if ( currentMusicMax.iDeviceType == ItemMAX.DEVICE_MAX_SPEAKER || currentMusicMax.iDeviceType == ItemMAX.DEVICE_MAX_V3 )
                        {
                            if( iModeState == MODE_MUSIC )
                            {
                                iModeState = MODE_NONE;
                                btnMusic.setBackgroundResource(R.drawable.img_music);
                                rl_picker_song.setVisibility(View.GONE);
                                rl_centre_idle.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                iModeState = MODE_MUSIC;
                                btnMusic.setBackgroundResource(R.drawable.img_music_selected);
                                rl_picker_song.setVisibility(View.VISIBLE);
                                rl_centre_idle.setVisibility(View.GONE);
                                pickerSong.setValue(currentMusicMax.currentMusicNumber);
                            }
                            rl_centre_button.setVisibility(View.GONE);
                        }
                        else if ( currentMusicMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY )
                        {
                            if( iModeState == MODE_MUSIC )
                            {
                                iModeState = MODE_NONE;
                                btnMusic.setBackgroundResource(R.drawable.img_realy);
                                rl_centre_button.setVisibility(View.GONE);
                                rl_centre_idle.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                iModeState = MODE_MUSIC;
                                btnMusic.setBackgroundResource(R.drawable.img_realy_selected);
                                rl_centre_button.setVisibility(View.VISIBLE);
                                rl_centre_idle.setVisibility(View.GONE);

                                if( currentMusicMax.currentRelay == 1 )
                                {
                                    txtBtnCentre.setText("Outlet On");
                                    txtBtnCentre.setTextColor(Color.GRAY);
                                    btnCentre.setBackgroundResource( R.drawable.img_centre_button_on );
                                }
                                else
                                {
                                    txtBtnCentre.setText("Outlet Off");
                                    txtBtnCentre.setTextColor(Color.WHITE);
                                    btnCentre.setBackgroundResource( R.drawable.img_centre_button_off);
                                }
                            }
                        }
                        else {
                            btnMusic.setBackgroundResource(R.drawable.img_music_no);
                        }
                        // Music and light panels are exclusive, so the colour ring and the
                        // selected light icon are reset.
                        ivCentreRing.setBackgroundResource(R.drawable.img_centre);
                        btnLight.setBackgroundResource(R.drawable.img_light);
                    }
                    break;
                case TAG_CENTRE:
                    // send center button event
                    ItemMAX currentMax = max_array.get(iCurrentItem);
                    // In music mode only relay units react, by flipping the outlet; any other mode
                    // toggles the motion setting. Example: relay at 0 becomes 1 and sends "Relay 1
                    // 00 9".
                    if( iModeState == MODE_MUSIC)
                    {
                        if ( currentMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY )
                        {
                            if( currentMax.currentRelay == 0 )
                            {
                                txtBtnCentre.setText("Outlet On");
                                txtBtnCentre.setTextColor(Color.GRAY);
                                btnCentre.setBackgroundResource( R.drawable.img_centre_button_on );
                                currentMax.currentRelay = 1;
                            }
                            else
                            {
                                txtBtnCentre.setText("Outlet Off");
                                txtBtnCentre.setTextColor(Color.WHITE);
                                btnCentre.setBackgroundResource( R.drawable.img_centre_button_off );
                                currentMax.currentRelay = 0;
                            }
                            max_array.set(iCurrentItem,currentMax);
                            String current_id = currentMax.sDeviceId;
                            String str_relay = "Relay "+ currentMax.currentRelay +" 00 9";
                            sendMQTTMsg(current_id, str_relay, "iot-2/evt/msg/fmt/json");
                        }
                    }
                    else {
                        // Motion mode flips between LIGHTMODE_MOTION and 0, and the new value is
                        // sent as "Set <mode>".
                        if( currentMax.currentMode == ItemMAX.LIGHTMODE_MOTION)
                        {
                            txtBtnCentre.setText("Motion Activated Off");
                            txtBtnCentre.setTextColor(Color.WHITE);
                            btnCentre.setBackgroundResource(R.drawable.img_centre_button_off);
                            currentMax.currentMode = 0;
                        }
                        else
                        {
                            txtBtnCentre.setText("Motion Activated On");
                            txtBtnCentre.setTextColor(Color.GRAY);
                            btnCentre.setBackgroundResource(R.drawable.img_centre_button_on);
                            currentMax.currentMode = ItemMAX.LIGHTMODE_MOTION;
                        }
                        max_array.set(iCurrentItem,currentMax);
                        String current_id = currentMax.sDeviceId;
                        String str_mode = "Set "+ currentMax.currentMode;
                        sendMQTTMsg(current_id, str_mode, "iot-2/evt/msg/fmt/json");
                    }
                    break;
                case TAG_CLOCK:
                    break;
                case TAG_FLAG:
                    break;
                default:
                    break;
            }

        }

    };

    private void updateGUI(final View btnView,final int state)
    {
        // Callers are on the UI thread, so the runnable runs at once; the tapped button's tag
        // picks which arm image is highlighted and the other is always shown unselected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch ((Integer) btnView.getTag()) {
                    case TAG_HOME:
                        if (state == GLOBAL_HOME) {
                            btnHomeArm.setBackgroundResource(R.drawable.img_armed_home_selected);
                            btnAwayArm.setBackgroundResource(R.drawable.img_armed_away);
                        } else {
                            btnHomeArm.setBackgroundResource(R.drawable.img_armed_home);
                            btnAwayArm.setBackgroundResource(R.drawable.img_armed_away);
                        }
                        break;
                    case TAG_AWAY:
                        if (state == GLOBAL_AWAY) {
                            btnAwayArm.setBackgroundResource(R.drawable.img_armed_away_selected);
                            btnHomeArm.setBackgroundResource(R.drawable.img_armed_home);
                        } else {
                            btnAwayArm.setBackgroundResource(R.drawable.img_armed_away);
                            btnHomeArm.setBackgroundResource(R.drawable.img_armed_home);
                        }

                        break;
                    default:
                        break;
                }
            }
        });

    }
    private String loadLocalPhone()
    {
        // Reads the private SAVE_LOCAL preferences; when no PHONE entry exists, the given default
        // string is returned.
        SharedPreferences settings = getSharedPreferences("SAVE_LOCAL",MODE_PRIVATE);
        return settings.getString("PHONE", "NULL");
    }

    private void reloadAllData()
    {
        // Tells the adapter the data changed and forces visible rows to rebind from max_array.
        scrollviewAdapter.notifyDataSetChanged();
        listMaxTable.invalidateViews();
    }

    // MQTT connection
    private class ChangeListener implements PropertyChangeListener {
        /**
         * Reacts to two properties of the connection: status changes, which drive subscribe and
         * the first status request, and history, which carries each incoming message.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("connectionStatus")) {
                // update the menus and running connections list
                Log.d("Tracer", "changed...." + event.getNewValue());
                reloadAllData();
                // On connect, subscribes with QoS 0 to the command topic, where unit replies
                // arrive.
                if (event.getNewValue().equals(Connection.ConnectionStatus.CONNECTED)) {
                    // If just connected, then subscribe to the topic
                    String topic = "iot-2/cmd/msg/fmt/json";
                    int qos = 0;
                    try {
                        String[] topics = new String[1];
                        topics[0] = topic;

                        connection.getClient().subscribe(topic, qos, null,
                                new ActionListener(clientConnections, ActionListener.Action.SUBSCRIBE, clientHandle, topics));
                    } catch (MqttSecurityException e) {
                        Log.e(this.getClass().getCanonicalName(), "Failed to subscribe to" + topic + " the client with the handle " + clientHandle, e);
                    } catch (MqttException e) {
                        Log.e(this.getClass().getCanonicalName(), "Failed to subscribe to" + topic + " the client with the handle " + clientHandle, e);
                    }

                }
                else if(event.getNewValue().equals(Connection.ConnectionStatus.SUBCRIBE))
                {
                    // Send get devices
                    String topic = "iot-2/evt/group/fmt/json";

                    String message = "{\"msg\":\"Get Status\"}";
                    int qos = 0;
                    Boolean retained = false;
                    String[] args = new String[2];
                    args[0] = message;
                    // The second argument has the form topic;qos:0;retained:false and is passed to
                    // the ActionListener with the message.
                    args[1] = topic+";qos:"+qos+";retained:"+retained;
                    try {
                        connection.getClient().publish(topic, message.getBytes(), qos, retained.booleanValue(), null, new ActionListener(clientConnections, ActionListener.Action.PUBLISH, clientHandle, args));
                    } catch (MqttSecurityException e) {
                        Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle " + clientHandle, e);
                    } catch (MqttException e) {
                        Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle " + clientHandle, e);
                    }

                }
                clientConnections.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            } else if (event.getPropertyName().equals("history")) {
                // Each incoming message must be a JSON object with an id field; a missing id or
                // unparseable text throws JSONException, skipping the update and the redraw.
                Log.d("Tracer","data updated received:: " + connection.updatedMessage() );
                try {
                    JSONObject jsonReceived = new JSONObject( connection.updatedMessage().toString() );
                    String receivedId = jsonReceived.getString("id");
                    if(max_array.size()>0)
                    {
                        // Every entry whose device id matches is updated, so duplicate ids in the
                        // list all receive the same message.
                        for (int ii=0;ii<max_array.size();ii++)
                        {
                            ItemMAX tempMax = max_array.get(ii);
                            if(tempMax.sDeviceId.equals(receivedId))
                            {
                                max_array.set(ii,updateItemMax(tempMax,jsonReceived));
                            }
                        }
                    }
                    reloadAllData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void connectMQTTServer() {
        // Sets up a TLS MQTT client, registers it and the change listener, and starts an
        // asynchronous connect.
        MqttConnectOptions conOpt = new MqttConnectOptions();

        String server = "YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com";
        // d:<org id>:Mobile:<phone number>
        String clientId = "d:YOUR_ORG_ID:Mobile:"+sMobileId;
    
        int port = 8883;
        // With cleanSession false the broker keeps this client's session, including subscriptions,
        // between connections.
        boolean cleanSession = false;
        boolean ssl = true;
    
        String uri = "ssl://" + server + ":" + port;
        
       // The Connections singleton creates and keeps the Android MQTT client for this URI and id.
       MqttAndroidClient client = Connections.getInstance(this).createClient(this, uri, clientId);

        // create a client handle
        clientHandle = uri + clientId;
    
     //Define Username and Password
    String username = "use-token-auth";
    // Token authentication uses a fixed user name with the phone number as the password.
    final String password = sMobileId;
    
        // Paho reads the connection timeout and the keep-alive interval in seconds.
        final int timeout = 1000;
        final int keepalive = 10;
    
        // The listener is registered before connecting so the first status change is not missed.
        connection = new Connection(clientHandle, clientId, server, port, this, client, ssl);
        connection.registerChangeListener(changeListener);
    
        String[] actionArgs = new String[1];
        actionArgs[0] = clientId;
    
        conOpt.setCleanSession(cleanSession);
        conOpt.setConnectionTimeout(timeout);
        conOpt.setKeepAliveInterval(keepalive);
        conOpt.setUserName(username);
        conOpt.setPassword(password.toCharArray());
    
        client.setCallback(new MqttCallbackHandler(this, clientHandle));
        client.setTraceCallback(new MqttTraceCallback());
        
        connection.addConnectionOptions(conOpt);
        Connections.getInstance(this).addConnection(connection);
        // connect client
        try {
            // connect returns at once; the result arrives through the ActionListener, and only
            // errors raised before the attempt starts land in the catch.
            client.connect(conOpt, null, new ActionListener(this, ActionListener.Action.CONNECT, clientHandle, null));

        } catch (MqttException e) {
            Log.e(this.getClass().getCanonicalName(), "MqttException Occured", e);
        }

    }
    private void sendMQTTMsg(String sDeviceId,String sCmd,String sTopic)
    {
        String str_data;
        // With an id the command is sent to one unit, for example {"id":"d1","msg":"Set 1"}; with
        // an empty id the message has only msg, as the group commands use.
        if(sDeviceId.length()>0) {
            str_data = "{\"id\":\"" + sDeviceId + "\",\"msg\":\"" + sCmd + "\"}";
        }
        else {
            str_data = "{\"msg\":\"" + sCmd + "\"}";
        }
        Log.d("tracer",str_data);
        sendRawMQTT(str_data,sTopic);
    }
    private void sendRawMQTT(String sMsg,String sTopic)
    {
        // QoS 0 and not retained: the message is sent at most once and the broker keeps no copy
        // for later subscribers. Publish exceptions are swallowed, so a failed send leaves no
        // trace.
        int qos = 0;
        Boolean retained = false;
        String[] args = new String[2];
        args[0] = sMsg;
        args[1] = sTopic+";qos:"+qos+";retained:"+retained;
        try {
            connection.getClient().publish(sTopic, sMsg.getBytes(), qos, retained.booleanValue(), null, new ActionListener(context, ActionListener.Action.PUBLISH, clientHandle, args));
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }
    }
    private void sendRawMQTT(byte[] sMsg,String sTopic)
    {
        // Same publish as the String version but takes raw bytes; the log argument is the array's
        // default text form, not its content.
        int qos = 0;
        Boolean retained = false;
        String[] args = new String[2];
        args[0] = sMsg.toString();
        args[1] = sTopic+";qos:"+qos+";retained:"+retained;
        try {
            connection.getClient().publish(sTopic, sMsg, qos, retained.booleanValue(), null, new ActionListener(context, ActionListener.Action.PUBLISH, clientHandle, args));
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }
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
     * Copies fields present in a status message onto the item and returns it; isNull is true for
     * both absent keys and JSON nulls, so missing keys leave fields as they are. If a field has
     * the wrong type, JSONException stops parsing, but fields set before it stay changed.
     */
    private ItemMAX updateItemMax(ItemMAX tempMax, JSONObject matchedItem)
    {
        // only the selected unit's state is shown on the picker and the centre button
        boolean selected = max_array.indexOf(tempMax) == iCurrentItem;
        try {
            if (!matchedItem.isNull("Set")) {
                tempMax.currentMode = matchedItem.getInt("Set");
            }

            // Stat is checked before Connection, so a message with Stat Normal and Connection
            // Disconnect marks the unit connected.
            if (!matchedItem.isNull("Stat")) {
                if (matchedItem.getString("Stat").equals("Normal")) {
                    tempMax.iStatus = ItemMAX.DEVICE_CONNECTED;
                } else {
                    tempMax.iStatus = ItemMAX.DEVICE_NOT_CONNECTED;
                }
            }
            else if (!matchedItem.isNull("Connection")) {
                if (matchedItem.getString("Connection").equals("Disconnect")) {
                    tempMax.iStatus = ItemMAX.DEVICE_NOT_CONNECTED;
                } else {
                    tempMax.iStatus = ItemMAX.DEVICE_CONNECTED;
                }
            }

            // Music fields are read only for V3 and speaker units, and relay fields only for relay
            // units.
            if( tempMax.iDeviceType == ItemMAX.DEVICE_MAX_SPEAKER || tempMax.iDeviceType == ItemMAX.DEVICE_MAX_V3 ) {
                if( !matchedItem.isNull("Music") )
                {
                    if (matchedItem.getString("Music").equals("OFF"))
                    {
                        tempMax.currentMusicStatus = 0;
                    }
                    else
                    {
                        tempMax.currentMusicStatus = 1;
                    }
                }
                if (!matchedItem.isNull("Music_No")) {
                    tempMax.currentMusicNumber = matchedItem.getInt("Music_No");
                    // Only the selected unit moves the shared picker, so a status from another
                    // unit cannot change the visible song.
                    if (selected) pickerSong.setValue(tempMax.currentMusicNumber);
                }
            }
            else if( tempMax.iDeviceType == ItemMAX.DEVICE_MAX_RELAY )
            {

                if (!matchedItem.isNull("Relay")) {
                    // Any relay value other than OFF counts as on.
                    if (matchedItem.getString("Relay").equals("OFF"))
                    {
                        tempMax.currentRelay = 0;
                        if (selected) {
                            txtBtnCentre.setText("Outlet Off");
                            txtBtnCentre.setTextColor(Color.WHITE);
                            btnCentre.setBackgroundResource( R.drawable.img_centre_button_off );
                        }
                    }
                    else
                    {
                        tempMax.currentRelay = 1;
                        if (selected) {
                            txtBtnCentre.setText("Outlet On");
                            txtBtnCentre.setTextColor(Color.GRAY);
                            btnCentre.setBackgroundResource( R.drawable.img_centre_button_on );
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempMax;
    }

    // Http Connect
    private class GetHttpClass extends AsyncTask<Integer, Void, Integer> {

        /**
         * Handed on to the next task in the chain and unused otherwise.
         */
        private final Context context;

        public GetHttpClass(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... iCommand) {

            // Each run makes one GET, posts the parsing to the UI thread and returns 0, or returns
            // ERROR or FINISHED. The posted runnable starts the next task, so requests run one
            // after another.
            URL url = null;
            try {
                if( iHttpState == -1 || iHttpState < deviceid_array.size() ) {
                    if (iHttpState == -1)
                    {
                        // At -1 the phone's own record is read; otherwise the device record for
                        // the current index.
                        url = new URL("https://YOUR_ORG_ID.internetofthings.ibmcloud.com/api/v0002/device/types/Mobile/devices/" + sMobileId);
                    }
                    else
                    {
                        url = new URL("https://YOUR_ORG_ID.internetofthings.ibmcloud.com/api/v0002/device/types/MqttDevice/devices/" + deviceid_array.get(iHttpState));
                    }
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setUseCaches(false);
                    con.setRequestProperty("User-Agent", "MyAgent");
                    // Connect and read each time out after 30 seconds, ending as an IOException
                    // and an error result.
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);

                    // Basic authentication: key and token joined by a colon and Base64-encoded;
                    // NO_WRAP keeps the encoded value on one line, as a header needs.
                    String baseAuthStr = "YOUR_API_KEY" + ":" + "YOUR_AUTH_TOKEN";
                    byte[] authEncBytes = Base64.encode(baseAuthStr.getBytes(), Base64.NO_WRAP);
                    String authStringEnc = new String(authEncBytes);
                    con.addRequestProperty("Authorization", "Basic " + authStringEnc);

                    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    int responseCode = con.getResponseCode();
                    System.out.println("Response Code : " + responseCode);

                    StringBuilder output = new StringBuilder("Request URL " + url);

                    // Any status other than 200 ends the chain with an error dialog.
                    if (responseCode == HttpURLConnection.HTTP_OK) { //success
                        output.append(System.getProperty("line.separator") + "Response Code " + responseCode);
                        output.append(System.getProperty("line.separator") + "Type " + "GET");
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                        StringBuilder responseOutput = new StringBuilder();
                        System.out.println("output =============== " + br);
                        String line = "";
                        while ((line = br.readLine()) != null) {
                            responseOutput.append(line);
                        }
                        br.close();
                        // Parsing runs on the UI thread because max_array backs the list adapter.
                        // Meanwhile doInBackground returns 0, so onPostExecute only dismisses the
                        // dialog for this step.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getString returns the metadata value as text whether the
                                    // server stored an object or a string, and it is parsed again
                                    // into an object.
                                    if(iHttpState == -1) {
                                        jsonHttpList = new JSONObject(responseOutput.toString());
                                        Log.d("tracer", "json Log from HTTP: " + jsonHttpList.getString("metadata"));
                                        JSONObject jsonMeta = new JSONObject(jsonHttpList.getString("metadata"));
                                        if (jsonMeta.has("Device")) {
                                            JSONArray jsonDeviceId = jsonMeta.getJSONArray("Device");
                                            // Both lists are cleared before refilling, so a reload
                                            // does not duplicate entries.
                                            deviceid_array.clear();
                                            max_array.clear();
                                            for (int ii = 0; ii < jsonDeviceId.length(); ii++) {
                                                deviceid_array.add(jsonDeviceId.getString(ii));
                                            }

                                            // The saved security lists are taken only when both
                                            // keys hold values; otherwise the arrays keep whatever
                                            // they held before.
                                            if (!jsonMeta.isNull("SecurityHome") && !jsonMeta.isNull("SecurityAway")) {
                                                securityHomeArray = jsonMeta.getJSONArray("SecurityHome");
                                                securityAwayArray = jsonMeta.getJSONArray("SecurityAway");
                                            }

                                            // Moves to index 0 and starts the first device
                                            // request.
                                            iHttpState++;
                                            new GetHttpClass(context).execute();
                                        } else {
                                            // A record with no Device key has nothing to load, so
                                            // MQTT connects with an empty list.
                                            progress.dismiss();
                                            connectMQTTServer();
                                        }
                                    }
                                    else if(iHttpState < deviceid_array.size())
                                    {
                                        JSONObject jTempDevice = new JSONObject(responseOutput.toString());
                                        JSONObject jsonMeta = new JSONObject(jTempDevice.getString("metadata"));
                                        Log.d("tracer", "json device log from HTTP: " + jsonMeta);
                                        // optString gives an empty string for a missing key, so a
                                        // record with no Hardware value falls through to
                                        // DEVICE_MAX_V3.
                                        ItemMAX newMax = new ItemMAX();

                                        // check if hardware type
                                        if(jsonMeta.optString("Hardware").equals("NL-Relay"))
                                        {
                                            newMax.iDeviceType = ItemMAX.DEVICE_MAX_RELAY;
                                        }
                                        else if(jsonMeta.optString("Hardware").equals("NL-Wifi"))
                                        {
                                            newMax.iDeviceType = ItemMAX.DEVICE_MAX_WIFI;
                                        }
                                        else if(jsonMeta.optString("Hardware").equals("NL-Speaker"))
                                        {
                                            newMax.iDeviceType = ItemMAX.DEVICE_MAX_SPEAKER;
                                        }
                                        else
                                        {
                                            newMax.iDeviceType = ItemMAX.DEVICE_MAX_V3;
                                        }

                                        newMax.sName = jsonMeta.optString("Nickname");
                                        // The id comes from the list by index, before iHttpState
                                        // is advanced below.
                                        newMax.sDeviceId = deviceid_array.get(iHttpState);
                                        // security lists are absent until they have been saved once
                                        for (int ii=0;securityHomeArray != null && ii<securityHomeArray.length();ii++)
                                        {
                                            if (newMax.sDeviceId.equals(securityHomeArray.getString(ii)))
                                            {
                                                newMax.currentHomeMode = ItemMAX.MOTION_HOME_ON;
                                                // Setting the index to the length ends the loop
                                                // after the first match.
                                                ii = securityHomeArray.length();
                                            }
                                        }
                                        for (int ii=0;securityAwayArray != null && ii<securityAwayArray.length();ii++)
                                        {
                                            if (newMax.sDeviceId.equals(securityAwayArray.getString(ii)))
                                            {
                                                newMax.currentAwayMode = ItemMAX.MOTION_AWAY_ON;
                                                ii = securityAwayArray.length();
                                            }
                                        }
                                        // Entries are appended in the same order as the Device
                                        // ids.
                                        max_array.add(newMax);

                                        iHttpState++;
                                        new GetHttpClass(context).execute();
                                    }
                                    else
                                    {
                                        // Reached only if iHttpState moved past the list between
                                        // the request and this runnable.
                                        Log.d("tracer", "iHttpState is > size");

                                    }

                                 } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        return HTTP_STATE_ERROR;
                    }
                }
                else {
                    // The index has passed the last device, so the chain is done and onPostExecute
                    // connects MQTT.
                    return HTTP_STATE_FINISHED;
                }
            } catch (MalformedURLException e) {
                // A malformed URL falls through and returns 0, which only dismisses the dialog.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return HTTP_STATE_ERROR;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs after every task in the chain; result 0 means another step was posted and only
            // closes the dialog.
            progress.dismiss();
            if (result == HTTP_STATE_ERROR)
            {
                showMessage("Please check the network connection");
            }
            else if(result == HTTP_STATE_FINISHED)
            {
                // Resets the index so the next chain, started from onResume or a retry, begins
                // with the phone record again.
                iHttpState = -1;
                connectMQTTServer();
            }
        }
    }

    private class PutHttpClass extends AsyncTask<String, Void, Void> {

        private Context context = null;

        public PutHttpClass(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            URL url = null;
            try {
                // Writes to the same phone record the first GET read.
                url = new URL("https://YOUR_ORG_ID.internetofthings.ibmcloud.com/api/v0002/device/types/Mobile/devices/" + sMobileId);
                String baseAuthStr = "YOUR_API_KEY" + ":" + "YOUR_AUTH_TOKEN";
                byte[] authEncBytes = Base64.encode(baseAuthStr.getBytes(), Base64.NO_WRAP);
                String authStringEnc = new String(authEncBytes);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // setDoOutput is required before a request body can be written, and the method is
                // set to PUT.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestMethod("PUT");
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                con.addRequestProperty("Authorization", "Basic " + authStringEnc);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                try {
                    // Starts from the metadata of the first GET so keys other than the two
                    // security lists, such as the Device list, are sent back unchanged.
                    JSONObject jsonMeta = new JSONObject( jsonHttpList.getString("metadata") );
                    jsonMeta.put("SecurityHome",securityHomeArray);
                    jsonMeta.put("SecurityAway",securityAwayArray);
                    JSONObject jsonPut = new JSONObject();
                    jsonPut.put("metadata",jsonMeta);
                    // Getting the output stream opens the connection; the body is the metadata
                    // wrapped in an object under the metadata key.
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(jsonPut.toString());
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    // Reading the response code completes the request; a 200 body is read and kept
                    // in sb but not used further, and any other status is only logged.
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                    } else {
                        String respondString = con.getResponseMessage();
                        Log.e("TRACER", respondString);

                    }
                    Log.d("tracer", "see the put json now: " + jsonPut.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute() {

        }
    }

    private void showMessage( String strMsg)
    {
        // Clears the chain index and the progress dialog before asking the user what to do.
        iHttpState = -1;
        progress.dismiss();
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle( "Fail to Connect Server")
                .setMessage( strMsg)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry restarts the GET chain from the phone record; Cancel only closes
                        // the dialog and leaves the list as it is.
                        iHttpState = -1;
                        new GetHttpClass(context).execute();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();

    }

    @Override
    public void onResume(){
        super.onResume();

        final FragmentManager fm = this.getSupportFragmentManager();
        if( fm.getBackStackEntryCount() == 0 ) {
        }
        // The connection exists only after an earlier connectMQTTServer, so the first onResume
        // after onCreate skips this and onCreate's own chain does the loading.
        if (this.connection != null) {
            // onPause stopped listening and cleared the list: listen again and load the list again
            connection.registerChangeListener(changeListener);
            // Restarts loading from the current iHttpState, which is -1 after a finished chain or
            // a failure, so the phone record is fetched first and connectMQTTServer runs again at
            // the end.
            new GetHttpClass(this).execute();
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops message handling while paused, so incoming status does not touch the list being
        // cleared below.
        if (this.connection != null) {
            // unregister the change listener
            connection.removeChangeListener(changeListener);
        }
        // The list is emptied here and refilled by the GET chain started in onResume.
        max_array.clear();
    }

}
