/*
 * Stand-in for a MAX unit's setup console in access-point mode (a device): a TCP server on
 * 127.0.0.1 at TCPClient.SERVER_PORT. To each client it lists the networks it is given ("SSID :"
 * and "SECURITY:" lines), then asks for the network, its security type and key, and whether to
 * set another profile, and ends with "Setting finish". It keeps what it was told.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UnitConsole implements Runnable {

    private final String[] networks;
    private final int[] securities;
    private final ServerSocket server;

    public volatile String network;
    public volatile String securityType;
    public volatile String key;
    public volatile String answer;

    public UnitConsole(int port, String[] networks, int[] securities) throws IOException {
        this.networks = networks;
        this.securities = securities;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "unit-console");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (int i = 0; i < networks.length; i++) {
                    out.println("SSID :  " + networks[i]);
                    out.println("SECURITY: " + securities[i]);
                }
                network = in.readLine();
                out.println("Please select Router's Security Type");
                securityType = in.readLine();
                out.println("Please enter Router's Security Key");
                key = in.readLine();
                out.println("Do you want to set another profile?");
                answer = in.readLine();
                out.println("Setting finish");
                System.out.println("[unit console] network " + network + ", security " + securityType + ", key " + key);
            } catch (IOException e) {
                System.out.println("[unit console] " + e);
            }
        }
    }
}
