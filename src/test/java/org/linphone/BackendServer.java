package org.linphone;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.rules.ExternalResource;
import org.linphone.navigation.PreferenceStore;

/**
 * Runs the server stand-in (stubs/backend) as its own process on a free port of 127.0.0.1, reads
 * its console for the OTPs it sends, and points the app at it as the start runner does. Used as a
 * test class's @ClassRule.
 */
public class BackendServer extends ExternalResource {
    Process process;
    BufferedReader console;
    public int port;

    @Override
    protected void before() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/Backend.java", "0")
                .redirectErrorStream(true).start();
        console = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The JVM may print notices first (e.g. "Picked up JAVA_TOOL_OPTIONS: ..." on the merged stderr).
        String line;
        // Blocks until the listening line appears, and throws if the process ends first.
        do {
            line = console.readLine();
            if (line == null) {
                throw new IOException("the server stand-in exited before it was listening");
            }
        } while (!line.startsWith("Backend listening on port "));
        // The port is the last space-separated word: "Backend listening on port 51234" gives
        // 51234.
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    public void pointAppAt(Context context) {
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.saveSwitchConfig(1, port, "http://127.0.0.1", "1", "http://127.0.0.1:" + port);
        prefs.setSipConfig("127.0.0.1", "5060", "0");
    }

    /** The next OTP the server printed in place of an SMS. */
    public String nextOtp() throws IOException {
        String line;
        // Blocks until the next OTP line; the lines before it are consumed. Returns null once the
        // process output ends.
        while ((line = console.readLine()) != null) {
            if (line.startsWith("OTP for ")) {
                // The OTP is the last space-separated word of the line.
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    /** A server on a free port of 127.0.0.1 that answers every request with the given JSON. */
    public static HttpServer answering(String json) throws IOException {
        // Port 0 picks a free port; the caller reads it from the returned server. A backlog of 0
        // means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] reply = json.getBytes("UTF-8");
            // Same answer for every path and method. The length is the UTF-8 byte count, not the
            // character count.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        return http;
    }

    /** The first byte sent on the first connection to the socket; 0x16 opens a TLS handshake. */
    public static CompletableFuture<Integer> firstByteSentTo(ServerSocket socket) {
        return CompletableFuture.supplyAsync(() -> {
            // Takes one connection only and closes it after one byte. The result is -1 if the
            // client closes without sending.
            try (Socket client = socket.accept()) {
                return client.getInputStream().read();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
