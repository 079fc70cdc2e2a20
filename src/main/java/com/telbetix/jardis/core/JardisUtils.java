/*
 * Static helpers for sessions, version metadata, URI decoding and stack traces. Loading the class
 * creates the config directory, and class initialization fails if that cannot be done. A session
 * is built by Gson from a JSON object and then given its type and workspace folders, which come
 * either as a list or as a comma-separated URI string. Version data comes from a properties
 * resource on the classpath and is handed out through a callback. The single-value getter and the
 * map getter each read it again through dumpVersion.
 */
package com.telbetix.jardis.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JardisUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JardisUtils.class);

    static {
        // The creation error is rethrown, so class initialization fails and every later use of
        // JardisUtils fails too.
        if (!Files.exists(JardisConsts.CONFIG_DIR)) {
            try {
                Files.createDirectories(JardisConsts.CONFIG_DIR);
            } catch (IOException e) {
                LOGGER.error("Cannot create jardis conf dir", e);
                throw new RuntimeException(e);
            }
        }
    }

    public enum JardisVersionMetadata {
        Version, Revision, Branch
    }

    public static JardisSession createJardisSession(JsonObject jsonObject, JardisSession.SessionType sessionType, List<WorkspaceFolder> workspaceFolders) {
        // Any sessionType present in the JSON is overwritten by the given one.
        JardisSession session = new Gson().fromJson(jsonObject, JardisSession.class);
        session.setSessionType(sessionType);
        session.setUserWorkspaceFolders(workspaceFolders);
        return session;
    }

    public static JardisSession createJardisSession(JsonObject jsonObject, JardisSession.SessionType sessionType, String workspaceFolders) {
        return createJardisSession(jsonObject, sessionType, toWorkspaceFolders(workspaceFolders));
    }

    private static List<WorkspaceFolder> toWorkspaceFolders(String workspaceFolderUris) {
        List<WorkspaceFolder> workspaceFolders = new ArrayList<>();
        for (String s : workspaceFolderUris.split(",")) {
            URI uri = URI.create(s);
            workspaceFolders.add(new WorkspaceFolder(uri.toString(), Paths.get(uri).getFileName().toString()));
        }
        return workspaceFolders;
    }

    public static void dumpVersion(BiConsumer<JardisVersionMetadata, String> consumer) {
        // try-with-resources closes the stream. A missing resource yields null here rather than an
        // exception.
        try (InputStream in = JardisUtils.class.getClassLoader().getResourceAsStream("META-INF/com.telbetix.jardis-version.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                // A key absent from the properties passes null to the consumer.
                consumer.accept(JardisVersionMetadata.Version, props.getProperty("Jardis-Project-Version"));
                consumer.accept(JardisVersionMetadata.Revision, props.getProperty("Jardis-Revision-Id"));
                consumer.accept(JardisVersionMetadata.Branch, props.getProperty("Jardis-Branch-Name"));
            } else {
                // Without the resource, all three entries report UNKNOWN.
                consumer.accept(JardisVersionMetadata.Version, "UNKNOWN");
                consumer.accept(JardisVersionMetadata.Revision, "UNKNOWN");
                consumer.accept(JardisVersionMetadata.Branch, "UNKNOWN");
            }
        } catch (IOException e) {
            // A read error is printed, not rethrown, so the consumer may receive fewer than three
            // calls.
            e.printStackTrace();
        }
    }

    public static String getJardisVersionMetadataValue(JardisVersionMetadata metadata) {
        // The AtomicReference is a mutable holder the lambda can write to. It stays null when no
        // callback matches or the value is null.
        AtomicReference<String> jardisVersionMetadataValue = new AtomicReference<>();
        dumpVersion((jardisVersionMetadata, s) -> {
            if (jardisVersionMetadata.equals(metadata)) {
                jardisVersionMetadataValue.set(s);
            }
        });
        return jardisVersionMetadataValue.get();
    }

    public static Map<JardisVersionMetadata, String> getJardisVersionMetadatas() {
        Map<JardisVersionMetadata, String> jardisVersionMetadatas = new HashMap<>();
        // Each key triggers its own dumpVersion, so the resource is read three times. Keys whose
        // value is null are left out of the map.
        Arrays.stream(JardisVersionMetadata.values()).forEach(key -> {
            String metadataValue = JardisUtils.getJardisVersionMetadataValue(key);
            if (metadataValue != null)
                jardisVersionMetadatas.put(key, metadataValue);
        });
        return jardisVersionMetadatas;
    }

    public static String decodeUri(String uri) {
        try {
            // A null URI is returned unchanged.
            if (uri == null)
                return uri;
            // URL decoding also turns '+' into a space; for example, a%20b+c becomes "a b c".
            return URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getStackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // The current thread's name is prefixed, as in "main - java.lang.IllegalStateException
        // ...".
        return Thread.currentThread().getName() + " - " + sw.toString();
    }

}
