package com.telbetix.kokos.me.fileservice;

import com.telbetix.kokos.me.fileservice.model.FileServiceConfig;
import com.telbetix.kokos.me.fileservice.model.MeFileServiceConfig;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

import java.util.function.Consumer;

/**
 * The file-service micro executor (JA_00_05, JA_00_55): its configuration's shares become the
 * aliases that FUN paths are mapped through.
 */
public class Main {

    /** The id the dispatcher names its file-service remote by. */
    public static final String ME_ID = "me-java-fileservice";

    public static void main(String[] args) throws Exception {
        Consumer<MeFileServiceConfig> callback = config -> {
            try {
                FileServiceConfig.getInstance().initConfiguration(config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        RestApi.startServer(ME_ID, MeFileServiceConfig.class, callback);
    }
}
