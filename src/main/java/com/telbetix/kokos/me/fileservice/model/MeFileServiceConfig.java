package com.telbetix.kokos.me.fileservice.model;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The file-service micro executor's configuration (its YAML file): the server settings plus the
 * shares, the fallback flag and the remotes that FileServiceConfig.initConfiguration takes in.
 */
public class MeFileServiceConfig extends MicroExecutorConfiguration {

    /** Empty in the file written on first start, so only the built-in public mapping applies. */
    private List<Share> shares = new ArrayList<>();
    /**
     * fallback starts false and remotes null until the YAML sets them; unlike shares, remotes has
     * no empty default.
     */
    private boolean fallback;
    private List<String> remotes;

    public List<Share> getShares() {
        return shares;
    }

    public void setShares(List<Share> shares) {
        // A null here replaces the empty default, and getShares then returns null.
        this.shares = shares;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public List<String> getRemotes() {
        return remotes;
    }

    public void setRemotes(List<String> remotes) {
        this.remotes = remotes;
    }
}
