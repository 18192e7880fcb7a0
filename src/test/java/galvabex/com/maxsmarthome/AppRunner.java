package galvabex.com.maxsmarthome;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;

/** Launches the app as the start command does and reads its screen, for the tests. */
class AppRunner {

    static final String V3 = "A4CF12000001", RELAY = "A4CF12000002", SPEAKER = "A4CF12000003";

    static final String UNIT_TOPIC = "iot-2/evt/msg/fmt/json", GROUP_TOPIC = "iot-2/evt/group/fmt/json";
    /**
     * The server URI joined directly to the client id. It must match the handle the app registers,
     * or connection() finds nothing.
     */
    static final String HANDLE = "ssl://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:8883d:YOUR_ORG_ID:Mobile:"
            + System.getProperty("maxsmarthome.phone");

    ActivityController<ControlMainActivity> screen;
    ControlMainActivity main;
    ListView list;
    /**
     * The count of messages the platform had already received at launch, so platformGot ignores
     * earlier ones.
     */
    private int heard;

    /** The main screen, once its units are listed and the platform's status has reached them. */
    ControlMainActivity launchMain() throws Exception {
        launch();
        // The relay reaching CONNECTED is taken as the sign that the platform's status has reached
        // the units, within 30 s.
        assertTrue(Host.runUntil(() -> item(RELAY) != null && item(RELAY).iStatus == ItemMAX.DEVICE_CONNECTED, 30000));
        return main;
    }

    /** Launches the main screen as the start command does. */
    ControlMainActivity launch() throws Exception {
        // the screen keeps its armed state and selection in static fields; a new process starts without them
        set("iGlobalState", 102);
        set("iModeState", 105);
        set("iCurrentItem", -1);
        Host.startStandIns();
        Host.prepare();
        // Counted before the activity starts, so anything it publishes on launch counts as heard.
        heard = Host.platform.received().size();
        screen = Robolectric.buildActivity(ControlMainActivity.class).setup();
        main = screen.get();
        list = (ListView) main.findViewById(R.id.list_maxunits);
        return main;
    }

    private static void set(String name, int value) throws Exception {
        Field field = ControlMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static.
        field.setInt(null, value);
    }

    ItemMAX item(String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ItemMAX item = (ItemMAX) list.getAdapter().getItem(i);
            // Returns null when the unit is not listed, which callers wait on.
            if (item.sDeviceId.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The row on screen that shows the unit named {@code name}, scrolled into view. */
    View row(String name) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ItemMAX) list.getAdapter().getItem(i)).sName.equals(name)) {
                // Only rows on screen exist as children. Selecting scrolls the unit into view, and
                // the child index is relative to the first visible row.
                list.setSelection(i);
                Host.runUntil(() -> false, 100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no unit named " + name);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the platform has received {@code payload} on {@code topic} since the launch. */
    boolean platformGot(String topic, String payload) throws Exception {
        return Host.runUntil(() -> {
            List<String> received = Host.platform.received();
            return received.subList(heard, received.size()).contains(topic + " " + payload);
        }, 10000);
    }

    Connection connection() {
        return Connections.getInstance(main).getConnection(HANDLE);
    }

    void click(int id) throws Exception {
        main.findViewById(id).performClick();
        Host.runUntil(() -> false, 100);
    }

    static int drawn(View view) {
        // The resource the background was made from, so tests compare icons by resource id.
        return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static Dialog latestDialog() throws Exception {
        // Waits up to 10 s for any dialog. It returns null if none appears, and the dialog may be
        // one shown earlier.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        return ShadowDialog.getLatestDialog();
    }
}
