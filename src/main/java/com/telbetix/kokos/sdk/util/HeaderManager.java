/*
 * Holds the content-type and accept header values as string constants, and names the X-Data-*
 * request headers through the V3 enum.
 */
package com.telbetix.kokos.sdk.util;

public class HeaderManager {
	public static final String DEFAULT_HEADER_JSON_REQUEST = "application/json";
	public static final String DEFAULT_HEADER_FORM_REQUEST = "application/x-www-form-urlencoded";
	public static final String DEFAULT_HEADER_ALL_ACCEPT_RESPONSE = "*/*";
	public static final String DEFAULT_HEADER_CUSTOM_ACCEPT_RESPONSE = "application/telbetix-json";

    /**
     * Each constant carries the literal header name, which getName returns for use as a header
     * key.
     */
    public static enum V3 {
    	
        AUTH("X-Data-Auth"),
        AUTH_PROPERTIES("X-Data-Auth-Properties"),
        LIBS("X-Data-Libs"),
        CONFIG("X-Data-Config"),
        BATCH("X-Data-Batch"),
        VERSION("X-Data-Version");
    	
        private final String name;
        
        V3(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
        
    }

}
