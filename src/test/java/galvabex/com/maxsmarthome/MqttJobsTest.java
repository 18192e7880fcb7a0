package galvabex.com.maxsmarthome;

import static galvabex.com.maxsmarthome.AppRunner.GROUP_TOPIC;
import static galvabex.com.maxsmarthome.AppRunner.RELAY;
import static galvabex.com.maxsmarthome.AppRunner.SPEAKER;
import static galvabex.com.maxsmarthome.AppRunner.UNIT_TOPIC;
import static galvabex.com.maxsmarthome.AppRunner.V3;
import static galvabex.com.maxsmarthome.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {

    private final AppRunner app = new AppRunner();

    @Test
    public void theStatusThePlatformReportsReachesEachUnit() throws Exception {
        app.launchMain();
        assertTrue(app.platformGot(GROUP_TOPIC, "{\"msg\":\"Get Status\"}"));
        assertEquals(ItemMAX.DEVICE_CONNECTED, app.item(V3).iStatus);
        assertEquals(ItemMAX.DEVICE_NOT_CONNECTED, app.item("A4CF12000004").iStatus);
        assertEquals(3, app.item(SPEAKER).currentMusicNumber);
        assertEquals("Not connected", text(app.row("Hall Sensor"), R.id.txt_unit_state));
    }

    @Test
    public void armHomeArmAwayAndDisarmReachThePlatformAndSwitchTheList() throws Exception {
        app.launchMain();
        app.click(R.id.btn_img_home);
        assertTrue(app.platformGot(GROUP_TOPIC, "{\"msg\":\"Security Arm\"}"));
        assertTrue(text(app.row("Living Room"), R.id.txt_unit_mode).startsWith("Home: "));
        // Away is pressed twice: the first press arms away, and the second, while already armed
        // away, sends Disarm and hides the mode text.
        app.click(R.id.btn_img_away);
        assertTrue(app.platformGot(GROUP_TOPIC, "{\"msg\":\"Security Away\"}"));
        assertTrue(text(app.row("Living Room"), R.id.txt_unit_mode).startsWith("Away: "));
        app.click(R.id.btn_img_away);
        assertTrue(app.platformGot(GROUP_TOPIC, "{\"msg\":\"Security Disarm\"}"));
        assertEquals(View.GONE, app.row("Living Room").findViewById(R.id.txt_unit_mode).getVisibility());
    }

    @Test
    public void lightThenCentreTogglesMotionOnTheSelectedUnit() throws Exception {
        app.launchMain();
        // Mode 6 counts as motion on, matching the "Motion Activated On" label. For example, with
        // mode 6 the centre button sends "Set 0", the platform stores Set 0 and publishes it, and
        // currentMode becomes 0.
        boolean wasOn = app.item(V3).currentMode == 6;
        app.row("Living Room").performClick();
        app.click(R.id.btn_img_light);
        assertEquals(wasOn ? "Motion Activated On" : "Motion Activated Off", text(app.main.getWindow().getDecorView(), R.id.txt_centre_button));
        app.click(R.id.btn_img_centre);
        assertTrue(app.platformGot(UNIT_TOPIC, "{\"id\":\"" + V3 + "\",\"msg\":\"Set " + (wasOn ? 0 : 6) + "\"}"));
        // The platform applies "Set m" to its state and publishes the new status, so this waits
        // for that reply to reach the app's connection before the model is checked.
        assertTrue(Host.runUntil(() -> app.connection().updatedMessage().contains("\"Set\":" + (wasOn ? 0 : 6)), 10000));
        assertEquals(wasOn ? 0 : 6, app.item(V3).currentMode);
    }

    @Test
    public void aSongPickedOnAV3UnitPlaysAndItsReplyMovesThePicker() throws Exception {
        app.launchMain();
        // Choosing the next song modulo 6 wraps 5 round to 0.
        final int song = (app.item(V3).currentMusicNumber + 1) % 6;
        app.row("Living Room").performClick();
        app.click(R.id.btn_img_music);
        assertEquals(View.VISIBLE, app.main.findViewById(R.id.rl_picker_song).getVisibility());
        final NumberPicker picker = (NumberPicker) app.main.findViewById(R.id.picker_song);
        // The picker's listener is called through its shadow with the old and new values, as a
        // user scroll would fire it.
        Shadows.shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), song);
        assertTrue(app.platformGot(UNIT_TOPIC, "{\"id\":\"" + V3 + "\",\"msg\":\"Music " + song + " 200\"}"));
        // The picker moves only after the platform's status reply returns with the new Music_No.
        assertTrue(Host.runUntil(() -> picker.getValue() == song, 10000));
    }

    @Test
    public void musicThenCentreTogglesTheOutletOfARelayUnit() throws Exception {
        app.launchMain();
        // currentRelay 1 means the outlet is on. For example, with 1 the centre button sends
        // "Relay 0 00 9", the platform stores OFF and publishes it, currentRelay becomes 0 and the
        // label reads "Outlet Off".
        final int relay = app.item(RELAY).currentRelay;
        app.row("Kitchen Outlet").performClick();
        app.click(R.id.btn_img_music);
        View screen = app.main.getWindow().getDecorView();
        assertEquals(relay == 1 ? "Outlet On" : "Outlet Off", text(screen, R.id.txt_centre_button));
        app.click(R.id.btn_img_centre);
        assertTrue(app.platformGot(UNIT_TOPIC, "{\"id\":\"" + RELAY + "\",\"msg\":\"Relay " + (1 - relay) + " 00 9\"}"));
        assertTrue(Host.runUntil(() -> app.connection().updatedMessage().contains(relay == 1 ? "\"Relay\":\"OFF\"" : "\"Relay\":\"ON\""), 10000));
        assertEquals(1 - relay, app.item(RELAY).currentRelay);
        assertEquals(relay == 1 ? "Outlet Off" : "Outlet On", text(screen, R.id.txt_centre_button));
    }

    @Test
    public void statusMessagesSetConnectionOutletAndSongButShowOnlyTheSelectedUnits() throws Exception {
        app.launchMain();
        View screen = app.main.getWindow().getDecorView();
        String centre = text(screen, R.id.txt_centre_button);
        NumberPicker picker = (NumberPicker) app.main.findViewById(R.id.picker_song);
        int song = picker.getValue();
        MqttCallbackHandler arrivals = new MqttCallbackHandler(app.main, AppRunner.HANDLE);
        // Messages are injected on the topic the platform publishes status to, so they follow the
        // same path as real replies.
        arrivals.messageArrived("iot-2/cmd/msg/fmt/json", new MqttMessage(("{\"id\":\"" + V3 + "\",\"Stat\":\"Fault\"}").getBytes()));
        assertEquals(ItemMAX.DEVICE_NOT_CONNECTED, app.item(V3).iStatus);
        arrivals.messageArrived("iot-2/cmd/msg/fmt/json", new MqttMessage(("{\"id\":\"" + V3 + "\",\"Stat\":\"Normal\"}").getBytes()));
        assertEquals(ItemMAX.DEVICE_CONNECTED, app.item(V3).iStatus);
        arrivals.messageArrived("iot-2/cmd/msg/fmt/json", new MqttMessage(("{\"id\":\"" + V3 + "\",\"Connection\":\"Disconnect\"}").getBytes()));
        assertEquals(ItemMAX.DEVICE_NOT_CONNECTED, app.item(V3).iStatus);
        arrivals.messageArrived("iot-2/cmd/msg/fmt/json", new MqttMessage(("{\"id\":\"" + RELAY + "\",\"Relay\":\"OFF\"}").getBytes()));
        assertEquals(0, app.item(RELAY).currentRelay);
        // Music_No is sent as a JSON number one past the picker's current value, wrapping at 6.
        arrivals.messageArrived("iot-2/cmd/msg/fmt/json", new MqttMessage(("{\"id\":\"" + SPEAKER + "\",\"Music_No\":" + (song + 1) % 6 + "}").getBytes()));
        assertEquals((song + 1) % 6, app.item(SPEAKER).currentMusicNumber);
        // no unit is selected, so the centre button and the picker keep what they showed
        assertEquals(centre, text(screen, R.id.txt_centre_button));
        assertEquals(song, picker.getValue());
        // A song number alone does not change the speaker's connection status.
        assertEquals(ItemMAX.DEVICE_CONNECTED, app.item(SPEAKER).iStatus);
    }

    @Test
    public void historyFragmentLogsTheMessagesOfItsConnection() throws Exception {
        app.launchMain();
        HistoryFragment history = new HistoryFragment();
        Bundle args = new Bundle();
        // The fragment finds its connection through the "handle" argument, which must match the
        // one the activity uses.
        args.putString("handle", AppRunner.HANDLE);
        history.setArguments(args);
        // commitNow attaches the fragment at once, before refresh is called on it.
        app.main.getSupportFragmentManager().beginTransaction().add(history, "history").commitNow();
        history.refresh();
        // The last entry under the tag German is taken; get throws if nothing was logged under
        // that tag.
        String logged = ShadowLog.getLogsForTag("German").get(ShadowLog.getLogsForTag("German").size() - 1).msg;
        // The logged text is passed as the assertion message so that a failure shows what was
        // written.
        assertTrue(logged, logged.startsWith("history: ") && logged.contains("\"id\":\"" + RELAY + "\""));
    }
}
