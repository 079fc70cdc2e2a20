package com.telbetix.kokos.testsupport;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

/**
 * Starts a micro executor's real Main in a test: a home of its own (user.home, set before any SDK
 * class loads), its YAML on a free port, and HTTP calls to it. Each test class runs in its own JVM
 * (surefire reuseForks=false), as the SDK keeps one server and one configuration per JVM.
 */
public final class MicroExecutorTestSupport {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private MicroExecutorTestSupport() {
    }

    /** A new home folder for this JVM, with ~/etc/kokos in it. */
    public static Path newHome() throws IOException {
        Path home = Files.createTempDirectory("kokos-home");
        // This changes user.home for the whole JVM, hence one home per test JVM.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("etc/kokos"));
        return home;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed on return, so the port is free at that
        // moment but not held for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes ~/etc/kokos/&lt;meId&gt;/&lt;meId&gt;.yaml with the server on the given port, plus more YAML. */
    public static void writeMeConfig(Path home, String meId, int port, String moreYaml) throws IOException {
        Path dir = Files.createDirectories(home.resolve("etc/kokos").resolve(meId));
        // moreYaml follows the server block on a new line, so it must hold top-level keys of its
        // own.
        Files.writeString(dir.resolve(meId + ".yaml"), "server:\n  port: " + port + "\n" + moreYaml);
    }

    /** Runs a Main on a daemon thread and waits until its port answers. */
    public static void start(ThrowingRunnable main, int port) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                main.run();
            } catch (Exception e) {
                // A checked exception from main ends the thread, which awaitPort then sees as not
                // alive.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a Main that keeps serving does not keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        if (!awaitPort(port, thread::isAlive)) {
            throw new IllegalStateException(thread.isAlive() ? "the micro executor did not start on port " + port
                    : "the micro executor stopped while starting");
        }
    }

    /** Waits up to 60 s for the port to answer: false when it does not, or when alive turns false first. */
    private static boolean awaitPort(int port, BooleanSupplier alive) throws InterruptedException {
        // Polls every 100 ms, so at most about 600 tries in 60 s.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // A successful connect is the readiness signal; the socket is closed at once.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                // Checked only after a failed connect, so a Main that opened the port still counts
                // as started.
                if (!alive.getAsBoolean()) {
                    return false;
                }
                Thread.sleep(100);
            }
        }
        return false;
    }

    /**
     * Runs a Main in a JVM of its own (this JVM's classpath) with its own home, ended when this JVM
     * ends, and waits until its port answers; its output goes to home/out.log. env and properties
     * (-D options) are added to its start.
     */
    public static Process startChild(Path home, Map<String, String> env, String mainClass, int port, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home));
        command.addAll(List.of(properties));
        command.add(mainClass);
        // Both streams end up in out.log, which the failure message below reads.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile());
        builder.environment().putAll(env);
        Process process = builder.start();
        // Kills the child when this JVM shuts down; the hook stays registered even after the child
        // has ended.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        if (awaitPort(port, process::isAlive)) {
            return process;
        }
        throw new IllegalStateException(mainClass + " did not start:\n" + Files.readString(home.resolve("out.log")));
    }

    public static HttpResponse<String> get(int port, String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs a JSON body; headers come in name, value pairs. */
    public static HttpResponse<String> post(int port, String path, String json, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        // HttpRequest.Builder.headers throws on an empty or odd-length array, hence the guard. An
        // odd count still fails.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of /api/v2/executeFun for a FUN given as its parts, run by the given user. */
    public static String executeFunPayload(String component, String service, String function, String obj1Code, String user) {
        // Values are inserted unescaped, so none may hold a double quote or a backslash. t and p
        // of obj1 are left empty.
        return """
                {"fun": {"component": "%s", "service": "%s", "function": "%s", "obj1": {"t": "", "p": "", "k": "%s"}},
                 "context": {"user": {"sessionId": "s-1", "username": "%s", "app": "standard"}, "locale": "en"}}
                """.formatted(component, service, function, obj1Code, user);
    }

    /**
     * Writes ~/etc/kokos/apps.yaml: the app "standard" on one library, home/lib, which gets the given
     * files (path, content pairs), e.g. its registry.yaml.
     */
    public static Path writeAppLibrary(Path home, String... files) throws IOException {
        Path lib = Files.createDirectories(home.resolve("lib"));
        // Replaces any earlier apps.yaml, so only this library is configured.
        Files.writeString(home.resolve("etc/kokos/apps.yaml"),
                "libs:\n  lib:\n    path: " + lib + "\napps:\n  standard:\n    libs: [lib]\n");
        // files alternate path and content. An odd count fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Path file = lib.resolve(files[i]);
            // Parent folders are created so that nested paths such as SCP_SCH/PAGE.sch work.
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        return lib;
    }

    /** An in-process MongoDB, set as the micro executor's document database (call after newHome). */
    public static MongoServer startMongo() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // The port is taken from the bound address rather than fixed here.
        InetSocketAddress address = server.bind();
        // Set on the shared configuration instance, so it holds for every later user in this JVM.
        MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource()
                .setUri("mongodb://127.0.0.1:" + address.getPort());
        return server;
    }

    /** The messages that the loggers of the given classes log from now on (INFO and up), in the order they come. */
    public static List<String> log(Class<?>... types) {
        // Copy-on-write because logging threads append while the test reads the list.
        List<String> messages = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                messages.add(event.getFormattedMessage());
            }
        };
        appender.start();
        for (Class<?> type : types) {
            Logger logger = (Logger) LoggerFactory.getLogger(type);
            // Forces INFO, so DEBUG and TRACE are dropped. The level and the appender stay for the
            // rest of the JVM.
            logger.setLevel(Level.INFO);
            logger.addAppender(appender);
        }
        return messages;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The JSON body of /api/v2/executeFun for a FUN with object 1 (t, p, k) and INPUT, run by JOHN in app standard. */
    public static String executeFunPayload(String component, String service, String function, String t, String p, String k,
            String input) {
        // Same escaping rule as above. The user is always JOHN.
        return """
                {"fun": {"component": "%s", "service": "%s", "function": "%s", "obj1": {"t": "%s", "p": "%s", "k": "%s"},
                 "INPUT": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en"}}
                """.formatted(component, service, function, t, p, k, input);
    }
}
