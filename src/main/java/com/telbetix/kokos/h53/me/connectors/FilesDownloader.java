/*
 * Creates an empty temporary file whose suffix follows the extension of a given path. The
 * configured DAM endpoint is read once at construction.
 */
package com.telbetix.kokos.h53.me.connectors;

import Telbetix.smec_s.utility.LogManager;

import com.telbetix.kokos.h53.me.model.ServiceConfig;

import java.io.File;

public class FilesDownloader {

    private final String fileServiceUrl;

    public FilesDownloader(ServiceConfig config) throws Exception {
        this.fileServiceUrl = config.getDamSvcEndpoint();
    }

    public File getFile(String path) {
        try {
            int index = path.lastIndexOf(".");
            // Example: "img/a.png" gives suffix ".png", and a path without a dot gets ".tmp". Only
            // the last dot counts.
            String ext = index != -1 ? path.substring(index + 1) : "tmp";
            return File.createTempFile("smeupfilesdld", "." + ext);
        } catch (Exception e) {
            LogManager.error(LogManager.LOGGER.ALL, e);
        }
        // On failure the error is logged and null is returned, so callers must check for null.
        return null;
    }

    public static FilesDownloader createInstance(ServiceConfig config) throws Exception {
        return new FilesDownloader(config);
    }
}
