/*
 * Renders each ItemMAX as a row with a type icon, name and connection state, plus its Home or Away
 * membership when armed, and passes taps to ControlMainActivity. The mode set through setMode
 * decides what the mode line shows and what a row tap does. Taps change the item's fields in place
 * before the activity is called.
 */
package galvabex.com.maxsmarthome;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The main screen's unit rows. Disarmed, a tap selects a unit; armed Home or Away, a tap puts the
 * unit in or out of that set. The row's Mute button mutes the unit.
 */
public class CustomScrollViewAdapter extends ArrayAdapter<ItemMAX> {

    private final ControlMainActivity activity;
    private final int resource;
    private int mode = ItemMAX.MODE_NONE;

    public CustomScrollViewAdapter(ControlMainActivity activity, int resource, ArrayList<ItemMAX> items) {
        super(activity, resource, items);
        this.activity = activity;
        this.resource = resource;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Redraws the rows so their mode line and tap behavior follow the new mode.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final ItemMAX item = getItem(position);

        ImageView icon = (ImageView) row.findViewById(R.id.img_unit_type);
        if (item.iDeviceType == ItemMAX.DEVICE_MAX_RELAY) {
            icon.setBackgroundResource(R.drawable.img_list_relay);
        } else if (item.iDeviceType == ItemMAX.DEVICE_MAX_WIFI) {
            icon.setBackgroundResource(R.drawable.img_list_alert);
        } else {
            icon.setBackgroundResource(R.drawable.img_list_m3);
        }
        ((TextView) row.findViewById(R.id.txt_unit_name)).setText(item.sName);

        TextView state = (TextView) row.findViewById(R.id.txt_unit_state);
        // A recycled row may still carry a selected unit's dark background, so every other status
        // clears it. Only DEVICE_CONNECTED reads "Connected"; any other status reads "Not
        // connected".
        if (item.iStatus == ItemMAX.DEVICE_SELECTED_CONNECTED) {
            state.setText("Selected");
            state.setTextColor(Color.rgb(255, 179, 0));
            row.setBackgroundColor(Color.rgb(46, 58, 70));
        } else {
            state.setText(item.iStatus == ItemMAX.DEVICE_CONNECTED ? "Connected" : "Not connected");
            state.setTextColor(item.iStatus == ItemMAX.DEVICE_CONNECTED ? Color.rgb(102, 187, 106) : Color.GRAY);
            row.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView setText = (TextView) row.findViewById(R.id.txt_unit_mode);
        if (mode == ItemMAX.MODE_HOME) {
            setText.setVisibility(View.VISIBLE);
            setText.setText(item.currentHomeMode == ItemMAX.MOTION_HOME_ON ? "Home: On" : "Home: Off");
        } else if (mode == ItemMAX.MODE_AWAY) {
            setText.setVisibility(View.VISIBLE);
            setText.setText(item.currentAwayMode == ItemMAX.MOTION_AWAY_ON ? "Away: On" : "Away: Off");
        } else {
            // GONE rather than INVISIBLE collapses the line when the screen is disarmed.
            setText.setVisibility(View.GONE);
        }

        // Listeners are set again on every call, since a recycled row would otherwise act on its
        // former item. The mode is read when the tap happens, not when the row was drawn.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == ItemMAX.MODE_HOME) {
                    // The flag is flipped before the activity is called, so the activity gets the
                    // toggled item. MOTION_HOME_ON becomes OFF, and any other value becomes ON.
                    item.currentHomeMode = item.currentHomeMode == ItemMAX.MOTION_HOME_ON ? ItemMAX.MOTION_HOME_OFF : ItemMAX.MOTION_HOME_ON;
                    activity.SendSelectedHomeAwayMax(position, item);
                } else if (mode == ItemMAX.MODE_AWAY) {
                    item.currentAwayMode = item.currentAwayMode == ItemMAX.MOTION_AWAY_ON ? ItemMAX.MOTION_AWAY_OFF : ItemMAX.MOTION_AWAY_ON;
                    activity.SendSelectedHomeAwayMax(position, item);
                } else {
                    // Only a connected unit is marked selected. Any other unit keeps its status
                    // but is still passed on.
                    if (item.iStatus == ItemMAX.DEVICE_CONNECTED) item.iStatus = ItemMAX.DEVICE_SELECTED_CONNECTED;
                    activity.SendSelectedMax(position, item);
                }
            }
        });
        row.findViewById(R.id.btn_unit_mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute is sent in every mode and leaves the item unchanged.
                activity.SendMuteMax(position, item);
            }
        });
        return row;
    }
}
