/*
 * Holds the URI of a file to read; the raw value is stored and toString prints it raw, while
 * getUri percent-decodes it as UTF-8 on each call and passes null through.
 */
package com.telbetix.jardis.core.lsp.telbetix.model;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReadFileParams {

    private String uri;

    public String getUri() {
        return uri != null ? URLDecoder.decode(uri, StandardCharsets.UTF_8) : null;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "ReadFileParams{" +
                "uri=" + uri +
                '}';
    }
}
