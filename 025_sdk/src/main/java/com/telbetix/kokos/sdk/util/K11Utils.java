/*
 * Helpers that read a code and a config id from the first object key of a Fun, find a
 * LOA38_<id>.set file under SCP_SET in the application's libraries, parse that file as YAML into a
 * K11Config, and POST a JSON payload to a URL built from the config's artifact. The File returned
 * by getLoa38Script is the input of getK11ConfigFromScript, whose K11Config is in turn what
 * sendK11Request needs. The endpoint path is fixed, and only the host part can come from the
 * environment.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;

public class K11Utils {

    public static final String K11_REQUEST_ENDPOINT = "/api/v2/k11Request";

    public static final String SUFFIX_ENV_NAME_URL = "_URL";
    public static final String PREFIX_LOA38 = "LOA38_";

    /**
     * Splits the key on dots; a key with exactly three parts gives the first two, e.g. "A.B.C"
     * gives "A.B", while "A.B" or "A.B.C.D" is returned whole.
     */
    public static String getLoad38Code(Fun fun) {
        var obj1K = fun.getObj1().getK();
        var keyParts = obj1K.split("\\.");
        if (keyParts.length == 3) {
            return keyParts[0] + "." + keyParts[1];
        } else {
            return obj1K;
        }
    }

    /**
     * Same split as getLoad38Code: "A.B.C" gives "C"; with any other part count the whole key
     * comes back, so code and config id are then equal.
     */
    public static String getLoad38ConfigId(Fun fun) {
        var obj1K = fun.getObj1().getK();
        var keyParts = obj1K.split("\\.");
        if (keyParts.length == 3) {
            return keyParts[2];
        } else {
            return obj1K;
        }
    }

    public static String getUrlFromArtifact(String artifact) {
        var envVarName = artifact.toUpperCase() + SUFFIX_ENV_NAME_URL;
        if (Optional.ofNullable(System.getenv(envVarName)).isEmpty()){
            return "http://" + artifact + K11_REQUEST_ENDPOINT;
        } else {
            var url = System.getenv(envVarName);
            return url + K11_REQUEST_ENDPOINT;
        }
    }

    /**
     * The lookup goes through SourceManager.findFilePath over all the app's libraries; a null
     * result becomes a checked Exception, so callers never get a null File.
     */
    public static File getLoa38Script(String idSez, ExecutionContext context) throws Exception {
        var loa38FileName = PREFIX_LOA38 + idSez + ".set";
        var loa38FilePath = SourceManager.findFilePath(context.getApp().getLibraries(), Paths.get("SCP_SET", loa38FileName));
        if (Optional.ofNullable(loa38FilePath).isEmpty()) {
            throw new Exception("loa38 file not found");
        }
        return new File(loa38FilePath.toString());
    }

    /**
     * Maps the YAML document's fields onto K11Config; read or mapping errors propagate to the
     * caller.
     */
    public static K11Config getK11ConfigFromScript(File loa38File) throws Exception {
        var mapper = new ObjectMapper(new YAMLFactory());
        return mapper.readValue(loa38File, K11Config.class);
    }

    /**
     * The configured timeout is in milliseconds and bounds only the connect phase; the response
     * comes back as raw bytes whatever the HTTP status, and the client is closed by
     * try-with-resources after the send.
     */
    public static HttpResponse<byte[]> sendK11Request(K11Config k11config, K11PayloadRequest dto) throws Exception {
        var uri = new URI(getUrlFromArtifact(k11config.getSez().getArtifact()));

        try (HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall())).build()) {
            var request = HttpRequest.newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(ObjectMapperWrapper.getWriter().writeValueAsString(dto)))
                    .uri(uri)
                    .headers("Content-Type", "application/json")
                    .header("Accept", "*/*").build();
            return httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        }
    }
}
