package galvabex.com.maxsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test starts with a
     * fresh runner.
     */
    private final AppRunner app = new AppRunner();

    @Test
    public void listsTheAccountUnitsWithTheirNamesAndTypes() throws Exception {
        app.launchMain();
        assertEquals("Living Room", app.item(AppRunner.V3).sName);
        assertEquals(ItemMAX.DEVICE_MAX_V3, app.item(AppRunner.V3).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_RELAY, app.item(AppRunner.RELAY).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_SPEAKER, app.item(AppRunner.SPEAKER).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_WIFI, app.item("A4CF12000004").iDeviceType);
        // The icon is read from the row's view rather than from the item, so this checks how the
        // adapter maps the relay type to its drawable.
        assertEquals(R.drawable.img_list_relay, AppRunner.drawn(app.row("Kitchen Outlet").findViewById(R.id.img_unit_type)));
    }

    @Test
    public void pausingAndResumingTheScreenListsTheUnitsAgainAndFollowsTheirStatus() throws Exception {
        app.launchMain();
        // The row is selected before pausing so that the selection still exists after the list is
        // cleared.
        app.row("Living Room").performClick();
        app.screen.pause();
        assertEquals(0, app.list.getAdapter().getCount());
        // the selection outlives the cleared list: Music must not reach for the missing unit
        app.click(R.id.btn_img_music);
        app.screen.resume();
        // The null check comes first because the relay may not be listed yet while the list
        // reloads after resume.
        assertTrue(Host.runUntil(() -> app.item(AppRunner.RELAY) != null && app.item(AppRunner.RELAY).iStatus == ItemMAX.DEVICE_CONNECTED, 30000));
        assertEquals(4, app.list.getAdapter().getCount());
        // The Fault status goes straight into a handler built on the running activity, without the
        // broker, so the check that follows needs no wait.
        new MqttCallbackHandler(app.main, AppRunner.HANDLE).messageArrived(AppRunner.UNIT_TOPIC,
                new MqttMessage(("{\"id\":\"" + AppRunner.V3 + "\",\"Stat\":\"Fault\"}").getBytes()));
        assertEquals(ItemMAX.DEVICE_NOT_CONNECTED, app.item(AppRunner.V3).iStatus);
    }

    @Test
    public void noConnectionOrARegistryErrorShowsTheRetryDialogAndRetryLoadsTheList() throws Exception {
        Host.startStandIns();
        Host.registry.stop();
        app.launch();
        // The result is not checked here; the cast that follows fails if no AlertDialog appeared.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        // The registry is restarted with the same keystore and password so that pressing retry can
        // reach it.
        Host.registry.start(System.getProperty("stubs.keystore"), System.getProperty("stubs.password"));
        final AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please check the network connection",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The next registry request is answered 500, and the app is expected to show the same
        // message as for no connection.
        Host.registry.fail(1);
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both dialogs carry the same text, so the wait looks for a new dialog object instead.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != refused, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check the network connection",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, app.list.getAdapter().getCount());

        // No failures are left to serve, so this retry gets real answers and the relay appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> app.item(AppRunner.RELAY) != null, 30000));
    }
}
