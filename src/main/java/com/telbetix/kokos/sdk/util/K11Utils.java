/*
 * Supports a request flow that starts from a Fun's first object key. It finds the matching
 * LOA38_<id>.set script under SCP_SET in the app libraries and parses it as YAML into a K11Config.
 * It then POSTs a JSON payload to a URL built from the config's artifact and returns the raw
 * response.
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
	public static final String PREFIX_LOA38 = "LOA38_";
	public static final String SUFFIX_ENV_NAME_URL = "_URL";
	
	/**
	 * A three-part key such as "A.B.C" gives "A.B". A key with any other number of dot parts is
	 * returned whole.
	 */
	public static String getLoad38Code (Fun fun) {
		String obj1K = fun.getObj1().getK();
		String[] keyParts = obj1K.split("\\.");
		if (keyParts.length == 3) return (keyParts[0] + "." + keyParts[1]);
		else return obj1K;
	}
	
	/**
	 * A key "A.B.C" gives "C". For any other shape, the whole key comes back, the same value
	 * getLoad38Code returns.
	 */
	public static String getLoad38ConfigId (Fun fun) {
		String obj1K = fun.getObj1().getK();
		String[] keyParts = obj1K.split("\\.");
		if (keyParts.length == 3) return keyParts[2];
		else return obj1K;
	}
	
	public static String getUrlFromArtifact(String artifact) {
		String envVarName = artifact.toUpperCase() + SUFFIX_ENV_NAME_URL;
		if (Optional.ofNullable(System.getenv(envVarName)).isEmpty())
			return "http://" + artifact + K11_REQUEST_ENDPOINT;
		else {
			String url = System.getenv(envVarName);
			return url + K11_REQUEST_ENDPOINT;
		}	
	}
	
	/**
	 * Method to retrieve a load38 .set from SCP_SET folder in apps
	 * @param idSez referencing the name of the load38 to retrieve without prefix LOA38_ and the suffix .set
	 * @param context the execution context providing the app libraries
	 * @return the load38 script file
	 * @throws Exception if the load38 file is not found
	 */
	public static File getLoa38Script(String idSez, ExecutionContext context) throws Exception {
		var loa38FileName = PREFIX_LOA38 + idSez + ".set";
		var app = context.getApp();
		// The relative path SCP_SET/LOA38_<id>.set is looked up across the app's libraries, and a
		// null result means no library holds it.
		var loa38FilePath = SourceManager.findFilePath(app.getLibraries(), Paths.get("SCP_SET", loa38FileName));
		if (Optional.ofNullable(loa38FilePath).isEmpty()) throw new Exception("loa38 file not found");		
		
		return new File(loa38FilePath.toString());
	}
	
	public static K11Config getK11ConfigFromScript(File loa38File) throws Exception {
		// A mapper is built on each call with a YAML factory, so the script is read as YAML rather
		// than JSON.
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		return mapper.readValue(loa38File, K11Config.class);
	}
	
	public static HttpResponse<byte[]> sendK11Request(K11Config k11config, K11PayloadRequest dto) throws Exception {
		var url = K11Utils.getUrlFromArtifact(k11config.getSez().getArtifact());
        var uri = new URI(url);
        // Only the connect timeout comes from configuration, in milliseconds. try-with-resources
        // closes the client once send returns.
        try (HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall())).build()) {
            // The payload is serialized to a JSON string with the shared writer from
            // ObjectMapperWrapper.
            HttpRequest request = HttpRequest.newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(ObjectMapperWrapper.getWriter().writeValueAsString(dto)))
                    .uri(uri)
                    .headers("Content-Type", HeaderManager.DEFAULT_HEADER_JSON_REQUEST)
                    .header("Accept", HeaderManager.DEFAULT_HEADER_ALL_ACCEPT_RESPONSE)
                    .build();

            // The status code is not checked here, so any response, including an error status, is
            // returned with its body as bytes.
            return httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        }
	}
}
