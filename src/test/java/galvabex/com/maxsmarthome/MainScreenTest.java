package galvabex.com.maxsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AppRunner app = new AppRunner();

    @Test
    public void listsTheAccountUnitsWithTheirNamesAndTypes() throws Exception {
        app.launchMain();
        assertEquals("Living Room", app.item(AppRunner.V3).sName);
        assertEquals(ItemMAX.DEVICE_MAX_V3, app.item(AppRunner.V3).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_RELAY, app.item(AppRunner.RELAY).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_SPEAKER, app.item(AppRunner.SPEAKER).iDeviceType);
        assertEquals(ItemMAX.DEVICE_MAX_WIFI, app.item("A4CF12000004").iDeviceType);
        assertEquals(R.drawable.img_list_relay, AppRunner.drawn(app.row("Kitchen Outlet").findViewById(R.id.img_unit_type)));
    }

    @Test
    public void aRegistryErrorShowsTheRetryDialogAndRetryLoadsTheList() throws Exception {
        Host.startStandIns();
        Host.registry.fail(1);
        app.launch();
        AlertDialog dialog = (AlertDialog) AppRunner.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check the network connection",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, app.list.getAdapter().getCount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> app.item(AppRunner.RELAY) != null, 30000));
    }
}
