/*
 * Resolves an image URL for a t, p, k triple. It runs the GET.PATH tree FUN through the execution
 * context, takes the first child's value as a path under the DAM endpoint, encodes it and follows
 * HTTP redirects. An empty tree logs a warning and returns null, and any other failure is logged
 * and rethrown unchecked.
 */
package com.telbetix.kokos.h53.me.connectors;

import com.telbetix.kokos.h53.me.model.ServiceConfig;
import com.telbetix.kokos.h53.me.utils.Commons;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLProvider {

    protected static final Logger LOGGER = LoggerFactory.getLogger(URLProvider.class);
    private final String damSvcEndpoint;
    private final ExecutionContext context;
    /**
     * The three placeholders receive t, p and k in that order, inserted as given.
     */
    private static final String funToGetPATH = "F(TRE;JASER_12W;GET.PATH) 1(%s;%s;%s)";

    public URLProvider(ServiceConfig config, ExecutionContext context) throws Exception {
        this.damSvcEndpoint = config.getDamSvcEndpoint();
        this.context = context;
    }

    public URL getImageUrl(String t, String p, String k) {
        try {
            var fun = Fun.fromString(String.format(funToGetPATH, t, p, k));

            var data = Commons.executeFun(TelbetixDataTree.class, fun, context);

            if (data.getChildren().isEmpty()) {
                LOGGER.warn("Unable to find image for t: {}, p: {}, k: {}", t, p, k);
                return null;
            }

            // Backslashes become slashes so Windows-style paths fit a URL, e.g. "dir\img.png"
            // becomes "dir/img.png". Only the first child is read.
            String path = data.getChildren().getFirst().getValue().toString().replace("\\", "/");

            // URLEncoder encodes for forms, so spaces become "+"; they are turned into "%20" for a
            // path. Encoded slashes are restored as separators, e.g. "a/b c" becomes "a/b%20c".
            String pathEncoded =  URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");

            // The endpoint and the encoded path are joined with a single slash.
            // getFinalRedirectedUri follows any 3xx chain and returns the URI it reached if
            // probing fails, so a URL is still produced.
            URL url = Commons.getFinalRedirectedUri(URI.create(String.format("%s/%s", damSvcEndpoint, pathEncoded))).toURL();
            LOGGER.info("Found image for t: {}, p: {}, k: {} => {}", t, p, k, url);
            return url;

        } catch (Exception e) {
            LOGGER.error("Error on handling getImageURL t: {}, p: {}, k: {}", t, p, k, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Factory that is equivalent to the constructor and passes its checked exception through.
     */
    public static URLProvider createInstance(ServiceConfig config, ExecutionContext context) throws Exception {
        return new URLProvider(config, context);
    }

}
