/*
 * Holds the file service settings in one shared instance. initConfiguration turns the configured
 * shares into an alias-to-share-name map and copies the fallback flag and the remote list. Path
 * resolution later reads that map through getInstance.
 */
package com.telbetix.kokos.me.fileservice.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileServiceConfig {

    Map<String, String> sharesMap;
    boolean fallback;
    List<String> remotes;

    /**
     * Created lazily by getInstance. Instances built with the public constructor are separate and
     * are never returned by getInstance.
     */
    private static FileServiceConfig instance = null;

    public FileServiceConfig() {
        this.sharesMap = new HashMap<>();
        this.fallback = false;
    }

    public static FileServiceConfig getInstance() {
        if (instance == null) {
            instance = new FileServiceConfig();
        }

        return instance;
    }
    /**
     * Each alias of each share maps to that share's name, and an alias repeated across shares
     * keeps the last share seen. A second call adds to the existing entries. remotes keeps its
     * previous value when none are given.
     */
    public void initConfiguration(MeFileServiceConfig meFileServiceConfig) throws Exception {
        if (null == meFileServiceConfig.getShares()) {
            throw new Exception("No Shares defined");
        }
        for (Share sh : meFileServiceConfig.getShares()) {
            for (String alias : sh.getAlias()) {
                sharesMap.put(alias, sh.getName());
            }
        }
        this.fallback = meFileServiceConfig.isFallback();
        if (null != meFileServiceConfig.getRemotes()) {
            this.remotes = meFileServiceConfig.getRemotes();
        }
    }

    public Map<String, String> getSharesMap() {
        return sharesMap;
    }

    public boolean isFallback () {
        return fallback;
    }

    public List<String> getRemotes() {
        return remotes;
    }

}
