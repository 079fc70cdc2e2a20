/*
 * Shared helpers for Base64 encoding a stream, tracking temporary files per session for later
 * deletion, ordering Accept-Language entries by quality, manually following HTTP redirects, and
 * running a FUN on an execution context. The temp-file registry is a static map shared by every
 * thread and keyed by session id.
 */
package com.telbetix.kokos.h53.me.utils;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commons {

    private static final Logger LOGGER = LoggerFactory.getLogger(Commons.class);
    /**
     * Maps a session id to the temporary files registered for it. removeCreatedFiles empties a
     * session's list of deleted files but leaves its key in the map.
     */
    private static final Map<String, List<File>> tmpFileCreated = new HashMap<>();

    public static String toBase64(InputStream inputStream) throws Exception {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // The whole stream is buffered in memory before encoding. Only the output buffer is
            // closed by the try block, not the input stream.
            inputStream.transferTo(outputStream);
            byte[] bytes = outputStream.toByteArray();
            return Base64.getEncoder().encodeToString(bytes);
        }
    }

    public static void addTmpFileToSession(String sessionId, File file) {
        List<File> tmpFiles = null;
        // deleteOnExit covers files that removeCreatedFiles is never asked to delete.
        file.deleteOnExit();
        synchronized (tmpFileCreated) {
            tmpFiles = tmpFileCreated.get(sessionId);
            if (tmpFiles == null) {
                tmpFiles = new ArrayList<>();
            }
            // Putting the list back changes nothing for a known session and registers the new list
            // for a first-time one.
            tmpFileCreated.put(sessionId, tmpFiles);
        }
        tmpFiles.add(file);
    }

    public static void removeCreatedFiles(String sessionId) {
        List<File> listTmpFile = tmpFileCreated.get(sessionId);
        if (listTmpFile != null) {
            synchronized (listTmpFile) {
                // Iterating a copy allows removal from the original list. Files whose delete fails
                // stay listed so a later call can retry them.
                List<File> copyOfListTmpFile = new ArrayList<>(listTmpFile);
                for (File tmpFile : copyOfListTmpFile) {
                    if (tmpFile.delete()) {
                        listTmpFile.remove(tmpFile);
                    }
                }
            }
        }
    }

    public static Locale[] getPreferredLocales(String acceptLanguageHeader) {
        if (acceptLanguageHeader == null || acceptLanguageHeader.isEmpty()) {
            return new Locale[0];
        }

        // Example: "it-IT,en;q=0.8,fr;q=0.9" yields it-IT, fr, en. Entries without q count as 1.0,
        // and equal qualities keep header order. A non-numeric q value makes parseDouble throw.
        return Arrays.stream(acceptLanguageHeader.split(","))
                .map(String::trim)
                .map(lang -> {
                    String[] parts = lang.split(";q=");
                    String languageTag = parts[0];
                    double quality = parts.length > 1 ? Double.parseDouble(parts[1]) : 1.0;
                    return new LanguageQuality(Locale.forLanguageTag(languageTag), quality);
                })
                .sorted(Comparator.comparingDouble(LanguageQuality::quality).reversed())
                .map(LanguageQuality::locale)
                .toArray(Locale[]::new);
    }

    private record LanguageQuality(Locale locale, double quality) {}

    /**
     * Follows redirects one hop per recursive call with automatic following disabled, so each
     * Location can be resolved. It returns the first URI that does not answer with a 3xx code.
     */
    public static URI getFinalRedirectedUri(URI uri) {
        try {
            URL initialUrl = uri.toURL();
            URLConnection connection = initialUrl.openConnection();
            // Disabilita i redirect automatici per ottenere il controllo
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setInstanceFollowRedirects(false);

            int responseCode = httpConnection.getResponseCode();

            // Controlla se siamo di fronte a un redirect (codice 3xx)
            if (responseCode >= 300 && responseCode < 400) {
                // Ottieni la nuova URI dall'header Location
                String location = httpConnection.getHeaderField("Location");

                httpConnection.disconnect(); // Chiudi la connessione precedente

                if (location != null) {
                    URI redirectedUri;
                    // A Location starting with "/" keeps the current scheme, user info, host and
                    // port. Any other value is parsed as a full URI.
                    if (location.startsWith("/")) {
                        // Costruisci la nuova URI assoluta se il redirect è relativo
                        redirectedUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), location, null, null);
                    } else {
                        // Usa la nuova URI completa fornita nel redirect
                        redirectedUri = new URI(location);
                    }

                    // Chiamata ricorsiva per continuare a cercare redirect
                    return getFinalRedirectedUri(redirectedUri);
                }
            }

            httpConnection.disconnect(); // Chiudi la connessione se non ci sono redirect altri
        } catch (Exception e) {
            // Any failure, such as a non-HTTP URL failing the cast, is logged and the URI reached
            // at this hop is returned.
            LOGGER.warn("Unable to get final redirected URL for: {}", uri.toString(),  e);
        }

        return uri; // Restituisci la URI originale se non ci sono redirect o in caso di errore
    }

    /**
     * Only forwards to the context's executeFun, with the class selecting the result type.
     */
    public static <T extends TelbetixDataStructure> T executeFun(Class<T> clazz, Fun fun, ExecutionContext ec) throws Exception{
        return ec.executeFun(fun, clazz);
    }
}
