/*
 * Stand-in for the phone around the app (its host here is Robolectric): starts the platform's
 * and the unit's stand-ins once per JVM, does what the phone does before the app runs (the
 * sign-in's stored phone number, the bound MqttService), and runs the main looper the way the
 * phone would, firing the MQTT keep-alive alarms that fall due.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.time.Clock;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import galvabex.com.maxsmarthome.TCPClient;
import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class Host {

    public static Registry registry;
    public static Platform platform;
    public static UnitConsole console;

    /** Starts the registry, the broker with the platform client, and the unit console, once. */
    public static synchronized void startStandIns() throws Exception {
        if (registry != null) {
            return;
        }
        JSONObject data;
        try (InputStream in = Host.class.getResourceAsStream("/registry.json")) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        String keystore = System.getProperty("stubs.keystore");
        String password = System.getProperty("stubs.password");
        registry = new Registry(data);
        registry.start(keystore, password);
        platform = new Platform(registry, data.getJSONObject("status"));
        platform.start(keystore, password);
        console = new UnitConsole(TCPClient.SERVER_PORT, new String[] {"HomeNet", "Guest"}, new int[] {2, 0});
    }

    /** Stores the phone number as the sign-in would, and binds MqttService as the phone would. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SAVE_LOCAL", Context.MODE_PRIVATE).edit()
                .putString("PHONE", System.getProperty("maxsmarthome.phone")).commit();
        ShadowAlarmManager.setAutoSchedule(true);
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        return app;
    }

    /**
     * Runs the main looper until {@code done} holds or {@code millis} pass, and tells which. The
     * looper's clock moves with the real one, so delayed work and the keep-alive alarms fall due.
     */
    public static boolean runUntil(Callable<Boolean> done, long millis) throws Exception {
        Clock clock = Clock.systemUTC();
        long last = clock.millis();
        long end = last + millis;
        while (true) {
            long now = clock.millis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.call()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
