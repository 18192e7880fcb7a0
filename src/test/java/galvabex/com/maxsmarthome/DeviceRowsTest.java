/*
 * Robolectric tests of the main screen's unit rows, driven through AppRunner. They cover selecting
 * a unit by tap, saving the Home and Away sets to the registry and showing them on a fresh launch,
 * and sending a unit's mute command to the platform.
 */
package galvabex.com.maxsmarthome;

import static galvabex.com.maxsmarthome.AppRunner.SPEAKER;
import static galvabex.com.maxsmarthome.AppRunner.UNIT_TOPIC;
import static galvabex.com.maxsmarthome.AppRunner.V3;
import static galvabex.com.maxsmarthome.AppRunner.drawn;
import static galvabex.com.maxsmarthome.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceRowsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own AppRunner.
     */
    private final AppRunner app = new AppRunner();

    @Test
    public void aRowTapSelectsTheUnitAndASecondTapDeselectsIt() throws Exception {
        app.launchMain();
        // Rows are fetched again after each tap because the list redraws and may reuse them.
        app.row("Living Room").performClick();
        assertEquals("Selected", text(app.row("Living Room"), R.id.txt_unit_state));
        // Selecting a unit also lights the light and music buttons. Deselecting turns the light
        // button back to its "no" image.
        assertEquals(R.drawable.img_light, drawn(app.main.findViewById(R.id.btn_img_light)));
        assertEquals(R.drawable.img_music, drawn(app.main.findViewById(R.id.btn_img_music)));

        app.row("Living Room").performClick();
        assertEquals("Connected", text(app.row("Living Room"), R.id.txt_unit_state));
        assertEquals(R.drawable.img_light_no, drawn(app.main.findViewById(R.id.btn_img_light)));

        // A unit that is not connected never becomes selected, on the first tap or the second.
        app.row("Hall Sensor").performClick();
        assertEquals("Not connected", text(app.row("Hall Sensor"), R.id.txt_unit_state));
        app.row("Hall Sensor").performClick();
        assertEquals("Not connected", text(app.row("Hall Sensor"), R.id.txt_unit_state));
    }

    @Test
    public void theHomeAndAwaySetsAreSavedAndShownOnTheNextLaunch() throws Exception {
        app.launchMain();
        // The starting membership is read first, so the test holds whatever the registry already
        // had; each tap flips it.
        boolean speakerWasHome = app.item(SPEAKER).currentHomeMode == ItemMAX.MOTION_HOME_ON;
        boolean v3WasAway = app.item(V3).currentAwayMode == ItemMAX.MOTION_AWAY_ON;
        // Arming Home and tapping the speaker flips its Home membership. The same holds for Away
        // and Living Room, the row the test expects to carry V3.
        app.click(R.id.btn_img_home);
        app.row("Bedroom Speaker").performClick();
        app.click(R.id.btn_img_away);
        app.row("Living Room").performClick();
        final String account = System.getProperty("maxsmarthome.phone");
        // Waits until V3's presence in the saved Away list differs from the start, which marks the
        // later change as saved.
        assertTrue(Host.runUntil(() -> {
            JSONObject saved = Host.registry.metadata("Mobile", account);
            return saved.has("SecurityAway") && saved.getJSONArray("SecurityAway").toString().contains(V3) != v3WasAway;
        }, 10000));
        JSONObject saved = Host.registry.metadata("Mobile", account);
        assertEquals(!speakerWasHome, saved.getJSONArray("SecurityHome").toString().contains(SPEAKER));
        assertTrue(saved.getJSONArray("Device").toString().contains(V3));

        // A fresh AppRunner relaunches the screen, which must show the flipped memberships read
        // back from the registry.
        AppRunner next = new AppRunner();
        next.launchMain();
        next.click(R.id.btn_img_home);
        assertEquals(speakerWasHome ? "Home: Off" : "Home: On", text(next.row("Bedroom Speaker"), R.id.txt_unit_mode));
        next.click(R.id.btn_img_away);
        assertEquals(v3WasAway ? "Away: Off" : "Away: On", text(next.row("Living Room"), R.id.txt_unit_mode));
    }

    @Test
    public void muteSendsTheUnitsMuteCommandToThePlatform() throws Exception {
        app.launchMain();
        app.row("Bedroom Speaker").findViewById(R.id.btn_unit_mute).performClick();
        // The mute must reach the platform on the unit topic as JSON holding the unit id and the
        // message text.
        assertTrue(app.platformGot(UNIT_TOPIC, "{\"id\":\"" + SPEAKER + "\",\"msg\":\"Music 3 300\"}"));
    }
}
