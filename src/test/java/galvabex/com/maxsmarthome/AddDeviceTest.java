/*
 * Robolectric tests of adding a MAX unit through AddDeviceActivity, and of both navigation
 * drawers. The helpers build on one another: openOnWifi prepares Host, stores the account and sets
 * the phone's WiFi; setUpUnit picks a network and key on the unit's console; addUnit then advances
 * the clock until the registry holds the unit. The tests check what the console and registry
 * received, how a failure or leaving ends the wait, and that HTTPManager keeps concurrent calls
 * apart.
 */
package galvabex.com.maxsmarthome;

import static galvabex.com.maxsmarthome.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * The unit id used in the WiFi name, in the registry keys and in the list lookups.
     */
    private static final String MAC = "A4CF12000005";

    private Application app;
    /**
     * Read for each test instance, so a test may reassign it before openOnWifi stores it as the
     * PHONE preference.
     */
    private String account = System.getProperty("maxsmarthome.phone");

    /** The add screen after its first dialog's OK and the user's return from the WiFi settings on {@code ssid} (null: no network). */
    private ActivityController<AddDeviceActivity> openOnWifi(String ssid) throws Exception {
        Host.startStandIns();
        app = Host.prepare();
        app.getSharedPreferences("SAVE_LOCAL", Context.MODE_PRIVATE).edit().putString("PHONE", account).commit();
        if (ssid == null) {
            // With no network, the phone reports no active network info. Otherwise the WiFi
            // connection info carries the given SSID.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        } else {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        }
        ActivityController<AddDeviceActivity> screen = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        // Accepting the first dialog must open the system WiFi settings. getNextStartedActivity
        // also consumes that intent.
        okOnLatestDialog("Press OK to open WiFi setup page");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // Pausing and then resuming acts as the user coming back from the settings, which is when
        // the screen checks the network.
        return screen.pause().resume();
    }

    private static void okOnLatestDialog(String message) throws Exception {
        AlertDialog dialog = (AlertDialog) AppRunner.latestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is never true, so this only lets queued work run for the given span. The
        // result is ignored.
        Host.runUntil(() -> false, 50);
    }

    /** Gives the unit the home network as a user would, naming it {@code name}; the screen then waits for the phone's WiFi. */
    private ActivityController<AddDeviceActivity> setUpUnit(String name) throws Exception {
        ActivityController<AddDeviceActivity> controller = openOnWifi("MAX Switch - " + MAC);
        final AddDeviceActivity screen = controller.get();
        // Cleared so that the wait below can only see an answer sent after the key is entered.
        Host.console.answer = null;
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_adddevice_main).getVisibility());
        final ListView networks = (ListView) screen.findViewById(R.id.list_allap);
        // Waiting for the second row's security text also waits for the security list, because
        // CustomAPViewAdapter shows blank text until that list reaches the row.
        assertTrue(Host.runUntil(() -> networks.getChildCount() == 2
                && text(networks.getChildAt(1), R.id.txt_ap_security).equals("Security Type Open"), 10000));
        assertEquals("HomeNet", text(networks.getChildAt(0), R.id.txt_ap_name));
        assertEquals("Security Type WPA/ WPA2", text(networks.getChildAt(0), R.id.txt_ap_security));

        ((EditText) screen.findViewById(R.id.edit_max_name)).setText(name);
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        AlertDialog keyDialog = (AlertDialog) AppRunner.latestDialog();
        ((EditText) keyDialog.findViewById(R.id.edittext)).setText("s3cret key");
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> "n".equals(Host.console.answer), 10000));
        // The progress dialog is the screen waiting for the phone's WiFi, the point that addUnit
        // and the failure test continue from.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000));
        return controller;
    }

    /** Adds the unit as a user would, naming it {@code name}, until the registry holds {@code registered}. */
    private AddDeviceActivity addUnit(String name, final String registered) throws Exception {
        AddDeviceActivity screen = setUpUnit(name).get();
        rejoinHomeNetwork();
        // Registration counts as done once the registry's MqttDevice record for MAC carries the
        // expected Nickname.
        assertTrue(Host.runUntil(() -> registered.equals(Host.registry.metadata("MqttDevice", MAC).optString("Nickname")), 30000));
        return screen;
    }

    /** The phone rejoins its network: the 20 s wait before MQTT, then the registration. */
    private static void rejoinHomeNetwork() throws Exception {
        // A short real run lets the screen post its delayed step. idleFor then moves the main
        // looper's clock 20 s, so that step runs without real waiting.
        Host.runUntil(() -> false, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void aNewUnitIsGivenTheHomeNetworkRegisteredAndListed() throws Exception {
        final AddDeviceActivity screen = addUnit("Porch Light", "Porch Light");
        // The console must have received the chosen network, its security type as "2" and the
        // typed key.
        assertEquals("HomeNet", Host.console.network);
        assertEquals("2", Host.console.securityType);
        assertEquals("s3cret key", Host.console.key);
        JSONObject unit = Host.registry.metadata("MqttDevice", MAC);
        assertEquals("NL-Relay", unit.getString("Hardware"));
        // Hours east of UTC as a double. For example, UTC+8 gives 28800000 / 3600000 = 8.0, stored
        // as "8.0", and UTC-3:30 gives "-3.5".
        double offset = (double) TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
        assertEquals(String.valueOf(offset), unit.getString("Timezone"));
        String account = System.getProperty("maxsmarthome.phone");
        assertTrue(Host.registry.metadata("Mobile", account).getJSONArray("Device").toString().contains(MAC));

        // After another 10 s the screen starts the main screen, which must then list the unit with
        // the typed name and the relay type.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControlMainActivity.class.getName(), home.getComponent().getClassName());
        AppRunner main = new AppRunner();
        main.launchMain();
        assertTrue(Host.runUntil(() -> main.item(MAC) != null, 10000));
        assertEquals("Porch Light", main.item(MAC).sName);
        assertEquals(ItemMAX.DEVICE_MAX_RELAY, main.item(MAC).iDeviceType);
    }

    @Test
    public void aUnitLeftUnnamedIsRegisteredUnderTheDefaultName() throws Exception {
        // An empty name is registered as "Default MAX".
        addUnit("", "Default MAX");
    }

    @Test
    public void theFirstUnitOfAnAccountWithoutUnitsStartsItsList() throws Exception {
        // Set before openOnWifi stores it, so this account is used instead of the property's.
        account = "85290000000";
        addUnit("Garden Light", "Garden Light");
        assertEquals("[\"" + MAC + "\"]", Host.registry.metadata("Mobile", account).getJSONArray("Device").toString());
    }

    @Test
    public void aRegistryFailureOrLeavingEndsTheWaitForTheRegistration() throws Exception {
        setUpUnit("Porch Light");
        final Dialog waiting = ShadowDialog.getLatestDialog();
        // The next registry request fails, so the screen must replace the waiting dialog with the
        // network error instead of registering.
        Host.registry.fail(1);
        rejoinHomeNetwork();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != waiting, 30000));
        okOnLatestDialog("Please check the network connection");
        assertFalse(waiting.isShowing());

        ActivityController<AddDeviceActivity> left = setUpUnit("Porch Light");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Leaving while the dialog shows must dismiss it by the time the screen is destroyed.
        left.get().finish();
        left.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void twoRegistryCallsMadeTogetherEachSendTheirOwnRequest() throws Exception {
        Host.startStandIns();
        final List<Runnable> started = new ArrayList<>();
        // Queued tasks are collected instead of run, so both calls are started before either
        // request is sent.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        final List<String> replies = new ArrayList<>();
        HTTPManager http = new HTTPManager(Host.prepare());
        http.mHTTPListener = new HTTPListener() {
            @Override
            public void onHTTPJSONReceived(int cmd, JSONObject json) {
                replies.add(cmd + " " + json.optString("deviceId"));
            }

            @Override
            public void onHTTPFailed(int cmd) {
                replies.add(cmd + " failed");
            }
        };
        http.getAccountInfo(account);
        http.getDeviceInfo(MAC);
        for (Runnable task : started) {
            task.run();
        }
        // Each reply must carry its own CMD_ value with the matching id, 0 for the account and 1
        // for the unit, in start order.
        assertEquals(Arrays.asList("0 " + account, "1 " + MAC), replies);
    }

    @Test
    public void withoutAUnitsWifiTheFormStaysHiddenAndTheUserIsSentBack() throws Exception {
        // On an ordinary network the screen asks the user to connect to the unit and keeps the
        // form hidden.
        AddDeviceActivity screen = openOnWifi("HomeNet").get();
        okOnLatestDialog("Cannot find the MAX unit, please press OK to connect MAX in the WiFi setup page");
        assertEquals(View.GONE, screen.findViewById(R.id.rl_adddevice_main).getVisibility());

        // With no network at all the message differs, but the form stays hidden as well.
        screen = openOnWifi(null).get();
        okOnLatestDialog("Please select proper MAX product in the WiFi setup page");
        assertEquals(View.GONE, screen.findViewById(R.id.rl_adddevice_main).getVisibility());
    }

    @Test
    public void theDrawerOfBothScreens() throws Exception {
        AppRunner runner = new AppRunner();
        ControlMainActivity main = runner.launch();
        // On the main screen, Add opens AddDeviceActivity, Help opens a web page, and Profile
        // starts nothing but closes the drawer.
        assertEquals(AddDeviceActivity.class.getName(), pick(main, R.id.nav_add).getComponent().getClassName());
        assertEquals("http://www.vendor.example/", pick(main, R.id.nav_help).getDataString());
        assertClosesDrawer(main, R.id.nav_profile);

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        assertEquals(ControlMainActivity.class.getName(), pick(add, R.id.nav_home).getComponent().getClassName());
        assertEquals("http://www.smarthome-vendor.example/", pick(add, R.id.nav_help).getDataString());
        assertClosesDrawer(add, R.id.nav_schedule);
    }

    private static Intent pick(Activity screen, int item) throws Exception {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Host.runUntil(() -> false, 50);
        // Returns and consumes the intent the item started, or null when it started none.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertClosesDrawer(Activity screen, int item) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        // Opens the drawer with the bar's menu button before an item is chosen, since closing it
        // is what is checked.
        screen.findViewById(R.id.btnBarMenu).performClick();
        // the drawer slides as frames are drawn; here nothing draws, so its scroll is computed as a frame would
        assertTrue(Host.runUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        }, 5000));
        // The item must start nothing and must close the open drawer.
        assertEquals(null, pick(screen, item));
        assertTrue(Host.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        }, 5000));
    }
}
