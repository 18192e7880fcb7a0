/*
 * List fragment that finds its MQTT Connection through the shared Connections registry by the
 * "handle" argument and logs that connection's history on refresh.
 */
package galvabex.com.maxsmarthome;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.util.Log;
import android.widget.ArrayAdapter;

public class HistoryFragment extends ListFragment {

    String clientHandle = null;
    ArrayAdapter<Spanned> arrayAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Requires arguments carrying a "handle" string, set before the fragment is created.
        clientHandle = getArguments().getString("handle");
        Connection connection = Connections.getInstance(getActivity()).getConnection(clientHandle);
        connection.history();
    }

    public void refresh() {
        Log.d("German", "history:  "+ Connections.getInstance(getActivity()).getConnection(clientHandle).history());
    }

}
