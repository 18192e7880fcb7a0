/*
 * The start command's launcher, in place of the phone's home screen: starts the stand-ins, does
 * the host's part, launches ControlMainActivity under Robolectric, runs it until the account's
 * units are listed with the status the platform reported, prints each row and writes a PNG of
 * the screen (system property "screenshot").
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import galvabex.com.maxsmarthome.ControlMainActivity;
import galvabex.com.maxsmarthome.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.startStandIns();
        Host.prepare();
        final ControlMainActivity activity = Robolectric.buildActivity(ControlMainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_maxunits);
        boolean loaded = Host.runUntil(() -> list.getAdapter().getCount() > 0
                && Host.platform.received().toString().contains("Get Status"), 60000);
        Host.runUntil(() -> false, 1500);
        System.out.println(loaded ? "Units of account " + System.getProperty("maxsmarthome.phone") + ":" : "The list did not load.");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.img_unit_type);
            int iconId = Shadows.shadowOf(icon.getBackground()).getCreatedFromResId();
            System.out.println("  " + text(row, R.id.txt_unit_name) + " | type " + activity.getResources().getResourceEntryName(iconId)
                    + " | " + text(row, R.id.txt_unit_state));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + System.getProperty("screenshot"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
