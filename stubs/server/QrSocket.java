// Stand-in for the app's server: the QR sign-in socket ("state=<hex>" line in, "userId<nickname<headUrl" or "false" lines out).
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class QrSocket {

    /** Screens waiting for a sign-in, by the state they sent. */
    private final Map<String, List<Socket>> waiting = new ConcurrentHashMap<>();
    private final ServerSocket server;

    QrSocket(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Sends line to every screen that is waiting with this state; gives how many got it. */
    int push(String state, String line) {
        int sent = 0;
        for (Socket socket : waiting.getOrDefault(state, List.of())) {
            try {
                synchronized (socket) {
                    socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                }
                sent++;
            } catch (IOException e) {
                waiting.get(state).remove(socket);
            }
        }
        return sent;
    }

    private void serve(Socket socket) {
        String state = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first != null && first.startsWith("state=")) {
                state = first.substring("state=".length()).trim();
                waiting.computeIfAbsent(state, k -> new CopyOnWriteArrayList<>()).add(socket);
                // The rest is the app's "q" heartbeat, sent without line ends; it only keeps the line open.
                while (in.read() != -1) {
                    // nothing to do
                }
            }
        } catch (IOException e) {
            // the screen went away
        } finally {
            if (state != null) {
                waiting.get(state).remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work, "qr-socket");
        t.setDaemon(true);
        t.start();
    }
}
