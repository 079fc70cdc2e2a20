package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.io.IOException;
import java.net.URI;

/**
 * How the server reaches the files of the client's workspace. By default they are the files the
 * uris name, which the client itself renames and deletes.
 */
public interface WorkspaceMgr {

    default String load(URI uri) throws IOException {
        return JarikoUtils.readUri(uri);
    }

    /**
     * By default this does nothing, because the client moves the file itself. Other storages
     * override it.
     */
    default void renameFile(URI oldUri, URI newUri) throws IOException {
    }

    /**
     * By default this does nothing, because the client deletes the file itself.
     */
    default void deleteFile(URI uri) throws IOException {
    }
}
