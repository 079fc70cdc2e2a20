/*
 * Test client for a Jardis server that frames each JSON message with a Content-Length header, as
 * in the Debug Adapter Protocol. A daemon thread reads frames off the socket into an inbox; await
 * takes matching messages out of it, with the client's monitor guarding the inbox and waking
 * waiters. startJardis launches a server on free ports for the tests to connect to.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.endpoint.Jardis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A test client of a Jardis server: Content-Length framed JSON over TCP.
 */
public class JardisClient implements AutoCloseable {
    public static final String PASSWORD = "secret";
    /**
     * Set once per JVM, so every server started in the same run shares one home folder.
     */
    private static Path home;
    private final Socket socket;
    private final OutputStream out;
    private final List<JsonObject> inbox = new ArrayList<>();

    public JardisClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        // Starts reading at once, so messages that arrive before anyone awaits them are kept in
        // the inbox; as a daemon the thread does not keep the JVM alive.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts Jardis on free ports, with the RPG sources of the sessions in their "rpg" folders,
     * under a home of its own.
     */
    public static synchronized Jardis startJardis() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("jardis-home");
            // Redirects user.home for the whole JVM, so anything that reads it afterwards uses the
            // temporary folder.
            System.setProperty("user.home", home.toString());
        }
        JardisServerConfiguration configuration = new JardisServerConfiguration();
        // Port 0 lets the operating system choose a free port; tests read the real one back
        // through getJardisServer().getPort().
        configuration.setPort(0);
        configuration.setShutdownPort(0);
        configuration.setShutdownPassword(PASSWORD);
        Jardis jardis = new Jardis(new JardisServer(configuration),
                JarikoUtils.createDefaultContextSupplier(null, JardisConsts.PATH_BY_LANGUAGE_ID), null, config -> {
        });
        jardis.start();
        return jardis;
    }

    public void send(String json) throws IOException {
        send(json, "");
    }

    /**
     * Sends the message with the header lines given (each ending with CRLF) after Content-Length.
     */
    public void send(String json, String moreHeaders) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters: a body "é" gives Content-Length: 2. The
        // empty line written after moreHeaders ends the header, so a message "{}" goes out as
        // "Content-Length: 2\r\n\r\n{}".
        out.write(("Content-Length: " + body.length + "\r\n" + moreHeaders + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Takes the first message received that matches, waiting up to 10 seconds for it.
     */
    public synchronized JsonObject await(Predicate<JsonObject> predicate) throws InterruptedException {
        // The deadline is fixed once, so repeated wake-ups never stretch the wait beyond 10
        // seconds in all.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            for (JsonObject message : inbox) {
                if (predicate.test(message)) {
                    // Only the first match is removed; equal messages stay for later calls, and
                    // non-matching ones remain in the inbox for other awaits.
                    inbox.remove(message);
                    return message;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No such message among " + inbox);
            }
            // Releases the monitor so the reader thread can add messages; each notify or timeout
            // leads to a rescan of the whole inbox with the time left recomputed.
            wait(left);
        }
    }

    public static Predicate<JsonObject> has(String member, String value) {
        // False when the member is missing or JSON null; otherwise the member's string form must
        // equal the value exactly.
        return message -> message.has(member) && !message.get(member).isJsonNull() && message.get(member).getAsString().equals(value);
    }

    private void read() {
        try (InputStream in = socket.getInputStream()) {
            while (true) {
                StringBuilder header = new StringBuilder();
                // Reads the header byte by byte up to the blank line, casting each byte to a char,
                // which holds for ASCII header lines.
                while (!header.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) {
                        return;
                    }
                    header.append((char) c);
                }
                // Pulls the digits after "Content-Length: " out of the whole header, whatever
                // other header lines come with it.
                int length = Integer.parseInt(header.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(in.readNBytes(length));
                JsonObject message = JsonParser.parseString(body.toString(StandardCharsets.UTF_8)).getAsJsonObject();
                // Adding and notifying under the same monitor as await keeps the inbox list
                // consistent and wakes any waiting caller.
                synchronized (this) {
                    inbox.add(message);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread, whose blocked read then fails or sees
        // end of stream.
        socket.close();
    }
}
