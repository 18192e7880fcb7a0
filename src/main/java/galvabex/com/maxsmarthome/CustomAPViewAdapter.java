/*
 * Shows one row per network name, pairing position i of the names list with position i of a
 * separate security list.
 */
package galvabex.com.maxsmarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the networks a MAX unit sees, each with its security text.
 */
public class CustomAPViewAdapter extends ArrayAdapter<String> {

    private final int resource;
    /**
     * This list is parallel to the names by index. When it is shorter, rows without a match show
     * an empty security line instead of failing.
     */
    private final ArrayList<String> securities;

    public CustomAPViewAdapter(Context context, int resource, ArrayList<String> names, ArrayList<String> securities) {
        super(context, resource, names);
        this.resource = resource;
        this.securities = securities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one. Inflating with attachToRoot false leaves
        // it to the ListView to add the row.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ((TextView) row.findViewById(R.id.txt_ap_name)).setText(getItem(position));
        // the unit sends a network's security line after its name
        ((TextView) row.findViewById(R.id.txt_ap_security)).setText(position < securities.size() ? securities.get(position) : "");
        return row;
    }
}
