package galvabex.com.maxsmarthome;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks line by line to a MAX unit's setup console while the phone is on the unit's own access
 * point. run() blocks, so it is called from a background task.
 */
public class TCPClient {

    /** The unit's address on its access point; the setting maxsmarthome.console points elsewhere. */
    public static final String SERVER_IP = System.getProperty("maxsmarthome.console", "192.168.4.1");
    public static final int SERVER_PORT = 8080;

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private final OnMessageReceived messageListener;
    // Android forbids network on the main thread, and the lines must leave in order.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile boolean running = false;
    private PrintWriter out;

    public TCPClient(OnMessageReceived listener) {
        messageListener = listener;
    }

    public void sendMessage(final String message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Until run() has opened the socket, out is null and the line is dropped without
                // notice.
                if (out != null) {
                    // The PrintWriter flushes on each println and swallows IO errors, so a broken
                    // socket shows nothing here.
                    out.println(message);
                }
            }
        });
    }

    public void stopClient() {
        // The read loop sees this only after the next line arrives or the socket closes, because
        // readLine keeps blocking until then.
        running = false;
        // Once shut down, sendMessage throws RejectedExecutionException.
        sender.shutdown();
    }

    public void run() {
        running = true;
        // The socket is closed when the loop ends or when reading fails.
        try (Socket socket = new Socket(SERVER_IP, SERVER_PORT)) {
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while (running && (line = in.readLine()) != null) {
                // The listener runs on run()'s background thread, not the main thread.
                messageListener.messageReceived(line);
            }
        } catch (IOException e) {
            Log.e("TCPClient", "Setup console " + SERVER_IP + ":" + SERVER_PORT, e);
        }
    }
}
